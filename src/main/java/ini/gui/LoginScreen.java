/*
 * Start-up screen shown while the first connection is made: an optional logo, an animated
 * connecting label and a Cancel soft key on the shared canvas. Cancel raises an exit confirmation
 * whose shape depends on the shared StateHolder value.
 */
package ini.gui;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

import unnamed.AppState;
import unnamed.ListMenu;
import unnamed.ListItem;
import unnamed.IconLabel;
import unnamed.MessageListener;
import unnamed.IconButton;
import unnamed.SpacerItem;
import unnamed.ImageCache;
import unnamed.ScrollList;
import unnamed.InputField;
import unnamed.StateHolder;
import unnamed.MessageFrame;
import unnamed.Messages;

public final class LoginScreen implements MessageListener, ListListener, AlertListener {

    private AppState screenManager;
    private ListMenu menu;
    private MessageFrame messageFrame;

    public LoginScreen() {
        // State 0 is what onMessage checks to choose the two-button exit alert.
        StateHolder.getInstance().current = 0;
        screenManager = ItMobile.getCanvas();
        screenManager.beginUpdate();
        ScrollList form = new ScrollList(null, false, true, (byte) 2, true, false);
        messageFrame = new MessageFrame(form);
        screenManager.addChild(messageFrame);
        Thread.yield();
        Image logo = ImageCache.loadImage("/logoBranding.png");
        form.addItem(new SpacerItem(), true, false, 0, 0);
        // The logo is optional; a null image adds no button.
        if (logo != null) {
            form.addItem(new IconButton(null, logo, 0, false, false), true, false, 0, 0);
        }
        // The label animates the connecting frames over a background image.
        IconLabel mensaje = new IconLabel(ImageCache.getConnectingFrames());
        mensaje.setCaption(Messages.getMessageText("Loading4"), 0x5994C4);
        mensaje.image = ImageCache.loadImage("/connectingBack.png");
        form.addItem(mensaje, true, false, 0, 0);
        form.addItem(new SpacerItem(), true, true, 0, 0);
        menu = new ListMenu(this);
        // Pressing Cancel sends event 1 to onMessage.
        menu.rightItem = new ListItem(null, Messages.getMessageText("Cancel"), null, null, (byte) -1, (byte) 1);
        screenManager.menu = menu;
        screenManager.endUpdate();
        screenManager.refresh();
    }

    public final void onMessage(ListMenu listMenu, byte type) {
        // In state 0 the exit alert offers Cancel and Ok with no listener, and the state becomes
        // 17. In any other state the alert offers three choices, with this screen as its listener.
        if (type == 1) {
            String str = Messages.getMessageText("ExitApplication");
            if (StateHolder.getInstance().current == 0) {
                AlertManager.getInstance().showAlert(Messages.getMessageText("Exit"), Messages.getMessageText("ExitApplicationLogin"), AlertType.INFO, Messages.getMessageText("Cancel"), Messages.getMessageText("Ok"), null, (byte) 20, null, null, (byte) 17);
                StateHolder.getInstance().current = 17;
            } else {
                AlertManager.getInstance().showAlert(Messages.getMessageText("Exit"), str, AlertType.INFO, Messages.getMessageText("Cancel"), Messages.getMessageText("ExitApplicationMenu1"), Messages.getMessageText("ExitApplicationMenu2"), (byte) 19, null, this, (byte) 17);
            }
        }
        if (type == 100) {
            return;
        }
    }

    public final void handleCommand(byte com) {
    }

    public final void refreshView() {
        screenManager.refresh();
    }

    public final void onResult(InputField item, boolean cancelled) {
    }

    /**
     * Puts the menu and frame back when an alert returns control.
     */
    public final void display() {
        screenManager.menu = menu;
        screenManager.addChild(messageFrame);
    }
}
