/*
 * Runs the mail side of the client: it lists the mails of one folder, opens a mail, composes,
 * replies to and forwards mails, moves mails between folders and keeps an address book of
 * contacts. User choices arrive as command bytes through onMessage and as picks through the
 * onResult overloads, while server answers arrive through the listener callbacks further down.
 * Both paths share the widget, uid and folder tables, currentFolder, selectedMailId and the
 * currentState/previousState pair, which setState keeps and isState reads to decide which view a
 * callback may touch. Folder lookups need the tables initForms makes, so show or the first
 * onMailFolder must have run.
 */
package ini.gui;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

import unnamed.AppState;
import unnamed.Buddy;
import unnamed.ChatRoom;
import unnamed.ChatView;
import unnamed.Color;
import unnamed.FileEntry;
import unnamed.IconButton;
import unnamed.Slot;
import unnamed.ImageCache;
import unnamed.IndexListener;
import unnamed.InputField;
import unnamed.ItemHandler;
import unnamed.ListItem;
import unnamed.ListMenu;
import unnamed.ListPanel;
import unnamed.MailFolder;
import unnamed.MessageBubble;
import unnamed.MessageListener;
import unnamed.RosterListener;
import unnamed.MessageRow;
import unnamed.Messages;
import unnamed.MessengerHub;
import unnamed.NotificationPopup;
import unnamed.NotificationQueue;
import unnamed.PlatformInfo;
import unnamed.HubListener;
import unnamed.RecordStorage;
import unnamed.Rect;
import unnamed.ResultListener;
import unnamed.RowItem;
import unnamed.MenuItem;
import unnamed.ScrollList;
import unnamed.SelectableItem;
import unnamed.SelectionListener;
import unnamed.ServerConfig;
import unnamed.SoundPlayer;
import unnamed.SpacerItem;
import unnamed.StateHolder;
import unnamed.MailListener;
import unnamed.TagItem;
import unnamed.TextArea;
import unnamed.IconTextRow;
import unnamed.TextRenderer;
import unnamed.UiComponent;
import unnamed.Validators;

/**
 * Implements the hub, notification, menu and widget listener interfaces, so every event of this
 * screen arrives as a call on this one object.
 */
