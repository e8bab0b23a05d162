/*
 * Lets the user edit a contact's first name, last name, phone, location and birthday, and sends
 * the changes to the server. The constructor fills five input fields from the caller's values and
 * shows the Loading4 text for each missing one. It shows the form with a Modify and Cancel command
 * bar and registers with MessengerHub. onContactInfo then overwrites the fields and the remembered
 * originals with server values and attaches this screen as each field's listener, so that
 * handleItem can open a text input for a field. onMessage checks the fields, sets unchanged ones
 * to null and calls modifyContact, then returns to the listener.
 */
package ini.gui;

import java.util.Calendar;

import javax.microedition.lcdui.AlertType;

import unnamed.AppState;
import unnamed.Buddy;
import unnamed.ImageCache;
import unnamed.InputField;
import unnamed.ItemHandler;
import unnamed.ListItem;
import unnamed.ListMenu;
import unnamed.Messages;
import unnamed.MessageFrame;
import unnamed.MessageListener;
import unnamed.MessengerHub;
import unnamed.ServerConnection;
import unnamed.HubListener;
import unnamed.Rect;
import unnamed.ScrollList;
import unnamed.ServerConfig;
import unnamed.UiComponent;
import unnamed.Validators;

/**
 * Of the listener callbacks, only onMessage, handleItem, onContactInfo and refreshView do work;
 * the others are empty, and isConnected returns a constant.
 */
