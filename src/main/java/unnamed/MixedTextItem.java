/*
 * A label built from a sequence of text runs (char arrays) and images, reacting only to the FIRE
 * game action. Text runs are word-wrapped to the preferred width and drawn line by line down the
 * item, and images are drawn at a running x position. The content height is measured once from the
 * first run's wrapped lines and cached.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MixedTextItem extends LabelBox
{
    public final void setFocused(final boolean focused) {
        this.focused = focused;
    }
    
    /**
     * Accepts only the FIRE game action, and only while the item is enabled and focused; every
     * other key or state returns false.
     */
    public final boolean acceptsKey(final int keyCode) {
        if (this.enabled && this.focused) {
            final int gameAction;
            if ((gameAction = this.getGameAction(keyCode)) != Canvas.FIRE) {
                return false;
            }
            return true;
        }
        return false;
    }
    
    protected final void paintContent(final Graphics graphics) {
        final int preferredWidth = this.getPreferredWidth();
        this.getFixedHeight();
        final int fontHeight = TextRenderer.getFontHeight(font);
        int x = 0;
        int y = 0;
        if (this.focused) {
            graphics.setColor(textColor.red, textColor.green, textColor.blue);
        }
        graphics.setColor(textColor.red, textColor.green, textColor.blue);
        char[] text = null;
        for (int size = items.size(), i = 0; i < size; ++i) {
            final Object element;
            // Any element that is not an Image is cast to char[]; an element of any other type
            // throws ClassCastException.
            if (!((element = items.elementAt(i)) instanceof Image)) {
                final Vector wrapText;
                // Each wrapped line is a two-int range into the run, and every line starts at x 0
                // with y moving down by one font height.
                for (int size2 = (wrapText = TextRenderer.wrapText(text = (char[])element, preferredWidth, font)).size(), j = 0; j < size2; ++j) {
                    final int[] line = (int[])wrapText.elementAt(j);
                    TextRenderer.drawFittedText(text, line[0], line[1], null, graphics, 0, y, -1, font);
                    y += fontHeight;
                }
                // x advances by the width of the whole text.
                x += TextRenderer.getCharsWidth(text, font);
            }
            else {
                final Image image;
                // Anchor 20 is TOP | LEFT, so x and y give the image's top-left corner.
                graphics.drawImage(image = (Image)element, x, y, 20);
                x += image.getWidth();
            }
        }
    }
    
    public final int getContentWidth() {
        return this.getPreferredWidth();
    }
    
    public final int getContentHeight() {
        // Only the first item is measured, and it must be a char[]. Example: three wrapped lines
        // at font height 12 give 36. A result of 0 fails the cache test, so an empty first run is
        // wrapped again on every call.
        if (this.cachedHeight > 0) {
            return this.cachedHeight;
        }
        final Vector wrapText = TextRenderer.wrapText((char[])items.firstElement(), this.getPreferredWidth(), font);
        this.cachedHeight = wrapText.size() * TextRenderer.getFontHeight(font);
        return this.cachedHeight;
    }
    
    public final void onHide() {
    }
}
