/*
 * Tests OptionList dropdowns and IconLabelList alert rows inside ScrollList forms on the shared
 * canvas. The first two tests open a three-value list with FIRE, move through it with keys or the
 * pointer, and check the chosen value and what the listener got. The third measures alert rows and
 * compares pixel snapshots, so two routes to the same state must draw identical images.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Choices on the settings and profile forms: FIRE opens the list, arrows move, FIRE closes and reports. */
public class OptionListTest {

	@BeforeClass
	public static void setUp() {
		MidpContext.initCanvas();
	}

	/**
	 * The item handed to handleItem; it stays null until FIRE closes an open list.
	 */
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
		// Three DOWNs from the first of three values end on Away with value 3, so moving does not
		// wrap.
		form.acceptsKey(down);
		form.acceptsKey(down);
		form.acceptsKey(down);
		// The second FIRE closes the list and reports the list itself to the handler.
		assertTrue(form.acceptsKey(fire));
		assertSame(choice, reported);
		assertEquals(new Integer(3), choice.getSelectedValue());
		// indexOf looks a value up by its label, here position 2.
		assertEquals(2, choice.indexOf("Away"));
	}

	@Test
	public void anExpandedListWithoutListenerIgnoresItsBottomEdgeAndCloses() {
		OptionList choice = new OptionList(0, 120, false, TextRenderer.FONT_SMALL);
		choice.addItem("Online", new Integer(1));
		choice.addItem("Busy", new Integer(2));
		choice.addItem("Away", new Integer(3));
		ScrollList form = new ScrollList(null, false, true, (byte) 1, true, false);
		form.addItem(choice, true, true, 0, 0);
		AppState.canvas.addChild(form);
		form.normalizeSelection();
		int fire = AppState.canvas.getKeyCode(Canvas.FIRE);
		assertTrue(form.acceptsKey(fire));
		for (int i = 0; i < 5; i++) {
			choice.handleTouch(new Rect(), 10, 40);
		}
		// The open list's height is three rows of the small font plus 6 each; x is 5 pixels inside
		// the left edge of a 120-wide list centred in its preferred width.
		int rows = 3 * (TextRenderer.getFontHeight(TextRenderer.FONT_SMALL) + 6);
		int x = ((choice.getPreferredWidth() - 120) >> 1) + 5;
		// y 40 + rows is the first pixel below the list, so it is refused; one pixel higher is
		// accepted and picks the last value.
		assertFalse(choice.handlePointer(x, 40 + rows, (byte) 0));
		assertTrue(choice.handlePointer(x, 40 + rows - 1, (byte) 0));
		assertEquals(new Integer(3), choice.getSelectedValue());
		// With no listener, FIRE still closes the list and keeps value 3.
		assertTrue(form.acceptsKey(fire));
		assertEquals(new Integer(3), choice.getSelectedValue());
	}

	/**
	 * Paints the list into an image as wide as the canvas and 80 high, and returns its ARGB pixels
	 * for comparison.
	 */
	private static int[] shot(IconLabelList list) {
		int w = AppState.canvas.getCanvasWidth();
		Image image = Image.createImage(w, 80);
		list.paint(image.getGraphics());
		int[] rgb = new int[w * 80];
		image.getRGB(rgb, 0, w, 0, 0, w, 80);
		return rgb;
	}

	/**
	 * A focused list of count rows with blank 8x8 icons, labelled first and then "Row i", in its
	 * own form on the canvas.
	 */
	private static IconLabelList rows(String first, int count) {
		IconLabelList list = new IconLabelList();
		list.iconOn = list.iconOff = Image.createImage(8, 8);
		for (int i = 0; i < count; i++) {
			list.addItem(i == 0 ? first : "Row " + i, true, false, TextRenderer.FONT_SMALL, TextRenderer.FONT_MEDIUM_BOLD);
		}
		ScrollList form = new ScrollList(null, false, true, (byte) 2, true, false);
		form.addItem(list, true, false, 0, 0);
		AppState.canvas.addChild(form);
		list.setFocused(true);
		return list;
	}

	@Test
	public void alertRowsMeasureRenameAndHighlightOneRow() {
		IconLabelList three = rows("Row 0", 3);
		// Two rows of 20 pixels plus one as tall as the medium bold font, plus 2.
		assertEquals(2 + 2 * 20 + TextRenderer.getFontHeight(TextRenderer.FONT_MEDIUM_BOLD), three.getContentHeight());

		IconLabelList once = rows("Row 0", 4), back = rows("Row 0", 4);
		int down = AppState.canvas.getKeyCode(Canvas.DOWN), up = AppState.canvas.getKeyCode(Canvas.UP);
		// One list goes down once; the other goes down twice and back up. Both end on index 1 and
		// must paint the same pixels, so no highlight is left on row 2.
		once.acceptsKey(down);
		back.acceptsKey(down);
		back.acceptsKey(down);
		back.acceptsKey(up);
		assertEquals(1, back.getSelectedIndex());
		assertArrayEquals(shot(once), shot(back));

		IconLabelList renamed = rows("Old", 1);
		// Renaming the only row must paint exactly like a list built with the new label.
		renamed.setItemText(0, "New", true, true);
		assertArrayEquals(shot(rows("New", 1)), shot(renamed));
	}
}
