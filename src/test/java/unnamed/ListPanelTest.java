package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Grouped lists (contacts, mails, files): groups stay sorted, arrows walk rows across groups, FIRE opens a row. */
public class ListPanelTest {

	@BeforeClass
	public static void setUp() {
		MidpContext.initCanvas();
	}

	private Object chosen;
	private int changes;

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

		panel.insertItem("work", "Work", true, true, 0, false);
		panel.insertItem("friends", "Friends", true, true, 0, false);
		ListItem2 anna = new ListItem2(null, false, 2), bob = new ListItem2(null, false, 2), carl = new ListItem2(null, false, 2);
		panel.setItemAction("friends", anna);
		panel.setItemAction("friends", bob);
		panel.setItemAction("work", carl);
		assertEquals(3, panel.getAllRows().size());

		// the selection stayed on Work's header when Friends was sorted in before it
		assertTrue(press(form, Canvas.UP));
		assertSame(bob, panel.getSelectedOption());
		assertTrue(bob.isFocused());
		press(form, Canvas.UP);
		assertSame(anna, panel.getSelectedOption());
		assertFalse(bob.isFocused());
		press(form, Canvas.UP);
		press(form, Canvas.UP);
		assertFalse(anna.isFocused());

		// FIRE on the header folds Friends, so DOWN goes straight on to Work
		press(form, Canvas.FIRE);
		assertEquals(1, panel.getItemCount("friends"));
		press(form, Canvas.DOWN);
		press(form, Canvas.DOWN);
		assertSame(carl, panel.getSelectedOption());
		assertTrue(changes > 0);

		press(form, Canvas.FIRE);
		assertSame(carl, chosen);
	}
}
