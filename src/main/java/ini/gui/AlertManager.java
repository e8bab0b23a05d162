/*
 * Queues alerts and shows them one at a time on the shared AlertScreen, then turns the soft key
 * chosen on each into an action picked by that alert's flags byte. showAlert wraps its arguments
 * in an AlertInfo and appends it to queue, showing it at once through showNextAlert when nothing
 * is on screen. The AlertScreen reports the chosen key back through onIndexChanged, which runs the
 * flag's handler, clears showing and current, and moves on to the next queued alert. Handlers
 * reach the messenger, mail and upload screens through ItMobile and often pick the next screen
 * from StateHolder's state and ItMobile's displayMode. Flags 21 and 22 start a two-step browser
 * flow: they store resumeValue and set a pending flag, queue a flag 47 alert carrying a URL, and
 * the flag 47, 25 and 0 handlers later finish that flow through resumeAfterBrowse.
 */
package ini.gui;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AppState;
import unnamed.Buddy;
import unnamed.ChatManager;
import unnamed.ChatRoom;
import unnamed.ChatView;
import unnamed.ContactRoster;
import unnamed.FileTransfer;
import unnamed.ImageCache;
import unnamed.IndexListener;
import unnamed.ItemIndex;
import unnamed.MailFolder;
import unnamed.Messages;
import unnamed.MessengerHub;
import unnamed.NotificationQueue;
import unnamed.PlatformInfo;
import unnamed.Rect;
import unnamed.RecordStorage;
import unnamed.ServerConfig;
import unnamed.Slot;
import unnamed.StateHolder;

/**
 * Receives key presses from AlertScreen as an IndexListener; the AlertListener and CommandListener
 * methods at the end have empty bodies, so an alert whose listener is this manager shows no new
 * screen when its display is called.
 */
public final class AlertManager implements IndexListener, AlertListener, CommandListener {
    /**
     * Created on the first getInstance call and kept for the life of the MIDlet.
     */
    private static AlertManager instance;
    private AlertScreen alertScreen;
    /**
     * First-in, first-out list of AlertInfo objects waiting to be shown; showNextAlert takes
     * element 0 and showAlert appends at the end.
     */
    public Vector queue;
    /**
     * True from the moment showNextAlert takes an alert until onIndexChanged finishes with it;
     * while true, showAlert only enqueues.
     */
    public boolean showing = false;
    /**
     * The AlertInfo on screen, or null when none is; every handler in onIndexChanged reads its
     * flags, data, listener and state.
     */
    public AlertInfo current;
    // set when the browser was opened and the session should be restored afterwards
    private boolean resumeAfterBrowser = false;
    // set when the browser was opened and the application should exit afterwards
    private boolean exitAfterBrowser = false;
    /**
     * Refreshed from ItMobile by showAlert (when its state argument is not -1) and by each
     * onIndexChanged call; resumeAfterBrowse relies on the value set by the onIndexChanged call
     * that invokes it.
     */
    private MessengerScreen messengerScreen;
    /**
     * First element of the data array of alerts 21 and 22 (the new build), kept so the build stays
     * on offer when the browser step does not happen.
     */
    private String resumeValue;
    /**
     * Cleared whenever a flag 22 or flag 47 alert is answered, including every error path of the
     * browser request.
     */
    public boolean browserActive = false;
    /**
     * The main canvas from ItMobile; handlers pass it to setScreen to put it back on the display
     * before choosing what it shows.
     */
    private AppState appState;

    private MailScreen mailScreen;

    private UploadScreen uploadScreen;

    /**
     * Registers itself as the alertScreen's index listener, so every soft key press on a shown alert
     * arrives in onIndexChanged.
     */
    private AlertManager() {
        // The queue exists before the alert screen is hooked up, so a key press can never reach
        // onIndexChanged with no queue to read.
        this.queue = new Vector();
        this.alertScreen = AlertScreen.getInstance();
        this.alertScreen.setCallback(this);
        this.appState = ItMobile.getCanvas();
    }

    /**
     * Creates the manager on first use; that first call also hooks this manager into AlertScreen
     * through the constructor.
     */
    public static AlertManager getInstance() {
        if (instance == null) {
            instance = new AlertManager();
        }
        return instance;
    }


    /**
     * Appends an alert to the queue. flags picks the handler in onIndexChanged, data is that
     * handler's payload (its type depends on the flag), listener is the screen most handlers show
     * afterwards, and state, unless it is -1, is written to StateHolder.
     */
    public final void showAlert(String title, String text, AlertType type, String ok, String cancel, String help, byte flags, Object data, AlertListener listener, byte state) {
        AlertInfo info;

        // A state of -1 leaves StateHolder untouched; otherwise the value is written only when
        // ItMobile already has a messenger screen, so nothing is stored before that screen exists.
        if (state != -1) {
            this.messengerScreen = ItMobile.getInstance().messengerScreen;
            if (this.messengerScreen != null) {
                StateHolder.getInstance().setValue(state);
            }
        }

        // Built outside the lock; only the queue update and the showing check need to happen
        // together with showNextAlert's dequeue.
        info = new AlertInfo(this, title, text, type, ok, cancel, help, flags, data, listener);
        // Shares its monitor with showNextAlert, so the test of showing and the dequeue of the
        // first alert cannot interleave with this append.
        synchronized (this) {
            this.mailScreen = ItMobile.getInstance().mailScreen;
            // an unsaved mail draft is open: ask whether it should be saved
            if (StateHolder.getInstance().current == 13 && this.mailScreen.isState((short) MailScreen.stateCompose) && flags != 26 && flags != 33 && flags != 41 && flags != 23) {
                AlertInfo askSaveInfo = new AlertInfo(this, Messages.getMessageText("SaveMail"), Messages.getMessageText("AskSaveDraft"), AlertType.WARNING, Messages.getMessageText("Yes"), Messages.getMessageText("No"), null, (byte) 43, null, listener);
                this.queue.addElement(info);
                this.queue.addElement(askSaveInfo);
                // If an alert is already on screen, both entries wait; onIndexChanged shows them
                // in order once the current alert is answered.
                if (!this.showing) {
                    this.showNextAlert();
                }
            } else {
                // Ordinary case: one entry, shown immediately if the alert screen is free.
                this.queue.addElement(info);
                if (!this.showing) {
                    this.showNextAlert();
                }
            }
        }
    }

