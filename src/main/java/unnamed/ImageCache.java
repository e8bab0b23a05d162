/*
 * Loads resource images once and keeps them in a static table keyed by path. It also registers
 * sprite sheets with SpriteSheets and stores the returned sheet ids in static fields. loadAll must
 * run before the frame helpers, which build Slot values from those ids. frameForMessage,
 * frameForContact and frameForStatus pick a frame index within a sheet, from a contact's flags and
 * presence or from a status byte.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCache {

	public static byte statusPalette;

	private static Slot[] connectingFrames;

	private static Slot[] exitingFrames;

	public static byte spacesPalette;

	public static byte listTreePalette;

	public static byte fileBrowserPalette;

	public static byte shortcutsPalette;

	public static byte arrowsPalette;

	public static byte commonIconPalette;

	public static byte messagingPalette;

	public static byte mailPalette;

	public static byte folderMailPalette;

	public static byte smilesPalette;

	private static byte bubblePalette;

	private static final Hashtable imageCache = new Hashtable();

	/**
	 * Cargar todas las imágenes individuales y los spritesheets al inicio de la
	 * ejecucion del programa
	 */
	public static final void loadAll() {

		// The loop creates one Slot per frame, 16 here, matching the count given to addSheet;
		// getConnectingFrames returns this array.
		byte connectingPalette = SpriteSheets.addSheet(
				ImageCache.loadImage("/connecting.png"), 16,
				1);
		connectingFrames = new Slot[16];
		for (int i = 0; i < 16; i++) {
			connectingFrames[i] = new Slot(connectingPalette, i);
		}

		byte exitingPalette = SpriteSheets.addSheet(
				ImageCache.loadImage("/exiting.png"), 8, 1);
		exitingFrames = new Slot[8];
		for (int i = 0; i < 8; i++) {
			exitingFrames[i] = new Slot(exitingPalette, i);
		}
		statusPalette = SpriteSheets
				.addSheet(ImageCache.loadImage("/estados.png"),
						10, 1);

		bubblePalette = SpriteSheets.addSheet(
				ImageCache.loadImage("/bubblepalete.png"), 12, 1);

		// loadImage already stores images by path, so this put stores the same image again.
		Image actual = ImageCache.loadImage("/openfolder.png");
		imageCache.put("/openfolder.png", actual);
		// selected and notSelected are copied into new mutable images of the same size, which MIDP
		// fills with white. The copies replace the originals under the same paths.
		Image img = ImageCache.loadImage("/selected.png");
		Image isSelected = Image.createImage(img.getWidth(), img.getHeight());
		isSelected.getGraphics().drawRegion(img, 0, 0, img.getWidth(),
				img.getHeight(), 0, 0, 0, Graphics.TOP | Graphics.LEFT);
		imageCache.put("/selected.png", isSelected);
		Image img2 = ImageCache.loadImage("/notSelected.png");
		Image notSelected = Image
				.createImage(img2.getWidth(), img2.getHeight());
		notSelected.getGraphics().drawRegion(img2, 0, 0, img2.getWidth(),
				img2.getHeight(), 0, 0, 0, Graphics.TOP | Graphics.LEFT);
		imageCache.put("/notSelected.png", notSelected);

		smilesPalette = SpriteSheets
				.addSheet(ImageCache.loadImage("/smiles.png"), 9, 9);

		listTreePalette = SpriteSheets.addSheet(
				ImageCache.loadImage("/ListTreePalete.png"), 2, 1);

		fileBrowserPalette = SpriteSheets.addSheet(
				ImageCache.loadImage("/FileBrowserPalete.png"),
				4, 1);

		shortcutsPalette = SpriteSheets.addSheet(
				ImageCache.loadImage("/MenuShortcutsPalete.png"),
				11, 1);

		arrowsPalette = SpriteSheets
				.addSheet(
						ImageCache.loadImage("/MenuArrowsPalete.png"),
						5, 1);

		commonIconPalette = SpriteSheets.addSheet(
				ImageCache
						.loadImage("/MenuCommonIconPalete.png"), 31, 1);

		messagingPalette = SpriteSheets
				.addSheet(
						ImageCache
								.loadImage("/MenuMessagingIconPalete.png"), 10,
						1);

		mailPalette = SpriteSheets.addSheet(ImageCache
				.loadImage("/MenuMailIconPalete.png"), 19, 1);

		folderMailPalette = SpriteSheets
				.addSheet(
						ImageCache.loadImage("/foldersmail.png"),
						7, 1);

		spacesPalette = SpriteSheets.addSheet(ImageCache
				.loadImage("/MenuSpacesIconPalete.png"), 3, 1);

	}

	/**
	 * Returns the stored image for location, or loads and stores it. A missing resource is
	 * reported on stderr and returns null; null is not stored, so later calls retry.
	 */
	public static final Image loadImage(final String location) {
		Image bufferImage = null;
		if ((bufferImage = (Image) imageCache.get(location)) == null) {
			try {
				bufferImage = Image.createImage(location);
			} catch (IOException e) {
				e.printStackTrace();
				System.err.println((new StringBuffer())
						.append("Resource not found: ").append(location)
						.toString());
				return null;
			}
			imageCache.put(location, bufferImage);
		}
		return bufferImage;
	}

	/**
	 * Builds "<protocol directory>/online.png" for protocols 0 to 4 and loads it through the image
	 * table.
	 */
	public static final Image protocolIcon(byte protocol) {
		String key = "";
		switch (protocol) {
		case 0:
			key = "/msn";
			break;
		case 1:
			key = "/yahoo";
			break;
		case 2:
			key = "/aol";
			break;
		case 3:
			key = "/gtalk";
			break;
		case 4:

			key = "/it";
			break;
		}
		key = (new StringBuffer()).append(key).append("/online.png").toString();
		return ImageCache.loadImage(key);
	}

	/**
	 * Uses the bubble sheet only for pinned or starred contacts; all others get frameForContact's
	 * status frame. Even indexes select the state and starring adds one. Example: pending with
	 * presence 6 gives 2, or 3 if starred, and presence 0 gives 10 or 11. A presence outside 0 to
	 * 6 keeps 0.
	 */
	public static final Slot frameForMessage(final Buddy b) {
		Slot msgFrame = new Slot(bubblePalette, 0);
		if (b.isPinned() || b.isStarred()) {
			if (b.isPending()) {
				if (b.getPresence() != 6) {
					msgFrame.index = 4;
				} else {
					msgFrame.index = 2;
				}
				if (b.isStarred()) {
					msgFrame.index++;
				}
				return msgFrame;
			}
			switch (b.getPresence()) {
			case 0:
				msgFrame.index = 10;
				break;
			case 1:
			case 4:
				msgFrame.index = 6;
				break;
			case 2:
			case 3:
			case 5:
				msgFrame.index = 0;
				break;
			case 6:
				msgFrame.index = 8;
				break;
			}
			if (b.isStarred()) {
				msgFrame.index++;
			}
		} else {
			return frameForContact(b);
		}
		return msgFrame;
	}

	/**
	 * Checks in order: a null contact gives 8, not visible 5, updated 4, and pending 6, or 7 at
	 * presence 6. Otherwise presence 0 gives 0, presence 1 or 4 gives 2, presence 2, 3 or 5 gives
	 * 3, and presence 6 gives 1. Any other presence keeps 0.
	 */
	public static final Slot frameForContact(final Buddy b) {
		Slot statusFrame = new Slot(statusPalette, 0);
		if (b == null) {
			statusFrame.index = 8;
			return statusFrame;
		}
		if (!b.isVisible()) {
			statusFrame.index = 5;
			return statusFrame;
		}
		if (b.isUpdated()) {
			statusFrame.index = 4;
			return statusFrame;
		} else if (b.isPending()) {
			if (b.getPresence() != 6) {
				statusFrame.index = 6;
			} else {
				statusFrame.index = 7;
			}
			return statusFrame;
		}
		switch (b.getPresence()) {
		case 0:
			statusFrame.index = 0;
			break;
		case 1:
		case 4:
			statusFrame.index = 2;
			break;
		case 2:
		case 3:
		case 5:
			statusFrame.index = 3;
			break;
		case 6:
			statusFrame.index = 1;
			break;
		}
		return statusFrame;
	}

	/**
	 * Maps a status byte with the same table as the presence switch in frameForContact; unknown
	 * values keep index 0.
	 */
	public static final Slot frameForStatus(final byte status) {
		Slot statusFrame = new Slot(statusPalette, 0);
		switch (status) {
		case 0:
			statusFrame.index = 0;
			break;
		case 1:
			statusFrame.index = 2;
			break;
		case 2:
			statusFrame.index = 3;
			break;
		case 3:
			statusFrame.index = 3;
			break;
		case 4:
			statusFrame.index = 2;
			break;
		case 5:
			statusFrame.index = 3;
			break;
		case 6:
			statusFrame.index = 1;
			break;
		}
		return statusFrame;
	}

	/**
	 * Null until loadAll has run.
	 */
	public static Slot[] getConnectingFrames() {
		return connectingFrames;
	}

	public static Slot[] getExitingFrames() {
		return exitingFrames;
	}
}
