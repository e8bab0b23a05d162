/*
 * Builds, at most once per JVM, a MicroEmulator environment in which the app's MIDP code runs
 * headless: an EmulatorContext with a no-UI display and J2SE input, display and fonts, a Common
 * subclass given command-line style parameters for in-memory record stores, the app's .jad, a
 * FileConnection root, and an empty MIDlet set as current. init is synchronized and returns at
 * once after the first successful run; initCanvas and setAppProperty call it first, so tests may
 * use either without calling init themselves. initCanvas also loads the app's fonts and gives
 * AppState.canvas its size and an offscreen Graphics. Device replaces only the emulator's event
 * dispatcher.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.cldc.file.FileSystem;
import org.microemu.device.DeviceDisplay;
import org.microemu.EmulatorContext;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

/**
 * Test helper: the MIDP context the emulator gives a MIDlet (display, fonts, RMS in memory,
 * FileConnection under target/fs, app properties from src/main/jad/ItMobile.jad), built the way
 * org.microemu.app.Headless builds it, with a current MIDlet set.
 */
public final class MidpContext {
	/**
	 * Set partway through init, before the remaining setup steps; once set, init returns at once,
	 * so a failure after this point is not retried by later calls.
	 */
	private static Emulator emulator;
	public static MIDlet midlet;
	/**
	 * A relative path, resolved against the working directory of the test run.
	 */
	public static final File FS_ROOT = new File("target/fs");

	private static class Emulator extends Common {
		Emulator(EmulatorContext context) {
			super(context);
		}

		/**
		 * Reads the .jad into the jad field inherited from Common.
		 */
		void loadJad(String path) throws Exception {
			InputStream in = new FileInputStream(path);
			jad.read(in);
			in.close();
		}

		/**
		 * Overrides one main attribute of the .jad already loaded.
		 */
		void setProperty(String key, String value) {
			jad.getMainAttributes().putValue(key, value);
		}
	}

	/**
	 * The emulator's phone, but its event queue takes a paint event under the lock the event thread
	 * clears the pending paint event under: MicroEmulator 2.0.4 uses two different locks there, so
	 * two threads repainting at once could throw in repaint().
	 */
	public static class Device extends J2SEDevice {
		public UIFactory getUIFactory() {
			// Every create method delegates to the stock factory except the event dispatcher.
			final UIFactory ui = super.getUIFactory();
			return new UIFactory() {
				public EventDispatcher createEventDispatcher(Display display) {
					EventDispatcher events = new Events();
					// A daemon thread named as the emulator expects, so it does not keep the JVM
					// alive after the tests.
					Thread thread = new Thread(events, EventDispatcher.EVENT_DISPATCHER_NAME);
					thread.setDaemon(true);
					thread.start();
					return events;
				}

				public AlertUI createAlertUI(Alert alert) {
					return ui.createAlertUI(alert);
				}

				public CanvasUI createCanvasUI(Canvas canvas) {
					return ui.createCanvasUI(canvas);
				}

				public CommandUI createCommandUI(Command command) {
					return ui.createCommandUI(command);
				}

				public FormUI createFormUI(Form form) {
					return ui.createFormUI(form);
				}

				public ListUI createListUI(List list) {
					return ui.createListUI(list);
				}

				public TextBoxUI createTextBoxUI(TextBox textBox) {
					return ui.createTextBoxUI(textBox);
				}
			};
		}
	}

	private static class Events extends EventDispatcher {
		private final Object paintLock;

		Events() {
			try {
				// Fetches the superclass's private serviceRepaintsLock by reflection; if it
				// cannot, construction fails with a RuntimeException.
				Field f = EventDispatcher.class.getDeclaredField("serviceRepaintsLock");
				f.setAccessible(true);
				paintLock = f.get(this);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		public void put(Event event) {
			synchronized (paintLock) {
				super.put(event);
			}
		}
	}

	/**
	 * Its lifecycle methods do nothing; it only has to be there as the current MIDlet.
	 */
	private static class TestMidlet extends MIDlet {
		protected void startApp() {
		}

		protected void pauseApp() {
		}

		protected void destroyApp(boolean unconditional) {
		}
	}

	public static synchronized void init() {
		if (emulator != null) {
			return;
		}
		try {
			EmulatorContext context = new EmulatorContext() {
				// Each is created once per context and returned on every call.
				private DisplayComponent displayComponent = new NoUiDisplayComponent();
				private InputMethod inputMethod = new J2SEInputMethod();
				private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				private FontManager fontManager = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() {
					return displayComponent;
				}

				public InputMethod getDeviceInputMethod() {
					return inputMethod;
				}

				public DeviceDisplay getDeviceDisplay() {
					return deviceDisplay;
				}

				public FontManager getDeviceFontManager() {
					return fontManager;
				}

				public InputStream getResourceAsStream(String name) {
					return MidpContext.class.getResourceAsStream(name);
				}

				public boolean platformRequest(String url) {
					// Records the URL for tests to inspect and returns false.
					lastPlatformRequest = url;
					return false;
				}
			};
			emulator = new Emulator(context);
			java.util.List params = new ArrayList();
			// These parameters, as on the emulator's command line, choose record stores kept in
			// memory.
			params.add("--rms");
			params.add("memory");
			DeviceEntry device = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
			emulator.initParams(params, device, Device.class);
			emulator.loadJad("src/main/jad/ItMobile.jad");
			// root1 is created under FS_ROOT before FS_ROOT is registered as the file system's
			// fsRoot.
			new File(FS_ROOT, "root1").mkdirs();
			HashMap fs = new HashMap();
			fs.put("fsRoot", FS_ROOT.getAbsolutePath());
			FileSystem files = new FileSystem();
			files.registerImplementation(fs);
			MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
			midlet = new TestMidlet();
			// The MIDlet is made current last, after devices, .jad, files and record stores are
			// set up.
			MIDletBridge.setCurrentMIDlet(midlet);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The context, with fonts and the app's canvas sized and drawing into an image, as the screens' tests need. */
	public static void initCanvas() {
		init();
		// Fonts load only after init has set up the emulator and its font manager.
		TextRenderer.initFonts();
		AppState.canvas.updateSize();
		// updateSize runs first because the offscreen image takes the canvas's width and height.
		AppState.canvas.screenGraphics = Image.createImage(AppState.canvas.getCanvasWidth(), AppState.canvas.getCanvasHeight()).getGraphics();
	}

	/** The last URL the program asked the phone to open (browser, call). */
	public static String lastPlatformRequest;

	/** Sets an app property (as the .jad would) for the test that needs another value. */
	public static void setAppProperty(String key, String value) {
		init();
		// Each call replaces any earlier value for that key.
		emulator.setProperty(key, value);
	}
}
