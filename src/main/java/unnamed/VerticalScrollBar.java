/*
 * Draws and drags the thumb of a bar whose range, length and pixel offset are set by its owner, as
 * ItemGrid does in paint. Active bars draw a 3-pixel track with a full-width thumb; inactive bars
 * draw a full-width track with a thumb inset by 1 pixel. handleTouch returns true once per offset
 * change, so the owner can repaint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Vertical bar whose width is held in thickness (15 when dense, 8 otherwise). Nothing is drawn
 * while maxScroll is 0 or less.
 */
public final class VerticalScrollBar extends ScrollBar {

	/**
	 * dragAnchor is the pointer y of the last handled event, and -1 between gestures.
	 */
	private int lastPosition = -1, dragAnchor = -1;
	
	public VerticalScrollBar(boolean dense) {
		super(dense);
		if (dense) this.thickness = 15;
		else this.thickness = 8;	
	}

	public final void paint(Graphics gc) {
		if (maxScroll > 0) {
			// draw track
			gc.setColor(13816530);
			if (active)
				gc.fillRoundRect((this.thickness - 2) >> 1, 2, 3, this.length - 4, 5, 5);
			else
				gc.fillRoundRect(0, 2, this.thickness, this.length - 4, 5, 5);
			
			gc.setColor(4226739);
			if (active)
				gc.fillRoundRect(0, 2 + this.offset, this.thickness, this.thumbSize, 5, 5);
			else
				gc.fillRoundRect(1, 2 + this.offset, this.thickness - 2, this.thumbSize, 5, 5);
		}
	}

	public final boolean handlePointer(int xpos, int ypos, byte eventType) {
		if (!enabled || !active || maxScroll < 1) return false;
		// Only points within the bar's thickness and inside its 2-pixel end insets count.
		if (xpos < 0 || xpos > this.thickness || ypos < 2 || ypos > (this.length - 2))
			return false;
		else {
			
			if (eventType != 0) {
				if (dragAnchor == -1) return true;
				// Moves the thumb by the pointer's travel since the last event: with anchor 40 and
				// y 46 the offset grows by 6. A move that would fall outside 0 to length -
				// thumbSize - 4 is dropped rather than clamped.
				int newOffset = this.offset + (ypos - dragAnchor);
				if (newOffset >= 0 && newOffset <= (this.length - (this.thumbSize + 4))) this.offset = newOffset;
				// A release applies its last move and then ends the gesture.
				if (eventType == 1) {
					dragAnchor = -1;
					return true;
				}
			}
			dragAnchor = ypos;
		}
		return true;
	}

	public final boolean handleTouch(Rect touchRect, int x, int y) {
		if (this.maxScroll < 0) return false;
		if (this.offset != lastPosition) {
			lastPosition = this.offset;
			return true;
		}
		return false;
		
	}
	
	public final void setLength(int newVisibleLength) {
		this.length = newVisibleLength;
	}
	
	public final boolean acceptsKey(int keyCode) { return false; }
	public final int getPreferredHeight(UiComponent currentScreen) { return 0;  }
	public final int getPreferredWidth(UiComponent currentScreen) { return 0; }
	public final void onHide() { }
	public final void markDirty() {  }

}
