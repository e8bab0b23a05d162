/*
 * Public label array and index; the constructor leaves both at their defaults.
 */
package unnamed;

public final class ItemInfo {
	public String[] labels;
	public int index;

	public ItemInfo(RecordStorage _info) {
	}
}
