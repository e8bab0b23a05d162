package unnamed;

/**
 * Receives the events of an ExpandableGroup: a child chosen, scrolling past its top or bottom, expansion toggled.
 */
public interface Listener2 {
	void onSource(ChatView source);

	void onWarning(String message, int contentHeight);

	void onError(String errorMessage, int errorCode);

	void onEntry(ExpandableGroup child);
}
