/*
 * Shows a read-only profile of one contact and the actions available for it. The constructor puts
 * a spacer and a Loading4 bubble in the form and builds the header from the Buddy. It prepares a
 * menu of Send, SendMail, SeeSpace and Call items, some of them hidden, and registers with
 * MessengerHub and its session 0. The first matching onContactInfo swaps the bubble for detail
 * rows and may reveal the browse and call items, while onItemUpdated and onContactPicture keep the
 * header, name row and status row current. onMessage runs the chosen action, and each branch that
 * leaves the screen unregisters both listeners first.
 */
package ini.gui;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;

import unnamed.AppState;
import unnamed.Buddy;
import unnamed.ChatRoom;
import unnamed.Color;
import unnamed.ImageCache;
import unnamed.ListItem;
import unnamed.ListMenu;
import unnamed.MessageBubble;
import unnamed.MessageFrame;
import unnamed.MessageListener;
import unnamed.RosterListener;
import unnamed.MessengerHub;
import unnamed.Messages;
import unnamed.HubListener;
import unnamed.ScrollList;
import unnamed.SelectableItem;
import unnamed.SelectionListener;
import unnamed.Slot;
import unnamed.SpacerItem;
import unnamed.TextRenderer;
import unnamed.Validators;
import unnamed.WrappedTextItem;

/**
 * Besides the constructor, only onMessage, display, onContactInfo, onContactPicture, onAdded and
 * onItemUpdated do work; the other callbacks are empty or return false.
 */
