package ini.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ini.gui.SignedIn.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Buddy;
import unnamed.ChatManager;
import unnamed.ChatRoom;
import unnamed.InputField;
import unnamed.Messages;
import unnamed.MessengerHub;
import unnamed.MidpContext;
import unnamed.RecordStorage;
import unnamed.ServerConfig;
import unnamed.TagItem;

/**
 * The messenger's forms (jobs 4, 5, 6, 8, 9, 10, 11) from the program's start, signed in as
 * alice on the server stand-in, driven through the forms' own handlers and their openers.
 */
public class FormsTest {
	/**
	 * Shared with SignedIn. The cases depend on the state earlier ones leave, such as carol being
	 * signed out.
	 */
	private static ItMobile app;
	private static MessengerScreen screen;

	@BeforeClass
	public static void signIn() throws Exception {
		SignedIn.start();
		app = SignedIn.app;
		screen = SignedIn.screen;
	}

	@AfterClass
	public static void signOut() {
		SignedIn.stop();
	}

	/** Job 6: a bad address is refused with a warning, a good one is added on the server and listed. */
	@Test
	public void addContactChecksTheAddressThenAddsIt() throws Exception {
		screen.onMessage(screen.menu, (byte) 5);
		AddContactForm form = (AddContactForm) openedForm();
		InputField user = (InputField) get(form, "usernameField");
		user.setText("dave@msn");
		// Message 2 submits the form. The address lacks a dot in its domain, so it is refused with
		// the warning and nothing is sent.
		form.onMessage(null, (byte) 2);
		assertEquals(Messages.getMessageText("CONTACTS_BAD_EMAIL_ARGUMENT"), dismissAlert());
		user.setText("dave@msn.com");
		form.onMessage(null, (byte) 2);
		awaitBuddy("dave@msn.com");

		// "Other" keeps a typed domain when the field is opened; Back, here without a listener, returns.
		screen.onMessage(screen.menu, (byte) 5);
		form = (AddContactForm) openedForm();
		((unnamed.OptionList) get(form, "domainChoice")).setSelected(3);
		user = (InputField) get(form, "usernameField");
		user.setText("erin@example.com");
		form.handleItem(user);
		assertEquals("erin@example.com", user.getText());
		// Built with no listener, so Back can only return to the canvas.
		TextInputScreen input = new TextInputScreen("Username", user, 0, 113, unnamed.AppState.canvas, null, null);
		app.setScreen(input.getTextBox());
		input.commandAction((Command) get(input, "backCommand"), input.getTextBox());
		assertEquals(unnamed.AppState.canvas, app.getCurrentScreen());
		form.onMessage(null, (byte) 1);
	}

	/** Job 8: a bad phone is refused; the saved phone is shown in the details and called. */
	@Test
	public void contactIsEditedThenViewedAndCalled() throws Exception {
		Buddy bob = awaitBuddy("bob@hotmail.com");
		ContactEditScreen edit = new ContactEditScreen(screen, "bob@hotmail.com", bob.getDisplayName(), null, null, null, null, null);
		ServerConfig.getInstance().getConnection().getContact("bob@hotmail.com");
		InputField phone = (InputField) get(edit, "phoneField");
		// Polls for up to 5 s (100 × 50 ms) while the field still shows the loading text, that is,
		// until bob's details arrive.
		for (int i = 0; i < 100 && phone.getText().equals(Messages.getMessageText("Loading4")); i++) {
			Thread.sleep(50);
		}
		// Another contact's details, asked for meanwhile, leave the form as it is.
		ServerConfig.getInstance().getConnection().getContact("carol@live.com");
		phone.setText("555-12");
		edit.onMessage(null, (byte) 2);
		assertEquals(Messages.getMessageText("InvalidPhone"), dismissAlert());
		phone.setText("5551234");
		edit.onMessage(null, (byte) 2);
		// A fixed pause for the save to go out and any answer to come back; the first name must
		// still be Bob afterwards.
		Thread.sleep(500);
		assertEquals("Bob", ((InputField) get(edit, "firstNameField")).getText());

		ContactViewScreen view = new ContactViewScreen(screen, bob);
		ServerConfig.getInstance().getConnection().getContact("bob@hotmail.com");
		for (int i = 0; i < 100 && !((Boolean) get(view, "loaded")).booleanValue(); i++) {
			Thread.sleep(50);
		}
		view.onMessage(null, (byte) 5);
		// MidpContext records the last platformRequest. The call must go out as a tel: URL of the
		// phone saved above.
		assertEquals("tel:5551234", MidpContext.lastPlatformRequest);
		assertFalse("the call leaves the details", ((java.util.Vector) get(MessengerHub.getInstance(), "listeners")).contains(view));
	}

