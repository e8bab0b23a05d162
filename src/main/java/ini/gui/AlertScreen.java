/*
 * Shows one alert at a time on the shared canvas, through a single instance created on first use.
 * showAlert builds a new body of type icon, title and text, builds a soft-key menu from up to
 * three command labels, and makes the canvas current. Key presses arrive in onMessage, which
 * passes a DIALOG_* code to the callback set by setCallback. For that reason setCallback must run
 * before the user can press a key.
 */
package ini.gui;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

import unnamed.TextArea;
import unnamed.ListMenu;
import unnamed.TextRenderer;
import unnamed.ListItem;
import unnamed.IconLabelList;
import unnamed.MessageListener;
import unnamed.SpacerItem;
import unnamed.Slot;
import unnamed.ImageCache;
import unnamed.IndexListener;
import unnamed.ScrollList;
import unnamed.MenuItem;
import unnamed.AppState;

public final class AlertScreen implements MessageListener {

    /**
     * Header view reused by every alert; each showAlert replaces only its child list.
     */
    private MenuItem listView = new MenuItem(true);
    private IndexListener callback;
    private static AlertScreen instance;
    private AppState screenManager;
    private ListMenu menu;
    private ListItem primaryCommand;
    private ListItem secondaryCommand;
    private ScrollList form;
    private IconLabelList alertItem;

    private AlertScreen() {
        listView.setHeader(ImageCache.loadImage("/wlBig.png"), null, null);
    }

    public static AlertScreen getInstance() {
        if (instance == null) {
            instance = new AlertScreen();
        }
        return instance;
    }

    public final void showAlert(String title, String text, AlertType type, String firstCommandText, String secondCommandText, String thirdCommandText, Slot f0, Slot f1) {
        screenManager = ItMobile.getCanvas();
        screenManager.beginUpdate();
        // cornerImage is static, so this image also applies to every other ScrollList.
        ScrollList.cornerImage = ImageCache.loadImage("/bg2.png");
        form = new ScrollList(null, false, true, (byte) 2, true, false);
        form.addItem(new SpacerItem(3), true, false, 0, 0);
        alertItem = new IconLabelList();
        // The same image is used for both states, so the icon does not change with selection.
        alertItem.iconOn = iconFor(type);
        alertItem.iconOff = iconFor(type);
        alertItem.addItem(title, false, false, TextRenderer.FONT_MEDIUM_BOLD, TextRenderer.FONT_MEDIUM_BOLD);
        form.addItem(alertItem, true, false, 0, 0);
        form.addItem(new SpacerItem(3), true, false, 0, 0);
        TextArea textItem = new TextArea(text, this.screenManager.getContentWidth(), "0", false, false);
        form.addItem(textItem, true, false, 0, 0);
        form.normalizeSelection();
        listView.setChild(form);
        menu = buildMenu(this, firstCommandText, secondCommandText, thirdCommandText, f0, f1);
        screenManager.menu = menu;
        screenManager.addChild(listView);
        screenManager.endUpdate();
        screenManager.refresh();
        ItMobile.getInstance().setScreen(screenManager);
    }

    /**
     * ALARM and WARNING share the warning image, and CONFIRMATION and INFO share the info image;
     * any other type gives null.
     */
    private Image iconFor(AlertType type) {
        synchronized (this) {
            if (type.equals(AlertType.ALARM)) {
                return ImageCache.loadImage("/alertWarning.png");
            } else if (type.equals(AlertType.CONFIRMATION)) {
                return ImageCache.loadImage("/alertInfo.png");
            } else if (type.equals(AlertType.ERROR)) {
                return ImageCache.loadImage("/alertError.png");
            } else if (type.equals(AlertType.INFO)) {
                return ImageCache.loadImage("/alertInfo.png");
            } else if (type.equals(AlertType.WARNING)) {
                return ImageCache.loadImage("/alertWarning.png");
            }
        }
        return null;
    }

    /**
     * With only s1, it goes on the right key with event 1. With s1 and s2, s1 goes on the left key
     * (event 2) and s2 on the right key (event 1). With all three labels, s1 goes left, and s2 and
     * s3 become menu entries with events 3 and 4 bound to f1 and f2, leaving no right key.
     */
    private ListMenu buildMenu(MessageListener l, String s1, String s2, String s3, Slot f1, Slot f2) {
        ListMenu m = new ListMenu(l);
        if (s1 != null || s2 != null || s3 != null) {
            if (s1 != null && s2 == null) {
                primaryCommand = new ListItem(null, s1, null, null, (byte) -1, (byte) 1);
                m.rightItem = primaryCommand;
            } else {
                primaryCommand = new ListItem(null, s1, null, null, (byte) -1, (byte) 2);
                m.leftItem = primaryCommand;
            }
            if (s3 == null) {
                if (s2 != null) {
                    secondaryCommand = new ListItem(null, s2, null, null, (byte) -1, (byte) 1);
                    m.rightItem = secondaryCommand;
                }
            } else {
                m.addItem(null, s2, f1, (byte) 3);
                m.addItem(null, s3, f2, (byte) 4);
            }
        }
        return m;
    }

    /**
     * Each event code equals the constant it maps to, so the callback gets the same byte. For
     * example, a right-key press on a two-button alert arrives as 1, DIALOG_LAST_COMMAND.
     */
    public final void onMessage(ListMenu l, byte type) {
        synchronized (this) {
            if (type == 2) {
                callback.onIndexChanged(DIALOG_FIRST_COMMAND);
            } else if (type == 1) {
                callback.onIndexChanged(DIALOG_LAST_COMMAND);
            } else if (type == 3) {
                callback.onIndexChanged(DIALOG_CENTER_COMMAND);
            } else if (type == 4) {
                callback.onIndexChanged(DIALOG_BOTTOM_COMMAND);
            }
        }
    }

    public final void setCallback(IndexListener callback) {
        this.callback = callback;
    }
    /**
     * Codes passed to the callback: 2 for the left key, 1 for the right key, 3 and 4 for the first
     * and second menu entries.
     */
    public static final byte DIALOG_FIRST_COMMAND = 2;
    public static final byte DIALOG_LAST_COMMAND = 1;
    public static final byte DIALOG_CENTER_COMMAND = 3;
    public static final byte DIALOG_BOTTOM_COMMAND = 4;
}
