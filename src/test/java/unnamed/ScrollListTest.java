/*
 * Drives ScrollList through key presses, taps and painting on the canvas that
 * MidpContext.initCanvas prepares, checking the selected and focused entry and the scroll offset.
 * Each list is added to AppState.canvas first, because its visible height is read back from the
 * canvas with getPreferredHeight. The expected offsets take one TextItem row as the small font
 * height plus 4, with the text in the top part and 4 pixels below it.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The forms of every screen: selection moves between selectable entries and the view follows it. */
public class ScrollListTest {

	@BeforeClass
	public static void setUp() {
		MidpContext.initCanvas();
		// The arrow and corner images are static, so they are set once here, before any list in
		// these tests is built or painted.
		ScrollList.arrowImage = Image.createImage(6, 6);
		ScrollList.cornerImage = Image.createImage(6, 6);
	}

	/**
	 * Turns a game action such as Canvas.DOWN into the key code the canvas reports for it, which
	 * acceptsKey expects.
	 */
	private static int key(int action) {
		return AppState.canvas.getKeyCode(action);
	}

	/**
	 * Across these tests mode 1 gives a list whose selection moves between entries and mode 2 one
	 * that scrolls freely.
	 */
	private static ScrollList form(byte mode) {
		ScrollList list = new ScrollList(null, false, true, mode, true, false);
		AppState.canvas.addChild(list);
		return list;
	}

	private static TextItem row(String text) {
		return new TextItem(text, 1, 0, TextRenderer.FONT_SMALL, false);
	}

	@Test
	public void arrowsSkipEntriesThatCannotBeSelected() {
		ScrollList list = form((byte) 1);
		TextItem first = row("first"), second = row("second");
		// The third argument marks an entry selectable; the spacer and the trailing label get
		// false, so the selection has to jump over them.
		list.addItem(first, true, true, 0, 0);
		list.addItem(new SpacerItem(6), true, false, 0, 0);
		list.addItem(second, true, true, 0, 0);
		list.addItem(row("label"), true, false, 0, 0);
		list.normalizeSelection();
		assertEquals(0, list.getSelectedIndex());

		assertTrue(list.acceptsKey(key(Canvas.DOWN)));
		assertEquals(2, list.getSelectedIndex());
		assertTrue(second.isFocused());
		assertFalse(first.isFocused());
		// At the last selectable entry DOWN is still consumed, yet the selection stays at 2
		// because the label below cannot be selected.
		assertTrue(list.acceptsKey(key(Canvas.DOWN)));
		assertEquals(2, list.getSelectedIndex());

		assertTrue(list.acceptsKey(key(Canvas.UP)));
		assertEquals(0, list.getSelectedIndex());
		assertTrue(first.isFocused());
	}

	@Test
	public void moveToEndLeavesOnlyTheLastEntryFocused() {
		ScrollList chat = form((byte) 1);
		TextItem first = row("first"), last = row("last");
		chat.addItem(first, true, true, 0, 3);
		chat.addItem(row("middle"), true, true, 0, 3);
		chat.addItem(last, true, true, 0, 3);
		chat.normalizeSelection();
		// moveToEnd has to move the focus as well as the index, so the first entry must lose it.
		chat.moveToEnd();
		assertEquals(2, chat.getSelectedIndex());
		assertTrue(last.isFocused());
		assertFalse(first.isFocused());
	}

