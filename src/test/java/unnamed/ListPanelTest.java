/*
 * Tests ListPanel, a grouped list hosted in a ScrollList on the shared canvas: groups are created
 * by key, rows are appended to a group key, and keys go through the form's or the panel's
 * acceptsKey as the canvas key code for each game action. The checks cover group sort order,
 * arrows crossing headers and rows, folding a group with FIRE on its header, selection after
 * removal or clearing, moved rows, heights that follow focus, and the scroll kept after a row
 * above the selection is removed. The chosen and changes fields record the listener calls of the
 * first test.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Grouped lists (contacts, mails, files): groups stay sorted, arrows walk rows across groups, FIRE opens a row. */
public class ListPanelTest {

	@BeforeClass
	public static void setUp() {
		MidpContext.initCanvas();
	}

	/**
	 * Set by the listener's onResult and counted by its onComplete in the first test.
	 */
	private Object chosen;
	private int changes;

	/**
	 * Turns a game action into the canvas key code and returns whether the form consumed the key.
	 */
	private boolean press(ScrollList form, int action) {
		return form.acceptsKey(AppState.canvas.getKeyCode(action));
	}

	@Test
	public void arrowsWalkGroupsAndFireOpensTheRow() {
		ListPanel panel = new ListPanel(null, null, true, false);
		panel.setListener(new ResultListener() {
			public void onResult(Object item) {
				chosen = item;
			}

			public void onComplete() {
				changes++;
			}
		});
		ScrollList form = new ScrollList(null, false, false, (byte) 1, false, false);
		form.addItem(panel, true, true, 0, 0);
		AppState.canvas.addChild(form);
		form.normalizeSelection();

		// Work is inserted before Friends; by the comment below, the resulting order is the
		// Friends header, its two rows, then the Work header and its single row.
		panel.insertItem("work", "Work", true, true, 0, false);
		panel.insertItem("friends", "Friends", true, true, 0, false);
		ListRow anna = new ListRow(null, false, 2), bob = new ListRow(null, false, 2), carl = new ListRow(null, false, 2);
		panel.appendRow("friends", anna);
		panel.appendRow("friends", bob);
		panel.appendRow("work", carl);
		// Only rows are counted here, not group headers, so the count is three.
		assertEquals(3, panel.getAllRows().size());

		// the selection stayed on Work's header when Friends was sorted in before it
		assertTrue(press(form, Canvas.UP));
		assertSame(bob, panel.getSelectedOption());
		assertTrue(bob.isFocused());
		// The next UPs go from the first row onto the Friends header, so the first row loses
		// focus.
		press(form, Canvas.UP);
		assertSame(anna, panel.getSelectedOption());
		assertFalse(bob.isFocused());
		press(form, Canvas.UP);
		press(form, Canvas.UP);
		assertFalse(anna.isFocused());

		// FIRE on the header folds Friends, so DOWN goes straight on to Work
		press(form, Canvas.FIRE);
		assertEquals(1, panel.getItemCount("friends"));
		// From the folded Friends header, the first DOWN lands on the Work header and the second
		// on its only row.
		press(form, Canvas.DOWN);
		press(form, Canvas.DOWN);
		assertSame(carl, panel.getSelectedOption());
		// At least one of the steps above called the listener's onComplete.
		assertTrue(changes > 0);

		// FIRE on a row hands that row to onResult.
		press(form, Canvas.FIRE);
		assertSame(carl, chosen);
	}

	/**
	 * The same host form as in the first test, plus updateScroll; it returns the form so tests can
	 * send keys to it.
	 */
	private ScrollList form(ListPanel panel) {
		ScrollList form = new ScrollList(null, false, false, (byte) 1, false, false);
		form.addItem(panel, true, true, 0, 0);
		AppState.canvas.addChild(form);
		form.normalizeSelection();
		form.updateScroll();
		return form;
	}

