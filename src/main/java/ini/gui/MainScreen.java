/*
 * Builds the closing screen on the shared canvas: an optional logo and an animated exiting label,
 * with no soft keys. Only refreshView and display do anything; the other callbacks are empty.
 */
package ini.gui;

import javax.microedition.lcdui.Image;

import unnamed.ListMenu;
import unnamed.IconLabel;
import unnamed.MessageListener;
import unnamed.IconButton;
import unnamed.SpacerItem;
import unnamed.ImageCache;
import unnamed.ScrollList;
import unnamed.InputField;
import unnamed.Messages;
import unnamed.MessageFrame;
import unnamed.AppState;

/**
 * Closing screen. Constructing it removes the soft-key menu.
 */
public final class MainScreen implements MessageListener, ListListener, AlertListener {

    private MessageFrame closingForm;
    private AppState screenManager;

    public MainScreen() {
        screenManager = ItMobile.getCanvas();
        ScrollList form = new ScrollList(null, false, true, (byte) 2, true, false);
        // The frame is added to the canvas before its list is filled, all within one
        // beginUpdate/endUpdate pair.
        closingForm = new MessageFrame(form);
        screenManager.beginUpdate();
        screenManager.addChild(closingForm);
        Thread.yield();
        Image logo = ImageCache.loadImage("/logoBranding.png");
        form.addItem(new SpacerItem(), true, false, 0, 0);
        // A missing logo image leaves out the button.
        if (logo != null) {
            form.addItem(new IconButton(null, logo, 0, false, false), true, false, 0, 0);
        }
        IconLabel mensaje = new IconLabel(ImageCache.getExitingFrames());
        mensaje.setCaption(Messages.getMessageText("ClosingApp"), 0x5994C4);
        mensaje.image = ImageCache.loadImage("/connectingBack.png");
        form.addItem(mensaje, true, false, 0, 0);
        form.addItem(new SpacerItem(), true, true, 0, 0);
        screenManager.menu = null;
        screenManager.endUpdate();
        screenManager.refresh();
    }

    public final void onMessage(ListMenu listMenu, byte type) {
    }

    public final void handleCommand(byte com) {
    }

    public final void refreshView() {
        screenManager.refresh();
    }

    public final void onResult(InputField item, boolean cancelled) {
    }

    /**
     * Shows the closing frame again and keeps the soft keys cleared.
     */
    public final void display() {
        screenManager.menu = null;
        screenManager.addChild(closingForm);
    }
}
