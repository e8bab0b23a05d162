/*
 * Draws a rounded panel of labelled fields: a label in the text colour followed by wrapped black
 * value text for a header message with an optional sprite icon, four sections and an optional
 * action line with a link image. Label strings are static, set through setLabels and shared by
 * every popup; value strings belong to each instance. getContentHeight wraps each value into
 * Vectors of int[] ranges and caches the total height. paint calls it before reading those
 * Vectors, then draws the ranges. Optional left and right button images send index 0 or 1 to the
 * listener on key or touch. markDirty and focus changes set a repaint request that handleTouch
 * consumes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NotificationPopup extends Widget {

    /**
     * Label texts shared by all instances, drawn before the matching value; they stay null until
     * setLabels supplies them.
     */
    private static char[] headerText;

    private static char[] titleText;

    private static char[] subtitleText;

    private static char[] detailText;

    private static char[] footerText;

    private static char[] linkText;

    /**
     * Labels use this font, and its height plus 2 is the row step for every line; values are drawn
     * and wrapped with centerFont.
     */
    private Integer font = TextRenderer.FONT_SMALL_BOLD;

    private Integer centerFont = TextRenderer.FONT_SMALL;

    /**
     * Set by focus changes and markDirty; cleared by handleTouch, which reports the area only
     * while it is set.
     */
    private boolean repaintPending = false;

    /**
     * Left inset of labels and values; set to 10 in the constructor and taken off both sides when
     * computing wrap widths.
     */
    private int margin;

    /**
     * Space between a label and its value or the header icon.
     */
    private int gap = 2;

    /**
     * Stays -1 until the first full layout; any positive value lets getContentHeight return the
     * cached total.
     */
    private int cachedHeight = -1;

    private Slot icon;

    public boolean dirty = false;

    /**
     * Y of the first row, added once to the total height.
     */
    private int topOffset = 5;

    /**
     * Set by markDirty; makes the next getContentHeight redo the full layout.
     */
    private boolean forceLayout = false;

    private char[] messageText;

    private char[] sectionOneText;

    private char[] sectionTwoText;

    private char[] sectionThreeText;

    private char[] sectionFourText;

    private char[] actionText;

    /**
     * Must be set before getContentHeight runs, which always subtracts its width, and paint draws
     * it after the action label.
     */
    public Image linkImage;

    /**
     * Keeps each non-null string as a char array and leaves absent ones null; the line Vectors
     * start null and are filled by getContentHeight. A null icon means no sprite after the header
     * label.
     */
    public NotificationPopup(String message, String sectionOne, String sectionTwo, String sectionThree, String sectionFour, String action, Slot icon) {
        this.messageText = null;
        this.sectionOneText = null;
        this.sectionTwoText = null;
        this.sectionThreeText = null;
        this.sectionFourText = null;
        this.actionText = null;
        this.headerLines = null;
        this.sectionOneLines = null;
        this.sectionTwoLines = null;
        this.sectionThreeLines = null;
        this.sectionFourLines = null;
        this.actionLines = null;
        if (message != null) {
            this.messageText = message.toCharArray();
        }
        if (sectionOne != null) {
            this.sectionOneText = sectionOne.toCharArray();
        }
        if (sectionTwo != null) {
            this.sectionTwoText = sectionTwo.toCharArray();
        }
        if (sectionThree != null) {
            this.sectionThreeText = sectionThree.toCharArray();
        }
        if (sectionFour != null) {
            this.sectionFourText = sectionFour.toCharArray();
        }
        if (action != null) {
            this.actionText = action.toCharArray();
        }
        this.icon = icon;
        this.margin = 10;
    }

    /**
     * A null argument keeps the earlier label, so labels can be changed one at a time.
     */
    public static void setLabels(String header, String title, String subtitle, String detail, String footer, String link) {
        if (header != null) {
            headerText = header.toCharArray();
        }
        if (title != null) {
            titleText = title.toCharArray();
        }
        if (subtitle != null) {
            subtitleText = subtitle.toCharArray();
        }
        if (detail != null) {
            detailText = detail.toCharArray();
        }
        if (footer != null) {
            footerText = footer.toCharArray();
        }
        if (link != null) {
            linkText = link.toCharArray();
        }
    }

    public final void onHide() {
    }

    public final int getPreferredHeight(UiComponent component) {
        return 0;
    }

    public final int getPreferredWidth(UiComponent component) {
        return 0;
    }

    /**
     * Null is ignored. After the first layout the new text is re-wrapped only when its lines are
     * still null and dirty is set, or when markDirty forces a full layout.
     */
    public final void setSectionOneText(String text) {
        if (text != null) {
            this.sectionOneText = text.toCharArray();
        }
    }

    public final void setSectionTwoText(String text) {
        if (text != null) {
            this.sectionTwoText = text.toCharArray();
        }
    }

    public final void setActionText(String text) {
        if (text != null) {
            this.actionText = text.toCharArray();
        }
    }

    /**
     * Returns a new String built from the stored chars, or null when there is no action.
     */
    public final String getActionText() {
        if (this.actionText == null) {
            return null;
        } else {
            return new String(this.actionText);
        }
    }

    /**
     * The argument is ignored: focused becomes true and a repaint is requested.
     */
    public final void setFocused(boolean focused) {
        super.focused = true;
        this.repaintPending = true;
    }

    /**
     * Left and right game actions send 0 or 1 to the listener only when the matching button image
     * exists, so listener must be set along with a button image; other keys and a disabled popup
     * return false.
     */
    public final boolean acceptsKey(int keyCode) {
        if (!super.enabled) {
            return false;
        }
        switch (getGameAction(keyCode)) {
            case javax.microedition.lcdui.Canvas.LEFT:
                if (this.leftButtonImage != null) {
                    this.listener.onIndexChanged(0);
                    return true;
                }
                break;
            case javax.microedition.lcdui.Canvas.RIGHT:
                if (this.rightButtonImage != null) {
                    this.listener.onIndexChanged(1);
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Each c* value is the room left on a value's first line after its label, both margins and the
     * gap. The header also loses the icon width and a second gap, and the action line loses the
     * link image width. cb, the width less both margins, is what wrapText gets for later lines.
     * With width 200 and a 40-pixel label: cw = 200 - 10 - 40 - 2 - 10 = 138 and cb = 180.
     */
    public final synchronized int getContentHeight() {
        int width = this.getContentWidth();
        int cx = width -
                this.margin -
                TextRenderer.getCharsWidth(headerText, this.font) -
                this.gap -
                (this.icon != null ? SpriteSheets.getFrameWidth(this.icon.kind) : 0) -
                this.margin -
                this.gap;
        int cw = width -
                this.margin -
                TextRenderer.getCharsWidth(titleText, this.font) -
                this.gap -
                this.margin;
        int cy = width -
                this.margin -
                TextRenderer.getCharsWidth(subtitleText, this.font) -
                this.gap -
                this.margin;
        int cz = width -
                this.margin -
                TextRenderer.getCharsWidth(detailText, this.font) -
                this.gap -
                this.margin;
        int cm = width -
                this.margin -
                TextRenderer.getCharsWidth(footerText, this.font) -
                this.gap -
                this.margin;
        int cp = width -
                this.margin -
                TextRenderer.getCharsWidth(linkText, this.font) -
                this.gap -
                this.margin -
                this.linkImage.getWidth();
        int cb = width -
                (this.margin * 2);
        // After the first layout, dirty alone wraps sections one and two if they have no lines yet
        // and re-wraps the action, adding the extra rows to the cached total; without forceLayout
        // the cached total is returned.
        if (this.cachedHeight > 0) {
            if (this.dirty || this.forceLayout) {
                if (this.sectionOneText != null && this.sectionOneText.length > 0) {
                    if (this.sectionOneLines == null) {
                        this.sectionOneLines = TextRenderer.wrapText(this.sectionOneText, cw, cb, this.centerFont);
                        // Adds one row fewer than the wrapped count, because the full layout
                        // already counted a row for the title label when section one was empty.
                        this.cachedHeight += ((TextRenderer.getFontHeight(this.font) + 2) * (this.sectionOneLines.size() - 1));
                    }
                }
                if (this.sectionTwoText != null && this.sectionTwoText.length > 0) {
                    if (this.sectionTwoLines == null) {
                        this.sectionTwoLines = TextRenderer.wrapText(this.sectionTwoText, cy, cb, this.centerFont);
                        this.cachedHeight += ((TextRenderer.getFontHeight(this.font) + 2) * (this.sectionTwoLines.size()));
                    }
                }
                // re-layout actionText if it exists
                if (this.actionText != null) {
                    // s holds the previous action line count so only the difference is added:
                    // going from 1 to 3 lines adds 2 rows.
                    int s = 0;
                    if (this.actionLines != null) {
                        s = this.actionLines.size();
                    }
                    this.actionLines = TextRenderer.wrapText(this.actionText, cp, cb, this.centerFont);
                    this.cachedHeight += ((TextRenderer.getFontHeight(this.font) + 2) * (this.actionLines.size() - s));
                }
                this.dirty = false;
            }
            if (!this.forceLayout) {
                return this.cachedHeight;
            }
        }

        // n counts rows of text; the labels share rows with the first line of their value.
        int n = 0;
        this.headerLines = TextRenderer.wrapText(this.messageText, cx, cb, this.centerFont);

        // check if sectionOneText exists
        if (this.sectionOneText != null && this.sectionOneText.length > 0) {
            this.sectionOneLines = TextRenderer.wrapText(this.sectionOneText, cw, cb, this.centerFont);
            n += this.sectionOneLines.size();
        } else {
            // An empty section one still takes a row, since paint draws its title label alone.
            n++;
        }

        if (this.sectionTwoText != null && this.sectionTwoText.length > 0) {
            this.sectionTwoLines = TextRenderer.wrapText(this.sectionTwoText, cy, cb, this.centerFont);
            n += this.sectionTwoLines.size();
        }

        if (this.actionText != null) {
            this.actionLines = TextRenderer.wrapText(this.actionText, cp, cb, this.centerFont);
            n += this.actionLines.size();
        }

        // The header and sections three and four are wrapped with no emptiness check, matching
        // paint, which always draws their labels.
        this.sectionThreeLines = TextRenderer.wrapText(this.sectionThreeText, cz, cb, this.centerFont);
        this.sectionFourLines = TextRenderer.wrapText(this.sectionFourText, cm, cb, this.centerFont);

        n += this.headerLines.size() + this.sectionThreeLines.size() + this.sectionFourLines.size();

        // Every row is the label font height plus 2, with topOffset added once: 8 rows of a
        // 12-pixel font give 5 + 14 * 8 = 117.
        this.cachedHeight = this.topOffset + ((TextRenderer.getFontHeight(this.font) + 2) * n);
        this.forceLayout = false;
        return this.cachedHeight;
    }

    /**
     * Seven pixels narrower than the preferred width; both layout and drawing use this width.
     */
    public final int getContentWidth() {
        int w = this.getPreferredWidth();
        w -= 7;
        return w;
    }

    /**
     * getContentHeight is called while the background is filled, which wraps the text if needed,
     * so the line Vectors read below are current. y then steps by font height plus 2 per row, the
     * same step the height counts.
     */
    public final synchronized void paint(Graphics g) {
        int cWidth = this.getContentWidth();

        int y = this.topOffset;

        g.setColor(0xDBE8F7);
        g.fillRoundRect(0, 0, cWidth, getContentHeight(), 10, 10);

        // Buttons sit at y 10, the left one 2 pixels from the left edge and the right one 2 pixels
        // from the right edge.
        if (this.leftButtonImage != null) {
            g.drawImage(this.leftButtonImage, 2, 10, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
        }
        if (this.rightButtonImage != null) {
            g.drawImage(this.rightButtonImage, cWidth - 2 - this.rightButtonImage.getWidth(), 10, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
        }

        int x = 0;

        // draw header label
        g.setColor(this.textColor);
        TextRenderer.drawText(headerText, null, g, x + this.margin, y, cWidth, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT, this.font);

        g.setColor(0x000000);
        if (this.icon != null) {
            // The icon follows the header label and sits 2 pixels higher than the text row.
            SpriteSheets.drawFrame(g, this.icon, x + this.margin + TextRenderer.getCharsWidth(headerText, this.font) + this.gap, y - 2);
        }
        int fh = TextRenderer.getFontHeight(this.font);
        int n = this.headerLines.size();
        for (int i = 0; i < n; ++i) {
            int ax = x + this.margin;
            // Only a value's first line starts after its label; for the header that also means
            // after the icon and two gaps. Later lines start at the margin, matching the widths
            // given to wrapText.
            if (i == 0) {
                ax += TextRenderer.getCharsWidth(headerText, this.font) + this.gap + (this.icon != null?SpriteSheets.getFrameWidth(this.icon.kind):0) + this.gap;

            }
            // Each line is an int[] pair of range arguments into the value's char array, as built
            // by wrapText.
            int[] tuple = (int[]) this.headerLines.elementAt(i);
            TextRenderer.drawTextRange(this.messageText, tuple[0], tuple[1], null, g, ax, y, cWidth, this.centerFont);
            y += fh + 2;
        }
        if (this.sectionOneLines != null) {
            // draw title label
            g.setColor(this.textColor);
            TextRenderer.drawText(titleText, null, g, x + this.margin, y, cWidth, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT, this.font);

            // draw section one lines
            g.setColor(0x000000);
            int counter1 = this.sectionOneLines.size();
            for (int i = 0; i < counter1; ++i) {
                int ax = x + this.margin;
                if (i == 0) {
                    ax += TextRenderer.getCharsWidth(titleText, this.font) + this.gap;

                }
                int[] tuple = (int[]) this.sectionOneLines.elementAt(i);
                TextRenderer.drawTextRange(this.sectionOneText, tuple[0], tuple[1], null, g, ax, y, cWidth, this.centerFont);
                y += fh + 2;
            }
        } else {
            // With no section one lines the title label still gets its own row, matching the row
            // getContentHeight counted for it.
            g.setColor(this.textColor);
            TextRenderer.drawText(titleText, null, g, x + this.margin, y, cWidth, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT, this.font);
            // we do this as we don't get to loop for the height.
            y += (fh + 2);
        }

        // Section two is skipped entirely, label included, when it has no lines.
        if (this.sectionTwoLines != null) {
            // draw subtitle label
            g.setColor(this.textColor);
            TextRenderer.drawText(subtitleText, null, g, x + this.margin, y, cWidth, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT, this.font);

            // draw section two lines
            g.setColor(0x000000);
            int counter2 = this.sectionTwoLines.size();
            for (int i = 0; i < counter2; ++i) {
                int ax = x + this.margin;
                if (i == 0) {
                    ax += TextRenderer.getCharsWidth(subtitleText, this.font) + this.gap;
                }
                int[] tuple = (int[]) this.sectionTwoLines.elementAt(i);
                TextRenderer.drawTextRange(this.sectionTwoText, tuple[0], tuple[1], null, g, ax, y, cWidth, this.centerFont);
                y += fh + 2;
            }
        }

        // draw detail label
        g.setColor(this.textColor);
        TextRenderer.drawText(detailText, null, g, x + this.margin, y, cWidth, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT, this.font);

        // draw section three lines
        g.setColor(0x000000);
        int counter3 = this.sectionThreeLines.size();
        for (int i = 0; i < counter3; ++i) {
            int ax = x + this.margin;
            if (i == 0) {
                ax += TextRenderer.getCharsWidth(detailText, this.font) + this.gap;
            }
            int[] tuple = (int[]) this.sectionThreeLines.elementAt(i);
            TextRenderer.drawTextRange(this.sectionThreeText, tuple[0], tuple[1], null, g, ax, y, cWidth, this.centerFont);
            y += fh + 2;
        }

        // draw footer label
        g.setColor(this.textColor);
        TextRenderer.drawText(footerText, null, g, x + this.margin, y, cWidth, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT, this.font);

        // draw section four lines
        g.setColor(0x000000);
        int counter4 = this.sectionFourLines.size();
        for (int i = 0; i < counter4; ++i) {
            int ax = x + this.margin;
            if (i == 0) {
                ax += TextRenderer.getCharsWidth(footerText, this.font) + this.gap;
            }
            int[] tuple = (int[]) this.sectionFourLines.elementAt(i);
            TextRenderer.drawTextRange(this.sectionFourText, tuple[0], tuple[1], null, g, ax, y, cWidth, this.centerFont);
            y += fh + 2;
        }
        // The link image follows the label and the first action line starts after the image; every
        // action line is drawn one further gap to the right.
        if (this.actionLines != null) {

            // draw action label
            g.setColor(this.textColor);
            TextRenderer.drawText(linkText, null, g, x + margin, y, cWidth, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT, this.font);
            // draw the link image after the label
            int ax = x + margin;
            ax += TextRenderer.getCharsWidth(linkText, this.font) + gap;
            g.drawImage(this.linkImage, ax, y + 1, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
            ax += this.linkImage.getWidth();

            g.setColor(0x000000);

            int counter5 = this.actionLines.size();
            for (int i = 0; i < counter5; ++i) {
                if(i>0)
                    ax = x + this.margin;

                int[] tuple = (int[]) this.actionLines.elementAt(i);
                TextRenderer.drawTextRange(this.actionText, tuple[0], tuple[1], null, g, ax + gap, y, cWidth, this.centerFont);
                y += fh + 2;
            }
        }
    }

    /**
     * Needs the popup enabled and at least one button. Height and width come from the left image
     * when it exists, else the right. The band runs from y 5 to 20 plus the height, and each
     * button's zone extends 15 pixels inward: width 200 and 16-pixel buttons give left 0..33 and
     * right 167..200. Any touch in the band returns true, even if it misses both zones.
     */
    public final boolean handlePointer(int x, int y, byte type) {
        if (!this.enabled) {
            return false;
        }

        if (this.leftButtonImage == null && this.rightButtonImage == null) {
            return false;
        }

        int h = this.leftButtonImage == null?this.rightButtonImage.getHeight():this.leftButtonImage.getHeight();
        if (y >= 5 && y <= 10 + h + 10) {

            int iw = this.leftButtonImage == null?this.rightButtonImage.getWidth():this.leftButtonImage.getWidth();
            int rw = this.getContentWidth() - 2 - iw;
            if (this.leftButtonImage != null && x >= 0 && x <= 2 + iw + 15) {
                this.listener.onIndexChanged(0);
            } else if (this.rightButtonImage != null && x >= rw - 15 && x <= rw + iw + 2) {
                this.listener.onIndexChanged(1);
            }

            return true;
        }
        return false;
    }

    /**
     * Reports at most one repaint per request: when pending, clears the flag and passes rect the
     * origin and content size through union.
     */
    public final boolean handleTouch(Rect rect, int x, int y) {
        if (!this.repaintPending) {
            return false;
        }
        this.repaintPending = false;
        rect.union(x, y, this.getContentWidth(), this.getContentHeight());

        return true;
    }

    public final void onFocusLost() {
        this.repaintPending = true;
    }

    /**
     * Sends index 3 to the listener when there is one, then forces a full re-layout and a repaint.
     */
    public final void markDirty() {
        if(this.listener != null)
            this.listener.onIndexChanged(3);

        this.forceLayout = true;
        this.repaintPending = true;

    }

    public Image leftButtonImage = null;

    public Image rightButtonImage = null;

    /**
     * Colour for every label; values are drawn in black.
     */
    private int textColor = 0x5994C4;

    /**
     * Receives 0 for the left button, 1 for the right and 3 from markDirty.
     */
    public IndexListener listener = null;

    /**
     * Wrapped int[] ranges per value, built by getContentHeight; null means not yet laid out or,
     * for section one, section two and the action, absent.
     */
    private Vector headerLines;

    private Vector sectionOneLines;

    private Vector sectionTwoLines;

    private Vector sectionThreeLines;

    private Vector sectionFourLines;

    private Vector actionLines;

} // end of class NotificationPopup
