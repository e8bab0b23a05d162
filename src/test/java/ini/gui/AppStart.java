package ini.gui;

import unnamed.MidpContext;
import unnamed.RecordStorage;
import unnamed.StateHolder;

/**
 * Test helper: starts the MIDlet once per test JVM the way the phone does (startApp), with three
 * servers listed (none of them reachable) and server 1 saved as the last one used.
 */
final class AppStart {
	/**
	 * Three entries with uneven spaces, the middle one without a port. The retry order in
	 * AlertManagerTest depends on there being exactly three.
	 */
	static final String SERVERS = "h0.invalid:1000; h1.invalid ;h2.invalid:1002";
	/** StateHolder.current and the saved server right after the start. */
	static byte stateAfterStart;
	static int serverAfterStart;

	static ItMobile app() {
		MidpContext.init();
		// Only the first call starts the app; later calls return the same instance.
		if (ItMobile.getInstance() == null) {
			MidpContext.setAppProperty("Servers", SERVERS);
			RecordStorage.saveServer("1");
			new ItMobile().startApp();
			stateAfterStart = StateHolder.getInstance().current;
			serverAfterStart = RecordStorage.getServer();
		}
		return ItMobile.getInstance();
	}
}
