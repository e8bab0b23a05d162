package unnamed;

/**
 * Callback receiving a changed index value.
 */
public abstract interface IndexListener {

	void onIndexChanged(int newIndex);
}
