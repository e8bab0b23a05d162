/*
 * Tests the settings tab bar, with the test class itself as the TabListener whose onTabSelected
 * calls collect levels. themedTabs gives the bar blank images of fixed sizes, tests add pages and
 * attach the bar to AppState.canvas, keys go in through acceptsKey, and each tick is a handleTouch
 * call, with paint following when it asks for it. One test lays an ItemLabel over the page and
 * checks its colour and how far it shrinks the page, and another checks a label once it is
 * cleared.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The settings tabs: LEFT and RIGHT move between pages, the listener hears the tab, all of it paints. */
public class HorizontalMenuTest implements TabListener {

	/**
	 * JUnit makes a new instance for each test, so every test starts with an empty list.
	 */
	private final Vector levels = new Vector();

	public void onTabSelected(int level) {
		levels.addElement(new Integer(level));
	}

	public void onTabShown(int level) {
	}

	@BeforeClass
	public static void setUp() {
		MidpContext.initCanvas();
		ScrollList.arrowImage = Image.createImage(6, 6);
		ScrollList.cornerImage = Image.createImage(6, 6);
	}

	private static ScrollList page(String text) {
		ScrollList page = new ScrollList(null, false, true, (byte) 1, true, false);
		page.addItem(new TextItem(text, 1, 0, TextRenderer.FONT_SMALL, false), true, true, 0, 0);
		return page;
	}

	private static HorizontalMenu themedTabs() {
		HorizontalMenu tabs = new HorizontalMenu();
		tabs.setTopImage(Image.createImage(4, 20));
		tabs.topLeftImage = Image.createImage(5, 20);
		tabs.arrowImage = tabs.arrowBlinkImage = Image.createImage(5, 16);
		tabs.setSelectedLeftImage(Image.createImage(3, 16));
		tabs.setSelectedImage(Image.createImage(1, 16));
		tabs.setBackLeftImage(Image.createImage(3, 14));
		tabs.overlayImage = tabs.extraImage = tabs.overflowImage = Image.createImage(1, 14);
		return tabs;
	}

	@Test
	public void arrowsSwitchTabsAndTheBarPaints() {
		HorizontalMenu tabs = themedTabs();
		tabs.setPrimaryText("Settings");
		tabs.addListener(this);
		for (int i = 0; i < 3; i++) {
			// Only the third tab gets the flag.
			tabs.insertItemWithFlag(i, "Tab number " + i, Image.createImage(10, 10), page("page " + i), i == 2);
		}
		// Selecting the first tab already reports 0, the list's first entry.
		tabs.select(0);
		AppState.canvas.addChild(tabs);

		int left = AppState.canvas.getKeyCode(Canvas.LEFT), right = AppState.canvas.getKeyCode(Canvas.RIGHT);
		// LEFT is refused on the first tab; two RIGHT presses reach tabs 1 and 2; a third is
		// refused on the last one, and LEFT returns to 1, giving [0, 1, 2, 1].
		assertFalse(tabs.acceptsKey(left));
		assertTrue(tabs.acceptsKey(right));
		assertTrue(tabs.acceptsKey(right));
		assertFalse(tabs.acceptsKey(right));
		assertTrue(tabs.acceptsKey(left));
		assertEquals("[0, 1, 2, 1]", levels.toString());

		Image screen = Image.createImage(AppState.canvas.getCanvasWidth(), AppState.canvas.getCanvasHeight());
		// Ten ticks; handleTouch returning true means a repaint is due, and only then does the bar
		// paint.
		for (int tick = 0; tick < 10; tick++) {
			Rect area = new Rect(0, 0, 0, 0);
			if (tabs.handleTouch(area, 0, 0)) {
				tabs.paint(screen.getGraphics());
			}
		}
	}

	@Test
	public void aPopUpLabelShowsBelowTheTabsAndPushesThePageDown() {
		HorizontalMenu tabs = themedTabs();
		ScrollList page = page("contacts");
		tabs.insertItemWithFlag(0, "Messenger", null, page, false);
		tabs.select(0);
		AppState.canvas.addChild(tabs);
		// The page height before any label is set.
		int pageHeight = tabs.getPreferredHeight(page);
		// Where the page begins below the bar, and so where the label is drawn.
		int top = tabs.getFixedHeight() - pageHeight;
		ItemLabel label = new ItemLabel(false);
		label.addChild(tabs);
		tabs.setContentLabel(label);
		Vector lines = new Vector();
		lines.addElement("New message from Bob");
		label.setContent(lines, (byte) 0);

		Image screen = Image.createImage(AppState.canvas.getCanvasWidth(), AppState.canvas.getCanvasHeight());
		assertTrue(tabs.handleTouch(new Rect(0, 0, 0, 0), 0, 0));
		tabs.paint(screen.getGraphics());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, ItemLabel.marginX + 4, top + 2, 1, 1);
		// A pixel just inside the label must have its background colour.
		assertEquals(0xFFF1A8, pixel[0] & 0xFFFFFF);
		// The page loses the label's height plus layoutMode.
		assertEquals(pageHeight - label.getContentHeight() - ItemLabel.layoutMode, tabs.getPreferredHeight(page));

		// Once cleared, the next tick gives the page back its full height.
		label.clear();
		tabs.handleTouch(new Rect(0, 0, 0, 0), 0, 0);
		assertEquals(pageHeight, tabs.getPreferredHeight(page));
	}

	@Test
	public void aClearedLabelMeasuresNothingAndAsksForARepaint() {
		ItemLabel label = new ItemLabel(false);
		Vector lines = new Vector();
		lines.addElement("New mail from Bob");
		label.setContent(lines, (byte) 1);
		assertTrue(label.getContentHeight() > 0);
		label.handleTouch(new Rect(0, 0, 0, 0), 0, 0);
		label.clear();
		assertEquals(0, label.getContentHeight());
		// A label that was just cleared asks for a repaint on its next tick.
		assertTrue(label.handleTouch(new Rect(0, 0, 0, 0), 0, 0));

		ItemLabel wrapping = new ItemLabel(true);
		// With a primary item set, a cleared label measures zero and still paints without
		// throwing.
		wrapping.primaryItem = new Slot(SpriteSheets.addSheet(Image.createImage(8, 8), 1, 1), 0);
		wrapping.clear();
		wrapping.markDirty();
		assertEquals(0, wrapping.getContentHeight());
		wrapping.paint(Image.createImage(50, 20).getGraphics());
	}
}