public final class ContactViewScreen
implements MessageListener, SelectionListener, HubListener, RosterListener, AlertListener {

   /**
    * Menu index returned for the Send item, used by onItemUpdated to swap that item's icon.
    */
   private int sendCommandIndex;
   private AlertListener listener;
   private ListItem closeCommand;
   private ListMenu commandMenu;
   private MessageFrame contactView;
   private ScrollList contentForm;
   private AppState display;
   private Buddy contact;
   /**
    * Set by onContactInfo when a url arrives, and handed to the SeeSpace alert in command 4.
    */
   private String browseUrl;
   /**
    * Nickname of the contact. Callbacks act only when their contact id or buddy nickname equals
    * it, and commands 5 and onContactInfo look the buddy up in the session by it.
    */
   private String contactKey;
   private String displayNameLabel;
   /**
    * Set by the first matching onContactInfo, so that later calls don't rebuild the form.
    */
   private boolean loaded = false;
   private int labelColor = 5870788;
   private int origin = 0;
   private WrappedTextItem birthdayItem;
   private WrappedTextItem emailItem;
   private WrappedTextItem firstNameItem;
   private WrappedTextItem lastNameItem;
   private WrappedTextItem locationItem;
   private WrappedTextItem nameItem;
   private WrappedTextItem phoneItem;
   private WrappedTextItem statusItem;

   /**
    * The contact must not be null, and its getFirstName must not return null, because both are
    * dereferenced directly below.
    */
   public ContactViewScreen(AlertListener listener, Buddy contact) {
      this.loaded = false;
      this.listener = listener;
      this.contact = contact;
      this.display = ItMobile.getCanvas();
      this.display.beginUpdate();
      this.contentForm = new ScrollList(null, false, true, (byte)1, true, false);
      this.contentForm.radioMode = true;
      this.contactView = new MessageFrame(this.contentForm);
      this.display.addChild(this.contactView);
      this.displayNameLabel = Messages.getMessageText("DisplayNameLabel");
      Slot contactFrame = ImageCache.frameForContact(contact);
      // Index 0 holds a spacer and index 1 the loading bubble. onContactInfo removes index 1, and
      // onItemUpdated then relies on the name row sitting at index 1.
      this.contentForm.addItem(new SpacerItem(), true, false, 0, 0);
      Vector loadingText = new Vector();
      loadingText.addElement(Messages.getMessageText("Loading4"));
      MessageBubble loadingBubble = new MessageBubble(null, loadingText, new Color(0, 0, 0), new Color(255, 255, 255), new Color(255, 255, 255), new Color(255, 255, 255));
      this.contentForm.addItem(loadingBubble, true, true, 0, 0);
      // None of the rows built below are added to the form here. onContactInfo adds the email and
      // status rows as built, and replaces the other rows only when it receives data for them.
      if(contact.getDisplayName() != null) {
         this.nameItem = new WrappedTextItem(this.displayNameLabel, contact.getDisplayName(), 1, 180, TextRenderer.FONT_SMALL_BOLD, TextRenderer.FONT_SMALL);
      } else {
         this.nameItem = new WrappedTextItem(this.displayNameLabel, "", 1, 180, TextRenderer.FONT_SMALL_BOLD, TextRenderer.FONT_SMALL);
      }

      this.nameItem.textColor = this.labelColor;
      this.nameItem.highlightColor = 0;
      // The email row takes its value from getFirstName, the same value command 3 falls back to as
      // the mail address.
      this.emailItem = new WrappedTextItem(Messages.getMessageText("EMail"), contact.getFirstName(), 1, 180, TextRenderer.FONT_SMALL_BOLD, TextRenderer.FONT_SMALL);
      this.emailItem.textColor = this.labelColor;
      this.emailItem.highlightColor = 0;
      // A status row exists only when the tag is non-empty, and onContactInfo adds it only in that
      // case.
      if(contact.tag != null && !contact.tag.equals("")) {
         this.statusItem = new WrappedTextItem(Messages.getMessageText("PersonalStatusLabel"), contact.tag, 1, 180, TextRenderer.FONT_SMALL_BOLD, TextRenderer.FONT_SMALL);
         this.statusItem.textColor = this.labelColor;
         this.statusItem.highlightColor = 0;
      }

      if(contact.getFirstNameValue() != null && !contact.getFirstNameValue().equals("")) {
         this.firstNameItem = new WrappedTextItem(Messages.getMessageText("FirstNameLabel"), contact.getFirstNameValue(), 1, 180, TextRenderer.FONT_SMALL_BOLD, TextRenderer.FONT_SMALL);
      } else {
         this.firstNameItem = new WrappedTextItem(Messages.getMessageText("FirstNameLabel"), Messages.getMessageText("Loading4"), 1, 180, TextRenderer.FONT_SMALL_BOLD, TextRenderer.FONT_SMALL);
      }

      this.firstNameItem.textColor = this.labelColor;
      this.firstNameItem.highlightColor = 0;
      if(contact.getLastName() != null && !contact.getLastName().equals("")) {
         this.lastNameItem = new WrappedTextItem(Messages.getMessageText("LastNameLabel"), contact.getLastName(), 1, 180, TextRenderer.FONT_SMALL_BOLD, TextRenderer.FONT_SMALL);
      } else {
         this.lastNameItem = new WrappedTextItem(Messages.getMessageText("LastNameLabel"), Messages.getMessageText("Loading4"), 1, 180, TextRenderer.FONT_SMALL_BOLD, TextRenderer.FONT_SMALL);
      }

      this.lastNameItem.textColor = this.labelColor;
      this.lastNameItem.highlightColor = 0;
      if(contact.getPhoneNumber() != null && !contact.getPhoneNumber().equals("")) {
         this.phoneItem = new WrappedTextItem(Messages.getMessageText("PhoneLabel"), contact.getPhoneNumber(), 1, 180, TextRenderer.FONT_SMALL_BOLD, TextRenderer.FONT_SMALL);
      } else {
         this.phoneItem = new WrappedTextItem(Messages.getMessageText("PhoneLabel"), Messages.getMessageText("Loading4"), 1, 180, TextRenderer.FONT_SMALL_BOLD, TextRenderer.FONT_SMALL);
      }

      this.phoneItem.textColor = this.labelColor;
      this.phoneItem.highlightColor = 0;
      this.locationItem = new WrappedTextItem(Messages.getMessageText("LocationLabel"), Messages.getMessageText("Loading4"), 1, 180, TextRenderer.FONT_SMALL_BOLD, TextRenderer.FONT_SMALL);
      this.locationItem.textColor = this.labelColor;
      this.locationItem.highlightColor = 0;
      this.birthdayItem = new WrappedTextItem(Messages.getMessageText("BirthdayLabel"), Messages.getMessageText("Loading4"), 1, 180, TextRenderer.FONT_SMALL_BOLD, TextRenderer.FONT_SMALL);
      this.birthdayItem.textColor = this.labelColor;
      this.birthdayItem.highlightColor = 0;
      this.contentForm.normalizeSelection();
      this.commandMenu = new ListMenu(this);
      // Menu positions 0 to 3 hold Send, SendMail, SeeSpace and Call, and hideItem and showItem
      // refer to them by these positions. The bytes 1, 3, 4 and 5 are the codes onMessage
      // receives.
      this.sendCommandIndex = this.commandMenu.addItem(null, Messages.getMessageText("Send"), contactFrame, (byte)1);
      this.commandMenu.addItem(null, Messages.getMessageText("SendMail"), new Slot(ImageCache.mailPalette, 0), (byte)3);
      this.commandMenu.addItem(null, Messages.getMessageText("SeeSpace"), new Slot(ImageCache.commonIconPalette, 15), (byte)4);
      this.commandMenu.addItem(null, Messages.getMessageText("Call"), new Slot(ImageCache.commonIconPalette, 16), (byte)5);
      // Send is hidden for a contact that Validators.isActionable rejects; onItemUpdated can show
      // it again later.
      if(!Validators.isActionable(contact)) {
         this.commandMenu.hideItem(0);
      }

      // SeeSpace stays hidden until onContactInfo receives a non-empty url.
      this.commandMenu.hideItem(2);
      // The call item is hidden when the phone number is empty.
      String phone = contact.getPhoneNumber();
      if(phone == null || phone.length() == 0) {
         this.commandMenu.hideItem(3);
      }

      // Close sends code 2 and sits on the left side; display() puts it back there.
      this.closeCommand = new ListItem(null, Messages.getMessageText("Close"), null, null, (byte)-1, (byte)2);
      this.commandMenu.leftItem = this.closeCommand;
      this.display.menu = this.commandMenu;
      this.contactView.choice = contactFrame;
      if(contact.getDisplayName() != null) {
         this.contactView.setText(contact.getDisplayName());
      } else {
         this.contactView.setText("");
      }

      // The subtitle uses getFirstName, then getNote when getFirstName is empty, and otherwise an
      // empty string.
      if(!contact.getFirstName().equals("")) {
         this.contactView.setSubText(contact.getFirstName());
      } else if(contact.getNote() != null) {
         this.contactView.setSubText(contact.getNote());
      } else {
         this.contactView.setSubText("");
      }

      this.contactView.rightIcon = contact.getAvatar();
      this.contactView.highlighted = true;
      this.contactKey = contact.getNickname();
      MessengerHub.getInstance().addListener(this);
      // Both registrations must be undone on every exit path, as commands 1, 2, 3 and 5 do.
      MessengerHub.getInstance().getSession((byte)0).addListener(this);
      this.display.endUpdate();
   }

   /**
    * Makes the canvas the current screen again if another screen is showing, then re-adds the view
    * and restores the menu with Close on the left.
    */
   public final void display() {
      if(this.display != ItMobile.getInstance().getCurrentScreen()) {
         ItMobile.getInstance().setScreen(this.display);
      }

      this.display.addChild(this.contactView);
      this.commandMenu.leftItem = this.closeCommand;
      this.display.menu = this.commandMenu;
   }

   /**
    * Runs a menu command: 1 opens a chat, 2 closes, 3 composes mail, 4 asks about opening
    * browseUrl and 5 dials the contact. Any other code does nothing.
    */
   public final void onMessage(ListMenu menu, byte command) {
      if(command == 1) {
         MessengerHub.getInstance().removeListener(this);
         MessengerHub.getInstance().getSession((byte)0).removeListener(this);
         if(this.contact != null) {
            // The chat is given the original caller to come back to when it is left.
            ItMobile.getInstance().messengerScreen.openChat(this.contact, this.listener, false);
            return;
         }

         this.listener.display();
         return;
      }

      if(command == 2) {
         MessengerHub.getInstance().removeListener(this);
         MessengerHub.getInstance().getSession((byte)0).removeListener(this);
         this.listener.display();
         return;
      }

      if(command == 3) {
         // Mail is composed only when the mail screen has a current folder; otherwise the command
         // does nothing and both registrations stay in place.
         if(ItMobile.getInstance().mailScreen.hasCurrentFolder()) {
            String address = "";
            if(this.contact != null) {
               // The address is the note when it is non-empty and getFirstName otherwise. For
               // example, a null or empty note uses the value shown in the email row.
               address = this.contact.getNote() != null && !this.contact.getNote().equals("") ? this.contact.getNote() : this.contact.getFirstName();
            }

            MessengerHub.getInstance().removeListener(this);
            MessengerHub.getInstance().getSession((byte)0).removeListener(this);
            ItMobile.getInstance().mailScreen.composeNewMail(address);
         }
         return;
      }

      if(command == 4) {
         // This alert passes browseUrl and this screen to AlertManager, and unlike the other
         // commands it leaves both registrations in place.
         AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubBrowserAMX"), Messages.getMessageText("BrowserAlertAMX"), AlertType.WARNING, Messages.getMessageText("Ok"), Messages.getMessageText("Cancel"), null, (byte)47, this.browseUrl, this, (byte)18);
         return;
      }

      if(command == 5) {
         // The number is read from the session's current buddy for contactKey, not from the Buddy
         // given to the constructor.
         Buddy buddy = MessengerHub.getInstance().getSession((byte)0).findItem(this.contactKey);
         ItMobile.getInstance().dialPhone(buddy.getPhoneNumber());
         MessengerHub.getInstance().removeListener(this);
         MessengerHub.getInstance().getSession((byte)0).removeListener(this);
         this.listener.display();
      }

   }

   public final void onContactInfo(String contactId, String firstName, String lastName, String location, Calendar birthday, String phone, String email, String info, String url, boolean showBadge) {
      // Only the first details for this contact are used; loaded then makes every later call do
      // nothing.
      if(this.contactKey.equals(contactId) && !this.loaded) {
         this.display.beginUpdate();
         // The buddy must be found in session 0, since its display name and getFirstName are read
         // directly.
         Buddy buddy = MessengerHub.getInstance().getSession((byte)0).findItem(contactId);
         // Replace the loading bubble with the received details
         this.contentForm.removeItem(1);
         this.nameItem = new WrappedTextItem(this.displayNameLabel, buddy.getDisplayName(), 1, -1, TextRenderer.FONT_SMALL_BOLD, TextRenderer.FONT_SMALL);
         this.nameItem.textColor = this.labelColor;
         this.nameItem.highlightColor = 0;
         // The display name goes at index 1 and the email row at index 2, so onItemUpdated can
         // replace them by position.
         this.contentForm.addItem(this.nameItem, true, true, 0, 0);
         if(!buddy.getFirstName().equals("")) {
            // The email row is added when getFirstName is set, and built from the
            // received email otherwise. No email row is added when both are missing.
            this.contentForm.addItem(this.emailItem, true, true, 0, 0);
         } else if(email != null) {
            this.emailItem = new WrappedTextItem(Messages.getMessageText("EMail"), email, 1, -1, TextRenderer.FONT_SMALL_BOLD, TextRenderer.FONT_SMALL);
            this.emailItem.textColor = this.labelColor;
            this.emailItem.highlightColor = 0;
            this.contentForm.addItem(this.emailItem, true, false, 0, 0, 0);
         }

         // The status row built in the constructor comes after the name and email rows, which is
         // the position onItemUpdated computes for it.
         if(this.statusItem != null) {
            this.contentForm.addItem(this.statusItem, true, true, 0, 0);
         }

         if(firstName != null && firstName.length() > 0) {
            this.firstNameItem = new WrappedTextItem(Messages.getMessageText("FirstNameLabel"), firstName, 1, -1, TextRenderer.FONT_SMALL_BOLD, TextRenderer.FONT_SMALL);
            this.firstNameItem.textColor = this.labelColor;
            this.firstNameItem.highlightColor = 0;
            this.contentForm.addItem(this.firstNameItem, true, false, 0, 0, 0);
         }

         if(lastName != null && lastName.length() > 0) {
            this.lastNameItem = new WrappedTextItem(Messages.getMessageText("LastNameLabel"), lastName, 1, -1, TextRenderer.FONT_SMALL_BOLD, TextRenderer.FONT_SMALL);
            this.lastNameItem.textColor = this.labelColor;
            this.lastNameItem.highlightColor = 0;
            this.contentForm.addItem(this.lastNameItem, true, false, 0, 0, 0);
         }

         // A received phone number reveals the Call item and the right side of the menu, reversing
         // the constructor's hiding when the Buddy had no number.
         if(phone != null && phone.length() > 0) {
            this.phoneItem = new WrappedTextItem(Messages.getMessageText("PhoneLabel"), phone, 1, -1, TextRenderer.FONT_SMALL_BOLD, TextRenderer.FONT_SMALL);
            this.phoneItem.textColor = this.labelColor;
            this.phoneItem.highlightColor = 0;
            this.contentForm.addItem(this.phoneItem, true, false, 0, 0, 0);
            if(!this.commandMenu.rightVisible) {
               this.commandMenu.rightVisible = true;
            }

            this.commandMenu.showItem(3);
         }

         if(location != null && location.length() > 0) {
            this.locationItem = new WrappedTextItem(Messages.getMessageText("LocationLabel"), location, 1, -1, TextRenderer.FONT_SMALL_BOLD, TextRenderer.FONT_SMALL);
            this.locationItem.textColor = this.labelColor;
            this.locationItem.highlightColor = 0;
            this.contentForm.addItem(this.locationItem, true, false, 0, 0, 0);
         }

         // The birthday is shown without the default text, e.g. "05/03/1990".
         if(birthday != null) {
            this.birthdayItem = new WrappedTextItem(Messages.getMessageText("BirthdayLabel"), ContactEditScreen.formatDate(birthday, false), 1, -1, TextRenderer.FONT_SMALL_BOLD, TextRenderer.FONT_SMALL);
            this.birthdayItem.textColor = this.labelColor;
            this.birthdayItem.highlightColor = 0;
            this.contentForm.addItem(this.birthdayItem, true, false, 0, 0, 0);
         }

         // A non-empty url reveals SeeSpace and keeps the address for command 4.
         if(url != null && url.length() > 0) {
            this.browseUrl = url;
            this.commandMenu.showItem(2);
            if(!this.commandMenu.rightVisible) {
               this.commandMenu.rightVisible = true;
            }
         }

         // The badge icon is set only here, and once loaded is true no later call can change it.
         if(showBadge) {
            this.contactView.choiceIcon = ImageCache.loadImage("/gleam_icon_full.png");
         }

         this.loaded = true;
         this.display.endUpdate();
         this.display.repaint();
      }
   }

   public final void onChatMessage(byte type, String text, boolean incoming, boolean silent) {}

   public final void onNotice(byte type, String title, String text, boolean silent) {}

   public final void onNickChanged(String contactId, String nick) {}

   public final void onStatusText(String text) {}

   public final void onPresence(String contactId, String text) {}

   public final void onAvatar(byte[] data) {}

   public final void onContactPicture(Buddy buddy) {
      // Updates the header avatar only when the picture belongs to this contact.
      if(this.contactKey.equals(buddy.getNickname())) {
         this.display.beginUpdate();
         this.contactView.rightIcon = buddy.getAvatar();
         this.display.endUpdate();
         this.display.repaint();
      }
   }

   public final void setStatus(byte status) {}

   public final void clearAll() {}

   public final void onNewMail(String contactId) {}

   public final void onIdle(String contactId) {}

   /**
    * Returns to the listener when an item is added, as long as a contact was given.
    */
   public final void onAdded(SelectableItem item) {
      if(this.contact != null) {
         this.listener.display();
      }
   }

   public final void onCallState(String contactId, String state, String text) {}

   public final void onMailHeader(String contactId, String name, String text, Calendar date, boolean flag, int value, boolean other, String first, String second, String third) {}

   public final void onMailBody(String groupId, String name, boolean added) {}

   public final void onMailRecipients(String sessionId, boolean active, boolean owner, String[] members) {}

   public final void onBlock(String contactId) {}

   public final void onRemoved(SelectableItem item) {}

   public final void onTopic(String roomId, String topic) {}

   public final void getSelectedContact() {}

   public final void onRoomEvent(String roomId, String first, String second, String third, String fourth, String fifth, boolean flag) {}

   public final void storeEntry(int code, String title, String text) {}

   public final void onLink(String contactId, String text) {}

   public final void onItemAdded(Buddy buddy, String text, int first, int second) {}

   public final void onItemUpdated(Buddy buddy, String text, boolean flag, int firstValue, int secondValue, int thirdValue, int fourthValue, byte state, boolean visible, boolean blocked) {
      // The header and rows are updated only for this contact, and only while
      // Features.isEnabled((byte)6) holds.
      if(this.contactKey.equals(buddy.getNickname()) && Features.isEnabled((byte)6)) {
         this.display.beginUpdate();
         Slot buddyFrame = ImageCache.frameForContact(buddy);
         this.contactView.choice = buddyFrame;
         if(buddy.getDisplayName() != null) {
            this.contactView.setText(buddy.getDisplayName());
         } else {
            this.contactView.setText("");
         }

         // Details are only replaced once they have been loaded
         if(this.contentForm.getItemCount() > 2) {
            // The name row at index 1 is replaced only with a non-empty display name; otherwise
            // the old row stays.
            if(buddy.getDisplayName() != null && !buddy.getDisplayName().equals("")) {
               this.contentForm.removeItem(1);
               this.nameItem = new WrappedTextItem(this.displayNameLabel, buddy.getDisplayName(), 1, -1, TextRenderer.FONT_SMALL_BOLD, TextRenderer.FONT_SMALL);
               this.nameItem.textColor = this.labelColor;
               this.nameItem.highlightColor = 0;
               this.contentForm.insertItem(1, this.nameItem, true, false, 0, 0, 0);
            }

            if(buddy.tag != null && !buddy.tag.equals("")) {
               // The status row follows the name row, and the email row when there is one; the
               // old status row is replaced, and one is added when there was none.
               int statusIndex = this.contentForm.getItem(2) == this.emailItem ? 3 : 2;
               // Rows of spacer, name, email and status give index 3. The row at that index is
               // removed only if it is the current statusItem, so any other row there is kept and
               // the new status row is inserted before it.
               if(statusIndex < this.contentForm.getItemCount() && this.contentForm.getItem(statusIndex) == this.statusItem) {
                  this.contentForm.removeItem(statusIndex);
               }
               this.statusItem = new WrappedTextItem(Messages.getMessageText("PersonalStatusLabel"), buddy.tag, 1, -1, TextRenderer.FONT_SMALL_BOLD, TextRenderer.FONT_SMALL);
               this.statusItem.textColor = this.labelColor;
               this.statusItem.highlightColor = 0;
               this.contentForm.insertItem(statusIndex, this.statusItem, true, false, 0, 0, 0);
            }
         }

         // The Send item's icon follows the buddy's frame and its visibility follows isActionable.
         // When every item is hidden, the right side of the menu is hidden too.
         this.commandMenu.setItemIcon(this.sendCommandIndex, buddyFrame);
         if(!Validators.isActionable(buddy)) {
            this.commandMenu.hideItem(0);
            if(this.commandMenu.isAllHidden()) {
               this.commandMenu.rightVisible = false;
            }
         } else {
            this.commandMenu.showItem(0);
            if(!this.commandMenu.rightVisible) {
               this.commandMenu.rightVisible = true;
            }
         }

         this.display.endUpdate();
         this.display.repaint();
      }
   }

   public final void onItemRemoved(Buddy buddy, int first, int second, String text) {}

   public final void onUnlink(String oldName, String newName) {}

   public final void isReady() {}

   public final void onEvent(ChatRoom room) {}

   public final void onKick(String roomId, String contactId) {}

   public final void onMemberLeft(String roomId, String contactId, String name) {}

   public final void onUserList(String roomId, String[] users) {}

   public final void onMailFolder(String roomId, String contactId, String name) {}

   public final void onSystemEvent(String first, String second, String third, String fourth) {}

   public final void onFileEvent(String first, String second, String third, String fourth, String fifth, String sixth) {}

   public final void onBroadcast(String[] lines) {}

   public final void onDisconnect() {}

   public final void setBusy(boolean busy) {}

   public final void onProfilePictureFailed() {}

   public final void handleCommand(byte state) {}

   public final void onLeave(String roomId) {}

   public final void onRename(String oldName, String newName) {}

   public final void onInvite(String roomId) {}

   public final void onWindowOpened(Buddy buddy) {}

   /**
    * Always returns false.
    */
   public final boolean isConnected() {
      return false;
   }

   public final void onConnect() {}
}
