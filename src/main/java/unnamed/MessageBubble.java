/*
 * Wraps a mixed list of images, sprite slots and strings into rows no wider than the content
 * width, then paints them inside a grey-outlined rounded box, optionally under a coloured header
 * band. getContentHeight builds the rows and caches them with the resulting height, and paint
 * draws from those rows, so a height query has to come before the first paint; paint makes that
 * query itself only when a background colour is set. markDirty puts the items saved after the last
 * layout back, so the next height query wraps them again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBubble extends Widget
{
    // Image, Slot or String elements still to be laid out
    private Vector items;
    /**
     * Per-side inset: the wrap width subtracts (padding + 2) twice, and the bubble outline is
     * padding pixels narrower than the content width.
     */
    private int padding = 4;
    private Color textColor;
    private Color backgroundColor;
    private Color highlightColor;
    private Color borderColor;
    /**
     * Image, Slot or String elements drawn left to right in the header band; null means no band
     * and no header height in getContentHeight.
     */
    private Vector headerItems;
    /**
     * Status text drawn right-aligned in the header band; stays null when no status text is given.
     */
    private char[] headerChars;
    // copy of the items, restored when the layout has to be redone
    private Vector savedItems;

    // wrapped rows, each a Vector of Image, Slot or String elements
    private Vector lines;

    private static Integer headerFont = TextRenderer.FONT_MEDIUM_BOLD;
    private static Integer bodyFont = TextRenderer.FONT_SMALL;
    /**
     * Stays -1 until the first layout; after that, any positive value is returned directly while
     * layoutDirty is false.
     */
    private int cachedHeight = -1;
    private boolean layoutDirty = false;

    /**
     * A null statusText leaves headerChars null, so no right-aligned status is drawn.
     */
    public MessageBubble(Vector headerItems, Vector items, Color textColor, Color backgroundColor, Color highlightColor, Color borderColor, String statusText)
    {
        this.headerItems = headerItems;
        this.items = items;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
        if(statusText != null)
            headerChars = statusText.toCharArray();
        this.borderColor = borderColor;
    }

    /**
     * Takes no status text, so headerChars is null; the last colour ends up as the border colour
     * used for header text.
     */
    public MessageBubble(Vector headerItems, Vector items, Color textColor, Color backgroundColor, Color fontColor, Color backgroundColor2)
    {
        this.headerItems = headerItems;
        this.items = items;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.highlightColor = fontColor;
        headerChars = null;
        borderColor = backgroundColor;
        this.borderColor = backgroundColor2;
    }

    public final int getContentWidth()
    {
        // Six pixels less than the preferred width reported by getPreferredWidth().
        return getPreferredWidth() - 6;
    }

    /**
     * The first call wraps items into lines and then drops items, keeping a copy in savedItems; later
     * calls reuse cachedHeight until markDirty sets layoutDirty.
     */
    public final int getContentHeight()
    {
        if(cachedHeight > 0 && !layoutDirty)
        {
            return cachedHeight;
        }
        // Rows are rebuilt only on the first call or after markDirty; otherwise only the height
        // sum below is recomputed from the existing rows.
        if(lines == null || layoutDirty)
        {
            layoutDirty = false;
            lines = new Vector();
            if(items != null)
            {
                // With padding 4 this is the content width minus 12, for example 120 gives a wrap
                // width of 108.
                int max = getContentWidth() - ((padding + 2) << 1);
                int itemWidth;
                int lineWidth = 0;
                Vector currentLineVector = new Vector();
                int size = items.size();
                for(int index = 0; index < size; index++)
                {
                    Object obj = items.elementAt(index);
                    if(obj instanceof Image)
                    {
                        Image image = (Image)obj;
                        itemWidth = image.getWidth();
                        // An image that would overflow closes the current row and opens a new one
                        // whose width starts at the image's own width.
                        if(lineWidth + itemWidth > max)
                        {
                            lineWidth = itemWidth;
                            lines.addElement(currentLineVector);
                            currentLineVector = new Vector();
                        } else
                        {
                            lineWidth += itemWidth;
                        }
                        currentLineVector.addElement(image);
                    } else
                    if(obj instanceof Slot)
                    {
                        Slot slot = (Slot)obj;
                        // A slot's width is the frame width of its sprite sheet kind, and it wraps
                        // the same way as an image.
                        itemWidth = SpriteSheets.getFrameWidth(slot.kind);
                        if(lineWidth + itemWidth > max)
                        {
                            lineWidth = itemWidth;
                            lines.addElement(currentLineVector);
                            currentLineVector = new Vector();
                        } else
                        {
                            lineWidth += itemWidth;
                        }
                        currentLineVector.addElement(slot);
                    } else
                    {
                        String s = (String)obj;
                        int len = s.length();
                        Font font = TextRenderer.getFont(MessageBubble.bodyFont);
                        // Starting at -1 makes the first piece begin at index 0.
                        int end = -1;
                        // wrap at the last space that fits, else before the first character that overflows
                        do
                        {
                            int start = end + 1;
                            // Unless an overflow is found, the piece runs to the end of the
                            // string.
                            end = len - 1;
                            int breakIndex = -1;
                            for(int charIndex = start; charIndex < len; charIndex++)
                            {
                                char ch = s.charAt(charIndex);
                                // lineWidth carries on from earlier elements on the row, so text
                                // continues after an image or slot. Example with max 30, 6-pixel
                                // characters and "ab cd ef": the space at index 5 brings the width
                                // to 36, so the row ends at the space at index 2 with "ab "; the
                                // next row starts at 0 and "cd ef" reaches exactly 30, which still
                                // fits.
                                lineWidth += font.charWidth(ch);
                                if(lineWidth > max)
                                {
                                    // Breaking at a space keeps the space on the row it ends; with
                                    // no space, a word that overflows is cut before the
                                    // overflowing character, except that a character wider than
                                    // the whole row fills an empty row alone.
                                    end = breakIndex != -1 ? breakIndex : (charIndex == start && currentLineVector.isEmpty() ? charIndex : charIndex - 1);
                                    break;
                                }
                                if(ch == ' ')
                                    breakIndex = charIndex;
                            }

                            currentLineVector.addElement(s.substring(start, end + 1));
                            // Only a wrap resets lineWidth, so the last piece's width stays on the
                            // row for the next element.
                            if(end < len - 1)
                            {
                                lines.addElement(currentLineVector);
                                currentLineVector = new Vector();
                                lineWidth = 0;
                            }
                        } while(end < len - 1);
                    }
                }

                // Adds the last, unfinished row.
                if(currentLineVector.size() > 0)
                    lines.addElement(currentLineVector);
                // items is the vector handed to the constructor, so the caller's vector is emptied
                // here; the elements then live only in lines and in savedItems for markDirty.
                savedItems = copyVector(items);
                items.removeAllElements();
                items = null;
            }
        }
        // Height is 2 top, plus header font height + 2 when there is a header, plus body font
        // height + 1 per row, plus 2 bottom; three rows of a 12-pixel font with no header give 2 +
        // 39 + 2 = 43.
        int totalHeight = 2;
        if(headerItems != null)
            totalHeight += TextRenderer.getFontHeight(headerFont) + 2;
        totalHeight += lines.size() * (1 + TextRenderer.getFontHeight(bodyFont));
        totalHeight += 2;
        cachedHeight = totalHeight;
        return totalHeight;
    }

    public final int getPreferredWidth(UiComponent root)
    {
        return 0;
    }

    public final int getPreferredHeight(UiComponent root)
    {
        return 0;
    }

    /**
     * Copies elements one by one while holding the source's lock, so the size and indices stay
     * consistent with other synchronized Vector calls.
     */
    private static Vector copyVector(Vector source)
    {
        Vector copy = new Vector();
        synchronized(source)
        {
            int size = source.size();
            for(int index = 0; index < size; index++)
                copy.addElement(source.elementAt(index));

            return copy;
        }
    }

    public final void paint(Graphics graphics)
    {
        int bubbleX = 0;
        int bubbleY = 0;
        if(backgroundColor != null)
        {
            int bubbleWidth = getContentWidth() - padding;
            int bubbleHeight = getContentHeight();
            // Grey outline first; the fill below is inset by 2 on each side so the outline stays
            // visible.
            graphics.setColor(0x00CCCCCC);
            graphics.drawRoundRect(bubbleX, bubbleY, bubbleWidth, bubbleHeight, 5, 5);
            bubbleX += 2;
            bubbleY += 2;
            bubbleWidth -= 4;
            bubbleHeight -= 4;
            graphics.setColor(backgroundColor.red, backgroundColor.green, backgroundColor.blue);
            graphics.fillRoundRect(2, 2, bubbleWidth, bubbleHeight, 5, 5);
            if(headerItems != null)
            {
                int fontHeight = TextRenderer.getFontHeight(headerFont);
                graphics.setColor(highlightColor.red, highlightColor.green, highlightColor.blue);
                // The header band uses the header font height; the fillRect that follows squares
                // off its lower rounded corners so it joins the body.
                graphics.fillRoundRect(2, 2, bubbleWidth, 2 + fontHeight, 5, 5);
                graphics.fillRect(2, 2 + fontHeight - 2, bubbleWidth, 4);
                bubbleX += 2;
                graphics.setColor(borderColor.red, borderColor.green, borderColor.blue);
                int headerWidth = 0;
                if(headerChars != null)
                {
                    // Status text is right-aligned at 4 + bubbleWidth - headerWidth, and its width
                    // is kept out of the space left for header items.
                    headerWidth = 2 + TextRenderer.getCharsWidth(headerChars, headerFont);
                    TextRenderer.drawText(headerChars, TextRenderer.ELLIPSIS, graphics, 4 + (bubbleWidth - headerWidth), 3, headerWidth, headerFont);
                }
                int ellipsisWidth = TextRenderer.getCharsWidth(TextRenderer.ELLIPSIS, headerFont);
                for(int index = 0; index < headerItems.size(); index++)
                {
                    Object obj = headerItems.elementAt(index);
                    // Space left for this element after the status text and what has already been
                    // drawn.
                    int remainingWidth = bubbleWidth - (headerWidth + bubbleX);
                    if(obj instanceof Image)
                    {
                        Image image = (Image)obj;
                        // An image is drawn only if an ellipsis would still fit after it;
                        // otherwise the ellipsis is drawn and the rest of the header is skipped.
                        if(remainingWidth - ellipsisWidth <= image.getWidth())
                        {
                            TextRenderer.drawText(TextRenderer.ELLIPSIS, null, graphics, bubbleX, 3, -1, headerFont);
                            break;
                        }
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                        graphics.drawImage(image, bubbleX, 3, 20);
                        bubbleX += image.getWidth();
                        continue;
                    }
                    if(obj instanceof Slot)
                    {
                        Slot slot = (Slot)obj;
                        if(remainingWidth - ellipsisWidth <= SpriteSheets.getFrameWidth(slot.kind))
                        {
                            TextRenderer.drawText(TextRenderer.ELLIPSIS, null, graphics, bubbleX, 3, -1, headerFont);
                            break;
                        }
                        int frameHeight = SpriteSheets.getFrameHeight(slot.kind);
                        // Frames shorter than the font are centred vertically, for example a font
                        // of 14 and a frame of 8 give an offset of 3; taller frames start at the
                        // top.
                        SpriteSheets.drawFrame(graphics, slot, bubbleX, 3 + (fontHeight <= frameHeight ? 0 : fontHeight - frameHeight >> 1));
                        bubbleX += SpriteSheets.getFrameWidth(slot.kind);
                        continue;
                    }
                    char[] chars = ((String)headerItems.elementAt(index)).toCharArray();
                    // Header strings are clipped to the remaining width with an ellipsis rather
                    // than checked first.
                    TextRenderer.drawText(chars, TextRenderer.ELLIPSIS, graphics, bubbleX, 3, remainingWidth, headerFont);
                    bubbleX += TextRenderer.getCharsWidth(chars, headerFont);
                }

                // Body rows start just below the header band.
                bubbleY = 3 + (fontHeight + 1);
            }
        }
        graphics.setColor(textColor.red, textColor.green, textColor.blue);
        int textHeight = TextRenderer.getFontHeight(bodyFont);
        int linePadding = 4;
        bubbleY++;
        for(int lineIndex = 0; lineIndex < lines.size(); lineIndex++)
        {
            Vector lineItems = (Vector)lines.elementAt(lineIndex);
            // Each row starts 4 pixels from the left, whatever the header used.
            linePadding = 4;
            for(int itemIndex = 0; itemIndex < lineItems.size(); itemIndex++)
            {
                Object item = lineItems.elementAt(itemIndex);
                if(item instanceof Image)
                {
                    Image image = (Image)item;
                    graphics.drawImage(image, linePadding, bubbleY, 20);
                    linePadding += image.getWidth();
                    continue;
                }
                if(item instanceof Slot)
                {
                    Slot slot = (Slot)item;
                    int frameHeight = SpriteSheets.getFrameHeight(slot.kind);
                    SpriteSheets.drawFrame(graphics, slot, linePadding, bubbleY + (textHeight <= frameHeight ? 0 : textHeight - frameHeight >> 1));
                    linePadding += SpriteSheets.getFrameWidth(slot.kind);
                    continue;
                }
                char[] text = ((String)item).toCharArray();
                // Strings are drawn in colour 0 (black).
                graphics.setColor(0);
                TextRenderer.drawText(text, null, graphics, linePadding, bubbleY, -1, bodyFont);
                linePadding += TextRenderer.getCharsWidth(text, bodyFont);
            }

            // The row step of font height + 1 matches the per-row height counted in
            // getContentHeight.
            bubbleY += textHeight + 1;
        }
    }

    public final boolean acceptsKey(int key)
    {
        return false;
    }

    /**
     * Setting the flag makes the next getContentHeight ignore cachedHeight and wrap the restored
     * items again.
     */
    public final void markDirty()
    {
        layoutDirty = true;
        if(savedItems != null)
            items = savedItems;
    }

    public final void onHide()
    {
    }
}
