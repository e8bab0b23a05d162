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

/**
 * Loading screen shown while logging in. Constructing it installs its content and menu on the
 * shared canvas.
 */
public final class LoginScreen implements MessageListener, ListListener, AlertListener {

    private AppState screenManager;
    private ListMenu menu;

    public LoginScreen() {
        // State 0 marks the login phase. onMessage checks it to decide which exit prompt to show.
        StateHolder.getInstance().current = 0;
        screenManager = ItMobile.getCanvas();
        screenManager.beginUpdate();
        ScrollList form = new ScrollList(null, false, true, (byte) 2, true, false);
        MessageFrame messageFrame = new MessageFrame(form);
        screenManager.setHeaderImage((Image) null);
        screenManager.setContent(messageFrame);
        Thread.yield();
        Image logo = ImageCache.loadImage("/logoBranding.png");
        form.append(new SpacerItem(), true, false, 0, 0);
        // The logo is optional, and no button is added when the image can't be loaded.
        if (logo != null) {
            form.append(new IconButton(null, logo, 0, false, false), true, false, 0, 0);
        }
        IconLabel mensaje = new IconLabel(ImageCache.loadingFrames());
        mensaje.setText(Messages.get("Loading4"), 0x5994C4);
        mensaje.background = ImageCache.loadImage("/connectingBack.png");
        form.append(mensaje, true, false, 0, 0);
        form.append(new SpacerItem(), true, true, 0, 0);
        menu = new ListMenu(this);
        // The right soft key sends event 1, which onMessage treats as a request to exit.
        menu.rightCommand = new ListItem(null, Messages.get("Cancel"), null, null, (byte) -1, (byte) 1);
        screenManager.menu = menu;
        screenManager.endUpdate();
        screenManager.refresh();
    }

    /**
     * Event 1 during login shows a two-button exit alert and moves the state to 17. In any other
     * state, a three-option exit alert is shown with this screen as its listener.
     */
    public final void onMessage(ListMenu listMenu, byte type) {
        if (type == 1) {
            String str = Messages.get("ExitApplication");
            if (StateHolder.getInstance().current == 0) {
                MessageManager.getInstance().showAlert(Messages.get("Exit"), Messages.get("ExitApplicationLogin"), AlertType.INFO, Messages.get("Cancel"), Messages.get("Ok"), null, (byte) 20, null, null, (byte) 17);
                StateHolder.getInstance().current = 17;
            } else {
                MessageManager.getInstance().showAlert(Messages.get("Exit"), str, AlertType.INFO, Messages.get("Cancel"), Messages.get("ExitApplicationMenu1"), Messages.get("ExitApplicationMenu2"), (byte) 19, null, this, (byte) 17);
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
     * Restores the menu but clears the content area.
     */
    public final void display() {
        screenManager.menu = menu;
        screenManager.setContent(null);
    }
}
