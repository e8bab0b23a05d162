package unnamed;

/**
 * Receives the events of an ExpandableGroup: a child chosen, a move up or down (each UP or DOWN press, and taps), expansion toggled.
 */
public interface GroupListener {
	void onChildSelected(ChatView child);

	/**
	 * index is an int position passed along with the header text of the group that moved.
	 */
	void onMovedDown(String headerText, int index);

	void onMovedUp(String headerText, int index);

	/**
	 * The group itself is passed, so one listener can serve several groups.
	 */
	void onExpandToggled(ExpandableGroup group);
}
