package unnamed;

/**
 * Callback pair for a SelectableItem being added or removed.
 */
public abstract interface SelectionListener {

	void onAdded(SelectableItem selection);

	void onRemoved(SelectableItem selection);
}
