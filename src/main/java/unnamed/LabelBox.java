/*
 * Single-line label that draws its items left to right, images and text alike, each centred on
 * half the fixed height, in one text colour. When focused it first draws a shared cached
 * background strip. Strings are stored as char arrays, and adding or clearing items resets
 * cachedHeight to -1. paint only delegates to paintContent, which subclasses may override.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LabelBox extends Widget {

	protected int cachedHeight;
	/**
	 * Static: one background strip, shared by every instance and built only while it is null.
	 */
	private static Image cachedImage = null;
	/** Image, or text as char[], in drawing order. */
	protected Vector items = new Vector();
	protected Color textColor = new Color(0);
	/** The font of the text, the one the line height is measured in. */
	protected static Integer font = TextRenderer.FONT_MEDIUM_BOLD;

	public final boolean isFocused() {
		return focused;
	}

	public final void clearItems() {
		items.removeAllElements();
		cachedHeight = -1;
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	public boolean acceptsKey(int keyCode) {
		return false;
	}

	public final void addItem(String item) {
		items.addElement(item.toCharArray());
		cachedHeight = -1;
	}

	public int getContentWidth() {
		return getPreferredWidth();
	}

	public int getContentHeight() {
		// Line height of the same bold medium font as the text, plus 2 pixels.
		return TextRenderer.getFontHeight(TextRenderer.FONT_MEDIUM_BOLD) + 2;
	}

	public final int getPreferredHeight(UiComponent parent) {
		return 0;
	}

	public final int getPreferredWidth(UiComponent parent) {
		return 0;
	}

	protected void paintContent(Graphics graphics) {
		int x = 0, y = 0;
		Object item;

		if(focused) {
			if(cachedImage == null) {
				Graphics imageGraphics = (cachedImage = Image.createImage(
						getPreferredWidth(), 
						((Image) null)
						.getHeight()))
						.getGraphics();
				for(int i=0, width = getPreferredWidth();
				i < width; i++) {
					imageGraphics.drawImage(
							null, i,
							-1,
							Graphics.TOP | Graphics.LEFT);
				}
			}

			graphics.drawImage(cachedImage, 0, 0,
					Graphics.TOP | Graphics.LEFT);
		}

		graphics.setColor(textColor.red,
				textColor.green, 
				textColor.blue);
		// y is the centre line; each image and text run is placed so its middle sits on it.
		y = getFixedHeight() >> 1;
		int height = TextRenderer.getFontHeight(font);

		for(int i = 0, size = items.size(); i < size; i++) {
			item = items.elementAt(i);
			if(item instanceof Image) {
				Image image = (Image) item;
				graphics.drawImage(image, x,
						y - (image.getHeight() >> 1),
						Graphics.TOP | Graphics.LEFT);
				x += image.getWidth();
			} else {
				// Non-image items are char arrays, as addItem stores them.
				char[] chars = (char[]) item;
				TextRenderer.drawText(chars,
						null, graphics,
						x, y - (height >> 1), 
						-1, font);
				x += TextRenderer.getCharsWidth(chars, font);
			}
		}
	}

	public void paint(Graphics graphics) {
		paintContent(graphics);
	}

	public final void markDirty() {
	}

	public void onHide() {
	}
}
