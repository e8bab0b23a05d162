/*
 * Drives ListMenu through the shared app canvas: each test builds menus whose items carry byte
 * ids, then presses keys or calls layout hooks, and checks which ids reach onMessage. The test
 * object itself is every menu's listener, and events is an instance field, so each test, run on a
 * fresh JUnit instance, sees only its own ids. The first test checks what the soft keys do, the
 * second checks heights and pending selections with a hidden item, and the third checks a
 * submenu's anchor across a relayout.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The soft keys of every screen: left fires its command, right fires its command or opens the menu. */
public class ListMenuTest implements MessageListener {

	/**
	 * Ids in arrival order; Vector.toString gives the "[1, 7]" form that the asserts compare
	 * against.
	 */
	private final Vector events = new Vector();

	public void onMessage(ListMenu source, byte id) {
		events.addElement(new Integer(id));
	}

	@BeforeClass
	public static void setUp() {
		MidpContext.initCanvas();
	}

	/**
	 * One full key stroke: the canvas gets a press and then the matching release.
	 */
	private static void press(int keyCode) {
		AppState.canvas.keyPressed(keyCode);
		AppState.canvas.keyReleased(keyCode);
	}

	private static int key(int action) {
		return AppState.canvas.getKeyCode(action);
	}

	@Test
	public void softKeysFireCommandsAndTheMenuFiresTheChosenItem() {
		ListMenu menu = new ListMenu(this);
		menu.leftItem = new ListItem(null, "Save", null, null, (byte) -1, (byte) 1);
		menu.addItem(null, "Open", null, (byte) 5);
		menu.hideItem(menu.addItem(null, "Hidden", null, (byte) 6));
		menu.addItem(null, "Delete", null, (byte) 7);
		AppState.canvas.addChild(new ScrollList(null, false, true, (byte) 1, true, false));
		AppState.canvas.menu = menu;

		// With only leftItem set, -6 fires its id 1 straight away, without opening the menu.
		press(-6);
		assertEquals("[1]", events.toString());

		// With no rightItem yet, -7 makes the menu the active widget; one DOWN goes from Open past
		// the hidden item to Delete, so FIRE reports 7 rather than 6 and closes the menu.
		press(-7);
		assertSame(menu, AppState.canvas.activeWidget);
		press(key(Canvas.DOWN));
		press(key(Canvas.FIRE));
		assertEquals("[1, 7]", events.toString());
		assertNull(AppState.canvas.activeWidget);

		// Once rightItem is set, -7 fires its id 2 instead of opening the menu, and nothing
		// becomes active.
		menu.rightItem = new ListItem(null, "Back", null, null, (byte) -1, (byte) 2);
		press(-7);
		assertEquals("[1, 7, 2]", events.toString());
		assertNull(AppState.canvas.activeWidget);
	}

	@Test
	public void hiddenAndPendingItemsAreCountedAndSkippedRight() {
		ListMenu menu = new ListMenu(this);
		menu.addItem(null, "Open", null, (byte) 5);
		menu.hideItem(menu.addItem(null, "Hidden", null, (byte) 6));
		menu.addItem(null, "Delete", null, (byte) 7);
		// The three-item menu with one hidden item must measure as tall as a menu of three visible
		// items, so after onDetach and setState(1) the hidden item still counts in the height.
		menu.onDetach();
		menu.setState(1);
		menu.getContentWidth();
		ListMenu full = new ListMenu(this);
		for (int i = 0; i < 3; i++) {
			full.addItem(null, "Open", null, (byte) 5);
		}
		full.getContentWidth();
		assertEquals(full.getContentHeight(), menu.getContentHeight());

		ListMenu fresh = new ListMenu(this);
		fresh.addItem(null, "Open", null, (byte) 5);
		fresh.hideItem(fresh.addItem(null, "Hidden", null, (byte) 6));
		fresh.addItem(null, "Delete", null, (byte) 7);
		// Pending index 2 fires Delete's 7; pending index 1 points at the hidden item, and FIRE
		// then reports 5, the Open item, instead.
		fresh.setPendingSelection(2);
		fresh.setState(1);
		fresh.acceptsKey(key(Canvas.FIRE));
		fresh.setPendingSelection(1);
		fresh.setState(1);
		fresh.acceptsKey(key(Canvas.FIRE));
		assertEquals("[7, 5]", events.toString());
	}

	@Test
	public void aSubmenuKeepsItsPlaceWhenTheLayoutChanges() {
		ListMenu root = new ListMenu(this), sub = new ListMenu(this);
		root.addItem(null, "Open", null, (byte) 5);
		root.addItem(sub, "More options for this contact", null, (byte) 0);
		sub.addItem(null, "Add", null, (byte) 8);
		// After the root is laid out, item 1 (the submenu entry) is selected and the root hidden;
		// then the submenu's anchor is recorded and must survive its own markDirty unchanged.
		root.markDirty();
		root.setSelectedIndex(1);
		root.onHide();
		int x = sub.anchorX, y = sub.anchorY;
		sub.markDirty();
		assertEquals(x, sub.anchorX);
		assertEquals(y, sub.anchorY);
		// Clears the shared canvas's active widget so it does not carry into other tests.
		AppState.canvas.setActiveWidget(null);
	}
}
