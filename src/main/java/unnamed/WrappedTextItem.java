/*
 * Draws a one-line title above body text that is wrapped to the item's width. getContentHeight
 * wraps the body with TextRenderer.wrapText and keeps both the line boundaries and the height
 * until markDirty is called. paint draws from those stored boundaries, so the height must be
 * computed before the first paint. textColor and highlightColor, when set, color the title and the
 * body.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class WrappedTextItem extends Widget {

	private char[] text;
	private char[] wrapSource;
	private int highlightStart = -1;
	private int fontHeight = 0;
	private Integer titleFont;
	private Integer bodyFont;
	private int spacing = 2;
	private int inset;
	public int highlightColor = -1;
	public int textColor = -1;
	private Vector wrappedLines;
	private int cachedHeight = -1;
	private boolean dirtyLayout = false;

	/**
	 * Null texts leave their arrays null. The title font's height is stored once and
	 * getContentHeight uses it.
	 */
	public WrappedTextItem(String primaryText, String bodyText, int width,
			int height, final Integer primaryFont, final Integer bodyFont) {
		if (primaryText != null) {
			text = primaryText.toCharArray();
		}
		if (bodyText != null) {
			wrapSource = bodyText.toCharArray();
		}
		weight = 1;
		titleFont = primaryFont;
		this.bodyFont = bodyFont;
		fontHeight = TextRenderer.getFontHeight(titleFont);
		inset = 5;
	}

	/**
	 * Four pixels narrower than the preferred width, the same width that paint and
	 * getContentHeight use.
	 */
	public final int getContentWidth() {
		return getPreferredWidth() - 4;
	}

	/**
	 * Counts one title line plus the wrapped body lines, each at its own font's height. An empty
	 * body still gives one line, for example 3 wrapped lines at height 12 with spacing 2 give 4 ×
	 * 14 = 56.
	 */
	public final int getContentHeight() {
		int width = getPreferredWidth() - 4;
		// The stored height starts at -1 and is never reused while it is 0 or less, so the first
		// call always wraps.
		if (cachedHeight > 0 && !dirtyLayout) {
			return cachedHeight;
		}
		dirtyLayout = false;
		// Wraps within the content width minus the inset on both sides. Example: a preferred width
		// of 120 gives 116 here and 106 for the text.
		wrappedLines = TextRenderer.wrapText(wrapSource, width - 2 * inset,
				width - 2 * inset, bodyFont);
		int expectedLines = wrappedLines.size() == 0 ? 1
				: wrappedLines.size() + 1;
		cachedHeight = fontHeight + spacing + (expectedLines - 1) * (TextRenderer.getFontHeight(bodyFont) + spacing);
		return cachedHeight;
	}

	public final int getPreferredWidth(final UiComponent parent) {
		return 0;
	}

	public final int getPreferredHeight(final UiComponent parent) {
		return 0;
	}

	public final boolean acceptsKey(int keyCode) {
		return false;
	}

	public final void onHide() {
	}

	/**
	 * Coordinates start at 0, relative to whatever origin the Graphics already has.
	 */
	public final void paint(Graphics g) {
		int x = 0;
		int y = 0;
		int width = getPreferredWidth() - 4;
		if (textColor != -1) {
			g.setColor(textColor);
		}
		// When highlightStart is set, the title goes through the ELLIPSIS form with highlightStart
		// and 25; otherwise it uses no ellipsis and -1.
		if (highlightStart > -1) {
			TextRenderer.drawText(text, TextRenderer.ELLIPSIS, g, x + inset, y,
					highlightStart, 25, titleFont);
		} else {
			TextRenderer.drawText(text, null, g, x + inset, y, -1,
					titleFont);
		}
		y += TextRenderer.getFontHeight(titleFont) + spacing;
		// Without highlightColor, the body keeps textColor or the color the Graphics already had.
		if (highlightColor != -1) {
			g.setColor(highlightColor);
		}
		int max = wrappedLines.size();
		for (int i = 0; i < max; i++) {
			// Each entry holds the two ints that drawTextRange takes as one line's range in
			// wrapSource.
			int[] boundary = (int[]) wrappedLines.elementAt(i);
			TextRenderer.drawTextRange(wrapSource, boundary[0], boundary[1],
					null, g, x + inset, y, width, bodyFont);
			y += TextRenderer.getFontHeight(bodyFont) + spacing;
		}
	}

	/**
	 * The next getContentHeight call rewraps; paint keeps the old lines until then.
	 */
	public final void markDirty() {
		dirtyLayout = true;
	}
}
