package unnamed;

/**
 * The application side of the start: Launcher builds the app, then tells it the UI is ready.
 */
public interface Launchable {
	void initialize();

	/**
	 * Launcher calls this right after initialize returns, on the same thread.
	 */
	void onUiReady();
}
