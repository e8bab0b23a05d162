/*
 * Paints a checkable tag as a rounded rectangle holding a check image followed by word-wrapped
 * text. getContentHeight wraps the text to the width left after the image and gaps, then caches
 * both the height and the line ranges. paint calls it first and then draws from those ranges.
 * markDirty resets the width to three quarters of the canvas and forces the next measurement to
 * wrap again. handleTouch reports the tag's area once for each time the inherited dirty flag is
 * set.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TagItem extends SelectableItem {
    private char[] text;
    private Integer font;
    /**
     * paint fills with this colour while the tag is focused, and with highlightColor otherwise.
     */
    public int normalColor;
    public int highlightColor;
    /**
     * Width of the rounded box and the basis for wrapping.
     */
    private int maxWidth;
    private int width;
    /**
     * -1 until first measured.
     */
    private int cachedHeight;
    /**
     * Two-int ranges into text, one per wrapped line, filled by getContentHeight.
     */
    private Vector lines;
    /**
     * Pixels between the box edge and the image; textGap is the space after the image.
     */
    public static int iconGap;
    public static int textGap;
    /**
     * Set by markDirty and cleared by the next measurement.
     */
    private boolean layoutDirty;

    /**
     * Custom images replace the shared checked and unchecked images; a null text leaves text
     * unset.
     */
    public TagItem(final String text, final int weight, final int maxWidth, final Image normalImage, final Image focusedImage, final Integer font) {
        this.font = TextRenderer.FONT_MEDIUM;
        this.cachedHeight = -1;
        this.layoutDirty = false;
        if (text != null) {
            this.text = text.toCharArray();
        }
        this.maxWidth = maxWidth;
        this.weight = weight;
        this.normalImage = normalImage;
        this.focusedImage = focusedImage;
        this.font = font;
        this.initColors();
    }

    public TagItem(final String text, final int weight, final int width, final Integer font) {
        this.font = TextRenderer.FONT_MEDIUM;
        this.cachedHeight = -1;
        this.layoutDirty = false;
        if (text != null) {
            this.text = text.toCharArray();
        }
        this.width = width;
        this.maxWidth = width;
        this.weight = weight;
        this.normalImage = null;
        this.focusedImage = null;
        this.font = font;
        this.initColors();
    }

    private void initColors() {
        this.normalColor = 12244462;
        this.highlightColor = 14412023;
    }

    public final void setNeedsLayout(final boolean toggleable) {
        this.toggleable = true;
    }

    /**
     * Does nothing while the tag is disabled.
     */
    public final void refresh() {
        if (!this.enabled) {
            return;
        }
        this.onHide();
    }

    public final int getPreferredHeight(final UiComponent uiComponent) {
        return super.getPreferredHeight(uiComponent);
    }

    public final boolean acceptsKey(final int keyCode) {
        if (!this.enabled) {
            return false;
        }
        return super.acceptsKey(keyCode);
    }

    public final int getContentHeight() {
        // Recomputes when nothing is cached yet or the layout is marked dirty.
        if (this.cachedHeight > 0 && !this.layoutDirty) {
            return this.cachedHeight;
        }
        // Layout is measured against normalImage, or against the shared checked image when none
        // was given.
        final Image image = (this.normalImage == null) ? SelectableItem.checkedImage : this.normalImage;
        final int maxWidth;
        // Example: maxWidth 150, a 16-pixel image and gaps 2 and 4 wrap the text at 128 pixels.
        final int textWidth = (maxWidth = this.maxWidth) - image.getWidth() - TagItem.iconGap - TagItem.textGap;
        this.layoutDirty = false;
        final int fontHeight = TextRenderer.getFontHeight(this.font);
        final int height = image.getHeight();
        this.lines = TextRenderer.wrapText(this.text, textWidth, maxWidth, this.font);
        // No lines gives the image height; one line gives the taller of font and image plus 2; n
        // lines give 1 + (fontHeight + 1) × n, so three lines at font height 14 give 46.
        if (this.lines.size() == 0) {
            this.cachedHeight = height;
        }
        else if (this.lines.size() == 1) {
            if (fontHeight > height) {
                this.cachedHeight = fontHeight + 2;
            }
            else {
                this.cachedHeight = height + 2;
            }
        }
        else {
            this.cachedHeight = 1 + (fontHeight + 1) * this.lines.size();
        }
        return this.cachedHeight;
    }

    public final int getContentWidth() {
        return this.maxWidth;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void paint(final Graphics graphics) {
        int imageY = 0;
        int textY = 1;
        final int maxWidth = this.maxWidth;
        final int contentHeight = this.getContentHeight();
        Image image;
        if (this.checked) {
            image = ((this.normalImage == null) ? SelectableItem.checkedImage : this.normalImage);
        }
        else {
            image = ((this.focusedImage == null) ? SelectableItem.uncheckedImage : this.focusedImage);
        }
        int fixedOffset = 0;
        // Weight 2 right-aligns with a 20-pixel margin and weight 0 centres; other weights start
        // at 0. Example: preferred width 240 and maxWidth 180 give 40 for weight 2 and 30 for
        // weight 0. A fixedOffset other than -1 replaces either result.
        if (this.weight == 2) {
            fixedOffset = this.getPreferredWidth() - maxWidth - 20;
        }
        else if (this.weight == 0) {
            fixedOffset = this.getPreferredWidth() - maxWidth >> 1;
        }
        if (this.fixedOffset != -1) {
            fixedOffset = this.fixedOffset;
        }
        final int fontHeight = TextRenderer.getFontHeight(this.font);
        final int height = image.getHeight();
        final int width = image.getWidth();
        // The box and the image offset are applied only when there is at least one line; a
        // disabled tag gets a separate fill colour.
        if (this.lines.size() > 0) {
            if (!this.enabled) {
                graphics.setColor(13421772);
            }
            else if (this.focused) {
                graphics.setColor(this.normalColor);
            }
            else {
                graphics.setColor(this.highlightColor);
            }
            graphics.fillRoundRect(fixedOffset, imageY, maxWidth, contentHeight, 5, 5);
            if (height > fontHeight) {
                imageY = 1;
            }
            else {
                imageY = (fontHeight - height >> 1) + 1;
            }
            if (this.lines.size() == 1) {
                // Centres a single line: contentHeight 18 and font height 16 give y 1.
                textY = contentHeight - fontHeight >> 1;
            }
        }
        graphics.drawImage(image, fixedOffset + TagItem.iconGap, imageY, 20);
        graphics.setColor(0);
        int lineY = textY;
        for (int size = this.lines.size(), i = 0; i < size; ++i) {
            int lineX;
            // Only the first line is indented past the image; later lines start at the image's x,
            // beneath it.
            if (i == 0) {
                lineX = fixedOffset + TagItem.iconGap + width + TagItem.textGap;
            }
            else {
                lineX = fixedOffset + TagItem.iconGap;
            }
            final int[] range = (int[])this.lines.elementAt(i);
            TextRenderer.drawTextRange(this.text, range[0], range[1], null, graphics, lineX, lineY, maxWidth, this.font);
            lineY += fontHeight + 1;
        }
    }

    public final boolean handleTouch(final Rect rect, final int x, final int y) {
        // Reports the area only once per dirty flag and clears it, using the same weight offsets
        // as paint.
        if (!this.dirty) {
            return false;
        }
        this.dirty = false;
        final int maxWidth = this.maxWidth;
        int offset = 0;
        if (this.weight == 2) {
            offset = this.getPreferredWidth() - maxWidth - 20;
        }
        else if (this.weight == 0) {
            offset = (this.getPreferredWidth() - maxWidth) / 2;
        }
        rect.union(x + offset, y, maxWidth, this.getContentHeight());
        return true;
    }

    /**
     * Makes the next getContentHeight wrap again at three quarters of the canvas width.
     */
    public final void markDirty() {
        this.layoutDirty = true;
        this.maxWidth = AppState.canvas.getThreeQuarterWidth();
    }

    static {
        TagItem.iconGap = 2;
        TagItem.textGap = 4;
    }
}
