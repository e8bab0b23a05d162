/*
 * A label that paints a rounded yellow background with a leading image or sprite frame. The image
 * is chosen by imageMode, and the sprite by mode when there is no image. After it comes a run of
 * parts (character arrays, sprite slots and images), then an optional trailing sprite. setContent
 * copies the given parts under a lock on the parts vector and resets the cached height.
 * getContentHeight recomputes the height from the tallest part or, when wrapping, from the count
 * of wrapped lines. paint centres its drawing on that height and hands the parts to drawParts.
 * onFocusLost sets a repaint flag that handleTouch reports once.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemLabel extends Widget {

    /**
     * Set by onFocusLost and cleared by handleTouch, which returns true once for each time it is
     * set.
     */
    private boolean needsRepaint;
    /**
     * Chooses the leading image in paint: 1 picks altImage and 0 picks normalImage. Any other
     * value draws no image and falls back to the sprite chosen by mode.
     */
    private byte imageMode;
    /**
     * Any value of zero or less makes getContentHeight recompute. Otherwise it holds the last
     * computed height.
     */
    private int cachedHeight;
    public boolean showTrailing;
    public Slot trailingItem;
    public Slot primaryItem;
    public Slot secondaryItem;
    public Slot tertiaryItem;
    public Slot alternateItem;
    private Integer font;

    public static int marginX = 2;


    public Image normalImage = null;
    public Image altImage = null;


    /**
     * Chooses the leading sprite when no image is drawn: 0 gives primary, 1 and 4 give secondary,
     * 2, 3 and 5 give tertiary, and 6 gives alternate. Any other value draws neither image nor
     * sprite, and then no parts are drawn.
     */
    public int mode = 0;
    public static int layoutMode = 1;

    private static int gap = 5;
    /**
     * When true, only the first part is treated as text and wrapped into lines. primaryItem must
     * then be set, because its frame width is taken off the wrap width.
     */
    private boolean wrapText;
    /**
     * Set by markDirty to force a recompute even when a cached height exists.
     */
    private boolean heightDirty = false;

    /**
     * Wrapped line ranges from TextRenderer.wrapText, each an int[] whose first two entries go to
     * drawFittedText. It is filled only in wrap mode, by getContentHeight.
     */
    private Vector lines;
    /**
     * Mixed content of char[] text, Slot frames and Images. It also serves as the lock for every
     * read and write of the content.
     */
    private Vector parts;

    public ItemLabel(boolean wrapText) {
        this.parts = new Vector();
        this.cachedHeight = -1;
        this.showTrailing = true;
        this.trailingItem = null;
        this.primaryItem = null;
        this.secondaryItem = null;
        this.tertiaryItem = null;
        this.alternateItem = null;
        this.font = TextRenderer.FONT_SMALL;

        this.wrapText = wrapText;
    }
    public final int getPreferredHeight(UiComponent reference) {
        return 0;
    }


    public final int getPreferredWidth(UiComponent reference) {
        return 0;
    }

    /**
     * Any key is accepted while the label is enabled.
     */
    public final boolean acceptsKey(int keyCode) {
        if(!enabled) {
            return false;
        }

        return true;
    }

    public final int getContentHeight() {
        if(cachedHeight > 0 && !heightDirty) return cachedHeight;

        heightDirty = false;

        // In single-row mode the height is that of the tallest part. A slot counts its frame
        // height, and every other part counts the font height.
        if(!wrapText) {
            synchronized(this.parts) {
                int partCount = parts.size();
                if (this.parts == null || partCount == 0)
                    return 0;
                int maxHeight = 0;
                int fontHeight = TextRenderer.getFontHeight(font);
                int index;

                for (index = 0; index < partCount; ++index) {
                    Object part;
                    int frameHeight;
                    if ((part = this.parts.elementAt(index)) instanceof Slot) {
                        if ((frameHeight = SpriteSheets.getFrameHeight(((Slot) part)
                                .kind)) > maxHeight) {
                            maxHeight = frameHeight;
                        }
                    } else if (fontHeight > maxHeight) {
                        maxHeight = fontHeight;
                    }
                }

                // For example, a 12-pixel font and one slot with 16-pixel frames give 16, plus 2
                // pixels of padding, for 18.
                int heightFinal = maxHeight + 2;
                cachedHeight = heightFinal;
                return heightFinal;
            }
        }else {
            char[] text;
            synchronized(this.parts) {
                text = this.parts.size() > 0 ? (char[]) this.parts.elementAt(0) : null;
            }
            // The wrap width leaves room for the primary frame plus three gaps. This matches the x
            // offset at which paint starts text after the sprite.
            this.lines = TextRenderer.wrapText(text, getContentWidth() - (SpriteSheets.getFrameWidth(this.primaryItem.kind) + (gap << 1) + gap) , this.font);
            // Each wrapped line takes the font height plus 2 pixels, so three lines in a 12-pixel
            // font give 42.
            cachedHeight = this.lines.size() * (TextRenderer.getFontHeight(font) + 2);
            return cachedHeight;
        }
    }

    public final int getContentWidth() {
        // The preferred width loses marginX on each side, so 240 becomes 236.
        return this.getPreferredWidth() - (marginX << 1);
    }


    public final void clear() {
        setContent(null, (byte) 0);
    }

    public final void setContent(Vector newParts, byte imageMode) {
        synchronized(this.parts) {
            if(newParts == null)
            {
                // A null argument clears the content.
                newParts = new Vector();
            }

            // The incoming vector is copied into an array before the parts are cleared. Passing
            // the vector returned by getContent therefore still works, because removeAllElements
            // would otherwise empty the source too.
            Object[] partsCopy = new Object[newParts.size()];
            newParts.copyInto(partsCopy);
            this.parts.removeAllElements();

            for (int index = 0; index < partsCopy.length; index++) {
                Object part;
                // Strings are stored as char arrays, which is the form that drawParts and wrapping
                // read.
                if ((part = partsCopy[index]) instanceof String) {
                    this.parts.addElement(((String) part)
                            .toCharArray());
                } else
                    this.parts.addElement(part);
            }



            this.imageMode = imageMode;
        }

        // The height is recomputed on the next call, and onFocusLost flags a repaint up the parent
        // chain.
        this.cachedHeight = -1;
        this.onFocusLost();
    }

    /**
     * Returns the live vector, not a copy. This class itself locks on that vector whenever it
     * reads or changes it.
     */
    public final Vector getContent() {
        synchronized (this.parts) {
            return this.parts;
        }
    }
    public final void onFocusLost() {
        this.needsRepaint = true;
        // Propagation stops at a ScrollList parent, which is not notified.
        if(parent != null & !(parent instanceof ScrollList))
            parent.onFocusLost();
    }





    public final void paint(Graphics graphics) {
        int clipX = marginX;
        int width = getContentWidth();
        int height = getContentHeight();

        graphics.setColor(0xFFF1A8);
        graphics.fillRoundRect(clipX, 0, width, height, 5, 5);
        Image itemImg = null;

        if(this.imageMode == 1)
            itemImg = this.altImage;

        if(this.imageMode == 0)
            itemImg = this.normalImage;

        Slot slot = null;
        if(this.mode == 0) {
            slot = this.primaryItem;
        }if(this.mode == 1) {
            slot = this.secondaryItem;
        }if(this.mode == 2) {
            slot = this.tertiaryItem;
        }if(this.mode == 3) {
            slot = this.tertiaryItem;
        }if(this.mode == 4) {
            slot = this.secondaryItem;
        }if(this.mode == 5) {
            slot = this.tertiaryItem;
        }if(this.mode == 6) {
            slot = this.alternateItem;
        }
        
        
        if(itemImg != null) {

           
            // The image is centred vertically by halving the spare height. Text gets a per-device
            // nudge: on devices that fail the isModel check it moves down 2 for imageMode 1, and
            // on the matched device it moves up 3 for imageMode 0.
            int textY = (height - itemImg.getHeight() >> 1 );
            graphics.drawImage(itemImg, (clipX + gap), 0 + (height - itemImg.getHeight() >> 1), 20);
            if(!PlatformInfo.getInstance().isModel("m7600")) {
                if(this.imageMode == 1) {
                    textY = textY + 2;
                }
            }else {
                if(this.imageMode == 0) {
                    textY = textY - 3;
                }
            }
            
            
            graphics.setColor(0x000000);
            // Text starts after the image plus three gaps, which is 15 pixels with a gap of 5.
            drawParts(graphics, clipX + itemImg.getWidth() + (gap << 1) + gap, textY);
        }else if(slot != null){
            int frameY = height - SpriteSheets.getFrameHeight(slot.kind) >> 1;
            frameY = 0 + frameY;
            SpriteSheets.drawFrame(graphics, slot, clipX + gap, frameY);

            graphics.setColor(0x000000);
            // The earlier getContentHeight call has already filled lines. Multi-line wrapped text
            // starts 2 pixels from the top, while a single line or unwrapped text is centred on
            // the font height.
            if(wrapText && lines.size() != 1)
                drawParts(graphics, clipX + SpriteSheets.getFrameWidth(slot.kind) + (gap << 1) + gap, 2);
            else
                drawParts(graphics, clipX + SpriteSheets.getFrameWidth(slot.kind) + (gap << 1) + gap, 0 + (height - TextRenderer.getFontHeight(font) >> 1));
        }
    }


    public final boolean handlePointer(int pointerX, int pointerY, byte pointerState) {
        if(!enabled)  return false;
        return true;
    }

    /**
     * Returns true once after each onFocusLost and clears the flag. The dirty rectangle is not
     * changed.
     */
    public final boolean handleTouch(Rect dirty, int touchX, int touchY) {
        if(!this.needsRepaint) {
            return false;
        }

        this.needsRepaint = false;
        return true;
    }

    public final void onHide() { }


    /**
     * Draws the parts left to right from (p_x, p_y), moving x on by each part's width.
     * reservedWidth keeps room for three gaps, 3 more pixels and, when shown, the trailing frame.
     * The trailing sprite is drawn last, at the right edge.
     */
    private void drawParts(Graphics graphics, int p_x, int p_y) {
        int index, limit, count, reservedWidth;
        Object part;

        int fontHeight = TextRenderer.getFontHeight(this.font);


        synchronized(this.parts) {

            if(this.parts.size() <= 0)
                return;


            if(this.trailingItem != null && this.showTrailing)  {
                reservedWidth = (gap << 1) + gap + SpriteSheets.getFrameWidth(this.trailingItem.kind) + 3;
            }else {
                reservedWidth = (gap << 1) + gap + 3;
            }
            // With a content width of 236, a gap of 5 and no trailing item, reservedWidth is 18
            // and limit is 218.
            limit = (getContentWidth() - reservedWidth);



            for(count = this.parts.size(), index = 0; index < count; index++) {

                if((part = this.parts.elementAt(index)) instanceof Image) {
                    int imageWidth;
                    Image image = (Image) part;
                    imageWidth =  image.getWidth();
                    graphics.drawImage(image, p_x, p_y + (getContentHeight() - imageWidth >> 1), 20);
                    p_x += imageWidth;
                }else if(part instanceof Slot) {

                    int frameWidth = SpriteSheets.getFrameWidth(((Slot)part).kind);
                    int frameHeight = SpriteSheets.getFrameHeight(((Slot)part).kind);
                    // A slot is drawn only if p_x plus its width plus reservedWidth stays within
                    // limit. Otherwise an ellipsis replaces it when the ellipsis fits, and the
                    // loop ends.
                    int spaceLeft = limit - (p_x + frameWidth + reservedWidth);

                    if(spaceLeft < 0) {
                        if((p_x + TextRenderer.getCharsWidth(TextRenderer.ELLIPSIS, this.font) + reservedWidth) <= limit) {
                            TextRenderer.drawText(TextRenderer.ELLIPSIS, null, graphics, p_x, p_y, -1, this.font);
                        }
                        break;
                    }else {
                        int frameY = 0;
                        // Frames shorter than the font are centred on the text line, so a 14-pixel
                        // font and a 10-pixel frame give an offset of 2.
                        if(fontHeight > frameHeight) {
                            frameY = (fontHeight - frameHeight) >> 1;
                        }
                        SpriteSheets.drawFrame(graphics, (Slot)part, p_x, 1 + frameY);
                        p_x += frameWidth;
                    }
                }else if(this.wrapText){
                    // Text is drawn using the stored line ranges, one line for each font height
                    // plus 2 pixels. The ranges come from wrapping the first part only.
                    int lineY = p_y;
                    int lineCount;

                    if(lines != null)
                        if((lineCount = this.lines.size()) > 0) {

                            for(int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
                                int[] range = (int[]) this.lines.elementAt(lineIndex);
                                TextRenderer.drawFittedText((char[]) part, range[0], range[1] , null, graphics, p_x, lineY, -1, this.font);
                                lineY = lineY + fontHeight + 2;
                            }
                    }


                }else {

                    int textWidth = TextRenderer.getCharsWidth((char[])this.parts.elementAt(index), this.font);


                    // Unwrapped text is cut off with an ellipsis at limit + gap, but x still moves
                    // on by the full text width.
                    TextRenderer.drawText((char[])this.parts.elementAt(index), TextRenderer.ELLIPSIS, graphics, p_x, p_y, limit + gap - p_x, this.font);
                    p_x += textWidth;
                }


            }

            // The trailing frame is right-aligned 5 pixels inside the content width and centred
            // vertically.
            if(this.trailingItem != null && this.showTrailing) {
                int frameWidth = SpriteSheets.getFrameWidth(this.trailingItem.kind);
                int frameY = (getContentHeight() - SpriteSheets.getFrameHeight(this.trailingItem.kind)) / 2;
                SpriteSheets.drawFrame(graphics, this.trailingItem, (getContentWidth() - frameWidth) - 5, frameY);

            }
        }
    }


    public final void markDirty() {
        this.heightDirty = true;
    }


}
