/*
 * Draws one list row from two vectors: fields for the first line and extraFields for a second line
 * that appears only when the row is expanded. paint lays down a background and a bottom divider, a
 * leading image or sprite frame, a right-aligned title, and then the remaining text, images and
 * frames from left to right. An optional content item is painted 3 pixels lower and receives key,
 * visibility and hide handling. Several ChatView methods are no-ops here.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RowItem extends Widget implements ChatView
{
    /**
     * Gap in pixels between row elements and at the row edges; set to 3 in the static block.
     */
    private static int padding;
    private static Integer collapsedFont;
    private static Integer expandedFont;
    private static Integer rowFont;
    /**
     * Set in the constructor to four paddings plus two lines of rowFont; getContentHeight uses the
     * larger of this and the icon height.
     */
    private int minHeight;
    private Image icon;
    private Image focusImage;
    /**
     * When set, key handling and visibility come from this item, and the leading image or frame is
     * measured but not drawn.
     */
    private UiComponent contentItem;
    /**
     * paint switches the text colour of focused rows when this equals 1.
     */
    private int mode;
    // Second line: [0] icon, [1] right-aligned text, [2..] text parts.
    private Vector extraFields;
    // First line: [0] "1" when highlighted, [1] leading icon, [2] right-aligned text, [3..] content parts.
    private Vector fields;
    /**
     * Chooses between the two fonts and whether the second line is painted.
     */
    private boolean expanded;

    public final void setFocused(final boolean focused) {
        this.focused = focused;
    }

    /**
     * True only when the content item is a TagItem that is checked; any other content, or none,
     * gives false.
     */
    public final boolean isVisible() {
        if (this.contentItem != null && this.contentItem instanceof TagItem) {
            return ((TagItem)this.contentItem).isChecked();
        }
        return false;
    }

    public final void refresh() {
        if (this.contentItem != null && this.contentItem instanceof TagItem) {
            ((TagItem)this.contentItem).refresh();
        }
    }

    /**
     * Stores the item and registers this row as its child; null only clears the link.
     */
    public final void setParent(final UiComponent contentItem) {
        if ((this.contentItem = contentItem) != null) {
            contentItem.addChild(this);
        }
    }

    public final UiComponent getParent() {
        return this.contentItem;
    }

    public final void setItems(final Vector extraFields) {
        this.extraFields = extraFields;
    }

    public final void addItems(final Vector fields) {
        this.fields = fields;
    }

    public final Vector getItems() {
        return this.fields;
    }

    public final void setIcon(final Image image) {
    }

    public final boolean acceptsKey(final int keyCode) {
        if (!this.enabled) {
            return false;
        }
        if (this.contentItem != null) {
            return this.contentItem.acceptsKey(keyCode);
        }
        return false;
    }

    /**
     * The row is never shorter than the icon, so the icon must be non-null. Example: padding 3 and
     * font height 13 give a minHeight of 38; a 48-pixel icon raises the height to 48.
     */
    public final int getContentHeight() {
        if (this.minHeight < this.icon.getHeight()) {
            return this.icon.getHeight();
        }
        return this.minHeight;
    }

    public final int getContentWidth() {
        // Leaves 7 pixels unused at the right of the preferred width.
        return this.getPreferredWidth() - 7;
    }

    public final int getPreferredHeight(final UiComponent uiComponent) {
        return 0;
    }

    public final int getPreferredWidth(final UiComponent uiComponent) {
        return 0;
    }

    public final void paint(final Graphics graphics) {
        final Integer font = this.expanded ? RowItem.expandedFont : RowItem.collapsedFont;
        final int fontHeight = this.expanded ? TextRenderer.getFontHeight(RowItem.expandedFont) : TextRenderer.getFontHeight(RowItem.collapsedFont);
        final int contentHeight = this.getContentHeight();
        final int contentWidth = this.getContentWidth();
        Image image = null;
        // fields[0] equal to "1" as text marks the row highlighted; fields must hold at least
        // three elements, with a String at index 2.
        final boolean flagged = String.valueOf(this.fields.firstElement()).equals("1");
        // Unfocused highlighted rows get a fill and the icon as a strip; focused rows get a
        // different fill and the focus image; unfocused plain rows get neither.
        if (!this.focused) {
            if (flagged) {
                image = this.icon;
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, contentWidth, contentHeight);
            }
        }
        else {
            graphics.setColor(14151927);
            graphics.fillRect(0, 0, contentWidth, contentHeight);
            image = this.focusImage;
        }
        if (image != null) {
            int imageY;
            // Bottom-aligns the strip image, clamped to 0 when the image is taller than the row.
            if (contentHeight - image.getHeight() < 0) {
                imageY = 0;
            }
            else {
                imageY = contentHeight - image.getHeight();
            }
            // Draws the image once per pixel column, so a 1-pixel-wide image forms a continuous
            // band across the row.
            for (int x = 0; x < contentWidth; ++x) {
                graphics.drawImage(image, x, imageY, 20);
            }
        }
        graphics.setColor(14540253);
        // Divider on the last pixel row of the content.
        graphics.drawLine(0, contentHeight - 1, contentWidth, contentHeight - 1);
        final int left = RowItem.padding;
        graphics.setColor(0);
        int leadWidth = 0;
        // The lead is an Image, a Slot sprite frame, or anything else, which reserves no width.
        final Object lead = this.fields.elementAt(1);
        if (lead instanceof Image) {
            final Image leadImage = (Image)lead;
            final int width = leadImage.getWidth();
            if (this.contentItem == null) {
                final int height = leadImage.getHeight();
                // Centres the image in the upper half of the icon height: with icon height 40 and
                // image height 12, (20 − 12) / 2 = 4.
                final int imageTop = (this.icon.getHeight() / 2 - height) / 2;
                if (this.contentItem == null) {
                    graphics.drawImage(leadImage, left - 3, imageTop, 20);
                }
            }
            // The width is reserved even when the image is not drawn because a content item is
            // present, so text keeps the same indent.
            leadWidth = width + RowItem.padding;
        }
        else if (lead instanceof Slot) {
            final Slot slot = (Slot)lead;
            final int frameWidth = SpriteSheets.getFrameWidth(slot.kind);
            if (this.contentItem == null) {
                final int frameHeight = SpriteSheets.getFrameHeight(slot.kind);
                SpriteSheets.drawFrame(graphics, slot, left, (this.icon.getHeight() / 2 - frameHeight) / 2);
            }
            leadWidth = frameWidth + RowItem.padding;
        }
        int textX = left + leadWidth;
        final char[] title = ((String)this.fields.elementAt(2)).toCharArray();
        final int titleWidth = TextRenderer.getCharsWidth(title, RowItem.expandedFont);
        // Right limit for the text parts. Example: contentWidth 200, title width 40 and textX 22
        // (padding 3 plus a 16-pixel lead and padding) give 200 − (40 + 22 + 3) = 135, while the
        // title starts at 200 − 43 = 157.
        final int textLimit = contentWidth - (titleWidth + textX + RowItem.padding);
        // Right-aligned title at y 4, drawn with no width limit.
        TextRenderer.drawText(title, TextRenderer.ELLIPSIS, graphics, contentWidth - (titleWidth + RowItem.padding), 4, -1, font);
        for (int size = this.fields.size(), j = 3; j < size; ++j) {
            final Object element = this.fields.elementAt(j);
            if (element instanceof Image) {
                final Image partImage = (Image)element;
                final int width = partImage.getWidth();
                graphics.drawImage(partImage, textX, 4 + (contentHeight - width >> 1), 20);
                textX += width;
            }
            else if (element instanceof Slot) {
                final Slot slot = (Slot)element;
                final int frameWidth = SpriteSheets.getFrameWidth(slot.kind);
                final int frameHeight = SpriteSheets.getFrameHeight(slot.kind);
                // When the frame would cross textLimit, an ellipsis is drawn if it fits and the
                // loop stops, so every later part is dropped.
                if (textLimit - (textX + frameWidth + RowItem.padding) < 0) {
                    if (textX + TextRenderer.getCharsWidth(TextRenderer.ELLIPSIS, font) + RowItem.padding <= textLimit) {
                        TextRenderer.drawText(TextRenderer.ELLIPSIS, null, graphics, textX, 1, -1, font);
                    }
                    break;
                }
                SpriteSheets.drawFrame(graphics, slot, textX, 1 + ((fontHeight > frameHeight) ? (fontHeight - frameHeight >> 1) : 0));
                textX += frameWidth;
            }
            else {
                final char[] chars = ((String)this.fields.elementAt(j)).toCharArray();
                final int charsWidth = TextRenderer.getCharsWidth(chars, font);
                // The colour set here stays in effect for all later parts.
                if (this.focused && this.mode == 1) {
                    graphics.setColor(5870788);
                }
                // Each text part is cut with an ellipsis at textLimit − padding, yet textX still
                // advances by the part's full width.
                TextRenderer.drawText(chars, TextRenderer.ELLIPSIS, graphics, textX, 4, textLimit - RowItem.padding, font);
                textX += charsWidth;
            }
        }
        if (this.contentItem != null) {
            // Shifts the origin 3 pixels down for the content item; the finally block restores it
            // even if painting throws.
            graphics.translate(0, 3);
            try {
                this.contentItem.paint(graphics);
            }
            finally {
                graphics.translate(0, -3);
            }
        }
        if (!this.expanded) {
            return;
        }
        if (this.extraFields == null) {
            return;
        }
        // Example: font height 12 gives lineBase 26 and iconCenter 26, so second-line text is
        // drawn at y 26 − 6 = 20.
        final int lineBase = 4 + (fontHeight + 10);
        final int iconCenter = fontHeight + 14;
        final int extraLeft = RowItem.padding;
        // extraFields[0] must be an Image and every later element a String.
        final Image extraIcon = (Image)this.extraFields.firstElement();
        graphics.drawImage(extraIcon, extraLeft - 1, iconCenter - (extraIcon.getHeight() >> 1), 20);
        // Second-line text uses the same leadWidth indent as the first line.
        int extraX = extraLeft + leadWidth;
        final char[] extraTitle = ((String)this.extraFields.elementAt(1)).toCharArray();
        final int extraTitleWidth = TextRenderer.getCharsWidth(extraTitle, RowItem.expandedFont);
        final int extraLimit = contentWidth - (extraTitleWidth + extraX - RowItem.padding);
        TextRenderer.drawText(extraTitle, TextRenderer.ELLIPSIS, graphics, contentWidth - (extraTitleWidth + RowItem.padding), lineBase - (fontHeight >> 1), extraLimit - extraX, font);
        for (int size = this.extraFields.size(), k = 2; k < size; ++k) {
            final char[] chars = ((String)this.extraFields.elementAt(k)).toCharArray();
            TextRenderer.drawText(chars, TextRenderer.ELLIPSIS, graphics, extraX, lineBase - (fontHeight >> 1), extraLimit - extraX, font);
            extraX += TextRenderer.getCharsWidth(chars, font);
        }
    }

    public final boolean confirm(final boolean flag, final String s) {
        return false;
    }

    public final String getTitle() {
        return null;
    }

    public final void setTitle(final String s) {
    }

    public final void setEnabled(final boolean enabled) {
    }

    public final void setSelected(final boolean selected) {
    }

    public final boolean isSelected() {
        return true;
    }

    public final void markDirty() {
    }

    public final void setFrame(final Slot slot) {
    }

    /**
     * For a point inside the content box, action 0 focuses the row and action 1 on a focused row
     * forwards onHide to the content item. Any point inside returns true, even for other actions,
     * and points outside return false.
     */
    public final boolean handlePointer(final int x, final int y, final byte action) {
        if (!this.enabled) {
            return false;
        }
        if (x >= 0 && x <= this.getContentWidth() && y >= 0 && y <= this.getContentHeight()) {
            if (action == 0) {
                this.focused = true;
            }
            else if (action == 1 && this.focused) {
                this.onHide();
            }
            return true;
        }
        return false;
    }

    public final void onHide() {
        if (this.contentItem != null) {
            this.contentItem.onHide();
        }
    }

    static {
        RowItem.padding = 3;
        RowItem.collapsedFont = TextRenderer.FONT_SMALL_BOLD;
        RowItem.expandedFont = TextRenderer.FONT_SMALL;
        RowItem.rowFont = TextRenderer.FONT_SMALL_BOLD;
        TextRenderer.getFontHeight(RowItem.collapsedFont);
        TextRenderer.getFontHeight(RowItem.expandedFont);
    }

    /**
     * Starts expanded, with mode 2 and no content item or field vectors; addItems must supply
     * fields before paint is called.
     */
    public RowItem(final boolean flag, final int mode, final Image icon, final Image focusImage) {
        this.focusImage = null;
        this.contentItem = null;
        this.extraFields = null;
        this.fields = null;
        this.expanded = false;
        this.expanded = true;
        this.mode = 2;
        this.icon = icon;
        this.focusImage = focusImage;
        this.minHeight = RowItem.padding * 4 + 2 * TextRenderer.getFontHeight(RowItem.rowFont);
    }
}