	@Test
	public void emptiedListsAndGroupsKeepNoStaleSelection() {
		ListPanel mails = new ListPanel(null, null, true, false);
		form(mails);
		mails.addItem("", "", false);
		MessageRow filtered = new MessageRow(false, 2, null, null);
		filtered.setSelected(false);
		ListRow last = new ListRow(null, false, 2);
		mails.appendRow("", filtered);
		mails.appendRow("", last);
		// The filtered row is skipped, so selectCurrent lands on the last row.
		mails.selectCurrent();
		assertSame(last, mails.getSelectedOption());
		// Removing the selected row leaves no selection rather than falling back to the filtered
		// row; activateOption must then cope with nothing selected.
		mails.removeRow("", last);
		assertNull(mails.getSelectedOption());
		mails.activateOption();

		// After clear, both the single selection and the row selection are null, and activating
		// must not throw.
		mails.clear();
		assertNull(mails.getSelectedOption());
		assertNull(mails.getSelectedRows());
		mails.activateOption();

		// a group whose rows are all filtered out has no first row to show below the one before it
		mails.addItem("a", "", false);
		mails.addItem("b", "", false);
		mails.appendRow("a", new ListRow(null, false, 2));
		mails.appendRow("a", new ListRow(null, false, 2));
		mails.appendRow("b", filtered);
		mails.selectCurrent();
		// Group b holds only the filtered row; the DOWN and the paint have no assertion and pass
		// as long as neither throws.
		mails.acceptsKey(AppState.canvas.getKeyCode(Canvas.DOWN));
		mails.paint(Image.createImage(AppState.canvas.getCanvasWidth(), AppState.canvas.getCanvasHeight()).getGraphics());
	}

	@Test
	public void selectionFollowsMovesAndHeightsFollowFocus() {
		ListPanel panel = new ListPanel(null, null, true, false);
		form(panel);
		panel.addItem("", "", false);
		ListRow a = new ListRow(null, false, 2), b = new ListRow(null, false, 2), c = new ListRow(null, false, 2);
		panel.appendRow("", a);
		panel.appendRow("", b);
		panel.appendRow("", c);
		panel.selectCurrent();
		// The selection stays on row a as it moves from index 0 to index 2, so it follows the row
		// rather than its old index.
		panel.moveRow(0, 2, "");
		assertSame(a, panel.getSelectedOption());

		ExpandableGroup group = new ExpandableGroup("G", null, null, false, null);
		ListRow twoLines = new ListRow(null, true, 2), plain = new ListRow(null, false, 2);
		group.appendItem(twoLines);
		group.appendItem(plain);
		group.selectFirst();
		group.getContentHeight();
		group.acceptsKey(Canvas.DOWN);
		// Once the two-line row loses focus, the group's height must equal the sum of its rows'
		// current heights, so a height measured while the row was focused must not linger.
		twoLines.setFocused(false);
		assertEquals(twoLines.getContentHeight() + plain.getContentHeight(), group.getContentHeight());
	}

	@Test
	public void removingARowAboveTheSelectionKeepsTheScroll() {
		ListPanel panel = new ListPanel(null, null, true, false);
		ScrollList form = form(panel);
		panel.insertItem("g", "Group", true, true, 0, false);
		Vector rows = new Vector();
		// Thirty rows and twenty-five DOWNs scroll the selection well down the group before the
		// first row is removed.
		for (int i = 0; i < 30; i++) {
			ListRow row = new ListRow(null, false, 2);
			rows.addElement(row);
			panel.appendRow("g", row);
		}
		Image screen = Image.createImage(AppState.canvas.getCanvasWidth(), AppState.canvas.getCanvasHeight());
		for (int i = 0; i < 25; i++) {
			press(form, Canvas.DOWN);
		}
		panel.paint(screen.getGraphics());
		panel.removeRowAt("g", 0);
		panel.paint(screen.getGraphics());
		// A tap near the top after the removal must land on a row; if the scroll had jumped back,
		// the header would be there and the assertion fails with this message.
		panel.handlePointer(10, 2, (byte) 0);
		assertTrue("the tap hit the header at the top", rows.contains(panel.getSelectedOption()));
	}
}
