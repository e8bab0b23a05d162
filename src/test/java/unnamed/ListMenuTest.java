package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The soft keys of every screen: left fires its command, right fires its command or opens the menu. */
public class ListMenuTest implements MessageListener {

	private final Vector events = new Vector();

	public void onMessage(ListMenu source, byte id) {
		events.addElement(new Integer(id));
	}

	@BeforeClass
	public static void setUp() {
		MidpContext.initCanvas();
	}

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

		press(-6);
		assertEquals("[1]", events.toString());

		press(-7);
		assertSame(menu, AppState.canvas.activeWidget);
		press(key(Canvas.DOWN));
		press(key(Canvas.FIRE));
		assertEquals("[1, 7]", events.toString());
		assertNull(AppState.canvas.activeWidget);

		menu.rightItem = new ListItem(null, "Back", null, null, (byte) -1, (byte) 2);
		press(-7);
		assertEquals("[1, 7, 2]", events.toString());
		assertNull(AppState.canvas.activeWidget);
	}
}
