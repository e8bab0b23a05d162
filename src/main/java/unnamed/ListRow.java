/*
 * Paints one list row whose height depends on expanded, focus and layoutMode, with the main line
 * taken from items and the second line from subItems. For a focused row in layout 2, paint first
 * draws three nested rounded boxes and, when expanded, a framed icon that pulls endX, the right
 * limit for items, in to the icon box. It then draws the header frame and walks items from left to
 * right, advancing x by each item's width and cutting off at endX. Most ChatView methods do
 * nothing; addItems and setItems fill the two vectors, and handlePointer focuses the row on a
 * press inside it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// List row: an optional header frame followed by a line of items
// (images, frames, text pairs or strings) and, when expanded and
// focused, a second line of sub items.
public final class ListRow extends Widget 
implements ChatView
{
	private static int paddingX = 3;

	private static int spacing = 1; // Gap after the header frame.

	private static Integer titleFont = TextRenderer.FONT_SMALL_BOLD;

	private static Integer bodyFont = TextRenderer.FONT_SMALL;

	/**
	 * Layout 1 puts 3 pixels above and below the title font and layout 2 puts 4; expanded rows add
	 * 12 pixels to one body line, plus a title line when focused.
	 */
	private static int smallHeight = 3 + 3 + TextRenderer.getFontHeight(titleFont);

	private int largeHeight = 4 + 4 + TextRenderer.getFontHeight(titleFont);

	private static int heightExpanded = 12 + TextRenderer.getFontHeight(titleFont) + TextRenderer.getFontHeight(bodyFont);

	private static int heightCollapsed = 12 + TextRenderer.getFontHeight(bodyFont);

	// Frame drawn before the items.
	private Slot header = null;

	private Image icon = null;

	// Body item list
	public Vector items = null;

	// Sub item list
	public Vector subItems = null;

	private int layoutMode;

	// Two-line layout.
	private boolean expanded = false;

	public ListRow(Slot header, boolean expanded, int layoutMode) {
		this.header = header;
		this.expanded = expanded;
		this.layoutMode = layoutMode;
	}

	public final void setFrame(Slot header) {
		this.header = header;
	}

	public final void setIcon(Image icon) {
		this.icon = icon;
	}

	public final void setFocused(boolean focused) {
		this.focused = focused;
	}

	public final boolean isFocused() {
		return focused;
	}

	public final boolean acceptsKey(int key) {
		return false;
	}

	/**
	 * A collapsed row with a layoutMode other than 1 or 2 has height 0.
	 */
	public final int getContentHeight() {
		if (expanded) {
			if (focused)
				return heightExpanded;
			else
				return heightCollapsed;
		} else if (layoutMode == 1) {
			return smallHeight;
		} else if (layoutMode == 2) {
			return largeHeight;
		} else {
			return 0;
		}
	}

	public final int getContentWidth() {
		// The preferred width less 7 pixels of margin, also used as the right limit endX.
		return getPreferredWidth() - 4 - 3;
	}

	public final int getPreferredHeight(UiComponent _null) {
		return 0;
	}

	public final int getPreferredWidth(UiComponent _null) {
		return 0;
	}

	public final void onHide() {
	}

	public final void paint(Graphics g) {
		int RX = 0;
		int RY = 0;
		// Height of the innermost box drawn so far.
		int h = 0;
		// Focused rows draw the main line in the bold title font.
		Integer font = (focused ? titleFont : bodyFont);
		final int fontHeight = TextRenderer.getFontHeight(font);
		final int contentHeight = getContentHeight();
		int w = getContentWidth();
		int endX = w;

		// Draw large box for a focused item in the large layout.
		if (focused) {
			if (layoutMode == 2) {
				endX = w;
				RX = 0;
				RY = 0;
				h = contentHeight;

				// Each layer is 2 pixels smaller and 1 pixel further in, giving grey, white and
				// light blue borders; endX ends at the inner box width.
				g.setColor(180, 180, 180);
				g.fillRoundRect(RX + 0, RY + 0, endX, h, 8, 8);

				h -= 2;
				w = endX - 2;
				RX += 1;
				RY += 1;
				g.setColor(255, 255, 255);
				g.fillRoundRect(RX + 0, RY + 0, w, h, 8, 8);

				endX = w;
				h -= 2;
				w = endX - 2;
				RX += 1;
				RY += 1;
				g.setColor(222, 234, 243);
				g.fillRoundRect(RX + 0, RY + 0, w, h, 8, 8);

				endX = w;

				// Framed icon at the right edge, vertically centered.
				if (expanded && icon != null) {
					// offset centers the icon box (icon plus 6) in the inner height and is also
					// the gap from the right edge, e.g. h 36 and a 16-pixel icon give offset 7 and
					// a 22-pixel box.
					int offset = (h - (icon.getHeight() + 6)) >> 1;
					RX = w + 2 - offset - (icon.getWidth() + 6);
					RY = offset + 2;
					h = icon.getHeight() + 6;
					w = icon.getWidth() + 6;
					// Items stop at the icon box.
					endX = RX;

					g.setColor(180, 180, 180);
					g.fillRoundRect(RX, RY, w, h, 8, 8);

					h -= 2;
					w -= 2;
					RX += 1;
					RY += 1;
					g.setColor(255, 255, 255);
					g.fillRoundRect(RX, RY, w, h, 8, 8);

					RX += 2;
					RY += 2;
					g.drawImage(icon, RX, RY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		int x = paddingX;

		if (header != null) {
			int x2 = SpriteSheets.getFrameWidth(header.kind);
			int x3;
			// Expanded rows pin the header near the top; other rows center it in the row height.
			if (expanded)
				x3 = 4; // Just under box border
			else
				x3 = (contentHeight - SpriteSheets.getFrameHeight(header.kind)) >> 1;

			SpriteSheets.drawFrame(g, header, x, x3);

			x += x2;
			x += spacing;
		}

		if (items == null)
			return;

		int y = 3;
		// Items sit one pixel lower in the two-line and large layouts.
		if (expanded || layoutMode == 2)
			y = 4;

		g.setColor(0, 0, 0);
		final int cnt = items.size();
		for (int i = 0; i < cnt; i++) {
			Object object = items.elementAt(i);
			final int width;
			final int height;

			if (object instanceof Image) {
				Image image = (Image) object;
				width = image.getWidth();
				g.drawImage(image, x, y + ((contentHeight - width) >> 1), Graphics.TOP | Graphics.LEFT);
			} else if (object instanceof Slot) {
				Slot slot = (Slot) object;
				width = SpriteSheets.getFrameWidth(slot.kind);
				height = SpriteSheets.getFrameHeight(slot.kind);
				// A frame that would cross endX minus the padding ends the line: an ellipsis is
				// drawn if it fits, and no later items are painted.
				if (endX - ((x + width) + paddingX) < 0) {
					if (x + TextRenderer.getCharsWidth(TextRenderer.ELLIPSIS, font) + paddingX <= endX)
						TextRenderer.drawText(TextRenderer.ELLIPSIS, null, g, x, y, -1, font);
					break;
				}
				// On the text line the frame is centered against the font height; otherwise
				// (focused, collapsed, not layout 1) it is centered on h starting from RY.
				if (expanded || !focused || layoutMode == 1) {
					int yPos = y;
					if (fontHeight > height)
						yPos += (fontHeight - height) >> 1;
					SpriteSheets.drawFrame(g, slot, x, yPos);
				} else {
					int yPos = RY + ((h - height) >> 1);
					SpriteSheets.drawFrame(g, slot, x, yPos);
				}
			} else if (object instanceof CharPair) {
				CharPair charPair = (CharPair) object;
				char[] a = charPair.firstChars;
				char[] b = charPair.secondChars;
				width = TextRenderer.getCharsWidth(a, font);
				int width2 = TextRenderer.getCharsWidth(b, font);
				if (focused) {
					// The blue stays set on g for every later item, since nothing sets the color
					// back.
					g.setColor(89, 148, 196);
				}
				TextRenderer.drawText(a, TextRenderer.ELLIPSIS, g, x, y, endX - x - width2, font);

				// The first part was clipped to leave room for the second. The second part follows
				// the first if the first fits, otherwise it is placed so it ends paddingX before
				// endX.
				if (width < endX - x - width2) {
					TextRenderer.drawText(b, null, g, x + width, y, -1, font);
				} else {
					TextRenderer.drawText(b, null, g, endX - width2 - paddingX, y, -1, font);
				}
			} else {
				char[] a = ((String) items.elementAt(i)).toCharArray();
				width = TextRenderer.getCharsWidth(a, font);
				if (focused) {
					if (layoutMode == 1) {
						g.setColor(89, 148, 196);
						TextRenderer.drawText(a, TextRenderer.ELLIPSIS, g, x, y, endX - x, font);
					} else if (expanded) {
						TextRenderer.drawText(a, TextRenderer.ELLIPSIS, g, x, y, endX - x, font);
					} else {
						int yPos = RY + ((h - TextRenderer.getFontHeight(font)) >> 1);
						TextRenderer.drawText(a, TextRenderer.ELLIPSIS, g, x, yPos, endX - x, font);
					}
				} else {
					if (expanded) {
						TextRenderer.drawText(a, TextRenderer.ELLIPSIS, g, x, y, endX - x, font);
					} else {
						TextRenderer.drawText(a, TextRenderer.ELLIPSIS, g, x, y + 1, endX - x, font);
					}
				}
			}

			// Every item advances x by its own width, with no gap between items.
			x += width;
		}

		if (!expanded)
			return;

		// The second line is drawn only when the row is both expanded and focused and subItems is
		// set.
		if (focused) {
			if (subItems == null)
				return;

			int fontHeight2 = TextRenderer.getFontHeight(bodyFont);
			// The second line sits one body line plus 8 pixels down; images are centered on this
			// y.
			y = fontHeight2 + 8;

			x = spacing;
			if (header != null)
				x += SpriteSheets.getFrameWidth(header.kind) + paddingX;

			final int cnt2 = subItems.size();
			for (int i = 0; i < cnt2; i++) {
				Object object = subItems.elementAt(i);

				if (object instanceof Image) {
					Image image = (Image) object;
					g.drawImage(image, x, y - (image.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
					x += image.getWidth();
				} else if (object instanceof Slot) {
					Slot slot = (Slot) object;
					int frameWidth = SpriteSheets.getFrameWidth(slot.kind);
					int frameHeight = SpriteSheets.getFrameHeight(slot.kind);
					if (endX - ((x + frameWidth) + paddingX) < 0) {
						if (x + TextRenderer.getCharsWidth(TextRenderer.ELLIPSIS, font) + paddingX <= endX)
							TextRenderer.drawText(TextRenderer.ELLIPSIS, null, g, x, y, -1, bodyFont);
						break;
					}
					int yPos = y;
					if (fontHeight2 > frameHeight)
						yPos += (fontHeight2 - frameHeight) >> 1;
					SpriteSheets.drawFrame(g, slot, x, yPos);
					// Only the first frame on the second line gets extra padding after it.
					x += frameWidth + ((i == 0) ? paddingX : 0);
				} else {
					char[] a = ((String) object).toCharArray();
					TextRenderer.drawText(a, TextRenderer.ELLIPSIS, g, x, y, endX - x, bodyFont);
					x += TextRenderer.getCharsWidth(a, bodyFont);
				}
			}
		}
	}

	public final void markDirty() {
	}

	public final UiComponent getParent() {
		return null;
	}

	public final String getTitle() {
		return null;
	}

	public final Vector getItems() {
		// Creates the body list on first request, so callers can add to it directly.
		if (items == null)
			items = new Vector();
		return items;
	}

	public final boolean isVisible() {
		return false;
	}

	public final boolean isSelected() {
		return true;
	}

	public final void setEnabled(boolean enabled) {
	}

	public final void refresh() {
	}

	public final void setParent(UiComponent component) {
	}

	public final void setTitle(String string) {
	}

	/**
	 * Replaces the body list with the given vector itself, so later changes to that vector show in
	 * the row.
	 */
	public final void addItems(Vector vector) {
		items = vector;
	}

	public final boolean confirm(boolean confirm, String heading) {
		return false;
	}

	/**
	 * Sets the second-line list, not the body list.
	 */
	public final void setItems(Vector vector) {
		subItems = vector;
	}

	public final void setSelected(boolean selected) {
	}

	public final boolean handlePointer(int x, int y, byte gesture) {
		if (enabled == false)
			return false;

		int maxWidth = getContentWidth();
		int maxHeight = getContentHeight();
		if (x >= 0 && x <= maxWidth && y >= 0 && y <= maxHeight) {

			// A press focuses the row; a release only reports the hit.
			if (gesture == 0)
				focused = true;

			return true;
		} else {
			return false;
		}
	}

}
