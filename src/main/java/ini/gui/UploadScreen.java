/*
 * Runs a single screen where the user picks a picture from the camera or a file, adds a caption
 * and uploads it, showing progress and the outcome. The constructor builds the soft-key menus, and
 * display() lazily builds a form whose status, message and preview slots are later swapped in
 * place by index. Checking a checkbox opens a capture canvas or file browser, whose results arrive
 * in onResult or loadPreviewFile and set pendingFile. Menu code 2 sets state to 1 and starts the
 * upload. Connection callbacks onCode, onSubtitle and onPair act only in state 1, so they must
 * follow that step.
 */
package ini.gui;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import unnamed.AppState;
import unnamed.Color;
import unnamed.FileTransfer;
import unnamed.IconButton;
import unnamed.Slot;
import unnamed.ImageCache;
import unnamed.IndexListener;
import unnamed.InputField;
import unnamed.ItemHandler;
import unnamed.ListItem;
import unnamed.ListMenu;
import unnamed.MenuItem;
import unnamed.MessageBubble;
import unnamed.MessageListener;
import unnamed.MessengerHub;
import unnamed.Messages;
import unnamed.NotificationQueue;
import unnamed.PlatformInfo;
import unnamed.RecordStorage;
import unnamed.Rect;
import unnamed.ResultCallback;
import unnamed.ScrollList;
import unnamed.SelectableItem;
import unnamed.SelectionListener;
import unnamed.ServerConfig;
import unnamed.SpacerItem;
import unnamed.StateHolder;
import unnamed.TagItem;
import unnamed.TextItem;
import unnamed.TextRenderer;
import unnamed.UiComponent;
import unnamed.Widget;

/**
 * Every menu, alert, capture, browser and connection callback is routed to this one object, so its
 * fields are the only state those callbacks share.
 */
