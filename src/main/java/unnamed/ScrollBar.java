package unnamed;

/**
 * Base of the scroll bars: maps a scroll position in pixels (0..maxScroll) onto the thumb offset
 * within the track (length minus 2 pixels at each end) and back.
 */
public abstract class ScrollBar extends Widget {

	protected int thickness, length, offset, thumbSize, maxScroll;
	/** Whether the thumb can be dragged with the pointer (dense bars). */
	protected boolean active;

	protected ScrollBar(boolean dense) {
		this.active = dense;
	}

	public abstract void setLength(int visibleLength);

	/** Sets the scrollable range in pixels; the thumb shows the visible share of the whole. */
	public void setMaxScroll(int maxScroll) {
		this.maxScroll = maxScroll;
		// Two pixels at each end leave a track 4 pixels shorter than length.
		int track = length - 4;
		// E.g. length 100, maxScroll 300: 96 * 100 / 400 = 24. The thumb is at least 8 pixels, and
		// with nothing to scroll it fills the track.
		thumbSize = maxScroll > 0 && length > 0 ? Math.max(8, track * length / (length + maxScroll)) : track;
		if (thumbSize > track) thumbSize = track;
	}

	public void setOffset(int scroll) {
		int free = length - 4 - thumbSize;
		// A negative scroll counts as 0. E.g. free 72, maxScroll 300, scroll 150 gives 36.
		offset = maxScroll > 0 && free > 0 ? Math.min(free, Math.max(0, scroll) * free / maxScroll) : 0;
	}

	/** The scroll position in pixels that the current thumb offset stands for. */
	public int getScrollPosition() {
		int free = length - 4 - thumbSize;
		// This is the inverse of setOffset: offset 36 maps back to 150.
		return free > 0 ? offset * maxScroll / free : 0;
	}

	public int getContentWidth() {
		return thickness;
	}

	public int getContentHeight() {
		return length;
	}
}
