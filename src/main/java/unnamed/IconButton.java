package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Image item with an optional caption above or beside the image.
public final class IconButton extends SelectableItem {
  // Optional caption.
  private char[] text;

  private Image image;

  private static Integer font = TextRenderer.FONT_MEDIUM;

  private boolean showBackground = true;

  private int highlightWidth = 0;

  private int highlightHeight = 0;

  private int focusColor;

  // Fixed x position, -1 when unused.
  private int fixedX = -1;

  // Fill color of the highlight box.
  public int highlightColor;

  // Caption drawn beside the image instead of above it.
  private boolean textBeside = false;

  private static int gap = 3;

  private int fixedWidth = 0; // Item width when the caption is beside the image.

  public boolean tappable = false;

  public IconButton(String label, Image icon, int itemWidth) {
    if (label != null)
      text = label.toCharArray();
    image = icon;
    showBackground = false;
    weight = 0;
    fixedWidth = itemWidth;
    textBeside = true;
    focusColor = 0xbad5ee;
  }

  /**
   * When backgroundHighlight is set, icon must not be null. The highlight is at least as wide as
   * the caption.
   */
  public IconButton(String label, Image icon, int align, boolean wrap,
      boolean backgroundHighlight) {
    if (label != null)
      text = label.toCharArray();
    image = icon;
    showBackground = false;
    weight = align;

    if (backgroundHighlight) {
      // 3 pixels of space around the icon.
      highlightWidth = icon.getWidth() + 6;
      highlightHeight = icon.getHeight() + 6;
      int t;
      if (label != null && (t = TextRenderer.getStringWidth(label, font)) > highlightWidth) {
        highlightWidth = t;
      }
    }
    focusColor = 0xbad5ee;
  }

  public final void setFocused(boolean focus) {
    focused = focus;
    dirty = true;
  }

  public final boolean isFocused() {
    return focused;
  }

  public final int getContentWidth() {
    int width;

    // Beside mode with a caption uses fixedWidth. Otherwise the width is the highlight width or,
    // without one, the image width.
    if (textBeside) {
      if (text != null)
        width = fixedWidth;
      else
        width = highlightWidth > 0 ? highlightWidth : image.getWidth();
    } else {
      width = highlightWidth > 0 ? highlightWidth : image.getWidth();
    }

    return width;
  }

  public final int getContentHeight() {
    int h = 0;
    // A caption above adds its font height plus 2 pixels to the height.
    if (text != null && textBeside == false)
      // Add a few pixels.
      h = TextRenderer.getFontHeight(font) + 2;

    h += highlightHeight > 0 ? highlightHeight : image.getHeight();
    return h;
  }

  public final int getPreferredWidth() {
    if (parent != null)
      return parent.getPreferredWidth(this);
    return getWidth();
  }

  // Used for doing the optional layout stuff.
  public final int getFixedHeight() {
    // Without a parent this falls back to getWidth, which is 0 then.
    if (parent != null)
      return parent.getPreferredHeight(this);
    return getWidth();
  }

  public final void setItemWidth(int width) {
    fixedWidth = width;
  }

  public final int getPreferredHeight(UiComponent _null) {
    return 0;
  }

  public final int getPreferredWidth(UiComponent _null) {
    return 0;
  }

  public final boolean acceptsKey(int key) {
    if (!enabled)
      return false;
    return super.acceptsKey(key);
  }

  public final void paint(Graphics g) {
    int RX = 0;
    int RY = 0;
    int W = getContentWidth();
    int H = getContentHeight();

    // weight selects horizontal placement: 0 centers, 2 right aligns with a 20 pixel margin,
    // anything else stays at 0.
    if (fixedX != -1) {
      RX = fixedX;
    } else if (weight == 0) {
      RX = (getPreferredWidth() - W) >> 1;
    } else if (weight == 2) {
      RX = getPreferredWidth() - W - 20;
    }

    // Paint optional text header.
    if (text != null && textBeside == false) {
      // Draws just below top.
      TextRenderer.drawText(text, null, g, RX, 1, W, font);
      // Image starts one pixel below the text.
      RY = 1 + TextRenderer.getFontHeight(font) + 1;
    }
    if (showBackground) {
      // Background strip.
      g.setColor(0xebebeb);
      g.fillRect(RX, RY, getPreferredWidth(),
        image.getHeight() + 2);
    }

    if (highlightWidth > 0 || highlightHeight > 0) {
      g.setColor(highlightColor);
      g.fillRoundRect(RX, RY, highlightWidth, highlightHeight, 5, 5);
    }

    int imgW = image.getWidth();
    int imgH = image.getHeight();
    // Center the icon unless the text goes beside it.
    if (textBeside == false)
      RX += (W - imgW) >> 1;
    // Vertical center of image and text,
    RY += (H - (RY + imgH)) >> 1;
    // Small inset.
    if (focused) {
      g.setColor(focusColor);
      // The focus fill is inset 1 pixel on each side and 3 pixels at the bottom.
      g.fillRoundRect(RX + 1, RY, imgW - 2, imgH - 3, 5, 5);
    }
    g.drawImage(image, RX, RY, Graphics.TOP | Graphics.LEFT);
    if (textBeside) {
      TextRenderer.drawText(text, TextRenderer.ELLIPSIS, g, RX + gap + imgW, RY, W
          - imgW - gap, font);
    }
  }

  public final boolean handleTouch(Rect dirtyRect, int x, int y) {
    if (tappable && text != null) {
      dirtyRect.union(x, y, getPreferredWidth(), TextRenderer.getFontHeight(font) + 2);
      return true;
    }
    return false;
  }

  public final boolean handlePointer(int x, int y, byte gesture) {
    if (enabled == false)
      return false;
    int W = getPreferredWidth();
    int contentW = getContentWidth();
    int contentH = getContentHeight();

    // Applies the same x offset as paint, so hits match the drawn position.
    if (fixedX != -1) {
      x -= fixedX;
    } else if (weight == 0) {
      x -= (W - contentW) >> 1;
    } else if (weight == 2) {
      x -= W - contentW - 20;
    }

    // Gesture 1 activates the item, and every other gesture focuses it.
    if (x >= 0 && x <= contentW && y >= 0 && y <= contentH) {

      if (gesture == 1) {
        // Only release can trigger action.
        onHide();
      } else {
        // Selection
        setFocused(true);
      }
      return true;
    } else {
      return false;
    }
  }

}