	@Test
	public void viewFollowsTheSelectionDownAndBack() {
		ScrollList list = form((byte) 1);
		int rows = 40;
		for (int i = 0; i < rows; i++) {
			list.addItem(row("row " + i), true, true, 0, 0);
		}
		list.normalizeSelection();
		// view is the visible height and pitch the height of one row including its 4-pixel gap.
		int view = AppState.canvas.getPreferredHeight(list);
		int pitch = TextRenderer.getFontHeight(TextRenderer.FONT_SMALL) + 4;
		for (int i = 1; i < rows; i++) {
			list.acceptsKey(key(Canvas.DOWN));
			// The offset is clamped at 0 before the row bounds are compared.
			int scroll = Math.max(0, list.updateScroll());
			assertEquals(i, list.getSelectedIndex());
			// Row i spans i*pitch to i*pitch+pitch-4 and both ends must lie within
			// scroll..scroll+view; with pitch 16 and view 200, row 12 spans 192..204, so scroll
			// must be at least 4.
			assertTrue("row " + i + " below the view", i * pitch + pitch - 4 <= scroll + view);
			assertTrue("row " + i + " above the view", i * pitch >= scroll);
		}
		// At the last row the offset is all 40 rows minus the view, so the last row's gap is
		// scrolled in as well.
		assertEquals(rows * pitch - view, list.updateScroll());
		for (int i = rows - 2; i >= 0; i--) {
			list.acceptsKey(key(Canvas.UP));
			int scroll = Math.max(0, list.updateScroll());
			assertTrue("row " + i + " above the view", i * pitch >= scroll);
		}
		// Back at row 0 the list must rest at offset 0.
		assertEquals(0, list.scrollY);
	}

	@Test
	public void freeScrollStepsAnEighthUpToTheEnd() {
		// With no selectable entries each key press moves the view by view>>3, an eighth of its
		// height: a 200-pixel view steps 25 pixels.
		ScrollList list = form((byte) 2);
		for (int i = 0; i < 40; i++) {
			list.addItem(row("line " + i), true, false, 0, 0);
		}
		list.normalizeSelection();
		int view = AppState.canvas.getPreferredHeight(list);
		// max is the furthest offset: the height of all 40 rows minus the visible height.
		int max = 40 * (TextRenderer.getFontHeight(TextRenderer.FONT_SMALL) + 4) - view;
		assertFalse(list.isAtEnd());
		list.acceptsKey(key(Canvas.DOWN));
		assertEquals(view >> 3, list.updateScroll());
		// 100 presses are more than needed to reach max, which checks that the offset stops there.
		for (int i = 0; i < 100; i++) {
			list.acceptsKey(key(Canvas.DOWN));
			list.updateScroll();
		}
		assertEquals(max, list.scrollY);
		assertTrue(list.isAtEnd());
		list.acceptsKey(key(Canvas.UP));
		// UP from the end steps back the same eighth.
		assertEquals(max - (view >> 3), list.updateScroll());
	}

	@Test
	public void scrollBarThumbMovesWithTheList() {
		ScrollList list = form((byte) 2);
		for (int i = 0; i < 40; i++) {
			list.addItem(row("line " + i), true, false, 0, 0);
		}
		list.normalizeSelection();
		int w = AppState.canvas.getCanvasWidth(), h = AppState.canvas.getPreferredHeight(list);
		Image screen = Image.createImage(w, h);
		list.paint(screen.getGraphics());
		// Column w-8 lies in the scroll bar at the right edge; the thumb, colour 0x407EB3, must
		// sit at the top (y 4) before scrolling and at the bottom (h-5) after 100 DOWN presses,
		// and no longer at the top.
		int x = w - 8 - 4 + 4;
		assertEquals(0x407EB3, pixel(screen, x, 4));
		for (int i = 0; i < 100; i++) {
			list.acceptsKey(key(Canvas.DOWN));
			list.paint(screen.getGraphics());
		}
		assertEquals(0x407EB3, pixel(screen, x, h - 5));
		assertTrue(pixel(screen, x, 4) != 0x407EB3);
	}


