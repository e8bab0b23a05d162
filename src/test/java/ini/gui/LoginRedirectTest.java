package ini.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.Server;
import unnamed.ClientListener;
import unnamed.ServerConfig;

/**
 * Job 24 from the server's side: a server that answers the login with a redirect sends the
 * client on to the other server, where the sign-in completes.
 */
public class LoginRedirectTest {
	private static Server first;
	private static Server second;

	@BeforeClass
	public static void start() throws Exception {
		AppStart.app();
		first = Server.start(0, null);
		second = Server.start(0, null);
	}

	@AfterClass
	public static void stop() {
		ServerConfig.getInstance().getConnection().onRelease();
		first.stop();
		second.stop();
	}

	@Test
	public void aLoginRedirectIsFollowed() throws Exception {
		ItMobile app = ItMobile.getInstance();
		first.redirectLoginsTo("127.0.0.1", second.getPort());
		app.connectTo("127.0.0.1", String.valueOf(first.getPort()));
		((ClientListener) ServerConfig.getInstance().getConnection()).pollInterval = 100;
		app.mainView.emailFields[0].setText("alice@hotmail.com");
		app.mainView.passwordFields[0].setText("alice123");
		app.mainView.startLogin(false);
		assertNotNull(SignedIn.awaitBuddy("bob@hotmail.com"));
		assertEquals(new Integer(second.getPort()), SignedIn.get(ServerConfig.getInstance(), "port"));
	}
}
