/*
 * Drives the messenger screen's own handlers against a running sign-in and polls shared singletons
 * (AlertManager, StateHolder, the connection, each ChatRoom's screen) until the background work
 * shows up. The first test sends an empty email through code 1, expects an alert with flags 2 and
 * an offline connection, then signs in and waits for state 11 with the tab bar as the canvas root.
 * The second opens a chat with an offline buddy and closes it from the alert, then signs the peer
 * in and sends text both ways through one conversation.
 */
package ini.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.Test;

import unnamed.ChatRoom;
import unnamed.ClientListener;
import unnamed.ServerConfig;
import unnamed.StateHolder;

/**
 * Jobs 1 and 3 through MessengerScreen's handlers: an empty account is refused with an alert and
 * a good one lands in the contact list; a conversation opened on a contact carries text both ways.
 */
public class MessengerScreenTest {

	/**
	 * Runs once after both tests, because the sign-in started in each test stays up.
	 */
	@AfterClass
	public static void stop() {
		SignedIn.stop();
	}

	/**
	 * Gives the flags of the newest alert: the tail of the pending queue if any are waiting,
	 * otherwise the one on show; with an empty queue and no current alert this throws
	 * NullPointerException.
	 */
	private static byte lastAlertFlags() {
		AlertManager alerts = AlertManager.getInstance();
		return alerts.queue.isEmpty() ? alerts.current.getFlags() : ((AlertInfo) alerts.queue.lastElement()).getFlags();
	}

	@Test
	public void emptyAccountIsRefusedGoodOneOpensTheContactList() throws Exception {
		// The screen belongs to the shared app, so the text set in its fields stays there for
		// later tests.
		MessengerScreen screen = AppStart.app().messengerScreen;
		screen.emailFields[0].setText("");
		screen.passwordFields[0].setText("alice123");
		screen.onMessage(null, (byte) 1);
		assertEquals(2, lastAlertFlags());
		assertFalse(((ClientListener) ServerConfig.getInstance().getConnection()).isOnline());
		// Closes the refusal alert so it is not still on show once the sign-in starts.
		SignedIn.dismissAlert();

		SignedIn.start();
		// Polls at most 100 times at 50 ms, about 5 s; the assertion after the loop reports a
		// timeout.
		for (int i = 0; i < 100 && StateHolder.getInstance().current != 11; i++) {
			Thread.sleep(50);
		}
		assertEquals(11, StateHolder.getInstance().current);
		assertTrue(ItMobile.getCanvas().rootComponent == screen.tabBar);
	}

	@Test
	public void conversationCarriesTextBothWays() throws Exception {
		SignedIn.start();
		MessengerScreen screen = SignedIn.screen;
		// bob is offline: the invitation fails (its notice follows the first row) and that conversation is closed.
		screen.openChat(SignedIn.awaitBuddy("bob@hotmail.com"), false);
		ChatRoom failed = (ChatRoom) screen.conversationList.elementAt(0);
		// Waits for a second row in the failed room, which is the failure notice that follows the
		// first row.
		for (int i = 0; i < 100 && failed.screen.getItemCount() < 2; i++) {
			Thread.sleep(50);
		}
		screen.onMessage(null, (byte) 21);
		// The test expects code 21 and then index 2 of the resulting alert to remove the only
		// conversation.
		AlertManager.getInstance().onIndexChanged(2);
		assertEquals(0, screen.conversationList.size());

		String bob = SignedIn.peerLogin("bob@hotmail.com", "bob123");
		screen.openChat(SignedIn.awaitBuddy("bob@hotmail.com"), false);
		assertEquals(1, screen.conversationList.size());
		// The first conversation's tab comes right at conversationOffset, and opening it selects
		// it.
		assertEquals(screen.conversationOffset, screen.tabBar.getSelectedIndex());
		ChatRoom room = (ChatRoom) screen.conversationList.elementAt(0);

		// Code 20 puts a TextBox in front, and sendCommand then sends what it holds.
		screen.onMessage(null, (byte) 20);
		TextBox box = (TextBox) SignedIn.app.getCurrentScreen();
		box.setString("hi bob");
		screen.commandAction((Command) SignedIn.get(screen, "sendCommand"), box);
		String pushed = "";
		// Each ping returns what the server pushed to the peer since the last one, so the replies
		// are added up until the sent text appears, at most 50 pings 100 ms apart.
		for (int i = 0; i < 50 && pushed.indexOf("txt='hi bob'") < 0; i++) {
			Thread.sleep(100);
			pushed += SignedIn.post(bob, "<ping/>");
		}
		String csi = SignedIn.value(pushed, "newMessage csi");

		int shown = room.screen.getItemCount();
		// Echoing the pushed csi with the room title as syncId aims the reply at the conversation
		// that is already open.
		SignedIn.post(bob, "<sendMessage csi='" + csi + "' syncId='" + room.getTitle() + "' txt='hello alice'/>");
		for (int i = 0; i < 100 && room.screen.getItemCount() == shown; i++) {
			Thread.sleep(50);
		}
		// One more row and still one conversation: the reply landed in the open room and did not
		// open a new one.
		assertEquals(shown + 1, room.screen.getItemCount());
		assertEquals(1, screen.conversationList.size());
	}
}
