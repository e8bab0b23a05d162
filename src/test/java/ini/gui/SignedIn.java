package ini.gui;

import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.util.Map;

import stubserver.Server;
import unnamed.AppState;
import unnamed.Buddy;
import unnamed.ClientListener;
import unnamed.MessengerHub;
import unnamed.Peer;
import unnamed.ServerConfig;

/**
 * Test fixture: the program started as the phone starts it (AppStart), the server stand-in on a
 * free port, and alice signed in through the login form's own handlers.
 */
final class SignedIn {
	static Server server;
	static ItMobile app;
	static MessengerScreen screen;

	/**
	 * Synchronized and idempotent: while server is set, callers share one sign-in until stop().
	 */
	static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		app = AppStart.app();
		screen = app.messengerScreen;
		// Port 0 gives a free port; the accounts file holds alice and bob.
		server = Server.start(0, "stubs/server/accounts.txt");
		app.connectTo("127.0.0.1", String.valueOf(server.getPort()));
		((ClientListener) ServerConfig.getInstance().getConnection()).pollInterval = 100;
		screen.emailFields[0].setText("alice@hotmail.com");
		screen.passwordFields[0].setText("alice123");
		screen.startLogin(false);
		// Bob appearing in the contact list marks the sign-in as done; it fails after 5 s.
		awaitBuddy("bob@hotmail.com");
	}

	static void stop() {
		ServerConfig.getInstance().getConnection().dropConnection();
		server.stop();
		// Cleared so the next start() signs in again instead of returning at once.
		server = null;
	}

	/** The form that the last opener put on the canvas: the listener of the canvas menu. */
	static Object openedForm() throws Exception {
		return get(AppState.canvas.menu, "listener");
	}

	/** Answers the alert in front with its first key; returns its text. */
	static String dismissAlert() {
		AlertManager alerts = AlertManager.getInstance();
		assertNotNull("an alert is shown", alerts.current);
		String text = alerts.current.getText();
		// Index 1 is the alert's first key.
		alerts.onIndexChanged(1);
		return text;
	}

	static Buddy awaitBuddy(String id) throws InterruptedException {
		// Session 0 may not exist yet right after the login; polls up to 100 × 50 ms = 5 s.
		for (int i = 0; i < 100; i++) {
			if (MessengerHub.getInstance().getSession((byte) 0) != null) {
				Buddy b = MessengerHub.getInstance().getSession((byte) 0).findItem(id);
				if (b != null) {
					return b;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError(id + " not in the contact list");
	}

	/** The stand-in's record of an account. */
	static Object account(String id) throws Exception {
		return ((Map) get(server, "accounts")).get(id);
	}

	/**
	 * Walks up the superclasses, because getDeclaredField sees only a class's own fields; the
	 * first match from the subclass upward wins.
	 */
	static Object get(Object target, String name) throws Exception {
		for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
			}
		}
		// Reached only when no class in the chain declares the name.
		throw new NoSuchFieldException(name);
	}

	/** Signs another account in with a plain post to the stand-in; returns its session. */
	static String peerLogin(String user, String password) throws Exception {
		return Peer.login(server.getPort(), user, password);
	}

	static String value(String xml, String attribute) {
		return Peer.value(xml, attribute);
	}

	/** Posts a request body for a peer's session (null: none) and returns the answer. */
	static String post(String session, String body) throws Exception {
		return Peer.post(server.getPort(), session, body);
	}
}
