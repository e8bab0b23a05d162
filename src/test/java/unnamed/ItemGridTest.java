/*
 * Tests the emoticon and symbol picker, built as an ItemGrid of smilesPalette slots in a
 * ScrollList attached to AppState.canvas. walk drives the cursor past the last cell with arrow
 * keys, then presses FIRE and records the code its IndexListener reports. The drag test scrolls
 * with keys first, then checks that a later pointer drag carries on from that offset.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The emoticon and symbol picker: the cursor never leaves the cells, FIRE reports the pick. */
public class ItemGridTest {

	@BeforeClass
	public static void setUp() {
		MidpContext.initCanvas();
		ImageCache.loadAll();
	}

	/**
	 * -1 until FIRE makes the listener report a code.
	 */
	private int reported = -1;

	private int walk(int mode, int count) {
		Vector smileys = new Vector();
		for (int i = 0; i < count; i++) {
			smileys.addElement(new Slot(ImageCache.smilesPalette, i));
		}
		ItemGrid grid = new ItemGrid(smileys);
		grid.setMode(mode);
		grid.setListener(new IndexListener() {
			public void onIndexChanged(int code) {
				reported = code;
			}
		});
		ScrollList panel = new ScrollList(null, false, true, (byte) 1, false, false);
		panel.addItem(grid, true, true, 0, 0);
		AppState.canvas.addChild(panel);
		panel.normalizeSelection();
		grid.markDirty();
		// Thirty RIGHT and DOWN pairs are more than the grid needs; the cursor must stop at the
		// last cell rather than wrap or leave.
		for (int i = 0; i < 30; i++) {
			panel.acceptsKey(AppState.canvas.getKeyCode(Canvas.RIGHT));
			panel.acceptsKey(AppState.canvas.getKeyCode(Canvas.DOWN));
		}
		panel.acceptsKey(AppState.canvas.getKeyCode(Canvas.FIRE));
		return grid.getSelectedIndex();
	}

	@Test
	public void cursorStopsOnTheLastEmoticon() {
		int count = EmoticonParser.getInstance().countItems((byte) 0);
		assertEquals(count - 1, walk(2, count));
		assertEquals(Mode.MODE_SECOND, reported);
	}

	@Test
	public void cursorStopsOnTheLastSymbol() {
		// Only one slot is passed, yet mode 1 ends on index 33, so that mode's cell count does not
		// come from the vector.
		assertEquals(33, walk(1, 1));
		assertEquals(Mode.MODE_THIRD, reported);
	}

	@Test
	public void aDragAfterKeyScrollingGoesOnFromTheRowsShown() {
		Vector smileys = new Vector();
		// 400 cells make the grid taller than the panel, so it has to scroll.
		for (int i = 0; i < 400; i++) {
			smileys.addElement(new Slot(ImageCache.smilesPalette, 0));
		}
		ItemGrid grid = new ItemGrid(smileys);
		ScrollList panel = new ScrollList(null, false, true, (byte) 1, false, false);
		panel.addItem(grid, true, true, 0, 0);
		AppState.canvas.addChild(panel);
		panel.normalizeSelection();
		panel.updateScroll();
		grid.markDirty();
		for (int i = 0; i < 20; i++) {
			grid.acceptsKey(AppState.canvas.getKeyCode(Canvas.DOWN));
		}
		// Picks the cell at the top left; an index above 0 shows the key presses scrolled the
		// rows.
		grid.handlePointer(5, 5, (byte) 0);
		int top = grid.getSelectedIndex();
		assertTrue(top > 0);
		// An 11 px drag that must go on from the key-scrolled offset, not from the top, so the
		// same cell is still under (5,5) afterwards.
		grid.handlePointer(5, 100, (byte) 0);
		grid.handlePointer(5, 90, (byte) 2);
		grid.handlePointer(5, 89, (byte) 2);
		grid.handlePointer(5, 89, (byte) 1);
		grid.handlePointer(5, 5, (byte) 0);
		assertEquals(top, grid.getSelectedIndex());
	}
}