public final class ContactEditScreen
implements MessageListener, ItemHandler, HubListener, ListListener, AlertListener {

   /**
    * Screen that display() is called on after Modify or Cancel, handing control back to it.
    */
   private AlertListener listener;
   private String pendingValue;
   /**
    * Passed to modifyContact and compared with the contactId of each onContactInfo call, so
    * details that arrive for any other contact are ignored.
    */
   private String contactId;
   private ListMenu commandBar;
   private ScrollList contactForm;
   private AppState display;
   private MessageFrame form;
   private ListItem cancelCommand;
   private ListItem modifyCommand;
   /**
    * Values the fields started from. onMessage treats a field as changed only when its text
    * differs from these, and a null original counts as equal to an empty field. onContactInfo
    * replaces them with server values.
    */
   private String originalFirstName;
   private String originalLastName;
   private String originalLocation;
   private String originalBirthday;
   private String originalPhone;
   /**
    * Built by onMessage for modifyContact; null means the field was left as it was.
    */
   private String pendingFirstName;
   private String pendingLastName;
   private String pendingLocation;
   private String pendingBirthday;
   private String pendingPhone;
   private InputField firstNameField;
   private InputField lastNameField;
   private InputField phoneField;
   private InputField locationField;
   private InputField birthdayField;

   /**
    * Takes the values already known for the contact; each null or empty one is shown as the
    * Loading4 text until onContactInfo supplies it. The form is added to the canvas before the
    * constructor returns.
    */
   public ContactEditScreen(AlertListener listener, String contactId, String displayName, String firstName, String lastName, String phone, String location, String birthday) {
      this.contactId = contactId;
      this.listener = listener;
      this.originalFirstName = firstName;
      this.originalLastName = lastName;
      this.originalPhone = phone;
      this.originalLocation = location;
      this.originalBirthday = birthday;
      this.display = ItMobile.getCanvas();
      // Each input field is three quarters of the canvas width, e.g. 180 for a width of 240.
      int fieldWidth = this.display.getWidth() * 3 / 4;
      this.display.beginUpdate();

      this.contactForm = new ScrollList(null, false, true, (byte)1, true, false);
      this.contactForm.radioMode = true;
      Messages.getMessageText("DisplayName");
      this.firstNameField = new InputField(Messages.getMessageText("FirstName"), 0, fieldWidth);
      this.lastNameField = new InputField(Messages.getMessageText("LastName"), 0, fieldWidth);
      this.phoneField = new InputField(Messages.getMessageText("Phone"), 0, fieldWidth);
      this.locationField = new InputField(Messages.getMessageText("Location"), 0, fieldWidth);
      this.birthdayField = new InputField(Messages.getMessageText("Birthday"), 0, fieldWidth);
      // The Loading4 text is also what onMessage checks before sending, so any field still showing
      // it makes Modify do nothing until onContactInfo fills that field.
      if(firstName != null && !firstName.equals("")) {
         this.firstNameField.setText(firstName);
      } else {
         this.firstNameField.setText(Messages.getMessageText("Loading4"));
      }

      this.contactForm.addItem(this.firstNameField, true, true, 0, 0);
      if(lastName != null && !lastName.equals("")) {
         this.lastNameField.setText(lastName);
      } else {
         this.lastNameField.setText(Messages.getMessageText("Loading4"));
      }

      this.contactForm.addItem(this.lastNameField, true, true, 0, 0);
      if(phone != null && !phone.equals("")) {
         this.phoneField.setText(phone);
      } else {
         this.phoneField.setText(Messages.getMessageText("Loading4"));
      }

      this.contactForm.addItem(this.phoneField, true, true, 0, 0);
      if(location != null && !location.equals("")) {
         this.locationField.setText(location);
      } else {
         this.locationField.setText(Messages.getMessageText("Loading4"));
      }

      this.contactForm.addItem(this.locationField, true, true, 0, 0);
      if(birthday != null && !birthday.equals("")) {
         this.birthdayField.setText(birthday);
      } else {
         this.birthdayField.setText(Messages.getMessageText("Loading4"));
      }

      this.contactForm.addItem(this.birthdayField, true, true, 0, 0);
      this.contactForm.normalizeSelection();
      this.commandBar = new ListMenu(this);
      // The bytes 3 and 2 given to the two commands are the codes onMessage receives: 2 submits
      // and 3 cancels.
      this.cancelCommand = new ListItem(null, Messages.getMessageText("Cancel"), null, null, (byte)-1, (byte)3);
      this.commandBar.rightItem = this.cancelCommand;
      this.modifyCommand = new ListItem(null, Messages.getMessageText("Modify"), null, null, (byte)-1, (byte)2);
      this.commandBar.leftItem = this.modifyCommand;
      this.display.menu = this.commandBar;
      this.form = new MessageFrame(Messages.getMessageText("ModifyContact"), null, this.contactForm);
      this.form.rightIcon = ImageCache.loadImage("/verPerfil.png");
      // Registration lets onContactInfo receive this contact's details; the Cancel branch of
      // onMessage removes it again.
      MessengerHub.getInstance().addListener(this);
      this.display.endUpdate();
      this.display.addChild(this.form);
   }

   /**
    * Shows this screen again, making its command bar the canvas menu before the form is added
    * back.
    */
   public final void display() {
      this.display.beginUpdate();
      this.display.menu = this.commandBar;
      this.display.endUpdate();
      this.display.addChild(this.form);
   }

   /**
    * Handles the command bar. Code 2 checks and submits the edits, and code 3 unregisters from
    * MessengerHub and returns to the listener. Any other code does nothing.
    */
   public final void onMessage(ListMenu menu, byte command) {
      if(command == 2) {
         String birthday = this.birthdayField.getText();
         String phone = this.phoneField.getText();
         // Nothing is sent while a field still shows the loading placeholder
         if(!this.firstNameField.getText().equals(Messages.getMessageText("Loading4")) && !this.lastNameField.getText().equals(Messages.getMessageText("Loading4")) && !this.phoneField.getText().equals(Messages.getMessageText("Loading4")) && !this.locationField.getText().equals(Messages.getMessageText("Loading4")) && !this.birthdayField.getText().equals(Messages.getMessageText("Loading4"))) {
            // All five fields being empty counts as nothing to send, so a warning is shown
            // instead.
            if(this.firstNameField.getText().equals("") && this.lastNameField.getText().equals("") && this.phoneField.getText().equals("") && this.locationField.getText().equals("") && this.birthdayField.getText().equals("")) {
               this.display.beginUpdate();
               AlertManager.getInstance().showAlert(Messages.getMessageText("InputError"), Messages.getMessageText("EmptyModify"), AlertType.WARNING, Messages.getMessageText("Ok"), null, null, (byte)2, null, this, (byte)18);
               this.display.endUpdate();
               return;
            }

            // The birthday must be a valid date unless it still holds the literal text dd/mm/aaaa.
            if(!Validators.isValidDate(birthday) && !birthday.equals("dd/mm/aaaa")) {
               this.display.beginUpdate();
               AlertManager.getInstance().showAlert(Messages.getMessageText("InputError"), Messages.getMessageText("InvalidDate"), AlertType.WARNING, Messages.getMessageText("Ok"), null, null, (byte)2, null, this, (byte)18);
               this.display.endUpdate();
               return;
            }

            // The phone text must pass Validators.isNumeric. Each failed check shows one warning
            // and returns without sending anything.
            if(!Validators.isNumeric(phone)) {
               this.display.beginUpdate();
               AlertManager.getInstance().showAlert(Messages.getMessageText("InputError"), Messages.getMessageText("InvalidPhone"), AlertType.WARNING, Messages.getMessageText("Ok"), null, null, (byte)2, null, this, (byte)18);
               this.display.endUpdate();
               return;
            }

            // Each pending value starts as the field text and is set to null below when it matches
            // the original. For example, original "Ana" with field "Ana" gives null, and original
            // null with field "" also gives null.
            this.pendingFirstName = this.firstNameField.getText();
            this.pendingLastName = this.lastNameField.getText();
            this.pendingPhone = this.phoneField.getText();
            this.pendingLocation = this.locationField.getText();
            this.pendingBirthday = this.birthdayField.getText();
            this.pendingValue = null;
            // Unchanged fields are sent as null
            if(this.originalFirstName == null && this.firstNameField.getText().equals("") || this.originalFirstName != null && this.originalFirstName.equals(this.firstNameField.getText())) {
               this.pendingFirstName = null;
            }

            if(this.originalLastName == null && this.lastNameField.getText().equals("") || this.originalLastName != null && this.originalLastName.equals(this.lastNameField.getText())) {
               this.pendingLastName = null;
            }

            if(this.originalPhone == null && this.phoneField.getText().equals("") || this.originalPhone != null && this.originalPhone.equals(this.phoneField.getText())) {
               this.pendingPhone = null;
            }

            if(this.originalLocation == null && this.locationField.getText().equals("") || this.originalLocation != null && this.originalLocation.equals(this.locationField.getText())) {
               this.pendingLocation = null;
            }

            if(this.originalBirthday == null && this.birthdayField.getText().equals("") || this.originalBirthday != null && this.originalBirthday.equals(this.birthdayField.getText())) {
               this.pendingBirthday = null;
            }

            ServerConnection connection = ServerConfig.getInstance().getConnection();
            // Only a changed birthday that is neither empty nor the DefaultDateFormat text
            // returned by formatDate(null, true) is turned into a Calendar; otherwise null is
            // sent.
            String birthdayText = this.pendingBirthday;
            Calendar birthdayDate = null;
            if(birthdayText != null && !birthdayText.equals("") && !birthdayText.equals(formatDate(null, true))) {
               // The text is split as day/month/year. For example, "05/03/1990" gives day 5, month
               // index 2 (Calendar months count from 0) and year 1990.
               String[] parts = Rect.splitByChar(birthdayText, '/');
               birthdayDate = Calendar.getInstance();
               birthdayDate.set(Calendar.YEAR, Integer.parseInt(parts[2]));
               birthdayDate.set(Calendar.MONTH, Integer.parseInt(parts[1]) - 1);
               birthdayDate.set(Calendar.DAY_OF_MONTH, Integer.parseInt(parts[0]));
            }

            // Only the changed name, phone, location and birthday values are passed, and the other
            // arguments are null. The screen returns to the listener straight after the call,
            // without waiting for any reply.
            connection.modifyContact(this.contactId, null, this.pendingFirstName, this.pendingLastName, this.pendingPhone, this.pendingLocation, null, birthdayDate, null, null);
            this.listener.display();
         }
         return;
      }

      if(command == 3) {
         MessengerHub.getInstance().removeListener(this);
         this.listener.display();
      }

   }

   /**
    * Formats a date as a two-digit day, a two-digit month and the full year, separated by slashes;
    * e.g. 5 March 1990 gives "05/03/1990". A null date gives the DefaultDateFormat message text
    * when useDefault is set and "" otherwise.
    */
   public static String formatDate(Calendar date, boolean useDefault) {
      String text = "";
      if(date != null) {
         String day = padTwo(date.get(Calendar.DAY_OF_MONTH));
         String month = padTwo(date.get(Calendar.MONTH) + 1);
         String year = String.valueOf(date.get(Calendar.YEAR));
         return (new StringBuffer()).append(day).append("/").append(month).append("/").append(year).toString();
      } else {
         if(useDefault) {
            text = Messages.getMessageText("DefaultDateFormat");
         }

         return text;
      }
   }

   /**
    * Left-pads a number to two digits, e.g. 7 gives "07"; values with two or more digits are
    * returned unchanged.
    */
   private static String padTwo(int value) {
      String text;
      if((text = String.valueOf(value)).length() < 2) {
         text = (new StringBuffer()).append("0").append(text).toString();
      }

      return text;
   }

   public final void onChatMessage(byte type, String text, boolean incoming, boolean silent) {}

   /**
    * Opens a TextInputScreen for whichever of the five fields was activated, bound to that field
    * and reporting back to this screen, then makes its text box the current screen. Each field
    * gets its own title and its own numeric arguments.
    */
   public final void handleItem(UiComponent item) {
      TextInputScreen inputScreen = null;
      AppState state = ItMobile.getCanvas();
      Messages.getMessageText("DisplayName");
      if(item == this.firstNameField) {
         inputScreen = new TextInputScreen(Messages.getMessageText("FirstName"), (InputField)item, 0, 40, state, this, null);
      } else if(item == this.lastNameField) {
         inputScreen = new TextInputScreen(Messages.getMessageText("LastName"), (InputField)item, 0, 40, state, this, null);
      } else if(item == this.phoneField) {
         inputScreen = new TextInputScreen(Messages.getMessageText("Phone"), (InputField)item, 0, 40, state, this, null);
      } else if(item == this.locationField) {
         inputScreen = new TextInputScreen(Messages.getMessageText("Location"), (InputField)item, 0, 256, state, this, null);
      } else if(item == this.birthdayField) {
         inputScreen = new TextInputScreen(Messages.getMessageText("Birthday"), (InputField)item, 0, 129, state, this, null);
      }

      ItMobile.getInstance().setScreen(inputScreen.getTextBox());
   }

   /**
    * Fills the fields with the received details, turning nulls into "". The originals are replaced
    * so later change detection compares against server values, and the birthday original becomes
    * the formatted text, which matches what the field shows. Details of another contact are
    * ignored.
    */
   public final void onContactInfo(String contactId, String firstName, String lastName, String location, Calendar birthday, String phone, String email, String info, String url, boolean showBadge) {
      if(!this.contactId.equals(contactId)) {
         return;
      }

      if(firstName == null) {
         this.firstNameField.setText("");
      } else {
         this.firstNameField.setText(firstName);
      }

      if(lastName == null) {
         this.lastNameField.setText("");
      } else {
         this.lastNameField.setText(lastName);
      }

      if(phone == null) {
         this.phoneField.setText("");
      } else {
         this.phoneField.setText(phone);
      }

      if(location == null) {
         this.locationField.setText("");
      } else {
         this.locationField.setText(location);
      }

      // A missing birthday shows the DefaultDateFormat text, which onMessage recognizes later and
      // does not try to parse.
      this.birthdayField.setText(formatDate(birthday, true));
      // Field listeners are set only once details arrive; the constructor sets none.
      this.firstNameField.setListener(this);
      this.lastNameField.setListener(this);
      this.phoneField.setListener(this);
      this.locationField.setListener(this);
      this.birthdayField.setListener(this);
      // The originals keep nulls while the fields show "", and onMessage's null-and-empty rule
      // treats that pair as unchanged.
      this.originalFirstName = firstName;
      this.originalLastName = lastName;
      this.originalPhone = phone;
      this.originalLocation = location;
      this.originalBirthday = formatDate(birthday, true);
   }

   public final void onResult(InputField field, boolean changed) {}

   public final void onNotice(byte type, String title, String text, boolean silent) {}

   public final void onContactPicture(Buddy buddy) {}

   public final void onPresence(String contactId, String text) {}

   public final void onNickChanged(String contactId, String nick) {}

   public final void onAvatar(byte[] data) {}

   public final void setStatus(byte status) {}

   public final void onStatusText(String text) {}

   public final void clearAll() {}

   public final void onNewMail(String contactId) {}

   public final void onIdle(String contactId) {}

   public final void onCallState(String contactId, String state, String text) {}

   public final void onMailHeader(String contactId, String name, String text, Calendar date, boolean flag, int value, boolean other, String first, String second, String third) {}

   public final void onMailBody(String groupId, String name, boolean added) {}

   public final void onMailRecipients(String sessionId, boolean active, boolean owner, String[] members) {}

   public final void onBlock(String contactId) {}

   /**
    * Repaints the canvas and changes no state.
    */
   public final void refreshView() {
      this.display.repaint();
   }

   public final void onTopic(String roomId, String topic) {}

   public final void getSelectedContact() {}

   public final void onRoomEvent(String roomId, String first, String second, String third, String fourth, String fifth, boolean flag) {}

   public final void isReady() {}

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

   public final void onLeave(String roomId) {}

   public final void onRename(String oldName, String newName) {}

   public final void onInvite(String roomId) {}

   public final void handleCommand(byte state) {}

   /**
    * Always returns false.
    */
   public final boolean isConnected() {
      return false;
   }

   public final void onConnect() {}
}
