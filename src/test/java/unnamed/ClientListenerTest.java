/*
 * Runs the program's own chat client over HTTP against a stub server on a free port. start points
 * the connection at it and installs Recorder as the ChatManager view. alice() signs session slot 0
 * in once and reuses it while it stays connected, and bob() opens a second session with raw POSTs.
 * Recorder turns view callbacks into strings in the shared events vector and keeps the last shown
 * room and offered transfer in static fields. Tests wait on these with waitFor, and since events
 * is never cleared, each check looks for a string anywhere in it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.Server;

/**
 * The real ClientListener and MessengerClient over HTTP against the server stand-in: alice signs
 * in through the program's classes; bob, when needed, is a bare HTTP client of the same server.
 */
public class ClientListenerTest {

	/**
	 * Started on port 0 so a free port is picked; every post and the client configuration read it
	 * back through getPort.
	 */
	private static Server server;
	/**
	 * Filled by Recorder on the client's threads and read by waitFor on the test thread; Vector's
	 * methods are synchronized, so both sides can touch it.
	 */
	private static final Vector events = new Vector();
	/**
	 * Set by onVisibilityChanged and onOptionSelected, so it holds whichever room the view was
	 * last told about.
	 */
	private static ChatRoom shown;
	private static FileTransfer offered;
	private static String bobSession;

	@BeforeClass
	public static void start() throws Exception {
		MidpContext.init();
		server = Server.start(0, "stubs/server/accounts.txt");
		ServerConfig.getInstance().configure("127.0.0.1", server.getPort(), false);
		// Slot 0 is the one alice() opens; closing it first means the first alice() call really
		// signs in instead of reusing a roster.
		MessengerHub.getInstance().closeSession((byte) 0);
		// Installed before any sign-in so that no view callback is missed.
		ChatManager.instance.setView(new Recorder());
	}

	/** Signs alice in once; the answer is connected, then the contact sync. */
	private static ContactRoster alice() throws Exception {
		// A roster that exists but is no longer connected is replaced by a fresh sign-in.
		ContactRoster roster = MessengerHub.getInstance().getSession((byte) 0);
		if (roster != null && roster.isConnected()) {
			return roster;
		}
		roster = MessengerHub.getInstance().openSession((byte) 0, "alice@hotmail.com", "alice123", false);
		ClientListener connection = (ClientListener) ServerConfig.getInstance().getConnection();
		// Polling every 100 ms keeps server events well inside waitFor's limit of about 10 s.
		connection.pollInterval = 100;
		// login only sends the request; the connected state comes back asynchronously, hence the
		// wait below.
		assertTrue(connection.login("alice@hotmail.com", "alice123"));
		final ContactRoster r = roster;
		waitFor(new Condition() {
			boolean met() {
				return r.isConnected();
			}
		});
		return roster;
	}

	@Test
	public void chatMessageGoesBothWays() throws Exception {
		final ContactRoster roster = alice();
		// bob is only known after the contact sync that follows the connect.
		waitFor(new Condition() {
			boolean met() {
				return roster.findItem("bob@hotmail.com") != null;
			}
		});
		final Buddy bob = roster.findItem("bob@hotmail.com");
		String bobSession = bob();

		// alice opens the chat and writes; the line waits for the room the server opens.
		ChatManager.instance.onUserEntered(bob);
		ChatManager.instance.sendMessage(shown, "hello bob");

		// bob polls with a ping every 100 ms, up to 100 times, and keeps every answer, so a
		// newMessage in any of them counts.
		String seen = "";
		for (int i = 0; i < 100 && seen.indexOf("hello bob") < 0; i++) {
			Thread.sleep(100);
			seen += post("<ping/>", bobSession);
		}
		assertTrue(seen, seen.indexOf("cti='alice@hotmail.com' txt='hello bob'") >= 0);

		// bob replies in the same chat by echoing its csi and syncId; the escaped ampersand must
		// reach the view as a plain ampersand.
		String csi = attribute(seen, "newMessage", "csi");
		post("<sendMessage csi='" + csi + "' syncId='" + attribute(seen, "newMessage", "syncId")
				+ "' txt='hi &amp; bye'/>", bobSession);
		waitFor(new Condition() {
			boolean met() {
				return events.contains("message " + bob.getNickname() + " hi & bye");
			}
		});
	}

