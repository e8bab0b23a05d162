package ini.gui;

import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.HandlerUIIFace;
import unnamed.ListMenu;
import unnamed.TextRenderer;
import unnamed.AppState;
import unnamed.ServerConfig;
import unnamed.ItemGrid;
import unnamed.HorizontalMenu;
import unnamed.IconFrame;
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

/**
 * MIDlet entry point. It keeps the configured server list, a cursor for retrying servers, and the
 * last screen set through setScreen so it can be shown again on a later initialize call.
 */
public class ItMobile extends MIDlet implements HandlerUIIFace {

    public MessengerScreen mainView;
    public MailScreen rootMenu;
    public SpacesUploadScreen sessionManager;
    public String language = "spa";
    public byte displayMode = 0;
    private static AppState canvas = AppState.instance;
    private static ItMobile instance = null;
    private Vector servers = new Vector();
    private int retryOrder[] = new int[3];
    private int currentServer = -1;
    private boolean allServersTried = false;
    private boolean headerPhone = false;
    private Displayable currentScreen = null;
    public static Launcher midletCore;

    public static ItMobile getInstance() {
        return instance;
    }

    public static AppState getCanvas() {
        return canvas;
    }

    public final Display getDisplay() {
        return Display.getDisplay(this);
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    protected void pauseApp() {
    }
    /**
     * Only the first call builds the app and stores this as the shared instance. Later calls just
     * re-show the screen last passed to setScreen, which is null if setScreen was never called.
     */
    public void initialize() {
        if (ItMobile.instance == null) {
            ItMobile.instance = this;
            ImageCache.loadAll();
            TextRenderer.initFonts();
            Messages.loadMessages();
            Messages.loadErrors();
            // The Touch-Margin property must be present and numeric, or Integer.parseInt throws
            // NumberFormatException.
            ListMenu.extraSpacing = Integer.parseInt(getAppProperty("Touch-Margin"));
            // Grid padding is two more than a positive margin, otherwise equal to it: 4 gives 6, 0
            // gives 0.
            ItemGrid.padding = ListMenu.extraSpacing > 0 ? ListMenu.extraSpacing + 2 : ListMenu.extraSpacing;
            canvas.setFullScreenMode(true);
            canvas.setupScreen();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
            NotificationQueue.instance.icons.newMessageIcon = ImageCache.loadImage("/newMessage.png");
            NotificationQueue.instance.icons.unreadMailIcon = ImageCache.loadImage("/unreadmail_icon.png");
            NotificationQueue.instance.icons.statusFrame0 = ImageCache.frameForStatus((byte) 0);
            NotificationQueue.instance.icons.statusFrame1 = ImageCache.frameForStatus((byte) 1);
            NotificationQueue.instance.icons.statusFrame3 = ImageCache.frameForStatus((byte) 3);
            NotificationQueue.instance.icons.statusFrame6 = ImageCache.frameForStatus((byte) 6);
            NotificationQueue.instance.icons.shortcutFrame = new IconFrame(ImageCache.shortcutsPalette, 9);
            // Servers holds ';'-separated entries of "host" or "host:port", stored as {host} or
            // {host, port}. For example, "a:5000; b" gives {"a","5000"} and {"b"}.
            String serverIPS[] = Rect.splitByChar(getAppProperty("Servers"), ';');
            for (int i = 0; i < serverIPS.length; i++) {
                servers.addElement(Rect.splitByChar(serverIPS[i].trim(), ':'));
            }
            // Chooses the starting server (saved index or a random pick) before the first connect.
            // connectCurrent then uses that index instead of -1.
            selectServer(false);
            connectCurrent();
            rootMenu = new MailScreen();
            sessionManager = SpacesUploadScreen.instance;
            String midletVersion = getAppProperty("MIDlet-Version");
            // Uses the stored app version when the descriptor has no MIDlet-Version.
            mainView = new MessengerScreen(midletVersion != null ? midletVersion : RecordStorage.getAppVersion());
            String headerPhoneString = getAppProperty("Header-Phone");
            // The comparison ignores case, and a missing Header-Phone property means false.
            headerPhone = headerPhoneString != null && headerPhoneString.toLowerCase().equals("true");
            mainView.headerPhone = headerPhone;
            new LoginScreen();
            mainView.start();
        } else {
            Display.getDisplay(this).setCurrent(currentScreen);
        }
    }

    /**
     * With restart set, the saved index is ignored. A saved index that is out of range is treated
     * as unset. The list must hold at least one server, because nextInt throws on a bound of zero
     * or less.
     */
    private void selectServer(boolean restart) {
        allServersTried = false;
        currentServer = restart ? -1 : RecordStorage.getServerIndex();
        if (currentServer == -1 || currentServer >= servers.size()) {
            if (servers.size() == 1) {
                currentServer = 0;
            } else {
                // The random pick is in 0..size-2, so with several servers the last entry is never
                // the random choice.
                currentServer = (new Random(System.currentTimeMillis())).nextInt(servers.size() - 1);
            }
        }
        // Retry order: the chosen server and the two after it, wrapping around
        retryOrder[0] = currentServer;
        // With 3 servers and current 2 the order is 2,0,1. With one server it is 0,0,0.
        retryOrder[1] = (currentServer + 1 >= servers.size()) ? 0 : currentServer + 1;
        retryOrder[2] = (retryOrder[1] + 1 >= servers.size()) ? 0 : retryOrder[1] + 1;
    }

    /**
     * Saves the index of the first configured entry whose host matches, and whose port matches if
     * the entry has one. An unlisted host is still connected, but the saved index is left
     * unchanged. The port must parse as an int.
     */
    public final void connectTo(String ip, String port) {
        for (int i = 0; i < servers.size(); i++) {
            String[] server = (String[]) servers.elementAt(i);
            if (server[0].equals(ip) && (server.length == 1 || (server.length > 1 && server[1].equals(port)))) {
                RecordStorage.saveServerIndex(String.valueOf(i));
                break;
            }
        }
        getAppProperty("Sdk_KEY");
        ServerConfig.getInstance().setServer(ip, Integer.parseInt(port), headerPhone);
    }

    /**
     * Passing -1 re-picks a server and ignores the saved index. After connecting, the cursor moves
     * to the next server so connectCurrent can retry.
     */
    public final void connectServer(int n) {
        if (n == -1) {
            selectServer(true);
            n = currentServer;
        }
        // The index is saved even when a custom server override is used instead.
        RecordStorage.saveServerIndex(String.valueOf(n));
        String[] server = (String[]) servers.elementAt(n);
        String override[] = RecordStorage.getCustomServer();
        // The configured server is used only when no custom host is stored. If entries have no
        // port, 80 is used.
        if (override[0] == null) {
            getAppProperty("Sdk_KEY");
            ServerConfig.getInstance().setServer(server[0], server.length > 1 ? Integer.parseInt(server[1]) : 80, headerPhone);
            // The cursor first follows retryOrder. After its last entry, or if n is not in it, the
            // cursor goes to 0 and later calls step through every server in turn, wrapping at the
            // end. For example, with 4 servers starting at 2: 2, 3, 0, then 0, 1, 2...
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
            ServerConfig.getInstance().setServer(override[0], Integer.parseInt(override[1]), headerPhone);
        }
    }

    public final void connectCurrent() {
        connectServer(currentServer);
    }

    /**
     * The switch is wrapped in beginUpdate/endUpdate like other screen changes. The screen is
     * remembered so initialize can restore it.
     */
    public final void setScreen(Displayable d) {
        AppState.instance.beginUpdate();
        Display.getDisplay(this).setCurrent(d);
        AppState.instance.endUpdate();
        currentScreen = d;
        AppState.instance.refresh();
    }

    public final Displayable getCurrentScreen() {
        return currentScreen;
    }

    public static void loadMenuIcons() {
        ListMenu.setIcons(new IconFrame(ImageCache.arrowsPalette, 2), new IconFrame(ImageCache.arrowsPalette, 3), new IconFrame(ImageCache.arrowsPalette, 4), new IconFrame(ImageCache.arrowsPalette, 1));
    }
    /**
     * Model m7600 gets the "3" top images and every other model the "2" set. The ScrollList and
     * MessageFrame images are shared statics, so they change for all lists, and whichever theme
     * was applied last wins.
     */
    public static void applyTabTheme(HorizontalMenu h) {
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
        h.blinkLeftImage = ImageCache.loadImage("/tabblinkleft.png");
        h.blinkImage = ImageCache.loadImage("/tabblink.png");
        h.backImage = ImageCache.loadImage("/tabback.png");
        h.logoImage = ImageCache.loadImage("/wmessenger.png");
        ScrollList.background = ImageCache.loadImage("/bg2.png");
        ScrollList.rightBorder = ImageCache.loadImage("/logDerecha.png");
        MessageFrame.topLeft = ImageCache.loadImage("/logTopLeft.png");
        MessageFrame.topRepeat = ImageCache.loadImage("/logTopRepeat.png");
        MessageFrame.rightBorder = ImageCache.loadImage("/logDerecha.png");
        ImageCache.loadImage("/logTopLeft.png");
        ImageCache.loadImage("/logTopRepeat.png");
    }

    /**
     * Also resets the shared static ScrollList and MessageFrame images, affecting every list shown
     * afterwards.
     */
    public static void applyMailTheme(MenuItem mi) {
        mi.headerImage = ImageCache.loadImage("/mailHeader.png");
        mi.nodeImage = ImageCache.loadImage("/MailNodeDef.png");
        mi.selectedNodeImage = ImageCache.loadImage("/MailNodeSel.png");
        mi.topImage = ImageCache.loadImage("/topMail.png");
        mi.topLeftImage = ImageCache.loadImage("/topLeftMail.png");
        mi.titleImage = ImageCache.loadImage("/mailTitle.png");
        ScrollList.background = ImageCache.loadImage("/bg2.png");
        MessageFrame.topLeft = ImageCache.loadImage("/logTopLeft.png");
        MessageFrame.topRepeat = ImageCache.loadImage("/logTopRepeat.png");
        MessageFrame.rightBorder = ImageCache.loadImage("/logDerecha.png");
        ImageCache.loadImage("/logTopLeft.png");
        ImageCache.loadImage("/logTopRepeat.png");
    }

    /**
     * The number is appended to "tel:" as given. If the platform cannot handle the request, the
     * exception is only printed and the method returns normally.
     */
    public final void dialPhone(String number) {
        try {
            platformRequest("tel:" + number);
        } catch (ConnectionNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The MIDlet lifecycle calls startApp on first start and on every resume, so a new Launcher is
     * created each time.
     */
    public void startApp() {
        midletCore = new Launcher(this);
    }

    public void onUiReady() {
    }
}
