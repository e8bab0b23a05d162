package unnamed;

/**
 * Created by the MIDlet on every start and resume: runs the app's initialize, then onUiReady.
 */
public final class Launcher {
	public Launcher(Launchable app) {
		// The order is fixed: initialize always completes before onUiReady is called.
		app.initialize();
		app.onUiReady();
	}
}
