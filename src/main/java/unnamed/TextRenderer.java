package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

    /**
     * These Integer objects are the lookup keys of fontCache, so callers pass the constants rather
     * than fresh Integers of the same value.
     */
    public static final Integer FONT_SMALL = new Integer(0), FONT_MEDIUM = new Integer(1), FONT_MEDIUM_UNDERLINED =
            new Integer(2), FONT_SMALL_BOLD = new Integer(3), FONT_MEDIUM_BOLD = new Integer(4),
            FONT_MEDIUM_BOLD_UNDERLINED = new Integer(5);

    /**
     * Key 6 is registered by initFonts but is not exposed like the public keys.
     */
    private static Integer FONT_SMALL_BOLD_UNDERLINED = new Integer(6);

    public static final char[] ELLIPSIS = {'.', '.', '.'};
    private static Hashtable fontCache;

    static {
        // Leaves fontCache empty until initFonts runs; every lookup before that yields null and
        // the measuring and drawing methods fail on it.
        new TextRenderer();
        fontCache = new Hashtable();
    }

    private TextRenderer() {
    }

    /**
     * Replaces the cache on every call; each call builds a new set of the seven proportional-face
     * fonts.
     */
    public static void initFonts() {

        fontCache = new Hashtable();
        fontCache.put(FONT_MEDIUM_BOLD_UNDERLINED, Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM));
        fontCache.put(FONT_SMALL_BOLD_UNDERLINED, Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
        fontCache.put(FONT_MEDIUM,
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        fontCache.put(FONT_MEDIUM_UNDERLINED,
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM));
        fontCache.put(FONT_SMALL,
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        fontCache.put(FONT_MEDIUM_BOLD,
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        fontCache.put(FONT_SMALL_BOLD,
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
    }

    public static Font getFont(final Integer id) {
        return (Font) fontCache.get(id);
    }

    /**
     * Draws the whole text clipped to the given width, appending the ellipsis if the text does not fit.
     *
     * @param text     the characters to draw.
     * @param ellipsis the characters appended to cut text, may be null.
     * @param g        the Graphics instance to use.
     * @param x        the x coordinate of the text anchor.
     * @param y        the y coordinate of the text anchor.
     * @param maxWidth the maximum width available for text in pixels, or -1.
     * @return the x coordinate after the drawn text.
     */
    public static int drawText(char[] text, char[] ellipsis, Graphics g, int x, int y, int maxWidth,
                               int height, Integer font) {
        // A null text draws nothing and returns 0, not the starting x.
        if (text == null) {
            return 0;
        }

        return drawTextRange(text, 0, text.length, ellipsis, g, x, y, maxWidth, font);
    }

    public static int drawText(char[] text, char[] ellipsis, Graphics g, int x, int y,
                               int maxWidth, Integer fontKey) {
        // A maxWidth of -1 means unlimited; any other value of zero or below draws nothing and
        // returns 0.
        return text == null || (maxWidth <= 0 && maxWidth != -1) ? 0 : drawFittedText(text,
                0, text.length, ellipsis, g, x, y, maxWidth, fontKey);
    }

    public static int drawTextRange(final char[] chars, final int start, final int range,
                                    final char[] ellipsis, final Graphics target, final int x, final int y,
                                    final int width, final Integer fontKey) {
        if (chars == null || (width <= 0 && width != -1)) {
            return 0;
        }

        final Font font = (Font) fontCache.get(fontKey);
        target.setFont(font);

        final int clipX = target.getClipX();
        final int clipY = target.getClipY();
        final int clipHeight = target.getClipHeight();
        final int clipWidth = target.getClipWidth();

        // Nothing is visible if the line starts below the clipping rectangle
        if (y >= clipY + clipHeight) {
            return 0;
        }

        final int lineHeight = font.getHeight();
        // Example: clip bottom 100, y 90, line height 14 gives 10 pixels of visible height; a full
        // line caps it at 14.
        int renderedHeight = (clipY + clipHeight - y);
        if (renderedHeight > lineHeight) {
            // Clip to a single line
            renderedHeight = lineHeight;
        }

        // x2 is the number of characters to draw and stays at the full range unless an ellipsis
        // forces a cut.
        int x2 = range;
        int totalWidth = 0;

        final int lastCharIndex = start + range;
        int requiredWidth =
                (ellipsis == null) ? 0 : font.charsWidth(ellipsis, 0, ellipsis.length);
        // Characters are measured only when a positive width and a non-empty ellipsis are given;
        // an ellipsis as wide as the space is dropped.
        if (width > 0 && requiredWidth > 0) {
            if (requiredWidth >= width) {
                requiredWidth = 0;
            } else {
                for (int i = start; i < lastCharIndex; i++) {
                    totalWidth += font.charWidth(chars[i]);
                    if (totalWidth > width) {
                        // Steps back from the overflowing character until the kept prefix plus the
                        // ellipsis fits; the first character is never removed here.
                        for (int j = i; j > start; j--) {
                            totalWidth -= font.charWidth(chars[j]);

                            if (totalWidth + requiredWidth <= width) {
                                x2 = j - start;
                                break;
                            }
                        }

                        break;
                    }
                }
            }
        }

        // Narrows the clip to the text box; with width -1 the box reaches to the right edge of the
        // old clip.
        target.setClip(x < clipX ? clipX : x, y < clipY ? clipY : y, width > 0 ? width
                : clipX + clipWidth - x, renderedHeight);

        // Anchor 0x14 is TOP | LEFT in the lcdui Graphics constants.
        target.drawChars(chars, start, x2, x, y, 0x14);

        if (x2 < range && requiredWidth > 0) {
            target.drawChars(ellipsis, 0, ellipsis.length, x + totalWidth, y, 0x14);
        }

        // Puts back the clip saved above so later painting is not cut to this line.
        target.setClip(clipX, clipY, clipWidth, clipHeight);
        // totalWidth stays 0 when nothing was measured, so without an ellipsis the result is x
        // only.
        return x + totalWidth + requiredWidth;
    }

    public static int drawFittedText(final char[] chars, final int start, final int range,
                                     final char[] lineEllipsis, final Graphics target, final int x, final int y,
                                     final int width, final Integer fontKey) {
        // Same fitting as drawTextRange, but without clipping; the backward scan here can also
        // drop the first character.
        if (chars == null || (width <= 0 && width != -1)) {
            return 0;
        }

        final Font font = (Font) fontCache.get(fontKey);
        int x2 = range;
        int totalWidth = 0;

        final int lastCharIndex = start + range;
        int requiredWidth =
                (lineEllipsis == null) ? 0 : font
                        .charsWidth(lineEllipsis, 0, lineEllipsis.length);

        if (width > 0 && requiredWidth > 0) {
            if (requiredWidth >= width) {
                requiredWidth = 0;
            } else {
                for (int i = start; i < lastCharIndex; i++) {
                    totalWidth += font.charWidth(chars[i]);
                    if (totalWidth > width) {
                        for (int j = i; j >= start; j--) {
                            totalWidth -= font.charWidth(chars[j]);

                            if (totalWidth + requiredWidth <= width) {
                                x2 = j - start;
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }

        target.setFont(font);
        // An ellipsis too wide to fit suppresses the text altogether, not just the ellipsis.
        if (lineEllipsis != null && requiredWidth <= 0) {
            // Cancels drawing
        } else {
            target.drawChars(chars, start, x2, x, y, 0x14);
        }

        if (x2 < range && requiredWidth > 0) {
            target.drawChars(lineEllipsis, 0, lineEllipsis.length, x + totalWidth, y,
                    0x14);
        }
        return x + totalWidth + requiredWidth;
    }


    /**
     * Returns the total width for the passed string value and font id.
     *
     * @param value the string to measure.
     * @param id    the font id to use for measurement.
     * @return the total width of the text.
     */
    public static int getStringWidth(final String value, final Integer id) {
        final Font font = (Font) fontCache.get(id);
        return font.stringWidth(value);
    }

    /**
     * Returns the total width for the passed chars and font id.
     *
     * @param value the chars to measure.
     * @param id    the font id to use for measurement.
     * @return the total width of the text.
     */
    public static int getCharsWidth(final char[] value, final Integer id) {
        // The second null check below can never trigger, because value was checked above.
        if (value == null) {
            return 0;
        }

        final int length = value.length;
        final Integer id2 = id;
        final int range = length;
        final int start = 0;
        final char[] chars = value;

        if (chars == null) {
            return 0;
        }

        final Font font = (Font) fontCache.get(id2);

        int totalWidth = 0;

        final int lastCharIndex = start + range;
        for (int i = start; i < lastCharIndex; i++) {
            totalWidth += font.charWidth(chars[i]);
        }
        return totalWidth;
    }

    /**
     * Returns the height of the passed font id.
     *
     * @param id the font id to use for measurement.
     * @return the height of the font id.
     */
    public static int getFontHeight(final Integer id) {

        final Font font = (Font) fontCache.get(id);
        return font.getHeight();
    }

    public static Vector wrapText(final char[] chars, final int initialWidth,
                                  final int followingWidth, final Integer fontKey) {
        // Invalid input gives an empty Vector, so callers always get a non-null list.
        if (chars == null || initialWidth < 1 || followingWidth < 1) {
            return new Vector();
        }

        return wrapLines(chars, 0, chars.length, initialWidth, followingWidth, fontKey);
    }

    public static Vector wrapText(final char[] chars, final int width, final Integer fontKey) {
        if (chars == null || width < 1) {
            return new Vector();
        }

        return wrapLines(chars, 0, chars.length, width, width, fontKey);
    }

    public static Vector wrapText(final char[] chars, final int start, final int range,
                                  final int width, final Integer fontKey) {
        if (chars == null || start < 0 || range < 0 || width < 1) {
            return new Vector();
        }

        return wrapLines(chars, start, range, width, width, fontKey);
    }

    /**
     * Splits the range into lines, breaking at the last space that fits; each entry is {start, length}.
     */
    private static Vector wrapLines(final char[] chars, final int start, final int range,
                                    final int initialWidth, final int followingWidth, final Integer fontKey) {

        final Vector results = new Vector();
        final Font font = (Font) fontCache.get(fontKey);

        // Starts one before the range because the loop increments first; each later line begins
        // right after the previous break character.
        int lineStart = start - 1;
        int end = start + range;
        int width = initialWidth;

        do {
            lineStart++;

            // If the whole rest fits, the line runs to the end of the range.
            int lineEnd = end - 1;

            int lineBreaker = -1;
            int currentWidth = 0;
            for (int i = lineStart; i < end; i++) {
                final char chr = chars[i];
                currentWidth += font.charWidth(chr);

                if (currentWidth <= width) {
                    if (chr == ' ') {
                        lineBreaker = i;
                    }
                } else {
                    // Without a space that fits, the line ends before the overflowing character
                    // (or after it, when it is the line's first and alone wider than the width);
                    // with one, the space is kept at the line's end.
                    if (lineBreaker == -1) {
                        lineEnd = i > lineStart ? i - 1 : i;
                    } else {
                        lineEnd = lineBreaker;
                    }
                    break;
                }
            }

            results.addElement(new int[]{lineStart, lineEnd - lineStart + 1});
            lineStart = lineEnd;
            // Only the first line uses initialWidth; all later lines use followingWidth.
            width = followingWidth;
        } while (lineStart < end - 1);

        return results;
    }
}
