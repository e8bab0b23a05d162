package ini.gui;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import unnamed.AppState;
import unnamed.Buddy;
import unnamed.ChatManager;
import unnamed.ChatRoom;
import unnamed.ChatView;
import unnamed.ContactRoster;
import unnamed.EmoticonParser;
import unnamed.FileTransfer;
import unnamed.HorizontalMenu;
import unnamed.ImageCache;
import unnamed.IndexListener;
import unnamed.InputField;
import unnamed.ItemGrid;
import unnamed.ItemHandler;
import unnamed.LabelCount;
import unnamed.TabListener;
import unnamed.ListItem;
import unnamed.ListMenu;
import unnamed.ListPanel;
import unnamed.Listener;
import unnamed.MessageFrame;
import unnamed.MessageListener;
import unnamed.RosterListener;
import unnamed.MessageRow;
import unnamed.MessengerHub;
import unnamed.Messages;
import unnamed.NotificationQueue;
import unnamed.OptionList;
import unnamed.RecordStorage;
import unnamed.ResultListener;
import unnamed.ScrollList;
import unnamed.ServerConfig;
import unnamed.Slot;
import unnamed.SoundPlayer;
import unnamed.SpacerItem;
import unnamed.StateHolder;
import unnamed.SelectableItem;
import unnamed.TagItem;
import unnamed.TextItem;
import unnamed.TextRenderer;
import unnamed.UiComponent;

/**
 * The messenger's main screen: the sign-in form, then a tab bar whose first tab is the contact
 * list (groups of contacts with their presence) and whose other tabs are the open conversations
 * (conversationList, in tab order after conversationOffset). ChatManager reports conversation
 * events to it as its Listener, the contact roster as a RosterListener, and MessengerHub the
 * session events.
 */
