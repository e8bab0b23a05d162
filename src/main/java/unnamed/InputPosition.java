package unnamed;

/**
 * A place in parsed input, as PositionedException reports it: the index of the character.
 */
public final class InputPosition {

	private final int index;

	/**
	 * The index is stored as given, with no range or sign check.
	 */
	public InputPosition(int index) {
		this.index = index;
	}

	public final int getIndex() {
		return index;
	}
}
