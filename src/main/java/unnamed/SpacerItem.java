/*
 * Invisible item that reserves a vertical gap of size (4 by default) across the full preferred
 * width; it paints nothing and accepts no keys.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Gap between items

public final class SpacerItem extends Widget {
  private int size = 4;

  public SpacerItem() {

  }

  public SpacerItem(int size) {
    this.size = size;
  }

  public final int getPreferredHeight(UiComponent _null) {
    return size;
  }

  public final int getPreferredWidth(UiComponent _null) {
    // Ignores the argument and returns its own preferred width.
    return getPreferredWidth();
  }

  public final int getContentWidth() {
    return getPreferredWidth();
  }

  public final int getContentHeight() {
    return size;
  }

  public final void onHide() {
  }

  public final boolean acceptsKey(int key) {
    return false;
  }

  public final void paint(Graphics g) {
  }

  public final void markDirty() {
  }

}
