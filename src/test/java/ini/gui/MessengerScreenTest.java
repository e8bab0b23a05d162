package ini.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.Server;
import unnamed.ClientListener;
import unnamed.MessengerHub;
import unnamed.ServerConfig;
import unnamed.StateHolder;

/**
 * The sign-in path of job 1 through MessengerScreen's handlers: an empty account is refused with
 * an alert, a good one (domain from the choice) lands in the contact list.
 */
public class MessengerScreenTest {
	private static ItMobile app;
	private static Server server;

	@BeforeClass
	public static void start() throws Exception {
		app = AppStart.app();
		server = Server.start(0, "stubs/server/accounts.txt");
		ServerConfig.getInstance().configure("127.0.0.1", server.getPort(), false);
		((ClientListener) ServerConfig.getInstance().getConnection()).pollInterval = 100;
	}

	@AfterClass
	public static void stop() {
		ServerConfig.getInstance().getConnection().onRelease();
		server.stop();
	}

	private static byte lastAlertFlags() {
		AlertManager alerts = AlertManager.getInstance();
		return alerts.queue.isEmpty() ? alerts.current.getFlags() : ((AlertInfo) alerts.queue.lastElement()).getFlags();
	}

	@Test
	public void emptyAccountIsRefusedGoodOneOpensTheContactList() throws Exception {
		MessengerScreen screen = app.mainView;
		screen.goToLogin((byte) 0);
		screen.emailFields[0].setText("");
		screen.passwordFields[0].setText("alice123");
		screen.onMessage(null, (byte) 1);
		assertEquals(2, lastAlertFlags());
		assertFalse(((ClientListener) ServerConfig.getInstance().getConnection()).isOnline());
		AlertManager.getInstance().onIndexChanged(1);

		screen.emailFields[0].setText("alice");
		screen.domainChoice.setSelected(0);
		screen.onMessage(null, (byte) 1);
		for (int i = 0; i < 100 && StateHolder.getInstance().current != 11; i++) {
			Thread.sleep(100);
		}
		assertEquals(11, StateHolder.getInstance().current);
		assertEquals("alice@hotmail.com", MessengerHub.getInstance().getUserName());
		assertTrue(ItMobile.getCanvas().rootComponent == screen.contactsList);
		assertNotNull(MessengerHub.getInstance().getSession((byte) 0).findItem("bob@hotmail.com"));
		assertFalse(screen.loginFailed);
	}
}