	/** Job 8: a personal message that comes after the details is shown after the e-mail, before the names. */
	@Test
	public void viewedContactsNewPersonalMessageIsAdded() throws Exception {
		Buddy carolBuddy = awaitCarolOffline();
		String carol = peerLogin("carol@live.com", "carol123");
		// Presence 6 is what awaitCarolOffline waits for, so this waits until carol shows online.
		for (int i = 0; i < 100 && carolBuddy.getPresence() == 6; i++) {
			Thread.sleep(50);
		}
		post(carol, "<setStatus stt='Busy today'/>");
		post(carol, "<logout/>");
		for (int i = 0; i < 100 && carolBuddy.getPresence() != 6; i++) {
			Thread.sleep(50);
		}
		// The details are loaded while carol is offline. Her message only arrives after she signs
		// in again.
		ContactViewScreen view = new ContactViewScreen(screen, carolBuddy);
		ServerConfig.getInstance().getConnection().getContact("carol@live.com");
		for (int i = 0; i < 100 && !((Boolean) get(view, "loaded")).booleanValue(); i++) {
			Thread.sleep(50);
		}
		carol = peerLogin("carol@live.com", "carol123");
		for (int i = 0; i < 100 && get(view, "statusItem") == null; i++) {
			Thread.sleep(50);
		}
		unnamed.ScrollList rows = (unnamed.ScrollList) get(view, "contentForm");
		// The message row is placed after the e-mail and before the names: row 3, ahead of the
		// first name at row 4.
		assertEquals(get(view, "statusItem"), rows.getItem(3));
		assertEquals(get(view, "firstNameItem"), rows.getItem(4));
		view.onMessage(null, (byte) 2);
		// Clears carol's message so later cases find none.
		post(carol, "<setStatus stt=''/>");
		post(carol, "<logout/>");
	}

	/**
	 * Job 9: a picture of 2 MB is refused, and the form comes back after a good one is chosen in the
	 * file browser; the display name, the picture and a new state with a new message are saved.
	 */
	@Test
	public void profileSavesTheNameAndThePictureFromAFile() throws Exception {
		BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(image, "png", new File(MidpContext.FS_ROOT, "root1/me.png"));
		RecordStorage.savePath("file:///");
		screen.onMessage(screen.menu, (byte) 4);
		ProfileEditForm form = (ProfileEditForm) openedForm();
		java.io.RandomAccessFile big = new java.io.RandomAccessFile(new File(MidpContext.FS_ROOT, "root1/big.png"), "rw");
		// 2097152 = 2 × 1024 × 1024, a 2 MB file.
		big.setLength(2097152);
		big.close();
		form.loadPreviewFile("file:///root1/big.png", 2097152);
		assertEquals(Messages.getMessageText("FileSizeTooLarge"), dismissAlert());
		new File(MidpContext.FS_ROOT, "root1/big.png").delete();
		((InputField) get(form, "nameField")).setText("Alice A.");
		((InputField) get(form, "statusField")).setText("At the beach");
		((unnamed.OptionList) get(form, "statusChoice")).setSelected(3);
		form.handleItem((unnamed.UiComponent) get(form, "pictureItem"));
		FileBrowser browser = (FileBrowser) openedForm();
		java.nio.file.Files.write(new File(MidpContext.FS_ROOT, "root1/readme.txt").toPath(), new byte[] { 1 });
		choose(browser, "root1/");
		// itemPaths maps rows to entry names. The text file was written before root1 was entered,
		// so it could only be missing because it was filtered out.
		assertFalse("only pictures are offered", ((Hashtable) get(browser, "itemPaths")).contains("readme.txt"));
		choose(browser, "me.png");
		// The form comes back on the browser's thread, so it is polled for.
		for (int i = 0; i < 100 && openedForm() != form; i++) {
			Thread.sleep(50);
		}
		assertEquals("the form is back with the preview", form, openedForm());
		assertTrue(((Boolean) get(form, "uploadPending")).booleanValue());
		form.onMessage(null, (byte) 1);
		Object alice = account("alice@hotmail.com");
		// Waits for both the avatar and the account's state. State 3 on the server matches choice
		// 3 picked in the form.
		for (int i = 0; i < 100 && (MessengerHub.getInstance().getAvatar() == null || !get(alice, "sts").equals(new Integer(3))); i++) {
			Thread.sleep(50);
		}
		assertNotNull(MessengerHub.getInstance().getAvatar());
		assertEquals("Alice A.", MessengerHub.getInstance().getDisplayName());
		assertNotNull(get(alice, "picture"));
		assertEquals("At the beach", get(alice, "stt"));
	}

