package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The canvas every screen paints on: what the render thread draws is what the phone shows. */
public class AppStateTest {

	@BeforeClass
	public static void setUp() {
		MidpContext.init();
	}

	@Test
	public void drawingAfterShowNotifyReachesTheFullScreenBuffer() {
		AppState canvas = AppState.canvas;
		canvas.setFullScreenMode(false);
		// Taken in windowed mode; showNotify must replace it, or the drawing below lands in the
		// old buffer and paint() shows none of it.
		canvas.screenGraphics = AppState.getCanvasGraphics(canvas);
		// The emulator gives the canvas a new buffer when showNotify switches to full screen.
		canvas.showNotify();
		canvas.screenGraphics.setColor(0x123456);
		canvas.screenGraphics.fillRect(0, 0, 4, 4);
		Image shown = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(shown.getGraphics());
		int[] pixel = new int[1];
		// Pixel (1, 1) lies inside the 4 × 4 rectangle; alpha is masked off before comparing.
		shown.getRGB(pixel, 0, 1, 1, 1, 1, 1);
		assertEquals(0x123456, pixel[0] & 0xFFFFFF);
	}
}
