package unnamed;

/**
 * Base of the scroll bars: maps a scroll position in pixels (0..itemCount) onto the thumb offset
 * within the track (length minus 2 pixels at each end) and back. position is the bar thickness.
 */
public abstract class ScrollBar extends Widget {

	protected int position, length, offset, thumbSize, itemCount;
	/** Whether the thumb can be dragged with the pointer (dense bars). */
	protected boolean active;

	protected ScrollBar(boolean dense) {
		this.active = dense;
	}

	public abstract void onScroll(int visibleLength);

	/** Sets the scrollable range in pixels; the thumb shows the visible share of the whole. */
	public void setItemCount(int maxScroll) {
		itemCount = maxScroll;
		int track = length - 4;
		thumbSize = maxScroll > 0 && length > 0 ? Math.max(8, track * length / (length + maxScroll)) : track;
		if (thumbSize > track) thumbSize = track;
	}

	public void setOffset(int scroll) {
		int free = length - 4 - thumbSize;
		offset = itemCount > 0 && free > 0 ? Math.min(free, Math.max(0, scroll) * free / itemCount) : 0;
	}

	/** The scroll position in pixels that the current thumb offset stands for. */
	public int toIndex() {
		int free = length - 4 - thumbSize;
		return free > 0 ? offset * itemCount / free : 0;
	}

	public int getContentWidth() {
		return position;
	}

	public int getContentHeight() {
		return length;
	}
}
