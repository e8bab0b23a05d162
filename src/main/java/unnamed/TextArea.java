/*
 * A rounded box widget that shows wrapped text followed by wrapped hint lines, or, when built from
 * a message array, those messages joined into one block. layoutLines wraps the text to a width
 * derived from the parent, stores the line ranges and caches the total height. paint walks those
 * ranges with the same line step. Each change sets dirty, and handleTouch then reports the box
 * once for repainting. A FIRE key while enabled and focused, or a pointer event of kind 1, passes
 * editorModel to the action listener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ini.gui.AddContactForm;

public final class TextArea extends Widget {

    /**
     * Paragraph separator used in both joining and splitting text; the characters spell "&#xD;".
     */
    private static final char[] CARRIAGE_RETURN_ENTITY = new char[]{'&', '#', 'x', 'D', ';'};

    /**
     * When wrappedChars is set, layoutLines uses only it and ignores textChars and labelChars.
     */
    private char[] textChars;
    private char[] wrappedChars;
    private Integer fontKey = TextRenderer.FONT_SMALL;
    private boolean dirty = false;
    /**
     * Starts at -1; getContentHeight reuses it only while it is positive and markDirty has not set
     * heightInvalid.
     */
    private int cachedHeight = -1;
    private int padding = 5;
    /**
     * Each vector holds int[]{start, length} ranges into textChars, labelChars and wrappedChars
     * respectively.
     */
    private Vector lineRanges;
    private Vector hintLineRanges;
    private Vector bottomLineRanges;
    /**
     * When true, the box is at least as tall as the parent's content height; the constructors that
     * take a label set it to false.
     */
    private boolean autoHeight = true;
    public String label = null;
    private ItemHandler actionListener = null;
    public int backgroundColor;
    public int foregroundColor;
    private boolean heightInvalid = false;
    private char[] labelChars;
    public InputField editorModel;


    public TextArea(String text, int width) {

        if (text != null) {
            textChars = text.toCharArray();
        }
        // applyText copies into this model when isRead is true, and reloadText copies its text
        // back into the widget.
        editorModel = new InputField(null, 0, width);

        initColors();
    }

    public TextArea(String text, int width, String label, boolean search, boolean focused) {

        if (text != null) {
            textChars = text.toCharArray();
        }
        editorModel = new InputField(null, 0, width);

        this.label = label;
        this.focused = false;
        this.autoHeight = false;
        initColors();
    }

    public TextArea(String[] messages, int width, String label, boolean search,
                    boolean focused) {
        super();
        textChars = null;
        final Vector v = new Vector();

        for (int i = 0; i < messages.length; i++) {

            v.addElement(messages[i].toCharArray());
        }

        // The messages are joined with the separator in between, and wrapText later splits them
        // back into paragraphs.
        wrappedChars = AddContactForm.joinSegments(v, CARRIAGE_RETURN_ENTITY);

        editorModel = new InputField(null, 0, width);


        this.label = label;
        this.focused = false;
        this.autoHeight = false;
        initColors();
    }

    private void initColors() {
        // The color (186, 213, 238) fills the box while focused; white fills it otherwise.
        backgroundColor = (186 << 16) | (213 << 8) | 238;
        foregroundColor = 0xffffff;
    }

    public final int getContentHeight() {

        // A cached value of 0 or -1 counts as missing, so layout is retried, for example once a
        // parent gives the widget a width.
        if (cachedHeight > 0 && !heightInvalid) {
            return cachedHeight;
        }

        heightInvalid = false;
        return layoutLines();
    }

    public final int getContentWidth() {
        // This is 4 pixels narrower than the preferred width, the same inset that paint and the
        // hit test use.
        return getPreferredWidth() - 4;
    }

    public final int getPreferredHeight(UiComponent child) {
        return 0;
    }

    public final int getPreferredWidth(UiComponent child) {
        return 0;
    }

    public final void addActionListener(ItemHandler l) {
        actionListener = l;
    }

    public final boolean acceptsKey(int keyCode) {
        if (!enabled || !focused) {
            return false;
        }

        final int gameAction;

        // Only FIRE is consumed, and it notifies the action listener through onHide.
        if ((gameAction = getGameAction(keyCode)) == Canvas.FIRE) {
            onHide();
            return true;
        }

        return false;
    }

    public final void onFocusLost() {

        this.dirty = true;
    }

    public final void setHint(String value) {
        // value must not be null, since it is converted without a check.
        labelChars = value.toCharArray();

        layoutLines();

        this.dirty = true;
    }

    public final void reloadText() {
        if (editorModel != null) {
            String value = this.editorModel.getText();
            applyText(value, false);
        }

    }

    public final void setText(String value) {
        applyText(value, false);
    }

    /**
     * Only isRead copies the message into editorModel, which setText and reloadText avoid by
     * passing false. A null message clears the text.
     */
    public final void applyText(String message, boolean isRead) {

        if (isRead && editorModel != null) {
            this.editorModel.setText(message);
        }

        this.textChars =
                message == null ? null : message.toCharArray();

        layoutLines();
        this.dirty = true;
    }

    /**
     * Splits the text at carriage return entities and wraps each paragraph to the given width.
     */
    private Vector wrapText(char[] chars, int width) {
        Vector wrapped = new Vector();
        // Each paragraph's lines are appended in order, and their ranges are offsets into the
        // whole array.
        final Vector paragraphs = AddContactForm.splitSegments(chars, CARRIAGE_RETURN_ENTITY);

        final int count = paragraphs.size();
        for (int i = 0; i < count; i++) {
            final int[] paragraph = (int[]) paragraphs.elementAt(i);
            final Vector result =
                    TextRenderer.wrapText(chars, paragraph[0], paragraph[1], width, fontKey);

            final int layoutCount = result.size();
            for (int j = 0; j < layoutCount; j++) {
                wrapped.addElement(result.elementAt(j));
            }
        }
        return wrapped;
    }

    private int layoutLines() {

        // Text width inside the rounded box
        final int width = getPreferredWidth() - 4 - (padding << 1) - 8;
        if (width <= 0) {
            // When no width is known yet, the previous height, possibly -1, is returned and the
            // line ranges are left untouched.
            return cachedHeight;
        }

        if (wrappedChars == null) {
            if ((textChars == null || textChars.length == 0) &&
                    (labelChars == null || labelChars.length == 0)) {
                // With neither text nor hint, the box takes the parent's content height.
                cachedHeight = parent.getContentHeight();
            } else {
                // For example, with font height 12, two text lines and one hint line give 5 + 28 +
                // 14 + 10 = 57.
                lineRanges = wrapText(textChars, width);
                hintLineRanges = wrapText(labelChars, width);
                // Each line takes the font height plus 2 pixels, matching the step used in paint,
                // and text followed by a hint has the 10-pixel gap paint leaves between them.
                cachedHeight = padding + (lineRanges.size() * (TextRenderer.getFontHeight(fontKey) + 2)) +
                        (hintLineRanges.size() * (TextRenderer.getFontHeight(fontKey) + 2)) +
                        (textChars != null && textChars.length > 0 && hintLineRanges.size() > 0 ? 10 : 0);
            }
        } else {
            bottomLineRanges = wrapText(wrappedChars, width);
            // The message form pads both top and bottom, so 3 lines at font height 12 give 10 + 42
            // = 52.
            cachedHeight =
                    (2 * padding) + (bottomLineRanges.size() * (TextRenderer.getFontHeight(fontKey) + 2));
        }

        return cachedHeight;
    }


    public final void paint(final Graphics g) {

        // Drawing starts padding pixels down, and each line moves down by the font height plus 2.
        int depth = padding;

        if (focused) {
            g.setColor(backgroundColor);
        } else {
            g.setColor(foregroundColor);
        }

        // The box uses the same inset as layoutLines horizontally, the full total height and a
        // corner arc of 10.
        g.fillRoundRect(padding, 0, getPreferredWidth() - 4 - (this.padding << 1), getTotalHeight(), 10, 10);

        g.setColor(0x000000);
        int[] r2;

        final int height = 2 + TextRenderer.getFontHeight(fontKey);
        if (lineRanges != null && textChars != null &&
                textChars.length > 0) {


            int count2 = lineRanges.size();
            if (count2 > 0) {


                for (int i = 0; i < count2; i++) {

                    r2 = (int[]) lineRanges.elementAt(i);

                    // With a null ellipsis and width -1, drawFittedText draws the whole range, so
                    // wrapped lines are never cut again.
                    TextRenderer.drawFittedText(textChars, r2[0], r2[1], null,
                            g, 10, depth, -1, fontKey);
                    depth += height;
                }
                // Leaves a 10-pixel gap before the hint lines, which the stored height includes when
                // there are hint lines.
                depth += 10;
            }
        }

        if (hintLineRanges != null) {


            int count2 = hintLineRanges.size();
            if (count2 > 0) {


                for (int i = 0; i < count2; i++) {

                    r2 = (int[]) hintLineRanges.elementAt(i);

                    TextRenderer.drawFittedText(labelChars, r2[0], r2[1], null,
                            g, 10, depth, -1, fontKey);
                    depth += height;
                }
                depth += 5;
            }
        }

        // These ranges exist only for the message array form, where the text and hint ranges are
        // never computed.
        if (bottomLineRanges != null) {


            int count2 = bottomLineRanges.size();
            if (count2 > 0) {

                for (int i = 0; i < count2; i++) {

                    r2 = (int[]) bottomLineRanges.elementAt(i);

                    TextRenderer.drawFittedText(wrappedChars, r2[0], r2[1], null, g, 10, depth,
                            -1, fontKey);
                    depth += height;
                }
            }
        }


    }

    public final int getTotalHeight() {
        // Returns the larger of the two heights. For example, a parent height of 80 and a content
        // height of 57 give 80.
        final int h1 = this.autoHeight && parent != null ? parent.getContentHeight() : 0;
        final int h2 = getContentHeight();

        if (h1 > h2) {
            return h1;
        } else {
            return h2;
        }
    }

    public final boolean handlePointer(int localX, int localY,
                                       final byte virtualKey) {
        if (!enabled) {
            return false;
        }

        final int contentWidth = getPreferredWidth() - 4;
        final int contentHeight = getTotalHeight();

        // The bounds are inclusive and cover the same area as the painted box.
        if (localX >= 0 && localX <= contentWidth && localY >= 0
                && localY <= contentHeight) {
            // Kind 1 fires the action; any other kind only takes the focus.
            if (virtualKey == 1) {
                onHide();
            } else {
                setFocused(true);
            }
            return true;
        } else {
            return false;
        }
    }

    public final boolean handleTouch(final Rect result, final int x, final int y) {
        // The box is reported once per change, and clearing dirty makes later calls return false
        // until something marks it again.
        if (!this.dirty) {
            return false;
        }

        dirty = false;

        result.union(x, y, this.getPreferredWidth() - 4, getTotalHeight());
        return true;
    }

    public final void setFocused(boolean focused) {
        this.focused = focused;
        this.dirty = true;
    }

    public final boolean isFocused() {
        return focused;
    }


    public final void markDirty() {
        // This does not trigger a repaint; it only forces the next getContentHeight to lay the
        // lines out again.
        heightInvalid = true;
    }

    public final void onHide() {
        // Without a listener, the action is silently ignored.
        if (actionListener != null) {
            actionListener.handleItem(editorModel);
        }
    }
}