public final class MailScreen implements MessageListener, ResultListener, MailListener, ItemHandler, SelectionListener, IndexListener, HubListener,
        RosterListener, ListListener, ProfileListener, AlertListener, ResultCallback {
    /**
     * Compose modes. The chosen one lives in composeMode, is saved as a draft's label by saveDraft
     * and is read back from that label when openCompose edits a draft; sendMail and the body and
     * recipient callbacks test it to decide what to fill.
     */
    private static String modeNew = "NEW";
    private static String modeReply = "REPLY";
    private static String modeReplyAll = "REPLYALL";
    private static String modeForward = "FORWARD";
    /**
     * Screen states held in currentState and previousState. isState compares with them, but while
     * ItMobile's displayMode is not CONNECTED only stateNone matches, so view-gated callbacks then
     * leave this screen alone.
     */
    private static byte stateNone = -1;
    private static byte stateOpenMail = 1;
    public static byte stateCompose = 2;
    public static byte stateList = 3;
    private static byte stateFolders = 4;
    private static byte stateContacts = 5;
    private static byte stateNewContact = 6;
    private static byte stateModifyContact = 7;
    /**
     * The file browser and camera states are the two picker states: wasState and display() look at
     * previousState while one of them is current to learn which view to restore.
     */
    public static byte stateFileBrowser = 8;
    private static byte stateCamera = 9;
    private static byte stateContactInfo = 10;
    public static byte stateDownloadDirectory = 11;
    /**
     * The byte passed to showMailList and createMailItem picks the row style. 0 always adds a
     * checkbox. rowsKeepChecks (2) keeps checkboxes only while multiSelect is already on. Any
     * other value removes them.
     */
    private static byte rowsChecked = 0;
    public static byte rowsPlain = 1;
    private static byte rowsKeepChecks = 2;
    public static byte folderKindNone = 0;
    /**
     * Folder kind given to RecordStorage for mails waiting to be sent; sendMail stores its copy
     * with it, and showMailList and onDisconnect load the outbox with it.
     */
    private static byte outboxStatus = 1;
    /**
     * Recipient field kinds: recipientField and recipientValues map 1 to the Cc pair and 2 to the
     * Bcc pair, and any other value, 0 included, to the To pair.
     */
    private static byte fieldKindDefault = 0;
    private static byte fieldKindCc = 1;
    private static byte fieldKindBcc = 2;
    /**
     * Size cap of 2,097,152 bytes (2 MiB) for attachments downloaded, picked from files or
     * captured; every check rejects only sizes above it, so a file of exactly this size passes.
     */
    private static int MAX_ATTACHMENT_SIZE = 2097152;
    /**
     * Colour given to each setSeparator call on the compose form.
     */
    private static int colorHighlight = 0x5994C4;
    private static int colorWhite = 0xFFFFFF;
    /**
     * Body chunk sizes asked of getMailMessage: with free heap under MEMORY_THRESHOLD (307,200
     * bytes) 5,120 is used, otherwise 10,240. For example 200,000 free bytes gives 5,120 and
     * 400,000 gives 10,240.
     */
    private static int SMALL_BUFFER = 0x1400;
    private static int LARGE_BUFFER = 0x2800;
    private static int MEMORY_THRESHOLD = 0x4B000;
    /**
     * One ListMenu per view, all with this screen as listener, so every entry comes back to
     * onMessage as the command byte it was created with; display.menu selects which one is live.
     */
    private ListMenu mainMenu;
    private ListMenu selectionMenu;
    private ListMenu attachmentMenu;
    private ListMenu composeMenu;
    private ListMenu insertMenu;
    private ListMenu folderMenu;
    private ListMenu moveMenu;
    private ListMenu contactMenu;
    private ListMenu contactFilterMenu;
    private ListMenu addContactMenu;
    private ListMenu modifyContactMenu;
    /**
     * Positions returned by addItem, used only to show or hide single entries; the command an
     * entry fires is the byte passed beside it, not this value.
     */
    private int cancelAutoSubCmd;
    private int newMailCmd;
    private int replyCmd;
    private int replyAllCmd;
    private int forwardCmd;
    private int removeCmd;
    private int moveCmd;
    private int junkCmd;
    private int notJunkCmd;
    private int selectCmd;
    private int foldersCmd;
    private int refreshContactsCmd;
    private int addBookCmd;
    private int goToMsgCmd;
    private int goToMsgCmdAlt;
    private int goToMsgCmdAlt2;
    private int downloadNewVersionCmd;
    private int disconnectCmd;
    private int junkCmdAlt;
    private int notJunkCmdAlt;
    private int goToMsgCmdSelection;
    private int goToMsgCmdSelectionAlt;
    private int goToMsgCmdSelectionAlt2;
    private int downloadMailCmd;
    private int downloadAttachmentsCmd;
    private int cancelTransfersCmd;
    private int addToBookCmd;
    private int sendCmd;
    private int goToMsgCmdAttach;
    private int goToMsgCmdAttachAlt;
    private int goToMsgCmdAttachAlt2;
    private int addCcBccCmd;
    private int goToMsgCmdCompose;
    private int goToMsgCmdComposeAlt;
    private int goToMsgCmdComposeAlt2;
    private int goToMsgCmdFilter;
    private int goToMsgCmdFilterAlt;
    private int goToMsgCmdFilterAlt2;
    private int viewEditContactCmd;
    private int removeContactCmd;
    private int sendContactCmd;
    private int viewInfoCmd;
    private int goToMsgCmdContact;
    private int goToMsgCmdContactAlt;
    private int goToMsgCmdContactAlt2;
    /**
     * Canvas shared with the other screens; beginUpdate and endUpdate bracket each change, and its
     * menu field picks the active ListMenu.
     */
    private AppState display;
    /**
     * mainForm hosts the mail list and the address book; secondaryForm hosts the folder picker,
     * the open mail, the compose form and the contact forms.
     */
    private MenuItem mainForm;
    private MenuItem secondaryForm;
    private ListPanel mailList;
    private ListPanel folderList;
    private ListPanel contactList;
    /**
     * Form of the open mail: item 0 is a spacer, item 1 the header popup and item 2 the body
     * TextArea, which the body, recipient and attachment callbacks edit in place.
     */
    private ScrollList mailView;
    /**
     * Compose form. Rows start as spacer, To field, To button and subject at 0-3; showCcBcc pushes
     * the subject to 7 and attachment rows follow it. It is kept while a picker is open so
     * openCompose can restore it, and sendMail drops it after a send.
     */
    private ScrollList composeForm;
    private Image logoImage = null;
    /**
     * Widget-to-mail and uid-to-widget tables for the shown rows; showMailList, onMailAdded and
     * detachMail keep them in step, and a mail's path serves as its uid.
     */
    private Hashtable mailItemsByWidget;
    /**
     * Contact nickname, the title each contact row carries, mapped to the lowercased getNote text,
     * or getFirstName when the note is empty; the recipient pickers write these values into the
     * address fields.
     */
    private Hashtable lowercaseAddresses;
    private Hashtable mailByUid;
    /**
     * Folder row to MailFolder and back. folderById and findFolderByType search folderByWidget, so
     * a folder is known here only once onFolderAdded has given it a row.
     */
    private Hashtable folderByWidget;
    private Hashtable widgetByFolder;
    /**
     * Contact rows by nickname and contacts by row, both filled by loadContacts and fillContacts
     * and trimmed by onItemRemoved.
     */
    private Hashtable contactWidgetByKey;
    private Hashtable contactByWidget;
    /**
     * Text of the bubble an empty server folder shows; sync failures and checkFolderEmpty
     * overwrite it so a list built later shows the reason.
     */
    private String loadingText = Messages.getMessageText("LoadingMails");
    private String toLabel = Messages.getMessageText("To");
    private String ccLabel = Messages.getMessageText("Cc");
    private String bccLabel = Messages.getMessageText("Bcc");
    private String subjectLabel = Messages.getMessageText("Subject");
    private String fileLabel = Messages.getMessageText("File");
    /**
     * Path of the mail last opened through getMail. Body, recipient and attachment callbacks
     * compare their uid with it to decide whether the shown view must change.
     */
    private String selectedMailId;
    /**
     * Nickname of the contact in the modify form; onContactInfo fills the form only for this id
     * and command 31 sends it with the changes.
     */
    private String editingContactId = "";
    /**
     * False until initForms has built the forms and folder tables; resetState and disposeLists
     * clear it so the next show or folder callback rebuilds them.
     */
    private boolean initialized = false;
    /**
     * False when the inbox was found while another screen had the display; refresh then marks that
     * folder dirty and rebuilds the list.
     */
    private boolean folderConnected = true;
    /**
     * True until the first folder arrives; while it holds, updateMenu hides the mail and folder
     * commands and the left soft key.
     */
    private boolean folderSyncPending = true;
    private short currentState = (short) stateList;
    public short previousState = (short) stateList;
    private int screenWidth;
    /**
     * Directory chosen in the download picker, set by onData and read by downloadAttachments as
     * the prefix of each target path; display() sets it back to null after each download run.
     */
    private String attachmentDirectory = null;
    private boolean saveSentCopy = true;
    /**
     * Set by onEvent when the directory picker is dismissed, so display() reopens the mail.
     */
    private boolean directoryPickCancelled = false;
    /**
     * Last chunk size chosen for a getMailMessage request; each requester recomputes it from free
     * heap just before use.
     */
    private long bufferSize;
    /**
     * Id of the listed folder, compared with each MailFolder's parentId; null until the first
     * inbox arrives in onMailFolder.
     */
    public String currentFolder;
    /**
     * MailFolders at the positions onFolderAdded received them, read by showFolderPicker to lay
     * out the picker.
     */
    private Vector folders = null;
    /**
     * Uids whose body came back truncated after the rest was asked for; clearTruncatedMails drops
     * the bodies and flags of these mails when the view is left.
     */
    private Vector openedMailIds = null;
    /**
     * True while mail rows carry checkboxes; createMailItem updates it as rows are built, and it
     * decides between selectionMenu and mainMenu.
     */
    private boolean multiSelect = false;
    /**
     * True when the folder picker chooses a move target, false when it chooses the folder to open.
     */
    private boolean folderSelectMode = false;
    /**
     * Address book filter; command 32 opens an editor on it and onResult(InputField, boolean)
     * filters by its text.
     */
    private InputField searchFilter;
    private IconButton toButton;
    private IconButton ccButton;
    private IconButton bccButton;
    /**
     * Per-field recipient memory. Element 0 is a flag, "1" once the field was typed by hand and ""
     * otherwise; elements from 1 on are the addresses used to tick contacts when the picker opens
     * again.
     */
    private Vector toValues = null;
    private Vector ccValues = null;
    private Vector bccValues = null;
    /**
     * Contacts snapshot from findMatching("") taken by loadContacts; null before, and fillContacts
     * inserts rows only for contacts missing from it.
     */
    private Vector contacts = null;
    /**
     * Recipient field the address book picker was last opened for; applyRecipients writes the
     * picked addresses there.
     */
    private byte currentRecipientKind = 0;
    /**
     * Set once loadContacts has run; onItemAdded clears it outside the address book so the next
     * visit reloads.
     */
    private boolean contactsLoaded = false;
    /**
     * Checkbox state of the contact rows, the counterpart of multiSelect for the address book.
     */
    private boolean contactMultiSelect = false;
    private InputField toField;
    private InputField ccField;
    private InputField bccField;
    private InputField subjectField;
    private TextArea bodyField;
    /**
     * Mode of the form being composed, or "" outside compose.
     */
    private String composeMode;
    /**
     * True once the Cc and Bcc rows are in the compose form; sendMail reads those fields only
     * while it holds, and the row math in updateAttachmentRow depends on it.
     */
    private boolean addressFieldsVisible;
    /**
     * Mail the compose form or mail view was opened for, null for a new mail; restores and returns
     * from the contact forms reuse it.
     */
    private FileEntry currentMail;
    private boolean editingDraft;
    /**
     * The one attachment of the mail being composed: pendingAttachmentData holds name and bytes
     * from the camera, pendingAttachmentInfo the display name and file URL of a picked file. Each
     * setter clears the other, and attachFile prefers the file.
     */
    private Object[] pendingAttachmentData = null;
    private String[] pendingAttachmentInfo = null;
    /**
     * Compose geometry set by openCompose and layoutFields: the field width is the screen width
     * minus the contact button, and the indent is half of height minus width.
     */
    private int fieldWidth;
    private int fieldIndent;
    private int fieldIndentRight;
    /**
     * Path of the draft opened for editing; saveDraft and sendMail reuse that draft's entry only
     * while it matches the highlighted row, and both clear it.
     */
    private String editedDraftId = "";
    /**
     * True while the open mail is shown, so leaving the add-contact form returns to the mail
     * instead of the address book.
     */
    private boolean viewingMail = false;

    /**
     * display is read first because resetState takes the screen width from it, and the menus exist
     * before any view. The three contact buttons share this screen as listener, and the last three
     * calls register it with the hub and the notification queue, after which callbacks may arrive.
     */
    public MailScreen() {
        display = ItMobile.getCanvas();
        resetState();
        createMenus();
        NotificationPopup.setLabels(Messages.getMessageText("From") + ": ", toLabel + ": ", ccLabel + ": ", subjectLabel + ": ",
                Messages.getMessageText("Date") + ": ", fileLabel + ": ");
        searchFilter = new InputField("", 0, 1, this);
        toButton = new IconButton("", ImageCache.loadImage("/nowlmcontact_icon.png"), 1, false, false);
        toButton.setListener(this);
        ccButton = new IconButton("", ImageCache.loadImage("/nowlmcontact_icon.png"), 1, false, false);
        ccButton.setListener(this);
        bccButton = new IconButton("", ImageCache.loadImage("/nowlmcontact_icon.png"), 1, false, false);
        bccButton.setListener(this);
        MessengerHub.getInstance().addListener((HubListener) this);
        MessengerHub.getInstance().addWatcher((MailListener) this);
        NotificationQueue.instance.addListener(this);
    }

    /**
     * Passed to each sendMailMessage call.
     */
    public final void setSaveSentCopy(boolean flag) {
        saveSentCopy = flag;
    }

    /**
     * Puts the session fields back to start values while keeping menus and widgets; each recipient
     * vector is left holding only its "" flag slot, which selectRecipients and applyRecipients
     * expect at index 0. initialized turns false, so the next show rebuilds the forms.
     */
    public final void resetState() {
        folderConnected = true;
        initialized = false;
        currentFolder = null;
        selectedMailId = "";
        editingContactId = "";
        currentState = (short) stateList;
        previousState = (short) stateList;
        screenWidth = display.getWidth();
        loadingText = Messages.getMessageText("LoadingMails");
        folderSyncPending = true;
        folders = new Vector();
        openedMailIds = new Vector();
        multiSelect = false;
        folderSelectMode = false;
        toValues = new Vector();
        toValues.addElement("");
        ccValues = new Vector();
        ccValues.addElement("");
        bccValues = new Vector();
        bccValues.addElement("");
        contacts = null;
        currentRecipientKind = 0;
        contactsLoaded = false;
        contactMultiSelect = false;
        composeMode = "";
        addressFieldsVisible = false;
        currentMail = null;
        editingDraft = false;
    }

    /**
     * Drops the mail and folder lists and empties the folder tables and the uid table, leaving the
     * widget-to-mail table and the address book as they are; initialized turns false so the forms
     * are rebuilt.
     */
    public final void disposeLists() {
        initialized = false;
        folderConnected = true;
        if (mailList != null) {
            mailList.clear();
            mailList = null;
        }
        if (folderList != null) {
            folderList.clear();
            folderList = null;
        }
        if (widgetByFolder != null) {
            widgetByFolder.clear();
        }
        if (mailByUid != null) {
            mailByUid.clear();
        }
        if (folderByWidget != null) {
            folderByWidget.clear();
        }
    }

    /**
     * Does nothing before initForms has made mainForm.
     */
    public final void setHeaderIcon(Slot iconframe, String s) {
        if (mainForm != null) {
            mainForm.icon = iconframe;
            mainForm.setSubtitle(s);
        }
    }

    public final boolean hasCurrentFolder() {
        if (currentFolder != null) {
            return true;
        }
        return false;
    }

    /**
     * Reports the current view. While displayMode is anything but CONNECTED, as after commands 15,
     * 16, 17 and 27 hand the display elsewhere, only stateNone matches, so isState(stateList) is
     * then false even if the list was last shown.
     */
    public final boolean isState(short state) {
        if (ItMobile.getInstance().displayMode != ConnectionState.CONNECTED) {
            if (state == stateNone) {
                return true;
            }
            return false;
        }
        if (state == currentState) {
            return true;
        }
        return false;
    }

    /**
     * Builds the two forms and the folder tables and registers the drafts and outbox folders with
     * the hub. logoImage keeps mainForm's marker image so showMailList can put it back after the
     * address book swaps in its own.
     */
    private void initForms() {
        secondaryForm = new MenuItem(true);
        secondaryForm.listener = this;
        ItMobile.applyMailTheme(secondaryForm);
        mainForm = new MenuItem();
        mainForm.listener = this;
        ItMobile.applyMailTheme(mainForm);
        logoImage = mainForm.markerImage;
        folderByWidget = new Hashtable();
        widgetByFolder = new Hashtable();
        // folderDisplayName with an empty type falls through to the id checks, giving the Outbox
        // and Drafts labels, used here as both the type and the name.
        String s = folderDisplayName("", MailFolder.SPECIAL_ID_TWO);
        MessengerHub.getInstance().putFolder(null, MailFolder.SPECIAL_ID_TWO, s, s);
        String s1 = folderDisplayName("", MailFolder.SPECIAL_ID_THREE);
        MessengerHub.getInstance().putFolder(null, MailFolder.SPECIAL_ID_THREE, s1, s1);
        // Set last: another thread seeing it may use the forms at once.
        initialized = true;
    }

    /**
     * Rebuilds the list of the current folder from scratch with the given checkbox mode. Drafts
     * and outbox come from RecordStorage, other folders from the hub's cache, and every row goes
     * into both tables before being appended. An empty folder gets a bubble instead:
     * "MailFolderEmpty" for the local folders, loadingText for server folders.
     */
    private void showMailList(byte mode) {
        if (mailList != null) {
            mailList.clear();
            mailList = null;
        }
        // Asks for a collection after releasing the old rows and before allocating a new set.
        System.gc();
        ScrollList scrolllist = new ScrollList(null, false, false, (byte) 1, false, false);
        mailList = new ListPanel(null, null, true, false);
        mailList.setListener(this);
        mailList.addItem("", "", false);
        Vector vector;
        if (currentFolder != null && currentFolder.equals(MailFolder.SPECIAL_ID_THREE)) {
            vector = RecordStorage.loadMails(MessengerHub.getInstance().getUserName(), (byte) 0, MailFolder.SPECIAL_ID_THREE);
        } else if (currentFolder != null && currentFolder.equals(MailFolder.SPECIAL_ID_TWO)) {
            vector = RecordStorage.loadMails(MessengerHub.getInstance().getUserName(), outboxStatus, MailFolder.SPECIAL_ID_TWO);
        } else {
            vector = MessengerHub.getInstance().getMails(currentFolder);
        }
        mailItemsByWidget = new Hashtable();
        mailByUid = new Hashtable();
        if (vector != null) {
            for (int i = 0; i < vector.size(); i++) {
                FileEntry mailitem = (FileEntry) vector.elementAt(i);
                // true forces a new row; the mode decides the checkboxes and also resets
                // multiSelect as each row is built.
                ChatView chatview = createMailItem(mailitem, true, mode);
                chatview.setFocused(false);
                mailItemsByWidget.put(chatview, mailitem);
                mailByUid.put(mailitem.path, chatview);
                mailList.appendRow("", chatview);
            }
        }
        // With rows, the list is selected and wrapped in the scroll list. Otherwise a spacer and a
        // bubble take its place, which onMailAdded and the failure handlers later detect by item 0
        // not being a ListPanel.
        if (mailItemsByWidget.size() != 0) {
            mailList.selectCurrent();
            scrolllist.addItem(mailList, true, true, 0, 0);
            scrolllist.normalizeSelection();
        } else {
            scrolllist.addItem(new SpacerItem(), true, false, 0, 0);
            Vector vector1 = new Vector();
            if (isDraftOrOutbox(currentFolder)) {
                vector1.addElement(Messages.getMessageText("MailFolderEmpty"));
            } else {
                vector1.addElement(loadingText);
            }
            scrolllist.addItem(new MessageBubble(null, vector1, new Color(0, 0, 0), new Color(255, 255, 255), new Color(255, 255, 255),
                    new Color(255, 255, 255)), true, true, 0, 0);
            multiSelect = false;
            // Menu updates are skipped whenever StateHolder's current value is 18, here and in the
            // other callers of updateMenu that test it.
            if (StateHolder.getInstance().current != 18) {
                updateMenu();
            }
        }
        mainForm.setChild(scrolllist);
        mainForm.markerImage = logoImage;
        // A missing stored state falls back to 0 for the status icon; a stored value that is not a
        // byte number throws NumberFormatException.
        String s = RecordStorage.getState();
        mainForm.icon = ImageCache.frameForStatus(s != null ? Byte.parseByte(s) : (byte) 0);
        mainForm.secondaryIcon = null;
        // The subtitle prefers the hub's display name and falls back to the username of session 0.
        if (MessengerHub.getInstance().getDisplayName() != null) {
            mainForm.setSubtitle(MessengerHub.getInstance().getDisplayName());
        } else {
            mainForm.setSubtitle(MessengerHub.getInstance().getSession((byte) 0).getUsername());
        }
        updateTitle();
    }

    /**
     * Finds a mail by uid through its row widget. When open is true it goes through getMail, which
     * also marks the mail read and may request its body.
     */
    private FileEntry findMailItem(String uid, boolean open) {
        ChatView chatview;
        if ((chatview = (ChatView) mailByUid.get(uid)) != null) {
            if (open) {
                return getMail(chatview, true);
            }
            return (FileEntry) mailItemsByWidget.get(chatview);
        }
        return null;
    }

    /**
     * Sets the title to the folder name. Drafts, outbox and Sent show just the name; other folders
     * add unpinned over total, pinned being set when getMail marks a mail read. Example: 5 cached
     * mails with 2 pinned give " (3/5)".
     */
    private void updateTitle() {
        if (isDraftOrOutbox(currentFolder)) {
            mainForm.setValue(currentFolderName());
            mainForm.setSuffix((String) null);
            return;
        }
        MailFolder mailfolder;
        if ((mailfolder = folderById(currentFolder)) != null && mailfolder.folderName.equals(MailFolder.SENT_FOLDER)) {
            mainForm.setValue(currentFolderName());
            mainForm.setSuffix((String) null);
            return;
        }
        int i = 0;
        int j = 0;
        Vector vector;
        if ((vector = MessengerHub.getInstance().getMails(currentFolder)) != null) {
            j = vector.size();
            for (int k = 0; k < j; k++) {
                if (!((FileEntry) vector.elementAt(k)).pinned) {
                    i++;
                }
            }
        }
        mainForm.setValue(currentFolderName());
        mainForm.setSuffix(" (" + String.valueOf(i) + "/" + String.valueOf(j) + ")");
    }

    /**
     * Shows the commands that fit the current list. Until the first folder arrives every mail and
     * folder entry and the left key are hidden. With rows, drafts and outbox allow only Remove
     * while server folders get reply, forward, move, select and the junk pair; with no rows
     * clearMenu hides them. Before the first list exists only the sync check acts.
     */
    private void updateMenu() {
        if (StateHolder.getInstance().current == 18) {
            return;
        }
        if (folderSyncPending) {
            mainMenu.hideItem(replyCmd);
            mainMenu.hideItem(replyAllCmd);
            mainMenu.hideItem(forwardCmd);
            mainMenu.hideItem(removeCmd);
            mainMenu.hideItem(moveCmd);
            mainMenu.hideItem(junkCmd);
            mainMenu.hideItem(notJunkCmd);
            mainMenu.hideItem(selectCmd);
            mainMenu.hideItem(newMailCmd);
            mainMenu.hideItem(foldersCmd);
            mainMenu.hideItem(refreshContactsCmd);
            mainMenu.hideItem(addBookCmd);
            mainMenu.leftItem = null;
        } else {
            mainMenu.showItem(newMailCmd);
            mainMenu.showItem(foldersCmd);
            mainMenu.showItem(refreshContactsCmd);
            mainMenu.showItem(addBookCmd);
        }
        if (mailItemsByWidget != null) {
            if (mailItemsByWidget.size() > 0) {
                if (isDraftOrOutbox(currentFolder)) {
                    mainMenu.hideItem(replyCmd);
                    mainMenu.hideItem(replyAllCmd);
                    mainMenu.hideItem(forwardCmd);
                    mainMenu.hideItem(moveCmd);
                    mainMenu.hideItem(selectCmd);
                    mainMenu.hideItem(notJunkCmd);
                    mainMenu.hideItem(junkCmd);
                    mainMenu.showItem(removeCmd);
                } else {
                    mainMenu.showItem(replyCmd);
                    mainMenu.showItem(replyAllCmd);
                    mainMenu.showItem(forwardCmd);
                    mainMenu.showItem(removeCmd);
                    mainMenu.showItem(moveCmd);
                    updateSelectionMenu();
                    mainMenu.showItem(selectCmd);
                }
                // Open fires command 1, which onMessage routes to onResult for the highlighted
                // row.
                mainMenu.leftItem = new ListItem(null, Messages.getMessageText("Open"), null, null, (byte) -1, (byte) 1);
                return;
            }
            clearMenu();
        }
    }

    /**
     * Hides the mail-specific entries and the left key, leaving new mail, folders and the fixed
     * entries.
     */
    private void clearMenu() {
        mainMenu.hideItem(replyCmd);
        mainMenu.hideItem(replyAllCmd);
        mainMenu.hideItem(forwardCmd);
        mainMenu.hideItem(removeCmd);
        mainMenu.hideItem(moveCmd);
        mainMenu.hideItem(junkCmd);
        mainMenu.hideItem(notJunkCmd);
        mainMenu.hideItem(selectCmd);
        mainMenu.leftItem = null;
    }

    // Hides the notification shortcuts, drops the go-to items of the four picker menus and restores
    // their default "Back" commands.
    private void clearGoToItems() {
        composeMenu.hideItem(goToMsgCmdCompose);
        composeMenu.hideItem(goToMsgCmdComposeAlt);
        composeMenu.hideItem(goToMsgCmdComposeAlt2);
        mainMenu.hideItem(goToMsgCmd);
        mainMenu.hideItem(goToMsgCmdAlt);
        mainMenu.hideItem(goToMsgCmdAlt2);
        selectionMenu.hideItem(goToMsgCmdSelection);
        selectionMenu.hideItem(goToMsgCmdSelectionAlt);
        selectionMenu.hideItem(goToMsgCmdSelectionAlt2);
        attachmentMenu.hideItem(goToMsgCmdAttach);
        attachmentMenu.hideItem(goToMsgCmdAttachAlt);
        attachmentMenu.hideItem(goToMsgCmdAttachAlt2);
        contactFilterMenu.hideItem(goToMsgCmdFilter);
        contactFilterMenu.hideItem(goToMsgCmdFilterAlt);
        contactFilterMenu.hideItem(goToMsgCmdFilterAlt2);
        contactMenu.hideItem(goToMsgCmdContact);
        contactMenu.hideItem(goToMsgCmdContactAlt);
        contactMenu.hideItem(goToMsgCmdContactAlt2);
        // The Back soft keys fire command 22, handled by the back chain in onMessage.
        folderMenu.rightItem = new ListItem(null, Messages.getMessageText("Back"), null, null, (byte) -1, (byte) 22);
        moveMenu.rightItem = new ListItem(null, Messages.getMessageText("Back"), null, null, (byte) -1, (byte) 22);
        addContactMenu.rightItem = new ListItem(null, Messages.getMessageText("Back"), null, null, (byte) -1, (byte) 22);
        modifyContactMenu.rightItem = new ListItem(null, Messages.getMessageText("Back"), null, null, (byte) -1, (byte) 22);
        // The go-to and Back items event 100 adds to these four go with the notification.
        folderMenu.removeAllItems();
        moveMenu.removeAllItems();
        addContactMenu.removeAllItems();
        modifyContactMenu.removeAllItems();
    }

    /**
     * Builds or refreshes one mail row. With flag false the row already shown for that uid is
     * reused and the tick of its old checkbox carried over, as onMailAdded asks for; with flag
     * true a new row is always made.
     */
    private ChatView createMailItem(FileEntry mailitem, boolean flag, byte mode) {
        ChatView chatview = null;
        if (!flag) {
            chatview = (ChatView) mailByUid.get(mailitem.path);
        }
        boolean flag1 = false;
        if (chatview != null) {
            if (chatview.getParent() != null) {
                flag1 = ((TagItem) chatview.getParent()).isChecked();
            }
        } else {
            chatview = new RowItem(true, 2, mainForm.alternateImage, mainForm.altImage);
        }
        // mode 0 forces checkboxes on. rowsKeepChecks keeps them only if multiSelect was already
        // on. Any other mode turns them off. multiSelect is updated to match as a side effect.
        if (mode != 0 && (mode != rowsKeepChecks || !multiSelect)) {
            multiSelect = false;
            chatview.setParent((UiComponent) null);
        } else {
            multiSelect = true;
            TagItem tagitem = new TagItem(null, 1, 20, TextRenderer.FONT_SMALL);
            tagitem.highlightColor = colorWhite;
            tagitem.setEnabled2(true);
            tagitem.setChecked(flag1);
            tagitem.setNeedsLayout(true); // FIRE ticks the row
            chatview.setParent(tagitem);
        }
        fillMailItem(chatview, mailitem);
        return chatview;
    }

    /**
     * Fills a mail row's two item vectors: first the read flag ("0" once pinned), contact icon,
     * date and name; then envelope icon, size and subject, with the "NoSubject" text for an empty
     * subject.
     */
    private void fillMailItem(ChatView chatview, FileEntry mailitem) {
        Vector vector = new Vector();
        vector.addElement(mailitem.pinned ? "0" : "1");
        Buddy buddy = null;
        String s1 = mailitem.group;
        MailFolder mailfolder;
        // The address behind the icon is the sender (group) in server folders, the owner in Sent,
        // and the To list (comment) in drafts and outbox. More than one address, split on ';',
        // gives a generic icon instead of a contact's.
        if (!(mailfolder = folderById(currentFolder)).parentId.equals(MailFolder.SPECIAL_ID_TWO)
                && !mailfolder.parentId.equals(MailFolder.SPECIAL_ID_THREE)) {
            if (mailfolder.folderName.equals(MailFolder.SENT_FOLDER)) {
                s1 = mailitem.owner;
            }
        } else {
            s1 = mailitem.comment;
        }
        Slot iconframe;
        if (s1 != null) {
            if (Rect.splitByChar(s1, ';').length != 1) {
                iconframe = new Slot(ImageCache.statusPalette, 9);
            } else {
                buddy = MessengerHub.getInstance().getSession((byte) 0).findByAlias(s1.toLowerCase());
                iconframe = ImageCache.frameForContact(buddy);
            }
        } else {
            iconframe = ImageCache.frameForContact(buddy);
        }
        vector.addElement(iconframe);
        vector.addElement(mailitem.getDateLabel());
        // The name shown is the owner, else the sender; stored mails (dirty set) show their To
        // list, and Deleted Items shows the sender resolved through the address book.
        String s;
        if ((s = mailitem.owner != null ? mailitem.owner : "").equals("")) {
            s = mailitem.group != null ? mailitem.group : "";
        }
        if (mailitem.dirty) {
            s = mailitem.comment != null ? mailitem.comment : "";
        }
        if (folderById(currentFolder).folderName.equals(MailFolder.DELETED_FOLDER)) {
            s = mailitem.group != null ? resolveContactName(mailitem.group) : "";
        }
        vector.addElement(s);
        chatview.addItems(vector);
        Vector vector1 = new Vector();
        // The envelope icon depends on two flags: pinned picks the read or unread pair, and
        // modified picks the "att" variant of that pair.
        if (mailitem.pinned) {
            if (mailitem.modified) {
                vector1.addElement(ImageCache.loadImage("/readmailatt_icon.png"));
            } else {
                vector1.addElement(ImageCache.loadImage("/readmail_icon.png"));
            }
        } else if (mailitem.modified) {
            vector1.addElement(ImageCache.loadImage("/unreadmailatt_icon.png"));
        } else {
            vector1.addElement(ImageCache.loadImage("/unreadmail_icon.png"));
        }
        vector1.addElement(mailitem.getSizeLabel());
        vector1.addElement(mailitem.type != null && !mailitem.type.equals("") ? mailitem.type : Messages.getMessageText("NoSubject"));
        chatview.setItems(vector1);
    }

    /**
     * Builds every menu once; each entry's byte is the command onMessage receives, and the stored
     * positions let later code show or hide entries. Each menu carries three go-to entries, alike
     * but for the icon, which start hidden.
     */
    private void createMenus() {
        mainMenu = new ListMenu(this);
        new Slot(ImageCache.shortcutsPalette, 0);
        newMailCmd = mainMenu.addItem(null, Messages.getMessageText("NewMail"), new Slot(ImageCache.mailPalette, 0), (byte) 9);
        new Slot(ImageCache.shortcutsPalette, 2);
        replyCmd = mainMenu.addItem(null, Messages.getMessageText("Reply"), new Slot(ImageCache.mailPalette, 9), (byte) 2);
        new Slot(ImageCache.shortcutsPalette, 3);
        replyAllCmd = mainMenu.addItem(null, Messages.getMessageText("ReplyAll"), new Slot(ImageCache.mailPalette, 8), (byte) 3);
        new Slot(ImageCache.shortcutsPalette, 4);
        forwardCmd = mainMenu.addItem(null, Messages.getMessageText("Forward"), new Slot(ImageCache.mailPalette, 10), (byte) 4);
        removeCmd = mainMenu.addItem(null, Messages.getMessageText("Remove"), new Slot(ImageCache.commonIconPalette, 13), (byte) 6);
        moveCmd = mainMenu.addItem(null, Messages.getMessageText("Move"), new Slot(ImageCache.mailPalette, 1), (byte) 10);
        junkCmd = mainMenu.addItem(null, Messages.getMessageText("Junk"), new Slot(ImageCache.mailPalette, 15), (byte) 36);
        notJunkCmd = mainMenu.addItem(null, Messages.getMessageText("NotJunk"), new Slot(ImageCache.mailPalette, 16), (byte) 37);
        selectCmd = mainMenu.addItem(null, Messages.getMessageText("Select"), new Slot(ImageCache.mailPalette, 2), (byte) 11);
        foldersCmd = mainMenu.addItem(null, Messages.getMessageText("Folders"), new Slot(ImageCache.mailPalette, 3), (byte) 12);
        refreshContactsCmd = mainMenu.addItem(null, Messages.getMessageText("RefreshContacts"), new Slot(ImageCache.commonIconPalette, 6), (byte) 19);
        addBookCmd = mainMenu.addItem(null, Messages.getMessageText("AddBook"), new Slot(ImageCache.mailPalette, 4), (byte) 13);
        new Slot(ImageCache.shortcutsPalette, 9);
        goToMsgCmd = mainMenu.addItem(null, Messages.getMessageText("GoToMsg"), new Slot(ImageCache.mailPalette, 5), (byte) 14);
        new Slot(ImageCache.shortcutsPalette, 9);
        goToMsgCmdAlt = mainMenu.addItem(null, Messages.getMessageText("GoToMsg"), new Slot(ImageCache.mailPalette, 11), (byte) 14);
        new Slot(ImageCache.shortcutsPalette, 9);
        goToMsgCmdAlt2 = mainMenu.addItem(null, Messages.getMessageText("GoToMsg"), new Slot(ImageCache.commonIconPalette, 18), (byte) 14);
        mainMenu.addItem(null, Messages.getMessageText("Config"), new Slot(ImageCache.commonIconPalette, 0), (byte) 15);
        new Slot(ImageCache.shortcutsPalette, 10);
        mainMenu.addItem(null, Messages.getMessageText("Services"), new Slot(ImageCache.commonIconPalette, 1), (byte) 16);
        cancelAutoSubCmd = mainMenu.addItem(null, Messages.getMessageText("CancelAutoSuscription"), new Slot(ImageCache.commonIconPalette, 24), (byte) 41);
        downloadNewVersionCmd = mainMenu.addItem(null, Messages.getMessageText("DownloadNewVersion"), new Slot(ImageCache.commonIconPalette, 19), (byte) 38);
        disconnectCmd = mainMenu.addItem(null, Messages.getMessageText("Disconnect"), new Slot(ImageCache.commonIconPalette, 3), (byte) 17);
        mainMenu.addItem(null, Messages.getMessageText("Exit"), new Slot(ImageCache.commonIconPalette, 2), (byte) 18);
        mainMenu.leftItem = new ListItem(null, Messages.getMessageText("Open"), null, null, (byte) -1, (byte) 1);
        mainMenu.hideItem(junkCmd);
        mainMenu.hideItem(notJunkCmd);
        mainMenu.hideItem(goToMsgCmd);
        mainMenu.hideItem(goToMsgCmdAlt);
        mainMenu.hideItem(goToMsgCmdAlt2);
        mainMenu.hideItem(downloadNewVersionCmd);
        mainMenu.hideItem(disconnectCmd);
        mainMenu.hideItem(cancelAutoSubCmd);
        // The cancel auto-subscription entry shows only when RecordStorage reports exactly "true";
        // onCallState, onFileEvent and onIdle change it later.
        String sel = RecordStorage.getAutoSuscription();
        if (sel.equals("true")) {
            mainMenu.showItem(cancelAutoSubCmd);
        }
        // Menu shown while several mails are checked.
        selectionMenu = new ListMenu(this);
        selectionMenu.addItem(null, Messages.getMessageText("Move"), new Slot(ImageCache.mailPalette, 1), (byte) 10);
        junkCmdAlt = selectionMenu.addItem(null, Messages.getMessageText("Junk"), new Slot(ImageCache.mailPalette, 15), (byte) 36);
        notJunkCmdAlt = selectionMenu.addItem(null, Messages.getMessageText("NotJunk"), new Slot(ImageCache.mailPalette, 16), (byte) 37);
        new Slot(ImageCache.shortcutsPalette, 9);
        goToMsgCmdSelection = selectionMenu.addItem(null, Messages.getMessageText("GoToMsg"), new Slot(ImageCache.mailPalette, 5), (byte) 14);
        new Slot(ImageCache.shortcutsPalette, 9);
        goToMsgCmdSelectionAlt = selectionMenu.addItem(null, Messages.getMessageText("GoToMsg"), new Slot(ImageCache.mailPalette, 11), (byte) 14);
        new Slot(ImageCache.shortcutsPalette, 9);
        goToMsgCmdSelectionAlt2 = selectionMenu.addItem(null, Messages.getMessageText("GoToMsg"), new Slot(ImageCache.commonIconPalette, 18), (byte) 14);
        selectionMenu.addItem(null, Messages.getMessageText("Cancel"), new Slot(ImageCache.commonIconPalette, 2), (byte) 22);
        selectionMenu.leftItem = new ListItem(null, Messages.getMessageText("Remove"), null, null, (byte) -1, (byte) 6);
        selectionMenu.hideItem(junkCmdAlt);
        selectionMenu.hideItem(notJunkCmdAlt);
        selectionMenu.hideItem(goToMsgCmdSelection);
        selectionMenu.hideItem(goToMsgCmdSelectionAlt);
        selectionMenu.hideItem(goToMsgCmdSelectionAlt2);
        attachmentMenu = new ListMenu(this);
        new Slot(ImageCache.shortcutsPalette, 2);
        attachmentMenu.addItem(null, Messages.getMessageText("Reply"), new Slot(ImageCache.mailPalette, 9), (byte) 2);
        new Slot(ImageCache.shortcutsPalette, 7);
        downloadMailCmd = attachmentMenu.addItem(null, Messages.getMessageText("DownloadMail"), new Slot(ImageCache.mailPalette, 14), (byte) 35);
        new Slot(ImageCache.shortcutsPalette, 3);
        attachmentMenu.addItem(null, Messages.getMessageText("ReplyAll"), new Slot(ImageCache.mailPalette, 8), (byte) 3);
        new Slot(ImageCache.shortcutsPalette, 4);
        attachmentMenu.addItem(null, Messages.getMessageText("Forward"), new Slot(ImageCache.mailPalette, 10), (byte) 4);
        downloadAttachmentsCmd = attachmentMenu.addItem(null, Messages.getMessageText("DownloadAttachments"), new Slot(ImageCache.mailPalette, 18), (byte) 39);
        cancelTransfersCmd = attachmentMenu.addItem(null, Messages.getMessageText("CancelAllTransferences"), new Slot(ImageCache.messagingPalette, 9), (byte) 40);
        addToBookCmd = attachmentMenu.addItem(null, Messages.getMessageText("AddToBook"), new Slot(ImageCache.mailPalette, 6), (byte) 5);
        new Slot(ImageCache.shortcutsPalette, 5);
        attachmentMenu.addItem(null, Messages.getMessageText("Remove"), new Slot(ImageCache.commonIconPalette, 13), (byte) 6);
        sendCmd = attachmentMenu.addItem(null, Messages.getMessageText("Send"), new Slot(ImageCache.commonIconPalette, 4), (byte) 26);
        new Slot(ImageCache.shortcutsPalette, 9);
        goToMsgCmdAttach = attachmentMenu.addItem(null, Messages.getMessageText("GoToMsg"), new Slot(ImageCache.mailPalette, 5), (byte) 14);
        new Slot(ImageCache.shortcutsPalette, 9);
        goToMsgCmdAttachAlt = attachmentMenu.addItem(null, Messages.getMessageText("GoToMsg"), new Slot(ImageCache.mailPalette, 11), (byte) 14);
        new Slot(ImageCache.shortcutsPalette, 9);
        goToMsgCmdAttachAlt2 = attachmentMenu.addItem(null, Messages.getMessageText("GoToMsg"), new Slot(ImageCache.commonIconPalette, 18), (byte) 14);
        attachmentMenu.leftItem = new ListItem(null, Messages.getMessageText("Close"), null, null, (byte) -1, (byte) 8);
        attachmentMenu.hideItem(goToMsgCmdAttach);
        attachmentMenu.hideItem(goToMsgCmdAttachAlt);
        attachmentMenu.hideItem(goToMsgCmdAttachAlt2);
        composeMenu = new ListMenu(this);
        insertMenu = new ListMenu(this);
        insertMenu.addItem(null, Messages.getMessageText("Camera"), new Slot(ImageCache.commonIconPalette, 11), (byte) 20);
        insertMenu.addItem(null, Messages.getMessageText("FileMenu"), new Slot(ImageCache.commonIconPalette, 10), (byte) 21);
        // Attaching depends on the platform: with the file API but no video capture a single file
        // entry (command 21) is offered, with both an Insert submenu adds the camera (20), and
        // without the file API there is no attach entry.
        if (PlatformInfo.getInstance().supportsFileApi()) {
            if (!PlatformInfo.getInstance().supportsVideoCapture()) {
                composeMenu.addItem(null, Messages.getMessageText("FileMenuSamsung"), new Slot(ImageCache.commonIconPalette, 10), (byte) 21);
            } else {
                composeMenu.addItem(insertMenu, Messages.getMessageText("Insert"), new Slot(ImageCache.commonIconPalette, 8), (byte) -1);
            }
        }
        composeMenu.addItem(null, Messages.getMessageText("SaveDraft"), new Slot(ImageCache.mailPalette, 7), (byte) 25);
        addCcBccCmd = composeMenu.addItem(null, Messages.getMessageText("AddCcBcc"), new Slot(ImageCache.mailPalette, 17), (byte) 24);
        new Slot(ImageCache.shortcutsPalette, 9);
        goToMsgCmdCompose = composeMenu.addItem(null, Messages.getMessageText("GoToMsg"), new Slot(ImageCache.mailPalette, 5), (byte) 14);
        new Slot(ImageCache.shortcutsPalette, 9);
        goToMsgCmdComposeAlt = composeMenu.addItem(null, Messages.getMessageText("GoToMsg"), new Slot(ImageCache.mailPalette, 11), (byte) 14);
        new Slot(ImageCache.shortcutsPalette, 9);
        goToMsgCmdComposeAlt2 = composeMenu.addItem(null, Messages.getMessageText("GoToMsg"), new Slot(ImageCache.commonIconPalette, 18), (byte) 14);
        composeMenu.addItem(null, Messages.getMessageText("Cancel"), new Slot(ImageCache.commonIconPalette, 2), (byte) 22);
        // The left key sends (command 7); Cancel fires 22, which asks whether to save a draft.
        composeMenu.leftItem = new ListItem(null, Messages.getMessageText("MailSend"), null, null, (byte) -1, (byte) 7);
        composeMenu.hideItem(goToMsgCmdCompose);
        composeMenu.hideItem(goToMsgCmdComposeAlt);
        composeMenu.hideItem(goToMsgCmdComposeAlt2);
        folderMenu = new ListMenu(this);
        // Folder picker keys: Select fires 11 and opens the highlighted folder; the move picker's
        // Move fires 10 and moves the marked mails there.
        folderMenu.leftItem = new ListItem(null, Messages.getMessageText("Select"), null, null, (byte) -1, (byte) 11);
        folderMenu.rightItem = new ListItem(null, Messages.getMessageText("Back"), null, null, (byte) -1, (byte) 22);
        moveMenu = new ListMenu(this);
        moveMenu.leftItem = new ListItem(null, Messages.getMessageText("Move"), null, null, (byte) -1, (byte) 10);
        moveMenu.rightItem = new ListItem(null, Messages.getMessageText("Back"), null, null, (byte) -1, (byte) 22);
        contactFilterMenu = new ListMenu(this);
        new Slot(ImageCache.shortcutsPalette, 6);
        contactFilterMenu.addItem(null, Messages.getMessageText("Filter"), new Slot(ImageCache.mailPalette, 12), (byte) 32);
        contactFilterMenu.addItem(null, Messages.getMessageText("AddContact"), new Slot(ImageCache.commonIconPalette, 5), (byte) 5);
        contactFilterMenu.addItem(null, Messages.getMessageText("ViewInfo"), new Slot(ImageCache.commonIconPalette, 9), (byte) 27);
        contactFilterMenu.addItem(null, Messages.getMessageText("RefreshContacts"), new Slot(ImageCache.commonIconPalette, 6), (byte) 19);
        new Slot(ImageCache.shortcutsPalette, 9);
        goToMsgCmdFilter = contactFilterMenu.addItem(null, Messages.getMessageText("GoToMsg"), new Slot(ImageCache.mailPalette, 5), (byte) 14);
        new Slot(ImageCache.shortcutsPalette, 9);
        goToMsgCmdFilterAlt = contactFilterMenu.addItem(null, Messages.getMessageText("GoToMsg"), new Slot(ImageCache.mailPalette, 11), (byte) 14);
        new Slot(ImageCache.shortcutsPalette, 9);
        goToMsgCmdFilterAlt2 = contactFilterMenu.addItem(null, Messages.getMessageText("GoToMsg"), new Slot(ImageCache.commonIconPalette, 18), (byte) 14);
        contactFilterMenu.addItem(null, Messages.getMessageText("Close"), new Slot(ImageCache.commonIconPalette, 2), (byte) 34);
        // In checkbox mode the address book becomes a recipient picker: Ok (33) writes the ticked
        // contacts into the field, Close (34) returns keeping the typed addresses.
        contactFilterMenu.leftItem = new ListItem(null, Messages.getMessageText("Ok"), null, null, (byte) -1, (byte) 33);
        contactFilterMenu.hideItem(goToMsgCmdFilter);
        contactFilterMenu.hideItem(goToMsgCmdFilterAlt);
        contactFilterMenu.hideItem(goToMsgCmdFilterAlt2);
        contactMenu = new ListMenu(this);
        new Slot(ImageCache.shortcutsPalette, 6);
        contactMenu.addItem(null, Messages.getMessageText("Filter"), new Slot(ImageCache.mailPalette, 12), (byte) 32);
        contactMenu.addItem(null, Messages.getMessageText("AddContact"), new Slot(ImageCache.commonIconPalette, 5), (byte) 5);
        viewEditContactCmd = contactMenu.addItem(null, Messages.getMessageText("ViewEditContact"), new Slot(ImageCache.commonIconPalette, 4), (byte) 28);
        removeContactCmd = contactMenu.addItem(null, Messages.getMessageText("RemoveContact"), new Slot(ImageCache.commonIconPalette, 13), (byte) 29);
        sendContactCmd = contactMenu.addItem(null, Messages.getMessageText("Send"), new Slot(ImageCache.commonIconPalette, 4), (byte) 26);
        viewInfoCmd = contactMenu.addItem(null, Messages.getMessageText("ViewInfo"), new Slot(ImageCache.commonIconPalette, 9), (byte) 27);
        contactMenu.addItem(null, Messages.getMessageText("RefreshContacts"), new Slot(ImageCache.commonIconPalette, 6), (byte) 19);
        new Slot(ImageCache.shortcutsPalette, 9);
        goToMsgCmdContact = contactMenu.addItem(null, Messages.getMessageText("GoToMsg"), new Slot(ImageCache.mailPalette, 5), (byte) 14);
        new Slot(ImageCache.shortcutsPalette, 9);
        goToMsgCmdContactAlt = contactMenu.addItem(null, Messages.getMessageText("GoToMsg"), new Slot(ImageCache.mailPalette, 11), (byte) 14);
        new Slot(ImageCache.shortcutsPalette, 9);
        goToMsgCmdContactAlt2 = contactMenu.addItem(null, Messages.getMessageText("GoToMsg"), new Slot(ImageCache.commonIconPalette, 18), (byte) 14);
        contactMenu.addItem(null, Messages.getMessageText("Close"), new Slot(ImageCache.commonIconPalette, 2), (byte) 22);
        // The plain address book's left key starts a new mail to the highlighted contact (command
        // 9).
        contactMenu.leftItem = new ListItem(null, Messages.getMessageText("NewMail"), null, null, (byte) -1, (byte) 9);
        contactMenu.hideItem(goToMsgCmdContact);
        contactMenu.hideItem(goToMsgCmdContactAlt);
        contactMenu.hideItem(goToMsgCmdContactAlt2);
        addContactMenu = new ListMenu(this);
        // Add fires 30 and Modify fires 31, which validate the contact form before sending it.
        addContactMenu.leftItem = new ListItem(null, Messages.getMessageText("Add"), null, null, (byte) -1, (byte) 30);
        addContactMenu.rightItem = new ListItem(null, Messages.getMessageText("Back"), null, null, (byte) -1, (byte) 22);
        modifyContactMenu = new ListMenu(this);
        modifyContactMenu.leftItem = new ListItem(null, Messages.getMessageText("Modify"), null, null, (byte) -1, (byte) 31);
        modifyContactMenu.rightItem = new ListItem(null, Messages.getMessageText("Back"), null, null, (byte) -1, (byte) 22);
    }

    /**
     * Makes this the current displayable unless an Alert is showing, so a pending alert is not
     * replaced. It then shows the mail list, rebuilding it when rebuild is set or the forms are new.
     */
    private void show(boolean rebuild) {
        if (!(ItMobile.getInstance().getDisplay().getCurrent() instanceof Alert) && display != ItMobile.getInstance().getDisplay().getCurrent()) {
            ItMobile.getInstance().setScreen(display);
        }
        display.beginUpdate();
        setState(stateList);
        if (!initialized) {
            initForms();
            rebuild = true;
        }
        if (rebuild) {
            // rowsKeepChecks keeps checkboxes only if multiSelect was already on, so a rebuild
            // during a selection keeps it.
            showMailList(rowsKeepChecks);
        }
        // Hooks the notification area into mainForm each time the form is shown; the other views
        // do the same with their own form.
        NotificationQueue.instance.options.addChild(mainForm);
        mainForm.setContentLabel(NotificationQueue.instance.options);
        // Asks the server for the folder's mails only if its selected flag marks it dirty; drafts
        // and outbox are always rebuilt from storage.
        syncFolder(currentFolder, true);
        updateMenu();
        updateSelectionMenu();
        if (multiSelect) {
            display.menu = selectionMenu;
        } else {
            display.menu = mainMenu;
        }
        display.addChild(mainForm);
        display.endUpdate();
        display.repaint();
    }

    private void updateSelectionMenu() {
        MailFolder mailfolder;
        if ((mailfolder = folderById(currentFolder)) != null) {
            if (mailfolder.folderName.equals(MailFolder.INBOX_FOLDER)) {
                mainMenu.showItem(junkCmd);
                mainMenu.hideItem(notJunkCmd);
                selectionMenu.showItem(junkCmdAlt);
                selectionMenu.hideItem(notJunkCmdAlt);
                return;
            }
            if (mailfolder.folderName.equals(MailFolder.JUNK_FOLDER)) {
                mainMenu.showItem(notJunkCmd);
                mainMenu.hideItem(junkCmd);
                selectionMenu.showItem(notJunkCmdAlt);
                selectionMenu.hideItem(junkCmdAlt);
            }
        }
    }

    /**
     * Returns to the list. toInbox means a forced return to the inbox with a full rebuild. A folder
     * left unsynced while offline is marked dirty and rebuilt. Otherwise the list is rebuilt only
     * when another view was showing.
     */
    public final void refresh(boolean toInbox) {
        if (toInbox) {
            // A forced return puts displayMode back to CONNECTED first, so isState works again
            // below.
            ItMobile.getInstance().displayMode = ConnectionState.CONNECTED;
        }
        boolean flag1 = false;
        // The inbox was found while another screen had the display and was never synced; marking
        // it dirty makes show's syncFolder request it.
        if (!folderConnected) {
            folderConnected = true;
            markFolderDirty(currentFolder);
            flag1 = true;
        } else if (hasCurrentFolder()) {
            boolean rebuild;
            if (toInbox) {
                MailFolder mailfolder;
                if ((mailfolder = findFolderByType(MailFolder.INBOX_FOLDER)) != null) {
                    currentFolder = mailfolder.parentId;
                }
                rebuild = true;
            } else {
                // Without a forced return, a rebuild is needed only if another view replaced the
                // list.
                rebuild = !isState(stateList);
            }
            flag1 = rebuild;
        }
        show(flag1);
    }

    /**
     * Brings this screen back after another screen or a picker. It claims the display state first
     * so isState works, then restores the view from the state: the address book after contact info
     * or from the contacts view, the open mail with downloads after a directory pick, the compose
     * form or mail after a file or camera picker, else the list via refresh(false).
     */
    public final void display() {
        StateHolder.getInstance().current = 13;
        ItMobile.getInstance().displayMode = ConnectionState.CONNECTED;
        // On this one device model a width change since the last call relays out the compose
        // fields and redraws the list form.
        if (PlatformInfo.getInstance().isModel("510ubia9")) {
            int i = display.getWidth();
            if (screenWidth != i) {
                layoutFields();
                if (mainForm != null) {
                    mainForm.markDirty();
                }
            }
            screenWidth = i;
        }
        if (!isState(stateFileBrowser) && !isState(stateCamera)) {
            // Contact info returns to the address book keeping any checkboxes, the contacts view
            // to the plain one.
            if (isState(stateContactInfo)) {
                showAddressBook(rowsKeepChecks);
                return;
            }
            if (isState(stateContacts)) {
                showAddressBook(rowsPlain);
                return;
            }
            if (isState(stateDownloadDirectory)) {
                showMail(findMailItem(selectedMailId, false));
                downloadAttachments();
                attachmentDirectory = null;
                return;
            }
            refresh(false);
        } else {
            // A picker opened from compose restores the same form, keeping the typed text and the
            // chosen attachment.
            if (previousState == stateCompose) {
                openCompose(currentMail, composeMode, editingDraft, null, true);
                return;
            }
            // From the open mail the picker was the download directory: a cancel only shows the
            // mail again, a chosen directory also starts the downloads. If neither flag is set
            // nothing is shown here.
            if (previousState == stateOpenMail) {
                if (directoryPickCancelled) {
                    showMail(findMailItem(selectedMailId, false));
                    directoryPickCancelled = false;
                }
                if (attachmentDirectory != null) {
                    showMail(findMailItem(selectedMailId, false));
                    downloadAttachments();
                    attachmentDirectory = null;
                    return;
                }
            }
        }
    }

    /**
     * Builds or refreshes one contact row keyed by nickname: the item vector holds the contact
     * icon and phone number, the text vector the note, or the first name when the note is empty. A
     * reused row has its item vector emptied in place, and only new rows go into
     * contactWidgetByKey.
     */
    private ChatView createContactItem(Buddy buddy, boolean flag, byte mode, String s) {
        ChatView existing = null;
        if (!flag) {
            existing = (ChatView) contactWidgetByKey.get(s);
        }
        boolean flag1 = false;
        ChatView chatview;
        Vector vector;
        if (existing != null) {
            chatview = existing;
            if (existing.getParent() != null) {
                flag1 = ((TagItem) chatview.getParent()).isChecked();
            }
            (vector = existing.getItems()).removeAllElements();
        } else {
            chatview = new MessageRow(false, 2, null, secondaryForm.altImage);
            vector = new Vector();
        }
        // Same checkbox rule as createMailItem, driven by contactMultiSelect instead of multiSelect.
        if (mode != 0 && (mode != rowsKeepChecks || !contactMultiSelect)) {
            contactMultiSelect = false;
            chatview.setParent((UiComponent) null);
        } else {
            contactMultiSelect = true;
            TagItem tagitem = new TagItem(null, 1, 20, TextRenderer.FONT_SMALL);
            tagitem.highlightColor = colorWhite;
            tagitem.setEnabled2(true);
            tagitem.setChecked(flag1);
            tagitem.setNeedsLayout(true); // FIRE ticks the row
            chatview.setParent(tagitem);
        }
        vector.addElement(ImageCache.frameForContact(buddy));
        vector.addElement(buddy.getPhoneNumber());
        String s1;
        if ((s1 = buddy.getNote()) == null || s1.equals("")) {
            s1 = buddy.getFirstName();
        }
        Vector vector1;
        (vector1 = new Vector()).addElement(s1);
        chatview.setItems(vector1);
        if (existing == null) {
            contactWidgetByKey.put(s, chatview);
        }
        chatview.addItems(vector);
        return chatview;
    }

    /**
     * Every view change goes through here so previousState always holds the view just left; it
     * also calls removeMessages((byte) 3, 0) on NotificationQueue.
     */
    public final void setState(short state) {
        previousState = currentState;
        currentState = state;
        NotificationQueue.instance.removeMessages((byte) 3, 0);
    }

    /**
     * Shows the address book in the given checkbox mode, loading the contacts on the first visit.
     * fillContacts runs before the menu choice, so contactMultiSelect already reflects the mode:
     * checkbox mode gets the recipient picker menu, otherwise the contact menu.
     */
    public final void showAddressBook(byte mode) {
        setState(stateContacts);
        viewingMail = false;
        display.beginUpdate();
        ScrollList scrolllist = new ScrollList(null, false, true, (byte) 1, false, false);
        mainForm.setChild(scrolllist);
        NotificationQueue.instance.options.addChild(mainForm);
        mainForm.setContentLabel(NotificationQueue.instance.options);
        mainForm.setValue(Messages.getMessageText("AddBook"));
        mainForm.setSuffix((String) null);
        mainForm.markerImage = ImageCache.loadImage("/libreta.png");
        mainForm.icon = new Slot(ImageCache.mailPalette, 13);
        mainForm.setSubtitle(Messages.getMessageText("ToFilter2"));
        if (!contactsLoaded) {
            contactsLoaded = true;
            loadContacts();
        }
        fillContacts("", mode);
        if (mode != 0 && (mode != rowsKeepChecks || !contactMultiSelect)) {
            display.menu = contactMenu;
        } else {
            display.menu = contactFilterMenu;
        }
        display.endUpdate();
        display.repaint();
    }

    /**
     * Builds the contact list and the three contact tables from every contact of session 0. A
     * nickname already seen is skipped, so among contacts sharing a nickname only the first gets a
     * row.
     */
    private void loadContacts() {
        contactList = new ListPanel(null, null, true, false);
        contactList.setListener(this);
        contactList.addItem("", "", false);
        contactWidgetByKey = new Hashtable();
        contactByWidget = new Hashtable();
        lowercaseAddresses = new Hashtable();
        contacts = MessengerHub.getInstance().getSession((byte) 0).findMatching("");
        int i = contacts.size();
        for (int j = 0; j < i; j++) {
            Buddy buddy = (Buddy) contacts.elementAt(j);
            String s = buddy.getNickname();
            if (!lowercaseAddresses.containsKey(s)) {
                if (buddy.getNote() != null && !buddy.getNote().equals("")) {
                    lowercaseAddresses.put(s, buddy.getNote().toLowerCase());
                } else {
                    lowercaseAddresses.put(s, buddy.getFirstName().toLowerCase());
                }
                // true forces a fresh row, and rowsKeepChecks adds checkboxes only if
                // contactMultiSelect is already on.
                ChatView chatview = createContactItem(buddy, true, rowsKeepChecks, s);
                contactByWidget.put(chatview, buddy);
                chatview.setFocused(false);
                chatview.setTitle(s);
                chatview.setSelected(true);
                contactList.appendRow("", chatview);
            }
        }
    }

    /**
     * Filters the address book by text and refills the scroll list. With a filter every row is
     * first set unselected and each match set selected again, so only matches stay selected;
     * matches missing from the contacts snapshot get a new row at their match position. The
     * subtitle shows the filter in parentheses, or the filter hint when it is empty.
     */
    private void fillContacts(String s, byte mode) {
        display.beginUpdate();
        if (!s.equals("")) {
            Vector vector;
            int i = (vector = contactList.getAllRows()).size();
            for (int j = 0; j < i; j++) {
                ((ChatView) vector.elementAt(j)).setSelected(false);
            }
        }
        Vector vector1;
        int k = (vector1 = MessengerHub.getInstance().getSession((byte) 0).findMatching(s)).size();
        for (int l = 0; l < k; l++) {
            Buddy buddy = (Buddy) vector1.elementAt(l);
            String s1 = buddy.getNickname();
            if (!lowercaseAddresses.containsKey(s1)) {
                if (buddy.getNote() != null && !buddy.getNote().equals("")) {
                    lowercaseAddresses.put(s1, buddy.getNote().toLowerCase());
                } else {
                    lowercaseAddresses.put(s1, buddy.getFirstName().toLowerCase());
                }
            }
            ChatView chatview = createContactItem(buddy, false, mode, s1);
            chatview.setFocused(false);
            chatview.setSelected(true);
            boolean flag = false;
            for (int i1 = 0; i1 < contacts.size(); i1++) {
                if (((Buddy) contacts.elementAt(i1)).getNickname().equals(s1)) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                contactByWidget.put(chatview, buddy);
                chatview.setTitle(s1);
                contactList.insertRow(l, "", chatview);
            }
        }
        // The scroll list is emptied from the end so the indexes stay valid while removing.
        ScrollList scrolllist = (ScrollList) mainForm.child;
        if (scrolllist.hasItems()) {
            for (int k1 = scrolllist.getItemCount() - 1; k1 >= 0; k1--) {
                scrolllist.removeItem(k1);
            }
        }
        // k counts matches from the session, so a filter with no match shows the
        // "NoContactsToDisplay" bubble and hides the per-contact commands.
        if (k > 0) {
            setContactMenu(true);
            contactList.selectCurrent();
            scrolllist.addItem(contactList, true, true, 0, 0);
            scrolllist.normalizeSelection();
            onComplete();
            contactList.onDetach();
        } else {
            Vector vector2;
            (vector2 = new Vector()).addElement(Messages.getMessageText("NoContactsToDisplay"));
            MessageBubble messagebubble = new MessageBubble(null, vector2, new Color(0, 0, 0), new Color(255, 255, 255),
                    new Color(255, 255, 255), new Color(255, 255, 255));
            scrolllist.addItem(new SpacerItem(), true, false, 0, 0);
            scrolllist.addItem(messagebubble, true, true, 0, 0);
            setContactMenu(false);
        }
        if (s.equals("")) {
            mainForm.setSubtitle(Messages.getMessageText("ToFilter2"));
        } else {
            mainForm.setSubtitle("(" + searchFilter.getText() + ")");
        }
        contactList.onDetach();
        mainForm.setChild(scrolllist);
        display.addChild(mainForm);
        display.endUpdate();
        display.repaint();
    }

    /**
     * With contacts shown the per-contact entries and the New mail key appear; without any, they
     * and the left key are removed.
     */
    private void setContactMenu(boolean flag) {
        if (flag) {
            contactMenu.showItem(viewEditContactCmd);
            contactMenu.showItem(removeContactCmd);
            contactMenu.showItem(sendContactCmd);
            contactMenu.showItem(viewInfoCmd);
            contactMenu.leftItem = new ListItem(null, Messages.getMessageText("NewMail"), null, null, (byte) -1, (byte) 9);
            return;
        }
        contactMenu.hideItem(viewEditContactCmd);
        contactMenu.hideItem(removeContactCmd);
        contactMenu.hideItem(sendContactCmd);
        contactMenu.hideItem(viewInfoCmd);
        contactMenu.leftItem = null;
    }

    /**
     * Opens the folder picker on secondaryForm; folderSelectMode picks the move menu and the
     * "SelectFolderDest" hint, else the plain folder menu. Rows come from widgetByFolder, so each
     * folder keeps one row across picker visits.
     */
    private void showFolderPicker() {
        setState(stateFolders);
        display.beginUpdate();
        ScrollList scrolllist = new ScrollList(null, false, true, (byte) 1, false, false);
        folderList = new ListPanel(null, null, true, false);
        folderList.setListener(this);
        folderList.addItem("", "", false);
        for (int i = 0; i < folders.size(); i++) {
            ChatView chatview = (ChatView) widgetByFolder.get((MailFolder) folders.elementAt(i));
            boolean flag = true;
            MailFolder mailfolder;
            // When choosing a move target, local folders and the current one are left out.
            if (folderSelectMode && ((mailfolder = (MailFolder) folderByWidget.get(chatview)).parentId.equals(MailFolder.SPECIAL_ID_THREE)
                    || mailfolder.parentId.equals(MailFolder.SPECIAL_ID_TWO) || mailfolder.parentId.equals(currentFolder))) {
                flag = false;
            }
            if (flag) {
                chatview.setFocused(false);
                folderList.appendRow("", chatview);
            }
        }
        folderList.selectCurrent();
        scrolllist.addItem(folderList, true, true, 0, 0);
        scrolllist.normalizeSelection();
        secondaryForm.setChild(scrolllist);
        NotificationQueue.instance.options.addChild(secondaryForm);
        secondaryForm.setContentLabel(NotificationQueue.instance.options);
        scrolllist.addItem(new SpacerItem(), true, false, 0, 0);
        secondaryForm.setHeader(null, Messages.getMessageText("Folders"), ImageCache.loadImage("/folders.png"));
        secondaryForm.setValue(!folderSelectMode ? null : Messages.getError("SelectFolderDest"));
        if (folderSelectMode) {
            display.menu = moveMenu;
        } else {
            display.menu = folderMenu;
        }
        display.addChild(secondaryForm);
        display.endUpdate();
        display.repaint();
    }

    /**
     * Opens the add-contact form. Its row order is the index order command 30 reads: 0 first name,
     * 1 last name, 2 nickname, 3 e-mail, 4 location, 5 phone, 6 birthday, 7 messenger tick. An
     * address passed in fills the e-mail row.
     */
    private void showNewContact(String s) {
        setState(stateNewContact);
        display.beginUpdate();
        ScrollList scrolllist = new ScrollList(null, false, true, (byte) 1, true, false);
        scrolllist.radioMode = true;
        InputField emailField = new InputField(Messages.getMessage("CorreoElectronico"), 0, screenWidth, this);
        if (s.length() > 0) {
            emailField.setText(s);
        }
        InputField birthdayField = new InputField(Messages.getMessageText("Birthday"), 0, screenWidth, this);
        // The birthday starts as the "DefaultDateFormat" text, which parseDate and both contact
        // commands treat as no date given.
        birthdayField.setText(formatDate((Calendar) null, true));
        scrolllist.addItem(new InputField(Messages.getMessageText("FirstName"), 0, screenWidth, this), true, true, 0, 0);
        scrolllist.addItem(new InputField(Messages.getMessageText("LastName"), 0, screenWidth, this), true, true, 0, 0);
        scrolllist.addItem(new InputField(Messages.getMessageText("Nickname"), 0, screenWidth, this), true, true, 0, 0);
        scrolllist.addItem(emailField, true, true, 0, 0);
        scrolllist.addItem(new InputField(Messages.getMessageText("Location"), 0, screenWidth, this), true, true, 0, 0);
        scrolllist.addItem(new InputField(Messages.getMessageText("Phone"), 0, screenWidth, this), true, true, 0, 0);
        scrolllist.addItem(birthdayField, true, true, 0, 0);
        TagItem tagitem;
        (tagitem = new TagItem(Messages.getMessageText("IsMessengerContact"), 0, screenWidth, TextRenderer.FONT_SMALL)).setEnabled2(true);
        scrolllist.addItem(tagitem, true, true, 0, 0);
        scrolllist.normalizeSelection();
        secondaryForm.setChild(scrolllist);
        NotificationQueue.instance.options.addChild(secondaryForm);
        secondaryForm.setContentLabel(NotificationQueue.instance.options);
        secondaryForm.setHeader(null, Messages.getMessageText("AddContact"), ImageCache.loadImage("/agregarContacto.png"));
        display.menu = addContactMenu;
        display.addChild(secondaryForm);
        display.endUpdate();
        display.repaint();
    }

    /**
     * Returns the Buddy of the highlighted contact row, or null with no list or no highlight.
     */
    private Buddy selectedContact() {
        Buddy buddy = null;
        Object obj1;
        if (contactList != null && (obj1 = contactList.getSelectedOption()) != null) {
            buddy = (Buddy) contactByWidget.get(obj1);
        }
        return buddy;
    }

    /**
     * Fills the contact form by the same row indexes as showNewContact. A non-empty messenger
     * address ticks row 7 and is shown in the e-mail row; otherwise the e-mail is shown. With flag
     * true rows 0-6 get this screen as listener, which makes them editable through handleItem.
     */
    private void fillContactForm(boolean flag, String messengerAddress, String firstName, String lastName, String location,
            String birthday, String phone, String email, String nickname) {
        ScrollList scrolllist;
        ((InputField) (scrolllist = (ScrollList) secondaryForm.child).getItem(0)).setText(firstName != null ? firstName : "");
        ((InputField) scrolllist.getItem(1)).setText(lastName != null ? lastName : "");
        ((InputField) scrolllist.getItem(2)).setText(nickname != null ? nickname : "");
        ((InputField) scrolllist.getItem(4)).setText(location != null ? location : "");
        ((InputField) scrolllist.getItem(5)).setText(phone != null ? phone : "");
        ((InputField) scrolllist.getItem(6)).setText(birthday);
        boolean flag1 = messengerAddress != null && !messengerAddress.equals("");
        ((TagItem) scrolllist.getItem(7)).setChecked(flag1);
        InputField inputfield;
        String s;
        if (flag1) {
            inputfield = (InputField) scrolllist.getItem(3);
            s = messengerAddress;
        } else {
            inputfield = (InputField) scrolllist.getItem(3);
            s = email != null ? email : "";
        }
        inputfield.setText(s);
        if (flag) {
            ((InputField) scrolllist.getItem(0)).setListener(this);
            ((InputField) scrolllist.getItem(1)).setListener(this);
            ((InputField) scrolllist.getItem(2)).setListener(this);
            ((InputField) scrolllist.getItem(3)).setListener(this);
            ((InputField) scrolllist.getItem(4)).setListener(this);
            ((InputField) scrolllist.getItem(5)).setListener(this);
            ((InputField) scrolllist.getItem(6)).setListener(this);
        }
    }

    /**
     * Opens the modify form for the highlighted contact and asks the server for its details. Until
     * onContactInfo answers, the fields show the "Loading4" placeholder and have no listener, and
     * command 31 refuses to send while any placeholder remains.
     */
    public final void showModifyContact() {
        setState(stateModifyContact);
        display.beginUpdate();
        ScrollList scrolllist = new ScrollList(null, false, true, (byte) 1, true, false);
        scrolllist.radioMode = true;
        scrolllist.addItem(new InputField(Messages.getMessageText("FirstName"), 0, screenWidth), true, true, 0, 0);
        scrolllist.addItem(new InputField(Messages.getMessageText("LastName"), 0, screenWidth), true, true, 0, 0);
        scrolllist.addItem(new InputField(Messages.getMessageText("Nickname"), 0, screenWidth), true, true, 0, 0);
        scrolllist.addItem(new InputField(Messages.getMessage("CorreoElectronico"), 0, screenWidth), true, true, 0, 0);
        scrolllist.addItem(new InputField(Messages.getMessageText("Location"), 0, screenWidth), true, true, 0, 0);
        scrolllist.addItem(new InputField(Messages.getMessageText("Phone"), 0, screenWidth), true, true, 0, 0);
        scrolllist.addItem(new InputField(Messages.getMessageText("Birthday"), 0, screenWidth), true, true, 0, 0);
        scrolllist.addItem(new TagItem(Messages.getMessageText("IsMessengerContact"), 0, screenWidth, TextRenderer.FONT_SMALL), true, true, 0, 0);
        scrolllist.normalizeSelection();
        secondaryForm.setChild(scrolllist);
        NotificationQueue.instance.options.addChild(secondaryForm);
        secondaryForm.setContentLabel(NotificationQueue.instance.options);
        secondaryForm.setHeader(null, Messages.getMessageText("ModifyContact"), ImageCache.loadImage("/verPerfil.png"));
        Buddy buddy;
        if ((buddy = selectedContact()) != null) {
            editingContactId = buddy.getNickname();
            ServerConfig.getInstance().getConnection().getContact(editingContactId);
            String s = Messages.getMessageText("Loading4");
            // The first argument is the messenger address, so row 3 shows the contact's first name
            // with the tick set, while the other rows show the placeholder.
            fillContactForm(false, buddy.getFirstName(), s, s, s, s, s, s, s);
        }
        display.menu = modifyContactMenu;
        display.addChild(secondaryForm);
        display.endUpdate();
        display.repaint();
    }

    /**
     * Returns a contact's display name for an address, or its first name when the display name is
     * empty. Only contacts whose isOnline is false are compared, by note or first name; with no
     * match the address itself comes back. Loads the contacts on first use.
     */
    private String resolveContactName(String address) {
        if (!contactsLoaded) {
            contactsLoaded = true;
            loadContacts();
        }
        for (int i = 0; i < contacts.size(); i++) {
            Buddy buddy;
            if (!(buddy = (Buddy) contacts.elementAt(i)).isOnline()
                    && (buddy.getNote().equals(address) || buddy.getFirstName().equals(address))) {
                return buddy.getDisplayName().equals("") ? buddy.getFirstName() : buddy.getDisplayName();
            }
        }
        return address;
    }

    private void showMail(FileEntry mailitem) {
        System.gc();
        viewingMail = true;
        display.beginUpdate();
        // The body request getMail sent is answered on the connection's thread, whose callbacks
        // take items 1 and 2 of mailView once the state is stateOpenMail: the form is built
        // aside, and form and state are set only when it holds its items.
        ScrollList form = new ScrollList(null, false, true, (byte) 2, true, false);
        form.radioMode = true;
        secondaryForm.setChild(form);
        NotificationQueue.instance.options.addChild(secondaryForm);
        secondaryForm.setContentLabel(NotificationQueue.instance.options);
        form.addItem(new SpacerItem(), true, false, 0, 0);
        secondaryForm.setHeader(ImageCache.loadImage("/wlhBig.png"), null, null);
        Buddy buddy;
        Slot iconframe = ImageCache.frameForContact(buddy = MessengerHub.getInstance().getSession((byte) 0).findByAlias(mailitem.group.toLowerCase()));
        // Add to book is offered only for senders not found by alias, and the chat entry only for
        // contacts Validators.isActionable accepts.
        if (buddy != null) {
            attachmentMenu.hideItem(addToBookCmd);
        } else {
            attachmentMenu.showItem(addToBookCmd);
        }
        if (Validators.isActionable(buddy)) {
            attachmentMenu.showItem(sendCmd);
        } else {
            attachmentMenu.hideItem(sendCmd);
        }
        attachmentMenu.hideItem(downloadAttachmentsCmd);
        attachmentMenu.hideItem(cancelTransfersCmd);
        String attachments;
        // formatAttachments returns null for a mail without attachments, so the header then has no
        // attachment text and neither download command shows.
        if ((attachments = formatAttachments(mailitem.marks)) != null && attachments.length() > 0) {
            // While marks are set the header reads "Downloading" and only the cancel command
            // shows; otherwise downloads can be started.
            if (mailitem.hasMarks()) {
                attachments = Messages.getMessageText("Downloading");
                attachmentMenu.showItem(cancelTransfersCmd);
            } else {
                attachmentMenu.showItem(downloadAttachmentsCmd);
            }
        }
        // The sender shown is the owner, but in Sent and Deleted Items, or with no owner, the
        // sender address resolved through the address book.
        String sender = mailitem.owner != null && !mailitem.owner.equals("") ? mailitem.owner : "";
        MailFolder mailfolder = folderById(currentFolder);
        if (sender.equals("") || mailfolder != null
                && (mailfolder.folderName.equals(MailFolder.SENT_FOLDER) || mailfolder.folderName.equals(MailFolder.DELETED_FOLDER))) {
            sender = mailitem.group != null && !mailitem.group.equals("") ? resolveContactName(mailitem.group) : "";
        }
        String subject = mailitem.type != null && !mailitem.type.equals("") ? mailitem.type : Messages.getMessageText("NoSubject");
        String to;
        // A trailing "..." marks To or Cc lists that onMailRecipients reported as truncated
        // through the shared and favorite flags.
        if (!(to = mailitem.comment != null ? mailitem.comment : "").equals("")) {
            to = to + (mailitem.shared ? "..." : "");
        }
        String cc;
        if (!(cc = mailitem.note != null ? mailitem.note : "").equals("")) {
            cc = mailitem.note + (mailitem.favorite ? "..." : "");
        }
        NotificationPopup notificationpopup = new NotificationPopup(sender, to, cc, subject, mailitem.getDateTimeLabel(), attachments, iconframe);
        // The arrow images appear only when the hub has a previous or next mail in this folder;
        // onIndexChanged steps through them.
        notificationpopup.leftButtonImage = MessengerHub.getInstance().hasPreviousMail(currentFolder, mailitem.path) ? ImageCache.loadImage("/arrowMail.png") : null;
        notificationpopup.rightButtonImage = MessengerHub.getInstance().hasNextMail(currentFolder, mailitem.path) ? ImageCache.loadImage("/arrowMailR.png") : null;
        notificationpopup.linkImage = ImageCache.loadImage("/iconAtachment12x12.png");
        notificationpopup.listener = this;
        TextArea bodyBox;
        if (mailitem.summary == null) {
            bodyBox = new TextArea(Messages.getMessageText("Loading4"), screenWidth);
        } else {
            bodyBox = new TextArea(mailitem.summary, screenWidth);
        }
        // True only when the body is partial (locked) and the rest has not been asked for
        // (archived false): the download-rest command and hint show. Priority 2, set when the rest
        // came back still cut, adds the truncated note instead.
        if (mailitem.locked && (!mailitem.locked || !mailitem.archived)) {
            attachmentMenu.showItem(downloadMailCmd);
            bodyBox.setText(mailitem.summary + Rect.lineBreaks(2) + Messages.getMessageText("DownloadRestMail2"));
        } else {
            attachmentMenu.hideItem(downloadMailCmd);
            if (mailitem.priority == 2) {
                bodyBox.setText(mailitem.summary + Rect.lineBreaks(2) + Messages.getMessageText("TruncatedMail"));
            }
        }
        form.addItem(notificationpopup, true, true, 0, 0, 0, true);
        form.addItem(bodyBox, true, false, 0, 0);
        form.normalizeSelection();
        mailView = form;
        setState(stateOpenMail);
        display.menu = attachmentMenu;
        display.addChild(secondaryForm);
        // currentMail is kept so the add-contact and compose paths can come back to this mail.
        currentMail = mailitem;
        display.endUpdate();
        display.repaint();
    }

    /**
     * Joins the attachments as "name (size)" separated by ", ", reading element 1 as the name and
     * element 2 as the size text. Example: a.pdf of 1024 and b.png of 10 give "a.pdf (F1), b.png
     * (F2)", F1 and F2 being what FileEntry.formatSize returns. No attachments give null; a size
     * that is not a number throws NumberFormatException.
     */
    private static String formatAttachments(Vector vector) {
        String s = null;
        if (vector.size() > 0) {
            for (int i = 0; i < vector.size(); i++) {
                Object[] attachment = (Object[]) vector.elementAt(i);
                if (s == null) {
                    s = attachment[1] + " (" + FileEntry.formatSize(Integer.parseInt(String.valueOf(attachment[2]))) + ")";
                } else {
                    s = s + ", " + attachment[1] + " (" + FileEntry.formatSize(Integer.parseInt(String.valueOf(attachment[2]))) + ")";
                }
            }
        }
        return s;
    }

    /**
     * Forgets all recipient memory, leaving each vector with a "" flag slot, and unticks the
     * ticked contact rows through setEnabled(false).
     */
    private void clearRecipients() {
        toValues.removeAllElements();
        toValues.addElement("");
        ccValues.removeAllElements();
        ccValues.addElement("");
        bccValues.removeAllElements();
        bccValues.addElement("");
        currentRecipientKind = 0;
        Vector vector;
        if (contactList != null && (vector = contactList.getSelectedRows()) != null && vector.size() > 0) {
            for (int i = 0; i < vector.size(); i++) {
                ((MessageRow) vector.elementAt(i)).setEnabled(false);
            }
        }
    }

    /**
     * Entry from outside the mail screen: refresh(true) first puts the inbox list under the form,
     * so leaving compose lands there.
     */
    public final void composeNewMail(String address) {
        clearRecipients();
        refresh(true);
        openCompose(null, modeNew, false, address, false);
    }

    /**
     * Shows the compose form. With restore and a kept form it only reattaches it; otherwise it
     * builds a new one for the mode, filling it from a stored draft when editDraft is set or from
     * the mail replied to or forwarded. A recipient given here becomes the To text.
     */
    private void openCompose(FileEntry mail, String mode, boolean editDraft, String recipient, boolean restore) {
        if (!(ItMobile.getInstance().getDisplay().getCurrent() instanceof Alert) && display != ItMobile.getInstance().getDisplay().getCurrent()) {
            ItMobile.getInstance().setScreen(display);
        }
        setState(stateCompose);
        viewingMail = false;
        display.beginUpdate();
        if (restore && composeForm != null) {
            secondaryForm.setChild(composeForm);
            NotificationQueue.instance.options.addChild(secondaryForm);
            secondaryForm.setContentLabel(NotificationQueue.instance.options);
            secondaryForm.setHeader(ImageCache.loadImage("/wlhBig.png"), null, null);
        } else {
            composeForm = new ScrollList(null, false, true, (byte) 1, true, false);
            secondaryForm.setChild(composeForm);
            NotificationQueue.instance.options.addChild(secondaryForm);
            secondaryForm.setContentLabel(NotificationQueue.instance.options);
            composeForm.addItem(new SpacerItem(), true, false, 0, 0);
            secondaryForm.setHeader(ImageCache.loadImage("/wlhBig.png"), null, null);
            // A draft carries its original mode in label, so an edited reply stays a reply.
            composeMode = editDraft ? mail.label : mode;
            // Addresses can be edited only for new mails and forwards; the subject only for new
            // mails.
            boolean editable = composeMode.equals(modeNew) || composeMode.equals(modeForward);
            addressFieldsVisible = false;
            if (editable) {
                composeMenu.showItem(addCcBccCmd);
            } else {
                composeMenu.hideItem(addCcBccCmd);
            }
            screenWidth = display.getWidth();
            fieldWidth = screenWidth - toButton.getContentWidth();
            // The indent is half the height surplus: a 240 by 320 screen gives (320 - 240) / 2 =
            // 40; a screen wider than tall gives a negative value.
            fieldIndent = (display.getHeight() - screenWidth) / 2;
            fieldIndentRight = fieldIndent;
            toField = new InputField(toLabel, 1, fieldWidth);
            ccField = new InputField(ccLabel, 1, fieldWidth);
            bccField = new InputField(bccLabel, 1, fieldWidth);
            subjectField = new InputField(subjectLabel, 1, fieldWidth);
            toField.setListener(this);
            ccField.setListener(this);
            bccField.setListener(this);
            subjectField.setListener(this);
            toField.setEnabled2(editable);
            ccField.setEnabled2(editable);
            bccField.setEnabled2(editable);
            subjectField.setEnabled2(composeMode.equals(modeNew));
            toButton.setEnabled2(editable);
            ccButton.setEnabled2(editable);
            bccButton.setEnabled2(editable);
            composeForm.addItem(toField, false, editable, 0, fieldIndent);
            composeForm.addItem(toButton, true, true, 0, fieldIndentRight);
            composeForm.addItem(subjectField, true, composeMode.equals(modeNew), 0, fieldIndent);
            // Row 3 is the subject; forwarded attachment rows are inserted after it and the
            // separator goes below the last of them.
            int lastRow = 3;
            if (composeMode.equals(modeForward)) {
                Vector vector = null;
                if (mail != null) {
                    vector = mail.marks;
                }
                if (vector != null) {
                    for (int i = 0; i < vector.size(); i++) {
                        lastRow++;
                        composeForm.insertItem(lastRow, new IconButton((String) ((Object[]) vector.elementAt(i))[4],
                                ImageCache.loadImage("/iconAtachment12x12.png"), screenWidth), true, false, 0, 0, 0);
                    }
                }
            }
            composeForm.setSeparator(colorHighlight, lastRow);
            bodyField = new TextArea("", screenWidth);
            bodyField.addActionListener(this);
            composeForm.addItem(new SpacerItem(), true, false, 0, 0);
            composeForm.addItem(bodyField, true, true, 0, 0);
            composeForm.normalizeSelection();
            if (editDraft) {
                // Draft fields map back as saveDraft stored them: comment to To, note to Cc, tag
                // to Bcc, type to subject and summary to body. Reply-all drops the user's own
                // address again.
                if (mail.comment != null && !mail.comment.equals("")) {
                    if (composeMode.equals(modeReplyAll)) {
                        toField.setText(removeOwnAddress(mail.comment));
                    } else {
                        toField.setText(mail.comment);
                    }
                }
                boolean showCc = false;
                if (mail.note != null && !mail.note.equals("")) {
                    if (composeMode.equals(modeReplyAll)) {
                        // Reply-all with Cc inserts only the Cc pair at rows 3-4, moving the
                        // subject to 5; other modes show both Cc and Bcc through showCcBcc.
                        composeForm.insertItem(3, ccField, false, ccField.isEnabled(), 0, fieldIndent, 0);
                        composeForm.insertItem(4, ccButton, true, true, 0, fieldIndentRight, 0);
                        composeForm.setSeparator(colorHighlight, 5);
                        ccField.setText(removeOwnAddress(mail.note));
                    } else {
                        showCc = true;
                        ccField.setText(mail.note);
                    }
                }
                if (mail.tag != null && !mail.tag.equals("")) {
                    bccField.setText(mail.tag);
                    if (!composeMode.equals(modeReplyAll)) {
                        showCc = true;
                    }
                }
                if (showCc) {
                    showCcBcc(false);
                }
                if (mail.type != null && !mail.type.equals("")) {
                    subjectField.setText(mail.type);
                }
                display.repaint();
                if (mail.summary != null && !mail.summary.equals("")) {
                    bodyField.applyText(mail.summary, true);
                }
                // Replies and forwards quote the original found by the stored keyword; if the hub
                // no longer holds it the body shows the placeholder and the mail is requested with
                // the stored folder (hint) and uid.
                if (!composeMode.equals(modeNew)) {
                    FileEntry original;
                    if ((original = MessengerHub.getInstance().getMail(mail.keyword)) == null) {
                        bufferSize = Runtime.getRuntime().freeMemory();
                        if (bufferSize < MEMORY_THRESHOLD) {
                            bufferSize = SMALL_BUFFER;
                        } else {
                            bufferSize = LARGE_BUFFER;
                        }
                        bodyField.setText(Messages.getMessageText("Loading4"));
                        ServerConfig.getInstance().getConnection().getMailMessage(mail.hint, mail.keyword, bufferSize, mail.locked);
                    } else {
                        bodyField.setText(quoteOriginal(original));
                    }
                }
                // Only the first stored attachment of a draft is shown, taking element 4 as its
                // display name and element 1 as its file path.
                if (mail.marks.size() > 0) {
                    Object[] attachment = (Object[]) mail.marks.elementAt(0);
                    pendingAttachmentInfo = new String[]{(String) attachment[4], (String) attachment[1]};
                    updateAttachmentRow(true);
                }
            } else {
                if (mail != null) {
                    // hint carries the source folder of the replied or forwarded mail so saveDraft
                    // can store it with the draft.
                    mail.hint = mail.name;
                }
                String currentMode = composeMode;
                fillReplyRecipients(mail, currentMode);
                if (mail != null) {
                    if (currentMode.equals(modeReply)) {
                        // Reply and reply-all prefix "RE: ", forward "FW: ", and the whole
                        // original is quoted into the body.
                        subjectField.setText("RE: " + mail.type);
                    }
                    if (currentMode.equals(modeReplyAll)) {
                        subjectField.setText("RE: " + mail.type);
                    }
                    if (currentMode.equals(modeForward)) {
                        subjectField.setText("FW: " + mail.type);
                    }
                    bodyField.setText(quoteOriginal(mail));
                    mail.hint = mail.name;
                }
            }
            // A preset recipient counts as typed by hand, so the picker later rebuilds the ticks
            // from the field text.
            if (recipient != null && !recipient.equals("")) {
                toField.setText(recipient);
                toValues.setElementAt("1", 0);
            }
            currentMail = mail;
            // editingDraft records that the form was opened from a draft, so restores rebuild
            // it the same way.
            editingDraft = editDraft;
            // Reached only for a newly built form, so a restore keeps the chosen attachment; a
            // draft's attachment info set above is cleared too, and sendMail reads it again from
            // the draft's marks.
            pendingAttachmentData = null;
            pendingAttachmentInfo = null;
        }
        display.menu = composeMenu;
        display.addChild(secondaryForm);
        display.endUpdate();
        display.repaint();
    }

    private static String removeOwnAddress(String addresses) {
        String s = "";
        String own = MessengerHub.getInstance().getUserName();
        String[] parts = Rect.splitByChar(addresses, ';');
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].trim().equalsIgnoreCase(own)) {
                if (s.length() > 0) {
                    s = s + ";";
                }
                s = s + parts[i];
            }
        }
        return s;
    }

    /**
     * Inserts the Cc and Bcc pairs at rows 3-6 once, pushing the subject to row 7, and hides the
     * Add Cc/Bcc entry. The separator goes below the subject, the pending attachment at 8, and any
     * forwarded attachments: a forward of a mail with 2 attachments and no pending file puts it at
     * 7 + 2 = 9.
     */
    private void showCcBcc(boolean redraw) {
        if (!addressFieldsVisible) {
            if (redraw) {
                display.beginUpdate();
            }
            composeMenu.hideItem(addCcBccCmd);
            addressFieldsVisible = true;
            composeForm.insertItem(3, ccField, false, ccField.isEnabled(), 0, fieldIndent, 0);
            composeForm.insertItem(4, ccButton, true, true, 0, fieldIndentRight, 0);
            composeForm.insertItem(5, bccField, false, bccField.isEnabled(), 0, fieldIndent, 0);
            composeForm.insertItem(6, bccButton, true, true, 0, fieldIndentRight, 0);
            int lastRow = 7;
            if (pendingAttachmentInfo != null || pendingAttachmentData != null) {
                lastRow = 8;
            }
            if (composeMode.equals(modeForward)) {
                Vector vector = null;
                FileEntry mail;
                if ((mail = currentOpenMail()) != null) {
                    vector = mail.marks;
                }
                if (vector != null) {
                    lastRow += vector.size();
                }
            }
            composeForm.setSeparator(colorHighlight, lastRow);
            if (redraw) {
                display.endUpdate();
                display.repaint();
            }
        }
    }

    private void fillReplyRecipients(FileEntry mail, String mode) {
        if (mail != null) {
            if (mode.equals(modeReply)) {
                toField.setText(mail.group);
            }
            if (mode.equals(modeReplyAll)) {
                String s = mail.group;
                String others;
                if (mail.comment != null && mail.comment.length() > 0 && (others = removeOwnAddress(mail.comment)).length() > 0) {
                    s = s + "; " + others;
                }
                toField.setText(s);
                if (mail.note != null && mail.note.length() > 0) {
                    ccField.setText(removeOwnAddress(mail.note));
                    // A later recipients answer finds the Cc rows already in place.
                    if (composeForm.getItem(3) != ccField) {
                        composeForm.insertItem(3, ccField, false, ccField.isEnabled(), 0, fieldIndent, 0);
                        composeForm.insertItem(4, ccButton, true, true, 0, fieldIndentRight, 0);
                        // The separator sits under the subject at 5, or under the first attachment
                        // at 6 when the mail has marks.
                        composeForm.setSeparator(colorHighlight, mail.marks.size() > 0 ? 6 : 5);
                    }
                }
            }
        }
    }

    /**
     * Builds the quoted block: header lines for sender, date, To and Cc when not null, and
     * subject, then the body, or nothing when the body is still null.
     */
    private static String quoteOriginal(FileEntry mail) {
        String s = Messages.getMessageText("OriginalMessage") + Rect.lineBreaks(1);
        s = s + Messages.getMessageText("From") + ": " + mail.group + Rect.lineBreaks(1);
        s = s + Messages.getMessageText("Sent") + ": " + mail.getDateTimeLabel() + Rect.lineBreaks(1);
        if (mail.comment != null) {
            s = s + Messages.getMessageText("To") + ": " + mail.comment + Rect.lineBreaks(1);
        }
        if (mail.note != null) {
            s = s + Messages.getMessageText("Cc") + ": " + mail.note + Rect.lineBreaks(1);
        }
        s = s + Messages.getMessageText("Subject") + ": " + mail.type + Rect.lineBreaks(1);
        return s + (mail.summary != null ? mail.summary : "") + Rect.lineBreaks(1);
    }

    /**
     * Label of the listed folder, or the "Inbox" text while it is not known yet.
     */
    private String currentFolderName() {
        MailFolder mailfolder;
        if ((mailfolder = folderById(currentFolder)) != null) {
            return mailfolder.label;
        }
        return Messages.getMessageText("Inbox");
    }

    /**
     * Maps a folder type to its localized name, falling back to the id for the local outbox and
     * drafts and finally to the type itself, so a user folder of type Work shows as Work.
     */
    private static String folderDisplayName(String type, String id) {
        if (type.equals(MailFolder.INBOX_FOLDER)) {
            return Messages.getMessageText("Inbox");
        }
        if (type.equals(MailFolder.DELETED_FOLDER)) {
            return Messages.getMessageText("DeletedItems");
        }
        if (type.equals(MailFolder.JUNK_FOLDER)) {
            return Messages.getMessageText("JunkEmail");
        }
        if (type.equals(MailFolder.SENT_FOLDER)) {
            return Messages.getMessageText("SentItems");
        }
        if (id != null) {
            if (id.equals(MailFolder.SPECIAL_ID_TWO)) {
                return Messages.getMessageText("Outbox");
            }
            if (id.equals(MailFolder.SPECIAL_ID_THREE)) {
                return Messages.getMessageText("Drafts");
            }
        }
        return type;
    }

    /**
     * Callbacks of the implemented listener interfaces that this screen ignores.
     */
    public final void storeEntry(int i, String s, String s1) {}

    public final void onPresence(String s, String s1) {}

    /**
     * Re-runs the address book filter with the current filter text, keeping checkboxes only if
     * they are on.
     */
    private void refreshContactFilter() {
        fillContacts(searchFilter.getText(), rowsKeepChecks);
    }

    /**
     * In the address book the filter is cleared and the list refilled before the snapshot is
     * retaken, so fillContacts still sees the new contact as missing and inserts its row.
     * Elsewhere the next visit reloads everything.
     */
    public final void onItemAdded(Buddy buddy, String s, int i, int j) {
        if (isState(stateContacts)) {
            searchFilter.setText("");
            refreshContactFilter();
            contacts = MessengerHub.getInstance().getSession((byte) 0).findMatching("");
            return;
        }
        contactsLoaded = false;
    }

    /**
     * Re-renders what a changed contact affects, matched by its first name: in the list, rows
     * whose sender equals it; in the address book, the icon item of each contact row with that
     * first name. Other views are left alone.
     */
    public final void onItemUpdated(Buddy buddy, String s, boolean flag, int i, int j, int k, int l, byte b, boolean flag1,
            boolean flag2) {
        if (isState(stateList)) {
            if (mailItemsByWidget != null) {
                display.beginUpdate();
                synchronized (mailItemsByWidget) {
                    Enumeration enumeration = mailItemsByWidget.keys();
                    while (enumeration.hasMoreElements()) {
                        Object key = enumeration.nextElement();
                        FileEntry mail;
                        if ((mail = (FileEntry) mailItemsByWidget.get(key)) != null && mail.group != null
                                && mail.group.equals(buddy.getFirstName())) {
                            fillMailItem((ChatView) key, mail);
                        }
                    }
                }
                display.endUpdate();
                display.repaint();
            }
            return;
        }
        if (isState(stateContacts)) {
            if (contactByWidget != null) {
                display.beginUpdate();
                synchronized (contactByWidget) {
                    Enumeration enumeration = contactByWidget.keys();
                    while (enumeration.hasMoreElements()) {
                        Object key = enumeration.nextElement();
                        Buddy contact;
                        if ((contact = (Buddy) contactByWidget.get(key)).getFirstName().equals(buddy.getFirstName())) {
                            Vector vector;
                            (vector = ((ChatView) key).getItems()).removeElementAt(0);
                            vector.insertElementAt(ImageCache.frameForContact(contact), 0);
                        }
                    }
                }
                display.endUpdate();
                display.repaint();
            }
        }
    }

    /**
     * Removes a contact row: with null the highlighted row, otherwise the row of the buddy's
     * nickname. Nothing happens before loadContacts has made the tables, and an unknown nickname
     * is ignored.
     */
    public final void onItemRemoved(Buddy buddy, int i, int j, String s) {
        if (contactWidgetByKey != null) {
            display.beginUpdate();
            if (buddy == null) {
                ChatView chatview = (ChatView) contactList.getSelectedOption();
                contactList.removeRow("", chatview);
                if (contactWidgetByKey.get(chatview.getTitle()) != null) {
                    contactWidgetByKey.remove(chatview.getTitle());
                }
                contactByWidget.remove(chatview);
            } else {
                String key = buddy.getNickname();
                ChatView chatview;
                if ((chatview = (ChatView) contactWidgetByKey.get(key)) != null) {
                    contactList.removeRow("", chatview);
                    contactWidgetByKey.remove(key);
                    contactByWidget.remove(chatview);
                }
            }
            display.endUpdate();
            display.repaint();
        }
    }

    public final void onRename(String s, String s1) {}

    /**
     * Puts the kept compose form back after another screen.
     */
    public final void reopenCompose() {
        openCompose(currentMail, composeMode, editingDraft, null, true);
    }

    /**
     * Acts as if the highlighted row was tapped.
     */
    public final void openSelectedMail() {
        onResult((ChatView) mailList.getSelectedOption());
    }

    /**
     * True if any attachment declares a size of 0; a null size is skipped and a non-number throws
     * NumberFormatException. hasNonEmptyAttachment below is the same test for a non-zero size.
     */
    private boolean hasEmptyAttachment() {
        FileEntry mail = findMailItem(selectedMailId, false);
        for (int i = 0; i < mail.marks.size(); i++) {
            Object[] attachment;
            if ((attachment = (Object[]) mail.marks.elementAt(i))[2] != null && Integer.parseInt((String) attachment[2]) == 0) {
                return true;
            }
        }
        return false;
    }

    private boolean hasNonEmptyAttachment() {
        FileEntry mail = findMailItem(selectedMailId, false);
        for (int i = 0; i < mail.marks.size(); i++) {
            Object[] attachment;
            if ((attachment = (Object[]) mail.marks.elementAt(i))[2] != null && Integer.parseInt((String) attachment[2]) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the command byte of a menu entry. Most branches return at once; 19 outside the list and
     * the address book falls through the later tests and matches nothing.
     */
    public final void onMessage(ListMenu menu, byte command) {
        if (command == 1) {
            onResult((ChatView) mailList.getSelectedOption());
            return;
        }
        // Asks for the rest of a partial mail once: archived blocks a second request and hides the
        // command, and priority 1 lets onMailBody turn a still-cut answer into priority 2.
        if (command == 35) {
            FileEntry mail;
            if ((mail = findMailItem(selectedMailId, false)) != null && !mail.archived && mail.locked) {
                attachmentMenu.hideItem(downloadMailCmd);
                mail.priority = 1;
                mail.archived = true;
                bufferSize = Runtime.getRuntime().freeMemory();
                if (bufferSize < MEMORY_THRESHOLD) {
                    bufferSize = SMALL_BUFFER;
                } else {
                    bufferSize = LARGE_BUFFER;
                }
                ServerConfig.getInstance().getConnection().getMailMessage(mail.name, mail.path, bufferSize, mail.locked);
            }
            return;
        }
        // Bodies of mails listed in openedMailIds are freed first, and the recipient memory is
        // cleared once the form exists.
        if (command == 2) {
            clearTruncatedMails();
            openCompose(currentOpenMail(), modeReply, false, null, false);
            clearRecipients();
            return;
        }
        if (command == 3) {
            clearTruncatedMails();
            openCompose(currentOpenMail(), modeReplyAll, false, null, false);
            clearRecipients();
            return;
        }
        if (command == 4) {
            clearTruncatedMails();
            openCompose(currentOpenMail(), modeForward, false, null, false);
            clearRecipients();
            return;
        }
        if (command == 28) {
            showModifyContact();
            return;
        }
        // From the open mail the new contact form is prefilled with the sender.
        if (command == 5) {
            String s = "";
            if (isState(stateOpenMail)) {
                FileEntry mail;
                if ((mail = findMailItem(selectedMailId, false)) != null) {
                    s = mail.group;
                }
                clearTruncatedMails();
            }
            showNewContact(s);
            return;
        }
        // Download first checks sizes and warns about empty files, then opens a directory browser;
        // its answer comes back through onData or onEvent and then display().
        if (command == 39) {
            if (checkAttachmentSizes()) {
                if (hasEmptyAttachment()) {
                    Boolean hasOthers = new Boolean(hasNonEmptyAttachment());
                    display.beginUpdate();
                    AlertManager.getInstance().showAlert(Messages.getMessageText("ZeroByteAttachmentWarningTitle"), Messages.getMessageText("ZeroByteAttachmentWarningMsg"),
                            AlertType.WARNING, Messages.getMessageText("Ok"), null, null, (byte) 46, hasOthers, this, (byte) 18);
                    display.endUpdate();
                    return;
                }
                FileBrowser browser;
                (browser = new FileBrowser(this, false, 2, true)).setCallback(this, null);
                browser.setListener(this);
                setState(stateFileBrowser);
                browser.display();
            }
            return;
        }
        // Cancels this mail's transfers and offers the download command again.
        if (command == 40) {
            ServerConfig.getInstance().getConnection();
            cancelDownloads(selectedMailId);
            return;
        }
        // The auto-subscription confirmation differs only in its last argument, 17 or 18, chosen
        // by whether StateHolder's current value is 0.
        if (command == 41) {
            if (StateHolder.getInstance().current == 0) {
                AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubAutosuscription"), Messages.getMessageText("CancelAutoSuscConfirm"), AlertType.INFO,
                        Messages.getMessageText("Ok"), Messages.getMessageText("Cancel"), null, (byte) 31, null, this, (byte) 17);
                return;
            }
            AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubAutosuscription"), Messages.getMessageText("CancelAutoSuscConfirm"), AlertType.INFO,
                    Messages.getMessageText("Ok"), Messages.getMessageText("Cancel"), null, (byte) 31, null, this, (byte) 18);
            return;
        }
        // Contacts with isOnline true get a dialog that also offers remove and block; the others a
        // plain remove dialog.
        if (command == 29) {
            Buddy buddy;
            if ((buddy = (Buddy) contactByWidget.get(contactList.getSelectedOption())) != null) {
                display.beginUpdate();
                if (buddy.isOnline()) {
                    AlertManager.getInstance().showAlert(Messages.getMessageText("RemoveUserTitle"), Messages.getMessageText("RemoveUserIntro"), AlertType.WARNING,
                            Messages.getMessageText("RemoveContact"), Messages.getMessageText("Cancel"), Messages.getMessageText("RemoveAndBlockContact"), (byte) 37, buddy,
                            this, (byte) -1);
                } else {
                    AlertManager.getInstance().showAlert(Messages.getMessageText("RemoveUserTitle"), Messages.getMessageText("RemoveAddBookUserIntro"), AlertType.WARNING,
                            Messages.getMessageText("RemoveContact"), Messages.getMessageText("Cancel"), null, (byte) 36, buddy, this, (byte) -1);
                }
                display.endUpdate();
            }
            return;
        }
        // Validates the new contact form in order: names, phone, location and birthday all empty;
        // then, for a valid e-mail, an empty nickname and a bad date; else the e-mail or nickname
        // error. The tick copies the e-mail into the messenger address.
        if (command == 30) {
            ScrollList form;
            String firstName = ((InputField) (form = (ScrollList) secondaryForm.child).getItem(0)).getText();
            String lastName = ((InputField) form.getItem(1)).getText();
            String nickname = ((InputField) form.getItem(2)).getText();
            String email = ((InputField) form.getItem(3)).getText();
            String location = ((InputField) form.getItem(4)).getText();
            String phone = ((InputField) form.getItem(5)).getText();
            String birthday = ((InputField) form.getItem(6)).getText();
            String messengerAddress = "";
            if (((TagItem) form.getItem(7)).isChecked()) {
                messengerAddress = email;
            }
            if (firstName.equals("") && lastName.equals("") && phone.equals("") && location.equals("")
                    && ((InputField) form.getItem(6)).getText().equals("")) {
                display.beginUpdate();
                AlertManager.getInstance().showAlert(Messages.getMessageText("InputError"), Messages.getMessageText("EmptyModify"), AlertType.WARNING, Messages.getMessageText("Ok"),
                        null, null, (byte) 34, null, this, (byte) -1);
                display.endUpdate();
                return;
            }
            if (!email.equals("") && Validators.looksLikeEmail(email)) {
                if (nickname.equals("")) {
                    display.beginUpdate();
                    AlertManager.getInstance().showAlert(Messages.getMessageText("InputError"), Messages.getMessageText("EmptyNickname"), AlertType.WARNING,
                            Messages.getMessageText("Ok"), null, null, (byte) 34, null, this, (byte) -1);
                    display.endUpdate();
                    return;
                }
                if (!birthday.equals(formatDate((Calendar) null, true)) && !Validators.isValidDate(birthday)) {
                    display.beginUpdate();
                    AlertManager.getInstance().showAlert(Messages.getMessageText("InputError"), Messages.getMessageText("InvalidDate"), AlertType.WARNING,
                            Messages.getMessageText("Ok"), null, null, (byte) 34, null, this, (byte) -1);
                    display.endUpdate();
                    return;
                }
                ServerConfig.getInstance().getConnection().addContact((byte) 0, messengerAddress, firstName, lastName, nickname, email, phone,
                        location, parseDate(birthday));
                // After saving, the screen goes back to where the form was opened from.
                if (viewingMail) {
                    showMail(currentMail);
                    return;
                }
                showAddressBook(rowsKeepChecks);
                return;
            }
            display.beginUpdate();
            if (nickname.equals("")) {
                AlertManager.getInstance().showAlert(Messages.getMessageText("InputError"), Messages.getMessageText("EmptyEmailNickname"), AlertType.WARNING,
                        Messages.getMessageText("Ok"), null, null, (byte) 34, null, this, (byte) -1);
            } else {
                AlertManager.getInstance().showAlert(Messages.getMessageText("InputError"), Messages.getMessageText("CONTACTS_BAD_EMAIL_ARGUMENT"), AlertType.WARNING,
                        Messages.getMessageText("Ok"), null, null, (byte) 34, null, this, (byte) -1);
            }
            display.endUpdate();
            return;
        }
        // Remove only asks here, handing the alert the ticked rows in selection mode or
        // selectedMailId from the open mail.
        if (command == 6) {
            if (isState(stateList)) {
                if (multiSelect) {
                    display.beginUpdate();
                    Vector vector;
                    if ((vector = mailList.getSelectedRows()) != null && vector.size() > 0) {
                        AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubRemoveMail"),
                                Messages.formatMessage("ConfirmDeleteMails", new String[]{String.valueOf(vector.size())}), AlertType.WARNING,
                                Messages.getMessageText("Remove"), Messages.getMessageText("Cancel"), null, (byte) 16, vector, this, (byte) 18);
                    }
                    display.endUpdate();
                    display.repaint();
                    return;
                }
                AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubRemoveMail"), Messages.getMessageText("ConfirmDeleteMail"), AlertType.WARNING,
                        Messages.getMessageText("Remove"), Messages.getMessageText("Cancel"), null, (byte) 17, null, this, (byte) 18);
                return;
            }
            AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubRemoveMail"), Messages.getMessageText("ConfirmDeleteMail"), AlertType.WARNING,
                    Messages.getMessageText("Remove"), Messages.getMessageText("Cancel"), null, (byte) 18, selectedMailId, this, (byte) 18);
            setState(stateList);
            return;
        }
        if (command == 7) {
            sendMail();
            return;
        }
        // Contact info hands the display to ContactViewScreen: displayMode 0 makes isState see
        // stateNone meanwhile, and stateContactInfo lets display() return to the address book.
        if (command == 27) {
            ChatView chatview;
            if ((chatview = (ChatView) contactList.getSelectedOption()) != null) {
                Buddy buddy = (Buddy) contactByWidget.get(chatview);
                ItMobile.getInstance().displayMode = 0;
                setState(stateContactInfo);
                new ContactViewScreen(this, buddy);
                ServerConfig.getInstance().getConnection().getContact(buddy.getNickname());
            }
            return;
        }
        // Filter opens the text editor on searchFilter through handleItem.
        if (command == 32) {
            handleItem(searchFilter);
            return;
        }
        // Modify validation: nothing happens while any field still shows the placeholder; then
        // come all fields empty, a missing or bad e-mail, an empty nickname, a bad date and a
        // non-numeric phone, in that order.
        if (command == 31) {
            ScrollList form;
            String firstName = ((InputField) (form = (ScrollList) secondaryForm.child).getItem(0)).getText();
            String lastName = ((InputField) form.getItem(1)).getText();
            String nickname = ((InputField) form.getItem(2)).getText();
            String email = ((InputField) form.getItem(3)).getText();
            String location = ((InputField) form.getItem(4)).getText();
            String phone = ((InputField) form.getItem(5)).getText();
            String birthday = ((InputField) form.getItem(6)).getText();
            String messengerAddress = "";
            if (((TagItem) form.getItem(7)).isChecked()) {
                messengerAddress = email;
            }
            String loading = Messages.getMessageText("Loading4");
            // Fields still showing the placeholder mean the contact info has not arrived yet.
            if (!firstName.equals(loading) && !lastName.equals(loading) && !nickname.equals(loading) && !phone.equals(loading)
                    && !location.equals(loading) && !((InputField) form.getItem(6)).getText().equals(loading)) {
                if (firstName.equals("") && lastName.equals("") && phone.equals("") && location.equals("")
                        && ((InputField) form.getItem(6)).getText().equals("")) {
                    display.beginUpdate();
                    AlertManager.getInstance().showAlert(Messages.getMessageText("InputError"), Messages.getMessageText("EmptyModify"), AlertType.WARNING,
                            Messages.getMessageText("Ok"), null, null, (byte) 39, null, this, (byte) -1);
                    display.endUpdate();
                    return;
                }
                if (email == null || email.equals("") || !Validators.looksLikeEmail(email)) {
                    display.beginUpdate();
                    if (nickname.equals("")) {
                        AlertManager.getInstance().showAlert(Messages.getMessageText("InputError"), Messages.getMessageText("EmptyEmailNickname"), AlertType.WARNING,
                                Messages.getMessageText("Ok"), null, null, (byte) 39, null, this, (byte) -1);
                    } else {
                        AlertManager.getInstance().showAlert(Messages.getMessageText("InputError"), Messages.getMessageText("CONTACTS_BAD_EMAIL_ARGUMENT"),
                                AlertType.WARNING, Messages.getMessageText("Ok"), null, null, (byte) 39, null, this, (byte) -1);
                    }
                    display.endUpdate();
                    return;
                }
                if (nickname == null || nickname.equals("")) {
                    display.beginUpdate();
                    AlertManager.getInstance().showAlert(Messages.getMessageText("InputError"), Messages.getMessageText("EmptyNickname"), AlertType.WARNING,
                            Messages.getMessageText("Ok"), null, null, (byte) 39, null, this, (byte) -1);
                    display.endUpdate();
                    return;
                }
                if (!birthday.equals(formatDate((Calendar) null, true)) && !Validators.isValidDate(birthday)) {
                    display.beginUpdate();
                    AlertManager.getInstance().showAlert(Messages.getMessageText("InputError"), Messages.getMessageText("InvalidDate"), AlertType.WARNING,
                            Messages.getMessageText("Ok"), null, null, (byte) 39, null, this, (byte) -1);
                    display.endUpdate();
                    return;
                }
                if (phone != null && !phone.equals("") && !Validators.isNumeric(phone)) {
                    display.beginUpdate();
                    AlertManager.getInstance().showAlert(Messages.getMessageText("InputError"), Messages.getMessageText("InvalidPhone"), AlertType.WARNING,
                            Messages.getMessageText("Ok"), null, null, (byte) 39, null, this, (byte) -1);
                    display.endUpdate();
                    return;
                }
                ServerConfig.getInstance().getConnection().modifyContact(editingContactId, null, firstName, lastName, phone, location, email,
                        parseDate(birthday), nickname, messengerAddress);
                showAddressBook(rowsPlain);
            }
            return;
        }
        // Close leaves the open mail: partial bodies are freed and display() rebuilds the list
        // only if needed.
        if (command == 8) {
            viewingMail = false;
            clearTruncatedMails();
            display();
            return;
        }
        if (command == 9) {
            String s = null;
            ChatView chatview;
            if (isState(stateContacts) && (chatview = (ChatView) contactList.getSelectedOption()) != null) {
                String key = chatview.getTitle();
                if (lowercaseAddresses.containsKey(key)) {
                    s = lowercaseAddresses.get(key).toString();
                }
            }
            // Cleared first: openCompose marks the preset To as a hand edit.
            clearRecipients();
            openCompose(null, modeNew, false, s, false);
            return;
        }
        // Move opens the picker in target mode if a mail is highlighted or ticked; inside the
        // picker it moves to the highlighted folder.
        if (command == 10) {
            if (isState(stateList)) {
                if (multiSelect) {
                    Vector vector;
                    if ((vector = mailList.getSelectedRows()) != null && vector.size() > 0) {
                        folderSelectMode = true;
                        showFolderPicker();
                    }
                    return;
                }
                if (mailList.getSelectedOption() != null) {
                    folderSelectMode = true;
                    showFolderPicker();
                    return;
                }
            } else if (isState(stateFolders)) {
                moveSelectedMails((MailFolder) null);
            }
            return;
        }
        // Select in the picker opens the folder; in the list it rebuilds every row with checkboxes
        // and switches to the selection menu.
        if (command == 11) {
            if (isState(stateFolders)) {
                onResult((ChatView) folderList.getSelectedOption());
                return;
            }
            if (isState(stateList)) {
                display.beginUpdate();
                showMailList(rowsChecked);
                updateMenu();
                display.menu = selectionMenu;
                display.endUpdate();
                display.repaint();
            }
            return;
        }
        if (command == 12) {
            folderSelectMode = false;
            showFolderPicker();
            return;
        }
        if (command == 13) {
            showAddressBook(rowsPlain);
            return;
        }
        // Go to follows the current notification: kind 0 opens a conversation by its size field,
        // kind 1 returns to the inbox, others open a chat with the named contact. From compose it
        // first asks to save a draft.
        if (command == 14) {
            if (NotificationQueue.instance.currentMessage != null) {
                if (isState(stateCompose)) {
                    AlertManager.getInstance().showAlert(Messages.getMessageText("SaveMail"), Messages.getMessageText("AskSaveDraft"), AlertType.WARNING,
                            Messages.getMessageText("Yes"), Messages.getMessageText("No"), null, (byte) 41, null, this, (byte) -1);
                    return;
                }
                if (NotificationQueue.instance.currentMessage.kind == 0) {
                    ItMobile.getInstance().messengerScreen.openConversation(NotificationQueue.instance.currentMessage.size);
                    return;
                }
                if (NotificationQueue.instance.currentMessage.kind == 1) {
                    refresh(true);
                    return;
                }
                ItMobile.getInstance().messengerScreen.openChat(
                        MessengerHub.getInstance().getSession((byte) 0).findItem(NotificationQueue.instance.currentMessage.name), false);
            }
            return;
        }
        // Settings, services and disconnect give the display away, so displayMode is set to 0
        // first.
        if (command == 15) {
            ItMobile.getInstance().displayMode = 0;
            SettingsForm settings;
            (settings = new SettingsForm(this, 2)).display();
            return;
        }
        if (command == 16) {
            ItMobile.getInstance().displayMode = 0;
            ItMobile.getInstance().messengerScreen.showContactsScreen();
            return;
        }
        if (command == 17) {
            ItMobile.getInstance().displayMode = 0;
            ItMobile.getInstance().messengerScreen.onMessage(ItMobile.getInstance().messengerScreen.menu, (byte) 15);
            return;
        }
        // Exit only asks; the three-button alert offers cancel and two exit choices.
        if (command == 18) {
            display.beginUpdate();
            AlertManager.getInstance().showAlert(Messages.getMessageText("Exit"), Messages.getMessageText("ExitApplication"), AlertType.INFO, Messages.getMessageText("Cancel"),
                    Messages.getMessageText("ExitApplicationMenu1"), Messages.getMessageText("ExitApplicationMenu2"), (byte) 19, null, this, (byte) 18);
            display.endUpdate();
            return;
        }
        // Refresh resyncs the listed folder, or in the address book the contacts followed by a
        // refilter.
        if (command == 19) {
            if (isState(stateList)) {
                syncFolder(currentFolder, false);
                return;
            }
            if (isState(stateContacts)) {
                ServerConfig.getInstance().getConnection().syncContacts();
                refreshContactFilter();
                return;
            }
        }
        // Camera capture returns through onResult(String, byte[], Object[], Image) and the file
        // browser through loadPreviewFile; setState leaves the calling view in previousState so
        // display() can restore it.
        if (command == 20) {
            setState(stateCamera);
            MediaCaptureCanvas.instance.reset();
            MediaCaptureCanvas.instance.setListener(this);
            MediaCaptureCanvas.instance.setCallback(this, null);
            MediaCaptureCanvas.instance.display();
            return;
        }
        if (command == 21) {
            setState(stateFileBrowser);
            FileBrowser browser;
            (browser = new FileBrowser(this, false, 0, false)).setListener(this);
            browser.setCallback(this, null);
            browser.display();
            return;
        }
        // Back depends on the view: contact forms return to the mail or address book, compose asks
        // to save and drops the pending attachment, the address book and a selection rebuild the
        // list, anything else goes through display().
        if (command == 22) {
            if (isState(stateNewContact)) {
                if (viewingMail) {
                    showMail(currentMail);
                    return;
                }
                showAddressBook(rowsKeepChecks);
                return;
            }
            if (isState(stateModifyContact)) {
                showAddressBook(rowsPlain);
                return;
            }
            if (isState(stateCompose)) {
                display.beginUpdate();
                AlertManager.getInstance().showAlert(Messages.getMessageText("SaveMail"), Messages.getMessageText("AskSaveDraft"), AlertType.WARNING,
                        Messages.getMessageText("Yes"), Messages.getMessageText("No"), null, (byte) 26, null, this, (byte) -1);
                display.endUpdate();
                pendingAttachmentInfo = null;
                pendingAttachmentData = null;
                return;
            }
            if (isState(stateContacts)) {
                show(true);
                return;
            }
            if (multiSelect) {
                multiSelect = false;
                folderSelectMode = false;
                show(true);
                return;
            }
            display();
            return;
        }
        if (command == -1) {
            return;
        }
        if (command == 24) {
            showCcBcc(true);
            return;
        }
        // Save draft stores with folder kind 0 and leaves through display().
        if (command == 25) {
            saveDraft((String) null, (byte) 0);
            display();
            return;
        }
        // Chat with the highlighted contact or with the open mail's sender, when one is found.
        if (command == 26) {
            Buddy buddy = null;
            if (isState(stateContacts)) {
                buddy = (Buddy) contactByWidget.get(contactList.getSelectedOption());
            } else if (isState(stateOpenMail)) {
                FileEntry mail;
                if ((mail = findMailItem(selectedMailId, false)) != null) {
                    buddy = MessengerHub.getInstance().getSession((byte) 0).findByAlias(mail.group.toLowerCase());
                }
                clearTruncatedMails();
            }
            if (buddy != null) {
                ItMobile.getInstance().messengerScreen.openChat(buddy, false);
            }
            return;
        }
        // Picker Ok writes ticked contacts plus typed addresses into the field; Close writes back
        // only what the vector held.
        if (command == 33) {
            openCompose(currentMail, composeMode, editingDraft, null, true);
            applyRecipients(false);
            return;
        }
        if (command == 34) {
            openCompose(currentMail, composeMode, editingDraft, null, true);
            applyRecipients(true);
            previousState = (short) stateList;
            return;
        }
        // Junk and Not Junk move the marked mails to the junk folder or the inbox.
        if (command == 36) {
            moveSelectedMails(findFolderByType(MailFolder.JUNK_FOLDER));
            return;
        }
        if (command == 37) {
            moveSelectedMails(findFolderByType(MailFolder.INBOX_FOLDER));
            return;
        }
        if (command == 38) {
            ItMobile.getInstance().messengerScreen.onMessage((ListMenu) null, (byte) 43);
        }
    }

    /**
     * Opens the download directory browser without the size checks of command 39.
     */
    public final void openAttachmentBrowser() {
        FileBrowser browser;
        (browser = new FileBrowser(this, false, 2, true)).setCallback(this, null);
        browser.setListener(this);
        setState(stateFileBrowser);
        browser.display();
    }

    /**
     * Frees the bodies of mails listed in openedMailIds and resets their partial-body flags and
     * priority; hidden is cleared so the next getMail requests the body again.
     */
    private void clearTruncatedMails() {
        int size = openedMailIds.size();
        for (int i = 0; i < size; i++) {
            FileEntry mail;
            if ((mail = findMailItem((String) openedMailIds.elementAt(i), false)) != null) {
                mail.summary = null;
                mail.locked = false;
                mail.archived = false;
                mail.priority = 0;
                if (mail.hidden) {
                    mail.hidden = false;
                }
            }
        }
        if (size > 0) {
            System.gc();
            openedMailIds.removeAllElements();
        }
    }

    /**
     * Returns true only if some attachment fits and none is too big; a null size counts as
     * fitting. Mixed sizes warn and return false, all too big show the can't-download alert and go
     * to the list state, and no attachments return false with no alert.
     */
    private boolean checkAttachmentSizes() {
        boolean downloadable = false;
        boolean warned = false;
        boolean tooBig = false;
        FileEntry mail = findMailItem(selectedMailId, false);
        for (int i = 0; i < mail.marks.size(); i++) {
            Object[] attachment;
            if ((attachment = (Object[]) mail.marks.elementAt(i))[2] != null
                    && Integer.parseInt((String) attachment[2]) > MAX_ATTACHMENT_SIZE) {
                tooBig = true;
            } else {
                downloadable = true;
            }
        }
        if (tooBig) {
            if (downloadable) {
                AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubAttToBigAlert"), Messages.getMessageText("AttToBig"), AlertType.WARNING,
                        Messages.getMessageText("Ok"), null, null, (byte) 40, null, this, (byte) -1);
                warned = true;
            } else {
                AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubAttToBigAlert"), Messages.getMessageText("AttToBigCantDownload"), AlertType.WARNING,
                        Messages.getMessageText("Ok"), null, null, (byte) 35, null, this, (byte) -1);
                setState(stateList);
            }
        }
        if (downloadable && !warned) {
            return true;
        }
        return false;
    }

    /**
     * Moves the ticked rows, or the highlighted one, to target, or to the picker's highlighted
     * folder when target is null. Rows leave the list and the hub at once; the server's answer
     * comes later through onMailMoved or onMoveMailFailed. Afterwards the selection ends and the
     * list is rebuilt.
     */
    private void moveSelectedMails(MailFolder target) {
        display.beginUpdate();
        if (target == null) {
            target = (MailFolder) folderByWidget.get((ChatView) folderList.getSelectedOption());
        }
        if (multiSelect) {
            Vector vector;
            if ((vector = mailList.getSelectedRows()) != null) {
                for (int i = 0; i < vector.size(); i++) {
                    ChatView chatview;
                    FileEntry mail;
                    if ((chatview = (ChatView) vector.elementAt(i)) != null && (mail = (FileEntry) mailItemsByWidget.get(chatview)) != null) {
                        detachMail(chatview, mail);
                        ServerConfig.getInstance().getConnection().moveMailToFolder(currentFolder, mail.path, target.parentId);
                    }
                }
            }
        } else {
            ChatView chatview;
            FileEntry mail;
            if ((chatview = (ChatView) mailList.getSelectedOption()) != null && (mail = (FileEntry) mailItemsByWidget.get(chatview)) != null) {
                detachMail(chatview, mail);
                ServerConfig.getInstance().getConnection().moveMailToFolder(currentFolder, mail.path, target.parentId);
            }
        }
        display.endUpdate();
        display.repaint();
        multiSelect = false;
        folderSelectMode = false;
        show(true);
    }

    /**
     * Drops a mail from the list, both tables and the hub cache.
     */
    private void detachMail(ChatView chatview, FileEntry mail) {
        mailList.removeRow("", chatview);
        mailItemsByWidget.remove(chatview);
        mailByUid.remove(mail.path);
        MessengerHub.getInstance().removeMail(mail.path);
    }

    /**
     * Clears all download marks of the mail and, if it is open, puts the attachment list back in
     * the header and offers the download again.
     */
    private void cancelDownloads(String uid) {
        FileEntry mail;
        if ((mail = findMailItem(uid, false)) != null) {
            mail.clearMarks();
            if (selectedMailId.equals(uid) && isState(stateOpenMail)) {
                display.beginUpdate();
                attachmentMenu.showItem(downloadAttachmentsCmd);
                attachmentMenu.hideItem(cancelTransfersCmd);
                NotificationPopup header;
                (header = (NotificationPopup) mailView.getItem(1)).setActionText(formatAttachments(mail.marks));
                header.dirty = true;
                mailView.dirty = true;
                display.endUpdate();
                display.repaint();
            }
        }
    }

    /**
     * Requests each attachment of size 1 to MAX_ATTACHMENT_SIZE into attachmentDirectory, marking
     * it before its request. A SecurityException clears that mark, reports denied access and
     * stops; an IllegalArgumentException, which a bad size text raises, stops silently. Requests
     * already made stay marked.
     */
    private void downloadAttachments() {
        FileEntry mail = findMailItem(selectedMailId, false);
        boolean started = false;
        for (int i = 0; i < mail.marks.size(); i++) {
            Object[] attachment = (Object[]) mail.marks.elementAt(i);
            try {
                if (attachment[2] != null && Integer.parseInt((String) attachment[2]) <= MAX_ATTACHMENT_SIZE
                        && Integer.parseInt((String) attachment[2]) != 0) {
                    mail.setMarked((String) attachment[0]);
                    started = true;
                    String path = attachmentDirectory + attachmentFileName(String.valueOf(attachment[1]));
                    ServerConfig.getInstance().getConnection().getMailAttachment(currentFolder, selectedMailId, (String) attachment[0], path);
                }
            } catch (SecurityException e) {
                e.printStackTrace();
                mail.clearMarked((String) attachment[0]);
                AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubAccessDenied"), Messages.getMessageText("FileSystemPermissionDenied"), AlertType.ERROR,
                        Messages.getMessageText("Ok"), null, null, (byte) 35, this, this, (byte) -1);
                setState(stateList);
                return;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return;
            }
        }
        if (started) {
            display.beginUpdate();
            attachmentMenu.hideItem(downloadAttachmentsCmd);
            attachmentMenu.showItem(cancelTransfersCmd);
            NotificationPopup header;
            (header = (NotificationPopup) mailView.getItem(1)).setActionText(Messages.getMessageText("Downloading"));
            header.dirty = true;
            mailView.onFocusLost();
            mailView.invalidateLayout();
            display.endUpdate();
            display.repaint();
        }
    }

    /**
     * Keeps only the last path part of a name, after '/' or '\', and prefixes "_" to an empty, "."
     * or ".." result. Example: "x/y\a.txt" gives "a.txt", "x/.." gives "_.." and "dir/" gives "_".
     */
    private static String attachmentFileName(String name) {
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String s = name.substring(cut + 1);
        if (s.length() == 0 || s.equals(".") || s.equals("..")) {
            return "_" + s;
        }
        return s;
    }

    private InputField recipientField(byte kind) {
        if (kind == fieldKindCc) {
            return ccField;
        }
        if (kind == fieldKindBcc) {
            return bccField;
        }
        return toField;
    }

    // Returns the typed addresses that are not checked contacts and drops those from the vector.
    private String mergeTypedRecipients(Vector vector) {
        String s = "";
        Vector items = contactList.getAllRows();
        // Clears the hand-typed flag, since the field is about to match the ticks.
        vector.setElementAt("", 0);
        for (int i = 1; i < vector.size(); i++) {
            boolean found = false;
            for (int j = 0; j < items.size(); j++) {
                String key;
                if ((key = ((ChatView) items.elementAt(j)).getTitle()) != null && lowercaseAddresses.containsKey(key)) {
                    String address = lowercaseAddresses.get(key).toString();
                    if (vector.elementAt(i).equals(address)) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                s = s + vector.elementAt(i) + ";";
            } else {
                // Removing shifts the next element into i, hence the step back.
                vector.removeElementAt(i);
                i--;
            }
        }
        return s;
    }

    private void applyRecipients(boolean keepTyped) {
        Vector vector = recipientValues(currentRecipientKind);
        String s = "";
        if (keepTyped) {
            for (int i = 1; i < vector.size(); i++) {
                s = s + (String) vector.elementAt(i) + ";";
            }
        } else {
            s = mergeTypedRecipients(vector);
            Vector checked;
            if ((checked = contactList.getSelectedRows()) != null) {
                for (int i = 0; i < checked.size(); i++) {
                    String key = ((ChatView) checked.elementAt(i)).getTitle();
                    if (lowercaseAddresses.containsKey(key)) {
                        String address = lowercaseAddresses.get(key).toString();
                        vector.addElement(address);
                        s = s + address + ";";
                    }
                }
            }
        }
        display.beginUpdate();
        if (s.length() > 0) {
            s = s.substring(0, s.lastIndexOf(';'));
        }
        recipientField(currentRecipientKind).setText(s);
        display.endUpdate();
        display.repaint();
    }

    /**
     * Stores the compose form in RecordStorage under folderKind. The highlighted draft is
     * overwritten only if it is the one being edited; otherwise a new entry gets uid, or the
     * current time in milliseconds, and for replies and forwards the original's uid as keyword.
     */
    public final void saveDraft(String uid, byte folderKind) {
        FileEntry mail = null;
        Object selected;
        if (isDraftOrOutbox(currentFolder) && mailList != null && (selected = mailList.getSelectedOption()) != null
                && (mail = getMail(selected, false)) != null && !mail.path.equals(editedDraftId)) {
            mail = null;
        }
        if (mail == null) {
            mail = new FileEntry();
            if (uid != null) {
                mail.path = uid;
            } else {
                mail.path = String.valueOf(System.currentTimeMillis());
            }
            mail.keyword = (composeMode.equals(modeReply) || composeMode.equals(modeReplyAll) || composeMode.equals(modeForward))
                    ? selectedMailId : "";
            // ...and the folder openCompose recorded on that mail.
            mail.hint = currentMail != null ? currentMail.hint : "";
        }
        mail.type = subjectField.getText();
        mail.summary = bodyField.editorModel.getText();
        mail.comment = toField.getText();
        mail.note = ccField.getText();
        mail.tag = bccField.getText();
        mail.label = composeMode;
        // A pending file attachment is stored as a mark built from its path and name, which
        // openCompose and sendMail read back from elements 1 and 4.
        if (pendingAttachmentInfo != null) {
            mail.addMark(null, pendingAttachmentInfo[1], null, pendingAttachmentInfo[0]);
        }
        RecordStorage.saveMail(MessengerHub.getInstance().getUserName(), mail, folderKind);
        editedDraftId = "";
    }

    /**
     * Removes the row of uid, or the highlighted one when uid is null, inside one display update.
     */
    public final void removeMail(String uid, boolean remote) {
        display.beginUpdate();
        ChatView chatview;
        if (uid != null) {
            chatview = (ChatView) mailByUid.get(uid);
        } else {
            chatview = (ChatView) mailList.getSelectedOption();
        }
        removeMailWidget(chatview, remote);
        display.endUpdate();
        display.repaint();
    }

    /**
     * Removes one row and its mail. Stored copies are deleted from RecordStorage, a pending outbox
     * copy also cancels its send, and remote deletes the server copy. If the list empties while
     * shown, checkFolderEmpty swaps in the empty bubble.
     */
    public final void removeMailWidget(ChatView chatview, boolean remote) {
        if (chatview != null) {
            FileEntry mail;
            if ((mail = (FileEntry) mailItemsByWidget.get(chatview)) != null) {
                detachMail(chatview, mail);
                if (mail.dirty) {
                    RecordStorage.deleteMail(mail.path);
                    if (isPendingOutbox(mail)) {
                        ServerConfig.getInstance().getConnection().cancelOutgoingMail(mail.path);
                    }
                }
                if (remote) {
                    ServerConfig.getInstance().getConnection().deleteMailMessage(mail.name, mail.path);
                }
            }
            updateTitle();
            if (StateHolder.getInstance().current != 18) {
                updateMenu();
            }
        }
        if (mailItemsByWidget.size() == 0 && isState(stateList) && StateHolder.getInstance().current != 18) {
            checkFolderEmpty(currentFolder);
        }
    }

    // Returns "-1" after showing an error when an address is invalid.
    private String formatRecipients(String header, String addresses) {
        String s = "";
        String[] parts;
        if ((parts = Rect.splitByChar(addresses, ';')) != null && !parts[0].equals("")) {
            for (int i = 0; i < parts.length; i++) {
                if (!Validators.looksLikeEmail(parts[i].trim())) {
                    display.beginUpdate();
                    AlertManager.getInstance().showAlert(Messages.getMessageText("InputError"), Messages.getMessageText("CONTACTS_BAD_EMAIL_ARGUMENT"), AlertType.WARNING,
                            Messages.getMessageText("Ok"), null, null, (byte) 33, null, this, (byte) -1);
                    display.endUpdate();
                    return "-1";
                }
                s = s + ", " + header + " " + parts[i].trim() + " <" + parts[i] + ">";
            }
            s = s.substring(1);
        }
        return s;
    }

    /**
     * Collects and validates recipients, stores an outbox copy, sends, and offers to add unknown
     * addresses. Cc and Bcc are read only while their rows are shown, and the first invalid field
     * stops everything with its own alert.
     */
    private void sendMail() {
        String recipients;
        String to;
        // Each formatRecipients result is either "-1" or a list; a "-1" at any step is carried
        // into recipients so the check below returns.
        if (!(to = formatRecipients("TO", toField.getText())).equals("-1") && addressFieldsVisible) {
            String cc;
            if ((cc = formatRecipients("CC", ccField.getText())).equals("-1")) {
                recipients = cc;
            } else {
                if (!to.equals("")) {
                    to = to + ", ";
                }
                String toCc = to + cc;
                String bcc;
                if ((bcc = formatRecipients("BC", bccField.getText())).equals("-1")) {
                    recipients = bcc;
                } else {
                    if (!toCc.equals("")) {
                        toCc = toCc + ", ";
                    }
                    recipients = toCc + bcc;
                }
            }
        } else {
            recipients = to;
        }
        if (recipients.equals("-1")) {
            return;
        }
        // No recipients at all asks the user to complete the form and stays in compose.
        if (recipients.equals("")) {
            AlertManager.getInstance().showAlert(Messages.getMessageText("InputError"), Messages.getMessageText("SendMailIncompleteForm"), AlertType.WARNING,
                    Messages.getMessageText("Ok"), null, null, (byte) 33, null, this, (byte) -1);
            setState(stateCompose);
            return;
        }
        String typed = "";
        if (toField.getText().length() > 0) {
            typed = toField.getText();
        }
        if (ccField.getText().length() > 0) {
            typed = typed + (typed.length() > 0 ? ";" + ccField.getText() : ccField.getText());
        }
        if (bccField.getText().length() > 0) {
            typed = typed + (typed.length() > 0 ? ";" + bccField.getText() : bccField.getText());
        }
        // Replies send an empty recipient text, with isReply and originalUid passed alongside.
        if (composeMode.equals(modeReply) || composeMode.equals(modeReplyAll)) {
            recipients = "";
        }
        String subject = subjectField.getText();
        String body = bodyField.editorModel.getText();
        boolean isReply;
        String originalUid = (isReply = composeMode.equals(modeReply) || composeMode.equals(modeReplyAll) || composeMode.equals(modeForward))
                ? selectedMailId : "";
        String uid = String.valueOf(System.currentTimeMillis());
        Object selected;
        FileEntry draft;
        // Sending the draft being edited reuses its uid and original, and reloads its first
        // attachment from its marks.
        if (isDraftOrOutbox(currentFolder) && mailList != null && (selected = mailList.getSelectedOption()) != null
                && (draft = getMail(selected, false)) != null && draft.path.equals(editedDraftId)) {
            uid = draft.path;
            originalUid = draft.keyword;
            if (draft.marks.size() > 0) {
                Object[] attachment = (Object[]) draft.marks.elementAt(0);
                pendingAttachmentInfo = new String[]{(String) attachment[4], (String) attachment[1]};
            }
        }
        int attachmentCount;
        // attachFile returns -1 when the file can't be read; then nothing is stored or sent and an
        // alert reports it.
        if ((attachmentCount = attachFile(uid)) > -1) {
            // The outbox copy uses the same uid, so onMailSent and onSendMailFailed can find it;
            // it is stored, and the list shown again, before the request, whose answer may come at
            // once and rebuild the list on the connection's thread.
            saveDraft(uid, outboxStatus);
            composeForm = null;
            show(true);
            ServerConfig.getInstance().getConnection().sendMailMessage(uid, saveSentCopy, MessengerHub.getInstance().getUserName(), composeMode,
                    isReply, originalUid, subject, recipients, body, attachmentCount);
            if (!typed.equals("")) {
                offerAddContacts(typed);
            }
            editedDraftId = "";
            return;
        }
        display.beginUpdate();
        AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubAttToBigAlert"), Messages.getMessageText("Alert_SendAttFailed"), AlertType.ERROR,
                Messages.getMessageText("Ok"), null, null, (byte) 2, null, this, (byte) -1);
        display.endUpdate();
    }

    /**
     * Uploads the one pending attachment under uid and returns how many were sent: 0 without one,
     * 1 after the upload call, -1 when the file can't be read or opening throws IOException.
     * Connector.open with 1 opens the file read-only.
     */
    private int attachFile(String uid) {
        int count = 0;
        if (pendingAttachmentInfo != null) {
            count = 1;
            try {
                FileConnection connection;
                if ((connection = (FileConnection) Connector.open(pendingAttachmentInfo[1], 1)).canRead()) {
                    ServerConfig.getInstance().getConnection().uploadMailAttachment(uid, String.valueOf(1), connection.getName(),
                            (int) connection.fileSize(), connection.openInputStream());
                } else {
                    count = -1;
                }
                connection.close();
            } catch (IOException e) {
                e.printStackTrace();
                count = -1;
            }
        } else if (pendingAttachmentData != null) {
            count = 1;
            ByteArrayInputStream stream = new ByteArrayInputStream((byte[]) pendingAttachmentData[1]);
            ServerConfig.getInstance().getConnection().uploadMailAttachment(uid, String.valueOf(1), (String) pendingAttachmentData[0],
                    ((byte[]) pendingAttachmentData[1]).length, stream);
        }
        return count;
    }

    private void offerAddContacts(String addresses) {
        if (!addresses.equals("")) {
            String[] parts = Rect.splitByChar(addresses, ';');
            String s = "";
            for (int i = 0; i < parts.length; i++) {
                if (!parts[i].trim().equals("")
                        && MessengerHub.getInstance().getSession((byte) 0).findByAlias(parts[i].trim().toLowerCase()) == null) {
                    s = s + parts[i].trim() + ",";
                }
            }
            if (s.length() > 0) {
                String unknown = s.substring(0, s.lastIndexOf(','));
                display.beginUpdate();
                AlertManager.getInstance().showAlert(Messages.getMessageText("AddToBook"), Messages.formatMessage("Alert_AddContacts", new String[]{unknown}),
                        AlertType.INFO, Messages.getMessageText("Ok"), Messages.getMessageText("Cancel"), null, (byte) 15, unknown, this, (byte) -1);
                display.endUpdate();
            }
        }
    }

    /**
     * True only for the drafts and outbox ids; null gives false.
     */
    private static boolean isDraftOrOutbox(String s) {
        if (s != null) {
            if (!s.equals(MailFolder.SPECIAL_ID_THREE) && !s.equals(MailFolder.SPECIAL_ID_TWO)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Folders are requested only while none is current.
     */
    public final void requestFolders() {
        if (currentFolder == null) {
            ServerConfig.getInstance().getConnection().syncMailFolders();
        }
    }

    /**
     * Brings a folder's list up to date. Drafts and outbox are rebuilt from storage at once,
     * keeping checkboxes; a server folder is requested only when onlyIfDirty is false or its
     * selected flag marks it dirty, and the flag is cleared. Unknown ids and null do nothing.
     */
    public final void syncFolder(String folderId, boolean onlyIfDirty) {
        if (folderId != null) {
            if (isDraftOrOutbox(folderId)) {
                display.beginUpdate();
                loadingText = Messages.getMessageText("LoadingMails");
                showMailList(rowsKeepChecks);
                if (StateHolder.getInstance().current != 18) {
                    updateMenu();
                    if (multiSelect) {
                        display.menu = selectionMenu;
                    } else {
                        display.menu = mainMenu;
                    }
                }
                display.endUpdate();
                display.repaint();
                return;
            }
            MailFolder mailfolder;
            if ((mailfolder = folderById(folderId)) != null && (!onlyIfDirty || mailfolder.selected)) {
                loadingText = Messages.getMessageText("LoadingMails");
                mailfolder.selected = false;
                ServerConfig.getInstance().getConnection().syncMailMessages(mailfolder.folderId, folderId);
            }
        }
    }

    /**
     * Linear search of the known folders by id; null when none matches. findFolderByType below
     * does the same by type, skipping folders without one.
     */
    private MailFolder folderById(String s) {
        Enumeration enumeration = folderByWidget.keys();
        while (enumeration.hasMoreElements()) {
            MailFolder mailfolder;
            if ((mailfolder = (MailFolder) folderByWidget.get(enumeration.nextElement())).parentId.equals(s)) {
                return mailfolder;
            }
        }
        return null;
    }

    private MailFolder findFolderByType(String s) {
        Enumeration enumeration = folderByWidget.keys();
        while (enumeration.hasMoreElements()) {
            MailFolder mailfolder;
            if ((mailfolder = (MailFolder) folderByWidget.get(enumeration.nextElement())).folderName != null && mailfolder.folderName.equals(s)) {
                return mailfolder;
            }
        }
        return null;
    }

    public final void onConnect() {}

    public final void onChatMessage(byte b, String s, boolean flag, boolean flag1) {}

    public final void onNotice(byte b, String s, String s1, boolean flag) {}

    public final void onContactPicture(Buddy buddy) {}

    public final void onNickChanged(String s, String s1) {}

    public final void onTopic(String s, String s1) {}

    /**
     * Handles one folder from the server. One arriving before the forms exist builds them; the
     * first inbox becomes the current folder, and folderConnected records whether this screen had
     * the display then. The current folder's mails are requested only while connected, else
     * refresh does it later.
     */
    public final void onMailFolder(String syncKey, String folderId, String type) {
        if (!initialized) {
            initForms();
        }
        folderSyncPending = false;
        MessengerHub.getInstance().putFolder(syncKey, folderId, type, folderDisplayName(type, null));
        if (currentFolder == null && type.equalsIgnoreCase(MailFolder.INBOX_FOLDER)) {
            currentFolder = folderId;
            folderConnected = ItMobile.getInstance().displayMode == ConnectionState.CONNECTED;
        }
        if (folderId.equalsIgnoreCase(currentFolder) && folderConnected) {
            ServerConfig.getInstance().getConnection().syncMailMessages(syncKey, folderId);
        }
    }

    /**
     * Stores the new sync key of a known folder; unknown folders are ignored.
     */
    public final void onFolderKeyChanged(String syncKey, String folderId) {
        MailFolder mailfolder;
        if ((mailfolder = folderById(folderId)) != null) {
            mailfolder.folderId = syncKey;
        }
    }

    /**
     * Passes the header to the hub unchanged.
     */
    public final void onMailHeader(String s, String s1, String s2, Calendar calendar, boolean flag, int i, boolean flag1, String s3,
            String s4, String s5) {
        MessengerHub.getInstance().putMailHeader(s, s1, s2, calendar, flag, i, flag1, s3, s4, s5);
    }

    public final void onLeave(String s) {}

    public final void onAvatar(byte[] data) {}

    public final void onStatusText(String s) {}

    public final void handleCommand(byte b) {}

    public final void onBlock(String s) {}

    /**
     * Pads to two digits: 7 gives "07", 12 stays "12".
     */
    private static String twoDigits(int value) {
        String s;
        if ((s = String.valueOf(value)).length() < 2) {
            s = "0" + s;
        }
        return s;
    }

    /**
     * Parses day/month/year: "05/03/1990" sets year 1990, month 2 (Calendar months start at 0) and
     * day 5, other fields keeping the current values. Empty text or the default date text gives
     * null; fewer than three parts or non-numbers throw.
     */
    private static Calendar parseDate(String s) {
        Calendar calendar = null;
        if (s != null && !s.equals("") && !s.equals(formatDate((Calendar) null, true))) {
            String[] parts = Rect.splitByChar(s, '/');
            (calendar = Calendar.getInstance()).set(Calendar.YEAR, Integer.parseInt(parts[2]));
            calendar.set(Calendar.MONTH, Integer.parseInt(parts[1]) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(parts[0]));
        }
        return calendar;
    }

    /**
     * Formats as dd/mm/yyyy, so 5 March 1990 gives "05/03/1990"; null gives the
     * "DefaultDateFormat" text.
     */
    private static String formatDate(Calendar calendar, boolean flag) {
        if (calendar != null) {
            return twoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "/" + twoDigits(calendar.get(Calendar.MONTH) + 1) + "/"
                    + String.valueOf(calendar.get(Calendar.YEAR));
        }
        return Messages.getMessageText("DefaultDateFormat");
    }

    /**
     * Fills the modify form only if it is still open for this contact; the messenger address comes
     * from the highlighted contact when it is the same one, otherwise the tick stays off.
     */
    public final void onContactInfo(String id, String firstName, String lastName, String location, Calendar birthday, String phone,
            String email, String nickname, String s, boolean flag) {
        if (isState(stateModifyContact) && editingContactId.equals(id)) {
            String messengerAddress = null;
            Buddy buddy;
            if ((buddy = selectedContact()) != null && buddy.getNickname().equals(editingContactId)) {
                messengerAddress = buddy.getFirstName();
            }
            fillContactForm(true, messengerAddress, firstName, lastName, location, formatDate(birthday, true), phone, email, nickname);
        }
    }

    /**
     * Creates the folder row and stores it in both folder tables and in folders at the
     * server's index. With the picker open, a placeholder is first swapped for the list.
     */
    public final void onFolderAdded(MailFolder folder, int index) {
        display.beginUpdate();
        // An empty picker holds two placeholder items, removed before the list goes in.
        if (isState(stateFolders) && !(((ScrollList) secondaryForm.child).getItem(0) instanceof ListPanel)) {
            ScrollList scrolllist;
            (scrolllist = (ScrollList) secondaryForm.child).removeItem(0);
            scrolllist.removeItem(0);
            scrolllist.addItem(folderList, true, true, 0, 0);
            scrolllist.normalizeSelection();
        }
        IconTextRow row = new IconTextRow(false, 0);
        String name = folderDisplayName(folder.folderName, folder.parentId);
        Vector vector = new Vector();
        String type = folder.folderName;
        String id = folder.parentId;
        Slot iconframe;
        // Icon by type, then by the local ids, with a generic folder icon last.
        if (type.equals(MailFolder.INBOX_FOLDER)) {
            iconframe = new Slot(ImageCache.folderMailPalette, 0);
        } else if (type.equals(MailFolder.DELETED_FOLDER)) {
            iconframe = new Slot(ImageCache.folderMailPalette, 3);
        } else if (type.equals(MailFolder.JUNK_FOLDER)) {
            iconframe = new Slot(ImageCache.folderMailPalette, 5);
        } else if (type.equals(MailFolder.SENT_FOLDER)) {
            iconframe = new Slot(ImageCache.folderMailPalette, 1);
        } else if (id != null && id.equals(MailFolder.SPECIAL_ID_TWO)) {
            iconframe = new Slot(ImageCache.folderMailPalette, 2);
        } else if (id != null && id.equals(MailFolder.SPECIAL_ID_THREE)) {
            iconframe = new Slot(ImageCache.folderMailPalette, 4);
        } else {
            iconframe = new Slot(ImageCache.folderMailPalette, 6);
        }
        vector.addElement(iconframe);
        vector.addElement(name);
        row.addItems(vector);
        folderByWidget.put(row, folder);
        widgetByFolder.put(folder, row);
        // index is the server's position, used for both folders and the picker row.
        folders.insertElementAt(folder, index);
        if (isState(stateFolders)) {
            folderList.insertRow(index, "", row);
            // The first folder ever added gets the highlight.
            if (folderByWidget.size() == 1) {
                folderList.selectCurrent();
            }
        }
        display.endUpdate();
        display.repaint();
    }

    /**
     * Adds a row for a new mail only while listing the folder it belongs to, mail.name holding its
     * folder id. A spacer and bubble shown for an empty folder are first swapped for the list, and
     * a row already shown for the uid is reused with its tick.
     */
    public final void onMailAdded(FileEntry mail, int index) {
        display.beginUpdate();
        if (isState(stateList) && currentFolder != null && mail.name.equals(currentFolder)) {
            if (!(((ScrollList) mainForm.child).getItem(0) instanceof ListPanel)) {
                ScrollList scrolllist;
                (scrolllist = (ScrollList) mainForm.child).removeItem(0);
                scrolllist.removeItem(0);
                scrolllist.addItem(mailList, true, true, 0, 0);
                scrolllist.normalizeSelection();
            }
            ChatView chatview = createMailItem(mail, false, rowsKeepChecks);
            mailItemsByWidget.put(chatview, mail);
            mailByUid.put(mail.path, chatview);
            mailList.insertRow(index, "", chatview);
            if (mailItemsByWidget.size() == 1) {
                mailList.selectCurrent();
            }
            updateTitle();
            updateMenu();
        }
        display.endUpdate();
        display.repaint();
    }

    /**
     * Stores a body chunk and updates whichever view shows that mail. Chunks are appended: a
     * summary of "Hello " plus "world" becomes "Hello world". Stored copies (dirty set) are left
     * alone, and truncated marks the body as partial.
     */
    public final void onMailBody(String uid, String text, boolean truncated) {
        FileEntry mail;
        if ((mail = findMailItem(uid, false)) != null && !mail.dirty) {
            text = mail.summary != null ? mail.summary + text : text;
            mail.summary = text;
            mail.locked = truncated;
            mail.archived = false;
            if (mail.hidden) {
                mail.hidden = false;
            }
        }
        if (selectedMailId.equals(uid)) {
            display.beginUpdate();
            // Outside the mail view, a reply or forward being composed quotes the updated mail
            // again.
            if (!isState(stateOpenMail) && !wasState(stateOpenMail)) {
                if ((isState(stateCompose) || wasState(stateCompose)) && !composeMode.equals(modeNew)) {
                    bodyField.setText(quoteOriginal(mail));
                    composeForm.invalidateLayout();
                    composeForm.onFocusLost();
                }
            } else {
                // A first partial answer offers the rest; after the rest was asked for, a
                // still-cut body turns priority 2, is listed for freeing and shows the truncated
                // note. The result goes into item 2, the body area.
                if (truncated) {
                    if (mail.priority == 0) {
                        text = text + Rect.lineBreaks(2) + Messages.getMessageText("DownloadRestMail2");
                        attachmentMenu.showItem(downloadMailCmd);
                    } else if (mail.priority == 1 || mail.priority == 2) {
                        mail.priority = 2;
                        openedMailIds.addElement(uid);
                        text = text + Rect.lineBreaks(2) + Messages.getMessageText("TruncatedMail");
                        attachmentMenu.hideItem(downloadMailCmd);
                    }
                }
                ((TextArea) mailView.getItem(2)).setText(text);
                mailView.invalidateLayout();
                mailView.onFocusLost();
            }
            display.endUpdate();
            display.repaint();
        }
    }

    /**
     * Records an attachment of the mail and shows it. In the mail view the header lists it as
     * "name (size)" after earlier ones; while forwarding, a row is inserted at the end of the
     * visible rows and the separator moved to it.
     */
    public final void onAttachmentInfo(String uid, String attachmentId, String name, int size) {
        FileEntry mail;
        if ((mail = findMailItem(uid, false)) != null && !mail.dirty) {
            mail.addMark(attachmentId, name, String.valueOf(size), name);
        }
        if (selectedMailId.equals(uid)) {
            display.beginUpdate();
            if (!isState(stateOpenMail) && !wasState(stateOpenMail)) {
                if ((isState(stateCompose) || wasState(stateCompose)) && composeMode.equals(modeForward)) {
                    int index = composeForm.getVisibleCount();
                    composeForm.insertItem(index, new IconButton(name, ImageCache.loadImage("/iconAtachment12x12.png"), screenWidth), true, true, 0, 0, 0);
                    composeForm.setSeparator(colorHighlight, index);
                    composeForm.invalidateLayout();
                    composeForm.onFocusLost();
                }
            } else {
                NotificationPopup header = (NotificationPopup) mailView.getItem(1);
                String entry = name + " (" + FileEntry.formatSize(size) + ")";
                String current = header.getActionText();
                header.setActionText(current != null && current.length() > 0 ? current + ",   " + entry : entry);
                header.dirty = true;
                mailView.invalidateLayout();
                mailView.onFocusLost();
                attachmentMenu.showItem(downloadAttachmentsCmd);
            }
            display.endUpdate();
            display.repaint();
        }
    }

    /**
     * Joins the addresses with "; " (["a", "b"] gives "a; b") and stores them as To (comment) or
     * Cc (note), with truncated kept in shared or favorite. The open mail's header and a reply
     * form are updated to match.
     */
    public final void onMailRecipients(String uid, boolean isTo, boolean truncated, String[] addresses) {
        String s = "";
        int length = addresses.length;
        for (int i = 0; i < length; i++) {
            if (i == length - 1) {
                s = s + addresses[i];
            } else {
                s = s + addresses[i] + "; ";
            }
        }
        FileEntry mail;
        if ((mail = findMailItem(uid, false)) != null && !mail.dirty) {
            if (isTo) {
                mail.shared = truncated;
                mail.comment = s;
            } else {
                mail.favorite = truncated;
                mail.note = s;
            }
        }
        if (selectedMailId.equals(uid)) {
            display.beginUpdate();
            if (isState(stateOpenMail) || wasState(stateOpenMail)) {
                NotificationPopup header = (NotificationPopup) mailView.getItem(1);
                if (isTo) {
                    header.setSectionOneText(s + (truncated ? "..." : ""));
                } else {
                    header.setSectionTwoText(s + (truncated ? "..." : ""));
                }
                header.dirty = true;
                mailView.onFocusLost();
                mailView.invalidateLayout();
            }
            // Compose forms other than a new mail get their recipients refilled.
            if ((isState(stateCompose) || wasState(stateCompose)) && !mail.dirty && !composeMode.equals(modeNew)) {
                fillReplyRecipients(mail, composeMode);
                composeForm.dirty = true;
            }
            display.endUpdate();
            display.repaint();
        }
    }

    // True while a file or camera picker is open on top of the given state.
    private boolean wasState(short state) {
        if (!isState(stateFileBrowser) && !isState(stateCamera) || previousState != state) {
            return false;
        }
        return true;
    }

    /**
     * Returns the mail of a row and makes it the selected mail. The first open per mail sets
     * hidden, marks it read on the server and redraws every row of the same path, then requests
     * the body if none is held and requestBody is set. Unknown widgets give null and leave
     * selectedMailId as it was.
     */
    private FileEntry getMail(Object widget, boolean requestBody) {
        FileEntry mail;
        if ((mail = (FileEntry) mailItemsByWidget.get(widget)) != null) {
            if (!mail.hidden) {
                mail.hidden = true;
                if (!mail.pinned) {
                    mail.pinned = true;
                    ServerConfig.getInstance().getConnection().markMessageAsRead(mail.name, mail.path, true);
                    if (mailItemsByWidget != null) {
                        display.beginUpdate();
                        synchronized (mailItemsByWidget) {
                            Enumeration enumeration = mailItemsByWidget.keys();
                            while (enumeration.hasMoreElements()) {
                                Object key = enumeration.nextElement();
                                FileEntry other;
                                if ((other = (FileEntry) mailItemsByWidget.get(key)) != null && other.path.equals(mail.path)) {
                                    other.pinned = mail.pinned;
                                    fillMailItem((ChatView) key, other);
                                }
                            }
                        }
                        display.endUpdate();
                        display.repaint();
                    }
                }
                if (mail.summary == null && requestBody) {
                    bufferSize = Runtime.getRuntime().freeMemory();
                    if (bufferSize < MEMORY_THRESHOLD) {
                        bufferSize = SMALL_BUFFER;
                    } else {
                        bufferSize = LARGE_BUFFER;
                    }
                    ServerConfig.getInstance().getConnection().getMailMessage(mail.name, mail.path, bufferSize, mail.locked);
                }
            }
            selectedMailId = mail.path;
        }
        return mail;
    }

    /**
     * Handles a tap. In the list it opens a server mail or edits a draft, refusing outbox mails
     * still being sent; in selection mode a tap does nothing here. In the picker it moves the
     * marked mails or opens the folder, marking it dirty so show fetches its mails.
     */
    public final void onResult(Object item) {
        if (isState(stateList)) {
            if (!multiSelect) {
                if (!isDraftOrOutbox(currentFolder)) {
                    showMail(getMail(item, true));
                    return;
                }
                FileEntry mail = getMail(item, false);
                if (isPendingOutbox(mail)) {
                    display.beginUpdate();
                    AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubSendingEmail"), Messages.getMessageText("Alert_SendingMail"), AlertType.WARNING,
                            Messages.getMessageText("Ok"), null, null, (byte) 0, null, this, (byte) 18);
                    display.endUpdate();
                    return;
                }
                // editedDraftId lets saveDraft and sendMail reuse this draft's entry.
                editedDraftId = mail.path;
                openCompose(mail, mail.label, true, null, false);
                clearRecipients();
            }
        } else if (isState(stateFolders)) {
            if (folderSelectMode) {
                onMessage((ListMenu) null, (byte) 10);
                return;
            }
            MailFolder mailfolder;
            if ((mailfolder = (MailFolder) folderByWidget.get(item)) != null) {
                currentFolder = mailfolder.parentId;
                mailfolder.selected = true;
                show(true);
            }
        }
    }

    /**
     * An outbox mail counts as still sending until markFailed sets readOnly.
     */
    private boolean isPendingOutbox(FileEntry mail) {
        if (currentFolder.equals(MailFolder.SPECIAL_ID_TWO) && !mail.readOnly) {
            return true;
        }
        return false;
    }

    /**
     * Called after fillContacts refills the list; the chat entry shows only for an actionable
     * highlighted contact.
     */
    public final void onComplete() {
        if (isState(stateContacts) && contactList.getSelectedOption() != null) {
            if (Validators.isActionable((Buddy) contactByWidget.get(contactList.getSelectedOption()))) {
                contactMenu.showItem(sendContactCmd);
                return;
            }
            contactMenu.hideItem(sendContactCmd);
        }
    }

    /**
     * Shows why the folder list failed. Item 0 is the list when mails are shown and is removed
     * alone; otherwise the spacer and bubble are both removed. Before the forms exist the text
     * goes to loadingText for the first list.
     */
    public final void onFolderSyncFailed(String code) {
        display.beginUpdate();
        if (mainForm != null && mainForm.child != null) {
            ScrollList scrolllist;
            if (!((scrolllist = (ScrollList) mainForm.child).getItem(0) instanceof ListPanel)) {
                scrolllist.removeItem(0);
            }
            scrolllist.removeItem(0);
            scrolllist.addItem(new SpacerItem(), true, false, 0, 0);
            Vector vector;
            (vector = new Vector()).addElement(Messages.getMessageText("SyncFoldersFailed") + ". " + Messages.getError(code));
            scrolllist.addItem(new MessageBubble(null, vector, new Color(0, 0, 0), new Color(255, 255, 255), new Color(255, 255, 255),
                    new Color(255, 255, 255)), true, true, 0, 0);
        } else {
            loadingText = Messages.getMessageText("SyncFoldersFailed") + ". " + Messages.getError(code);
        }
        updateMenu();
        display.endUpdate();
        display.repaint();
    }

    /**
     * A new-mail notice resyncs the listed folder at once unless it is Deleted or Sent or another
     * view is shown, and marks the inbox dirty for its next show. While another screen has the
     * display every folder but those two is marked dirty, once a folder is current. The
     * notification and sound follow in every case.
     */
    public final void onNewMail(String text) {
        if (ItMobile.getInstance().displayMode == ConnectionState.CONNECTED) {
            MailFolder mailfolder;
            if ((mailfolder = folderById(currentFolder)) != null && !mailfolder.folderName.equals(MailFolder.DELETED_FOLDER)
                    && !mailfolder.folderName.equals(MailFolder.SENT_FOLDER) && isState(stateList)) {
                syncFolder(currentFolder, false);
            }
            MailFolder inbox;
            if ((inbox = findFolderByType(MailFolder.INBOX_FOLDER)) != null) {
                markFolderDirty(inbox.parentId);
            }
        } else if (currentFolder != null) {
            markFolderDirty(null);
        }
        NotificationQueue.instance.enqueueMail(text, text);
        SoundPlayer.instance.playNewEmail();
    }

    // A null id marks every folder except deleted and sent items.
    private void markFolderDirty(String folderId) {
        Enumeration enumeration = folderByWidget.keys();
        if (folderId == null) {
            while (enumeration.hasMoreElements()) {
                MailFolder mailfolder;
                if (!(mailfolder = (MailFolder) folderByWidget.get(enumeration.nextElement())).folderName.equals(MailFolder.DELETED_FOLDER)
                        && !mailfolder.folderName.equals(MailFolder.SENT_FOLDER)) {
                    mailfolder.selected = true;
                }
            }
        } else {
            while (enumeration.hasMoreElements()) {
                MailFolder mailfolder;
                if ((mailfolder = (MailFolder) folderByWidget.get(enumeration.nextElement())).parentId.equals(folderId)) {
                    mailfolder.selected = true;
                }
            }
        }
    }

    /**
     * Swaps the list for the empty-folder bubble when the listed folder has no cached mails, and
     * keeps that text for later rebuilds.
     */
    public final void checkFolderEmpty(String folderId) {
        if (isState(stateList) && currentFolder != null && currentFolder.equals(folderId)) {
            display.beginUpdate();
            Vector vector;
            if ((vector = MessengerHub.getInstance().getMails(folderId)) == null || vector != null && vector.size() == 0) {
                if (mainForm != null) {
                    ScrollList scrolllist;
                    if (!((scrolllist = (ScrollList) mainForm.child).getItem(0) instanceof ListPanel)) {
                        scrolllist.removeItem(0);
                    }
                    scrolllist.removeItem(0);
                    scrolllist.addItem(new SpacerItem(), true, false, 0, 0);
                    Vector vector1;
                    (vector1 = new Vector()).addElement(Messages.getMessageText("MailFolderEmpty"));
                    scrolllist.addItem(new MessageBubble(null, vector1, new Color(0, 0, 0), new Color(255, 255, 255), new Color(255, 255, 255),
                            new Color(255, 255, 255)), true, true, 0, 0);
                    multiSelect = false;
                    display.menu = mainMenu;
                    clearMenu();
                }
                loadingText = Messages.getMessageText("MailFolderEmpty");
            }
            display.endUpdate();
            display.repaint();
        }
    }

    /**
     * Opens a text editor for the field, up to 2000 characters, and marks a recipient field as
     * typed by hand so the picker reads its text next time.
     */
    public final void handleItem(UiComponent field) {
        TextInputScreen editor = new TextInputScreen(Messages.getMessageText("Text"), (InputField) field, 0, 2000, display, this, null);
        ItMobile.getInstance().setScreen(editor.getTextBox());
        if (field == toField) {
            toValues.setElementAt("1", 0);
        }
        if (field == ccField) {
            ccValues.setElementAt("1", 0);
        }
        if (field == bccField) {
            bccValues.setElementAt("1", 0);
        }
    }

    /**
     * Runs when an editor closes: the body area reloads its text, and in the address book the
     * filter is applied.
     */
    public final void onResult(InputField field, boolean flag) {
        if (bodyField != null && field == bodyField.editorModel) {
            bodyField.reloadText();
            composeForm.dirty = true;
        }
        if (isState(stateContacts)) {
            fillContacts(field.getText(), rowsKeepChecks);
        }
    }

    public final void onRemoveMailFailed(String uid) {
        display.beginUpdate();
        AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubRemoveMail"), Messages.getMessageText("RemoveMailFailed"), AlertType.ERROR,
                Messages.getMessageText("Ok"), null, null, (byte) 42, uid, this, (byte) -1);
        display.endUpdate();
    }

    /**
     * A confirmed move stores the folder's new sync key and removes the row locally, without a
     * server delete.
     */
    public final void onMailMoved(String syncKey, String folderId, String uid) {
        MailFolder mailfolder;
        if ((mailfolder = folderById(folderId)) != null) {
            mailfolder.folderId = syncKey;
        }
        removeMail(uid, false);
    }

    public final void setStatus(byte b) {}

    /**
     * Code 402 shows only its error text; others are prefixed with the send failure text. The
     * outbox copy is then flagged failed.
     */
    public final void onSendMailFailed(String uid, String code) {
        display.beginUpdate();
        String s = Messages.getError(code);
        if (!code.equals("402")) {
            s = Messages.getMessageText("SendMailFailed") + ". " + s;
        }
        AlertManager.getInstance().showAlert(Messages.getMessageText("SendMail"), s, AlertType.ERROR, Messages.getMessageText("Ok"), null, null, (byte) 2, null, this,
                (byte) -1);
        display.endUpdate();
        markFailed(uid);
    }

    /** Flags the stored copy, and a shown row's copy, as failed so it can be edited and resent. */
    private void markFailed(String uid) {
        RecordStorage.updateMail(uid);
        FileEntry mail;
        // Before the first list there are no shown rows.
        if (mailByUid != null && (mail = findMailItem(uid, false)) != null) {
            mail.readOnly = true;
        }
    }

    public final void onMailSent(String uid) {
        // The stored copy goes first: the answer may come while the outbox rows are rebuilt.
        RecordStorage.deleteMail(uid);
        // Only the outbox list shows the copy, so only it is updated.
        if (currentFolder.equals(MailFolder.SPECIAL_ID_TWO)) {
            removeMail(uid, false);
            syncFolder(MailFolder.SPECIAL_ID_TWO, false);
        }
    }

    public final void refreshView() {
        display.repaint();
    }

    /**
     * A contact button opens the address book with checkboxes and ticks the contacts of its field.
     */
    public final void onAdded(SelectableItem button) {
        showAddressBook(rowsChecked);
        if (button == toButton) {
            selectRecipients(fieldKindDefault);
            return;
        }
        if (button == ccButton) {
            selectRecipients(fieldKindCc);
            return;
        }
        if (button == bccButton) {
            selectRecipients(fieldKindBcc);
        }
    }

    private Vector recipientValues(byte kind) {
        if (kind == fieldKindCc) {
            return ccValues;
        }
        if (kind == fieldKindBcc) {
            return bccValues;
        }
        return toValues;
    }

    // Checks the contacts matching the given recipient field; a leading "1" means the field was edited by hand.
    private void selectRecipients(byte kind) {
        Vector vector;
        if ((vector = recipientValues(kind)).firstElement().equals("1")) {
            contactList.deselectAll();
            vector.removeAllElements();
            vector.addElement("");
            String text;
            if (!(text = recipientField(kind).getText()).equals("")) {
                String[] parts = Rect.splitByChar(text, ';');
                for (int i = 0; i < parts.length; i++) {
                    String address = parts[i].trim().toLowerCase();
                    vector.addElement(address);
                    Buddy buddy;
                    if ((buddy = MessengerHub.getInstance().getSession((byte) 0).findByAlias(address)) != null) {
                        contactList.search(true, buddy.getNickname());
                    }
                }
            }
        } else if (kind != currentRecipientKind) {
            contactList.deselectAll();
            for (int i = 1; i < vector.size(); i++) {
                Buddy buddy;
                if ((buddy = MessengerHub.getInstance().getSession((byte) 0).findByAlias((String) vector.elementAt(i))) != null) {
                    contactList.search(true, buddy.getNickname());
                }
            }
        }
        currentRecipientKind = kind;
    }

    public final void onRemoved(SelectableItem button) {}

    /**
     * After a failed move the folders are marked dirty; a listed source or target is synced at
     * once and the others wait for their next show.
     */
    public final void onMoveMailFailed(String source, String target, String code) {
        display.beginUpdate();
        AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubMoveMail"), Messages.getMessageText("MoveMailFailed") + ". " + Messages.getError(code),
                AlertType.ERROR, Messages.getMessageText("Ok"), null, null, (byte) 2, null, this, (byte) -1);
        if (isState(stateList)) {
            if (currentFolder.equals(source)) {
                markFolderDirty(target);
                syncFolder(currentFolder, false);
            } else if (currentFolder.equals(target)) {
                markFolderDirty(source);
                syncFolder(currentFolder, false);
            } else {
                markFolderDirty(source);
                markFolderDirty(target);
            }
        } else {
            markFolderDirty(target);
            markFolderDirty(source);
        }
        display.endUpdate();
        display.repaint();
    }

    public final void onFolderCleared(String folderId) {
        checkFolderEmpty(folderId);
    }

    /**
     * Same swap as onFolderSyncFailed, only for the listed folder.
     */
    public final void onMailSyncFailed(String folderId, String code) {
        display.beginUpdate();
        if (isState(stateList) && currentFolder != null && currentFolder.equals(folderId)) {
            if (mainForm != null) {
                ScrollList scrolllist;
                if (!((scrolllist = (ScrollList) mainForm.child).getItem(0) instanceof ListPanel)) {
                    scrolllist.removeItem(0);
                }
                scrolllist.removeItem(0);
                scrolllist.addItem(new SpacerItem(), true, false, 0, 0);
                Vector vector;
                (vector = new Vector()).addElement(Messages.getMessageText("SyncMailFailed") + ". " + Messages.getError(code));
                scrolllist.addItem(new MessageBubble(null, vector, new Color(0, 0, 0), new Color(255, 255, 255), new Color(255, 255, 255),
                        new Color(255, 255, 255)), true, true, 0, 0);
                multiSelect = false;
                display.menu = mainMenu;
                clearMenu();
            } else {
                loadingText = Messages.getMessageText("SyncMailFailed") + ". " + Messages.getError(code);
            }
        }
        display.endUpdate();
        display.repaint();
    }

    /**
     * hidden is cleared so the next open requests the body again; code 400 shows its error text
     * alone. display() then leaves the mail view.
     */
    public final void onGetMailFailed(String uid, String code) {
        display.beginUpdate();
        FileEntry mail;
        if ((mail = findMailItem(uid, false)) != null) {
            mail.hidden = false;
        }
        String s = Messages.getError(code);
        if (!code.equals("400")) {
            s = Messages.getMessageText("GetMailFailed") + ". " + s;
        }
        AlertManager.getInstance().showAlert(Messages.getMessageText("SendMail"), s, AlertType.ERROR, Messages.getMessageText("Ok"), null, null, (byte) 2, null, this,
                (byte) -1);
        display.endUpdate();
        display();
    }

    /**
     * Handles view events: 3 is a size change, 100 a new notification whose go-to entry is added
     * to the four picker menus, 101 its removal, 0 the previous mail and anything else the next
     * mail.
     */
    public final void onIndexChanged(int event) {
        if (event == 3) {
            screenWidth = display.getWidth();
            if (isState(stateOpenMail)) {
                mailView.onFocusLost();
                mailView.invalidateLayout();
            }
            layoutFields();
            return;
        }
        if (event == 100) {
            clearGoToItems();
            String messageLabel = Messages.formatMessage("GoToMsg", new String[]{NotificationQueue.instance.currentMessage.path});
            String mailLabel = Messages.getMessageText("GoToMail");
            String presenceLabel = Messages.formatMessage("GoToPresence", new String[]{NotificationQueue.instance.currentMessage.path});
            if (NotificationQueue.instance.currentMessage.kind == 0) {
                new Slot(ImageCache.shortcutsPalette, 9);
                folderMenu.addItem(null, messageLabel, new Slot(ImageCache.mailPalette, 5), (byte) 14);
            } else if (NotificationQueue.instance.currentMessage.kind == 1) {
                new Slot(ImageCache.shortcutsPalette, 9);
                folderMenu.addItem(null, mailLabel, new Slot(ImageCache.mailPalette, 11), (byte) 14);
            } else if (NotificationQueue.instance.currentMessage.kind == 2) {
                new Slot(ImageCache.shortcutsPalette, 9);
                folderMenu.addItem(null, presenceLabel, new Slot(ImageCache.commonIconPalette, 18), (byte) 14);
            }
            folderMenu.addItem(null, Messages.getMessageText("Back"), new Slot(ImageCache.commonIconPalette, 2), (byte) 22);
            folderMenu.hideItem(0);
            if (NotificationQueue.instance.currentMessage.kind == 0) {
                new Slot(ImageCache.shortcutsPalette, 9);
                moveMenu.addItem(null, messageLabel, new Slot(ImageCache.mailPalette, 5), (byte) 14);
            } else if (NotificationQueue.instance.currentMessage.kind == 1) {
                new Slot(ImageCache.shortcutsPalette, 9);
                moveMenu.addItem(null, mailLabel, new Slot(ImageCache.mailPalette, 11), (byte) 14);
            } else if (NotificationQueue.instance.currentMessage.kind == 2) {
                new Slot(ImageCache.shortcutsPalette, 9);
                moveMenu.addItem(null, presenceLabel, new Slot(ImageCache.commonIconPalette, 18), (byte) 14);
            }
            moveMenu.addItem(null, Messages.getMessageText("Back"), new Slot(ImageCache.commonIconPalette, 2), (byte) 22);
            moveMenu.hideItem(0);
            if (NotificationQueue.instance.currentMessage.kind == 0) {
                new Slot(ImageCache.shortcutsPalette, 9);
                addContactMenu.addItem(null, messageLabel, new Slot(ImageCache.mailPalette, 5), (byte) 14);
            } else if (NotificationQueue.instance.currentMessage.kind == 1) {
                new Slot(ImageCache.shortcutsPalette, 9);
                addContactMenu.addItem(null, mailLabel, new Slot(ImageCache.mailPalette, 11), (byte) 14);
            } else if (NotificationQueue.instance.currentMessage.kind == 2) {
                new Slot(ImageCache.shortcutsPalette, 9);
                addContactMenu.addItem(null, presenceLabel, new Slot(ImageCache.commonIconPalette, 18), (byte) 14);
            }
            addContactMenu.addItem(null, Messages.getMessageText("Back"), new Slot(ImageCache.commonIconPalette, 2), (byte) 22);
            addContactMenu.hideItem(0);
            if (NotificationQueue.instance.currentMessage.kind == 0) {
                new Slot(ImageCache.shortcutsPalette, 9);
                modifyContactMenu.addItem(null, messageLabel, new Slot(ImageCache.mailPalette, 5), (byte) 14);
            } else if (NotificationQueue.instance.currentMessage.kind == 1) {
                new Slot(ImageCache.shortcutsPalette, 9);
                modifyContactMenu.addItem(null, mailLabel, new Slot(ImageCache.mailPalette, 11), (byte) 14);
            } else if (NotificationQueue.instance.currentMessage.kind == 2) {
                new Slot(ImageCache.shortcutsPalette, 9);
                modifyContactMenu.addItem(null, presenceLabel, new Slot(ImageCache.commonIconPalette, 18), (byte) 14);
            }
            modifyContactMenu.addItem(null, Messages.getMessageText("Back"), new Slot(ImageCache.commonIconPalette, 2), (byte) 22);
            modifyContactMenu.hideItem(0);
            return;
        }
        if (event == 101) {
            clearGoToItems();
            return;
        }
        String uid;
        if (event == 0) {
            uid = MessengerHub.getInstance().previousMailId(currentFolder, selectedMailId);
        } else {
            uid = MessengerHub.getInstance().nextMailId(currentFolder, selectedMailId);
        }
        // The neighbour is opened through getMail, so it is marked read and its body requested.
        if (uid != null) {
            clearTruncatedMails();
            FileEntry mail;
            if ((mail = findMailItem(uid, true)) != null) {
                showMail(mail);
            }
        }
    }

    /**
     * Recomputes compose geometry from screenWidth and applies it to an existing compose form.
     */
    private void layoutFields() {
        fieldWidth = screenWidth - toButton.getContentWidth();
        fieldIndent = (display.getHeight() - screenWidth) / 2;
        fieldIndentRight = fieldIndent;
        if (composeForm != null) {
            toField.width = fieldWidth;
            ccField.width = fieldWidth;
            bccField.width = fieldWidth;
            subjectField.width = fieldWidth;
            int width = toButton.getWidth();
            composeForm.setButtonWidths(screenWidth);
            toButton.setItemWidth(width);
            ccButton.setItemWidth(width);
            bccButton.setItemWidth(width);
            composeForm.setItemOffset(toField, fieldIndent);
            composeForm.setItemOffset(toButton, fieldIndentRight);
            composeForm.setItemOffset(ccField, fieldIndent);
            composeForm.setItemOffset(ccButton, fieldIndentRight);
            composeForm.setItemOffset(bccField, fieldIndent);
            composeForm.setItemOffset(bccButton, fieldIndentRight);
            composeForm.setItemOffset(subjectField, fieldIndent);
            composeForm.onFocusLost();
            composeForm.invalidateLayout();
        }
    }

    /**
     * Camera result: data over the cap is refused, otherwise it replaces any picked file as the
     * attachment.
     */
    public final void onResult(String name, byte[] data, Object[] extra, Image image) {
        if (data.length > MAX_ATTACHMENT_SIZE) {
            AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubAttToBigAlert"), Messages.getMessageText("AttSizeNotAllowed"), AlertType.WARNING,
                    Messages.getMessageText("Ok"), null, null, (byte) 0, null, this, (byte) -1);
            return;
        }
        pendingAttachmentData = new Object[]{name, data};
        pendingAttachmentInfo = null;
        updateAttachmentRow(true);
    }

    /**
     * File picked: the extension after the last dot, a leading dot not counting, is checked
     * against the blocked list ignoring case, the size against the cap, and an allowed file
     * becomes the attachment by name and path. Example: "a.EXE" matches a listed "exe".
     */
    public final void loadPreviewFile(String path, int i) {
        pendingAttachmentData = null;
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        boolean allowedType = true;
        int dot;
        if ((dot = fileName.lastIndexOf('.')) > 0) {
            String extension = fileName.substring(dot + 1);
            for (int j = 0; j < AttachmentFilter.BLOCKED_EXTENSIONS.length; j++) {
                if (extension.equalsIgnoreCase(AttachmentFilter.BLOCKED_EXTENSIONS[j])) {
                    allowedType = false;
                    break;
                }
            }
        }
        FileConnection connection = null;
        boolean allowedSize = true;
        String name;
        try {
            name = (connection = (FileConnection) Connector.open(path, 1)).getName();
            if ((int) connection.fileSize() > MAX_ATTACHMENT_SIZE) {
                allowedSize = false;
                AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubAttToBigAlert"), Messages.getMessageText("AttSizeNotAllowed"), AlertType.WARNING,
                        Messages.getMessageText("Ok"), null, null, (byte) 0, null, this, (byte) 18);
            }
        } catch (SecurityException e) {
            AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubAccessDenied"), Messages.getMessageText("FileSystemPermissionDenied"), AlertType.ERROR,
                    Messages.getMessageText("Ok"), null, null, (byte) 25, null, this, (byte) 18);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        if (allowedSize) {
            if (allowedType) {
                pendingAttachmentInfo = new String[]{name, path};
                updateAttachmentRow(true);
                return;
            }
            display.beginUpdate();
            AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubAttToBigAlert"), Messages.getMessageText("AttExtensionNotAllowed"), AlertType.ERROR,
                    Messages.getMessageText("Ok"), null, null, (byte) 0, null, this, (byte) 18);
            display.endUpdate();
        }
    }

    /**
     * Places the attachment row: row 4 below the subject, 8 with Cc and Bcc, or 6 for reply-all
     * with Cc; forwarded attachment rows are counted below it for the separator. An existing row
     * is replaced only when the last row is also a button, otherwise a new one is inserted; an
     * empty name removes the row.
     */
    private void updateAttachmentRow(boolean flag) {
        if (composeForm != null) {
            String name = "";
            if (pendingAttachmentInfo != null) {
                name = pendingAttachmentInfo[0];
            } else if (pendingAttachmentData != null) {
                name = (String) pendingAttachmentData[0];
            }
            display.beginUpdate();
            int row = 4;
            if (addressFieldsVisible) {
                row = 8;
            }
            FileEntry mail;
            if (composeMode.equals(modeReplyAll) && (mail = currentOpenMail()) != null && mail.note != null && mail.note.length() > 0) {
                row = 6;
            }
            int lastRow = row;
            if (composeMode.equals(modeForward)) {
                Vector vector = null;
                FileEntry original;
                if ((original = currentOpenMail()) != null) {
                    vector = original.marks;
                }
                if (vector != null) {
                    lastRow += vector.size();
                }
            }
            if (name.length() > 0) {
                IconButton button = new IconButton(name, ImageCache.loadImage("/iconAtachment12x12.png"), screenWidth);
                if (PlatformInfo.getInstance().isModel("kf755")) {
                    button.tappable = true;
                }
                if (composeForm.getItem(row) instanceof IconButton) {
                    if (lastRow >= row && composeForm.getItem(lastRow) instanceof IconButton) {
                        composeForm.replaceItem(row, button, true, false, 0, 0, 0);
                    } else {
                        composeForm.insertItem(row, button, true, false, 0, 0, 0);
                    }
                } else {
                    composeForm.insertItem(row, button, true, false, 0, 0, 0);
                }
            } else {
                composeForm.removeItem(row);
            }
            composeForm.setSeparator(colorHighlight, lastRow);
            display.endUpdate();
            display.repaint();
        }
    }

    /**
     * In the list this is the highlighted mail, fetched with a body request; elsewhere the
     * selected one.
     */
    private FileEntry currentOpenMail() {
        FileEntry mail;
        if (isState(stateList)) {
            mail = getMail((ChatView) mailList.getSelectedOption(), true);
        } else {
            mail = findMailItem(selectedMailId, false);
        }
        return mail;
    }

    /**
     * Directory picker results: a path is picked up by display(), which starts the downloads; a
     * dismissal sets the cancel flag.
     */
    public final void onData(String path, Object obj) {
        attachmentDirectory = path;
    }

    public final void onEvent(Object obj) {
        attachmentDirectory = null;
        directoryPickCancelled = true;
    }

    public final void onKick(String s, String s1) {}

    /**
     * The connection is gone, and with it every send still waiting for an answer: those outbox
     * mails end as failed, as a refused send leaves them, so they can be edited and sent again.
     */
    public final void onDisconnect() {
        Vector outbox = RecordStorage.loadMails(MessengerHub.getInstance().getUserName(), outboxStatus, MailFolder.SPECIAL_ID_TWO);
        for (int i = 0; i < outbox.size(); i++) {
            markFailed(((FileEntry) outbox.elementAt(i)).path);
        }
    }

    public final void onRoomEvent(String s, String s1, String s2, String s3, String s4, String s5, boolean flag) {}

    /**
     * Menu toggles driven by other screens.
     */
    public final void showDownloadNewVersion() {
        mainMenu.showItem(downloadNewVersionCmd);
    }

    public final void showDisconnect() {
        mainMenu.showItem(disconnectCmd);
    }

    public final void onEvent(ChatRoom room) {}

    /**
     * A "true" status shows the cancel auto-subscription entry.
     */
    public final void onCallState(String s, String active, String s2) {
        if (active.equalsIgnoreCase("true")) {
            showCancelAutoSubscription();
        }
    }

    private void showCancelAutoSubscription() {
        mainMenu.showItem(cancelAutoSubCmd);
    }

    public final void onUserList(String s, String[] values) {}

    public final void onBroadcast(String[] values) {}

    public final void onLink(String s, String s1) {}

    public final void clearAll() {}

    public final void setBusy(boolean flag) {}

    public final void getSelectedContact() {}

    public final void onSystemEvent(String s, String s1, String s2, String s3) {}

    public final void onFileEvent(String s, String s1, String s2, String s3, String s4, String autoSubscription) {
        if (autoSubscription.equalsIgnoreCase("true")) {
            showCancelAutoSubscription();
        }
    }

    public final void onInvite(String s) {}

    public final void onMemberLeft(String s, String s1, String s2) {}

    public final void onUnlink(String s, String s1) {}

    /**
     * Clears one transfer mark; once none remain and the mail is open, the header shows the
     * "DownloadComplete" text and downloads are offered again.
     */
    public final void onAttachmentDownloaded(String uid, String attachmentId) {
        FileEntry mail;
        if ((mail = findMailItem(uid, false)) != null) {
            mail.clearMarked(attachmentId);
            if (!mail.hasMarks() && selectedMailId.equals(uid) && isState(stateOpenMail)) {
                attachmentMenu.hideItem(cancelTransfersCmd);
                attachmentMenu.showItem(downloadAttachmentsCmd);
                NotificationPopup header;
                (header = (NotificationPopup) mailView.getItem(1)).setActionText(Messages.getMessageText("DownloadComplete"));
                header.dirty = true;
                mailView.dirty = true;
            }
        }
    }

    public final void onAttachmentCancelled(String uid) {
        cancelDownloads(uid);
    }

    /**
     * A failed transfer reports its code and cancels the mail's other transfers.
     */
    public final void onAttachmentFailed(String uid, String code) {
        display.beginUpdate();
        AlertManager.getInstance().showAlert(Messages.getMessageText("SendMail"), Messages.getError(code), AlertType.WARNING, Messages.getMessageText("Ok"), null, null,
                (byte) 0, null, this, (byte) -1);
        display.endUpdate();
        cancelDownloads(uid);
    }

    public final void hideDisconnect() {
        mainMenu.hideItem(disconnectCmd);
    }

    /**
     * "0" means the cancel succeeded: the entry is hidden and, while this screen has the display,
     * the success alert shows; any other result shows the failure alert then.
     */
    public final void onIdle(String result) {
        if (result.equalsIgnoreCase("0")) {
            mainMenu.hideItem(cancelAutoSubCmd);
        }
        if (ItMobile.getInstance().displayMode == ConnectionState.CONNECTED) {
            if (result.equalsIgnoreCase("0")) {
                if (StateHolder.getInstance().current == 0) {
                    AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubAutosuscription"), Messages.getMessageText("AutoSuscriptionCancelledOK"),
                            AlertType.INFO, Messages.getMessageText("Ok"), null, null, (byte) 30, null, this, (byte) 17);
                    return;
                }
                AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubAutosuscription"), Messages.getMessageText("AutoSuscriptionCancelledOK"),
                        AlertType.INFO, Messages.getMessageText("Ok"), null, null, (byte) 30, null, this, (byte) 18);
                return;
            }
            if (StateHolder.getInstance().current == 0) {
                AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubAutosuscription"), Messages.getMessageText("AutoSuscriptionCancelledKO"),
                        AlertType.ERROR, Messages.getMessageText("Ok"), null, null, (byte) 30, null, this, (byte) 17);
                return;
            }
            AlertManager.getInstance().showAlert(Messages.getMessageText("AlertSubAutosuscription"), Messages.getMessageText("AutoSuscriptionCancelledKO"),
                    AlertType.ERROR, Messages.getMessageText("Ok"), null, null, (byte) 30, null, this, (byte) 18);
        }
    }

    public final void onWindowOpened(Buddy buddy) {}

    public final boolean isConnected() {
        return false;
    }

    public final void isReady() {}

    public final void onProfilePictureFailed() {}
}
