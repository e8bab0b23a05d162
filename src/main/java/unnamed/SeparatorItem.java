/*
 * A horizontal divider that ignores keys. It reports 4 pixels of content height but 10 of
 * preferred height, and draws one line at y 0 from x 10 to 15 pixels short of its preferred width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SeparatorItem extends Widget {
	
	private int height = 4;
	
	public SeparatorItem() {
	}

	public final int getPreferredHeight(UiComponent currentScreen) {
		return 10;
	}

	public final int getPreferredWidth(UiComponent currentScreen) {
		return getPreferredWidth();
	}
	
	public final int getContentWidth() {
		return getPreferredWidth();
	}
	
	public final int getContentHeight() {
		return height;
	}

	public final boolean acceptsKey(int keyCode) {
		return false;
	}

	public final void paint(Graphics gc) {
		gc.setColor(5870788);
		gc.drawLine(10, 0, getPreferredWidth() - 15, 0);
	}
	
	public final void onHide() { }
	public final void markDirty() {  }
	
}
