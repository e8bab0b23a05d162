package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MixedTextItem extends LabelBox
{
    public final void setFocused(final boolean focused) {
        this.focused = focused;
    }
    
    /**
     * Consumes only game action 8, and only while the item is both enabled and focused.
     */
    public final boolean acceptsKey(final int keyCode) {
        if (this.enabled && this.focused) {
            final int gameAction;
            if ((gameAction = this.getGameAction(keyCode)) != 8) {
                return false;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Text pieces are wrapped to the preferred width, and each wrapped line moves y down one font
     * height. Images advance x instead. Anchor 20 is TOP|LEFT.
     */
    protected final void paintContent(final Graphics graphics) {
        final int preferredWidth = this.getPreferredWidth();
        this.getFixedHeight();
        final int fontHeight = TextRenderer.getFontHeight(null);
        int x = 0;
        int y = 0;
        if (this.focused) {
            graphics.setColor(((Color)null).red, ((Color)null).green, ((Color)null).blue);
        }
        graphics.setColor(((Color)null).red, ((Color)null).green, ((Color)null).blue);
        char[] text = null;
        for (int size = ((Vector)null).size(), i = 0; i < size; ++i) {
            final Object element;
            if (!((element = ((Vector)null).elementAt(i)) instanceof Image)) {
                final Vector wrapText;
                for (int size2 = (wrapText = TextRenderer.wrapText((char[])element, preferredWidth, null)).size(), j = 0; j < size2; ++j) {
                    TextRenderer.drawText(text = (char[])wrapText.elementAt(j), null, graphics, 0, y, -1, null);
                    y += fontHeight;
                }
                // x advances by the width of the last wrapped line only.
                x += TextRenderer.getCharsWidth(text, null);
            }
            else {
                final Image image;
                graphics.drawImage(image = (Image)element, x, y, 20);
                x += image.getWidth();
            }
        }
    }
    
    public final int getContentWidth() {
        return this.getPreferredWidth();
    }
    
    /**
     * The height is cached once positive. It is the wrapped line count of the first element times
     * the font height, e.g. 3 lines × 12 = 36.
     */
    public final int getContentHeight() {
        if (this.cachedHeight > 0) {
            return this.cachedHeight;
        }
        final Vector wrapText = TextRenderer.wrapText(((String)((Vector)null).firstElement()).toCharArray(), this.getPreferredWidth(), null);
        this.cachedHeight = wrapText.size() * TextRenderer.getFontHeight(null);
        return this.cachedHeight;
    }
    
    public final void onHide() {
    }
}