public final class UploadScreen implements MessageListener, ItemHandler, SelectionListener,
		IndexListener, ResultCallback, ListListener, ProfileListener, AlertListener,
		ini.gui.ResultCallback, CommandListener {
	/**
	 * Built eagerly when the class loads, so ItMobile's canvas, MessengerHub, RecordStorage and
	 * the image palettes must already be usable the first time this class is touched.
	 */
	public static volatile UploadScreen instance = new UploadScreen();
	/**
	 * One colour is passed for all four colour arguments of every bubble this screen creates.
	 */
	private static final Color bubbleColor = new Color(0xF9ED97);

	/**
	 * Canvas taken once at construction; every form change below is wrapped in its
	 * beginUpdate/endUpdate pair before a repaint.
	 */
	private AppState display;
	private ListMenu menu;
	private ListMenu previewMenu;
	private ListMenu alertMenu;
	/**
	 * Two left soft keys swapped by the code: okCommand while a picture is ready, retryCommand
	 * after a failed upload. Both carry action code 2.
	 */
	private ListItem okCommand;
	private ListItem retryCommand;
	/**
	 * Handles returned by addItem, kept only so the matching entries can be shown or hidden later.
	 */
	private int goToSpaceCommand;
	private int createSpaceCommand;
	private int connectionHeader;
	private int cancelAutoSubCommand;
	private int downloadCommand;
	private int disconnectCommand;
	private boolean newVersionAvailable;
	private MenuItem screenForm;
	/**
	 * Positions in mainForm of placeholder slots that are replaced in place rather than re-added,
	 * so the form layout never shifts.
	 */
	private int statusIndex;
	private int messageIndex;
	private int previewIndex;
	private ScrollList mainForm;
	private TagItem cameraCheckBox;
	private TagItem fileCheckBox;
	private InputField captionField;
	/**
	 * Null until a picture is chosen. display() shows the left soft key only when this is
	 * non-null, and resetForm clears it.
	 */
	private FileTransfer pendingFile;
	/**
	 * Upload state: 0 while choosing a file, 1 while an upload is in flight, 2 once it has ended.
	 * resetForm always returns it to 0.
	 */
	private byte state;
	/**
	 * Cleared by show() and hide() so the next display() re-measures the width and registers with
	 * NotificationQueue again.
	 */
	private boolean initialized;
	/**
	 * Content width recorded at build time; display() compares it with the current width to decide
	 * whether the forms need relayout.
	 */
	private int lastContentWidth;
	
	/**
	 * The last byte given to each addItem or ListItem is the action code that onMessage later
	 * receives, e.g. 12 for the go-to entry and 13 for cancel-auto-subscription.
	 */
	private UploadScreen() {
		this.newVersionAvailable = false;
		this.lastContentWidth = 0;
		this.initialized = false;
		this.display = ItMobile.getCanvas();
		
		this.menu = new ListMenu(this);
		this.goToSpaceCommand = this.menu.addItem(null, Messages.getMessageText("GoToYourSpace"),
				new Slot(ImageCache.spacesPalette, 2), (byte) 12);
		this.createSpaceCommand = this.menu.addItem(null, Messages.getMessageText("CreateYourSpace"),
				new Slot(ImageCache.spacesPalette, 1), (byte) 3);
		Slot headerIcon = new Slot(ImageCache.mailPalette, 20);
		new Slot(ImageCache.shortcutsPalette, 9);
		this.connectionHeader = this.menu.addItem(null, "", headerIcon, (byte) 4);
		String servicesLabel = Messages.getMessageText("Services");
		Slot servicesIcon = new Slot(ImageCache.commonIconPalette, 1);
		new Slot(ImageCache.shortcutsPalette, 10);
		this.menu.addItem(null, servicesLabel, servicesIcon, (byte) 5);
		this.cancelAutoSubCommand = this.menu.addItem(null, Messages.getMessageText("CancelAutoSuscription"),
				new Slot(ImageCache.commonIconPalette, 24), (byte) 13);
		this.downloadCommand = this.menu.addItem(null, Messages.getMessageText("DownloadNewVersion"),
				new Slot(ImageCache.commonIconPalette, 19), (byte) 11);
		this.disconnectCommand = this.menu.addItem(null, Messages.getMessageText("Disconnect"),
				new Slot(ImageCache.commonIconPalette, 3), (byte) 6);
		this.menu.addItem(null, Messages.getMessageText("Exit"),
				new Slot(ImageCache.commonIconPalette, 2), (byte) 7);
		// Both soft keys use code 2, so pressing either one runs the upload branch on the current
		// pendingFile.
		this.okCommand = new ListItem(null, Messages.getMessage("UploadToSpaces"), null, null, (byte) 0xff, (byte) 2);
		this.retryCommand = new ListItem(null, Messages.getMessageText("Retry"), null, null, (byte) 0xff, (byte) 2);
		
		this.menu.leftItem = this.okCommand;
		
		// newVersionAvailable is false at this point, so the download item always starts hidden.
		// showDownloadItem shows it.
		if (!this.newVersionAvailable) {
			this.menu.hideItem(this.downloadCommand);
		}
		
		// No picture is chosen yet, so the upload key stays hidden until a result handler sets it
		// visible.
		this.menu.leftVisible = false;
		// Exactly one of the go-to and create entries stays visible: go-to needs a non-empty
		// account URL, create needs its absence.
		String alias = MessengerHub.getInstance().getSpacesUrl();
		if (alias == null || alias.length() == 0) {
			this.menu.hideItem(this.goToSpaceCommand);
		} else {
			this.menu.hideItem(this.createSpaceCommand);
		}
		this.menu.hideItem(this.connectionHeader);
		this.menu.hideItem(this.disconnectCommand);
		this.menu.hideItem(this.cancelAutoSubCommand);
		
		// The cancel entry appears only when the stored flag is exactly the string "true".
		String autoSubscription = RecordStorage.getAutoSuscription();
		if (autoSubscription.equals("true")) {
			this.menu.showItem(this.cancelAutoSubCommand);
		}
		
		// Its entries use codes 10 and 9, and its OK key uses 8. onMessage reacts to none of these
		// for this menu.
		this.previewMenu = new ListMenu(this);
		this.previewMenu.addItem(null, Messages.getMessageText("Preview"), new Slot(ImageCache.commonIconPalette, 14), (byte) 10);
		this.previewMenu.addItem(null, Messages.getMessageText("Cancel"), new Slot(ImageCache.commonIconPalette, 2), (byte) 9);
		this.previewMenu.leftItem = new ListItem(null, Messages.getMessageText("Ok"), null, null, (byte) 0xff, (byte) 8);
		
		// Only this menu's code 9 (Cancel) is handled in onMessage, and it redisplays this screen.
		this.alertMenu = new ListMenu(this);
		this.alertMenu.leftItem = new ListItem(null, Messages.getMessageText("Ok"), null, null, (byte) 0xff, (byte) 8);
		this.alertMenu.rightItem = new ListItem(null, Messages.getMessageText("Cancel"), new Slot(ImageCache.commonIconPalette, 2), null, (byte) 0xff, (byte) 9);
		
		// Leaves the screen in state 0 with this object registered as MessengerHub's callback.
		// Nothing is built or shown until display() is called.
		this.show();
	}
	
	/**
	 * Does not build or show anything. It resets the upload state and makes this object the
	 * receiver of MessengerHub events, so later connection callbacks arrive here.
	 */
	public final void show() {
		this.initialized = false;
		MessengerHub.getInstance().setCallback(this);
		this.state = 0;
	}
	
	/**
	 * Dropping screenForm makes the next display() rebuild the whole form, which also discards any
	 * chosen picture and caption.
	 */
	public final void hide() {
		this.initialized = false;
		this.screenForm = null;
		this.mainForm = null;
		this.cameraCheckBox = null;
		this.fileCheckBox = null;
		this.captionField = null;
		this.pendingFile = null;
		this.newVersionAvailable = false;
	}
	
	/**
	 * Reached only from onIndexChanged for indices 100 and 101.
	 */
	private void reloadMenu() {
		this.menu.hideItem(this.connectionHeader);
	}
	
	/**
	 * An Alert already on screen is left in front. Otherwise this canvas becomes the current
	 * screen before it is updated.
	 */
	public final void display() {
		if (!(ItMobile.getInstance().getCurrentScreen() instanceof Alert)) {
			if (this.display != ItMobile.getInstance().getCurrentScreen()) {
				ItMobile.getInstance().setScreen(this.display);
			}
		}
		
		// On model "510ubia9", both forms are marked dirty whenever the content width changes
		// between calls. screenForm is always built together with mainForm, so it is non-null
		// here.
		if (PlatformInfo.getInstance().getModel().equals("510ubia9")) {
			// Only a real width change triggers relayout. The mainForm check skips it before the
			// first build or after hide().
			if (this.lastContentWidth != AppState.canvas.getContentWidth() && this.mainForm != null) {
				this.lastContentWidth = AppState.canvas.getContentWidth();
				this.mainForm.markDirty();
				this.screenForm.markDirty();
			}
		}
		
		this.display.beginUpdate();
		
		// onError shows its result alerts only while displayMode has this value, so they appear
		// only while this screen is active.
		ItMobile.getInstance().displayMode = ConnectionState.STATE_DONE;
		if (!this.initialized) {
			this.lastContentWidth = AppState.canvas.getContentWidth();
			if (this.screenForm == null) {
				this.screenForm = new MenuItem();
				this.screenForm.badgeImage = ImageCache.loadImage("/spacesUploadHeader.png");
				this.screenForm.tileImage = ImageCache.loadImage("/topMail.png");
				this.screenForm.normalImage = ImageCache.loadImage("/topLeftMail.png");
				this.screenForm.markerImage = ImageCache.loadImage("/spacesLogo.png");
				this.screenForm.setValue(Messages.getMessageText("Spaces_UploadPictureTitle"));
				
				ScrollList.cornerImage = ImageCache.loadImage("/bg2.png");
				// Slots are added in a fixed order (top spacer, message, status, label, camera,
				// file, preview, caption), and the three saved indices come from that order.
				this.mainForm = new ScrollList(null, false, true, (byte) 1, true, false);
				this.mainForm.radioMode = true;
				
				this.mainForm.addItem(new SpacerItem(2), true, false, 0, 0);
				this.messageIndex = this.mainForm.addItem(new SpacerItem(0), true, false, 0, 0);
				this.statusIndex = this.mainForm.addItem(new SpacerItem(0), true, false, 0, 0);
				this.mainForm.addItem(new TextItem(Messages.getMessageText("Spaces_Label_SelectPicture"), 0, -1, TextRenderer.FONT_MEDIUM, false), true, false, 0, 0);
				
				// Both checkboxes are always created but added to the form only when the device
				// supports the feature. The null checks elsewhere therefore matter only after
				// hide().
				this.cameraCheckBox = new TagItem(Messages.getMessageText("Spaces_CheckBox_Camera"), 0, this.lastContentWidth, ImageCache.loadImage("/CameraChecked.png"), ImageCache.loadImage("/Camera.png"), TextRenderer.FONT_MEDIUM);
				if (PlatformInfo.getInstance().supportsVideoCapture()) {
					this.cameraCheckBox.setListener(this);
					this.mainForm.addItem(this.cameraCheckBox, true, true, 0, 0);
				}
				
				this.fileCheckBox = new TagItem(Messages.getMessageText("Spaces_CheckBox_File"), 0, this.lastContentWidth, ImageCache.loadImage("/FileChecked.png"), ImageCache.loadImage("/File.png"), TextRenderer.FONT_MEDIUM);
				if (PlatformInfo.getInstance().supportsFileApi()) {
					this.fileCheckBox.setListener(this);
					this.mainForm.addItem(this.fileCheckBox, true, true, 0, 0);
				}
				
				this.previewIndex = this.mainForm.addItem(new SpacerItem(0), true, false, 0, 0);
				
				this.captionField = new InputField(Messages.getMessageText("Spaces_PictureCaption"), 0, this.lastContentWidth);
				this.captionField.setListener(this);
				this.mainForm.addItem(this.captionField, true, true, 0, 0);
				
				this.mainForm.normalizeSelection();
				this.screenForm.setChild(this.mainForm);
			}
			
			NotificationQueue.instance.addListener(this);
			
			this.initialized = true;
		}
		
		// Reflects whether a picture is waiting, so returning to the screen keeps the upload key
		// in step with pendingFile.
		if (this.pendingFile == null) {
			this.menu.leftVisible = false;
		} else {
			this.menu.leftVisible = true;
		}
		
		String alias = MessengerHub.getInstance().getSpacesUrl();
		if (alias == null || alias.length() == 0) {
			this.menu.hideItem(this.goToSpaceCommand);
		} else {
			this.menu.hideItem(this.createSpaceCommand);
		}
		// onTitle sets the go-to and create entries again and overwrites the message slot. A
		// bubble left there by onSubtitle or onPair therefore lasts only until the next display().
		this.onTitle(alias);
		
		// The form is attached to the shared options container before that container is set as its
		// label.
		NotificationQueue.instance.options.addChild(this.screenForm);
		this.screenForm.setContentLabel(NotificationQueue.instance.options);
		this.display.menu = this.menu;
		this.display.addChild(this.screenForm);
		
		this.display.endUpdate();
		this.display.repaint();
	}

	/**
	 * Dispatches on the menu that raised the event and the action code set in the constructor.
	 * Codes with no branch fall through and do nothing.
	 */
	public final void onMessage(ListMenu source, byte item) {
		
		if (source == this.menu) {
			
			// Asks the user to confirm leaving for the browser. The account URL and callback code
			// 0x12 go with the alert, so the answer comes back through this object.
			if (item == 0xc) { /* Go to spaces */
				AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubBrowserAMX"),
						Messages.getMessageText("BrowserAlertAMX"),
						AlertType.WARNING,
						Messages.getMessageText("Ok"),
						Messages.getMessageText("Cancel"),
						null,
						(byte) 0x2f,
						MessengerHub.getInstance().getSpacesUrl(),
						this,
						(byte) 0x12);
				return;
			}
			
			// Same confirmation as the go-to branch, but with a fixed account-creation address.
			if (item == 0x3) { /* Create your Spaces account */
				AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubBrowserAMX"),
						Messages.getMessageText("BrowserAlertAMX"),
						AlertType.WARNING,
						Messages.getMessageText("Ok"),
						Messages.getMessageText("Cancel"),
						null,
						(byte) 0x2f,
						"http://mobile.spaces.live.com",
						this,
						(byte) 0x12);
				return;
			}
			
			if (item == 0xb) { /* Download new version */
				ItMobile.getInstance().messengerScreen.onMessage((ListMenu) null, (byte) 0x2b);
				return;
			}
			
			// Both alerts are the same except for the final callback code: 0x11 when StateHolder's
			// current value is 0, otherwise 0x12.
			if (item == 0xd) { /* Cancel Auto-Suscription */
				if (StateHolder.getInstance().current == 0) {
					AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubAutosuscription"),
							Messages.getMessageText("CancelAutoSuscConfirm"),
							AlertType.INFO,
							Messages.getMessageText("Ok"),
							Messages.getMessageText("Cancel"),
							null,
							(byte) 0x1f,
							null,
							this,
							(byte) 0x11);
				} else {
					AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubAutosuscription"),
							Messages.getMessageText("CancelAutoSuscConfirm"),
							AlertType.INFO,
							Messages.getMessageText("Ok"),
							Messages.getMessageText("Cancel"),
							null,
							(byte) 0x1f,
							null,
							this,
							(byte) 0x12);
				}
				return;
			}
			
			if (item == 0x2) { /* Upload to Spaces */
				String caption;
				
				// State must be 1 before the connection call, because onCode, onSubtitle and
				// onPair ignore everything outside state 1. A failure thrown during the call can
				// therefore already reach onPair.
				this.state = (byte) 0x1;
				this.pendingFile.setStatus((byte) 0);
				
				// Inputs and the upload key are locked while the upload runs. onPair or resetForm
				// unlocks them.
				this.captionField.setEnabled2(false);
				if (this.cameraCheckBox != null) {
					this.cameraCheckBox.setEnabled2(false);
				}
				this.fileCheckBox.setEnabled2(false);
				
				this.menu.leftVisible = false;
				
				// The caption is read before the status slot is replaced, so it is the text that
				// was on screen when the key was pressed.
				caption = this.captionField.getText();
				this.display.beginUpdate();
				if (PlatformInfo.getInstance().isModel("m2710") || PlatformInfo.getInstance().isModel("s8000l")) {
					this.pendingFile.progressLog.enabled = true;
				}
				this.mainForm.replaceItem(this.messageIndex, new SpacerItem(0), true, false, 0, 0, 0);
				// The transfer's own progress widget takes the status slot, and onCode's
				// setProgress calls then update it.
				this.mainForm.replaceItem(this.statusIndex, this.pendingFile.progressLog, true, false, 0, 0, 0);
				this.mainForm.normalizeSelection();
				this.display.endUpdate();
				
				// A picture from a file is sent by its URL. A camera picture is sent as the bytes
				// held in memory.
				if (this.pendingFile.fromFile) {
					try {
						ServerConfig.getInstance().getConnection().uploadSpacesPicture(caption, this.pendingFile.fileName, this.pendingFile.fileUrl);
					} catch (IllegalArgumentException exception) {
						exception.printStackTrace();
					} catch (SecurityException exception) {
						// onPair with a null error code marks the transfer failed and offers Retry
						// without a bubble, and the alert then explains why.
						this.onPair(this.pendingFile.fileName, null);
						AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubAccessDenied"),
								Messages.getMessageText("FileSystemPermissionDenied"),
								AlertType.ERROR,
								Messages.getMessageText("Ok"),
								null,
								null,
								(byte) 0x1e,
								null,
								this,
								(byte) 0xff);
						return;
					} catch (IOException exception) {
						exception.printStackTrace();
						this.onPair(this.pendingFile.fileName, null);
						AlertManager.getInstance().showAlert(Messages.getMessageText("Spaces_UploadPictureTitle"),
								Messages.getMessageText("Spaces_Alert_ErrorUploadingFile"),
								AlertType.ERROR,
								Messages.getMessageText("Ok"),
								null,
								null,
								(byte) 0x1e,
								null,
								this,
								(byte) 0xff);
					}
				} else {
					ServerConfig.getInstance().getConnection().uploadSpacesPictureData(caption, this.pendingFile.fileName, this.pendingFile.data);
				}
				this.display.repaint();
				return;
			}
			
			if (item == 0x1) {
				this.state = (byte) 0;
				this.resetForm();
				
				this.display.beginUpdate();
				
				this.menu.leftItem = this.retryCommand;
				this.menu.leftVisible = true;
				
				this.display.endUpdate();
				this.display.repaint();
				
				return;
			}
			
			// Cancel discards the chosen picture and caption and returns the form to choosing.
			if (item == 0x9) {
				this.resetForm();
				
				this.display.beginUpdate();
				this.mainForm.replaceItem(this.statusIndex, new SpacerItem(0), true, false, 0, 0, 0);
				this.display.endUpdate();
				
				return;
			}
			
			// Opens whatever the current notification refers to: kind 0 opens a conversation using
			// its size field, kind 1 refreshes mail, any other kind opens a chat found by name in
			// session 0.
			if (item == 0x4) {
				if (NotificationQueue.instance.currentMessage != null) {
					if (NotificationQueue.instance.currentMessage.kind == 0) {
						ItMobile.getInstance().messengerScreen.openConversation(NotificationQueue.instance.currentMessage.size);
					} else if (NotificationQueue.instance.currentMessage.kind == 1) {
						ItMobile.getInstance().mailScreen.refresh(true);
					} else {
						ItMobile.getInstance().messengerScreen.openChat(MessengerHub.getInstance().getSession((byte) 0).findItem(NotificationQueue.instance.currentMessage.name), false);
					}
				}
				return;
			}
			
			// Each branch that leaves this screen resets displayMode to 0, undoing the value
			// display() set.
			if (item == 0x5) { /* Services */
				ItMobile.getInstance().displayMode = 0;
				ItMobile.getInstance().messengerScreen.showContactsScreen();
				return;
			}
			
			if (item == 0x6) {
				ItMobile.getInstance().displayMode = 0;
				ItMobile.getInstance().messengerScreen.onMessage(ItMobile.getInstance().messengerScreen.menu, (byte) 0xf);
				return;
			}
			
			if (item == 0x7) {
				ItMobile.getInstance().displayMode = 0;
				// Exit asks for confirmation, with Cancel as the first button and two exit choices
				// as the others.
				AlertManager.getInstance().showAlert(Messages.getMessageText("Exit"),
						Messages.getMessageText("ExitApplication"),
						AlertType.INFO,
						Messages.getMessageText("Cancel"),
						Messages.getMessageText("ExitApplicationMenu1"),
						Messages.getMessageText("ExitApplicationMenu2"),
						(byte) 0x13,
						null,
						this,
						(byte) 0x12);
				return;
			}
			
		}
		
		if (source == this.alertMenu) {
			if (item == 0x9) { /* Cancel */
				this.display();
				return;
			}
			return;
		}
		
		return;
	}

	/**
	 * Only this method shows the download entry, because the constructor always hides it.
	 */
	public final void showDownloadItem() {
		this.newVersionAvailable = true;
		this.menu.showItem(this.downloadCommand);
	}
	
	/**
	 * Returns the form to choosing: controls unlocked and unchecked, caption empty, status and
	 * preview slots blanked, and the upload key hidden. The message slot is left alone.
	 */
	private void resetForm() {
		this.state = (byte) 0;
		
		this.display.beginUpdate();
		
		this.captionField.setEnabled2(true);
		if (this.cameraCheckBox != null) {
			this.cameraCheckBox.setEnabled2(true);
			this.cameraCheckBox.setChecked(false);
		}
		this.fileCheckBox.setEnabled2(true);
		this.fileCheckBox.setChecked(false);
		this.captionField.setText("");
		this.mainForm.replaceItem(this.statusIndex, new SpacerItem(0), true, false, 0, 0, 0);
		this.mainForm.replaceItem(this.previewIndex, new SpacerItem(0), true, false, 0, 0, 0);
		
		this.menu.leftItem = this.okCommand;
		this.menu.leftVisible = false;
		this.mainForm.normalizeSelection();
		
		this.display.endUpdate();
		
		// pendingFile is cleared after the redraw batch ends, so display() then keeps the upload
		// key hidden.
		this.pendingFile = null;
	}
	
	/**
	 * Only the caption field reacts. It opens a text input screen bound to that field, along with
	 * this screen's canvas.
	 */
	public final void handleItem(UiComponent item) {
		if (item == this.captionField) {
			TextInputScreen textInput = new TextInputScreen(Messages.getMessageText("Spaces_PictureCaption"), this.captionField, 0, 255, this.display, this, null);
			ItMobile.getInstance().setScreen(textInput.getTextBox());
			return;
		}
	}

	public final void onResult(InputField sender, boolean canceled) {
		return;
	}

	public final void handleCommand(byte id) {
		return;
	}

	/**
	 * Handles a file picked from storage. Files over 0x200000 bytes (2,097,152, i.e. 2 MB) are
	 * refused, so a file of exactly 2,097,152 bytes still passes.
	 */
	public final void loadPreviewFile(String fileUrl, int fileSize) {
		Image preview;
		String fileName;
		IconButton previewLabel;
		FileConnection fileConnection = null;
		boolean absentPreview = false;
		
		/* Check file size */
		if (fileSize > 0x200000) { /* Max 2 MB */
			AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubFileSizeTooLarge"), Messages.getMessageText("FileSizeTooLarge"), AlertType.WARNING, Messages.getMessageText("Ok"), null, null, (byte) 0x1e, null, this, (byte) 0xff);
			return;
		}

		/* Try to load preview */
		try {
			// The image is decoded straight from the file. A permission failure ends the method
			// with no picture chosen, while a read or memory failure falls back to a placeholder
			// image.
			fileConnection = (FileConnection) Connector.open(fileUrl, Connector.READ);
			preview = Image.createImage(fileConnection.openDataInputStream());
		} catch (SecurityException exception) {
			AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubAccessDenied"), Messages.getMessageText("FileSystemPermissionDenied"), AlertType.ERROR, Messages.getMessageText("Ok"), null, null, (byte) 0x1e, null, this, (byte) 0xff);
			return;
		} catch (IOException exception) {
			exception.printStackTrace();
			preview = ImageCache.loadImage("/SpacesPreviewNotAvailable.png");
			absentPreview = true;
		} catch (OutOfMemoryError error) {
			System.gc();
			preview = ImageCache.loadImage("/SpacesPreviewNotAvailable.png");
			absentPreview = true;
		} finally {
			// The connection is closed on every path, and any error while closing is ignored.
			if (fileConnection != null) {
				try {
					fileConnection.close();
				} catch (Throwable t) { }
			}
		}
		
		/* Local file */
		fileName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
		this.pendingFile = new FileTransfer(
				fileName,
				fileSize,
				fileUrl,
				null);
		if (PlatformInfo.getInstance().isModel("m2710")) {
			this.pendingFile.progressLog.enabled = true;
		}
		
		/* Scale preview */
		int width = preview.getWidth();
		int height = preview.getHeight();
		int canvasWidth = this.display.getWidth();
		
		// Images wider than three quarters of the canvas are scaled down with their aspect kept.
		// On a 240-pixel canvas the limit is 720>>2 = 180, so 640x480 becomes 180 by 720*480/2560
		// = 135.
		if (width > (canvasWidth * 3 >> 2)) {
			try {
				preview = Rect.scaleImage(preview, (canvasWidth * 3 >> 2),
						(canvasWidth * 3 * height / (width << 2)));
			} catch (OutOfMemoryError error) {
				System.gc();
				preview = ImageCache.loadImage("/SpacesPreviewNotAvailable.png");
				absentPreview = true;
			}
		}
		previewLabel = new IconButton(Messages.getMessageText("Preview") + ":", preview, 0, false, true);
		if (PlatformInfo.getInstance().isModel("m2710")) {
			previewLabel.tappable = true;
		}
		previewLabel.highlightColor = 0xDBE8F7;
		
		/* Update form */
		this.display.beginUpdate();
		
		// Checks the file box and unchecks the camera box to match where the picture came from.
		// The message slot is not cleared here, unlike in onResult.
		this.fileCheckBox.setChecked(true);
		if (this.cameraCheckBox != null) {
			this.cameraCheckBox.setChecked(false);
		}
		
		this.mainForm.replaceItem(this.statusIndex, new SpacerItem(0), true, false, 0, 0, 0);
		this.mainForm.replaceItem(this.previewIndex, previewLabel, true, false, 0, 0, 0);
		
		this.menu.leftItem = this.okCommand;
		this.menu.leftVisible = true;
		
		this.display.endUpdate();
		this.display.repaint();
		
		// The notice about the missing preview comes only after the form is redrawn, so the
		// picture can still be uploaded.
		if (absentPreview) {
			AlertManager.getInstance().showAlert(Messages.getMessageText("Multimedia_PreviewNotAvailable"), Messages.getMessageText("SpacesPreviewNotAvailable"), AlertType.INFO, Messages.getMessageText("Ok"), null, null, (byte) 0x26, null, this, (byte) 0x12);
		}
	}

	public final void onData(String name, Object data) {
		
	}

	public final void onEvent(Object event) {
		
	}

	public final void commandAction(Command command, Displayable displayable) {
		
	}

	/**
	 * Progress is taken only while an upload is in flight. The first report moves the transfer
	 * status from 0 to 2, and later ones only update the progress value.
	 */
	public final void onCode(int code) {
		if (this.state != (byte) 0x1) {
			return;
		}
		
		if (this.pendingFile.getStatus() == (byte) 0) {
			this.pendingFile.setStatus((byte) 2);
		}
		this.pendingFile.setProgress(code);
		this.display.repaint();
	}

	/**
	 * Called when the upload has been sent. The bubble goes into the message slot, which
	 * resetForm does not touch, so it stays visible after the form is reset and the state
	 * drops back to 0.
	 */
	public final void onSubtitle(String subtitle) {
		Vector lines;
		Widget notification;
		
		if (this.state != (byte) 0x1) {
			return;
		}
		
		// Only accepted in state 1, so a duplicate or late success notice after the form is reset
		// is dropped.
		this.pendingFile.setStatus((byte) 3);
		
		lines = new Vector();
		
		lines.addElement(Messages.formatMessage("SpacesFileSent", new String[] { subtitle }));
		notification = new MessageBubble(null, lines, bubbleColor, bubbleColor, bubbleColor, bubbleColor);
		
		// State 2 is immediately replaced by 0 in resetForm. The bubble is placed first because
		// resetForm keeps the message slot.
		this.state = (byte) 0x2;
		this.display.beginUpdate();
		this.mainForm.replaceItem(this.messageIndex, notification, true, false, 0, 0, 3);
		this.display.endUpdate();
		
		this.resetForm();
		this.display.repaint();
	}
	
	/**
	 * Called when an upload fails. Unlike resetForm, it keeps pendingFile, so Retry (item 2)
	 * sends the same file again. A message bubble is shown only when an error code is given.
	 */
	public final void onPair(String mobileChannelId, String errorCode) {
		MessageBubble notification = null;
		Vector lines = null;
		
		// A failure arriving outside an active upload, such as a second report, is ignored.
		if (this.state != (byte) 0x1) {
			return;
		}
		
		this.pendingFile.setStatus((byte) 5);
		
		lines = new Vector();
		notification = null;
		// A null code gives no bubble. The upload branch passes null when it shows its own alert.
		if (errorCode != null) {
			lines.addElement(Messages.formatError(errorCode, new String[] { mobileChannelId }));
			notification = new MessageBubble(null, lines, bubbleColor, bubbleColor, bubbleColor, bubbleColor);
		}
		
		this.state = (byte) 0x2;

		this.display.beginUpdate();
		// Retry shares code 2 with the upload key, and the chosen picture, checkbox states and
		// preview are kept, so the same picture can be sent again.
		this.menu.leftItem = this.retryCommand;
		this.menu.leftVisible = true;
		this.mainForm.replaceItem(this.statusIndex, new SpacerItem(0), true, false, 0, 0, 0);
		if (notification != null) {
			this.mainForm.replaceItem(this.messageIndex, notification, true, false, 0, 0, 3);
		}
		if (this.cameraCheckBox != null) {
			this.cameraCheckBox.setEnabled2(true);
		}
		this.fileCheckBox.setEnabled2(true);
		this.captionField.setEnabled2(true);
		this.display.endUpdate();
		this.display.repaint();
	}

	/**
	 * Selecting a checkbox only opens the picker. The checkboxes are set afterwards by whichever
	 * result handler receives the picture.
	 */
	public final void onAdded(SelectableItem item) {
		FileBrowser fileBrowser;
		
		if (this.cameraCheckBox != null && item == this.cameraCheckBox) {
			MediaCaptureCanvas.instance.reset();
			MediaCaptureCanvas.instance.setListener(this);
			MediaCaptureCanvas.instance.setCallback(this, null);
			MediaCaptureCanvas.instance.display();
			
			return;
		}
		
		if (item == this.fileCheckBox) {
			// A new browser is created each time, with this object as both callback and listener,
			// so its result comes back to this screen.
			fileBrowser = new FileBrowser(this, false, 1, false);
			fileBrowser.setCallback(this, null);
			fileBrowser.setListener(this);
			fileBrowser.display();
			
			return;
		}
		this.display.repaint();
	}

	public final void onRemoved(SelectableItem item) {
		
	}

	/**
	 * Handles a picture returned as bytes. Data longer than 0x200000 bytes is refused, the same
	 * limit as for files.
	 */
	public final void onResult(String filename, byte[] data, Object[] args, Image thumbnail) {
		Image preview;
		boolean absentPreview = false;
		IconButton previewLabel;
		
		/* Check file size */
		if (data.length > 0x200000) { /* Max 2 MB */
			AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubFileSizeTooLarge"), Messages.getMessageText("FileSizeTooLarge"), AlertType.WARNING, Messages.getMessageText("Ok"), null, null, (byte) 0x1e, null, this, (byte) 0xff);
			return;
		}

		/* Load preview */
		this.pendingFile = new FileTransfer(filename, data, null);
		// The supplied thumbnail is used as is, without the width scaling applied to file
		// previews. If none is given, the placeholder is used.
		preview = thumbnail;
		if (preview == null) {
			preview = ImageCache.loadImage("/SpacesPreviewNotAvailable.png");
			absentPreview = true;
		}
		
		/* Update form */
		previewLabel = new IconButton(Messages.getMessageText("Preview") + ":", preview, 0, false, true);
		if (PlatformInfo.getInstance().isModel("m2710")) {
			previewLabel.tappable = true;
		}
		previewLabel.highlightColor = 0xDBE8F7;
		
		// Asks for garbage collection before the form is relaid out, since the full picture bytes
		// are now held in pendingFile.
		System.gc();
		this.display.beginUpdate();
		
		if (this.cameraCheckBox != null) {
			this.cameraCheckBox.setChecked(true);
		}
		this.fileCheckBox.setChecked(false);
		
		// Unlike the file path, this also clears any earlier message bubble.
		this.mainForm.replaceItem(this.messageIndex, new SpacerItem(0), true, false, 0, 0, 0);
		this.mainForm.replaceItem(this.previewIndex, previewLabel, true, false, 0, 0, 0);
		
		this.menu.leftItem = this.okCommand;
		this.menu.leftVisible = true;
		
		this.display.endUpdate();
		this.display.repaint();
		
		if (absentPreview) {
			AlertManager.getInstance().showAlert(Messages.getMessageText("Multimedia_PreviewNotAvailable"), Messages.getMessageText("SpacesPreviewNotAvailable"), AlertType.INFO, Messages.getMessageText("Ok"), null, null, (byte) 0x1e, null, this, (byte) 0xff);
		}
	}
	
	public final void refreshView() {
		this.display.repaint();
	}

	/**
	 * Both index values only hide the connection header. Any other value is ignored.
	 */
	public final void onIndexChanged(int index) {
		if (index == 100) {
			this.reloadMenu();
			return;
		}
		
		if (index == 101) {
			this.reloadMenu();
			return;
		}
	}

	/**
	 * onReset shows the disconnect entry and onDisconnect hides it again.
	 */
	public final void onReset() {
		this.menu.showItem(this.disconnectCommand);
	}

	/**
	 * Does nothing until display() has built the form. An empty or null title means there is no
	 * account: the create entry and a notice bubble are shown. Otherwise the go-to entry is shown
	 * and the message slot is blanked.
	 */
	public final void onTitle(String title) {
		Vector lines;
		Widget notification;
		
		if (this.menu == null || this.mainForm == null) {
			return;
		}
		this.display.beginUpdate();
		
		if (title == null || title.length() == 0) {
			this.menu.hideItem(this.goToSpaceCommand);
			this.menu.showItem(this.createSpaceCommand);
			lines = new Vector();
			lines.addElement(Messages.getMessageText("Spaces_Notification_NoAccount"));
			notification = new MessageBubble(null, lines, bubbleColor, bubbleColor, bubbleColor, bubbleColor);
		} else {
			this.menu.showItem(this.goToSpaceCommand);
			this.menu.hideItem(this.createSpaceCommand);
			notification = new SpacerItem(0);
		}
		this.mainForm.replaceItem(this.messageIndex, notification, true, false, 0, 0, 3);
		this.display.endUpdate();
	}

	public final void onDisconnect() {
		this.menu.hideItem(this.disconnectCommand);
	}

	/**
	 * A code of "0" counts as success: the cancel entry is hidden and the stored flag is deleted.
	 * The result alerts appear only while displayMode is STATE_DONE, and they use callback code
	 * 0x11 or 0x12 by the same StateHolder test as the menu branch.
	 */
	public final void onError(String code) {
		if (code.equalsIgnoreCase("0")) {
			this.menu.hideItem(this.cancelAutoSubCommand);
			RecordStorage.deleteAutoSuscription();
		}
		
		if(ItMobile.getInstance().displayMode == ConnectionState.STATE_DONE) {
			if (code.equalsIgnoreCase("0")) {
				if (StateHolder.getInstance().current == 0) {
					AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubAutosuscription"), Messages.getMessageText("AutoSuscriptionCancelledOK"), AlertType.INFO, Messages.getMessageText("Ok"), null, null, (byte) 0x1e, null, this, (byte) 0x11);
				} else {
					AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubAutosuscription"), Messages.getMessageText("AutoSuscriptionCancelledOK"), AlertType.INFO, Messages.getMessageText("Ok"), null, null, (byte) 0x1e, null, this, (byte) 0x12);
				}
			} else {
				if (StateHolder.getInstance().current == 0) {
					AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubAutosuscription"), Messages.getMessageText("AutoSuscriptionCancelledKO"), AlertType.ERROR, Messages.getMessageText("Ok"), null, null, (byte) 0x1e, null, this, (byte) 0x11);
				} else {
					AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubAutosuscription"), Messages.getMessageText("AutoSuscriptionCancelledKO"), AlertType.ERROR, Messages.getMessageText("Ok"), null, null, (byte) 0x1e, null, this, (byte) 0x12);
				}
			}
		}
	}

	/**
	 * A value of "true" makes the cancel-auto-subscription entry visible through
	 * hideCancelAutoSub.
	 */
	public final void onInfo(String value) {
		if (value.equalsIgnoreCase("true")) { // is autosuscribed
			this.hideCancelAutoSub();
		}
	}

	public final void onWarning(String value) {
		if (value.equalsIgnoreCase("true")) { // is autosuscribed
			this.hideCancelAutoSub();
		}
	}
	
	/**
	 * Makes the cancel entry visible. It never hides it.
	 */
	private void hideCancelAutoSub() {
		this.menu.showItem(this.cancelAutoSubCommand);
	}
}
