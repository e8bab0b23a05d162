/*
 * Entry point of the application and holder of the single shared instance, the shared canvas and
 * the main screens. startApp only creates a Launcher. initialize does the real start-up on its
 * first call: resources, fonts, messages, canvas, notification images, server list, first
 * connection, then the mail, upload, messenger and login screens. On later calls it puts back the
 * screen last passed to setScreen. selectServer fixes a start index and a three-entry retry order,
 * and each connectServer call configures the connection and moves currentServer on for the next
 * attempt.
 */
package ini.gui;

import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Launchable;
import unnamed.ListMenu;
import unnamed.TextRenderer;
import unnamed.AppState;
import unnamed.ServerConfig;
import unnamed.ItemGrid;
import unnamed.HorizontalMenu;
import unnamed.Slot;
import unnamed.ScrollList;
import unnamed.Messages;
import unnamed.ImageCache;
import unnamed.PlatformInfo;
import unnamed.RecordStorage;
import unnamed.NotificationQueue;
import unnamed.MessageFrame;
import unnamed.MenuItem;
import unnamed.Rect;
import unnamed.Launcher;

public class ItMobile extends MIDlet implements Launchable {

    public MessengerScreen messengerScreen;
    public MailScreen mailScreen;
    public UploadScreen uploadScreen;
    public String language = "spa";
    public byte displayMode = 0;
    private static AppState canvas = AppState.canvas;
    private static ItMobile instance = null;
    /**
     * Each element is a String[] of {host} or {host, port}, parsed from a property such as
     * "host:port;host:port".
     */
    private Vector servers = new Vector();
    /**
     * Three indices tried first, before plain round-robin takes over.
     */
    private int retryOrder[] = new int[3];
    /**
     * Starts at -1, which connectServer treats as a request to choose a server again.
     */
    private int currentServer = -1;
    private boolean allServersTried = false;
    private boolean headerPhone = false;
    /**
     * The last screen passed to setScreen, made current again when initialize runs a second time.
     */
    private Displayable currentScreen = null;
    public static Launcher launcher;

    public static ItMobile getInstance() {
        return instance;
    }

    public static AppState getCanvas() {
        return canvas;
    }

    public final Display getDisplay() {
        return Display.getDisplay(this);
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Ends the MIDlet whatever the value of unconditional.
        notifyDestroyed();
    }

    protected void pauseApp() {
    }
    public void initialize() {
        // Only the first call sets instance and builds everything. Images, fonts and messages are
        // loaded before any screen is built, because the screens read them.
        if (ItMobile.instance == null) {
            ItMobile.instance = this;
            ImageCache.loadAll();
            TextRenderer.initFonts();
            Messages.loadMessages();
            Messages.loadErrors();
            // The Touch-Margin property must be an integer. Padding adds 2 to a positive margin,
            // so 4 gives 6; a margin of 0 or less is copied unchanged.
            ListMenu.rowSpacing = Integer.parseInt(getAppProperty("Touch-Margin"));
            ItemGrid.padding = ListMenu.rowSpacing > 0 ? ListMenu.rowSpacing + 2 : ListMenu.rowSpacing;
            canvas.setFullScreenMode(true);
            canvas.updateSize();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThreads();
            NotificationQueue.instance.options.normalImage = ImageCache.loadImage("/newMessage.png");
            NotificationQueue.instance.options.altImage = ImageCache.loadImage("/unreadmail_icon.png");
            NotificationQueue.instance.options.primaryItem = ImageCache.frameForStatus((byte) 0);
            NotificationQueue.instance.options.secondaryItem = ImageCache.frameForStatus((byte) 1);
            NotificationQueue.instance.options.tertiaryItem = ImageCache.frameForStatus((byte) 3);
            NotificationQueue.instance.options.alternateItem = ImageCache.frameForStatus((byte) 6);
            NotificationQueue.instance.options.trailingItem = new Slot(ImageCache.shortcutsPalette, 9);
            String serverIPS[] = Rect.splitByChar(getAppProperty("Servers"), ';');
            for (int i = 0; i < serverIPS.length; i++) {
                servers.addElement(Rect.splitByChar(serverIPS[i].trim(), ':'));
            }
            selectServer(false);
            connectCurrent();
            mailScreen = new MailScreen();
            uploadScreen = UploadScreen.instance;
            String midletVersion = getAppProperty("MIDlet-Version");
            messengerScreen = new MessengerScreen(midletVersion != null ? midletVersion : RecordStorage.getAppVersion());
            String headerPhoneString = getAppProperty("Header-Phone");
            // Header-Phone counts as true in any letter case, e.g. "TRUE".
            headerPhone = headerPhoneString != null && headerPhoneString.toLowerCase().equals("true");
            messengerScreen.headerPhone = headerPhone;
            // No field keeps the login screen; its constructor puts its frame and menu on the
            // canvas.
            new LoginScreen();
            messengerScreen.start();
        } else {
            Display.getDisplay(this).setCurrent(currentScreen);
        }
    }

