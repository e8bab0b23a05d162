package ini.gui;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.NotificationQueue;

/**
 * Job 12: holding the '9' key on the canvas jumps to the item of the notification on show (alice
 * signed in).
 */
public class NotificationShortcutTest {
	private static ItMobile app;

	@BeforeClass
	public static void start() throws Exception {
		SignedIn.start();
		app = SignedIn.app;
	}

	@AfterClass
	public static void stop() {
		SignedIn.stop();
	}

	@Test
	public void holdingNineOpensTheNotifiedMail() throws InterruptedException {
		// New mail is announced once the mail folders are known.
		for (int i = 0; i < 100 && app.mailScreen.currentFolder == null; i++) {
			Thread.sleep(50);
		}
		// Reset first, so the assert shows that the key, not an earlier state, switched to MAIL.
		app.displayMode = 0;
		NotificationQueue.instance.enqueueMail("Bob", "bob@hotmail.com");
		// run() is called here so the notification is on show before the key is held.
		NotificationQueue.instance.run();
		// 57 is the character code of '9'; keyRepeated stands for the key being held.
		ItMobile.getCanvas().keyRepeated(57);
		assertEquals(ConnectionState.MAIL, app.displayMode);
	}
}
