package unnamed;

/**
 * Layout record of one ScrollList item: the item and how the list places it.
 */
final class ListEntry {

	public UiComponent item;
	public boolean selectable, endsRow, keyHandler;
	public int spacing, indent, alignment;

	ListEntry(ScrollList owner, UiComponent item, boolean selectable, boolean endsRow, int spacing, int indent, int alignment, boolean keyHandler) {
		this.item = item;
		this.selectable = selectable;
		this.endsRow = endsRow;
		this.spacing = spacing;
		this.indent = indent;
		this.alignment = alignment;
		this.keyHandler = keyHandler;
	}
}
