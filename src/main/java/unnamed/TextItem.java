/*
 * Draws one line of text aligned within its preferred width by weight: 0 centres, 1 aligns left, 2
 * aligns right. The width comes from a fixed value, the parent's layout or the component's own
 * width, and getContentWidth caches the right edge of the aligned text. paint chooses the colour
 * from focus, an optional custom colour and the highlighted flag. handleTouch reports the item's
 * area when its layout flag is set, or on every call while the shared alwaysLayout switch is on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextItem extends Widget {
    private char[] text;
    private boolean wrapped = false;
    /**
     * -1 until getContentWidth runs; once set, paint cuts the text with an ellipsis at this width.
     */
    private int cachedWidth = -1;
    private int lineHeight = 0;
    /**
     * -1 means no fixed width; the constructor and markDirty both leave it at -1.
     */
    private int fixedWidth;
    private Integer font;
    /**
     * -1 keeps the colour chosen from focus.
     */
    private int customColor;
    private boolean highlighted;
    /**
     * Set by setFocused and markDirty, and cleared by handleTouch.
     */
    private boolean layoutDirty;
    // When set, handleTouch reports the area even if the layout has not changed.
    public static boolean alwaysLayout = false;

    public final void setFocused(final boolean focused) {
        this.focused = focused;
        this.layoutDirty = true;
    }

    public TextItem(final String text, final int weight, final int width, final Integer font, final boolean flag) {
        this.layoutDirty = false;
        this.fixedWidth = 70;
        this.font = TextRenderer.FONT_MEDIUM;
        this.customColor = -1;
        if (text != null) {
            this.text = text.toCharArray();
        }
        this.weight = weight;
        this.fixedWidth = -1;
        this.font = font;
        // Line height is fixed here from the chosen font and is the whole content height.
        this.lineHeight = TextRenderer.getFontHeight(this.font);
        this.highlighted = false;
    }

    public final int getPreferredWidth() {
        // Width comes from a fixed width first, then the parent's layout, then the component's own
        // width.
        if (this.fixedWidth > -1) {
            return this.fixedWidth;
        }
        if (this.parent != null) {
            return this.parent.getPreferredWidth(this);
        }
        return this.getWidth();
    }

    public final int getContentWidth() {
        // Computed once and cached. Example: preferred width 100 and text width 40 give 30 + 40 =
        // 70 for weight 0, 40 for weight 1 and 100 for weight 2; any other weight gives the text
        // width alone. A fixed width replaces the result.
        if (this.cachedWidth > -1) {
            return this.cachedWidth;
        }
        int cachedWidth = 0;
        final int preferredWidth = this.getPreferredWidth();
        final int charsWidth = TextRenderer.getCharsWidth(this.text, this.font);
        if (this.weight == 0) {
            cachedWidth = preferredWidth - charsWidth >> 1;
        }
        if (this.weight == 1) {
            cachedWidth = 0;
        }
        if (this.weight == 2) {
            cachedWidth = preferredWidth - charsWidth;
        }
        this.cachedWidth = cachedWidth + charsWidth;
        if (this.fixedWidth > -1) {
            this.cachedWidth = this.fixedWidth;
        }
        return this.cachedWidth;
    }

    public final int getContentHeight() {
        return this.lineHeight;
    }

    public final int getPreferredWidth(final UiComponent uiComponent) {
        return 0;
    }

    public final int getPreferredHeight(final UiComponent uiComponent) {
        return 0;
    }

    public final boolean acceptsKey(final int keyCode) {
        return false;
    }

    public final void paint(final Graphics graphics) {
        int x = 0;
        if (!this.focused) {
            graphics.setColor(0, 0, 0);
        }
        else {
            graphics.setColor(5870788);
        }
        // A custom colour overrides the focus colour, and the highlighted flag overrides both
        // below.
        if (this.customColor != -1) {
            graphics.setColor(this.customColor);
        }
        if (this.weight == 0) {
            x = this.getPreferredWidth() - TextRenderer.getCharsWidth(this.text, this.font) >> 1;
        }
        else if (this.weight == 1) {
            x = 0;
        }
        else if (this.weight == 2) {
            x = this.getPreferredWidth() - TextRenderer.getCharsWidth(this.text, this.font);
        }
        if (this.highlighted) {
            graphics.setColor(5870788);
            // A focused highlighted item is drawn in the bold underlined font and returns early.
            if (this.focused) {
                TextRenderer.drawText(this.text, null, graphics, x, 0, -1, TextRenderer.FONT_MEDIUM_BOLD_UNDERLINED);
                return;
            }
            TextRenderer.drawText(this.text, null, graphics, x, 0, -1, this.font);
        }
        else if (this.cachedWidth > -1) {
            TextRenderer.drawText(this.text, TextRenderer.ELLIPSIS, graphics, x, 0, this.cachedWidth, 25, this.font);
        }
        else {
            TextRenderer.drawText(this.text, null, graphics, x, 0, -1, this.font);
        }
    }

    public final boolean handleTouch(final Rect rect, final int x, final int y) {
        // Unless alwaysLayout is on, the area is reported only once per focus change or markDirty.
        if (!TextItem.alwaysLayout) {
            if (!this.layoutDirty) {
                return false;
            }
            this.layoutDirty = false;
        }
        final int preferredWidth = this.getPreferredWidth();
        int offset = 0;
        if (this.weight == 0) {
            offset = (this.getPreferredWidth() - preferredWidth) / 2;
        }
        if (this.weight == 1) {
            offset = 0;
        }
        if (this.weight == 2) {
            offset = this.getPreferredWidth() - preferredWidth;
        }
        // Adds the item's box at its preferred width and fixed height to rect, shifted by the
        // weight offset.
        rect.union(offset + x, y, preferredWidth, this.getFixedHeight());
        return true;
    }

    public final void markDirty() {
        // Drops any fixed width, so the width is again taken from the parent or the component, and
        // flags the layout for the next handleTouch.
        this.fixedWidth = -1;
        this.layoutDirty = true;
    }

    public final void onHide() {
    }
}
