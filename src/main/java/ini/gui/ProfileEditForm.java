/*
 * Edits the signed-in user's profile in one scroll list: display name, personal status, presence
 * state, a read-only e-mail field and the display picture. The picture sits at container index 10.
 * That slot is swapped between the current picture, a preview of a picked file, an Updating text
 * and a fallback tile as the file browser, the upload and the hub's picture callbacks report back.
 * OK sends only changed text to modifyProfile, reports a new presence to the parent, and uploads a
 * staged picture; Cancel returns without sending anything. The static pictureReady flag outlives a
 * form, so a form opened while an upload is outstanding shows Updating in the picture slot.
 */
package ini.gui;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

import unnamed.AppState;
import unnamed.Buddy;
import unnamed.ButtonItem;
import unnamed.ImageCache;
import unnamed.InputField;
import unnamed.ItemHandler;
import unnamed.ListItem;
import unnamed.ListMenu;
import unnamed.MessageListener;
import unnamed.Messages;
import unnamed.MessengerHub;
import unnamed.OptionList;
import unnamed.HubListener;
import unnamed.ScrollList;
import unnamed.ServerConfig;
import unnamed.Slot;
import unnamed.SpacerItem;
import unnamed.StateHolder;
import unnamed.TextRenderer;
import unnamed.UiComponent;

public final class ProfileEditForm implements MessageListener, ItemHandler, HubListener, ListListener, ProfileListener, AlertListener
{
	private InputField nameField;
	private InputField statusField;
	private InputField emailField;
	/**
	 * The name the form opened with; OK compares the field to it so that only a change is sent.
	 */
	private String initialName;
	/**
	 * The status text the form opened with, compared the same way as initialName.
	 */
	private String initialStatus;
	private ButtonItem pictureItem;
	private OptionList statusChoice;
	private Image picture;
	private ListMenu commands;
	private ListItem okCommand;
	private ListItem cancelCommand;
	private AlertListener parent;
	private unnamed.MessageFrame form;
	private unnamed.AppState display;
	private ScrollList container;
	/**
	 * The presence the form opened with; OK calls the parent only when the chosen state differs.
	 */
	private byte initialState;
	// 0 while an uploaded picture is waiting for the server, 1 once a picture is shown
	private static int pictureReady = 1;
	private String pictureLabel;
	/**
	 * The width given to every field and picture item. Several paths re-read it from the canvas
	 * before building a new picture item.
	 */
	private int contentWidth;
	/**
	 * True once a picked file is staged for upload, whether or not it could be previewed. OK
	 * uploads picturePath and clears this flag only when the upload call returns without an
	 * exception.
	 */
	private boolean uploadPending;
	private Image preview;
	/**
	 * File URL of the picked picture, passed to uploadDisplayPicture.
	 */
	private String picturePath;
	