	@Test
	public void sendMessageFailedReachesTheChat() throws Exception {
		ContactRoster roster = alice();
		// An account the server does not know, so the send fails.
		Buddy gone = new Buddy("gone@live.com", "gone@live.com", "Gone", new String[] { "" }, (byte) 0, true);
		ChatManager.instance.createConversation("c-gone", "t-gone", new Buddy[] { gone });
		ChatRoom room = (ChatRoom) ChatManager.instance.getConversationsFor(gone).firstElement();
		ChatManager.instance.sendMessage(room, "anyone?");
		waitFor(new Condition() {
			boolean met() {
				// The room's name is the chat id given to createConversation, and the error text
				// is the one registered under code 0.
				return events.contains("error c-gone " + Messages.getError("0"));
			}
		});
		assertTrue(roster.isConnected());
	}

	@Test
	public void offeredFileIsSavedInTheChosenFolder() throws Exception {
		final ContactRoster roster = alice();
		waitFor(new Condition() {
			boolean met() {
				return roster.findItem("bob@hotmail.com") != null;
			}
		});
		String bobSession = bob();
		// bob invites alice, and the chat id and syncId of the answer carry the five-byte file
		// offer that follows.
		String invited = post("<inviteContact cti='alice@hotmail.com'/>", bobSession);
		String csi = attribute(invited, "inviteContactSucceed", "csi");
		post("<newFileTransfer chatId='" + csi + "' syncId='" + attribute(invited, "inviteContactSucceed", "syncId")
				+ "' fileName='note.txt' size='5'/>", bobSession);
		waitFor(new Condition() {
			boolean met() {
				return offered != null;
			}
		});

		// The user picked folder root1 for it.
		new java.io.File(MidpContext.FS_ROOT, "root1/note.txt").delete();
		// The chosen folder travels as a file URL in contentType; dispatchMessage then accepts the
		// offer, and bob sees fileTransferAccepted with a transferId.
		offered.contentType = "file:///root1/";
		ChatManager.instance.dispatchMessage(shown, offered);
		String seen = "";
		for (int i = 0; i < 100 && seen.indexOf("fileTransferAccepted") < 0; i++) {
			Thread.sleep(100);
			seen += post("<ping/>", bobSession);
		}
		// Sends the single chunk for that transferId; the checks below expect a 5-byte file that
		// reads as hello.
		post("<fileTransferData chatId='" + csi + "' transferId='" + attribute(seen, "fileTransferAccepted", "transferId")
				+ "' data='aGVsbG8='/>", bobSession);
		waitFor(new Condition() {
			boolean met() {
				return events.contains("received note.txt");
			}
		});
		final java.io.File saved = new java.io.File(MidpContext.FS_ROOT, "root1/note.txt");
		// The download is renamed into place once its last chunk is written.
		waitFor(new Condition() {
			boolean met() {
				return saved.length() == 5;
			}
		});
		java.io.FileInputStream in = new java.io.FileInputStream(saved);
		byte[] b = new byte[16];
		int n = in.read(b);
		in.close();
		assertEquals("hello", new String(b, 0, n, "UTF-8"));
	}

	@Test
	public void groupChatThatMembersLeaveAndTransferNewsForAFileNoLongerPending() {
		// Local contacts only: this test never signs in and calls ChatManager directly.
		Buddy ann = new Buddy("ann@live.com", "ann@live.com", "Ann", new String[] { "" }, (byte) 0, true);
		Buddy cid = new Buddy("cid@live.com", "cid@live.com", "Cid", new String[] { "" }, (byte) 0, true);
		ChatManager.instance.createConversation("c-two", "t-two", new Buddy[] { ann, cid });
		// An accept or a status for a file the room no longer has pending changes nothing.
		ChatManager.instance.onReceiveData("c-two", "gone.txt", "f9");
		ChatManager.instance.handleTransferStatus("c-two", "gone.txt", "4");

		ChatRoom room = (ChatRoom) ChatManager.instance.getConversationsFor(cid).firstElement();
		// With ann gone only cid is left, so the room stops being a group chat.
		ChatManager.instance.removeMember(ann, "c-two", "t-two");
		assertFalse(room.isMulti());
		// The last one leaving parks the chat with that contact, who stays its member.
		ChatManager.instance.removeMember(cid, "c-two", "t-two");
		assertEquals(cid, room.getFirstMember());
	}