    /**
     * Handles the soft key chosen for the alert currently shown.
     *
     * @param i the index of the chosen key
     */
    public final void onIndexChanged(int i) {
        // Assigned only by flag 47, so its error alerts can carry the same listener as the browser
        // alert they replace.
        AlertListener listener;

        // Re-read on every key press so each handler works with the screens ItMobile holds at this
        // moment rather than those seen when the alert was queued.
        this.messengerScreen = ItMobile.getInstance().messengerScreen;
        this.mailScreen = ItMobile.getInstance().mailScreen;
        this.uploadScreen = ItMobile.getInstance().uploadScreen;

        // With no current alert the switch is skipped, but the cleanup at the end still runs and
        // may show the next queued alert.
        if (this.current != null) {
            // The handlers treat key 2 as the confirming key and key 1 as the other choice; flags
            // 19, 12 and 37 also react to keys 3 and 4. A key a handler does not test falls
            // through to its shared steps or straight to the cleanup.
            switch (this.current.getFlags()) {
                case 11: {
                    try {
                        // Any key ends the application; a state-change exception is only printed
                        // and the cleanup below still runs.
                        ItMobile.getInstance().destroyApp(true);
                    } catch (MIDletStateChangeException e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case 9 : {
                    ItMobile.getInstance().displayMode = 0;
                    // Data is a two-element array: element 0 the ChatRoom, element 1 the
                    // FileTransfer offered in it.
                    Object[] roomAndTransfer = (Object[]) this.current.getData();
                    ChatRoom chatRoom = (ChatRoom) roomAndTransfer[0];
                    FileTransfer transfer = (FileTransfer) roomAndTransfer[1];
                    // The room's tab index is conversationOffset plus its place in
                    // conversationList; its pending notifications of type 0 at that index are
                    // dropped too.
                    this.messengerScreen.tabBar.select(this.messengerScreen.conversationOffset + this.messengerScreen.conversationList.indexOf(chatRoom));
                    NotificationQueue.instance.removeMessages((byte) 0, this.messengerScreen.conversationOffset + this.messengerScreen.conversationList.indexOf(chatRoom));
                    ItMobile.getInstance().setScreen(this.appState);
                    // Key 2 opens a file browser to choose where to save the file; it receives the
                    // same room-and-transfer array as its callback data.
                    if (i == 2) { // confirm receive file
                        FileBrowser fb = new FileBrowser(this.messengerScreen, false, 2, true);
                        fb.setCallback(this.messengerScreen, this.current.getData());
                        fb.setListener(this.current.getListener());
                        // State 14 stops the cleanup at the end of this method from showing
                        // further queued alerts while the file browser is open; flushQueue can
                        // show them later.
                        StateHolder.getInstance().current = 14;
                        fb.display();
                    } else if (i == 1) {
                        this.messengerScreen.addSystemMessage(chatRoom, Messages.formatMessage("fileTransferDeniedByMe", new String[]{transfer.fileName}), false, true, true, true);
                        ChatManager.instance.finishDispatch(chatRoom, transfer);
                        current.getListener().display();
                    }
                    break;
                }

                // Data is a two-element String array: the new build at index 0 and its URL at
                // index 1.
                case 21: {
                    if (i == 2) {
                        // Key 2 exits without touching the stored build offers.
                        ItMobile.getInstance().notifyDestroyed();
                        break;
                    }

                    // Key 1 clears the stored build offers, then replaces this alert with a browser
                    // warning (flag 47) whose data is the URL. The fields are cleared first so showAlert shows the
                    // new alert at once. Returning skips the common cleanup at the end, which
                    // would otherwise clear the new alert.
                    if (i == 1) {
                        RecordStorage.deleteBuildUpdate();
                        this.resumeValue = ((String[]) this.current.getData())[0];
                        String url = ((String[]) this.current.getData())[1];
                        this.showing = false;
                        this.current = null;
                        // The URL becomes the flag 47 alert's data and the messenger screen its
                        // listener; state 18 is stored for it.
                        getInstance().showAlert(Messages.getMessageText("AlertSubBrowserAMX"), Messages.getMessageText("BrowserAlertAMX"), AlertType.WARNING, Messages.getMessageText("Ok"), Messages.getMessageText("Cancel"), null, (byte) 47, url, this.messengerScreen, (byte) 18);
                        // Read when the flag 47 alert is answered: a successful browser request
                        // then ends the MIDlet, and declining reaches resumeAfterBrowse, which
                        // also ends it.
                        this.exitAfterBrowser = true;
                        return;
                    }
                    break;
                }

                case 25: {
                    // With no browser step pending, the next screen is chosen in this order: a
                    // listener stored as data, the contacts screen in state 11, the messenger
                    // screen when there is no listener, then the mail or upload screen by
                    // displayMode, and finally the listener.
                    if (!this.resumeAfterBrowser && !this.exitAfterBrowser) {
                        if (this.current.getData() != null) {
                            ((AlertListener) this.current.getData()).display();
                        } else if (StateHolder.getInstance().current == 11) {
                            this.messengerScreen.showContactsScreen();
                        } else if (this.current.getListener() == null) {
                            this.messengerScreen.display();
                        } else if (ItMobile.getInstance().displayMode == ConnectionState.MAIL) {
                            this.mailScreen.display();
                        } else if (ItMobile.getInstance().displayMode == ConnectionState.UPLOAD) {
                            this.uploadScreen.display();
                        } else {
                            this.current.getListener().display();
                        }
                    } else {
                        // A pending browser step means this alert reported a failed browser
                        // request, so the pending resume or exit is carried out now.
                        this.resumeAfterBrowse();
                    }
                    break;
                }

                case 17: {
                    if (i == 2) {
                        // Key 2 removes the selected mail; the second argument is true unless the
                        // open folder is one of the two special folders, for which false is
                        // passed.
                        if (!this.mailScreen.currentFolder.equals(MailFolder.SPECIAL_ID_THREE) && !this.mailScreen.currentFolder.equals(MailFolder.SPECIAL_ID_TWO)) {
                            this.mailScreen.removeMail((String) null, true);
                        } else {
                            this.mailScreen.removeMail((String) null, false);
                        }
                    }
                    // Shown after either key, whether or not a mail was removed.
                    this.current.getListener().display();
                    break;
                }

                case 48: {
                    // Any key clears the messenger session; no screen is shown here.
                    this.messengerScreen.clearSession();
                    break;
                }

                case 44: {
                    // Key 2 returns: with no listener it builds a fresh login screen and clears
                    // the stored login data; otherwise it restores the state saved in the alert
                    // and shows the listener.
                    if (i == 2) {
                        if (this.current.getListener() == null) {
                            new LoginScreen();
                            this.messengerScreen.loginData = null;
                            this.messengerScreen.refreshLogin();
                        } else {
                            StateHolder.getInstance().current = this.current.getState();
                            current.getListener().display();
                        }
                    } else if (i == 1) {
                        new MainScreen();
                        StateHolder.getInstance().current = 20;
                        // Only the first email and password fields are read. An address without
                        // "@" gets the selected domain value appended as is, e.g. "bob" plus a
                        // selected value "X" is saved as "bobX". The password is saved only when
                        // its box is checked, otherwise as an empty string.
                        if (this.messengerScreen != null && this.messengerScreen.savePasswordBox != null && this.messengerScreen.emailFields != null) {
                            if (this.messengerScreen.emailFields.length > 0) {
                                String email = this.messengerScreen.emailFields[0].getText();
                                String password = this.messengerScreen.passwordFields[0].getText();
                                if (email.indexOf("@") > -1) {
                                    if (this.messengerScreen.savePasswordBox.isChecked()) {
                                        RecordStorage.saveUser((byte) 0, this.messengerScreen.autoLoginBox.isChecked(), email, password);
                                    } else {
                                        RecordStorage.saveUser((byte) 0, this.messengerScreen.autoLoginBox.isChecked(), email, "");
                                    }
                                } else if (this.messengerScreen.savePasswordBox.isChecked()) {
                                    RecordStorage.saveUser((byte) 0, this.messengerScreen.autoLoginBox.isChecked(), email + (String) this.messengerScreen.domainChoice.getSelectedValue(), password);
                                } else {
                                    RecordStorage.saveUser((byte) 0, this.messengerScreen.autoLoginBox.isChecked(), email + (String) this.messengerScreen.domainChoice.getSelectedValue(), "");
                                }
                            }
                        }
                        ItMobile.getInstance().notifyDestroyed();
                    }
                    break;
                }

                case 19: {
                    if (i == 2) {
                        // Key 2 goes back to the contacts screen when the previous state was 11,
                        // else to the listener.
                        if (StateHolder.getInstance().previous == 11) {
                            this.messengerScreen.showContactsScreen();
                        } else {
                            this.current.getListener().display();
                        }
                    } else if (i == 3) {
                        new MainScreen();
                        ItMobile.getInstance().setScreen(this.appState);
                        ServerConfig.getInstance().getConnection().logout();
                        ServerConfig.getInstance().getConnection().resetSession();
                        // Signed out: the sign-in form comes back, filled from the saved login.
                        this.messengerScreen.clearSession();
                        this.messengerScreen.reset();
                    } else if (i == 4) {
                        new MainScreen();
                        ItMobile.getInstance().setScreen(this.appState);
                        ServerConfig.getInstance().getConnection().logout();
                        ServerConfig.getInstance().getConnection().forgetAccount();
                        RecordStorage.clearAccounts();
                        RecordStorage.clearSettings();
                        // The closing splash is the last screen: nothing else ends the MIDlet.
                        ItMobile.getInstance().notifyDestroyed();
                    }
                    break;
                }

                case 35: {
                    this.mailScreen.openSelectedMail();
                    // State 13 marks the mail view; showAlert checks it together with the compose
                    // state to decide whether to ask about saving a draft.
                    StateHolder.getInstance().current = 13;
                    break;
                }

                case 18: {
                    if (i == 2) {
                        // Key 2 removes the mail whose id is the alert's data; any other key opens
                        // the selected mail instead.
                        this.mailScreen.removeMail((String) AlertInfo.dataOf(this.current), true);
                        this.current.getListener().display();
                    } else {
                        this.mailScreen.openSelectedMail();
                    }
                    break;
                }

                case 47: {
                    // Cleared before the request so every outcome below leaves it false.
                    this.browserActive = false;
                    if (i == 2) {
                        // Data is the URL queued by flag 21 or 22; listener is captured now
                        // because current is cleared before the error alerts below are queued.
                        String url = (String) this.current.getData();
                        listener = this.current.getListener();

                        try {
                            ItMobile.getInstance().platformRequest(url);

                            // After a successful request a pending resume or exit ends the MIDlet;
                            // otherwise the contacts screen in state 11 or the listener is shown.
                            if (this.resumeAfterBrowser || this.exitAfterBrowser) {
                                ItMobile.getInstance().notifyDestroyed();
                            } else if (StateHolder.getInstance().current == 11) {
                                this.messengerScreen.showContactsScreen();
                            } else {
                                this.current.getListener().display();
                            }
                        } catch (SecurityException se) {
                            this.showing = false;
                            this.current = null;
                            // State 17 is kept for the error alert; otherwise -1 leaves the
                            // current state as it is. Flag 25 later runs resumeAfterBrowse when a
                            // browser step is pending.
                            if (StateHolder.getInstance().current == 17) {
                                getInstance().showAlert(Messages.getMessageText("AlertSubAccessDenied"), Messages.getMessageText("FileSystemPermissionDenied"), AlertType.ERROR, Messages.getMessageText("Ok"), null, null, (byte) 25, null, listener, (byte) 17);
                            } else {
                                getInstance().showAlert(Messages.getMessageText("AlertSubAccessDenied"), Messages.getMessageText("FileSystemPermissionDenied"), AlertType.ERROR, Messages.getMessageText("Ok"), null, null, (byte) 25, null, listener, (byte) -1);
                            }

                            getInstance().browserActive = false;
                            return;
                        } catch (ConnectionNotFoundException cnfe) {
                            this.showing = false;
                            this.current = null;
                            String model = PlatformInfo.getInstance().getModel();
                            // On the one device model named here a missing connection handler gets
                            // the access-denied text with flag 25; all other models get a
                            // connection-lost alert with flag 0 whose listener is this manager.
                            if (model.equals("510ubia9")) {
                                if (StateHolder.getInstance().current == 17) {
                                    getInstance().showAlert(Messages.getMessageText("AlertSubAcceessDenied "), Messages.getMessageText("FileSystemPermissionDenied"), AlertType.ERROR, Messages.getMessageText("Ok"), null, null, (byte) 25, null, listener, (byte) 17);
                                } else {
                                    getInstance().showAlert(Messages.getMessageText("AlertSubAcceessDenied "), Messages.getMessageText("FileSystemPermissionDenied"), AlertType.ERROR, Messages.getMessageText("Ok"), null, null, (byte) 25, null, listener, (byte) 18);
                                }
                            } else if (StateHolder.getInstance().current == 17) {
                                getInstance().showAlert(Messages.getMessageText("ConnectionLost"), Messages.getMessageText("ConnectionNotFound"), AlertType.ERROR, Messages.getMessageText("Ok"), null, null, (byte) 0, null, this, (byte) 17);
                            } else {
                                getInstance().showAlert(Messages.getMessageText("ConnectionLost"), Messages.getMessageText("ConnectionNotFound"), AlertType.ERROR, Messages.getMessageText("Ok"), null, null, (byte) 0, null, this, (byte) 18);
                            }

                            cnfe.printStackTrace();
                            getInstance().browserActive = false;
                            return;
                        } catch (Throwable t) {
                            this.showing = false;
                            this.current = null;
                            // Any other failure shows its message and the URL with flag 0, whose
                            // handler runs resumeAfterBrowse if a browser step is pending.
                            if (StateHolder.getInstance().current == 17) {
                                getInstance().showAlert(Messages.getMessageText("Error"), "Error: " + t.getMessage() + "(URL: " + url + ")", AlertType.ERROR, Messages.getMessageText("Ok"), null, null, (byte) 0, null, listener, (byte) 17);
                            } else {
                                getInstance().showAlert(Messages.getMessageText("Error"), "Error: " + t.getMessage() + "(URL: " + url + ")", AlertType.ERROR, Messages.getMessageText("Ok"), null, null, (byte) 0, null, listener, (byte) 18);
                            }

                            getInstance().browserActive = false;
                            return;
                        }
                    } else {
                        // Declining the browser hands control to resumeAfterBrowse, which resumes,
                        // exits or returns depending on the pending flags.
                        this.resumeAfterBrowse();
                    }
                    break;
                }

                case 46: {
                    // Data is a Boolean: true opens a file browser to choose the download
                    // directory for the mail screen, false returns to the mail list.
                    if (((Boolean) this.current.getData()).booleanValue()) {
                        FileBrowser fb = new FileBrowser(this.mailScreen, false, 2, true);
                        fb.setCallback(this.mailScreen, null);
                        fb.setListener(this.mailScreen);
                        this.mailScreen.setState((short) MailScreen.stateDownloadDirectory);
                        fb.display();
                    } else {
                        this.mailScreen.setState((short) MailScreen.stateList);
                        this.mailScreen.display();
                    }
                    break;
                }

                case 38: {
                    this.current.getListener().display();
                    // The state is set after the listener is shown.
                    StateHolder.getInstance().current = 15;
                    break;
                }

                case 45: {
                    // Only key 1 exits; any other key just closes the alert.
                    if (i == 1) {
                        ItMobile.getInstance().notifyDestroyed();
                    }
                    break;
                }

                case 33: {
                    this.mailScreen.reopenCompose();
                    break;
                }

                case 26: {
                    if (i == 2) {
                        // Key 2 saves the composing mail as a draft; the listener, when present,
                        // is shown after either key.
                        this.mailScreen.saveDraft((String) null, (byte) 0);
                    }

                    if (this.current.getListener() != null) {
                        this.current.getListener().display();
                    }
                    break;
                }

                case 23: {
                    if (i == 2) {
                        // The state is read before a login screen is built and written back only
                        // when a session still exists.
                        byte state = StateHolder.getInstance().current;
                        new LoginScreen();
                        ContactRoster contacts = MessengerHub.getInstance().getSession((byte) 0);
                        MessengerHub.getInstance().setCallback(this.messengerScreen);
                        // With a session the connection logs in again and the user goes back to
                        // the upload view, the open mail draft, the mail view or the messenger, in
                        // that order of checks; without one a fresh login starts.
                        if (contacts != null) {
                            StateHolder.getInstance().current = state;
                            ServerConfig.getInstance().getConnection().loginAgain();
                            if (ItMobile.getInstance().displayMode == ConnectionState.UPLOAD) {
                                ItMobile.getInstance().uploadScreen.display();
                            } else if (this.mailScreen.isState((short) MailScreen.stateCompose)) {
                                // The mail being written comes back as it was.
                                StateHolder.getInstance().current = 13;
                                this.mailScreen.reopenCompose();
                            } else if (ItMobile.getInstance().displayMode == ConnectionState.MAIL) {
                                ItMobile.getInstance().mailScreen.display();
                            } else {
                                ItMobile.getInstance().messengerScreen.display();
                            }
                        } else {
                            this.messengerScreen.startLogin(true);
                        }
                    } else {
                        // Any key but 2 exits.
                        ItMobile.getInstance().notifyDestroyed();
                    }
                    break;
                }

                case 20: {
                    // Same as flag 44, except that key 2 with no listener only builds a login
                    // screen.
                    if (i == 2) {
                        if (this.current.getListener() == null) {
                            new LoginScreen();
                        } else {
                            StateHolder.getInstance().current = this.current.getState();
                            current.getListener().display();
                        }
                    } else if (i == 1) {
                        new MainScreen();
                        StateHolder.getInstance().current = 20;
                        if (this.messengerScreen != null && this.messengerScreen.savePasswordBox != null && this.messengerScreen.emailFields != null) {
                            if (this.messengerScreen.emailFields.length > 0) {
                                String email = this.messengerScreen.emailFields[0].getText();
                                String password = this.messengerScreen.passwordFields[0].getText();
                                if (email.indexOf("@") > -1) {
                                    if (this.messengerScreen.savePasswordBox.isChecked()) {
                                        RecordStorage.saveUser((byte) 0, this.messengerScreen.autoLoginBox.isChecked(), email, password);
                                    } else {
                                        RecordStorage.saveUser((byte) 0, this.messengerScreen.autoLoginBox.isChecked(), email, "");
                                    }
                                } else if (this.messengerScreen.savePasswordBox.isChecked()) {
                                    // An empty address with the password box checked unchecks both
                                    // boxes first, so the saved entry carries a false auto-login
                                    // flag and an empty password.
                                    if (email.equals("")) {
                                        this.messengerScreen.autoLoginBox.setChecked(false);
                                        this.messengerScreen.savePasswordBox.setChecked(false);
                                    }
                                    RecordStorage.saveUser((byte) 0, this.messengerScreen.autoLoginBox.isChecked(), email + (String) this.messengerScreen.domainChoice.getSelectedValue(), password);
                                } else {
                                    RecordStorage.saveUser((byte) 0, this.messengerScreen.autoLoginBox.isChecked(), email + (String) this.messengerScreen.domainChoice.getSelectedValue(), "");
                                }
                            }
                        }
                        ItMobile.getInstance().notifyDestroyed();
                    }
                    break;
                }

                case 31: {
                    if (i == 2) {
                        // Key 2 aborts the connection's pending operation; the listener is shown
                        // after either key.
                        ServerConfig.getInstance().getConnection().onAbort();
                        current.getListener().display();
                    } else {
                        current.getListener().display();
                    }
                    break;
                }

                case 34: {
                    this.mailScreen.showAddressBook(MailScreen.rowsPlain);
                    break;
                }

                case 30: {
                    current.getListener().display();
                    break;
                }

                case 36: {
                    if (i == 2) {
                        // Data is the Buddy; key 2 removes it by nickname, and the address book is
                        // shown after either key.
                        Buddy buddy = (Buddy) this.current.getData();
                        ServerConfig.getInstance().getConnection().removeContact(buddy.getNickname());
                    }
                    this.mailScreen.showAddressBook(MailScreen.rowsPlain);
                    break;
                }

                case 29: {
                    // The upload screen is shown first and the listener right after it.
                    this.uploadScreen.display();
                    current.getListener().display();
                    break;
                }

                case 28: {
                    current.getListener().display();
                    break;
                }
                case 27: {
                    // Key 2 exits; key 1 drops the connection, clears the session and returns to a
                    // reset login screen.
                    if (i == 2) {
                        ItMobile.getInstance().notifyDestroyed();
                    } else if (i == 1) {
                        ServerConfig.getInstance().getConnection().dropConnection();
                        this.messengerScreen.clearSession();
                        new LoginScreen();
                        this.messengerScreen.reset();
                    }
                    break;
                }

                case 43: {
                    // Flag 43 is the save-draft question queued by showAlert; key 2 saves, and any
                    // key returns to the listener with displayMode set to 0.
                    if (i == 2) {
                        this.mailScreen.saveDraft((String) null, (byte) 0);
                    }

                    if (this.current.getListener() != null) {
                        ItMobile.getInstance().displayMode = 0;
                        this.current.getListener().display();
                    }
                    break;
                }

                case 32: {
                    current.getListener().display();
                    break;
                }

                case 42: {
                    // Data is a folder name; the folder is synced only when it is the one open,
                    // and the mail screen is shown either way.
                    String folder = (String) this.current.getData();
                    if (this.mailScreen.currentFolder.equals(folder)) {
                        this.mailScreen.syncFolder(folder, false);
                    }
                    this.mailScreen.display();
                    break;
                }

                case 16: {
                    if (i == 2) {
                        // Data is a Vector of ChatView widgets; key 2 removes each from the mail
                        // screen.
                        Vector attachments = (Vector) AlertInfo.dataOf(current);

                        for (int attCount = 0; attCount < attachments.size(); attCount++) {
                            this.mailScreen.removeMailWidget((ChatView) attachments.elementAt(attCount), true);
                        }
                    }
                    current.getListener().display();
                    break;
                }

                case 15: {
                    if (i == 2) {
                        // Data is a comma-separated list of names; key 2 sends one add request per
                        // name, e.g. "a,b" gives two requests.
                        String contactName = (String) AlertInfo.dataOf(current);
                        String[] contactsList = Rect.splitByChar(contactName, ',');

                        for (int control = 0; control < contactsList.length; control++) {
                            ServerConfig.getInstance().getConnection().addContact((byte) 0, null, null, null, null, contactsList[control], null, null, null);
                        }
                    }
                    current.getListener().display();
                    break;
                }

                case 22: {
                    if (i == 2) {
                        // Key 2 keeps the new build on offer and resumes right away. Key 1 instead
                        // clears the offers and goes through the browser warning, like flag 21, but
                        // resumes afterwards instead of exiting.
                        RecordStorage.addBuildUpdate(((String[]) this.current.getData())[0]);
                        ItMobile.getInstance().setScreen(this.appState);
                        this.messengerScreen.resume();
                        this.messengerScreen.resumed = true;
                        getInstance().browserActive = false;
                        if (StateHolder.getInstance().current != 0 && StateHolder.getInstance().current != 17) {
                            if (StateHolder.getInstance().previous == 11) {
                                this.messengerScreen.showContactsScreen();
                            } else if (ItMobile.getInstance().displayMode == ConnectionState.MAIL) {
                                this.mailScreen.display();
                            } else if (ItMobile.getInstance().displayMode == ConnectionState.UPLOAD) {
                                this.uploadScreen.display();
                            } else {
                                current.getListener().display();
                            }
                        } else if (this.messengerScreen.loginFailed) {
                            this.messengerScreen.onLoginFailedRetry();
                        } else {
                            new LoginScreen();
                        }
                    } else if (i == 1) {
                        RecordStorage.deleteBuildUpdate();
                        // Mirrors flag 21's key 1 but passes state -1 and sets resumeAfterBrowser,
                        // so the flow resumes instead of exiting.
                        this.resumeValue = ((String[]) this.current.getData())[0];
                        String url = ((String[]) this.current.getData())[1];
                        this.showing = false;
                        this.current = null;
                        getInstance().showAlert(Messages.getMessageText("AlertSubBrowserAMX"), Messages.getMessageText("BrowserAlertAMX"), AlertType.WARNING, Messages.getMessageText("Ok"), Messages.getMessageText("Cancel"), null, (byte) 47, url, this.messengerScreen, (byte) -1);
                        this.resumeAfterBrowser = true;
                        return;
                    }
                    break;
                }

                case 24: {
                    // Data is a message id; the value "gologin" sends the user back to login,
                    // anything else, null included, resets the messenger screen.
                    String msgId = (String) current.getData();
                    MessengerHub.getInstance().setCallback(this.messengerScreen);
                    if (msgId != null && msgId.equals("gologin")) {
                        // The failed sign-in's connection ends; the next one goes to the next
                        // configured server in the retry order.
                        ServerConfig.getInstance().getConnection().dropConnection();
                        ItMobile.getInstance().connectCurrent();
                        this.messengerScreen.goToLogin((byte) 0);
                    } else {
                        this.messengerScreen.reset();
                    }

                    // Shown after either branch.
                    current.getListener().display();
                    break;
                }

                case 41: {
                    if (i == 2) {
                        // Key 2 saves the composing mail as a draft before the notification is
                        // followed.
                        this.mailScreen.saveDraft((String) null, (byte) 0);
                    }

                    // The notification's type picks the target: 0 opens a conversation by
                    // presenceCode, 1 refreshes mail, any other value opens a chat with the
                    // contact found by sourceId in session 0.
                    switch (NotificationQueue.instance.type) {
                        case 0: {
                            ItMobile.getInstance().messengerScreen.openConversation(NotificationQueue.instance.presenceCode);
                            break;
                        }

                        case 1: {
                            this.mailScreen.refresh(true);
                            break;
                        }

                        default: {
                            Buddy buddy = MessengerHub.getInstance().getSession((byte) 0).findItem(NotificationQueue.instance.sourceId);
                            ItMobile.getInstance().messengerScreen.openChat(buddy, false);
                        }
                    }
                    break;
                }

                case 14: {
                    // The tab bar's first tab is the contact list, which conversationList has no entry
                    // for, so tab n maps to conversation n - 1.
                    int offsetIndex = this.messengerScreen.tabBar.getSelectedIndex();
                    ChatRoom cr;

                    if (i == 2) {
                        cr = (ChatRoom) current.getData();

                        try {
                            // beginUpdate and endUpdate bracket removing the tab, selecting the
                            // contact tab and adding the home view, so the canvas changes them
                            // together.
                            this.appState.beginUpdate();
                            this.messengerScreen.tabBar.removeItem(offsetIndex);
                            this.messengerScreen.tabBar.select(0);
                            NotificationQueue.instance.removeMessages((byte) 0, 0);
                            this.messengerScreen.conversationList.removeElementAt(offsetIndex - 1);
                            cr.screen = null;
                            this.appState.addChild(this.messengerScreen.homeView);
                            this.appState.endUpdate();
                            ItemIndex session = MessengerHub.getInstance().getSession((byte) 0);
                            Buddy[] participants = cr.getMembers();

                            // Each participant's entry in session 0 is set back to type 0 before
                            // the conversation entry is closed.
                            for (int sessionCount = 0; sessionCount < participants.length; sessionCount++) {
                                session.changeType(participants[sessionCount], (byte) 0);
                            }


                            this.messengerScreen.selectConversation(-1);
                            ChatManager.instance.closeConversationEntry(cr);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }

                    current.getListener().display();
                    break;
                }

                case 13: {
                    if (i == 2) {
                        // Data is the Buddy; key 2 blocks it by nickname.
                        Buddy buddy = (Buddy) current.getData();
                        ServerConfig.getInstance().getConnection().blockContact(buddy.getNickname());
                    }

                    current.getListener().display();
                    break;
                }

                case 37: {
                    // Key 2 removes the contact and key 4 blocks it; the address book is shown
                    // after any key.
                    if (i == 2) {
                        Buddy buddy = (Buddy) current.getData();
                        ServerConfig.getInstance().getConnection().removeContact(buddy.getNickname());
                    } else if (i == 4) {
                        Buddy buddy = (Buddy) current.getData();
                        ServerConfig.getInstance().getConnection().blockContact(buddy.getNickname());
                    }
                    this.mailScreen.showAddressBook(MailScreen.rowsPlain);
                    break;
                }

                case 12: {
                    // Same keys as flag 37, but the listener is shown afterwards.
                    if (i == 2) {
                        Buddy buddy = (Buddy) current.getData();
                        ServerConfig.getInstance().getConnection().removeContact(buddy.getNickname());
                    } else if (i == 4) {
                        Buddy buddy = (Buddy) current.getData();
                        ServerConfig.getInstance().getConnection().blockContact(buddy.getNickname());
                    }

                    current.getListener().display();
                    break;
                }

                case 40: {
                    this.mailScreen.openAttachmentBrowser();
                    break;
                }

                case 39: {
                    this.mailScreen.showModifyContact();
                    break;
                }

                case 3: {
                    // Key 2 removes the contact given as data; the listener is shown after either
                    // key.
                    if (i == 2) {
                        Buddy buddy = (Buddy) current.getData();
                        ServerConfig.getInstance().getConnection().removeContact(buddy.getNickname());
                    }

                    current.getListener().display();
                    break;
                }

                case 2: {
                    // The mail or upload screen wins when displayMode selects it; otherwise the
                    // listener is shown.
                    if (ItMobile.getInstance().displayMode == ConnectionState.MAIL) {
                        this.mailScreen.display();
                    } else if (ItMobile.getInstance().displayMode == ConnectionState.UPLOAD) {
                        this.uploadScreen.display();
                    } else {
                        current.getListener().display();
                    }
                    break;
                }

                case 1 : {
                    // Data is the requester's name: key 2 accepts the authorization request, key 1
                    // denies it, and any other key only closes the alert.
                    String name = (String) current.getData();
                    if (i == 2) {
                        ServerConfig.getInstance().getConnection().acceptAuthRequest(name);
                    } else if (i == 1) {
                        ServerConfig.getInstance().getConnection().denyAuthRequest(name);
                    }

                    if (ItMobile.getInstance().displayMode == ConnectionState.MAIL) {
                        this.mailScreen.display();
                    } else if (ItMobile.getInstance().displayMode == ConnectionState.UPLOAD) {
                        this.uploadScreen.display();
                    } else {
                        current.getListener().display();
                    }
                    break;
                }

                case 0: {
                    // A pending browser step means this alert reported a failed browser request,
                    // so the pending flow is finished; without one the listener, if any, is shown.
                    if (this.resumeAfterBrowser || this.exitAfterBrowser) {
                        this.resumeAfterBrowse();
                    } else if (current.getListener() != null) {
                        current.getListener().display();
                    }
                    break;
                }
            }
        }

        // Common cleanup for every flag that does not return. State 14, set when flag 9 opens the
        // file browser, holds remaining alerts in the queue.
        this.showing = false;
        this.current = null;
        if (this.queue.size() > 0 && StateHolder.getInstance().current != 14) {
            this.showNextAlert();
        }
    }

    /**
     * Precondition: the queue is not empty, since firstElement throws on an empty Vector; each
     * caller checks the size or has just appended.
     */
    private void showNextAlert() {
        synchronized (this) {
            // The canvas's active widget is cleared before the alert is shown.
            AppState.canvas.setActiveWidget(null);
            AlertInfo info = (AlertInfo) this.queue.firstElement();
            this.showing = true;
            this.queue.removeElementAt(0);
            this.current = info;
        }

        // Flags 19, 12 and 37 show two icons from the common palette next to their keys; every
        // other flag shows none.
        if (this.current.getFlags() == 19) {
            this.alertScreen.showAlert(this.current.getTitle(), this.current.getText(), this.current.getType(), AlertInfo.okLabelOf(this.current), AlertInfo.cancelLabelOf(this.current), AlertInfo.helpLabelOf(this.current), new Slot(ImageCache.commonIconPalette, 30), new Slot(ImageCache.commonIconPalette, 29));
        } else if (this.current.getFlags() == 12) {
            this.alertScreen.showAlert(this.current.getTitle(), this.current.getText(), this.current.getType(), AlertInfo.okLabelOf(this.current), AlertInfo.cancelLabelOf(this.current), AlertInfo.helpLabelOf(this.current), new Slot(ImageCache.commonIconPalette, 27), new Slot(ImageCache.commonIconPalette, 28));
        } else if (this.current.getFlags() == 37) {
            this.alertScreen.showAlert(this.current.getTitle(), this.current.getText(), this.current.getType(), AlertInfo.okLabelOf(this.current), AlertInfo.cancelLabelOf(this.current), AlertInfo.helpLabelOf(this.current), new Slot(ImageCache.commonIconPalette, 27), new Slot(ImageCache.commonIconPalette, 28));
        } else {
            this.alertScreen.showAlert(this.current.getTitle(), this.current.getText(), this.current.getType(), AlertInfo.okLabelOf(this.current), AlertInfo.cancelLabelOf(this.current), AlertInfo.helpLabelOf(this.current), null, null);
        }

    }

    /**
     * Shows the next queued alert if there is one and reports whether it did; this restarts the
     * queue after state 14 held it.
     */
    public final boolean flushQueue() {

        if (this.queue.size() >0) {
            this.showNextAlert();
            return true;
        }
        else
            return false;
    }

    public final void handleCommand(byte event) {
    }

    public final void commandAction(Command c, Displayable d) {
    }

    public final void display() {
    }

    /**
     * Called after the browser step is declined or after an error alert. A pending resume keeps
     * the build on offer and returns to the last screen or to login; a pending exit ends the MIDlet.
     */
    private void resumeAfterBrowse() {
        // resumeValue is the build saved when flag 22's key 1 was chosen; it is put back on offer
        // before the session resumes.
        if (this.resumeAfterBrowser) {
            RecordStorage.addBuildUpdate(this.resumeValue);
            ItMobile.getInstance().setScreen(this.appState);
            this.messengerScreen.resume();
            this.messengerScreen.resumed = true;
            // Same screen choice as flag 22's key 2: states 0 and 17 lead to login, other states
            // return to contacts, mail, upload or the listener.
            if (StateHolder.getInstance().current != 0 && StateHolder.getInstance().current != 17) {
                if (StateHolder.getInstance().previous == 11) {
                    this.messengerScreen.showContactsScreen();
                } else if (ItMobile.getInstance().displayMode == ConnectionState.MAIL) {
                    this.mailScreen.display();
                } else if (ItMobile.getInstance().displayMode == ConnectionState.UPLOAD) {
                    this.uploadScreen.display();
                } else {
                    // current is still set here because this method runs only from onIndexChanged,
                    // before its cleanup clears current.
                    this.current.getListener().display();
                }
            } else if (this.messengerScreen.loginFailed) {
                this.messengerScreen.onLoginFailedRetry();
            } else {
                new LoginScreen();
            }

            // Cleared only after a resume; the exit branch needs no reset because the MIDlet ends.
            this.resumeAfterBrowser = false;
        } else if (this.exitAfterBrowser) {
            ItMobile.getInstance().notifyDestroyed();
        } else if (StateHolder.getInstance().current == 11) {
            this.messengerScreen.showContactsScreen();
        } else if (this.current.getListener() != null) {
            this.current.getListener().display();
        }
    }
}