	/**
	 * name and personalMessage seed the two text fields, email fills the read-only e-mail field,
	 * avatar is the current picture bytes (null means the default tile), and presence is the
	 * current presence state, 0 to 6.
	 */
	public ProfileEditForm(AlertListener parent, String email, String name, String personalMessage, byte[] avatar, byte presence)
	{
		this.initialName = name;
		this.initialStatus = personalMessage;
		this.initialState = presence;
		this.parent = parent;
		this.display = ItMobile.getCanvas();
		this.contentWidth = this.display.getContentWidth();
		this.display.beginUpdate();
		this.container = new ScrollList(null, false, true, (byte) 1, true, false);

		this.container.radioMode = true;
		this.form = new unnamed.MessageFrame(Messages.getMessageText("ViewEditProfile"), null, this.container);
		this.display.addChild(this.form);

		Slot tile = ImageCache.frameForStatus(presence);

		this.nameField = new InputField(null, 0, this.contentWidth);
		this.statusField = new InputField(null, 0, this.contentWidth);
		this.emailField = new InputField(Messages.getMessageText("Correo"), 0, this.contentWidth);
		// The e-mail field is shown but disabled, and handleItem has no branch for it, so it is
		// never edited here.
		this.emailField.setEnabled2(false);

		this.statusChoice = new OptionList(0, this.nameField.width, true, TextRenderer.FONT_MEDIUM);

		Slot onlineFrame = ImageCache.frameForStatus((byte) 0);
		Slot busyFrame = ImageCache.frameForStatus((byte) 1);
		Slot awayFrame = ImageCache.frameForStatus((byte) 3);
		Slot offlineFrame = ImageCache.frameForStatus((byte) 6);

		// Markers are added in the same order as the seven states added below, so marker n pairs
		// with state value n. Values 2, 3 and 5 reuse the frame for state 3, and value 4 reuses
		// the frame for state 1.
		this.statusChoice.addMarker(onlineFrame);
		this.statusChoice.addMarker(busyFrame);
		this.statusChoice.addMarker(awayFrame);
		this.statusChoice.addMarker(awayFrame);
		this.statusChoice.addMarker(busyFrame);
		this.statusChoice.addMarker(awayFrame);
		this.statusChoice.addMarker(offlineFrame);
		// Shows the marker for the presence the form opened with.
		this.statusChoice.setMarker(tile);

		this.form.rightIcon = ImageCache.loadImage("/verPerfil.png");

		String label = Messages.getMessageText("DisplayName");

		// Items go in a fixed order: spacer 0, name label 1, name field 2, status label 3, status
		// field 4, state label 5, state picker 6, spacer 7, e-mail 8, spacer 9. The picture or its
		// placeholder therefore lands at index 10, the slot every later swap removes and
		// reinserts.
		this.container.addItem(new SpacerItem(), true, false, 0, 0);
		this.container.addItem( new unnamed.TextItem(label, 0, -1, TextRenderer.FONT_MEDIUM, false), true, false, 0, 0, 1);

		if (name != null)
		{
			this.nameField.setText(name);
		}

		this.container.addItem(this.nameField, true, true, 0, 0);
		this.nameField.setListener(this);

		label = Messages.getMessageText("PersonalStatus");

		this.container.addItem(new unnamed.TextItem(label, 0, -1, TextRenderer.FONT_MEDIUM, false), true, false, 0, 0, 1);

		if (personalMessage != null)
		{
			this.statusField.setText(personalMessage);
		}

		this.container.addItem(this.statusField, true, true, 0, 0);
		this.statusField.setListener(this);
		label = Messages.getMessageText("State");

		this.container.addItem(new unnamed.TextItem(label, 0, -1, TextRenderer.FONT_MEDIUM, false), true, false, 0, 0, 1);

		// Each entry's Integer value is its presence byte, 0 to 6. setSelected(presence) therefore
		// picks the matching entry, and OK reads the choice back with byteValue.
		this.statusChoice.addItem(Messages.getMessageText("Status_Online"), new Integer(0));
		this.statusChoice.addItem(Messages.getMessageText("Status_Busy"), new Integer(1));
		this.statusChoice.addItem(Messages.getMessageText("Status_BeRightBack"), new Integer(2));
		this.statusChoice.addItem(Messages.getMessageText("Status_Away"), new Integer(3));
		this.statusChoice.addItem(Messages.getMessageText("Status_OnThePhone"), new Integer(4));
		this.statusChoice.addItem(Messages.getMessageText("Status_OutToLunch"), new Integer(5));
		this.statusChoice.addItem(Messages.getMessageText("Status_Offline"), new Integer(6));
		this.statusChoice.setSelected(presence);
		this.statusChoice.setListener(this);
		this.container.addItem(this.statusChoice, true, true, 0, 0, 0);
		this.container.addItem(new SpacerItem(), true, false, 0, 0);
		this.container.addItem(this.emailField, true, false, 0, 0);
		this.emailField.setText(email);
		this.container.addItem(new SpacerItem(), true, false, 0, 0);

		this.pictureLabel = Messages.getMessageText("displayPicture");

		// While an earlier upload has not come back (pictureReady 0), the slot shows Updating
		// instead of a clickable picture. No file can be picked until onAvatar or
		// onProfilePictureFailed restores the picture.
		if (pictureReady == 1)
		{
			if (avatar != null)
			{
				this.picture = Image.createImage(avatar, 0, avatar.length);
				this.pictureItem = new ButtonItem(this.pictureLabel, this.picture, this.contentWidth);
			}
			else
			{
				this.pictureItem = new ButtonItem(this.pictureLabel, ImageCache.loadImage("/userTile32x32.png"), this.contentWidth);
			}

			this.pictureItem.setListener(this);
			this.container.addItem(this.pictureItem, true, true, 0, 0);
		}
		else
		{
			unnamed.TextItem text;
			text = new unnamed.TextItem(Messages.getMessageText("Updating"), 0, -1, TextRenderer.FONT_MEDIUM, false);
			// Inserting at 10 here is the same as appending, since items 0 to 9 are already in
			// place.
			this.container.insertItem(10, text, true, false, 0, 0, 1);
		}

		this.container.normalizeSelection();
		this.commands = new ListMenu(this);
		// Command ids read by onMessage: OK is 1 and Cancel is 3.
		this.okCommand = new ListItem(null, Messages.getMessageText("Ok"), null, null, (byte) -1, (byte) 1);
		this.cancelCommand = new ListItem(null, Messages.getMessageText("Cancel"), null, null, (byte) -1, (byte) 3);
		this.commands.leftItem = this.okCommand;
		this.commands.rightItem = this.cancelCommand;
		this.display.menu = this.commands;
		this.display.endUpdate();
		// onAvatar and onProfilePictureFailed replace index 10, which is filled by the time this
		// registration happens.
		MessengerHub.getInstance().addListener(this);
	}
	
