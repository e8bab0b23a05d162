/*
 * Registry of sprite sheets split into equal cells, addressed by the byte id that addSheet
 * returns. drawFrame takes the sheet named by a Slot's kind, picks the cell for its index and
 * draws just that region.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheets {

	
	public static byte addSheet(Image sheet, int cols, int rows)
	{
		// ImageBox's width and height fields hold the column and row counts here, not pixels.
		frames.addElement(new ImageBox(instance, sheet, cols, rows));
		return (byte) (frames.size() - 1);
	}
	public static void drawFrame(Graphics g, Slot frame, int x, int y)
	{
		ImageBox sheet = (ImageBox) frames.elementAt(frame.kind);
		int frameWidth = sheet.image.getWidth() / sheet.width;
		int frameHeight = sheet.image.getHeight() / sheet.height;
		// Cells run left to right, then top to bottom, wrapping after the last row. Example: a
		// 64x32 image with 4 columns and 2 rows has 16x16 cells, and index 5 is column 1, row 1,
		// at (16, 16).
		int frameOffsetX = (frame.index % sheet.width) * frameWidth;
		int frameOffsetY = ((frame.index / sheet.width) % sheet.height) * frameHeight;		

		g.drawRegion(sheet.image, frameOffsetX, frameOffsetY, frameWidth, frameHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	public static int getFrameWidth(byte frame)
	{
		ImageBox sheet = (ImageBox) frames.elementAt(frame);
		return  sheet.image.getWidth() / sheet.width;		
	}
	public static int getFrameHeight(byte frame)
	{
		ImageBox sheet = (ImageBox) frames.elementAt(frame);
		return  sheet.image.getHeight() / sheet.height;
	}

	private static Vector frames = new Vector();
	private final static SpriteSheets instance = new SpriteSheets();
}
