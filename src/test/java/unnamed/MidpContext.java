package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.microedition.lcdui.Image;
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

/**
 * Test helper: the MIDP context the emulator gives a MIDlet (display, fonts, RMS in memory,
 * FileConnection under target/fs, app properties from src/main/jad/ItMobile.jad), built the way
 * org.microemu.app.Headless builds it, with a current MIDlet set.
 */
public final class MidpContext {
	private static Emulator emulator;
	public static MIDlet midlet;
	public static final File FS_ROOT = new File("target/fs");

	private static class Emulator extends Common {
		Emulator(EmulatorContext context) {
			super(context);
		}

		void loadJad(String path) throws Exception {
			InputStream in = new FileInputStream(path);
			jad.read(in);
			in.close();
		}

		void setProperty(String key, String value) {
			jad.getMainAttributes().putValue(key, value);
		}
	}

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
					lastPlatformRequest = url;
					return false;
				}
			};
			emulator = new Emulator(context);
			List params = new ArrayList();
			params.add("--rms");
			params.add("memory");
			DeviceEntry device = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
			emulator.initParams(params, device, J2SEDevice.class);
			emulator.loadJad("src/main/jad/ItMobile.jad");
			new File(FS_ROOT, "root1").mkdirs();
			HashMap fs = new HashMap();
			fs.put("fsRoot", FS_ROOT.getAbsolutePath());
			FileSystem files = new FileSystem();
			files.registerImplementation(fs);
			MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
			midlet = new TestMidlet();
			MIDletBridge.setCurrentMIDlet(midlet);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The context, with fonts and the app's canvas sized and drawing into an image, as the screens' tests need. */
	public static void initCanvas() {
		init();
		TextRenderer.initFonts();
		AppState.canvas.updateSize();
		AppState.canvas.screenGraphics = Image.createImage(AppState.canvas.getCanvasWidth(), AppState.canvas.getCanvasHeight()).getGraphics();
	}

	/** The last URL the program asked the phone to open (browser, call). */
	public static String lastPlatformRequest;

	/** Sets an app property (as the .jad would) for the test that needs another value. */
	public static void setAppProperty(String key, String value) {
		init();
		emulator.setProperty(key, value);
	}
}
