/*
 * Builds and drives a form for adding a contact: a domain picker and a username field on a
 * scrolling list, with Add and Cancel soft keys. Picking a domain, or opening the username editor,
 * rewrites the text so the part from "@" on matches the picked suffix. Add checks the text, sends
 * it through the shared server connection and hands control back to the parent screen; Cancel only
 * hands control back. Two static helpers split a char array at a separator into {start, length}
 * pairs and join char-array segments with a separator.
 */
package ini.gui;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;

import unnamed.AppState;
import unnamed.ListMenu;
import unnamed.TextRenderer;
import unnamed.ListItem;
import unnamed.MessageListener;
import unnamed.MessageFrame;
import unnamed.ServerConfig;
import unnamed.SpacerItem;
import unnamed.ItemHandler;
import unnamed.ImageCache;
import unnamed.UiComponent;
import unnamed.ScrollList;
import unnamed.InputField;
import unnamed.OptionList;
import unnamed.TextItem;
import unnamed.Validators;
import unnamed.Messages;

public class AddContactForm implements MessageListener, ItemHandler, ListListener, AlertListener {

    /**
     * Frame holding the form; display() adds it to the canvas again after another screen has taken
     * over.
     */
    private MessageFrame contactForm;
    private AppState screenManager;
    private ListMenu menu;
    private ListItem addCommand;
    private ListItem cancelCommand;
    private OptionList domainChoice;
    /**
     * Screen shown again after Add or Cancel; it is also cast to MessengerScreen when the username
     * editor opens.
     */
    private AlertListener parent;
    private InputField usernameField;
    

    public AddContactForm(AlertListener parent) {
        
        Messages.getMessageText("MSN");
        Messages.getMessageText("ICQ/AOL");
        Messages.getMessageText("YAHOO");
        Messages.getMessageText("Instan-t");
        Messages.getMessageText("GTALK");

        this.parent = parent;
        screenManager = ItMobile.getCanvas();
        int itemsWidth = screenManager.getContentWidth();
        // The form is put together between beginUpdate and endUpdate, and is added to the canvas
        // only after endUpdate.
        screenManager.beginUpdate();
        ScrollList form = new ScrollList(null, false, true, (byte) 1, true, false);
        domainChoice = new OptionList(0, itemsWidth, false, TextRenderer.FONT_SMALL);
        usernameField = new InputField(null, 0, itemsWidth);
        domainChoice.addItem("hotmail.com", "@hotmail.com");
        domainChoice.addItem("msn.com", "@msn.com");
        domainChoice.addItem("live.com", "@live.com");
        // The Other entry's value is the empty string, which both branches of handleItem test for.
        domainChoice.addItem(Messages.getMessageText("Other"), "");
        domainChoice.setListener(this);
        // The username starts as the selected option's suffix, so the user types only the name
        // before it.
        usernameField.setText((String) domainChoice.getSelectedValue());
        usernameField.setListener(this);
        form.addItem(new SpacerItem(), true, false, 0, 0);
        form.addItem(new TextItem(Messages.getMessageText("Domain"), 0, -1, TextRenderer.FONT_SMALL, false), true, false, 0, 0, 1);
        form.addItem(domainChoice, true, true, 0, 0);
        form.addItem(new SpacerItem(), true, false, 0, 0);
        form.addItem(new TextItem(Messages.getMessageText("Username"), 0, -1, TextRenderer.FONT_SMALL, false), true, false, 0, 0, 1);
        form.addItem(usernameField, true, true, 0, 0);
        form.normalizeSelection();
        menu = new ListMenu(this);
        // The last argument is the event code onMessage receives: 2 for Add on the left soft key,
        // 1 for Cancel on the right.
        addCommand = new ListItem(null, Messages.getMessageText("Add"), null, null, (byte) -1, (byte) 2);
        menu.leftItem = addCommand;
        cancelCommand = new ListItem(null, Messages.getMessageText("Cancel"), null, null, (byte) -1, (byte) 1);
        menu.rightItem = cancelCommand;
        screenManager.menu = menu;
        contactForm = new MessageFrame(Messages.getMessageText("AddContact"), null, form);
        contactForm.rightIcon = ImageCache.loadImage("/agregarContacto.png");
        screenManager.endUpdate();
        screenManager.addChild(contactForm);
    }

    public final void onMessage(ListMenu m, byte event) {
        if (event == 2) {
            // Add
            String username = usernameField.getText();
            // Only text that passes the address check and is non-empty is sent; the parent screen
            // comes back either way. A failing address keeps this form open and raises a warning
            // alert with this object as its listener.
            if (Validators.isValidEmailAddress((byte) 0, username)) {
                if (username.length() > 0) {
                    ServerConfig.getInstance().getConnection().addContact((byte) 0, username, null,null,null,null,null,null,null);
                }
                parent.display();
            } else {
                screenManager.beginUpdate();
                AlertManager.getInstance().showAlert(
                        Messages.getMessageText("InputError"), Messages.getMessageText("CONTACTS_BAD_EMAIL_ARGUMENT"), AlertType.WARNING,
                        Messages.getMessageText("Ok"), null, null, (byte) 2, null, this, (byte) 18);
                screenManager.endUpdate();
            }
        } else if (event == 1) {
            parent.display();
        }
    }

