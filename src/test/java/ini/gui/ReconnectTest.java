/*
 * Starts two local servers on free ports and signs in through the messenger form's own startLogin,
 * after pointing the client at one server with connectTo. One test has the first server redirect
 * logins and checks that ServerConfig ends up holding the second server's port. The other ends the
 * session on the server, waits for the alert with flags 23, chooses index 2 and waits for session
 * 0 to reconnect. It then repeats the loss while a mail is being composed and checks that the
 * compose form and its subject come back and that the mail reaches folder F1 of the recipient.
 */
package ini.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.Server;
import unnamed.AppState;
import unnamed.InputField;
import unnamed.Peer;
import unnamed.ClientListener;
import unnamed.MessengerHub;
import unnamed.ServerConfig;

/**
 * Job 24 against the server stand-ins: a login redirect is followed to the other server, and a
 * lost connection is signed in again from the connection-lost alert, a mail being written kept.
 */
public class ReconnectTest {
	/**
	 * Both servers start once for the class and stop in stop(); only the redirect test uses the
	 * second one.
	 */
	private static Server first;
	private static Server second;
	private static ItMobile app;

	@BeforeClass
	public static void start() throws Exception {
		app = AppStart.app();
		// Port 0 lets each server take a free port, which getPort then reports.
		first = Server.start(0, null);
		second = Server.start(0, null);
	}

	@AfterClass
	public static void stop() {
		// Drops the client connection before the servers it may still be talking to go away.
		ServerConfig.getInstance().getConnection().dropConnection();
		first.stop();
		second.stop();
	}

	/** Signs in through the form's own handler on the given server. */
	private static void signIn(Server server, String user, String password) {
		// Drops whatever connection the previous test left, so the login starts against the chosen
		// server alone.
		ServerConfig.getInstance().getConnection().dropConnection();
		app.connectTo("127.0.0.1", String.valueOf(server.getPort()));
		((ClientListener) ServerConfig.getInstance().getConnection()).pollInterval = 100;
		app.messengerScreen.emailFields[0].setText(user);
		app.messengerScreen.passwordFields[0].setText(password);
		app.messengerScreen.startLogin(false);
	}

	@Test
	public void aLoginRedirectIsFollowed() throws Exception {
		first.redirectLoginsTo("127.0.0.1", second.getPort());
		try {
			signIn(first, "alice@hotmail.com", "alice123");
			assertNotNull(SignedIn.awaitBuddy("bob@hotmail.com"));
			// The stored port is boxed, hence the Integer; matching the second server shows the
			// redirect was followed.
			assertEquals(new Integer(second.getPort()), SignedIn.get(ServerConfig.getInstance(), "port"));
		} finally {
			// Clears the redirect even when an assertion fails, so the other test signs in on the
			// first server.
			first.redirectLoginsTo(null, 0);
		}
	}

	@Test
	public void aLostConnectionIsSignedInAgain() throws Exception {
		signIn(first, "carol@live.com", "carol123");
		assertNotNull(SignedIn.awaitBuddy("alice@hotmail.com"));
		// Ending the session on the server is expected to surface on the client as the alert with
		// flags 23.
		first.dropSession("carol@live.com");
		AlertManager alerts = AlertManager.getInstance();
		for (int i = 0; i < 100 && (alerts.current == null || alerts.current.getFlags() != 23); i++) {
			Thread.sleep(50);
		}
		assertEquals(23, alerts.current.getFlags());
		// Choosing index 2 of that alert is expected to start the sign-in again.
		alerts.onIndexChanged(2);
		for (int i = 0; i < 100 && !MessengerHub.getInstance().getSession((byte) 0).isConnected(); i++) {
			Thread.sleep(50);
		}
		assertTrue(MessengerHub.getInstance().getSession((byte) 0).isConnected());

		// A loss found by the ping while a mail is being written: the mail comes back as it was, and is sent.
		MailScreen mail = app.mailScreen;
		// Code 9 on both screens opens the compose form, whose To and Subject fields are filled
		// next.
		app.messengerScreen.onMessage(app.messengerScreen.menu, (byte) 9);
		mail.onMessage(null, (byte) 9);
		((InputField) SignedIn.get(mail, "toField")).setText("alice@hotmail.com");
		((InputField) SignedIn.get(mail, "subjectField")).setText("Kept");
		first.dropSession("carol@live.com");
		for (int i = 0; i < 100 && (alerts.current == null || alerts.current.getFlags() != 23); i++) {
			Thread.sleep(50);
		}
		alerts.onIndexChanged(2);
		for (int i = 0; i < 100 && !MessengerHub.getInstance().getSession((byte) 0).isConnected(); i++) {
			Thread.sleep(50);
		}
		// A fixed wait, since no state here signals the end of the contact sync.
		Thread.sleep(1000); // the sign-in's contact sync
		assertSame("the compose form in front", SignedIn.get(mail, "composeMenu"), AppState.canvas.menu);
		assertEquals("Kept", ((InputField) SignedIn.get(mail, "subjectField")).getText());
		// Code 7 is expected to send the kept mail over the new session.
		mail.onMessage(null, (byte) 7);
		// Logs the recipient in directly on the server and reads its folder F1 until the subject
		// shows up.
		String alice = Peer.login(first.getPort(), "alice@hotmail.com", "alice123");
		String inbox = "";
		for (int i = 0; i < 100 && inbox.indexOf("subject='Kept'") < 0; i++) {
			Thread.sleep(50);
			inbox = Peer.post(first.getPort(), alice, "<syncMailMessages folderId='F1'/>");
		}
		// The inbox text is the failure message, so a miss shows what the server sent back.
		assertTrue(inbox, inbox.indexOf("subject='Kept'") > 0);
	}
}