	/**
	 * Job 9: a picture tapped while its folder is still being listed is taken, and a refused file
	 * chosen after it leaves that picture to be uploaded on OK.
	 */
	@Test
	public void pictureTappedWhileListedStaysOverARefusedOne() throws Exception {
		File dir = new File(MidpContext.FS_ROOT, "root1/many");
		dir.mkdirs();
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB), "png", png);
		// 400 files make the listing slow enough for a picture to be tapped before it ends.
		for (int i = 0; i < 400; i++) {
			java.nio.file.Files.write(new File(dir, "many" + i + ".png").toPath(), png.toByteArray());
		}
		RecordStorage.savePath("file:///");
		screen.onMessage(screen.menu, (byte) 4);
		ProfileEditForm form = (ProfileEditForm) openedForm();
		form.handleItem((unnamed.UiComponent) get(form, "pictureItem"));
		FileBrowser browser = (FileBrowser) openedForm();
		choose(browser, "root1/");
		Hashtable paths = (Hashtable) get(browser, "itemPaths");
		browser.onResult(rowOf(paths, "many/"));
		long end = System.currentTimeMillis() + 5000;
		// The folder's row leaves itemPaths once its own listing starts. This busy-waits with the
		// 5 s deadline.
		while (paths.contains("many/") && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		Object row = null;
		while (row == null && System.currentTimeMillis() < end) {
			// The browser thread adds rows meanwhile. Holding the table's lock blocks those puts
			// while the keys are enumerated.
			synchronized (paths) {
				for (Enumeration e = paths.keys(); e.hasMoreElements() && row == null;) {
					Object r = e.nextElement();
					// Any of the pictures will do; the first one found is taken.
					row = String.valueOf(paths.get(r)).startsWith("many") ? r : null;
				}
			}
		}
		assertNotNull("a picture listed", row);
		browser.onResult(row);
		for (int i = 0; i < 100 && openedForm() != form; i++) {
			Thread.sleep(50);
		}
		assertEquals("the form is back with the preview", form, openedForm());

		java.io.RandomAccessFile big = new java.io.RandomAccessFile(new File(MidpContext.FS_ROOT, "root1/big.png"), "rw");
		big.setLength(2097152);
		big.close();
		form.loadPreviewFile("file:///root1/big.png", 2097152);
		assertEquals(Messages.getMessageText("FileSizeTooLarge"), dismissAlert());
		form.onMessage(null, (byte) 1);
		Object alice = account("alice@hotmail.com");
		// The picture uploaded must be the 24×24 one, not the refused 2 MB file.
		for (int i = 0; i < 100 && !java.util.Arrays.equals(png.toByteArray(), (byte[]) get(alice, "picture")); i++) {
			Thread.sleep(50);
		}
		assertArrayEquals(png.toByteArray(), (byte[]) get(alice, "picture"));
		new File(MidpContext.FS_ROOT, "root1/big.png").delete();
		for (int i = 0; i < 400; i++) {
			new File(dir, "many" + i + ".png").delete();
		}
		dir.delete();
		// Restores the saved path for later cases.
		RecordStorage.savePath("file:///");
	}

	/** Job 10: a changed account on another network is saved on the phone apart from the sign-in, and sent. */
	@Test
	public void otherNetworkAccountIsSavedAndSent() throws Exception {
		screen.onMessage(screen.menu, (byte) 11);
		Displayable shown = app.getCurrentScreen();
		// The form is reached through the shown screen's listener field.
		NetSetupForm form = (NetSetupForm) get(shown, "listener");
		((TextField[]) get(form, "userFields"))[0].setString("al@msn.com");
		((TextField[]) get(form, "passFields"))[0].setString("pw1");
		((ChoiceGroup[]) get(form, "enableGroups"))[0].setSelectedIndex(0, true);
		form.commandAction((Command) get(form, "okCommand"), shown);
		StringBuffer user = new StringBuffer(), pass = new StringBuffer(), options = new StringBuffer();
		RecordStorage.loadUser((byte) 0, user, pass, options);
		// The network account is saved apart from the sign-in, which stays alice.
		assertEquals("the sign-in stays", "alice@hotmail.com", user.toString());
		screen.onMessage(screen.menu, (byte) 11);
		form = (NetSetupForm) get(app.getCurrentScreen(), "listener");
		assertEquals("al@msn.com", ((TextField[]) get(form, "userFields"))[0].getString());
		Map networks = (Map) get(account("alice@hotmail.com"), "networks");
		for (int i = 0; i < 100 && networks.get("0") == null; i++) {
			Thread.sleep(50);
		}
		// Networks are keyed by index as a string; the user is the first element.
		assertEquals("al@msn.com", ((String[]) networks.get("0"))[0]);
	}

	/** Job 11: toggles are saved; the mail switch clears and locks its dependents; changes are sent. */
	@Test
	public void settingsAreSavedAndChangedFlagsSent() throws Exception {
		screen.onMessage(screen.menu, (byte) 8);
		SettingsForm form = (SettingsForm) openedForm();
		TagItem imSms = (TagItem) get(form, "notifyImSmsItem");
		TagItem mail = (TagItem) get(form, "turnOnNotificationsItem");
		TagItem mailSound = (TagItem) get(form, "hotmailSoundItem");
		boolean imSmsBefore = imSms.isChecked();
		form.onAdded(imSms);
		if (!mail.isChecked()) {
			// Makes sure mail notifications start on, so the next toggle turns them off.
			form.onAdded(mail);
		}
		form.onAdded(mail);
		// Turning mail off clears its dependent sound item.
		assertFalse(mailSound.isChecked());
		form.onAdded(mailSound);
		// While mail is off, toggling the dependent leaves it unchecked.
		assertFalse(mailSound.isChecked());
		form.onMessage(null, (byte) 1);

		StringBuffer sound = new StringBuffer(), vibrate = new StringBuffer(), sms = new StringBuffer(), online = new StringBuffer();
		RecordStorage.loadMessengerSetup(sound, vibrate, sms, online);
		assertEquals(!imSmsBefore, RecordStorage.parseFlag(sms.toString()));
		StringBuffer saveSent = new StringBuffer(), mailSms = new StringBuffer(), notify = new StringBuffer();
		RecordStorage.loadHotmailSetup(sound = new StringBuffer(), vibrate = new StringBuffer(), saveSent, mailSms, notify);
		// Both flags are stored as "f".
		assertEquals("f|f", notify + "|" + sound);
		Object alice = account("alice@hotmail.com");
		// Waits for the server to receive the changed flag.
		for (int i = 0; i < 100 && ((Boolean) get(alice, "mailNotify")).booleanValue(); i++) {
			Thread.sleep(50);
		}
		assertEquals(Boolean.FALSE, get(alice, "mailNotify"));
		assertEquals(Boolean.valueOf(!imSmsBefore), get(alice, "imSms"));

		// Saved in an earlier run: in effect from the next sign-in, which starts in Hotmail.
		RecordStorage.saveService((byte) 2);
		RecordStorage.saveMessengerSetup(false, true, false, false);
		RecordStorage.saveHotmailSetup(true, true, true, false, true);
		screen.goToLogin((byte) 0);
		screen.startLogin(false);
		for (int i = 0; i < 100 && openedForm() != app.mailScreen; i++) {
			Thread.sleep(50);
		}
		assertEquals("the mail screen is in front", app.mailScreen, openedForm());
		assertEquals(new Integer(1), get(unnamed.SoundPlayer.instance, "idleVolume"));
		assertFalse(unnamed.NotificationQueue.instance.notifyEnabled);
		assertEquals(Boolean.TRUE, get(app.mailScreen, "saveSentCopy"));
		// Restores the service and messenger setup expected by later cases.
		RecordStorage.saveService((byte) 0);
		RecordStorage.saveMessengerSetup(true, true, false, true);
	}

	/** Job 11: the select key toggles the item on the tab shown; a form opened on General sends changed flags too. */
	@Test
	public void settingsFollowTheTabShownAndSendFromAnyTab() throws Exception {
		SettingsForm form = new SettingsForm(screen, 1);
		TagItem sound = (TagItem) get(form, "enableSoundItem");
		TagItem saveSent = (TagItem) get(form, "saveSentMessagesItem");
		boolean soundBefore = sound.isChecked(), saveSentBefore = saveSent.isChecked();
		((unnamed.HorizontalMenu) get(form, "form")).select(2);
		form.onMessage(null, (byte) 0);
		assertEquals(soundBefore, sound.isChecked());
		assertEquals(!saveSentBefore, saveSent.isChecked());
		form.onMessage(null, (byte) 2);

		Object alice = account("alice@hotmail.com");
		// The saved setup is made to hold the server's current value, so the toggle must send a
		// change. For example: server true, saved true, toggled false, server expected false.
		boolean imSmsAfter = !((Boolean) get(alice, "imSms")).booleanValue();
		RecordStorage.saveMessengerSetup(true, true, !imSmsAfter, true);
		form = new SettingsForm(screen, 0);
		form.display();
		form.onAdded((TagItem) get(form, "notifyImSmsItem"));
		form.onMessage(null, (byte) 1);
		for (int i = 0; i < 100 && !Boolean.valueOf(imSmsAfter).equals(get(alice, "imSms")); i++) {
			Thread.sleep(50);
		}
		assertEquals(Boolean.valueOf(imSmsAfter), get(alice, "imSms"));
	}

	/** Job 4: the invite list offers the contacts not in the chat; Add invites into it. */
	@Test
	public void contactIsInvitedIntoAChat() throws Exception {
		String bob = peerLogin("bob@hotmail.com", "bob123");
		String carol = peerLogin("carol@live.com", "carol123");
		ChatRoom room = openChat(awaitBuddy("bob@hotmail.com"));
		ChatMembersForm form = new ChatMembersForm(screen, room);
		// Maps each row to its contact; bob is in the room, so only others are offered.
		Hashtable offered = (Hashtable) get(form, "itemsByWrapper");
		Buddy carolBuddy = awaitBuddy("carol@live.com");
		assertTrue(offered.containsValue(carolBuddy));
		assertFalse(offered.containsValue(awaitBuddy("bob@hotmail.com")));
		for (Enumeration e = offered.keys(); e.hasMoreElements();) {
			unnamed.ChatView row = (unnamed.ChatView) e.nextElement();
			if (offered.get(row) == carolBuddy) {
				// Only carol's row is refreshed before Add, and she is the one expected to join.
				row.refresh();
			}
		}
		form.onMessage(null, (byte) 2);
		for (int i = 0; i < 100 && !room.hasMember(carolBuddy); i++) {
			Thread.sleep(50);
		}
		assertTrue(room.hasMember(carolBuddy));
		post(bob, "<logout/>");
		post(carol, "<logout/>");
	}

	/** Job 4: the notice that no one is left to invite shows once, and goes when a contact is back. */
	@Test
	public void noOneToInviteNoticeFollowsTheLastContact() throws Exception {
		Buddy carolBuddy = awaitCarolOffline();
		String carol = peerLogin("carol@live.com", "carol123");
		for (int i = 0; i < 100 && carolBuddy.getPresence() == 6; i++) {
			Thread.sleep(50);
		}
		ChatMembersForm form = new ChatMembersForm(screen, new ChatRoom("c", "c", new Buddy[] { awaitBuddy("bob@hotmail.com") }));
		// Only carol is offered, since bob is already in the room.
		assertEquals(1, ((Hashtable) get(form, "itemsByWrapper")).size());
		unnamed.ScrollList rows = (unnamed.ScrollList) ((unnamed.MessageFrame) get(form, "form")).content;
		post(carol, "<logout/>");
		for (int i = 0; i < 100 && rows.getItemCount() == 2; i++) {
			Thread.sleep(50);
		}
		// The update is delivered by hand once more after her logout; the notice must still be
		// shown only once.
		form.onItemUpdated(carolBuddy, "", false, 0, 0, 0, 0, (byte) 0, false, false);
		assertEquals("list and notice", 4, rows.getItemCount());
		carol = peerLogin("carol@live.com", "carol123");
		for (int i = 0; i < 100 && rows.getItemCount() > 2; i++) {
			Thread.sleep(50);
		}
		assertEquals(2, rows.getItemCount());
		form.onMessage(null, (byte) 1);
		post(carol, "<logout/>");
	}

	/** Job 5: an offered file is accepted into a folder chosen in the file browser and saved there. */
	@Test
	public void offeredFileIsSavedInTheChosenFolder() throws Exception {
		String carol = peerLogin("carol@live.com", "carol123");
		ChatRoom room = openChat(awaitBuddy("carol@live.com"));
		new File(MidpContext.FS_ROOT, "root1/note.txt").delete();
		RecordStorage.savePath("file:///");
		// The syncId carries the room's title.
		post(carol, "<newFileTransfer chatId='" + room.getName() + "' syncId='" + room.getTitle() + "' fileName='note.txt' size='5'/>");
		AlertManager alerts = AlertManager.getInstance();
		// Waits for the alert with flags 9, the file offer; key 2 on it opens the file browser.
		for (int i = 0; i < 100 && (alerts.current == null || alerts.current.getFlags() != 9); i++) {
			Thread.sleep(50);
		}
		alerts.onIndexChanged(2);
		FileBrowser browser = (FileBrowser) openedForm();
		choose(browser, "root1/");
		// Message 4 picks the folder being shown.
		browser.onMessage(null, (byte) 4);
		String pushed = "";
		for (int i = 0; i < 100 && pushed.indexOf("fileTransferAccepted") < 0; i++) {
			Thread.sleep(50);
			// Pushes for carol come back as answers to her pings, so they are gathered until the
			// acceptance appears.
			pushed += post(carol, "<ping/>");
		}
		String transfer = value(pushed, "fileTransferAccepted[^>]*transferId");
		// The data goes as Base64. The saved file must reach the announced size of 5 bytes.
		post(carol, "<fileTransferData chatId='" + room.getName() + "' transferId='" + transfer + "' data='aGVsbG8='/>");
		File saved = new File(MidpContext.FS_ROOT, "root1/note.txt");
		for (int i = 0; i < 100 && saved.length() < 5; i++) {
			Thread.sleep(50);
		}
		assertEquals(5, saved.length());
		post(carol, "<logout/>");
	}

	// ---- helpers

	/** Waits for the browser to list the entry, then picks it as FIRE on its row does. */
	private static void choose(FileBrowser browser, String name) throws Exception {
		Object row = rowOf((Hashtable) get(browser, "itemPaths"), name);
		// A choice made while the browser thread is busy is lost, so the row is picked only once
		// that thread waits.
		awaitBrowserIdle();
		browser.onResult(row);
		// A folder is entered once the browser thread has saved it as the last path.
		for (int j = 0; j < 100 && name.endsWith("/") && !String.valueOf(RecordStorage.getPath()).endsWith(name); j++) {
			Thread.sleep(50);
		}
		awaitBrowserIdle();
	}

	/** Waits for the browser to list the entry and gives its row. */
	private static Object rowOf(Hashtable paths, String name) throws Exception {
		Object row = null;
		// Polls for up to 5 s; the enumeration holds the table's lock, as the browser thread fills
		// it meanwhile.
		for (int i = 0; i < 100 && row == null; i++) {
			Thread.sleep(50);
			synchronized (paths) {
				for (Enumeration e = paths.keys(); e.hasMoreElements() && row == null;) {
					Object r = e.nextElement();
					row = name.equals(paths.get(r)) ? r : null;
				}
			}
		}
		assertNotNull(name + " listed", row);
		return row;
	}

	/** Waits until the file browser's thread waits for the next choice (a key pressed earlier is lost). */
	private static void awaitBrowserIdle() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Iterator it = Thread.getAllStackTraces().entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				StackTraceElement[] stack = (StackTraceElement[]) e.getValue();
				// Object.wait directly in FileBrowser.run: the wait for the next choice.
				for (int j = 1; j < 3 && j < stack.length; j++) {
					if (stack[j].getClassName().equals(FileBrowser.class.getName()) && stack[j].getMethodName().equals("run")
							&& stack[0].getMethodName().equals("wait") && ((Thread) e.getKey()).getState() == Thread.State.WAITING) {
						return;
					}
				}
			}
			// After 5 s this returns without failing; the caller's next step fails instead.
			Thread.sleep(50);
		}
	}

	/** Waits until carol, signed out by an earlier case, is shown offline. */
	private static Buddy awaitCarolOffline() throws InterruptedException {
		Buddy carol = awaitBuddy("carol@live.com");
		for (int i = 0; i < 100 && carol.getPresence() != 6; i++) {
			Thread.sleep(50);
		}
		return carol;
	}

	/** Opens a conversation with the contact as the contact list does and waits for its chat id. */
	private static ChatRoom openChat(Buddy buddy) throws Exception {
		ChatManager.instance.onUserEntered(buddy);
		for (int i = 0; i < 100; i++) {
			for (int j = 0; j < screen.conversationList.size(); j++) {
				ChatRoom room = (ChatRoom) screen.conversationList.elementAt(j);
				// The chat id is null until the server has given it.
				if (!room.isMulti() && room.getFirstMember() == buddy && room.getName() != null) {
					return room;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no chat with " + buddy.getNickname());
	}
}
