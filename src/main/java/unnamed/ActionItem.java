/*
 * Paints a list row whose first line is a sequence of images, sprite slots and strings, with a
 * parent component painted at its left; a selected, focused row adds a second line of leftItems
 * below it. Row height is one of three precomputed sizes, chosen by the selected and focused
 * flags, and paint uses it to centre the parent component vertically. Style 2 with focus adds
 * nested rounded frames and, for selected rows with an icon, an icon box at the right that clips
 * the text. Key input goes to the parent component, and a pointer press followed by a release ends
 * in the parent's onHide.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ActionItem extends Widget implements ChatView {

	/**
	 * Pixel unit for margins; each height below adds 4 * padding = 12 pixels to its text lines.
	 */
	private static int padding = 3;

	private static Integer normalFont
	= TextRenderer.FONT_SMALL_BOLD;
	private static Integer selectedFont
	= TextRenderer.FONT_SMALL;
	private static Integer focusedFont
	= TextRenderer.FONT_SMALL_BOLD;

	/**
	 * Height of a row that is selected but not focused: one line of the small font.
	 */
	private static int selectedHeight
	= 4 * padding
	+ TextRenderer.getFontHeight(selectedFont);
	/**
	 * A selected, focused row holds two lines (items, then leftItems), hence twice the font
	 * height.
	 */
	private static int focusedHeight
	= 4 * padding
	+ 2 * TextRenderer.getFontHeight(focusedFont);

	private int unselectedHeight = 4 * padding + TextRenderer.getFontHeight(normalFont);
	/**
	 * Parent component: painted at the row's left, asked about keys, and told of onHide.
	 */
	private UiComponent content = null;

	private Image icon = null;

	private int style;
	/**
	 * Second-line items (Image, Slot or String); they are drawn only on selected, focused rows.
	 */
	private Vector leftItems = null;
	/**
	 * First-line items: Image, Slot, or anything else cast to String. paint reads this list
	 * without a null check, so it must be set before painting.
	 */
	private Vector items = null;
	private boolean selected;

	public final void setFocused(boolean focused) {
		this.focused = focused;
	}

	public final boolean isFocused() {
		return focused;
	}

	/**
	 * True only when the parent is a checked TagItem; any other parent, or none, gives false.
	 */
	public final boolean isVisible() {
		if(content != null && content instanceof TagItem)
			return ((TagItem) content).isChecked();
		return false;
	}

	public final void refresh() {
		TagItem tag;
		if(content != null && content instanceof TagItem) {
			tag = (TagItem) content;
			tag.refresh();
		}
	}

	/**
	 * Links both ways: the row keeps the parent and registers itself as the parent's child.
	 */
	public final void setParent(UiComponent content) {
		this.content = content;

		if(content != null)
			content.addChild(this);
	}

	public final UiComponent getParent() {
		return content;
	}

	public final void setItems(Vector leftItems) {
		this.leftItems = leftItems;
	}    

	/**
	 * Replaces the first-line list rather than appending to it.
	 */
	public final void addItems(Vector items) {
		this.items = items;
	}

	public final Vector getItems() {
		return items;
	}

	public ActionItem(boolean select, int style) {
		this.selected = select;
		this.style = style;
	}

	public final void setIcon(Image icon) {
		this.icon = icon;
	}

	/**
	 * A disabled row, or one without a parent, takes no keys; otherwise the parent decides.
	 */
	public final boolean acceptsKey(int key) {
		if(!enabled)
			return false;
		if(content != null)
			return content.acceptsKey(key);
		return false;
	}

	/**
	 * Unselected items use unselectedHeight.
	 */
	public final int getContentHeight() {
		if(selected)
			if(focused)
				return focusedHeight;
			else
				return selectedHeight;
		else
			return unselectedHeight;
	}

	public final int getContentWidth() {
		// 6 pixels narrower than the preferred width, the same width that paint and handlePointer
		// use.
		return getPreferredWidth() - 6;
	}

	public final int getPreferredHeight(UiComponent parent) {
		return 0;
	}

	public final int getPreferredWidth(UiComponent parent) {
		return 0;
	}

	public final void paint(Graphics graphics) {
		int x = 0, y = 0, width = 0, height = 0, fontHeight = 0, right, size, i;
		// Text uses selectedFont on selected rows and normalFont otherwise; fontHeight follows the
		// same choice and is used to centre slots vertically.
		Integer font = selected ? selectedFont : normalFont;
		fontHeight = selected
				? TextRenderer.getFontHeight(selectedFont)
						: TextRenderer.getFontHeight(normalFont);
		height = getContentHeight();
		width = getPreferredWidth() - 6;
		// right edge up to which text and frames may be drawn
		right = width;

		Object item;

		// Three nested rounded rects, each 1 pixel further in and 2 pixels smaller: grey, white,
		// then pale blue. A 100x30 area ends with the blue fill at (2,2), sized 96x26.
		if(focused && style == 2) {

			graphics.setColor(0xb4b4b4);
			graphics.fillRoundRect(0, 0, width, height, 8, 8);
			height -= 2;
			width -= 2;
			graphics.setColor( 0xffffff);
			graphics.fillRoundRect(1, 1, width, height, 8, 8);
			height -= 2;
			width -= 2;
			graphics.setColor( 0xdeeaf3);
			graphics.fillRoundRect(2, 2, width, height, 8, 8);
			right = width;

			if(selected && icon != null) {

				// The icon box is the icon plus 6 pixels. y is half the leftover height, and the
				// box sits that same distance from the right edge. With height 26 and a 16-pixel
				// icon, y = (26-22)>>1 = 2.
				y = (height - (icon.getHeight() + 6)) >> 1;

				x = width + 2 - y - (icon.getWidth() + 6);
				// First-line text is clipped at the icon box's left edge.
				right = x;
				y += 2;
				height = icon.getHeight() + 6;
				width = icon.getWidth() + 6;

				graphics.setColor(0xb4b4b4);
				graphics.fillRoundRect(x, y, width, height, 8, 8);
				// The white inner box is 1 pixel in, and the icon sits 3 pixels in from the outer
				// corner.
				x++; y++;
				height -= 2;
				width -= 2;
				graphics.setColor( 0xffffff);
				graphics.fillRoundRect(x, y, width, height, 8, 8);
				x += 2; y += 2;
				graphics.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}

		x = padding;
		y = selected ? 4 : 2;

		if(content != null) {


			// Items start after the parent component's width plus a 10-pixel gap.
			x += content.getWidth() + 10;
			// The parent is shifted down by half the height difference to centre it; finally
			// undoes the shift even if paint throws.
			i = (getContentHeight() - content.getContentHeight()) / 2;
			graphics.translate(0, i);
			try { content.paint(graphics); }
			finally { graphics.translate(0, -i); }
		}

		graphics.setColor(0x0);

		for(i = 0, size = items.size();
		i < size; i++) {
			item = items.elementAt(i);
			if(item instanceof Image) {
				Image image = (Image) item;
				width = image.getWidth();
				graphics.drawImage(image, x,
						y + ((getContentHeight() - width) >> 1),
						Graphics.TOP | Graphics.LEFT);
			} else {
				if(!(item instanceof Slot)) {
					char[] value = ((String) items.elementAt(i)).toCharArray();
					width = TextRenderer.getCharsWidth(value, font);
					// Focused style 1 draws in blue with the row font, and that colour stays set
					// for later items. Other focused styles use focusedFont; unfocused rows use
					// selectedFont.
					if(focused) {
						if(style == 1) {
							graphics.setColor(0x5994c4);
							TextRenderer.drawText(value, TextRenderer.ELLIPSIS,
									graphics, x, y,
									right - x, font);
						} else
							TextRenderer.drawText(value, TextRenderer.ELLIPSIS,
									graphics, x, y,
									right - x, focusedFont);
					} else
						TextRenderer.drawText(value, TextRenderer.ELLIPSIS,
								graphics, x, y,
								right - x, selectedFont);
				} else {
					Slot slot = (Slot) item;
					width = SpriteSheets.getFrameWidth(slot.kind);
					height = SpriteSheets.getFrameHeight(slot.kind);

					// A slot that doesn't fit before right, with padding, ends the line. An
					// ellipsis is drawn if it fits, and no later items are drawn.
					if((right
							- (x + width + padding)) < 0) {
						if(x + TextRenderer.getCharsWidth(TextRenderer.ELLIPSIS, font)
								+ padding <= right) {
							TextRenderer.drawText(TextRenderer.ELLIPSIS, null, graphics,
									x, y, -1, font);
						}
						break;
					}

					// Slots shorter than the font are centred on the text line; taller ones keep
					// the line's top.
					SpriteSheets.drawFrame(graphics, slot, x,
							y + (fontHeight > height
							? (fontHeight - height) >> 1 : 0));
					// Only a slot in first position gets padding after it; continue skips the
					// shared x += width below.
					x += (width + (i == 0 ? padding : 0));
					continue;
				}
			}
			x += width;
		}

		// Unselected rows paint only the first line.
		if(!selected)
			return;

		if(focused && leftItems != null) {
			y = fontHeight + 8;
			x = padding;

			// The second line is indented past a leading slot so the texts line up. firstElement
			// throws on an empty list, so items must not be empty here.
			item = items.firstElement();
			if(item instanceof Slot)
				x += SpriteSheets.getFrameWidth(((Slot) item).kind)
						+ padding;

			for(i = 0, size = leftItems.size(); i < size; i++) {
				item = leftItems.elementAt(i);

				if(item instanceof Image) {
					Image image = (Image) item;
					// Here images are centred on y, the second line's baseline offset.
					graphics.drawImage(image, x, y - (image.getHeight() >> 1),
							Graphics.TOP | Graphics.LEFT);
					x += image.getWidth();
				} else if(item instanceof Slot) {
					Slot slot = (Slot) item;
					width = SpriteSheets.getFrameWidth(slot.kind);
					height = SpriteSheets.getFrameHeight(slot.kind);

					// Same fit rule as the first line: an ellipsis if there is room, then stop.
					if((right
							- (x + width + padding)) < 0) {
						if(x + TextRenderer.getCharsWidth(TextRenderer.ELLIPSIS, font)
								+ padding <= right) {
							TextRenderer.drawText(TextRenderer.ELLIPSIS, null, graphics,
									x, y, -1, font);
						}
						break;
					}

					SpriteSheets.drawFrame(graphics, slot, x,
							y + (fontHeight > height
							? (fontHeight - height) >> 1 : 0));
					x += (width + (i == 0 ? padding : 0));
				} else {
					char[] value = ((String) item).toCharArray();
					TextRenderer.drawText(value, TextRenderer.ELLIPSIS, graphics, x, y,
							right - x, font);
					x += TextRenderer.getCharsWidth(value, font);
				}
			}
		}
	}

	public final boolean confirm(boolean system, String message) {

		return false;
	}

	public final String getTitle() {
		return null;
	}

	public final void setTitle(String title) {
	}

	public final void setEnabled(boolean enabled) {
	}

	public final void setSelected(boolean selected) {
	}

	public final boolean isSelected() {
		return true;
	}

	public final void markDirty() {
	}

	public final void setFrame(Slot frame) {
	}

	/**
	 * Coordinates are row-relative. Points outside the content width and height are not consumed,
	 * and any event code inside the row is reported as handled.
	 */
	public final boolean handlePointer(int x, int y, byte event) {
		if(!enabled)
			return false;
		if(x < 0 || x > getPreferredWidth() - 6 || y < 0  || y > getContentHeight()) {
			return false;
		}

		// 0: pressed, 1: released
		if(event == 0) {
			focused = true;
		} else if(event == 1 && focused) {
			// A release counts only after a press has set focus.
			onHide();
		}
		return true;
	}

	public final void onHide() {
		if(content != null)
			content.onHide();
	}

}
