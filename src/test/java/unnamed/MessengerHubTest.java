/*
 * Exercises the object MessengerHub.getInstance returns, fed the way the client listener callbacks
 * feed it, over the emulator context without a canvas. Listeners are java.lang.reflect proxies
 * that log every call's name and arguments into the static calls vector, which is emptied before
 * each test, and last(name) reads back the arguments of the latest matching call. One test opens a
 * roster session and feeds it a group, contact sync lists and removals; another puts mail folders
 * and headers into the hub and reads their order back. The notification queue and sound player are
 * inspected through their private fields by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MessengerHub as ClientListener feeds it: the contact sync, a presence change and a removal land
 * in the roster and reach its listeners; mail folders and headers land in the cache in their order and
 * reach the watchers.
 */
public class MessengerHubTest {
	/**
	 * Static because the proxy handlers, made in a static method, write to it; each entry is a
	 * name and its argument array.
	 */
	private static final Vector calls = new Vector();
	private final MessengerHub hub = MessengerHub.getInstance();

	@BeforeClass
	public static void context() {
		MidpContext.init();
	}

	@Before
	public void clear() {
		calls.removeAllElements();
	}

	/**
	 * Methods declared by Object are answered without logging: equals by identity, the others with
	 * Integer 0. Every other call is logged and returns FALSE for a boolean result and null
	 * otherwise.
	 */
	private static Object recorder(Class type) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getDeclaringClass() == Object.class) {
					return method.getName().equals("equals") ? Boolean.valueOf(proxy == args[0]) : (Object) new Integer(0);
				}
				calls.addElement(new Object[] { method.getName(), args });
				return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
	}

	/** The arguments of the last call of that name. */
	private static Object[] last(String name) {
		// Searches backwards so the newest call wins; null when no call of that name was logged.
		for (int i = calls.size() - 1; i >= 0; i--) {
			Object[] call = (Object[]) calls.elementAt(i);
			if (call[0].equals(name)) return (Object[]) call[1];
		}
		return null;
	}

	/**
	 * The positional array onContactSyncList reads for one contact: the id twice, the name, a
	 * single group id, "hi", the presence in slot 9, TRUE in slot 7 and FALSE last, with the
	 * remaining slots null.
	 */
	private static Object[] contact(String id, String name, String group, String presence) {
		return new Object[] { id, id, name, new String[] { group }, "hi", null, null, Boolean.TRUE, null, presence, null, null, null,
				Boolean.FALSE };
	}

	@Test
	public void contactSyncAndPresenceReachTheRosterListener() {
		// Closes any session of this kind before a new one is opened.
		hub.closeSession((byte) 0);
		ContactRoster roster = hub.openSession((byte) 0, "alice@hotmail.com", "alice123", false);
		roster.setConnected(true);
		roster.addListener((RosterListener) recorder(RosterListener.class));
		// The group is named before the sync, so onItemAdded reports "Friends" as its second
		// argument.
		hub.onGroup("1", "Friends");
		Vector sync = new Vector();
		sync.addElement(contact("bob@hotmail.com", "Bob", "1", "0"));
		sync.addElement(contact("carol@live.com", "Carol", "1", "6"));
		hub.onContactSyncList("1", sync);

		Buddy bob = roster.findItem("bob@hotmail.com");
		assertEquals("Bob", bob.getDisplayName());
		assertEquals(0, bob.getPresence());
		assertEquals(6, roster.findItem("carol@live.com").getPresence());
		assertEquals("Friends", last("onItemAdded")[1]);

		// Ends the sign-in sync; after it, a presence change arrives as onItemUpdated and also
		// queues a notification.
		hub.onSyncContactsCompleted();
		sync.removeAllElements();
		sync.addElement(contact("bob@hotmail.com", "Bob", "1", "3"));
		hub.onContactSyncList("2", sync);
		assertEquals(3, bob.getPresence());
		assertEquals(bob, last("onItemUpdated")[0]);
		// Online to away keeps bob in the main list: not moved.
		assertEquals(Boolean.FALSE, last("onItemUpdated")[2]);
		// After the sign-in sync, a presence change is queued as a pop-up (job 12).
		Vector popups = (Vector) field(NotificationQueue.instance, "pending");
		assertEquals("bob@hotmail.com", ((Notification) popups.lastElement()).name);

		sync.removeAllElements();
		// An entry holding only the id removes that contact, reported through onItemRemoved.
		sync.addElement(new Object[] { "carol@live.com" });
		hub.onContactSyncList("3", sync);
		assertNull(roster.findItem("carol@live.com"));
		assertEquals("carol@live.com", ((Buddy) last("onItemRemoved")[0]).getNickname());

		hub.onRemoveContactSucceed("bob@hotmail.com");
		assertNull(roster.findItem("bob@hotmail.com"));

		// A hidden contact stays out of the lists when it changes.
		Buddy dan = new Buddy("dan@live.com", "dan@live.com", "Dan", new String[] { "2" }, (byte) 0, true);
		dan.setVisible(false);
		roster.addItem(dan);
		// On a hidden contact the presence is still applied, but the contact stays out of
		// getMainItemsCopy.
		roster.updateItem("dan@live.com", "Dan", (byte) 0, false, (byte) -1, false, true);
		assertEquals(0, dan.getPresence());
		assertFalse(roster.getMainItemsCopy().contains(dan));
	}

	@Test
	public void chatMessageIsAnnouncedAfterMailWithTheSameDataWasRemoved() {
		// Pending entries of kind 1 with value 2 are removed first; the chat message enqueued next
		// with the same 2 must still become the last pending entry, with kind 0.
		NotificationQueue.instance.removeMessages((byte) 1, 2);
		NotificationQueue.instance.enqueueMessage("Dan", "dan@live.com", 2);
		Notification popup = (Notification) ((Vector) field(NotificationQueue.instance, "pending")).lastElement();
		assertEquals("dan@live.com", popup.name);
		assertEquals(0, popup.kind);
	}

	@Test
	public void soundThatCannotBePlayedLeavesLaterNoticesPlaying() throws InterruptedException {
		// Sound only (no vibration). Without an audio line (as in these headless runs) no player
		// is made.
		SoundPlayer.instance.setIdleVolume(2);
		SoundPlayer.instance.setActiveVolume(2);
		// Starts the player's thread and queues two notices; the loop polls every 50 ms, 100 times
		// at most, about 5 seconds, until the notifications vector is empty.
		SoundPlayer.instance.start();
		SoundPlayer.instance.playMessage();
		SoundPlayer.instance.playNewEmail();
		Vector notices = (Vector) field(SoundPlayer.instance, "notifications");
		for (int i = 0; i < 100 && notices.size() > 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(0, notices.size());
	}

	/**
	 * Fixed year and month at noon, so headers differ only by d and sort by it.
	 */
	private static Calendar day(int d) {
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.DECEMBER, d, 12, 0, 0);
		return c;
	}

	@Test
	public void foldersAndMailsLandInOrderAndReachTheWatcher() {
		hub.addWatcher((MailListener) recorder(MailListener.class));
		// Deleted is put before Inbox, yet Inbox's onFolderAdded reports position 0.
		hub.putFolder("s1", "F3", MailFolder.DELETED_FOLDER, "Deleted");
		hub.putFolder("s1", "F1", MailFolder.INBOX_FOLDER, "Inbox");
		Object[] added = last("onFolderAdded");
		assertEquals("F1", ((MailFolder) added[0]).parentId);
		assertEquals(new Integer(0), added[1]);

		// Headers arrive for days 10, 12 and 11; the last goes in at index 1 because getMails
		// lists the newest first: m12, m11, m10. Next walks toward older mail, so m12 has no
		// previous mail and m10 has no next.
		hub.putMailHeader("s1", "F1", "m10", day(10), false, 10, false, "old", "Bob", "bob@hotmail.com");
		hub.putMailHeader("s1", "F1", "m12", day(12), false, 10, false, "new", "Bob", "bob@hotmail.com");
		hub.putMailHeader("s1", "F1", "m11", day(11), true, 10, false, "mid", "Bob", "bob@hotmail.com");
		assertEquals(new Integer(1), last("onMailAdded")[1]);
		Vector mails = hub.getMails("F1");
		assertEquals("m12", ((FileEntry) mails.elementAt(0)).path);
		assertEquals("m10", ((FileEntry) mails.elementAt(2)).path);
		assertFalse(hub.hasPreviousMail("F1", "m12"));
		assertEquals("m11", hub.nextMailId("F1", "m12"));
		assertEquals("m11", hub.previousMailId("F1", "m10"));
		assertFalse(hub.hasNextMail("F1", "m10"));

		// Once m11 is removed, next from m12 skips straight to m10.
		hub.removeMail("m11");
		assertNull(hub.getMail("m11"));
		assertEquals("m10", hub.nextMailId("F1", "m12"));
		// A delete callback for m10 reaches the watcher as onMailMoved, with the id as its third
		// argument.
		hub.onMailMessageDeleted("s2", "F1", "m10");
		assertEquals("m10", last("onMailMoved")[2]);
	}

	/**
	 * getDeclaredField looks only on the runtime class itself, not its superclasses; any failure
	 * is rethrown unchecked.
	 */
	private static Object field(Object target, String name) {
		try {
			java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
