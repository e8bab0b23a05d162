/*
 * Tests AlertManager's handling of keys chosen on alerts, recording each request sent on the
 * connection instead of reaching a server. Before each test a dynamic proxy for ServerConnection
 * is placed into ServerConfig by reflection, the MIDlet's destroyed flag is cleared, and the
 * thread gets a fresh emulator context. Each test shows an alert with given flags and data,
 * presses a key through onIndexChanged, then checks the recorded calls, the values in
 * RecordStorage and whether the program ended. The program is started once per class, so state
 * kept in RecordStorage and ServerConfig carries from one test to the next.
 */
package ini.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

import unnamed.Buddy;
import unnamed.ServerConnection;
import unnamed.RecordStorage;
import unnamed.ServerConfig;

/**
 * AlertManager's answers to the alerts of jobs 7, 22 and 23: the key chosen on an alert and the
 * requests it sends on the connection (recorded here instead of going to a server).
 */
public class AlertManagerTest {
	private static ItMobile app;
	private static final Vector requests = new Vector();

	@BeforeClass
	public static void start() {
		app = AppStart.app();
	}

	@Before
	public void recordRequests() throws Exception {
		requests.removeAllElements();
		Object recorder = Proxy.newProxyInstance(ServerConnection.class.getClassLoader(), new Class[] { ServerConnection.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				requests.addElement(method.getName() + (args == null ? "" : Arrays.asList(args).toString()));
				// Methods returning boolean get false; every other method gets null.
				return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
		set(ServerConfig.class, ServerConfig.getInstance(), "connection", recorder);
		set(MIDlet.class, app, "destroyed", Boolean.FALSE);
		// The emulator's notifyDestroyed tears down the calling thread's MIDlet context: give it
		// one of its own, so the program's context lives on for the next test.
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
	}

	/**
	 * Writes a declared field through reflection with setAccessible, so private fields of the
	 * given class can be replaced.
	 */
	private static void set(Class c, Object target, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	private static boolean destroyed() throws Exception {
		Field f = MIDlet.class.getDeclaredField("destroyed");
		f.setAccessible(true);
		// Reads the MIDlet's private destroyed flag, which recordRequests resets to false before
		// each test.
		return f.getBoolean(app);
	}

	/** Shows an alert the way the screens do, then presses the given key on it. */
	private static void answer(byte flags, Object data, String ok, String cancel, String help, int key) {
		AlertManager alerts = AlertManager.getInstance();
		alerts.showAlert("Title", "Text", AlertType.INFO, ok, cancel, help, flags, data, app.messengerScreen, (byte) 18);
		// Confirms the alert now shown carries the flags that were passed in before the key is
		// pressed.
		assertEquals(flags, alerts.current.getFlags());
		alerts.onIndexChanged(key);
	}

	@Test
	public void signOutKeepsTheSavedLogin() throws Exception {
		RecordStorage.saveUser((byte) 0, true, "bob@hotmail.com", "bob123");
		// Key 3 on flag 19 must send logout then resetSession, keep the saved login and leave the
		// program running.
		answer((byte) 19, null, "Cancel", "Sign out", "Forget", 3);
		assertEquals("[logout, resetSession]", requests.toString());
		assertTrue(RecordStorage.loadUser((byte) 0, new StringBuffer(), new StringBuffer(), new StringBuffer()));
		assertFalse(destroyed());
	}

	@Test
	public void exitForgettingTheAccountClearsItAndEnds() throws Exception {
		RecordStorage.saveUser((byte) 0, true, "bob@hotmail.com", "bob123");
		// Service 2 is saved first so that the later check for 0 shows the answer reset it.
		RecordStorage.saveService((byte) 2);
		answer((byte) 19, null, "Cancel", "Sign out", "Forget", 4);
		assertEquals("[logout, forgetAccount]", requests.toString());
		assertFalse(RecordStorage.loadUser((byte) 0, new StringBuffer(), new StringBuffer(), new StringBuffer()));
		assertEquals(0, RecordStorage.getService());
		assertTrue(destroyed());
	}

	@Test
	public void exitWhileSigningInSavesTheTypedLogin() throws Exception {
		// The login form is refreshed and filled first; the saved user must be the typed name
		// followed by the selected domain.
		app.messengerScreen.refreshLogin();
		app.messengerScreen.emailFields[0].setText("ann");
		app.messengerScreen.passwordFields[0].setText("pw");
		app.messengerScreen.savePasswordBox.setChecked(true);
		answer((byte) 20, null, "Cancel", "Ok", null, 1);
		StringBuffer user = new StringBuffer();
		StringBuffer pass = new StringBuffer();
		assertTrue(RecordStorage.loadUser((byte) 0, user, pass, new StringBuffer()));
		assertEquals("ann" + app.messengerScreen.domainChoice.getSelectedValue(), user.toString());
		assertEquals("pw", pass.toString());
		assertTrue(destroyed());
	}

	@Test
	public void laterKeepsAnUpdateOnOfferButAMandatoryOneStopsTheApp() throws Exception {
		// Any stored offer is removed first, so the later check proves this answer stored "2.1".
		RecordStorage.deleteBuildUpdate();
		answer((byte) 22, new String[] { "2.1", "http://downloads.invalid/2.1.jad" }, "Later", "Download", null, 2);
		assertTrue(RecordStorage.containsBuildUpdate("2.1"));
		assertFalse(destroyed());

		// The same key on flag 21 ends the program instead of keeping it running.
		answer((byte) 21, new String[] { "3.0", "http://downloads.invalid/3.0.jad" }, "Exit", "Download", null, 2);
		assertTrue(destroyed());
	}

	@Test
	public void removeBlockAndAuthorizationAnswersGoOut() {
		Buddy bob = new Buddy("bob@hotmail.com", "bob@hotmail.com", "Bob", null, (byte) 0, true);
		answer((byte) 12, bob, "Remove", "Cancel", "Block", 2);
		answer((byte) 12, bob, "Remove", "Cancel", "Block", 4);
		answer((byte) 1, "carol@live.com", "Ok", "Cancel", null, 2);
		answer((byte) 1, "eve@live.com", "Ok", "Cancel", null, 1);
		// The requests follow the order of the answers: remove, block, accept, then deny.
		assertEquals("[removeContact[bob@hotmail.com], blockContact[bob@hotmail.com], acceptAuthRequest[carol@live.com], denyAuthRequest[eve@live.com]]", requests.toString());
	}

	@Test
	public void aFailedSignInRetriesOnTheNextServer() {
		// The start connected to the saved server 1; the retry order goes on with 2, then 0.
		answer((byte) 24, "gologin", "Ok", null, null, 1);
		assertEquals("[dropConnection]", requests.toString());
		assertEquals(2, RecordStorage.getServer());
		answer((byte) 24, "gologin", "Ok", null, null, 1);
		assertEquals(0, RecordStorage.getServer());
	}

	@Test
	public void cancellingTheAutoSubscriptionAsksTheServer() {
		answer((byte) 31, null, "Yes", "No", null, 1);
		answer((byte) 31, null, "Yes", "No", null, 2);
		// Of the two answers only one sends a request, so exactly one onAbort is recorded.
		assertEquals("[onAbort]", requests.toString());
	}
}
