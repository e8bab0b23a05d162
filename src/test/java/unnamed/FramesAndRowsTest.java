/*
 * Measures and paints screen frames, rows and labels on the emulated canvas. setUp gives every
 * ScrollList blank images, and inList places a widget in a list attached to AppState.canvas so
 * that it has parents to lay out against. filled and pixel build solid images and read single
 * pixels back. Tests compare content heights with TextRenderer font heights and probe pixels at
 * positions worked out from the layout.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Screen frames (mail, contact card) and the rows and labels shown in them measure and paint. */
public class FramesAndRowsTest {

	@BeforeClass
	public static void setUp() {
		MidpContext.initCanvas();
		// Static images shared by every ScrollList; blank 6×6 ones are enough here.
		ScrollList.arrowImage = Image.createImage(6, 6);
		ScrollList.cornerImage = Image.createImage(6, 6);
	}

	private static Widget inList(Widget item) {
		ScrollList list = new ScrollList(null, false, true, (byte) 1, true, false);
		list.addItem(item, true, true, 0, 0);
		// Widget, list and canvas form the parent chain that the measuring below relies on.
		AppState.canvas.addChild(list);
		return item;
	}

	private static Image filled(int width, int height, int color) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		return image;
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops alpha so that results compare with plain 0xRRGGBB values.
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void aMailFrameLosesFocusWithoutAChildAndRepaintsItsChildEachTime() {
		MenuItem frame = new MenuItem();
		// Losing focus before any child is set must not throw.
		frame.onFocusLost();

		final int[] paints = new int[1];
		frame.tileImage = frame.normalImage = frame.markerImage = frame.badgeImage = Image.createImage(4, 4);
		frame.setChild(new LabelBox() {
			public void paint(Graphics g) {
				paints[0]++;
			}
		});
		Image screen = Image.createImage(100, 100);
		frame.paint(screen.getGraphics());
		frame.paint(screen.getGraphics());
		// The child is painted again on every paint of the frame, two calls giving two paints.
		assertEquals(2, paints[0]);
	}

	@Test
	public void textLabelsKeepTheirTextAndPaintIt() {
		int line = TextRenderer.getFontHeight(TextRenderer.FONT_MEDIUM_BOLD);
		MixedTextItem text = new MixedTextItem();
		text.clearItems();
		text.addItem("Hello Bob");
		inList(text);
		// A single line measures exactly one FONT_MEDIUM_BOLD line.
		assertEquals(line, text.getContentHeight());
		Image screen = filled(100, 40, 0xFFFFFF);
		text.paint(screen.getGraphics());
		boolean drawn = false;
		// Any non-white pixel in the first 60 columns of the line's middle row shows the text was
		// drawn.
		for (int x = 0; x < 60; x++) {
			drawn |= pixel(screen, x, line / 2) != 0xFFFFFF;
		}
		assertTrue(drawn);

		// A label outside any list: clearing it, refilling it and painting it must not throw.
		LabelBox box = new LabelBox();
		box.addItem("Hello");
		box.clearItems();
		box.addItem("Bob");
		box.paint(screen.getGraphics());
	}

	@Test
	public void aContactFieldCountsItsBodyLinesInTheBodyFont() {
		WrappedTextItem field = (WrappedTextItem) inList(new WrappedTextItem("Name", "Bob", 1, -1,
				TextRenderer.FONT_SMALL, TextRenderer.FONT_MEDIUM_BOLD));
		// The label in the small font and the body in medium bold, each followed by 2 px; with
		// heights 12 and 16 that is 12+2+16+2 = 32.
		assertEquals(TextRenderer.getFontHeight(TextRenderer.FONT_SMALL) + 2
				+ TextRenderer.getFontHeight(TextRenderer.FONT_MEDIUM_BOLD) + 2, field.getContentHeight());
	}

	@Test
	public void aMemberRowKeepsItsSelectedFlagAndStyle() {
		ActionItem selected = (ActionItem) inList(new ActionItem(true, 1));
		selected.addItems(new Vector());
		selected.setFocused(true);
		assertEquals(12 + 2 * TextRenderer.getFontHeight(TextRenderer.FONT_SMALL_BOLD), selected.getContentHeight());
		// style 1 draws no focus box
		Image screen = filled(100, 60, 0xFFFFFF);
		selected.paint(screen.getGraphics());
		// The top row stays white even though the row has focus.
		assertEquals(0xFFFFFF, pixel(screen, 20, 0));
	}

	@Test
	public void aFocusedSmallRowDrawsItsFrameInsideTheRow() {
		ListRow row = (ListRow) inList(new ListRow(null, false, 1));
		Slot frame = new Slot(SpriteSheets.addSheet(filled(8, 8, 0xFF0000), 1, 1), 0);
		row.getItems().addElement(frame);
		row.setFocused(true);
		Image screen = filled(100, 40, 0xFFFFFF);
		row.paint(screen.getGraphics());
		// The frame starts 3 px down, centred in the small bold line; with a 14 px font, top = 3+3
		// = 6, so the test reads y = 13, the frame's last row.
		int top = 3 + Math.max(0, TextRenderer.getFontHeight(TextRenderer.FONT_SMALL_BOLD) - 8) / 2;
		assertEquals(0xFF0000, pixel(screen, 3, top + 7));
	}

	@Test
	public void aLongTitleBesideAChoiceStopsBeforeTheRightIcon() {
		MessageFrame.edgeImage = MessageFrame.fillImage = MessageFrame.iconImage = Image.createImage(1, 10);
		MessageFrame frame = new MessageFrame("WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW", null,
				new ScrollList(null, false, true, (byte) 1, true, false));
		frame.choice = new Slot(SpriteSheets.addSheet(Image.createImage(8, 8), 1, 1), 0);
		// An all-zero ARGB array with alpha on gives a fully transparent 30×20 icon.
		frame.rightIcon = Image.createRGBImage(new int[30 * 20], 30, 20, true);
		AppState.canvas.addChild(frame);
		int width = frame.getPreferredWidth();
		Image screen = Image.createImage(width, 100);
		frame.paint(screen.getGraphics());
		// Counts in from the right edge: the 8 px choice, 2 px, the 30 px icon and 6 px; for a
		// width of 240 that is 194.
		int iconX = width - 8 - 2 - 30 - 6;
		int rowColor = pixel(screen, iconX - 2, 2 + 5);
		for (int x = iconX; x < iconX + 30; x++) {
			// Every pixel of the icon's columns, rows 2 to 46, must match the row colour beside
			// it, so no title glyph reaches there.
			for (int y = 2; y < 47; y++) {
				assertEquals(rowColor, pixel(screen, x, y));
			}
		}
	}
}