	/**
	 * Restores the form, its OK and Cancel menu and the canvas when control comes back, for
	 * instance after a text entry, the file browser or an alert.
	 */
	public final void display()
	{
		// The messenger's state again, also after a refusal alert (18), which FileBrowser reads.
		StateHolder.getInstance().current = 11;
		this.display.addChild(this.form);
		this.commands.leftItem = this.okCommand;
		this.commands.rightItem = this.cancelCommand;
		this.display.menu = this.commands;

		// Leaves a showing Alert in front; the canvas becomes current only when no alert is up.
		if (!(ItMobile.getInstance().getDisplay().getCurrent() instanceof Alert))
		{
			ItMobile.getInstance().getDisplay().setCurrent(this.display);
		}

		// On this one device model, the content width is re-read and the container is marked dirty
		// to be laid out again.
		if (unnamed.PlatformInfo.getInstance().isModel("510ubia9"))
		{
			this.contentWidth = unnamed.AppState.canvas.getContentWidth();
			this.container.markDirty();
		}
	}
	
	/**
	 * Handles OK (1) and Cancel (3); ids 2 and 100 return without doing anything.
	 */
	public final void onMessage(ListMenu menu, byte command)
	{
		if (command == 1)
		{
			// When both fields are empty, a warning alert (id 18, with this form as listener)
			// refuses the edit; nothing is sent and the form stays up.
			if (this.nameField.getText().equals("") && this.statusField.getText().equals(""))
			{
				this.display.beginUpdate();
				AlertManager.getInstance().showAlert(Messages.getMessageText("InputError"), Messages.getMessageText("EmptyModify"), AlertType.WARNING, Messages.getMessageText("Ok"), null, null, (byte) 2, null, this, (byte) 18);
				this.display.endUpdate();

			}
			else
			{

				String name = this.nameField.getText();
				String status = this.statusField.getText();

				// A field equal to its starting value, or still empty when it started null,
				// becomes null, so modifyProfile gets null for each unchanged value.
				if ((this.initialName == null && this.nameField.getText().equals("")) || (this.initialName != null && this.initialName.equals(name)))
				{
					name = null;
				}

				if ((this.initialStatus == null && this.statusField.getText().equals("")) || (this.initialStatus != null && this.initialStatus.equals(status)))
				{
					status = null;
				}

				// Example: opened with name null and status "x", the user types name "A" and
				// leaves the status alone, so modifyProfile("A", null) is sent.
				ServerConfig.getInstance().getConnection().modifyProfile(name, status);
				byte presence = ((Integer) this.statusChoice.getSelectedValue()).byteValue();

				// Example: opened as Away (3), the user picks Busy (1), so the parent gets
				// handleCommand(1); leaving Away selected sends nothing.
				if (this.initialState != presence)
				{
					this.parent.handleCommand(presence);
				}

				// The parent takes the screen back before the upload below, which still updates
				// this form's container.
				this.parent.display();
			}

			// The upload is sent only after a picture was picked through loadPreviewFile. If it
			// throws, the method returns with uploadPending still true, so a later OK tries again.
			if (this.uploadPending)
			{
				// This block sits outside the empty-fields check, so a staged picture is uploaded
				// even when the empty-fields alert was shown.
				try
				{
					ServerConfig.getInstance().getConnection().uploadDisplayPicture(this.picturePath);
				}
				catch (IllegalArgumentException exception)
				{
					exception.printStackTrace();
					return;
				}
				catch (SecurityException exception2)
				{
					exception2.printStackTrace();
					return;
				}
				catch (IOException exception3)
				{
					exception3.printStackTrace();
					AlertManager.getInstance().showAlert(Messages.getMessageText("Spaces_UploadPictureTitle"), Messages.getMessageText("ImageNotAvailable"), AlertType.ERROR, Messages.getMessageText("Ok"), null, null, (byte) 2, null, this, (byte) 18);
					return;
				}

				// On success, the slot turns into Updating text and the shared pictureReady drops
				// to 0 until the hub reports the new picture (onAvatar) or a failure
				// (onProfilePictureFailed).
				this.uploadPending = false;
				this.display.beginUpdate();
				this.container.removeItem(10);

				unnamed.TextItem text = new unnamed.TextItem(Messages.getMessageText("Updating"), 0, -1, TextRenderer.FONT_MEDIUM, false);
				this.container.insertItem(10, text, true, false, 0, 0, 1);
				this.container.normalizeSelection();
				pictureReady = 0;
				this.display.endUpdate();
			}
		}
		else
		{

			if (command == 2)
			{
				return;
			}
			else
			{

				if (command == 3)
				{
					// Cancel sends nothing; the parent simply takes the screen back.
					this.parent.display();
				}
				else
				{

					if (command == 100)
					{
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Reads a picked image file and stages it for upload, with a 32x32 preview in slot 10. Files
	 * of 2097152 bytes (2 MB) or more, access denial and read errors end with an alert and nothing
	 * newly staged. Any other failure, such as running out of memory while decoding, and a failure
	 * while scaling both still stage the file, showing the not-previewable tile instead.
	 */
	public final void loadPreviewFile(final String path, final int n) {
        FileConnection fc = null;
        DataInputStream dataInputStream = null;
        // Frees what the collector can before the full-size image is decoded.
        System.gc();
        this.contentWidth = AppState.canvas.getContentWidth();
        Image image;
        try {
            // Mode 1 is Connector.READ.
            fc = (FileConnection)Connector.open(path, 1);
            final int ft;
            // files of 2 MB or more are rejected
            if ((ft = (int)fc.fileSize()) >= 2097152) {
                AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubFileSizeTooLarge"), Messages.getMessageText("FileSizeTooLarge"), AlertType.WARNING, Messages.getMessageText("Ok"), null, null, (byte)25, this, this, (byte)18);
                return;
            }
            image = Image.createImage(dataInputStream = fc.openDataInputStream());
            // The path replaces picturePath only for a file taken for upload (uploadPending), so a
            // refused or unreadable file leaves the one previewed before.
            this.picturePath = path;
        }
        catch (SecurityException ex2) {
            AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubAccessDenied"), Messages.getMessageText("FileSystemPermissionDenied"), AlertType.ERROR, Messages.getMessageText("Ok"), null, null, (byte)25, this, this, (byte)18);
            return;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            AlertManager.getInstance().showAlert(Messages.getMessageText("Spaces_UploadPictureTitle"), Messages.getMessageText("ImageNotAvailable"), AlertType.ERROR, Messages.getMessageText("Ok"), null, null, (byte)2, null, this, (byte)18);
            return;
        }
        catch (Throwable error) {
            AlertManager.getInstance().showAlert(Messages.getMessageText("Preview"), Messages.getMessageText("MaxSizeProfile"), AlertType.WARNING, Messages.getMessageText("Ok"), null, null, (byte)2, null, this, (byte)18);
            this.display.beginUpdate();
            this.container.removeItem(10);
            final Image image3 = ImageCache.loadImage("/UserTileNotPreview.png");
            this.pictureItem = null;
            this.pictureItem = new ButtonItem("Vista previa:", image3, this.contentWidth);
            this.pictureItem.setFocused(true);
            this.pictureItem.setListener(this);
            this.container.insertItem(10, this.pictureItem, true, true, 0, 0, 0);
            this.picturePath = path;
            this.uploadPending = true;
            this.display.endUpdate();
            return;
        }
        finally {
            if (fc != null) {
                try {
                    if (dataInputStream != null) {
                        dataInputStream.close();
                    }
                    fc.close();
                }
                catch (Throwable t2) {}
            }
        }

        try {
            // Scales the decoded image to 32x32 for the preview button.
            this.preview = unnamed.Rect.scaleImage(image, 32, 32);
            this.display.beginUpdate();
            this.container.removeItem(10);
            this.pictureItem = null;
            this.pictureItem = new ButtonItem("Vista previa:", this.preview, this.contentWidth);
            this.pictureItem.setFocused(true);
            this.pictureItem.setListener(this);
            this.container.insertItem(10, this.pictureItem, true, true, 0, 0, 0);
            this.uploadPending = true;
            this.display.endUpdate();
            this.display.refresh();
        }
        catch (Throwable t) {
            t.printStackTrace();
            AlertManager.getInstance().showAlert(Messages.getMessageText("Preview"), Messages.getMessageText("MaxSizeProfile"), AlertType.WARNING, Messages.getMessageText("Ok"), null, null, (byte)2, null, this, (byte)18);
            this.display.beginUpdate();
            this.container.removeItem(10);
            final Image image2 = ImageCache.loadImage("/UserTileNotPreview.png");
            this.pictureItem = null;
            this.pictureItem = new ButtonItem("Vista previa:", image2, this.contentWidth);
            this.pictureItem.setFocused(true);
            this.pictureItem.setListener(this);
            this.container.insertItem(10, this.pictureItem, true, true, 0, 0, 0);
            this.uploadPending = true;
            this.display.endUpdate();
        }
    }
	
	public final void onData(String uid, Object value)
	{
	}
	
	/**
	 * Any event passed here only repaints the form.
	 */
	public final void onEvent(Object file)
	{
		this.form.onFocusLost();
		this.display.refresh();
	}
	
	 /**
	  * Puts the picture bytes the hub delivers into slot 10, replacing whatever is there. It sets
	  * pictureReady back to 1, which ends the Updating state for this form and for forms opened
	  * later.
	  */
	 public final void onAvatar(final byte[] user) 
	 {
	        
		 	this.display.beginUpdate();
	        this.container.removeItem(10);
	        this.picture = Image.createImage(user, 0, user.length);
	        this.contentWidth = this.display.getContentWidth();
	        final String label = Messages.getMessageText("displayPicture");
	        this.pictureItem = new ButtonItem(label, this.picture, this.contentWidth);
	        this.pictureItem.setListener(this);
	        this.container.insertItem(10, this.pictureItem, true, true, 0, 0, 0);
	        pictureReady = 1;
	        this.display.endUpdate();
	   
	    }

	
	/**
	 * Opens the editor for the activated item: a text entry screen bound to the name or status
	 * field, or a file browser for the picture. Other items, such as the e-mail field, do nothing.
	 */
	public final void handleItem(UiComponent item)
	{
		AppState canvas = ItMobile.getCanvas();
		String title = Messages.getMessageText("DisplayName");

		if (item == this.nameField)
		{
			TextInputScreen dialog = new TextInputScreen(title, (InputField) item, 0, 129, canvas, this, null);
			// The entry screen's text box replaces the canvas as the current display.
			ItMobile.getInstance().getDisplay().setCurrent(dialog.getTextBox());
		}
		else
		{
			if (item == this.statusField)
			{
				TextInputScreen dialog = new TextInputScreen(Messages.getMessageText("PersonalStatus"), (InputField) item, 0, 129, canvas, this, null);
				ItMobile.getInstance().getDisplay().setCurrent(dialog.getTextBox());
			}
			else
			{
				// Matches only while the picture button is in slot 10; when the slot shows
				// Updating, the button is out of the list and can't be activated.
				if (item == this.pictureItem)
				{
					FileBrowser browser = new FileBrowser(this, false, 1, false);
					browser.setCallback(this, null);
					browser.setListener(this);
					browser.display();
				}
			}
		}
	}

	/**
	 * Chat, mail and contact callbacks like this one have empty bodies; the profile form does not
	 * react to them.
	 */
	public final void onChatMessage(byte id, String decision, boolean flag, boolean alias)
	{
	}

	public final void onNotice(byte id, String decision, String errorCode, boolean alias)
	{
	}

	public final void onNickChanged(String alias, String last)
	{
	}

	public final void onContactInfo(String alias, String name, String last, String country, Calendar state, String language, String email, String country2, String nickname, boolean flag)
	{
	}

	public final void onStatusText(String last)
	{
	}

	public final void onPresence(String alias, String state)
	{
	}

	public final void onContactPicture(Buddy contact)
	{
	}

	public final void setStatus(byte state)
	{
	}

	public final void clearAll()
	{
	}

	public final void onNewMail(String username)
	{
	}

	public final void onIdle(String name)
	{
	}

	public final void handleCommand(byte state)
	{
	}

	public final void onCallState(String hostAddress, String fileName, String last)
	{
	}

	public final void onMailHeader(String accountId, String displayName, String numberAddress, Calendar arrayList, boolean alias, int status, boolean cid, String eventId, String emitter, String last)
	{
	}

	public final void onMailBody(String count, String tag, boolean last)
	{
	}

	public final void onMailRecipients(String seconds, boolean displayName, boolean firstName, String[] tone)
	{
	}

	public final void onBlock(String alias)
	{
	}

	/**
	 * Repaint request; only the canvas is refreshed.
	 */
	public final void refreshView()
	{
		this.display.refresh();
	}

	public final void onResult(InputField text, boolean name)
	{
	}

	public final void onTopic(String code, String targetUser)
	{
	}

	public final void getSelectedContact()
	{
	}

	public final void onRoomEvent(String alias, String last, String current, String event, String event2, String participants, boolean last2)
	{
	}

	public final void isReady()
	{
	}

	public final void onKick(String displayName, String firstName)
	{
	}

	public final void onMemberLeft(String username, String userId, String displayName)
	{
	}

	public final void onUserList(String text, String[] userId)
	{
	}

	public final void onMailFolder(String username, String userId, String displayName)
	{
	}

	public final void onSystemEvent(String alias, String last, String current, String event)
	{
	}

	public final void onFileEvent(String alias, String last, String current, String event, String event2, String participants)
	{
	}

	public final void onBroadcast(String[] username)
	{
	}

	public final void onDisconnect()
	{
	}

	public final void setBusy(boolean flag)
	{
	}

	/**
	 * Called when a picture upload fails. pictureReady goes back to 1 and slot 10 gets a clickable
	 * picture again: the hub's current avatar if it has one, otherwise the default tile. The
	 * failed file is not shown.
	 */
	public final void onProfilePictureFailed()
	{
		pictureReady = 1;

		if (MessengerHub.getInstance().getAvatar() != null)
		{
			byte[] user = MessengerHub.getInstance().getAvatar();
			this.picture = Image.createImage(user, 0, user.length);
			this.contentWidth = this.display.getContentWidth();
			this.pictureItem = new ButtonItem(this.pictureLabel, this.picture, this.contentWidth);
		}
		else
		{
			// This branch keeps the stored contentWidth instead of re-reading it from the canvas.
			this.pictureItem = new ButtonItem(this.pictureLabel, ImageCache.loadImage("/userTile32x32.png"), this.contentWidth);
		}

		this.pictureItem.setListener(this);
		this.display.beginUpdate();
		this.container.removeItem(10);
		this.container.insertItem(10, this.pictureItem, true, true, 0, 0, 0);
		this.display.endUpdate();
		this.display.refresh();
	}

	public final void onLeave(String display)
	{
	}

	public final void onRename(String code, String targetUser)
	{
	}

	public final void onInvite(String username)
	{
	}

	public final boolean isConnected()
	{
		return false;
	}

	public final void onConnect()
	{
	}
}
