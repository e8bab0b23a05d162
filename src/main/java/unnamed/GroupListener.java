package unnamed;

/**
 * Receives the events of an ExpandableGroup: a child chosen, scrolling past its top or bottom, expansion toggled.
 */
public interface GroupListener {
	void onChildSelected(ChatView child);

	void onMovedDown(String headerText, int index);

	void onMovedUp(String headerText, int index);

	void onExpandToggled(ExpandableGroup group);
}
