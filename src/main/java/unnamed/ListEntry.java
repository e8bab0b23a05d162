package unnamed;

/**
 * Layout record of one ScrollList item: the item and how the list places it.
 */
final class ListEntry {

	public UiComponent item;
	public boolean selectable, endsRow, keyHandler;
	/**
	 * All fields are public and stored as given, with no range check, so the layout can be changed
	 * after construction.
	 */
	public int spacing, indent, alignment;

	/**
	 * The screens pass true first for every entry (each on its own row) and then whether it takes
	 * the focus (false for spacers and labels), so the first flag is endsRow, the second selectable.
	 */
	ListEntry(ScrollList owner, UiComponent item, boolean endsRow, boolean selectable, int spacing, int indent, int alignment, boolean keyHandler) {
		this.item = item;
		this.selectable = selectable;
		this.endsRow = endsRow;
		this.spacing = spacing;
		this.indent = indent;
		this.alignment = alignment;
		this.keyHandler = keyHandler;
	}
}
