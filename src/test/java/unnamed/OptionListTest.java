package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Choices on the settings and profile forms: FIRE opens the list, arrows move, FIRE closes and reports. */
public class OptionListTest {

	@BeforeClass
	public static void setUp() {
		MidpContext.initCanvas();
	}

	private UiComponent reported;

	@Test
	public void fireOpensArrowsChooseFireReports() {
		OptionList choice = new OptionList(0, 120, false, TextRenderer.FONT_SMALL);
		choice.addItem("Online", new Integer(1));
		choice.addItem("Busy", new Integer(2));
		choice.addItem("Away", new Integer(3));
		choice.setListener(new ItemHandler() {
			public void handleItem(UiComponent item) {
				reported = item;
			}
		});
		ScrollList form = new ScrollList(null, false, true, (byte) 1, true, false);
		form.addItem(choice, true, true, 0, 0);
		AppState.canvas.addChild(form);
		form.normalizeSelection();
		int down = AppState.canvas.getKeyCode(Canvas.DOWN), fire = AppState.canvas.getKeyCode(Canvas.FIRE);

		// closed, DOWN is the form's and changes nothing
		form.acceptsKey(down);
		assertEquals(new Integer(1), choice.getSelectedValue());

		assertTrue(form.acceptsKey(fire));
		assertNull(reported);
		form.acceptsKey(down);
		form.acceptsKey(down);
		form.acceptsKey(down);
		assertTrue(form.acceptsKey(fire));
		assertSame(choice, reported);
		assertEquals(new Integer(3), choice.getSelectedValue());
		assertEquals(2, choice.indexOf("Away"));
	}
}
