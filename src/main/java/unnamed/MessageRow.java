/*
 * Draws one list row: a leading image or sprite frame, then a run of images, sprite frames and
 * strings laid out left to right, an optional child component painted below the first line, and
 * optional extra strings on a second line. setParent links the row with a child component. The row
 * forwards key checks and hide events to that child. When the child is a TagItem, it also forwards
 * the checked state through isVisible, setEnabled and confirm. addItems supplies the first-line
 * segments and setItems the second-line strings. paint reads the first segment without checking,
 * so addItems must have been given a non-empty Vector first.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageRow extends Widget implements ChatView {
    private static int leftPadding = 3;
    private static Integer normalFont = TextRenderer.FONT_SMALL;
    private static Integer selectedFont = TextRenderer.FONT_SMALL;
    private static Integer defaultFont = TextRenderer.FONT_SMALL_BOLD;
    /**
     * Fixed per-instance height of two bold-font lines plus four paddings; with padding 3 and a
     * bold font height of 12 this is 12 + 24 = 36 pixels.
     */
    private int rowHeight = 4 * leftPadding + 2 * TextRenderer.getFontHeight(defaultFont);
    private Image background = null;
    private UiComponent content = null;
    /**
     * In paint only the value 1 switches text to the highlight colour; the constructor sets 2.
     */
    private int highlightMode;
    private Vector topLines = null;
    private Vector segments = null;

    /**
     * Label that confirm compares against; empty until setTitle changes it.
     */
    private String key = "";

    static {
        TextRenderer.getFontHeight(normalFont);
        TextRenderer.getFontHeight(selectedFont);
    }

    /**
     * When false, paint returns at once and nothing is drawn; setSelected and isSelected read and
     * write this flag.
     */
    private boolean visible = true;
    /**
     * Chooses whether paint takes its line height from selectedFont or normalFont; the constructor
     * leaves it false.
     */
    private boolean useBoldFont = false;

    public final void markDirty() {
    }

    public final void setFrame(Slot frame) {
    }

    public final void setFocused(boolean b) {
        this.focused = b;
    }

    /**
     * Reports the child's checked state, not the visible flag; false when there is no child or it
     * is not a TagItem.
     */
    public final boolean isVisible() {
        if (this.content != null && content instanceof TagItem) {
            return ((TagItem) this.content).isChecked();
        }

        return false;
    }

    public final void setIcon(Image icon) {
    }

    public final void refresh() {
        if (this.content != null && content instanceof TagItem) {
            ((TagItem) this.content).refresh();
        }
    }

    /**
     * Only the down image is kept. It becomes the strip tiled under a focused row and the
     * reference for centring a leading sprite frame. The other arguments are not stored.
     */
    public MessageRow(boolean expandable, int icons, Image frame, Image down) {
        this.useBoldFont = false;
        this.highlightMode = 2;

        this.background = down;
    }

    /**
     * Links both ways: the component becomes this row's content and gets the row added as its
     * child. Null clears the content without touching the previous component.
     */
    public final void setParent(UiComponent comps) {
        this.content = comps;
        if (comps != null) {
            comps.addChild(this);
        }
    }

    public final UiComponent getParent() {
        return this.content;
    }

    public final void setItems(Vector lines) {
        this.topLines = lines;
    }

    public final void addItems(Vector items) {
        this.segments = items;
    }

    public final Vector getItems() {
        return this.segments;
    }

    /**
     * A disabled row refuses every key; otherwise the child decides, and with no child the key is
     * refused.
     */
    public final boolean acceptsKey(int keyCode) {
        if (!super.enabled) {
            return false;
        }

        if (this.content != null) {
            return this.content.acceptsKey(keyCode);
        }

        return false;
    }

    public final int getContentHeight() {
        return this.rowHeight;
    }

    /**
     * Six pixels narrower than the preferred width, the same inset paint and handlePointer use.
     */
    public final int getContentWidth() {
        int width = getPreferredWidth();
        width -= 6;
        return width;
    }

    public final int getPreferredHeight(UiComponent component) {
        return 0;
    }

    public final int getPreferredWidth(UiComponent component) {
        return 0;
    }

    // painting
    public final void paint(Graphics g) {
        if (!this.visible) {
            return;
        }

        // Text is measured and drawn with selectedFont whatever useBoldFont says; only fontHeight
        // follows that flag.
        Integer font = MessageRow.selectedFont;
        int fontHeight = useBoldFont ? TextRenderer.getFontHeight(MessageRow.selectedFont) : TextRenderer.getFontHeight(MessageRow.normalFont);
        Image bg = null;
        int height = this.rowHeight;
        int width = getPreferredWidth() - 6;
        int xOffset = 0;
        // Focused rows get a tinted fill, the background strip and a darker border colour; others
        // get white and light grey.
        if (this.focused) {
            g.setColor(0xd7f0f7);
            g.fillRect(0, 0, width, height);
            bg = background;
            g.setColor(0xc4d1e4);
        } else {
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            g.setColor(0xdddddd); // border grey color
        }

        g.fillRect(0, height - 1, width, 1); // bottom
        // paint from left to right
        if (bg != null) {
            // From here height is the strip's top edge, clamped to 0 when the image is taller than
            // the row; unfocused rows keep the full row height, and the image segments below
            // centre against this value.
            height = height - bg.getHeight() < 0 ? 0 : height - bg.getHeight();
            // Draws the strip once per pixel column, one pixel further right each time, covering
            // width columns.
            for (int n = 0; n < width; ++n) {
                g.drawImage(bg, xOffset, height, Graphics.TOP | Graphics.LEFT);
                xOffset++;
            }
        }

        int height2 = 0;
        // width taken by the leading image or frame
        int leadWidth = 0;
        xOffset = leftPadding;
        g.setColor(0x000000); // text colour
        // The first segment is always treated as the leading icon and is never drawn as text.
        Object o = this.segments.firstElement();
        if (o instanceof Image) {
            Image t = (Image) o;
            height2 = t.getHeight();
            // Centres the image on one text line: fontHeight 12 and image height 8 give y = 1 - 2
            // = -1, while taller images stay at y 1. Shifting x back by 3 puts it at the left
            // edge.
            g.drawImage(t, xOffset - 3, 1 - (fontHeight > height2 ? (fontHeight - height2) >> 1 : 0), Graphics.LEFT | Graphics.TOP);
            leadWidth = t.getWidth() + leftPadding;
        } else if (o instanceof Slot) {
            Slot i = ((Slot) o);
            int frameWidth = SpriteSheets.getFrameWidth(i.kind);
            height2 = SpriteSheets.getFrameHeight(i.kind);
            // Centres the frame in the upper half of the background image, so background must be
            // set when the first segment is a Slot; a 40-pixel image and a 10-pixel frame give y
            // (20 - 10) / 2 = 5.
            SpriteSheets.drawFrame(g, i, xOffset, (this.background.getHeight() / 2 - height2) / 2);
            leadWidth = frameWidth + leftPadding + 2;
        }

        // Ends as image width + 1, frame width + 3, or -2 when the first segment is neither.
        leadWidth -= 2;
        xOffset += leadWidth;
        // Width becomes the room left after the icon: row width 100 and leadWidth 11 give xOffset
        // 14 and width 100 - 11 = 89.
        width -= xOffset - leftPadding;
        // Any segment that is neither Image nor Slot is cast to String.
        for (int i = 1; i < this.segments.size(); ++i) {
            o = this.segments.elementAt(i);
            if (o instanceof Image) {
                Image t = (Image) o;
                int dx = t.getWidth();
                g.drawImage(t, xOffset, 4 + (height - dx >> 1), Graphics.LEFT | Graphics.TOP);
                xOffset += dx;
            } else if (o instanceof Slot) {
                Slot i1 = ((Slot) o);
                int frameWidth = SpriteSheets.getFrameWidth(i1.kind);
                height2 = SpriteSheets.getFrameHeight(i1.kind);
                // A frame that would cross the right edge ends the row: an ellipsis is drawn only
                // if it fits, and later segments are dropped.
                if ((width - (xOffset + frameWidth + leftPadding)) < 0) {
                    if ((xOffset + TextRenderer.getCharsWidth(TextRenderer.ELLIPSIS, font) + leftPadding) <= width) {
                        TextRenderer.drawText(TextRenderer.ELLIPSIS, null, g, xOffset, 1, -1, font);
                    }
                    break;
                }
                SpriteSheets.drawFrame(g, i1, xOffset, 1 + (fontHeight > height2 ? (fontHeight - height2) >> 1 : 0));
                xOffset += frameWidth;
            } else {
                String text = (String) this.segments.elementAt(i);

                int len = TextRenderer.getCharsWidth(text.toCharArray(), font);
                // The colour is not reset afterwards, so later text keeps the highlight.
                if (this.focused && highlightMode == 1) // highlight text colour
                {
                    g.setColor(0x5994c4);
                }
                // Text is clipped to width - xOffset with an ellipsis, yet xOffset still advances
                // by the full measured width.
                TextRenderer.drawText(text.toCharArray(), TextRenderer.ELLIPSIS, g, xOffset, 4, width - xOffset, font);
                xOffset += len;
            }
        }

        if (this.content != null) {
            // The finally restores the translation even when the child's paint throws, so later
            // drawing is not shifted.
            g.translate(1, (fontHeight + 4 + 2)); // top left margin 4, and fontHeight
            try {
                content.paint(g);
            } finally {
                g.translate(-1, -(fontHeight + 4 + 2));
            }
        }
        int lineBase;
        int lineX;
        int textWidth;
        String s;
        // draw top label string (s).
        if (this.topLines != null) {
            // With fontHeight 12 the strings start at y = 4 + 22 - 6 = 20, just right of the
            // leading icon.
            lineBase = 4 + (fontHeight + 10);
            lineX = leadWidth + leftPadding;
            for (int n = 0; n < this.topLines.size(); ++n) {
                s = (String) this.topLines.elementAt(n);
                textWidth = TextRenderer.getCharsWidth(s.toCharArray(), font);
                TextRenderer.drawText(s.toCharArray(), TextRenderer.ELLIPSIS, g, lineX, lineBase - (fontHeight >> 1), width - lineX, font);
                lineX += textWidth;
            }
        }
    }

    public final boolean confirm(boolean select, String label) {
        // Only a label equal to this row's title applies select to the child through setEnabled;
        // the return reports the match.
        if (this.key.equals(label)) {
            this.setEnabled(select);
            return true;
        }
        return false;
    }

    /**
     * Sets the TagItem child's checked state; the enabled flag inherited from Widget is untouched.
     */
    public final void setEnabled(boolean enable) {
        if (this.content != null && content instanceof TagItem) {
            ((TagItem) this.content).setChecked(enable);
        }
    }


    public final String getTitle() {
        return this.key;
    }

    public final void setTitle(String label) {
        this.key = label;
    }

    public final void setSelected(boolean select) {
        this.visible = select;
    }

    public final boolean isSelected() {
        return this.visible;
    }

    /**
     * Accepts points from 0 to width - 6 across and 0 to rowHeight down, inclusive. Type 0 focuses
     * the row and type 1 on a focused row calls onHide. Every in-bounds point returns true, even
     * when it changes nothing.
     */
    public final boolean handlePointer(int x, int y, byte type) {

        if (!this.enabled) {
            return false;
        }

        if ((x < 0) || (x > this.getPreferredWidth() - 6) || (y < 0) || (y > rowHeight)) {
            return false;
        }

        if (type == 0) {
            this.focused = true;
        } else if (type == 1) {
            if (this.focused == true) {
                onHide();
            }
        }

        return true;
    }

    public final void onHide() {
        if (this.content != null) {
            this.content.onHide();
        }
    }

}