	@Test
	public void addedRowsKeepTheSelectionInViewAndTheEndRight() {
		ScrollList list = form((byte) 1);
		for (int i = 0; i < 40; i++) {
			list.addItem(row("row " + i), true, true, 0, 0);
		}
		list.normalizeSelection();
		// Thirty DOWN presses select row 30 and scroll so that it stays visible.
		for (int i = 0; i < 30; i++) {
			list.acceptsKey(key(Canvas.DOWN));
			list.updateScroll();
		}
		// Adding a row at the end must not move the view away from the selected row 30.
		list.addItem(row("new"), true, true, 0, 0);
		int view = AppState.canvas.getPreferredHeight(list);
		int pitch = TextRenderer.getFontHeight(TextRenderer.FONT_SMALL) + 4;
		int scroll = list.updateScroll();
		assertTrue("row 30 left the view", 30 * pitch >= scroll && 31 * pitch - 4 <= scroll + view);
		list.moveToEnd();
		// After moveToEnd the offset counts the new row too: 41 rows minus the view.
		assertEquals(41 * pitch - view, list.updateScroll());

		// without a scroll bar the end still follows the rows added
		ScrollList log = new ScrollList(null, false, true, (byte) 2, false, false);
		AppState.canvas.addChild(log);
		for (int i = 0; i < 40; i++) {
			log.addItem(row("line " + i), true, false, 0, 0);
		}
		log.moveToEnd();
		// a replacement that does not end its row shares it with the next line
		log.replaceItem(0, row("line 0"), false, false, 0, 0, 0);
		for (int i = 0; i < 20; i++) {
			log.addItem(row("more " + i), true, false, 0, 0);
		}
		log.moveToEnd();
		assertEquals(59 * pitch - view, log.scrollY);
		assertTrue(log.isAtEnd());
	}

	@Test
	public void removingTheSelectedLastEntryLeavesKeysAndTapsWorking() {
		ScrollList list = form((byte) 1);
		ListRow[] rows = new ListRow[5];
		for (int i = 0; i < rows.length; i++) {
			list.addItem(rows[i] = new ListRow(null, false, 2), true, true, 0, 0);
		}
		// The selected last entry is removed; painting and an UP press afterwards must select and
		// focus entry 3.
		list.moveToEnd();
		list.removeItem(4);
		list.paint(Image.createImage(AppState.canvas.getCanvasWidth(), AppState.canvas.getPreferredHeight(list)).getGraphics());
		assertTrue(list.acceptsKey(key(Canvas.UP)));
		assertEquals(3, list.getSelectedIndex());
		assertTrue(rows[3].isFocused());
		list.removeItem(3);
		// The tap's y is one row height plus 8, which the test expects to fall in the second
		// remaining row, index 1.
		list.handlePointer(10, rows[0].getContentHeight() + 8, (byte) 0);
		assertEquals(1, list.getSelectedIndex());
	}

	@Test
	public void aTapOnACentredGridPicksTheCellDrawnUnderIt() {
		// The palette images must be loaded so the smiley frames have a width; a grid cell is one
		// frame wide plus 3 plus ItemGrid.padding.
		ImageCache.loadAll();
		Vector smileys = new Vector();
		for (int i = 0; i < 4; i++) {
			smileys.addElement(new Slot(ImageCache.smilesPalette, i));
		}
		ItemGrid grid = new ItemGrid(smileys);
		ScrollList panel = new ScrollList(null, false, true, (byte) 1, false, false);
		panel.addItem(grid, true, true, 0, 0, 1);
		AppState.canvas.addChild(panel);
		panel.normalizeSelection();
		int w = panel.getPreferredWidth();
		panel.paint(Image.createImage(w, AppState.canvas.getPreferredHeight(panel)).getGraphics());
		int cell = SpriteSheets.getFrameWidth(ImageCache.smilesPalette) + 3 + ItemGrid.padding;
		// The grid is centred in the width left after a 4-pixel margin: with w 240 and a grid 100
		// wide, left is ((240-4-100)>>1)+4 = 72, and a tap at left plus one and a half cells lands
		// in the middle of cell 1.
		int left = ((w - 4 - grid.getContentWidth()) >> 1) + 4;
		panel.handlePointer(left + cell + cell / 2, 8, (byte) 0);
		assertEquals(1, grid.getSelectedIndex());
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// getRGB gives ARGB, so the alpha byte is masked off to compare plain RGB.
		return rgb[0] & 0xFFFFFF;
	}
}
