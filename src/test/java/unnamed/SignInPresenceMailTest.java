/*
 * Each test opens account 0 in MessengerHub and signs alice in through the ClientListener that
 * ServerConfig hands out for the server started in startServer, then waits for the effects by
 * polling. Hub and mail callbacks are captured by dynamic proxies into the shared calls vector,
 * which await scans every 50 ms for about 5 seconds. The @After method disconnects, closes the
 * session, logs the peer out and clears calls, so callbacks from one test cannot satisfy another
 * test's waits.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.Server;

/**
 * Sign-in, contact presence and mail through ClientListener, MessengerClient and the server
 * stand-in (in-process on 127.0.0.1); the chat path is in ClientListenerTest. The second account
 * is driven with plain HTTP posts, because the program's model (MessengerHub) holds one
 * signed-in account.
 */
public class SignInPresenceMailTest {
	private static Server server;
	/** Calls seen by the recorders: {method name, arguments}. */
	private static final Vector calls = new Vector();
	private static HubListener listener;
	private ClientListener connection;
	private String peer;

	@BeforeClass
	public static void startServer() throws Exception {
		MidpContext.init();
		// Every connection and peer request later reads the port back with getPort.
		server = Server.start(0, "stubs/server/accounts.txt");
		listener = (HubListener) recorder(HubListener.class);
		MessengerHub.getInstance().addListener(listener);
		MessengerHub.getInstance().addWatcher((MailListener) recorder(MailListener.class));
	}

	@AfterClass
	public static void stopServer() {
		MessengerHub.getInstance().removeListener(listener);
		server.stop();
	}

	@Before
	public void noRoster() {
		// Starts each test with no session open for account 0, so no roster carries over.
		MessengerHub.getInstance().closeSession((byte) 0);
	}

	@After
	public void signOut() throws Exception {
		if (connection != null) {
			connection.dropConnection();
		}
		MessengerHub.getInstance().closeSession((byte) 0);
		// Tests that already logged the peer out set it to null, so logout is not posted twice.
		if (peer != null) {
			post(peer, "<logout/>");
		}
		calls.removeAllElements();
	}

	@Test
	public void wrongPasswordIsRefusedGoodOneSignsIn() throws Exception {
		connection = connect();
		// The session is opened with the same wrong password before login; the refusal shows up as
		// onDisconnect.
		MessengerHub.getInstance().openSession((byte) 0, "alice@hotmail.com", "wrong", false);
		connection.login("alice@hotmail.com", "wrong");
		await("onDisconnect", null);
		assertFalse(connection.isOnline());
		// The second attempt reuses the connection object that was refused.
		signIn();
		assertTrue(connection.isOnline());
	}

	@Test
	public void contactListShowsPresenceAndFollowsIt() throws Exception {
		peer = login("bob@hotmail.com", "bob123");
		signIn();
		// bob shows presence 0 while his peer session is signed in and 6 once it logs out; carol
		// never signs in and shows 6.
		Buddy bob = awaitBuddy("bob@hotmail.com", 0);
		assertEquals("Bob", bob.getDisplayName());
		assertEquals(6, awaitBuddy("carol@live.com", 6).getPresence());
		post(peer, "<logout/>");
		peer = null;
		awaitBuddy("bob@hotmail.com", 6);
	}