    public final void handleItem(UiComponent i) {
        AppState screen = ItMobile.getCanvas();
        if (i == usernameField) {
            TextInputScreen inputScreen = new TextInputScreen(
                    Messages.getMessageText("Username"), (InputField) i, 0, 113,
                    screen, (MessengerScreen) parent, new Object[]{domainChoice});
            String account = usernameField.getText();
            // As for the domain picker, "Other" leaves a typed domain in place.
            if (account.indexOf("@") > -1 && !domainChoice.getSelectedValue().equals("")) {
                account = account.substring(0, account.indexOf("@")) + domainChoice.getSelectedValue();
                usernameField.setText(account);
                
            } else {
                account = account + domainChoice.getSelectedValue();
                usernameField.setText(account);

            }
            ItMobile.getInstance().setScreen(inputScreen.getTextBox());
        } else if (i == domainChoice) {
            String username = usernameField.getText();
            // With Other selected nothing changes. Otherwise everything from the first "@" on is
            // replaced by the new suffix, or the suffix is appended when the text has no "@".
            if (!domainChoice.getSelectedValue().equals("")) {
                if (username.indexOf("@") > -1) {
                    username = username.substring(0, username.indexOf("@")) + domainChoice.getSelectedValue();
                    usernameField.setText(username);

                } else {
                    username = username + domainChoice.getSelectedValue();
                    usernameField.setText(username);
                }
            }
        }
    }

    public final void handleCommand(byte command) {
    }

    public final void refreshView() {
        screenManager.refresh();
    }

    public final void onResult(InputField item, boolean cancelled) {
    }

    /**
     * Runs when an alert or another screen hands back control; it puts this form's menu and frame
     * back on the shared canvas.
     */
    public final void display() {
        screenManager.menu = menu;
        screenManager.addChild(contactForm);
    }

    // Returns {start, length} pairs for the parts of s between occurrences of sep
    public static Vector splitSegments(char s[], char sep[]) {
        Vector v = new Vector();
        // A null array gives an empty Vector; an empty array gives the single pair {0, 0}.
        if (s == null) {
            return v;
        }
        int start = 0;
        int i;
        int k;
        // The step k is 1 for an ordinary character and the separator's length after a full match,
        // so a matched separator is skipped whole. Example: "a,,b" with "," gives {0,1}, {2,0},
        // {3,1}.
        for (i = 0; i < s.length; i += k) {
            k = 1;
            if (s[i] == sep[0]) {
                for (; k < sep.length && i + k < s.length && s[i + k] == sep[k]; k++) {
                    ;
                }
                if (k == sep.length) {
                    v.addElement(new int[]{start, i - start});
                    start = i + k;
                } else {
                    // After a partial match of a multi-character separator, scanning resumes at
                    // the next character, so a match that starts inside the partial one is still
                    // found.
                    k = 1;
                }
            }
        }

        // The text after the last separator is added even when empty, so n separators give n + 1
        // pairs.
        v.addElement(new int[]{start, i - start});
        return v;
    }

    /**
     * Concatenates the char[] elements of v with sep between neighbours; a null sep joins them
     * directly. v must hold at least one element, because the last one is read at index size - 1.
     */
    public static char[] joinSegments(Vector v, char sep[]) {
        int length = 0;
        int last = v.size();
        // The total length is counted first so the result is allocated once. Example: "ab" and "c"
        // with "-" give 2 + 1 + 1 = 4 chars, "ab-c".
        for (int i = 0; i < last - 1; i++) {
            length += ((char[]) v.elementAt(i)).length + (sep == null ? 0 : sep.length);
        }

        length += ((char[]) v.elementAt(last - 1)).length;
        int dest = 0;
        char ret[] = new char[length];
        for (int i = 0; i < last - 1; i++) {
            char seg[] = (char[]) v.elementAt(i);
            System.arraycopy(seg, 0, ret, dest, seg.length);
            dest += seg.length;
            if (sep != null) {
                System.arraycopy(sep, 0, ret, dest, sep.length);
                dest += sep.length;
            }
        }

        char segLast[] = (char[]) v.elementAt(last - 1);
        System.arraycopy(segLast, 0, ret, dest, segLast.length);
        return ret;
    }

    /**
     * Builds nothing, so every field stays null.
     */
    public AddContactForm() {
    }
}
