/*
 * Checks TextRenderer.wrapText, which returns each line as {start, length} into the char array, by
 * rebuilding the lines as substrings joined with "|". Limits are sums of the small font's
 * charWidth, so a width fits an exact string.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** Line breaking of chat bubbles, mail bodies and wrapped labels. */
public class TextRendererTest {

	private static Font font;

	@BeforeClass
	public static void setUp() {
		MidpContext.init();
		TextRenderer.initFonts();
		font = TextRenderer.getFont(TextRenderer.FONT_SMALL);
	}

	private static int width(String s) {
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			w += font.charWidth(s.charAt(i));
		}
		return w;
	}

	private static String lines(String text, int first, int following) {
		Vector lines = TextRenderer.wrapText(text.toCharArray(), first, following, TextRenderer.FONT_SMALL);
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < lines.size(); i++) {
			int[] line = (int[]) lines.elementAt(i);
			b.append('|').append(text.substring(line[0], line[0] + line[1]));
		}
		return b.toString();
	}

	@Test
	public void breaksAtTheLastSpaceThatFitsElseInsideTheWord() {
		int w = width("hello world ");
		// The break comes after the space that fits, so it stays on the first line.
		assertEquals("|hello world |again", lines("hello world again", w, w));
		assertEquals("|hello world", lines("hello world", w, w));
		int three = width("abc");
		// With no space the word is cut where the width runs out: three letters per line.
		assertEquals("|abc|def|gh", lines("abcdefgh", three, three));
		// only the first line gets the first width
		assertEquals("|ab |cd ef", lines("ab cd ef", width("ab "), width("cd ef")));
		// The three-argument form accepts null text and returns no lines.
		assertEquals(0, TextRenderer.wrapText(null, w, TextRenderer.FONT_SMALL).size());
	}

	/**
	 * The timeout fails the test instead of hanging if wrapping stops making progress on a
	 * character wider than the limit.
	 */
	@Test(timeout = 5000)
	public void aCharacterWiderThanTheWidthTakesALineOfItsOwn() {
		int narrow = width("W") - 1;
		assertEquals("|W|W", lines("WW", narrow, narrow));
		// After the lone W, the second width applies to "ab".
		assertEquals("|W|ab", lines("Wab", narrow, width("ab")));
	}
}