	@Test
	public void mailSentByOneAccountIsListedInTheOthersInbox() throws Exception {
		signIn();
		// The first argument, 42, is the message id that onMailSent reports back and await matches
		// on.
		connection.sendMailMessage("42", true, "alice@hotmail.com", "NEW", false, "", "Lunch",
				"TO bob@hotmail.com <bob@hotmail.com>", "At noon?", 0);
		await("onMailSent", "42");
		peer = login("bob@hotmail.com", "bob123");
		String inbox = post(peer, "<syncMailMessages folderId='F1'/>");
		// The inbox reply must list the subject and the sender; indexOf > 0 because the match
		// cannot start the XML reply.
		assertTrue(inbox, inbox.indexOf("subject='Lunch' fromName='Alice' fromEmail='alice@hotmail.com'") > 0);

		// Inside the XML attribute the angle brackets of the recipient are written as entities.
		post(peer, "<sendMailMessage messageId='7' mode='NEW' subject='Re: Lunch' recipients='TO alice@hotmail.com &lt;alice@hotmail.com&gt;' text='Yes'/>");
		connection.syncMailMessages(null, "F1");
		Object[] header = await("onMailHeader", "Re: Lunch");
		// Header arguments are positional: index 1 holds the folder id and index 9 the sender's
		// address.
		assertEquals("F1", header[1]);
		assertEquals("bob@hotmail.com", header[9]);
	}

	// ---- helpers

	private ClientListener connect() {
		ServerConfig.getInstance().configure("127.0.0.1", server.getPort(), false);
		ClientListener c = (ClientListener) ServerConfig.getInstance().getConnection();
		// A small pollInterval lets server events reach the listeners well within await's limit.
		c.pollInterval = 100;
		return c;
	}

	private void signIn() throws Exception {
		if (connection == null) {
			connection = connect();
		}
		MessengerHub.getInstance().openSession((byte) 0, "alice@hotmail.com", "alice123", false);
		connection.login("alice@hotmail.com", "alice123");
		await("onConnect", null);
	}

	/**
	 * Polls up to 100 times, 50 ms apart, then asserts, so a failure names the missing contact or
	 * the wrong presence.
	 */
	private static Buddy awaitBuddy(String id, int presence) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			Buddy b = MessengerHub.getInstance().getSession((byte) 0).findItem(id);
			if (b != null && b.getPresence() == presence) {
				return b;
			}
			Thread.sleep(50);
		}
		Buddy b = MessengerHub.getInstance().getSession((byte) 0).findItem(id);
		assertNotNull(id + " in the roster", b);
		assertEquals(id + " presence", presence, b.getPresence());
		return b;
	}

	/** Waits for a recorded call of that method having an argument equal to arg (any when null). */
	private static Object[] await(String method, Object arg) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			// Holding the vector's lock keeps recorders on other threads from adding while the
			// loop indexes it, since Vector's own methods lock the same monitor.
			synchronized (calls) {
				for (int j = 0; j < calls.size(); j++) {
					Object[] call = (Object[]) calls.elementAt(j);
					Object[] args = call[1] != null ? (Object[]) call[1] : new Object[0];
					boolean match = arg == null;
					for (int k = 0; k < args.length && !match; k++) {
						match = arg.equals(args[k]);
					}
					if (call[0].equals(method) && match) {
						// The first matching call in recording order wins.
						return args;
					}
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + method + "(" + arg + ")");
	}

	private static Object recorder(Class type) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				// equals, hashCode and toString are answered by identity and are not recorded, so
				// the proxy behaves as a plain object when a listener collection compares or
				// hashes it.
				if (m.getDeclaringClass() == Object.class) {
					return m.getName().equals("equals") ? Boolean.valueOf(proxy == args[0])
							: m.getName().equals("hashCode") ? (Object) Integer.valueOf(System.identityHashCode(proxy)) : "recorder";
				}
				calls.addElement(new Object[] { m.getName(), args });
				Class r = m.getReturnType();
				// Gives the default for the primitive return types boolean, int and byte; every
				// other return type gets null.
				return r == boolean.class ? Boolean.FALSE : r == int.class ? (Object) Integer.valueOf(0) : r == byte.class ? (Object) Byte.valueOf((byte) 0) : null;
			}
		});
	}

	private static String login(String user, String password) throws Exception {
		// Signs a second account in over HTTP and returns the session string that post needs.
		return Peer.login(server.getPort(), user, password);
	}

	private static String post(String session, String body) throws Exception {
		return Peer.post(server.getPort(), session, body);
	}
}