	/**
	 * The timeout turns a parser that hangs into a failure after 5 s.
	 */
	@Test(timeout = 5000)
	public void cutOffAnswerDoesNotHangTheParser() {
		// The answer stops inside an element that is never closed.
		new MessengerClient().processResponse("<contactSyncList syncId='1'><contact id='x'/>".getBytes(),
				new ClientListener("127.0.0.1", 1, 0, false));
	}

	// ------------------------------------------------------------------ helpers

	/** bob signs in once, as a bare HTTP client. */
	private static String bob() throws Exception {
		if (bobSession == null) {
			// The pwd attribute of bob's connected answer serves as his session for later posts;
			// the login itself is sent with a null session.
			bobSession = attribute(post("<login usn='bob@hotmail.com' pwd='bob123'/>", null), "connected", "pwd");
		}
		return bobSession;
	}

	/**
	 * A check polled by waitFor.
	 */
	private abstract static class Condition {
		abstract boolean met();
	}

	private static void waitFor(Condition c) throws InterruptedException {
		// Up to 200 checks 50 ms apart, about 10 s; a last check then asserts, with the recorded
		// events in the message.
		for (int i = 0; i < 200 && !c.met(); i++) {
			Thread.sleep(50);
		}
		assertTrue("condition not met; view events: " + events, c.met());
	}

	private static String attribute(String xml, String element, String name) {
		// Finds the first matching element whose attribute value is in single quotes; the word
		// boundaries keep a longer element or attribute name from matching. For example,
		// attribute("<connected pwd='s1'/>", "connected", "pwd") gives s1.
		Matcher m = Pattern.compile("<" + element + "\\b[^>]*\\b" + name + "='([^']*)'").matcher(xml);
		assertTrue(xml, m.find());
		return m.group(1);
	}

	/** bob's side: one POST to the stand-in. */
	private static String post(String body, String session) throws Exception {
		// Peer.post takes the session before the body, the reverse of this helper's order.
		return Peer.post(server.getPort(), session, body);
	}

	/** The chat view: records what ChatManager shows. */
	private static class Recorder implements Listener {
		/**
		 * Records chat text as "message <nickname> <text>", the form chatMessageGoesBothWays waits
		 * for.
		 */
		public void onElementRenamed(ChatRoom room, Buddy from, String text) {
			events.addElement("message " + from.getNickname() + " " + text);
		}

		/**
		 * Records failures as "error <room name> <text>"; the four flags are ignored.
		 */
		public void onPageConfigured(ChatRoom room, String value, boolean a, boolean b, boolean c, boolean d) {
			events.addElement("error " + room.getName() + " " + value);
		}

		public void onVisibilityChanged(ChatRoom room, boolean visible) {
			shown = room;
		}

		public void onElementChanged(ChatRoom room, Buddy con, boolean isInUI) {
		}

		public void onElementSelected(ChatRoom room, Buddy ent) {
		}

		/**
		 * A file offer: the test keeps both the room and the transfer so it can accept the file.
		 */
		public void onOptionSelected(ChatRoom room, FileTransfer t) {
			shown = room;
			offered = t;
		}

		public void onOptionDeselected(ChatRoom room, FileTransfer t) {
			events.addElement("received " + t.fileName);
		}

		public void onPageClosed(ChatRoom room) {
		}

		public void onOptionFocused(ChatRoom room, FileTransfer t) {
		}

		public void onOptionRemoved(ChatRoom room, FileTransfer t) {
		}

		public void onOptionAdded(ChatRoom room, FileTransfer t) {
		}

		public void onOptionRenamed(ChatRoom room, FileTransfer t, String value) {
		}

		public void onOptionValueChanged(ChatRoom room, FileTransfer t, String value) {
		}

		public void onOptionActivated(FileTransfer t) {
		}

		public void onOptionIndexChanged(FileTransfer t, int index) {
		}

		public void onOptionLevelChanged(FileTransfer t, int level) {
		}

		public void onUpdate() {
		}

		public void onPageOpened(ChatRoom room) {
		}
	}
}
