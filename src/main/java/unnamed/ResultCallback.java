/*
 * Callbacks that receive a result piece by piece: title, subtitle, label-value pairs, an error
 * code, messages by severity, or a reset.
 */
package unnamed;

public interface ResultCallback {
	void onTitle(String title);
	void onSubtitle(String subtitle);
	void onPair(String label, String value);
	void onCode(int errorCode);
	void onReset();
	void onError(String msg);
	void onInfo(String msg);
	void onWarning(String msg);
}