    private void selectServer(boolean restart) {
        allServersTried = false;
        // With restart the stored index is ignored. An index that is unset or beyond the list
        // falls back to 0 when there is one server, or to a random pick.
        currentServer = restart ? -1 : RecordStorage.getServer();
        if (currentServer == -1 || currentServer >= servers.size()) {
            if (servers.size() == 1) {
                currentServer = 0;
            } else {
                currentServer = (new Random(System.currentTimeMillis())).nextInt(servers.size() - 1);
            }
        }
        // Retry order: the chosen server and the two after it, wrapping around
        retryOrder[0] = currentServer;
        // Example with three servers and start index 2: the order is 2, 0, 1. With one server
        // every entry is 0.
        retryOrder[1] = (currentServer + 1 >= servers.size()) ? 0 : currentServer + 1;
        retryOrder[2] = (retryOrder[1] + 1 >= servers.size()) ? 0 : retryOrder[1] + 1;
    }

    public final void connectTo(String ip, String port) {
        for (int i = 0; i < servers.size(); i++) {
            String[] server = (String[]) servers.elementAt(i);
            // An entry without a port matches on host alone, otherwise on host and port, and its
            // index is saved for the next start. The given host and port are configured even when
            // no entry matches.
            if (server[0].equals(ip) && (server.length == 1 || (server.length > 1 && server[1].equals(port)))) {
                RecordStorage.saveServer(String.valueOf(i));
                break;
            }
        }
        getAppProperty("Sdk_KEY");
        ServerConfig.getInstance().configure(ip, Integer.parseInt(port), headerPhone);
    }

    public final void connectServer(int n) {
        if (n == -1) {
            selectServer(true);
            n = currentServer;
        }
        RecordStorage.saveServer(String.valueOf(n));
        String[] server = (String[]) servers.elementAt(n);
        // A stored connection takes precedence over the list: when its host is set, it is used
        // with its own port and currentServer is left unchanged.
        String override[] = RecordStorage.getConnection();
        if (override[0] == null) {
            getAppProperty("Sdk_KEY");
            // Entries without a port use 80.
            ServerConfig.getInstance().configure(server[0], server.length > 1 ? Integer.parseInt(server[1]) : 80, headerPhone);
            // While the retry order is in use, currentServer moves to the entry after n in it.
            // Once n is the last entry, or is not in the order, the next attempt starts at 0 and
            // plain round-robin follows. Example with order 2, 0, 1: calls for 2, 0 and 1 set
            // currentServer to 0, 1, then 0, and later calls move it to 1, 2, 0.
            if (!allServersTried) {
                boolean found = false;
                for (int i = 0; i < retryOrder.length; i++) {
                    if (retryOrder[i] == n) {
                        if (i < retryOrder.length - 1) {
                            currentServer = retryOrder[i + 1];
                            found = true;
                        }
                        break;
                    }
                }
                if (!found) {
                    currentServer = 0;
                    allServersTried = true;
                }
            } else {
                currentServer++;
                if (currentServer >= servers.size()) {
                    currentServer = 0;
                }
            }
        } else {
            getAppProperty("Sdk_KEY");
            ServerConfig.getInstance().configure(override[0], Integer.parseInt(override[1]), headerPhone);
        }
    }

