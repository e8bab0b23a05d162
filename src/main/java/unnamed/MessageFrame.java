/*
 * Frames a content widget under a header: a band built from edgeImage and fillImage and, when text
 * is set, a rounded row with bold text, optional sub text, a choice sprite and icons. Content is
 * painted shifted down by the header height, and pointer and touch handling are offset by the same
 * amount. That height is fillImage height minus iconImage height, plus rowHeight + 2 when text is
 * set. Keys, focus loss and markDirty pass to content. The static images must be loaded before any
 * measuring or painting.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageFrame extends Widget {
  public static Image edgeImage;
  public static Image fillImage;
  public static Image iconImage;
  public Widget content;
  private char[] text;
  private char[] subText;
  private int rowHeight = 45;
  public Image rightIcon;
  public Image hintIcon = null;
  public Slot choice = null;
  public Image choiceIcon = null;
  public boolean highlighted = false;

  public MessageFrame(Widget content) {
    super();
    this.content = content;
    this.content.parent = this;
  }

  /**
   * Here and in setText, content must be a ScrollList, since both cast it to hide its arrows.
   */
  public MessageFrame(String text, String subText, Widget content) {
    super();

    if (text != null)
      this.text = text.toCharArray();
    if (subText != null)
      this.subText = subText.toCharArray();
    this.content = content;
    this.content.parent = this;

    ((ScrollList) this.content).showArrows = false;
  }

  public final void setText(String text) {
    this.text = (text == null) ? null : text.toCharArray();
    ((ScrollList) content).showArrows = false;
  }

  public final void setSubText(String text) {
    this.subText = (text == null) ? null : text.toCharArray();
  }

  public final boolean acceptsKey(int key) {
    return content.acceptsKey(key);
  }

  public final void onHide() {
  }

  public final int getContentHeight() {
    return getFixedHeight();
  }

  public final int getContentWidth() {
    return getPreferredWidth();
  }

  /**
   * The fixed height less the header; for example, fill 20, icon 8 and text set with rowHeight 45
   * take 12 + 47 = 59 off.
   */
  public final int getPreferredHeight(UiComponent component) {
    return getFixedHeight()
        - (fillImage.getHeight() - iconImage.getHeight() + ((text == null) ? 0 : rowHeight + 2));
  }

  public final int getPreferredWidth(UiComponent component) {
    return getPreferredWidth();
  }

  public final void onFocusLost() {
    content.onFocusLost();
  }

  public final void paint(Graphics g) {
    int maxX = getPreferredWidth();
    int maxY = getFixedHeight();
    int edgeW = edgeImage.getWidth();
    int edgeH = edgeImage.getHeight();
    int rowInsetW = maxX - 8;
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, maxX, maxY);
    g.drawImage(edgeImage, 0, 0, 20);
    // Transform 2 (Sprite.TRANS_MIRROR) mirrors the edge for the right corner; fillImage is then
    // drawn at each pixel column between the edges.
    g.drawRegion(edgeImage, 0, 0, edgeW, edgeH, 2, maxX - edgeW, 0, 20);
    int fillEnd = maxX - edgeW;
    for (int fx = edgeW; fx < fillEnd; fx++)
      g.drawImage(fillImage, fx, 0, 20);
    int closeW = iconImage.getWidth();
    int closeH = iconImage.getHeight();
    // rowY puts iconImage's bottom on the fill band's bottom; the corner pieces and side strips
    // start here.
    int rowY = 0 + (fillImage.getHeight() - closeH);

    if (text != null) {
      g.setColor(0x5994C4);
      g.fillRect(2, rowY, closeW, closeH);
      g.fillRect(maxX - closeW - 2, rowY, closeW, closeH);
      // iconImage is drawn at both ends, with transform 7 on the left and 1 on the right, over
      // blue squares of its size. Blue strips 2 pixels wide then run rowHeight + closeH down each
      // side.
      g.drawRegion(iconImage, 0, 0, closeW, closeH, 7, 2, rowY, 20);
      g.drawRegion(iconImage, 0, 0, closeW, closeH, 1, maxX - closeW - 2, rowY, 20);
      g.fillRect(0, rowY, 2, rowHeight + closeH);
      g.fillRect(maxX - 2, rowY, 2, rowHeight + closeH);
      rowY += 2;
      g.setColor(0xDBE8F7);
      g.fillRoundRect(4, rowY, rowInsetW, rowHeight, 5, 5);

      int rightIconW = (rightIcon == null) ? 0 : rightIcon.getWidth();
      int rightIconH = (rightIcon == null) ? 0 : rightIcon.getHeight();
      int fontH1 = TextRenderer.getFontHeight(TextRenderer.FONT_SMALL_BOLD);
      int fontH2 = TextRenderer.getFontHeight(TextRenderer.FONT_SMALL);
      if (subText == null) {
        // For a single line, (rowHeight - fontH1) >> 1 centres the text, since - binds tighter
        // than >>; for example, 45 and 15 give an offset of 15.
        int textY = rowY + (rowHeight - fontH1 >> 1);
        g.setColor(0);
        if (choice == null) {
          TextRenderer.drawText(text, TextRenderer.ELLIPSIS, g, 9, textY,
              rowInsetW - (9 + rightIconW + 8), TextRenderer.FONT_SMALL_BOLD);
        } else {
          SpriteSheets.drawFrame(g, choice, 9, textY);
          int choiceW = SpriteSheets.getFrameWidth(choice.kind);
          TextRenderer.drawText(text, TextRenderer.ELLIPSIS, g, 9 + choiceW, textY + 2,
              rowInsetW - (9 + choiceW + rightIconW + 8), TextRenderer.FONT_SMALL_BOLD);
        }
      } else {
        // Two lines split the spare height into three equal gaps. For example, rowHeight 45 with
        // fonts 15 and 12 gives gap 6, the title at +6 and the sub text at +27, leaving 6 below.
        int gap = (rowHeight - fontH1 - fontH2) / 3;
        int y1 = rowY + gap;
        g.setColor(0);
        if (choice == null) {
          TextRenderer.drawText(text, null, g, 9, y1, rowInsetW - 9 - rightIconW,
              TextRenderer.FONT_SMALL_BOLD);
        } else {
          int choiceW = SpriteSheets.getFrameWidth(choice.kind);
          int choiceX;
          int textX;
          // choiceIcon, when set, comes first and pushes the sprite and text right by its width
          // plus 2.
          if (choiceIcon != null) {
            g.drawImage(choiceIcon, 9, y1 + 2, 20);
            choiceX = 9 + choiceIcon.getWidth() + 2;
            textX = choiceX + choiceW;
          } else {
            choiceX = 11;
            textX = 11 + choiceW;
          }
          SpriteSheets.drawFrame(g, choice, choiceX, y1 + 2);
          TextRenderer.drawText(text, TextRenderer.ELLIPSIS, g, textX, y1 + 2,
              rowInsetW - rightIconW - textX - 11, TextRenderer.FONT_SMALL_BOLD);
        }
        int subRowY = y1 + (fontH1 + gap);
        if (hintIcon != null) {
          g.drawImage(hintIcon, 9, subRowY, 20);
          TextRenderer.drawText(subText, TextRenderer.ELLIPSIS, g, 9 + hintIcon.getWidth() + 5,
              subRowY, rowInsetW - (hintIcon.getWidth() + 5) - rightIconW - 4 - 5 - 10 - 8, 30,
              TextRenderer.FONT_SMALL);
        } else if (rightIcon != null) {
          TextRenderer.drawText(subText, TextRenderer.ELLIPSIS, g, 9, subRowY,
              rowInsetW - 9 - rightIconW - 8 - 2, 30, TextRenderer.FONT_SMALL);
        } else {
          TextRenderer.drawText(subText, TextRenderer.ELLIPSIS, g, 9, subRowY, rowInsetW - 9,
              TextRenderer.FONT_SMALL);
        }
      }

      if (rightIcon != null) {
        // rightIcon sits 8 pixels inside the row's inner width and is centred vertically in the
        // row. When highlighted, a 1-pixel grey ring is formed from two stacked round rects.
        int iconX = (rightIcon == null) ? 0 : rowInsetW - 2 - rightIconW - 6;
        int iconY = 0 + (rowHeight - rightIconH >> 1);
        if (highlighted) {
          g.setColor(0xB4B4B4);
          g.fillRoundRect(iconX - 3, rowY + iconY - 3, rightIconW + 6, rightIconH + 6, 8, 8);
          g.setColor(0xFFFFFF);
          g.fillRoundRect(iconX - 2, rowY + iconY - 2, rightIconW + 4, rightIconH + 4, 8, 8);
        }
        g.drawImage(rightIcon, iconX, rowY + iconY, 20);
      }
      rowY += rowHeight;
    }

    // The finally block undoes the translate even if content.paint throws, so the caller's
    // Graphics origin is restored.
    g.translate(0, rowY);
    try {
      content.paint(g);
    } finally {
      g.translate(0, -rowY);
    }
  }

  public final boolean handleTouch(Rect area, int dx, int dy) {
    return content.handleTouch(area, dx,
        dy + fillImage.getHeight() - iconImage.getHeight() + ((text == null) ? 0 : rowHeight + 2));
  }

  public final void markDirty() {
    try {
      // Anything content.markDirty throws is discarded.
      content.markDirty();
    } catch (Throwable e) {
    }
  }

  public final boolean handlePointer(int px, int py, byte action) {
    if (content == null)
      return false;
    int contentTop = fillImage.getHeight() - iconImage.getHeight()
        + ((text == null) ? 0 : rowHeight + 2);
    // A ScrollList receives the header height through originY; py itself is passed in frame
    // coordinates.
    if (content instanceof ScrollList) {
      ((ScrollList) content).extraWidth = 0;
      ((ScrollList) content).originY = contentTop;
    }
    // Only points from the content's top down to the fixed height reach content; the header takes
    // no pointer input.
    if (py >= contentTop && py <= getFixedHeight()) {
      return content.handlePointer(px, py, action);
    }
    return false;
  }
}
