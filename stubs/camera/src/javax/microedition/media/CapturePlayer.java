/*
 * Camera stand-in (stubs/camera): a capture Player for a phone without a camera. Its snapshot is
 * a generated picture (a colour gradient with the time it was taken), encoded as PNG or JPEG as
 * asked; a commit writes one encoded frame.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

/**
 * Capture Player that is its own VideoControl and RecordControl: start and stop change the state
 * and notify listeners, and each snapshot draws a new 320x240 gradient frame stamped with the
 * current time.
 */
final class CapturePlayer implements Player, VideoControl, RecordControl {
	private final String locator;
	private int state = UNREALIZED;
	private final Vector listeners = new Vector();
	private OutputStream recordStream;

	CapturePlayer(String locator) {
		this.locator = locator;
	}

	public void realize() {
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public void prefetch() {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	/**
	 * JSR 135 throws IllegalStateException when a closed Player is started; here start sets
	 * STARTED even after close.
	 */
	public void start() {
		prefetch();
		state = STARTED;
		notifyListeners(PlayerListener.STARTED);
	}

	public void stop() {
		if (state == STARTED) {
			state = PREFETCHED;
			notifyListeners(PlayerListener.STOPPED);
		}
	}

	public void deallocate() {
		if (state == PREFETCHED) {
			state = REALIZED;
		}
	}

	public void close() {
		state = CLOSED;
		notifyListeners(PlayerListener.CLOSED);
	}

	public long setMediaTime(long now) {
		return 0;
	}

	public long getMediaTime() {
		return 0;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return "image/png";
	}

	/**
	 * The count is ignored; JSR 135 throws IllegalArgumentException for a count of 0.
	 */
	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener l) {
		listeners.addElement(l);
	}

	public void removePlayerListener(PlayerListener l) {
		listeners.removeElement(l);
	}

	private void notifyListeners(String event) {
		for (int i = 0; i < listeners.size(); i++) {
			((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, null);
		}
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String type) {
		if ("VideoControl".equals(type) || "RecordControl".equals(type)
				|| "javax.microedition.media.control.VideoControl".equals(type)
				|| "javax.microedition.media.control.RecordControl".equals(type)) {
			return this;
		}
		return null;
	}

	public Object initDisplayMode(int mode, Object arg) {
		return null;
	}

	public void setVisible(boolean visible) {
	}

	public void setDisplayFullScreen(boolean fullScreen) {
	}

	/** "encoding=jpeg" (any case) gives a JPEG; anything else, null included, a PNG. */
	public byte[] getSnapshot(String imageType) throws MediaException {
		if (state == CLOSED || state == UNREALIZED) {
			throw new MediaException("Player not realized: " + locator);
		}
		String format = imageType != null && imageType.toLowerCase().indexOf("jpeg") > -1 ? "jpeg" : "png";
		BufferedImage frame = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = frame.createGraphics();
		g.setPaint(new GradientPaint(0, 0, new Color(40, 90, 200), 320, 240, new Color(250, 200, 60)));
		g.fillRect(0, 0, 320, 240);
		g.setColor(Color.WHITE);
		g.drawString(new Date().toString(), 10, 230);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(frame, format, out);
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
		return out.toByteArray();
	}

	public void setRecordStream(OutputStream stream) {
		recordStream = stream;
	}

	public void startRecord() {
	}

	public void stopRecord() {
	}

	public void commit() throws IOException {
		try {
			recordStream.write(getSnapshot("encoding=png"));
		} catch (MediaException e) {
			throw new IOException(e.getMessage());
		}
		recordStream.flush();
	}
}
