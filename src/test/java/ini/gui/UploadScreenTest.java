package ini.gui;

import static ini.gui.SignedIn.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.Server;
import unnamed.InputField;
import unnamed.ListMenu;
import unnamed.Messages;
import unnamed.MessengerHub;
import unnamed.MidpContext;
import unnamed.RecordStorage;
import unnamed.TagItem;

/** Jobs 19, 20 and 21: picture upload to the space from a file and the camera, and billing. */
public class UploadScreenTest {
	private static UploadScreen upload;

	@BeforeClass
	public static void open() throws Exception {
		// A phone with a camera says so (the start command passes the same).
		System.setProperty("supports.video.capture", "true");
		System.setProperty("video.snapshot.encodings", "encoding=png");
		start();
		screen.onMessage(screen.menu, (byte) 10);
		upload = app.uploadScreen;
		// Menu message 10 must have put the upload form in front.
		assertSame(upload, openedForm());
	}

	@AfterClass
	public static void close() {
		stop();
	}

	/** Quotes and brackets in the file name and the caption are sent as text. */
	@Test
	public void pictureFromAFileIsUploadedWithItsCaption() throws Exception {
		// A real 300 × 200 PNG under the emulated file root; the apostrophe must pass through the
		// name.
		File file = new File(MidpContext.FS_ROOT, "root1/ann's.png");
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", file);
		upload.loadPreviewFile("file:///root1/ann's.png", (int) file.length());
		send("Tom & Ann's <day>");
		assertEquals((int) file.length(), space().get("ann's.png").length);
	}

	@Test
	public void photoFromTheCameraIsUploaded() throws Exception {
		takePhotoAndUpload();
	}

	/** A camera that lists no snapshot encodings gives its default one (the stand-in's png). */
	@Test
	public void photoFromACameraListingNoEncodingIsUploaded() throws Exception {
		Field encoding = MediaCaptureCanvas.class.getDeclaredField("snapshotEncoding");
		encoding.setAccessible(true);
		// The field is static: the listed value is kept and restored in finally, so other tests
		// keep it.
		Object listed = encoding.get(null);
		encoding.set(null, null);
		try {
			takePhotoAndUpload();
		} finally {
			encoding.set(null, listed);
		}
	}

	private static void takePhotoAndUpload() throws Exception {
		// Ticking the camera box opens the viewfinder.
		upload.onAdded((TagItem) get(upload, "cameraCheckBox"));
		MediaCaptureCanvas camera = MediaCaptureCanvas.instance;
		// A person takes the photo once the viewfinder runs: the worker waits for the key.
		Thread worker = (Thread) get(camera, "thread");
		// Waits up to 100 × 20 ms = 2 s for the worker to block waiting for the key.
		for (int i = 0; i < 100 && worker.getState() != Thread.State.WAITING; i++) {
			Thread.sleep(20);
		}
		camera.commandAction((Command) get(camera, "takePhotoCommand"), camera);
		Command ok = (Command) get(camera, "okCommand");
		// OK must come only after the snapshot exists, or there is no pending file to send.
		for (int i = 0; i < 100 && get(camera, "snapshotImage") == null; i++) {
			Thread.sleep(50);
		}
		camera.commandAction(ok, camera);
		assertNotNull(get(upload, "pendingFile"));
		// One more file in the space counts as uploaded.
		int before = space().size();
		send(null);
		assertEquals(before + 1, space().size());
	}

	@Test
	public void goToTheSpaceOpensItInTheBrowser() throws Exception {
		// The space address comes with the profile, after the sign-in.
		for (int i = 0; i < 100 && MessengerHub.getInstance().getSpacesUrl() == null; i++) {
			Thread.sleep(50);
		}
		upload.onMessage(menu(), (byte) 12);
		assertEquals(Messages.getMessageText("BrowserAlertAMX"), AlertManager.getInstance().current.getText());
		// Answering the browser alert with index 2 must open the space address in the platform
		// browser.
		AlertManager.getInstance().onIndexChanged(2);
		assertEquals("http://127.0.0.1:" + server.getPort() + "/space/alice@hotmail.com", MidpContext.lastPlatformRequest);
	}

	@Test
	public void autoSubscriptionOfAnUnpaidAccountIsNotCancelled() throws Exception {
		// An unpaid account: the cancel is refused and the stored flag stays "true".
		RecordStorage.saveAutoSuscription("true");
		upload.onMessage(menu(), (byte) 13);
		AlertManager.getInstance().onIndexChanged(2);
		assertEquals(Messages.getMessageText("AutoSuscriptionCancelledKO"), awaitAlert());
		assertEquals("true", RecordStorage.getAutoSuscription());

		// Once paid, the same request succeeds and the flag is no longer "true".
		Server.markPaid("alice@hotmail.com");
		upload.onMessage(menu(), (byte) 13);
		AlertManager.getInstance().onIndexChanged(2);
		assertEquals(Messages.getMessageText("AutoSuscriptionCancelledOK"), awaitAlert());
		assertFalse("true".equals(RecordStorage.getAutoSuscription()));
	}

	/** Types the caption, presses the upload key and waits for the answer (the form resets). */
	private static void send(String caption) throws Exception {
		if (caption != null) {
			((InputField) get(upload, "captionField")).setText(caption);
		}
		upload.onMessage(menu(), (byte) 2);
		// State 1 lasts while the upload runs; polls up to 200 × 50 ms = 10 s.
		for (int i = 0; i < 200 && ((Byte) get(upload, "state")).byteValue() == 1; i++) {
			Thread.sleep(50);
		}
		assertEquals(0, ((Byte) get(upload, "state")).byteValue());
		// Back in state 0 with no alert counts as success; an error would have shown one.
		assertNull(AlertManager.getInstance().current);
	}

	private static String awaitAlert() throws Exception {
		// Waits up to 5 s for an alert, then answers it with its first key and returns its text.
		for (int i = 0; i < 100 && AlertManager.getInstance().current == null; i++) {
			Thread.sleep(50);
		}
		return dismissAlert();
	}

	private static ListMenu menu() throws Exception {
		return (ListMenu) get(upload, "menu");
	}

	private static Map<String, byte[]> space() throws Exception {
		return (Map<String, byte[]>) get(account("alice@hotmail.com"), "space");
	}
}
