/*
 * Measures MessageBubble heights with the text in one part: a bubble is 4 pixels plus one
 * small-font line height plus 1 for each wrapped row. A short text, a long text, a relayout and a
 * bubble with no parent are checked; bubble() hosts each one in a chat-style ScrollList on the
 * shared canvas.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;


import org.junit.BeforeClass;
import org.junit.Test;

/** Chat messages: the text wraps inside the bubble and survives a new layout. */
public class MessageBubbleTest {

	@BeforeClass
	public static void setUp() {
		MidpContext.initCanvas();
	}

	private static MessageBubble bubble(String text) {
		Vector parts = new Vector();
		parts.addElement(text);
		Color white = new Color(0xFFFFFF);
		MessageBubble bubble = new MessageBubble(null, parts, new Color(0), white, white, white);
		ScrollList chat = new ScrollList(null, false, true, (byte) 1, true, false);
		chat.addItem(bubble, true, true, 0, 3);
		AppState.canvas.addChild(chat);
		return bubble;
	}

	@Test
	public void longTextWrapsIntoRowsAndKeepsThemOnRelayout() {
		// One row is the small font's height plus 1; a short text takes a single row, so its
		// height is 4 + row.
		int row = TextRenderer.getFontHeight(TextRenderer.FONT_SMALL) + 1;
		assertEquals(4 + row, bubble("hello there").getContentHeight());

		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 60; i++) {
			text.append("word ");
		}
		MessageBubble bubble = bubble(text.toString());
		// max is the bubble width less 12, used as the usable text width; minRows is the ceiling
		// of the text width over max, e.g. a width of 600 with max 100 gives 6, and the wrapped
		// rows must number at least that and fewer than twice that.
		int max = bubble.getContentWidth() - 12;
		int minRows = (TextRenderer.getFont(TextRenderer.FONT_SMALL).stringWidth(text.toString()) + max - 1) / max;
		int height = bubble.getContentHeight();
		int rows = (height - 4) / row;
		assertEquals(4 + rows * row, height);
		assertTrue(rows >= minRows && rows < 2 * minRows);

		// markDirty forces a new layout, which must give back the same height.
		bubble.markDirty();
		assertEquals(height, bubble.getContentHeight());
	}

	/**
	 * With no width, wrapping must still end; the timeout turns a loop that never stops into a
	 * failure, and each of the two characters takes its own row.
	 */
	@Test(timeout = 5000)
	public void aBubbleNarrowerThanOneCharacterPutsEachOnARow() {
		Vector parts = new Vector();
		parts.addElement("hi");
		Color white = new Color(0xFFFFFF);
		// no parent: no width at all
		MessageBubble bubble = new MessageBubble(null, parts, new Color(0), white, white, white);
		assertEquals(4 + 2 * (TextRenderer.getFontHeight(TextRenderer.FONT_SMALL) + 1), bubble.getContentHeight());
	}
}
