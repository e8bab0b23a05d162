/*
 * Draws a button with its caption at the left and its icon in a grey-and-white rounded frame at
 * the right edge, centered in the preferred width. A fire key on a focused, enabled button, or a
 * pointer release on a focused button, goes through onHide to the registered ItemHandler. Focus
 * changes and markDirty set needsRepaint, which handleTouch consumes once to add the button's area
 * to the dirty rectangle.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Button with a caption on the left and a framed icon on the right.

public final class ButtonItem extends Widget {
  /**
   * Multiplied by emWidth to get the caption's clip width: 14 M widths minus 8 pixels.
   */
  private static int columnWidth = 14; // Caption width in "M" widths.

  private char[] text;

  private static Integer font = TextRenderer.FONT_MEDIUM;

  private ItemHandler listener = null;

  private boolean needsRepaint = false;

  private int emWidth = -1;

  private int textHeight = -1;

  private Image icon;

  private int buttonWidth;

  private int focusColor;

  public ButtonItem(String label, Image icon, int width) {
    if (label != null)
      text = label.toCharArray();
    this.icon = icon;
    TextRenderer.getFontHeight(font);
    emWidth = TextRenderer.getStringWidth("M", font);
    textHeight = TextRenderer.getFontHeight(font);
    buttonWidth = width;
    focusColor = 0xbad5ee;
  }

  public final void setListener(ItemHandler l) {
    listener = l;
  }

  public final int getContentHeight() {
    // Fixed height whatever the icon size; handleTouch uses it for the repaint area.
    return 44;
  }

  public final int getContentWidth() {
    return buttonWidth;
  }

  public final int getPreferredHeight(UiComponent _null) {
    return 0;
  }

  public final int getPreferredWidth(UiComponent _null) {
    return 0;
  }

  public final boolean acceptsKey(int key) {
    // Only the fire action of a focused, enabled button is accepted.

    if (!enabled || (focused == false))
      return false;

    int action;

    action = getGameAction(key);
    if (action == Canvas.FIRE)
    {
      onHide();
      return true;
    }
    return false;
  }

  // Notifies the listener that the button was activated.
  public final void onHide() {
    if (listener != null)
      listener.handleItem(this);
  }

  public final void paint(Graphics g) {
    int RX = 0;
    int RY = 0;
    int imgW = icon.getWidth();
    int imgH = icon.getHeight();

    // Left offset that centers the button, e.g. a preferred width of 240 and a buttonWidth of 180
    // give RX 30; handlePointer subtracts the same offset.
    RX = (getPreferredWidth() - buttonWidth) >> 1;

    // Focus box height: the icon frame height (imgH + 6) plus 2.
    int w2 = imgH + 6 + 2;

    if (focused) {
      // Highlight button box color for enabled
      if (enabled)
        g.setColor(focusColor);
      else
        g.setColor(0xcccccc);
      g.fillRoundRect(RX, RY, buttonWidth, w2, 8, 8);
    }

    g.setColor(0x000000);
    TextRenderer.drawText(text, null, g, RX + 2, (w2 - textHeight) >> 1,
        (emWidth * columnWidth) - 8, 30, font);

    g.setColor(0xb4b4b4);

    RY = 1;
    // Frame layers at the right edge: with imgW 32 and buttonWidth 200 the grey box spans RX+161
    // to RX+199, the white one RX+162 to RX+198, and the icon starts at RX+164.
    g.fillRoundRect(RX + buttonWidth - imgW - 4 - 3, RY, imgW + 6, imgH + 6, 8,
        8);

    g.setColor(0xffffff);
    g.fillRoundRect(RX + buttonWidth - imgW - 4 - 2, RY + 1, imgW + 4, imgH + 4,
        8, 8);

    RY = 4;
    g.drawImage(icon, RX + buttonWidth - imgW - 4, RY, Graphics.TOP | Graphics.LEFT);
  }

  // Press focuses the button, release on a focused button activates it.
  public final boolean handlePointer(int x, int y, byte gesture) {
    if (enabled == false)
      return false;

    x -= (getPreferredWidth() - buttonWidth) >> 1;

    // The hit area is the button width by the icon height plus 8, measured from the centered
    // button's left edge.
    if (x < 0 || x > 0 + buttonWidth)
      return false;
    if (y < 0 || y > icon.getHeight() + 8)
      return false;

    // Gesture 0 is a press and 1 a release; other values count as hits but do nothing.
    if (gesture == 0) {
      setFocused(true);
    } else if (gesture == 1) {
      // Only release can trigger action.
      if (focused) {
        onHide();
      }
    }

    return true;
  }

  public final boolean handleTouch(Rect dirtyRect, int x, int y) {
    // Reports a repaint only once per change: the flag is cleared, so later calls return false
    // until setFocused or markDirty sets it again.
    if (needsRepaint == false)
      return false;
    needsRepaint = false;

    int w = getPreferredWidth();
    dirtyRect.union(x, y, w, getContentHeight());
    return true;
  }

  public final void setFocused(boolean focus) {
    focused = focus;
    needsRepaint = true;
  }

  public final boolean isFocused() {
    return focused;
  }

  public final void markDirty() {
    // The width follows the canvas, so after a size change the button is laid out at three
    // quarters of the new width.
    buttonWidth = AppState.canvas.getThreeQuarterWidth();
    needsRepaint = true;
  }
}
