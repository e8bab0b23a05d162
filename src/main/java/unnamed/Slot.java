package unnamed;

/**
 * One frame of a sprite sheet: the sheet id returned by SpriteSheets.addSheet and the frame index in it.
 */
public final class Slot {
	public byte kind;
	public int index;

	/**
	 * Both values are stored as given; no range check is made.
	 */
	public Slot(byte kind, int index) {
		this.kind = kind;
		this.index = index;
	}
}
