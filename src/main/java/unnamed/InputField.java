/*
 * Text field that paints an optional label line above a rounded box holding the text, drawn as
 * asterisks when masked. weight sets the box position: 0 centres a box of width pixels in the
 * preferred width, 2 places it 20 pixels short of the right edge, and any other value puts it at
 * 0. paint and handlePointer compute this x the same way. A fire key while focused, or a pointer
 * release inside the box, calls onHide, which hands the field to its ItemHandler. handleTouch
 * reports the redraw area only after setText or setFocused marked a change, unless forceRedraw is
 * set and the field has a label.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class InputField extends Widget {

	private boolean masked = false;
	/**
	 * Starts empty so that getText and paint work before any text is set; setText stores it
	 * trimmed.
	 */
	private char[] text = new char[0];
	/**
	 * Cache of one asterisk per character. setText clears it so the next masked paint rebuilds it
	 * at the new length.
	 */
	private char[] maskedText = new char[0];

	private static Integer font = TextRenderer.FONT_MEDIUM;
	private ItemHandler listener = null;
	private boolean dirty = false;
	public int width;
	private char[] label;
	private int activeColor;
	private int inactiveColor;
	/**
	 * Static, so it applies to every field at once.
	 */
	public static boolean forceRedraw = false;

	public InputField(String label, 
			int weight, 
			int width) {

		if(label != null)
			this.label = label.toCharArray();
		this.weight = weight;
		this.width = width;

		initColors();
	}

	public InputField(String label, 
			int weight, 
			int width, 
			ItemHandler listener) {

		if(label != null)
			this.label = label.toCharArray();
		// This constructor always uses weight 0 (centred), and width is stored as the pixel
		// width.
		this.weight = 0;
		this.width = width;
		this.listener = listener;

		initColors();
	}

	private void initColors() {

		activeColor = 0xbad5ee;
		inactiveColor = 0xdbe8f7;
	}

	public final void setListener(ItemHandler listener) {
		this.listener = listener;
	}

	public final boolean isFocused() {
		return focused;
	}

	public final String getText() {
		return new String(text);
	}

	public final void setText(String text) {
		// A null text keeps the old characters but still marks the field dirty.
		maskedText = null;
		if(text != null)
			this.text = text.trim().toCharArray();
		this.dirty = true;
	}


	public final void setMasked(boolean masked) {
		this.masked = true;
	}

	public final int getContentHeight() {
		if(label == null)
			return TextRenderer.getFontHeight(font) + 4;
		// With a label, two text lines plus 6 pixels; without one, a single line plus 4.
		return (TextRenderer.getFontHeight(font) << 1) + 6;
	}

	public final int getContentWidth() {
		return width;
	}

	public final int getPreferredHeight(UiComponent parent) {
		return 0;
	}

	public final int getPreferredWidth(UiComponent parent) {
		return 0;
	}

	public final boolean acceptsKey(int key) {
		if(!enabled)
			return false;
		if(!focused)
			return false;

		// If the game-action lookup throws, action stays 0 and the key is refused.
		int action = 0;
		try {
			action = getGameAction(key);
		} catch (Exception e) {
		}

		// 8: fire
		if(action == Canvas.FIRE) {
			onHide();
			return true;
		}
		return false;
	}

	public final void setFocused(boolean focused) {
		this.focused = focused;
		dirty = true;
	}

	public final void paint(Graphics graphics) {

		int fontHeight = TextRenderer.getFontHeight(font);
		int x, y, width;
		width = this.width;
		x = y = 0;

		// weight 0: centered, 2: right-aligned
		if(weight == 0)
			x = (getPreferredWidth() - width) >> 1;
		else if(weight == 2)
			x = getPreferredWidth() - width - 20;

		if(label != null) {
			graphics.setColor(0);
			TextRenderer.drawText(label, TextRenderer.ELLIPSIS, graphics, x, 1, width, font);
			// The box starts below the label, 1 + fontHeight + 1 pixels down.
			y += 1 + (fontHeight + 1);
		}

		if(!enabled)
			graphics.setColor(0xCCCCCC);
		else if(focused)
			graphics.setColor(activeColor);
		else 
			graphics.setColor(inactiveColor);

		graphics.fillRoundRect(x, y, width, getContentHeight() - y, 5, 5);

		x += 2;
		y += 2;

		graphics.setColor(0);
		if(masked) {
			// Built on the first masked paint after a change: text "abc" gives "***".
			if(text.length > 0 && maskedText == null) {
				maskedText = new char[text.length];
				for(int i=0; i<maskedText.length; i++)
					maskedText[i] = '*';
			}

			if(text.length > 0) {
				TextRenderer.drawText(maskedText, null, graphics, x + 2, y,
						width - 4, 
						Graphics.TOP | Graphics.LEFT, font);
				TextRenderer.getCharsWidth(maskedText, font);
			}
		} else {
			TextRenderer.drawText(text, null, graphics, x + 2, y,
					width - 4, 
					Graphics.TOP | Graphics.LEFT, font);
			TextRenderer.getCharsWidth(text, font);
		}
	}

	public final boolean handlePointer(int pointerX, int pointerY, byte action) {
		if(!enabled)
			return false;
		int x, y, width;
		x = getPreferredWidth();
		width = this.width;
		y = getContentHeight();
		int ah = 0;

		if(weight == 0)
			x = (x - width) >> 1;
		else if(weight == 2)
			x = x - width - 20;
		else x = 0;

		// The label line is outside the hit area, which starts fontHeight + 2 down, where the box
		// starts; bounds are inclusive.
		if(label != null)
			ah = TextRenderer.getFontHeight(font) + 2;
		else
			ah = 0;

		if(pointerX >= x && pointerX <= x + width &&
				pointerY >= ah && pointerY <= y) {
			// 0: pressed, 1: released
			if(action == 0)
				setFocused(true);
			else if(action == 1)
				onHide();
			return true;
		}

		return false;
	}

	public final boolean handleTouch(Rect rect, int x, int y) {
		// Without forceRedraw, or with no label, the dirty flag is consumed. The first call after
		// a change reports, and later calls return false until the next change.
		if(!forceRedraw || label == null) {
			if(dirty)
				dirty = false;
			else
				return false;
		}
		int ah, aw;

		aw = width;

		if(weight == 0)
			ah = (getPreferredWidth() - aw) >> 1;
		else if(weight == 2)
			ah = getPreferredWidth() - aw;
		else ah = 0;

		// Adds the box's width and full content height, shifted by the alignment offset and by x,
		// y, to the redraw area.
		rect.union(ah + x, y, aw,
				getContentHeight());

		return true;
	}

	public final void markDirty() {
		// Widens the field to the full canvas width.
		this.width = AppState.canvas.getWidth();
	}

	public final void onHide() {
		if(listener != null)
			listener.handleItem(this);
	}
}
