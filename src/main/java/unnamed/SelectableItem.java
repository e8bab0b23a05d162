/*
 * A focusable square widget that can act as a checkbox; when toggleable, activation flips checked.
 * FIRE, or a pointer release inside its box, activates it and calls the listener's onAdded. A
 * pointer press or move inside the box, or any setFocused call, calls onRemoved instead. Both
 * paths set dirty for handleTouch, and paint draws nothing here.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SelectableItem extends Widget {

	protected boolean toggleable = false;
	/**
	 * Used as both the width and the height of the hit box, and doubled for the repaint area.
	 */
	private int itemHeight = 15;
	private unnamed.SelectionListener listener;
	protected boolean checked = false, dirty = false;

	public static Image checkedImage;
	public static Image uncheckedImage;
	public Image normalImage, focusedImage;
	/**
	 * When not -1, this replaces the weight-based alignment as the box's x offset in
	 * handlePointer.
	 */
	public int fixedOffset = -1;

	public final void setChecked(boolean c) {
		this.checked = c;
		dirty = true;
	}
	
	public final boolean isChecked() {
		return checked;
	}

	public final void setListener(unnamed.SelectionListener l) {
		this.listener = l;
	}

	public boolean isFocused() {
		return focused;
	}
	
	public void setFocused(boolean focus) {
		focused = focus;
		dirty = true;
		if (listener!=null) {
			listener.onRemoved(this);
		}
	}
	
	public SelectableItem() {
		// Weight 0 centres the box horizontally in handlePointer.
		weight = 0;
	}
	
	public int getContentHeight() {
		return itemHeight;
	}
	
	public int getContentWidth() {
		return itemHeight;
	}
	
	public int getPreferredHeight(UiComponent currentScreen) {
		return 0;
	}
	
	public int getPreferredWidth(UiComponent currentScreen) {
		return 0;
	}
	
	public final void onHide() {
		if(toggleable) setChecked(!checked);
		if (listener!=null) listener.onAdded(this);
	}

	public boolean acceptsKey(int keyCode) {
		if (!enabled) return false;
		if (getGameAction(keyCode) == Canvas.FIRE) {
			onHide();
			return true;
		}
		return false;
	}

	public void paint(Graphics gc) {	
	}

	public boolean handleTouch(Rect touchRect, int x, int y) {
		if (!dirty) return false;
		dirty = false;
		touchRect.union(x, y, getPreferredWidth(), 2*itemHeight);
		return true;
	}

	public void markDirty() {
		
	}
	
	public boolean handlePointer(int touchXPos, int touchYPos, byte touchEventType) {
		if (!enabled) return false;
		int borderWidth = getPreferredWidth();
		int maxWidth = getContentWidth(), maxHeight = getContentHeight();
		if (fixedOffset != -1) touchXPos -= fixedOffset;
		else if (weight == 0) touchXPos -= ((borderWidth - maxWidth) >> 1);
		else if (weight == 2) touchXPos -= (borderWidth - maxWidth - 20);
		if (touchXPos < 0 || touchXPos > maxWidth || touchYPos < 0 || touchYPos > maxHeight) return false;
		if (touchEventType == 1)
			onHide();
		else
			setFocused(true);
		return true;
	}
}
