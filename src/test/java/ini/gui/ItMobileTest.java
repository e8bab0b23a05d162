package ini.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.RecordStorage;
import unnamed.ServerConfig;

/**
 * Start (job 1) and the choice of server (job 24): the Servers list of the descriptor, the saved
 * server, retrying the servers in turn and following a login redirect.
 */
public class ItMobileTest {
	private static ItMobile app;

	@BeforeClass
	public static void start() {
		app = AppStart.app();
	}

	/**
	 * Reads a declared field of the ServerConfig singleton by reflection. setAccessible opens
	 * non-public fields, and a renamed field fails here with NoSuchFieldException.
	 */
	private static Object configured(String name) throws Exception {
		Field f = ServerConfig.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(ServerConfig.getInstance());
	}

	@Test
	public void startShowsTheSignInOnTheSavedServer() throws Exception {
		// "h1.invalid " is trimmed and, having no port, gets 80.
		assertEquals(0, AppStart.stateAfterStart);
		assertEquals(1, AppStart.serverAfterStart);
		assertTrue(app.messengerScreen.emailFields != null);
		app.connectServer(1);
		assertEquals("h1.invalid", configured("host"));
		assertEquals(new Integer(80), configured("port"));
	}

	@Test
	public void retriesTheServersInTurnAndFollowsARedirect() throws Exception {
		// Starts from server 1 here too, because this class does not fix the test order and the
		// other test may run first or not at all.
		app.connectServer(1);
		// The saved server first, then the two after it, wrapping around.
		app.connectCurrent();
		assertEquals(2, RecordStorage.getServer());
		assertEquals(new Integer(1002), configured("port"));
		app.connectCurrent();
		assertEquals(0, RecordStorage.getServer());
		assertEquals("h0.invalid", configured("host"));

		app.connectTo("h2.invalid", "1002");
		assertEquals(2, RecordStorage.getServer());
		// A host that is not in the Servers list leaves the saved index at 2 and only changes the
		// configured host and port.
		app.connectTo("elsewhere.invalid", "8080");
		assertEquals(2, RecordStorage.getServer());
		assertEquals("elsewhere.invalid", configured("host"));
		assertEquals(new Integer(8080), configured("port"));
	}
}
