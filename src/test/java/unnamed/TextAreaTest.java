/*
 * Checks TextArea heights with line = small font height plus 2: a body is 5 plus one line per text
 * line, an alert built from strings is 10 plus one line each, and a hint adds 10 and its own line.
 */
package unnamed;

import static org.junit.Assert.*;


import org.junit.BeforeClass;
import org.junit.Test;

/** Mail bodies and alert texts: each "&#xD;" entity starts a new line. */
public class TextAreaTest {

	@BeforeClass
	public static void setUp() {
		MidpContext.initCanvas();
	}

	private static TextArea inForm(TextArea box) {
		ScrollList form = new ScrollList(null, false, true, (byte) 1, true, false);
		form.addItem(box, true, true, 0, 0);
		AppState.canvas.addChild(form);
		return box;
	}

	@Test
	public void paragraphEntitiesBreakLines() {
		int line = TextRenderer.getFontHeight(TextRenderer.FONT_SMALL) + 2;
		TextArea body = inForm(new TextArea("", 100));
		body.setText("Hi Bob see you");
		assertEquals(5 + line, body.getContentHeight());
		// Each of the two entities starts a line, so the height grows from 5 + line to 5 + 3 *
		// line.
		body.setText("Hi&#xD;Bob&#xD;see you");
		assertEquals(5 + 3 * line, body.getContentHeight());

		TextArea alert = inForm(new TextArea(new String[] {"Wrong password", "Try again"}, 100, "0", false, false));
		assertEquals(10 + 2 * line, alert.getContentHeight());

		// a hint below the text, 10 pixels apart
		body.setText("Hi Bob");
		body.setHint("Tap to reply");
		assertEquals(5 + line + 10 + line, body.getContentHeight());
	}
}
