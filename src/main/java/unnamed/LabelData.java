package unnamed;

/**
 * One row of an IconLabelList: its text, whether it can be selected, whether it is the marked row,
 * and the two fonts it is drawn with (getFont; getUnmarkedFont for a selectable row that is not the marked one).
 */
final class LabelData {

	private char[] text;
	private boolean selectable, enabled;
	/**
	 * The fonts are fixed at construction. Text and the two flags can be changed later through the
	 * setters.
	 */
	private final Integer font, unmarkedFont;

	LabelData(IconLabelList owner, String text, boolean selectable, boolean enabled, Integer font, Integer unmarkedFont) {
		// text must not be null, since toCharArray is called on it and would throw
		// NullPointerException.
		this.text = text.toCharArray();
		this.selectable = selectable;
		this.enabled = enabled;
		this.font = font;
		this.unmarkedFont = unmarkedFont;
	}

	char[] getText() { return text; }
	void setText(char[] text) { this.text = text; }
	boolean isSelectable() { return selectable; }
	void setSelectable(boolean selectable) { this.selectable = selectable; }
	boolean isEnabled() { return enabled; }
	void setEnabled(boolean enabled) { this.enabled = enabled; }
	Integer getFont() { return font; }
	Integer getUnmarkedFont() { return unmarkedFont; }
}
