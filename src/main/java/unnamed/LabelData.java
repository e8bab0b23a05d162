package unnamed;

/**
 * One row of an IconLabelList: its text, whether it can be selected, whether it is the marked row,
 * and the two fonts it is drawn with (getMinWidth: normal font, getMaxWidth: the other font).
 */
final class LabelData {

	private char[] text;
	private boolean selectable, enabled;
	private final Integer minWidth, maxWidth;

	LabelData(IconLabelList owner, String text, boolean selectable, boolean enabled, Integer minWidth, Integer maxWidth) {
		this.text = text.toCharArray();
		this.selectable = selectable;
		this.enabled = enabled;
		this.minWidth = minWidth;
		this.maxWidth = maxWidth;
	}

	char[] getText() { return text; }
	void setText(char[] text) { this.text = text; }
	boolean isSelectable() { return selectable; }
	void setSelectable(boolean selectable) { this.selectable = selectable; }
	boolean isEnabled() { return enabled; }
	void setEnabled(boolean enabled) { this.enabled = enabled; }
	Integer getMinWidth() { return minWidth; }
	Integer getMaxWidth() { return maxWidth; }
}