public final class MessengerScreen implements MessageListener, AlertListener, ListListener, ProfileListener,
		unnamed.ResultCallback, ItemHandler, ResultListener, RosterListener, Listener, TabListener,
		IndexListener, CommandListener {

	public boolean headerPhone;
	public ListMenu menu;
	public InputField[] emailFields;
	public InputField[] passwordFields;
	public OptionList domainChoice;
	public TagItem savePasswordBox;
	public TagItem autoLoginBox;
	public Object loginData;
	public boolean resumed;
	public boolean loginFailed;
	/** Tab 0 is the contact list, tab conversationOffset + i the conversation i. */
	public HorizontalMenu tabBar;
	public Vector conversationList = new Vector();
	/**
	 * The tab index is the conversation index plus this offset. With 1, conversation 2 sits in tab
	 * 3.
	 */
	public int conversationOffset = 1;
	public UiComponent homeView;

	private String appVersion;
	private AppState display;
	private boolean loggedIn;
	/**
	 * The service to start in (RecordStorage.getService), opened once the sign-in's contact sync is
	 * done; -1 after a reconnect, which keeps the screen in front.
	 */
	private byte startService;
	private String[] update;

	private MessageFrame loginForm;
	private ListMenu loginMenu;
	private ListItem signInCommand;
	private ListItem exitCommand;

	private ListPanel contactPanel;
	private ListItem openCommand;
	/**
	 * rowByBuddy and buddyByRow are inverses of each other. createRow fills both, and they are
	 * cleared together.
	 */
	private Hashtable rowByBuddy = new Hashtable();
	private Hashtable buddyByRow = new Hashtable();
	/**
	 * This is the menu position of the hidden "DownloadNewVersion" entry, which is shown once
	 * update is set.
	 */
	private int downloadItem;

	private ListMenu chatMenu;
	private ListItem writeCommand;
	private ListItem closeCommand;
	private TextBox composer;
	private Command sendCommand;
	private Command emoticonCommand;
	private Command symbolCommand;
	private Command backCommand;
	private ItemGrid symbolGrid;

	public MessengerScreen(String appVersion) {
		this.appVersion = appVersion;
		this.display = ItMobile.getCanvas();
		// The tab theme also sets the shared frame images that every alert and list draws with.
		tabBar = new HorizontalMenu();
		ItMobile.applyTabTheme(tabBar);
		homeView = tabBar;
	}

	/**
	 * Boot: installs the screen as the hub callback and the conversation view, starts the
	 * notifications and the sounds, then signs in with a saved account marked for auto login or
	 * shows the sign-in form.
	 */
	public final void start() {
		ItMobile.loadMenuIcons();
		MessengerHub.getInstance().setCallback(this);
		ChatManager.instance.setView(this);
		NotificationQueue.instance.addListener(this);
		NotificationQueue.instance.startTimer();
		SoundPlayer.instance.start();
		// This must run before the check below, since it creates autoLoginBox and passwordFields.
		refreshLogin();
		// Auto login needs a non-empty password as well as the box checked.
		if (autoLoginBox.isChecked() && passwordFields[0].getText().length() > 0) {
			startLogin(true);
		} else {
			goToLogin((byte) 0);
		}
	}

	// ---- sign in

	/**
	 * Builds the sign-in form and fills it from the saved account (loginData, when set, is a
	 * String[] {user, password} that takes its place).
	 */
	public final void refreshLogin() {
		StringBuffer user = new StringBuffer();
		StringBuffer pass = new StringBuffer();
		StringBuffer auto = new StringBuffer();
		// When loginData is set, the saved account is not read and auto stays empty.
		if (loginData instanceof String[]) {
			user.append(((String[]) loginData)[0]);
			pass.append(((String[]) loginData)[1]);
		} else {
			RecordStorage.loadUser((byte) 0, user, pass, auto);
		}
		display.beginUpdate();
		int width = display.getContentWidth();
		ScrollList form = new ScrollList(null, false, true, (byte) 1, true, false);
		// These are one-element arrays; only index 0 is ever read or shown.
		emailFields = new InputField[] { new InputField(null, 0, width) };
		passwordFields = new InputField[] { new InputField(null, 0, width) };
		passwordFields[0].setMasked(true);
		emailFields[0].setText(user.toString());
		passwordFields[0].setText(pass.toString());
		emailFields[0].setListener(this);
		passwordFields[0].setListener(this);
		domainChoice = new OptionList(0, width, false, TextRenderer.FONT_SMALL);
		domainChoice.addItem("hotmail.com", "@hotmail.com");
		domainChoice.addItem("msn.com", "@msn.com");
		domainChoice.addItem("live.com", "@live.com");
		domainChoice.addItem(Messages.getMessageText("Other"), "");
		// 3 is the position of "Other" among the adds above, so reordering them means changing it.
		// A saved address that already has '@' shows "Other".
		if (user.toString().indexOf('@') > -1) {
			domainChoice.setSelected(3);
		}
		// The check boxes draw the shared check images, which SettingsForm also loads.
		SelectableItem.checkedImage = ImageCache.loadImage("/selected.png");
		SelectableItem.uncheckedImage = ImageCache.loadImage("/notSelected.png");
		savePasswordBox = new TagItem(Messages.getMessageText("SavePassword"), 1, width, TextRenderer.FONT_SMALL);
		// The box starts checked exactly when a password was loaded.
		savePasswordBox.setChecked(pass.length() > 0);
		savePasswordBox.setNeedsLayout(true); // FIRE toggles the box
		autoLoginBox = new TagItem(Messages.getMessageText("AutoLogin"), 1, width, TextRenderer.FONT_SMALL);
		autoLoginBox.setChecked(RecordStorage.parseFlag(auto.toString()));
		autoLoginBox.setNeedsLayout(true);
		form.addItem(new SpacerItem(), true, false, 0, 0);
		form.addItem(new TextItem(Messages.getMessageText("EMail"), 0, -1, TextRenderer.FONT_SMALL, false), true, false, 0, 0, 1);
		form.addItem(emailFields[0], true, true, 0, 0);
		form.addItem(new TextItem(Messages.getMessageText("Domain"), 0, -1, TextRenderer.FONT_SMALL, false), true, false, 0, 0, 1);
		form.addItem(domainChoice, true, true, 0, 0);
		form.addItem(new TextItem(Messages.getMessageText("Password"), 0, -1, TextRenderer.FONT_SMALL, false), true, false, 0, 0, 1);
		form.addItem(passwordFields[0], true, true, 0, 0);
		form.addItem(new SpacerItem(), true, false, 0, 0);
		form.addItem(savePasswordBox, true, true, 0, 0);
		form.addItem(autoLoginBox, true, true, 0, 0);
		form.normalizeSelection();
		loginForm = new MessageFrame(Messages.getMessageText("Messenger"), null, form);
		loginForm.rightIcon = ImageCache.loadImage("/wlmBig.png");
		loginMenu = new ListMenu(this);
		// These event codes reach onMessage: 1 signs in, 2 asks whether to exit.
		signInCommand = new ListItem(null, Messages.getMessageText("Start"), null, null, (byte) -1, (byte) 1);
		exitCommand = new ListItem(null, Messages.getMessageText("Exit"), null, null, (byte) -1, (byte) 2);
		loginMenu.leftItem = signInCommand;
		loginMenu.rightItem = exitCommand;
		display.endUpdate();
	}

	/**
	 * Shows the sign-in form (state 0).
	 */
	public final void goToLogin(byte reason) {
		loggedIn = false;
		// clearSession and reset null the form, so it gets rebuilt here from the saved account.
		if (loginForm == null) {
			refreshLogin();
		}
		StateHolder.getInstance().current = 0;
		display.addChild(loginForm);
		display.menu = loginMenu;
		// While an Alert is the current screen the display is not switched, so the alert stays in
		// front.
		if (!(ItMobile.getInstance().getCurrentScreen() instanceof javax.microedition.lcdui.Alert)) {
			ItMobile.getInstance().setScreen(display);
		}
	}

	/**
	 * The account typed without '@' gets the chosen domain. An empty account or password is
	 * refused with an alert; otherwise the connecting screen shows while the login request goes.
	 */
	public final void startLogin(boolean auto) {
		String user = emailFields[0].getText().trim();
		// The password is not trimmed, unlike the account.
		String password = passwordFields[0].getText();
		// This check comes before the domain is added, so an empty account never turns into a bare
		// suffix.
		if (user.length() == 0 || password.length() == 0) {
			showAlert(Messages.getMessageText("InputError"), Messages.getMessageText("EmptyEmailNickname"), (byte) 2, null);
			return;
		}
		if (user.indexOf('@') == -1) {
			user = user + (String) domainChoice.getSelectedValue();
		}
		loginFailed = false;
		new LoginScreen();
		MessengerHub.getInstance().openSession((byte) 0, user, password, savePasswordBox.isChecked());
		ServerConfig.getInstance().getConnection().login(user, password);
	}

	/**
	 * Signed in: saves the account as the boxes say and starts listening to the roster.
	 */
	public final void onConnected() {
		// Still signed in, this is a reconnect: it keeps the screen in front (no service to start in).
		startService = loggedIn ? -1 : RecordStorage.getService();
		// This is set only after startService is read above, because that read is what tells a
		// reconnect from a first sign-in.
		loggedIn = true;
		loginFailed = false;
		ContactRoster roster = MessengerHub.getInstance().getSession((byte) 0);
		String user = roster.getUsername();
		// When the save-password box is unchecked, the stored password is replaced by an empty
		// string.
		RecordStorage.saveUser((byte) 0, autoLoginBox.isChecked(), user, savePasswordBox.isChecked() ? roster.getPassword() : "");
		// Conversations and rows from an earlier session are dropped before buildContacts makes a
		// new tab bar.
		conversationList.removeAllElements();
		rowByBuddy.clear();
		buddyByRow.clear();
		buildContacts();
		// The listener is added after buildContacts because onItemAdded ignores events while
		// contactPanel is null.
		roster.addListener(this);
		roster.addListener(ItMobile.getInstance().mailScreen);
		ItMobile.getInstance().mailScreen.requestFolders();
		// The saved settings take effect as Settings > Save applies them.
		StringBuffer sound = new StringBuffer(), vibrate = new StringBuffer(), sms = new StringBuffer(), online = new StringBuffer();
		RecordStorage.loadMessengerSetup(sound, vibrate, sms, online);
		SoundPlayer.instance.setIdleVolume(alertMode(true, sound, vibrate));
		NotificationQueue.instance.notifyEnabled = RecordStorage.parseFlag(online.toString());
		StringBuffer saveSent = new StringBuffer(), notify = new StringBuffer();
		// Fresh sound and vibrate buffers are used so the mail values are read on their own.
		RecordStorage.loadHotmailSetup(sound = new StringBuffer(), vibrate = new StringBuffer(), saveSent, sms, notify);
		// The mail alert mode is 0 unless the mail notify flag is on.
		SoundPlayer.instance.setActiveVolume(alertMode(RecordStorage.parseFlag(notify.toString()), sound, vibrate));
		ItMobile.getInstance().mailScreen.setSaveSentCopy(RecordStorage.parseFlag(saveSent.toString()));
	}

	/** SoundPlayer's alert mode bits: 2 = sound, 1 = vibrate; 0 while notifications are off. */
	private static int alertMode(boolean on, StringBuffer sound, StringBuffer vibrate) {
		// Example: sound and vibrate both on give 3 and sound alone gives 2. With on false the
		// result is 0 either way.
		return !on ? 0 : (RecordStorage.parseFlag(sound.toString()) ? 2 : 0) | (RecordStorage.parseFlag(vibrate.toString()) ? 1 : 0);
	}

	/**
	 * A refused sign-in goes back to the form; a lost session offers to reconnect.
	 */
	public final void onConnectionLost(String reason) {
		if (!loggedIn) {
			loginFailed = true;
			// Flag 24 makes showAlert use an error alert with only an Ok button.
			showAlert(Messages.getMessageText("Error"), Messages.getError(reason), (byte) 24, "gologin");
		} else {
			// The messenger view stays in front while the alert offers to sign in again.
			showAlert(Messages.getMessageText("ConnectionLost"), Messages.getError(reason), (byte) 23, null);
		}
	}

	public final void onLoginFailedRetry() {
		goToLogin((byte) 0);
	}

	/**
	 * Forgets the session: conversations and contact rows go, the sign-in form is built again.
	 */
	public final void clearSession() {
		MessengerHub.getInstance().closeSession((byte) 0);
		// The mail screen's lists are the signed-out account's: the next show rebuilds them, and
		// until then the messenger is in front.
		ItMobile.getInstance().displayMode = 0;
		ItMobile.getInstance().mailScreen.disposeLists();
		ItMobile.getInstance().mailScreen.resetState();
		loggedIn = false;
		conversationList.removeAllElements();
		rowByBuddy.clear();
		buddyByRow.clear();
		// A null menu makes display() go to the sign-in form and makes showContactsScreen rebuild
		// the contacts.
		menu = null;
		loginForm = null;
	}

	public final void reset() {
		loggedIn = false;
		loginForm = null;
		goToLogin((byte) 0);
	}

	/**
	 * Back from the update offer without the browser: the menu keeps "download new version".
	 */
	public final void resume() {
		if (menu != null && update != null) menu.showItem(downloadItem);
	}

	// ---- contact list

	private void buildContacts() {
		display.beginUpdate();
		// Each build makes a new tab bar; the old one and its tabs are dropped.
		tabBar = new HorizontalMenu();
		ItMobile.applyTabTheme(tabBar);
		tabBar.addListener(this);
		contactPanel = new ListPanel(null, null, true, false);
		contactPanel.setListener(this);
		ScrollList page = new ScrollList(null, false, true, (byte) 1, false, false);
		page.addItem(contactPanel, true, true, 0, 0);
		// Tab 0 is the contact list, which is why conversationOffset is 1.
		tabBar.insertItemWithFlag(0, Messages.getMessageText("Messenger"), null, page, false);
		for (int i = 0; i < conversationList.size(); i++) {
			// Tabs for conversations still in the list are put back at i + conversationOffset.
			addConversationTab((ChatRoom) conversationList.elementAt(i), i, false);
		}
		tabBar.select(0);
		homeView = tabBar;
		refreshProfile();
		menu = new ListMenu(this);
		// These event codes are the cases of onMessage; 3 opens a chat with the selected contact.
		openCommand = new ListItem(null, Messages.getMessageText("Send"), null, null, (byte) -1, (byte) 3);
		menu.leftItem = openCommand;
		menu.addItem(null, Messages.getMessageText("ViewEditProfile"), null, (byte) 4);
		menu.addItem(null, Messages.getMessageText("AddContact"), null, (byte) 5);
		menu.addItem(null, Messages.getMessageText("ViewInfo"), null, (byte) 6);
		menu.addItem(null, Messages.getMessageText("ModifyContact"), null, (byte) 13);
		menu.addItem(null, Messages.getMessageText("RemoveContact"), null, (byte) 7);
		menu.addItem(null, Messages.getMessageText("RefreshContacts"), null, (byte) 12);
		menu.addItem(null, Messages.getMessageText("GoToMail"), null, (byte) 9);
		menu.addItem(null, Messages.getMessageText("UploadToSpaces"), null, (byte) 10);
		menu.addItem(null, Messages.getMessageText("NetowkrSetup"), null, (byte) 11);
		menu.addItem(null, Messages.getMessageText("Configuration"), null, (byte) 8);
		downloadItem = menu.addItem(null, Messages.getMessageText("DownloadNewVersion"), null, (byte) 43);
		// The entry stays hidden until update is set; showUpdate, resume and showContactsScreen
		// show it.
		menu.hideItem(downloadItem);
		menu.addItem(null, Messages.getMessageText("Disconnect"), null, (byte) 15);
		chatMenu = new ListMenu(this);
		// Chat menu codes 20 to 24 are handled by onMessage, just like the contact menu's codes.
		writeCommand = new ListItem(null, Messages.getMessageText("Text"), null, null, (byte) -1, (byte) 20);
		chatMenu.leftItem = writeCommand;
		chatMenu.addItem(null, Messages.getMessageText("Close"), null, (byte) 21);
		chatMenu.addItem(null, Messages.getMessageText("IniviteContacts"), null, (byte) 22);
		chatMenu.addItem(null, Messages.getMessageText("ViewParticipants"), null, (byte) 23);
		chatMenu.addItem(null, Messages.getMessageText("File"), null, (byte) 24);
		display.endUpdate();
	}

	/**
	 * Header of the contact list: own display name (or account) and personal message.
	 */
	public final void refreshProfile() {
		if (tabBar == null) return;
		MessengerHub hub = MessengerHub.getInstance();
		// An empty display name counts as none, so the account name shows instead.
		tabBar.setPrimaryText(hub.getDisplayName() != null && hub.getDisplayName().length() > 0
				? hub.getDisplayName() : hub.getUserName());
	}

	/**
	 * Shows the tab bar on the contact list (state 11).
	 */
	public final void showContactsScreen() {
		// menu is null before the first sign-in and after clearSession.
		if (menu == null) {
			buildContacts();
		}
		StateHolder.getInstance().setValue((byte) 11);
		ItMobile.getInstance().displayMode = 0;
		tabBar.select(0);
		display.addChild(tabBar);
		NotificationQueue.instance.options.addChild(tabBar);
		tabBar.setContentLabel(NotificationQueue.instance.options);
		display.menu = menu;
		if (update != null) menu.showItem(downloadItem);
		if (!(ItMobile.getInstance().getCurrentScreen() instanceof javax.microedition.lcdui.Alert)) {
			ItMobile.getInstance().setScreen(display);
		}
	}

	/**
	 * Comes back to whatever the screen showed: the form before sign-in, else the tab bar.
	 */
	public final void display() {
		// Before sign-in, or after clearSession, only the sign-in form can show.
		if (!loggedIn || menu == null) {
			goToLogin((byte) 0);
			return;
		}
		StateHolder.getInstance().setValue((byte) 11);
		display.addChild(tabBar);
		NotificationQueue.instance.options.addChild(tabBar);
		tabBar.setContentLabel(NotificationQueue.instance.options);
		// A conversation tab (index at least conversationOffset) gets chatMenu; tab 0 gets the
		// contact menu.
		display.menu = tabBar.getSelectedIndex() >= conversationOffset ? chatMenu : menu;
		ItMobile.getInstance().setScreen(display);
	}

	/**
	 * The contact list is complete after sign-in: the service to start in (mail, the space, else
	 * the contact list) comes to the front unless an alert is shown (then answering the alert
	 * brings the contact list through display()). A reconnect renews only a contact list in front.
	 */
	public final void onContactsSynced() {
		// While an alert is showing nothing comes forward, but startService is still reset below.
		if (!AlertManager.getInstance().showing) {
			if (startService == 2) {
				ItMobile.getInstance().mailScreen.refresh(true);
			} else if (startService == 3) {
				ItMobile.getInstance().uploadScreen.display();
			} else if (startService != -1 || ItMobile.getInstance().displayMode == 0) {
				showContactsScreen();
			}
		}
		// Once this is 0, a later sync such as RefreshContacts brings the contact list forward.
		startService = 0;
	}

	private MessageRow createRow(Buddy buddy) {
		// Each contact keeps one row, reused on updates, so both maps keep pointing at the same
		// object.
		MessageRow row = (MessageRow) rowByBuddy.get(buddy);
		if (row == null) {
			row = new MessageRow(false, 2, null, ImageCache.loadImage("/MailNodeSel.png"));
			rowByBuddy.put(buddy, row);
			buddyByRow.put(row, buddy);
		}
		// Top line: presence frame and name; second line: the personal message.
		Vector title = new Vector();
		title.addElement(ImageCache.frameForContact(buddy));
		// The first name is used when there is no display name.
		title.addElement(buddy.getDisplayName() != null ? buddy.getDisplayName() : buddy.getFirstName());
		row.setItems(buildLines(buddy.tag, null));
		row.addItems(title);
		row.setTitle(buddy.getNickname());
		return row;
	}

	private Buddy selectedBuddy() {
		if (contactPanel == null) return null;
		Object row = contactPanel.getSelectedOption();
		return row == null ? null : (Buddy) buddyByRow.get(row);
	}

	private void group(String key) {
		if (!contactPanel.containsItem(key)) {
			// The empty key is labelled "Other" but stays the group's id.
			contactPanel.insertItem(key, key.length() > 0 ? key : Messages.getMessageText("Other"), true, true, 0, false);
		}
	}

	/** A contact was added to the roster under group key, at position groupIndex. */
	public final void onItemAdded(Buddy buddy, String key, int index, int groupIndex) {
		// Events that arrive before buildContacts, or without a group, are ignored.
		if (contactPanel == null || key == null) return;
		display.beginUpdate();
		group(key);
		MessageRow row = createRow(buddy);
		// The row is removed first, so an update moves it instead of listing it twice.
		contactPanel.removeRow(key, row);
		// The position is clamped to the group's size, so groupIndex 5 in a group of 3 rows goes
		// at 3.
		contactPanel.insertRow(Math.min(groupIndex, contactPanel.getItemCount(key)), key, row);
		counts(key);
		display.endUpdate();
	}

	/** Group header: contacts online / all. */
	private void counts(String key) {
		ContactRoster roster = MessengerHub.getInstance().getSession((byte) 0);
		contactPanel.setSelectedCount(key, roster.countVisible(key));
		contactPanel.setTotalCount(key, roster.countAll(key), true);
	}

	/** A contact changed (presence, name): its row is rebuilt and moved to its new place. */
	public final void onItemUpdated(Buddy buddy, String key, boolean moved, int oldIndex, int newIndex, int oldGroupIndex,
			int groupIndex, byte oldPresence, boolean sort, boolean mgr) {
		// Every change is handled as a fresh add, which also moves the row to its new place.
		onItemAdded(buddy, key, newIndex, groupIndex);
	}

	/** A contact left the roster. */
	public final void onItemRemoved(Buddy buddy, int index, int groupIndex, String key) {
		// A contact with no row is ignored.
		MessageRow row = (MessageRow) rowByBuddy.remove(buddy);
		if (row == null || contactPanel == null) return;
		buddyByRow.remove(row);
		display.beginUpdate();
		contactPanel.removeRow(key, row);
		counts(key);
		display.endUpdate();
	}

	public final void storeEntry(int index, String key, String name) {
	}

	public final void onLink(String id, String name) {
	}

	public final void onUnlink(String id, String name) {
	}

	public final void onEvent(ChatRoom room) {
	}

	public final void onWindowOpened(Buddy buddy) {
	}

	/** FIRE on a contact row opens the chat with it. */
	public final void onResult(Object row) {
		// Rows that have no contact in buddyByRow are ignored.
		Buddy buddy = (Buddy) buddyByRow.get(row);
		if (buddy != null) openChat(buddy, false);
	}

	public final void onComplete() {
	}

	// ---- conversations

	/**
	 * Opens (or selects) the conversation with a contact.
	 */
	public final void openChat(Buddy buddy, boolean fromNotification) {
		if (buddy == null) return;
		showContactsScreen();
		ChatManager.instance.onUserEntered(buddy);
	}

	/**
	 * Same, coming back to back (a contact screen) when the conversation is left.
	 */
	public final void openChat(Buddy buddy, AlertListener back, boolean fromNotification) {
		openChat(buddy, fromNotification);
	}

	/**
	 * Opens the conversation shown in tab index (a notification's index).
	 */
	public final void openConversation(int index) {
		showContactsScreen();
		// Tab index to conversation: with an offset of 1, index 3 opens conversation 2.
		selectConversation(index - conversationOffset);
	}

	/**
	 * Selects conversation i (-1: the contact list).
	 */
	public final void selectConversation(int i) {
		if (tabBar == null) return;
		// Any index out of range, -1 included, falls back to the contact list and its menu.
		if (i < 0 || i >= conversationList.size()) {
			tabBar.select(0);
			display.menu = menu;
		} else {
			tabBar.select(i + conversationOffset);
			display.menu = chatMenu;
		}
	}

	private void addConversationTab(ChatRoom room, int i, boolean flag) {
		// The screen is made once and kept on the room, so its messages survive a rebuilt tab bar.
		if (room.screen == null) {
			room.screen = new ScrollList(null, false, true, (byte) 1, true, false);
			room.screen.addItem(new SpacerItem(), true, false, 0, 0);
		}
		tabBar.insertItemWithFlag(i + conversationOffset, roomLabel(room), null, room.screen, flag);
	}

	private static String roomLabel(ChatRoom room) {
		Buddy[] members = room.getMembers();
		// A room with no members shows its title, or nothing if it has none.
		if (members.length == 0) return room.getTitle() != null ? room.getTitle() : "";
		String name = members[0].getDisplayName();
		// Three members show the first one's name followed by " +2".
		return members.length > 1 ? name + " +" + (members.length - 1) : name;
	}

	private ChatRoom selectedRoom() {
		// This is null while the contact list tab is selected or before the tab bar exists.
		int i = tabBar == null ? -1 : tabBar.getSelectedIndex() - conversationOffset;
		return i >= 0 && i < conversationList.size() ? (ChatRoom) conversationList.elementAt(i) : null;
	}

	/**
	 * A conversation is shown (select: brought to front); a new one gets its tab.
	 */
	public final void onVisibilityChanged(ChatRoom room, boolean select) {
		// Conversation events that arrive before sign-in has built the tab bar are ignored.
		if (tabBar == null) return;
		display.beginUpdate();
		int i = conversationList.indexOf(room);
		if (i == -1) {
			conversationList.addElement(room);
			// The new room is last in the list, so its tab is conversationList.size() - 1 +
			// conversationOffset.
			i = conversationList.size() - 1;
			addConversationTab(room, i, !select);
		}
		if (select) {
			selectConversation(i);
			display.addChild(tabBar);
			StateHolder.getInstance().setValue((byte) 11);
		}
		display.endUpdate();
	}

	/** A contact's message arrived in room. */
	public final void onElementRenamed(ChatRoom room, Buddy from, String text) {
		// A room without a tab screen has nowhere to show the message.
		if (room.screen == null) return;
		room.showMessage(from, text, false, time());
		int i = conversationList.indexOf(room);
		// Sound and notification happen only when this conversation is not the one in view: either
		// another tab is selected or the canvas is not the current screen.
		if (room != selectedRoom() || !(ItMobile.getInstance().getCurrentScreen() == display)) {
			// The tab index lets openConversation find the room later. A room not in the list
			// gives -1 + 1 = 0, the contact list.
			NotificationQueue.instance.enqueueMessage(from.getDisplayName(), from.getNickname(), i + conversationOffset);
			SoundPlayer.instance.playMessage();
		}
	}

	/** A member joined (invited: true when we invited). */
	public final void onElementChanged(ChatRoom room, Buddy member, boolean invited) {
		if (room.screen != null) room.showBubble(member.getDisplayName(), false, true, false, false, false);
	}

	/** A member left. */
	public final void onElementSelected(ChatRoom room, Buddy member) {
		if (room.screen != null) room.showBubble(member.getDisplayName(), false, true, false, false, false);
	}

	/** A notice in the conversation (an error, a message not sent). */
	public final void onPageConfigured(ChatRoom room, String text, boolean isAttach, boolean joinOrLeft, boolean myColor,
			boolean myMessage) {
		// This makes sure the room has its tab before the notice is added.
		onVisibilityChanged(room, false);
		addSystemMessage(room, text, isAttach, joinOrLeft, myColor, myMessage);
	}

	public final void addSystemMessage(ChatRoom room, String text, boolean isAttach, boolean joinOrLeft, boolean myColor,
			boolean myMessage) {
		if (room.screen != null) room.showBubble(text, isAttach, joinOrLeft, myColor, myMessage, false);
	}

	public final void onPageOpened(ChatRoom room) {
		onVisibilityChanged(room, false);
	}

	/** Our offer was taken: the file goes. */
	public final void onPageClosed(ChatRoom room) {
		addSystemMessage(room, Messages.getMessageText("FileTransferSending"), true, true, true, true);
	}

	public final void onUpdate() {
		display.refresh();
	}

	/** An incoming file offer: accept (folder choice) or deny (AlertManager flag 9). */
	public final void onOptionSelected(ChatRoom room, FileTransfer transfer) {
		onVisibilityChanged(room, false);
		// Flag 9 adds a Cancel button. The {room, transfer} data comes back in onData or onEvent.
		showAlert(Messages.getMessageText("FileTransferReceiving"), transfer.fileName, (byte) 9, new Object[] { room, transfer });
	}

	/** The transfer is complete. */
	public final void onOptionDeselected(ChatRoom room, FileTransfer transfer) {
		addSystemMessage(room, Messages.formatMessage("DownloadComplete", new String[] { transfer.fileName }), true, true, true, true);
	}

	/** The peer took the offer. */
	public final void onOptionFocused(ChatRoom room, FileTransfer transfer) {
		addSystemMessage(room, Messages.formatMessage("FileTransferStarting", new String[] { transfer.fileName }), true, true, true, true);
	}

	/** The peer denied the offer. */
	public final void onOptionRemoved(ChatRoom room, FileTransfer transfer) {
		addSystemMessage(room, Messages.formatMessage("FileTransferDenied", new String[] { transfer.fileName }), true, true, true, true);
	}

	/** The transfer was canceled or could not be sent. */
	public final void onOptionAdded(ChatRoom room, FileTransfer transfer) {
		addSystemMessage(room, Messages.formatMessage("FileTransferFailed", new String[] { transfer.fileName }), true, true, true, true);
	}

	public final void onOptionRenamed(ChatRoom room, FileTransfer transfer, String label) {
	}

	public final void onOptionValueChanged(ChatRoom room, FileTransfer transfer, String status) {
		addSystemMessage(room, Messages.formatMessage("FileTransferFailed", new String[] { transfer.fileName }), true, true, true, true);
	}

	public final void onOptionActivated(FileTransfer transfer) {
	}

	public final void onOptionIndexChanged(FileTransfer transfer, int progress) {
	}

	public final void onOptionLevelChanged(FileTransfer transfer, int state) {
	}

	/** Tab changed: the menu follows (contact list or conversation). */
	public final void onTabSelected(int index) {
		// The menu is switched only while the tab bar is the canvas root, so another screen's menu
		// is left alone.
		if (display.rootComponent == tabBar) {
			display.menu = index >= conversationOffset ? chatMenu : menu;
		}
	}

	public final void onTabShown(int index) {
		if (index >= conversationOffset) {
			// This clears the notifications queued for this tab, since they were queued under the
			// same index.
			NotificationQueue.instance.removeMessages((byte) 0, index);
		}
	}

	private static String time() {
		Calendar c = Calendar.getInstance();
		int m = c.get(Calendar.MINUTE);
		// Minutes are padded and hours are not, giving "9:05" and "14:30".
		return c.get(Calendar.HOUR_OF_DAY) + ":" + (m < 10 ? "0" : "") + m;
	}

	/** Opens the text box that writes into the selected conversation. */
	private void compose() {
		// The text box holds at most 400 characters.
		composer = new TextBox(Messages.getMessageText("Text"), "", 400, TextField.ANY);
		sendCommand = new Command(Messages.getMessageText("Send"), Command.OK, 1);
		emoticonCommand = new Command(Messages.getMessageText("Emoticons"), Command.SCREEN, 2);
		symbolCommand = new Command(Messages.getMessageText("Symbols"), Command.SCREEN, 3);
		backCommand = new Command(Messages.getMessageText("Back"), Command.BACK, 1);
		composer.addCommand(sendCommand);
		composer.addCommand(emoticonCommand);
		composer.addCommand(symbolCommand);
		composer.addCommand(backCommand);
		composer.setCommandListener(this);
		StateHolder.getInstance().current = 4;
		ItMobile.getInstance().setScreen(composer);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == sendCommand) {
			// Room and text are read before display() leaves the text box.
			ChatRoom room = selectedRoom();
			String text = composer.getString();
			display();
			// An empty text, or a selection with no conversation tab, sends nothing.
			if (room != null && text.length() > 0) {
				ChatManager.instance.sendMessage(room, text);
				room.showMessage(null, text, true, time());
			}
		} else if (c == emoticonCommand || c == symbolCommand) {
			// Mode 1 draws its own characters but measures its cells on the emoticon frames.
			Vector items = new Vector();
			int count = EmoticonParser.getInstance().countItems((byte) 0);
			for (int i = 0; i < count; i++) {
				// Both modes get one Slot per emoticon frame.
				items.addElement(new Slot(ImageCache.smilesPalette, i));
			}
			symbolGrid = new ItemGrid(items);
			symbolGrid.setMode(c == emoticonCommand ? 2 : 1);
			symbolGrid.setListener(this);
			new SymbolPicker(symbolGrid, composer, tabBar).show();
		} else {
			display();
		}
	}

	/** The characters the symbol grid (ItemGrid mode 1) draws, in its order. */
	private static final String SYMBOLS = "?!,:;.+-|`'~\"^/()*=\\@&%<>#_$\u00bf\u00a1[]{}";

	/** The symbol picker's choice goes into the text box. */
	public final void onIndexChanged(int code) {
		// Codes 100 and 101 are ignored, as is any call made with no open grid or text box.
		if (code == 100 || code == 101 || symbolGrid == null || composer == null) return;
		int i = symbolGrid.getSelectedIndex();
		// In symbol mode, i must be below SYMBOLS.length().
		String text = symbolGrid.getMode() == 2 ? EmoticonParser.getInstance().getItem((byte) 0, i) : SYMBOLS.substring(i, i + 1);
		composer.insert(text, composer.getCaretPosition());
		display.addChild(tabBar);
		// The grid is cleared so later calls are ignored until it is opened again.
		symbolGrid = null;
		ItMobile.getInstance().setScreen(composer);
	}

	// ---- menu

	public final void onMessage(ListMenu source, byte code) {
		Buddy buddy;
		ChatRoom room;
		switch (code) {
		case 1:
			startLogin(false);
			break;
		case 2:
			StateHolder.getInstance().current = 17;
			AlertManager.getInstance().showAlert(Messages.getMessageText("Exit"), Messages.getMessageText("ExitApplicationLogin"),
					AlertType.INFO, Messages.getMessageText("Cancel"), Messages.getMessageText("Ok"), null, (byte) 44, null, this, (byte) 0);
			break;
		case 3:
			openChat(selectedBuddy(), false);
			break;
		case 4: {
			MessengerHub hub = MessengerHub.getInstance();
			new ProfileEditForm(this, hub.getUserName(), hub.getDisplayName(), hub.getPersonalMessage(), hub.getAvatar(), hub.getStatus());
			break;
		}
		case 5:
			new AddContactForm(this);
			break;
		case 6:
			if ((buddy = selectedBuddy()) != null) {
				new ContactViewScreen(this, buddy);
				// The contact details are requested after the screen has been built.
				ServerConfig.getInstance().getConnection().getContact(buddy.getNickname());
			}
			break;
		case 13:
			if ((buddy = selectedBuddy()) != null) {
				new ContactEditScreen(this, buddy.getNickname(), buddy.getDisplayName(), null, null, null, null, null);
				ServerConfig.getInstance().getConnection().getContact(buddy.getNickname());
			}
			break;
		case 7:
			if ((buddy = selectedBuddy()) != null) {
				AlertManager.getInstance().showAlert(Messages.getMessageText("RemoveUserTitle"),
						Messages.formatMessage("RemoveUserIntro", new String[] { buddy.getDisplayName() }), AlertType.WARNING,
						Messages.getMessageText("RemoveContact"), Messages.getMessageText("Cancel"),
						Messages.getMessageText("RemoveAndBlockContact"), (byte) 12, buddy, this, (byte) 11);
			}
			break;
		case 8:
			new SettingsForm(this, 1).display();
			break;
		case 9:
			ItMobile.getInstance().mailScreen.refresh(true);
			break;
		case 10:
			ItMobile.getInstance().uploadScreen.display();
			break;
		case 11:
		{
			String[] users = new String[4];
			String[] passwords = new String[4];
			boolean[] enabled = new boolean[4];
			// Accounts 1 to 4 are read here; account 0 is the messenger's own.
			for (byte i = 0; i < 4; i++) {
				StringBuffer u = new StringBuffer(), p = new StringBuffer(), o = new StringBuffer();
				RecordStorage.loadUser((byte) (i + 1), u, p, o);
				users[i] = u.toString();
				passwords[i] = p.toString();
				enabled[i] = RecordStorage.parseFlag(o.toString());
			}
			new NetSetupForm(this, users, passwords, enabled).display();
			break;
		}
		case 12:
			ServerConfig.getInstance().getConnection().syncContacts();
			break;
		case 15:
			AlertManager.getInstance().showAlert(Messages.getMessageText("Exit"), Messages.getMessageText("ExitApplication"),
					AlertType.INFO, Messages.getMessageText("Cancel"), Messages.getMessageText("ExitApplicationMenu1"),
					Messages.getMessageText("ExitApplicationMenu2"), (byte) 19, null, this, (byte) 11);
			break;
		case 20:
			compose();
			break;
		case 21:
			if ((room = selectedRoom()) != null) {
				AlertManager.getInstance().showAlert(Messages.getMessageText("Close"), roomLabel(room), AlertType.INFO,
						Messages.getMessageText("Yes"), Messages.getMessageText("No"), null, (byte) 14, room, this, (byte) 11);
			}
			break;
		case 22:
			if ((room = selectedRoom()) != null) new ChatMembersForm(this, room);
			break;
		case 23:
			if ((room = selectedRoom()) != null) new ChatMembersForm(this, room.getMembers());
			break;
		case 24:
			if ((room = selectedRoom()) != null) {
				FileBrowser fb = new FileBrowser(this, false, 0, false);
				fb.setCallback(this, room);
				fb.setListener(this);
				fb.display();
			}
			break;
		case 43:
			if (update != null) {
				showUpdate(update[0], update[1], update[2], update[3], update[4], update[5], false, false);
			}
			break;
		}
	}

	// ---- alerts and other screens' results

	/**
	 * Queues an alert with this screen as its listener.
	 */
	public final void showAlert(String title, String text, byte flag, Object data) {
		// Flags 2 and 24 give an error alert; flags 9, 23 and 1 add a Cancel button.
		AlertManager.getInstance().showAlert(title, text, flag == 2 || flag == 24 ? AlertType.ERROR : AlertType.INFO,
				Messages.getMessageText("Ok"), flag == 9 || flag == 23 || flag == 1 ? Messages.getMessageText("Cancel") : null,
				null, flag, data, this, (byte) 18);
	}

	/**
	 * A new version: flag 21 (mandatory: key 2 exits) or 22 (key 2: later), key 1 the browser;
	 * data {build, url}. The menu keeps the offer; one already offered is not asked again.
	 */
	public final void showUpdate(String build, String title, String text, String url, String urlText, String cancelText,
			boolean mandatory, boolean offered) {
		// The offer is stored even when no alert is shown, so menu entry 43 can show it again with
		// offered false.
		update = new String[] { build, title, text, url, urlText, cancelText };
		if (menu != null) menu.showItem(downloadItem);
		// An optional offer that was already made only updates the menu; a mandatory one always
		// shows.
		if (offered && !mandatory) return;
		AlertManager.getInstance().showAlert(title, text, AlertType.INFO, cancelText, urlText, null,
				(byte) (mandatory ? 21 : 22), new String[] { build, url }, this, (byte) 18);
	}

	/** A new own presence from the profile form; the personal message goes with modifyProfile. */
	public final void handleCommand(byte presence) {
		// The local status is set before the server is told.
		MessengerHub.getInstance().setStatus(presence);
		ServerConfig.getInstance().getConnection().setStatus(presence, null);
	}

	/** FIRE on a sign-in field opens the text editor. */
	public final void handleItem(UiComponent item) {
		if (item == emailFields[0]) {
			ItMobile.getInstance().setScreen(new TextInputScreen(Messages.getMessageText("EMail"), emailFields[0],
					TextField.EMAILADDR, 113, display, this, null).getTextBox());
		} else if (item == passwordFields[0]) {
			ItMobile.getInstance().setScreen(new TextInputScreen(Messages.getMessageText("Password"), passwordFields[0],
					TextField.PASSWORD, 64, display, this, null).getTextBox());
		}
	}

	public final void refreshView() {
		display.refresh();
	}

	public final void onResult(InputField field, boolean changed) {
	}

	/** The folder chosen for an incoming file: data is {room, transfer}. */
	public final void onData(String folder, Object data) {
		// The chosen folder is stored in the transfer's contentType before the transfer is
		// dispatched.
		Object[] d = (Object[]) data;
		((FileTransfer) d[1]).contentType = folder;
		display();
		try {
			ChatManager.instance.dispatchMessage((ChatRoom) d[0], (FileTransfer) d[1]);
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The file browser was left: for an incoming file ({room, transfer}) the offer is denied, as
	 * the alert's No does; for a file to send (the room) nothing goes.
	 */
	public final void onEvent(Object data) {
		if (data instanceof Object[]) {
			Object[] d = (Object[]) data;
			addSystemMessage((ChatRoom) d[0], Messages.formatMessage("fileTransferDeniedByMe",
					new String[] { ((FileTransfer) d[1]).fileName }), false, true, true, true);
			ChatManager.instance.finishDispatch((ChatRoom) d[0], (FileTransfer) d[1]);
		}
		display();
	}

	/** A file chosen to send in the selected conversation. */
	public final void loadPreviewFile(String file, int size) {
		ChatRoom room = selectedRoom();
		display();
		// Only the name after the last '/' is sent, so "/e/a.jpg" gives "a.jpg"; a name without
		// '/' is kept whole.
		if (room != null) ChatManager.instance.createTextMessage(room, file.substring(file.lastIndexOf('/') + 1), size, file);
	}

	// ---- hub callback: AlertManager hands the hub to this screen after a reconnect; the Spaces and
	// account results belong to the upload screen, which checks its own state.

	public final void onTitle(String spaceUrl) {
		ItMobile.getInstance().uploadScreen.onTitle(spaceUrl);
	}

	public final void onSubtitle(String fileName) {
		ItMobile.getInstance().uploadScreen.onSubtitle(fileName);
	}

	public final void onPair(String fileName, String reason) {
		ItMobile.getInstance().uploadScreen.onPair(fileName, reason);
	}

	public final void onCode(int progress) {
		ItMobile.getInstance().uploadScreen.onCode(progress);
	}

	public final void onReset() {
		ItMobile.getInstance().uploadScreen.onReset();
	}

	public final void onError(String code) {
		ItMobile.getInstance().uploadScreen.onError(code);
	}

	public final void onInfo(String value) {
		ItMobile.getInstance().uploadScreen.onInfo(value);
	}

	public final void onWarning(String value) {
		ItMobile.getInstance().uploadScreen.onWarning(value);
	}

	/**
	 * Text with emoticons as parts: Strings and smiley Slots, appended to v (new when null).
	 */
	public static Vector buildLines(String text, Vector v) {
		if (v == null) {
			v = new Vector();
		}
		// A null text is parsed as an empty one.
		Vector parts = EmoticonParser.getInstance().parse((byte) 0, text == null ? "" : text);
		for (int i = 0; i < parts.size(); i++) {
			LabelCount part = (LabelCount) parts.elementAt(i);
			// A count of -1 marks plain text; any other count is the smiley's frame in
			// smilesPalette.
			if (part.getCount() != -1) {
				v.addElement(new Slot(ImageCache.smilesPalette, part.getCount()));
			} else {
				v.addElement(part.getName());
			}
		}
		return v;
	}
}
