package unnamed;

/**
 * Receives the row chosen in a ListPanel and the end of a selection change.
 */
public interface ResultListener {
	/**
	 * item arrives as an Object, so a listener must cast it to its row type.
	 */
	void onResult(Object item);

	void onComplete();
}