    public final void connectCurrent() {
        // Uses the index left by the previous connectServer call, so repeated calls work through
        // the retry order.
        connectServer(currentServer);
    }

    /**
     * Records d so that a repeated initialize call can make it current again.
     */
    public final void setScreen(Displayable d) {
        AppState.canvas.beginUpdate();
        Display.getDisplay(this).setCurrent(d);
        AppState.canvas.endUpdate();
        currentScreen = d;
        AppState.canvas.refresh();
    }

    public final Displayable getCurrentScreen() {
        return currentScreen;
    }

    public static void loadMenuIcons() {
        ListMenu.setIcons(new Slot(ImageCache.arrowsPalette, 2), new Slot(ImageCache.arrowsPalette, 3), new Slot(ImageCache.arrowsPalette, 4), new Slot(ImageCache.arrowsPalette, 1));
    }
    public static void applyTabTheme(HorizontalMenu h) {
        // One phone model gets its own top images, and the rest of the theme is shared. The
        // ScrollList and MessageFrame images set here are static and apply to every instance.
        if (PlatformInfo.getInstance().isModel("m7600")) {
            h.setTopImage(ImageCache.loadImage("/topFull3.png"));
            h.topLeftImage = ImageCache.loadImage("/topLeftFull3.png");
        } else {
            h.setTopImage(ImageCache.loadImage("/topFull2.png"));
            h.topLeftImage = ImageCache.loadImage("/topLeftFull2.png");
        }
        h.arrowImage = ImageCache.loadImage("/arrow_tab.png");
        h.arrowBlinkImage = ImageCache.loadImage("/arrow_blink_tab.png");
        h.setSelectedLeftImage(ImageCache.loadImage("/tabselleft.png"));
        h.setSelectedImage(ImageCache.loadImage("/tabsel.png"));
        h.setBackLeftImage(ImageCache.loadImage("/tabbackleft.png"));
        h.extraImage = ImageCache.loadImage("/tabblinkleft.png");
        h.overflowImage = ImageCache.loadImage("/tabblink.png");
        h.overlayImage = ImageCache.loadImage("/tabback.png");
        h.logoImage = ImageCache.loadImage("/wmessenger.png");
        ScrollList.cornerImage = ImageCache.loadImage("/bg2.png");
        ScrollList.arrowImage = ImageCache.loadImage("/logDerecha.png");
        MessageFrame.edgeImage = ImageCache.loadImage("/logTopLeft.png");
        MessageFrame.fillImage = ImageCache.loadImage("/logTopRepeat.png");
        MessageFrame.iconImage = ImageCache.loadImage("/logDerecha.png");
        ImageCache.loadImage("/logTopLeft.png");
        ImageCache.loadImage("/logTopRepeat.png");
    }

    /**
     * The ScrollList and MessageFrame images are static here too, so whichever theme is applied
     * last sets them for all screens.
     */
    public static void applyMailTheme(MenuItem mi) {
        mi.badgeImage = ImageCache.loadImage("/mailHeader.png");
        mi.alternateImage = ImageCache.loadImage("/MailNodeDef.png");
        mi.altImage = ImageCache.loadImage("/MailNodeSel.png");
        mi.tileImage = ImageCache.loadImage("/topMail.png");
        mi.normalImage = ImageCache.loadImage("/topLeftMail.png");
        mi.markerImage = ImageCache.loadImage("/mailTitle.png");
        ScrollList.cornerImage = ImageCache.loadImage("/bg2.png");
        MessageFrame.edgeImage = ImageCache.loadImage("/logTopLeft.png");
        MessageFrame.fillImage = ImageCache.loadImage("/logTopRepeat.png");
        MessageFrame.iconImage = ImageCache.loadImage("/logDerecha.png");
        ImageCache.loadImage("/logTopLeft.png");
        ImageCache.loadImage("/logTopRepeat.png");
    }

    public final void dialPhone(String number) {
        try {
            // A failed "tel:" request is only printed; the caller gets no signal.
            platformRequest("tel:" + number);
        } catch (ConnectionNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    public void startApp() {
        launcher = new Launcher(this);
    }

    public void onUiReady() {
    }
}
