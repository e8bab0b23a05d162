/*
 * Signs one account in, waits for its inbox, signs out through the exit alert and signs a second
 * account into the same screen. The wait on the connection's queue and online flag keeps the
 * sign-out ahead of the next login. At the end, F1 must hold only the second account's mail, so
 * nothing from the first account is carried over.
 */
package ini.gui;

import static ini.gui.SignedIn.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ClientListener;
import unnamed.FileEntry;
import unnamed.MessengerHub;
import unnamed.ServerConfig;

/** Jobs 23 and 13: after a sign-out, the next account sees only its own mail. */
public class SignOutTest {
	@BeforeClass
	public static void signIn() throws Exception {
		start();
	}

	@AfterClass
	public static void signOut() {
		stop();
	}

	@Test
	public void anotherAccountSignedInAfterASignOutSeesOnlyItsOwnMail() throws Exception {
		// The mail folders come after the sign-in.
		for (int i = 0; i < 100 && get(app.mailScreen, "currentFolder") == null; i++) {
			Thread.sleep(50);
		}
		screen.onMessage(screen.menu, (byte) 9);
		awaitSubject("Welcome");

		AlertManager alerts = AlertManager.getInstance();
		// The exit alert is shown directly, and index 3 is chosen right after to drive the
		// sign-out.
		alerts.showAlert("Exit", "Exit?", AlertType.INFO, "Cancel", "Sign out", "Forget", (byte) 19, null, screen, (byte) 18);
		alerts.onIndexChanged(3);
		// The sign-out goes out before the user types the next account.
		ClientListener connection = (ClientListener) ServerConfig.getInstance().getConnection();
		Vector queue = (Vector) get(connection, "queue");
		// At most 100 polls at 50 ms, until nothing is left queued and the connection reports
		// offline.
		for (int i = 0; i < 100 && (!queue.isEmpty() || connection.isOnline()); i++) {
			Thread.sleep(50);
		}
		screen.emailFields[0].setText("bob@hotmail.com");
		screen.passwordFields[0].setText("bob123");
		screen.startLogin(false);
		awaitBuddy("alice@hotmail.com");

		screen.onMessage(screen.menu, (byte) 9);
		awaitSubject("Meeting");
		// Exactly one mail means the first account's Welcome was not kept in F1.
		assertEquals(1, MessengerHub.getInstance().getMails("F1").size());
	}

	/**
	 * Polls F1 at most 100 times at 50 ms for a header whose type matches the subject, and fails
	 * once the time runs out.
	 */
	private static void awaitSubject(String subject) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			// The folder may give null before its sync has arrived, which the loop condition
			// allows.
			Vector inbox = MessengerHub.getInstance().getMails("F1");
			for (int j = 0; inbox != null && j < inbox.size(); j++) {
				// The mail header keeps its subject in type.
				if (subject.equals(((FileEntry) inbox.elementAt(j)).type)) {
					return;
				}
			}
			Thread.sleep(50);
		}
		fail(subject + " not in the inbox");
	}
}
