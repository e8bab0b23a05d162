/*
 * Measures and draws one tab of a HorizontalMenu: a left cap, optional icon, label text and a
 * mirrored right cap, using images from the shared theme. drawItem's selected argument chooses the
 * highlighted drawing, while the selected field chooses between track and extra/overflow images
 * for the others. A label too wide for its area scrolls one character per tick while highlighted.
 * drawItem drives that by writing refresh and scene tick counters back into the theme.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class MenuTab {

  private char[] text;

  private Image icon;

  private UiComponent action;

  /**
   * Index of the first label character drawn while scrolling; runs 0 to text.length, then wraps to
   * 0.
   */
  public int scrollOffset;

  public boolean selected;

  /**
   * -1 means the label width is measured again on the next drawItem; any other value is reused as
   * is.
   */
  private int cachedWidth;

  private final HorizontalMenu theme;

  public MenuTab(HorizontalMenu theme, String text, Image icon,
                    UiComponent action, boolean selected) {

    this.theme = theme;
    this.scrollOffset = 0;
    this.selected = selected;
    this.cachedWidth = -1;

    if(text != null) this.text = text.toCharArray();

    this.action = action;
    this.icon = icon;
  }

  public final void invalidateWidth() {

    this.cachedWidth = -1;
  }

  public final UiComponent getAction() {
    return this.action;
  }

  /**
   * Full tab width: padding, then icon plus two paddings, text plus two paddings, and two
   * trackImage widths for the caps. Example: padding 2, icon 10, text 30 and track 4 give 2 + 14 +
   * 34 + 8 = 58.
   */
  public final int measureWidth(boolean selected) {

    int width = HorizontalMenu.getPadding(this.theme);

    if(this.icon != null) {
      width += this.icon.getWidth() + HorizontalMenu.getPadding(this.theme) * 2;
    }

    width += TextRenderer.getCharsWidth(this.text,
    HorizontalMenu.getFont()) + HorizontalMenu.getPadding(this.theme) * 2;

    width += this.theme.trackImage.getWidth() * 2;

    return width;
  }

  /**
   * Narrower sum than measureWidth: no leading padding, no padding around the icon, and one
   * iconLeft plus one trackImage width instead of two track widths.
   */
  public final int measureContentWidth() {

    int width = this.icon == null ? 0 : this.icon.getWidth();

    width += TextRenderer.getCharsWidth(this.text,
    HorizontalMenu.getFont()) + HorizontalMenu.getPadding(this.theme) * 2;

    width += this.theme.iconLeft.getWidth();
    width += this.theme.trackImage.getWidth();
    return width;
  }

  /**
   * x advances across the tab as each part is drawn, and textAreaWidth shrinks by the same widths.
   * Anchor 20 is Graphics.TOP | Graphics.LEFT.
   */
  public final void drawItem(Graphics g, int x, int y, int w, boolean selected) {

    final int fontHeight = TextRenderer.getFontHeight(HorizontalMenu.getFont());
    int outerX = x;
    int textWidth;

    if(this.cachedWidth == -1) {
      this.cachedWidth = TextRenderer.getCharsWidth(this.text,
      HorizontalMenu.getFont());
    }
    textWidth = this.cachedWidth;

    g.setColor(0);

    // w of -1 sizes the area from icon, text and two paddings; otherwise two paddings come off w,
    // so w 60 with padding 2 leaves 56.
    int textAreaWidth = w == -1 ? (this.icon == null ? 0 :
            this.icon.getWidth()) + TextRenderer.getCharsWidth(this.text,
            HorizontalMenu.getFont()) + HorizontalMenu.getPadding(this.theme) * 2 : w - 2 * HorizontalMenu.getPadding(this.theme);

    // A highlighted tab starts with the iconLeft cap. Others draw trackImage, or extraImage when
    // the selected field is set, one pixel in and step one pixel further.
    if(selected) {

      g.drawImage(this.theme.iconLeft, x, y, 20);
      x += this.theme.iconLeft.getWidth();
      textAreaWidth -= this.theme.iconLeft.getWidth();
    }
    else {

      if(!this.selected) {

        if(this.theme.trackImage != null) {
          g.drawImage(this.theme.trackImage, x + 1, y, 20);
        }
      }
      else if(this.theme.overflowImage != null) {

        g.drawImage(this.theme.extraImage, x + 1, y, 20);
      }
      x += this.theme.trackImage.getWidth() + 1;
      textAreaWidth -= this.theme.trackImage.getWidth() + 1;
    }

    int iconW;
    // the icon is only drawn when it fits into the remaining width
    if(this.icon != null && (iconW = this.icon.getWidth()) <= textAreaWidth) {

      int xoff = iconW + HorizontalMenu.getPadding(this.theme);

      if(selected) {
        // The background is tiled one pixel per step, so xoff steps leave x just past the icon
        // slot; the icon is then drawn back at the slot's start.
        for (int i = 0; i < xoff; i++) {
          g.drawImage(HorizontalMenu.getBackground(this.theme), x, y, 20);
          x++;
        }
      } else {
        for (int i = 0; i < xoff; i++) {
          g.drawImage(this.theme.overlayImage, x, y + 2, 20);
          x++;
        }
      }
      // The icon is centered in the cap image's height plus one pixel; subtraction binds tighter
      // than >>, so this is half the height difference.
      int iconY = selected ?
              y + (this.theme.iconLeft.getHeight() - this.icon.getHeight() >> 1) + 1 :
              y + (this.theme.trackImage.getHeight() - this.icon.getHeight() >> 1) + 1;

      g.drawImage(this.icon, x - iconW - HorizontalMenu.getPadding(this.theme), iconY, 20);
      textAreaWidth -= iconW + HorizontalMenu.getPadding(this.theme);
    }
    int textOffset = textWidth;
    int fillWidth;
    // Fill covers text width plus one padding, clipped to the area. Since x ends past the fill, x
    // - textOffset puts the text one padding in, or at the area's left edge when clipped.
    if((fillWidth = textWidth + HorizontalMenu.getPadding(this.theme)) > textAreaWidth) {

      fillWidth = textAreaWidth;
      textOffset = textAreaWidth;
    }
    if(selected) {

      for (int i = 0; i < fillWidth; i++) {
        g.drawImage(HorizontalMenu.getBackground(this.theme), x, y, 20);
        x++;
      }
    } else {

      for (int i = 0; i < fillWidth; i++) {

        if(!this.selected) {
          g.drawImage(this.theme.overlayImage, x, y + 2, 20);
        }
        else {
          g.drawImage(this.theme.overflowImage,x, y + 2, 20);
        }
        x++;
      }
      if(this.selected) {
        g.drawImage(this.theme.overflowImage, x, y + 2, 20);
      }
    }
    int textY = y + (this.theme.iconLeft.getHeight() - fontHeight >> 1);
    
    // text wider than the area scrolls one character at a time while selected
    if(textWidth > textAreaWidth && selected) {

      // Draws the label from scrollOffset on. The offset advances only when refresh ticks have run
      // out and wraps to 0 past text.length, so a 12-character label cycles offsets 0 to 12.
      TextRenderer.drawTextRange(this.text, this.scrollOffset,
              this.text.length - this.scrollOffset, null,
              g, x - textOffset, textY, textAreaWidth, HorizontalMenu.getFont());
      
      if(HorizontalMenu.getRefreshTicks(this.theme) <= 0) {

        this.scrollOffset++;
        if(this.scrollOffset > this.text.length) {
          this.scrollOffset = 0;
        }
      } else if (HorizontalMenu.getMarked(this.theme).size() > 0 &&
              HorizontalMenu.getSceneTicks(this.theme) == 0) {
        HorizontalMenu.resetSceneTicks(this.theme, 6);
      }
      // A refresh is requested on every frame while the label scrolls.
      HorizontalMenu.setPendingRefresh(this.theme, true);
      
      // At offset 0 the whole text is drawn and the refresh ticks are set to 80 before scrolling
      // resumes; later offsets use 6. Either way the tab's starting x is stored as the expanded
      // position.
      if(this.scrollOffset == 0) {

        TextRenderer.drawText(this.text, null, g, x - textOffset,
                textY, textAreaWidth, 20, HorizontalMenu.getFont());
        
        if(HorizontalMenu.getRefreshTicks(this.theme) <= 0) {

          HorizontalMenu.setRefreshTicks(this.theme, 80);
          HorizontalMenu.setExpandedX(this.theme, outerX);
        }
      } else if (HorizontalMenu.getRefreshTicks(this.theme) <= 0) {

        HorizontalMenu.setRefreshTicks(this.theme, 6);
        HorizontalMenu.setExpandedX(this.theme, outerX);
      }
    }
    else {

      // Text that fits is drawn only when some width remains. A non-empty marked list still
      // requests refresh and restarts scene ticks at 6 once they reach 0.
      if(textAreaWidth > 0) {
        TextRenderer.drawText(this.text, null, g, x - textOffset,
                textY, textAreaWidth, 20, HorizontalMenu.getFont());
      }
      if(HorizontalMenu.getMarked(this.theme).size() > 0) {

        HorizontalMenu.setPendingRefresh(this.theme, true);
        if(HorizontalMenu.getMarked(this.theme).size() > 0 &&
                HorizontalMenu.getSceneTicks(this.theme) == 0) {
          HorizontalMenu.resetSceneTicks(this.theme, 6);
        }
      }
    }
    // The right cap mirrors the left one: iconLeft for a highlighted tab, trackImage or extraImage
    // otherwise.
    if(selected) {

      g.drawRegion(this.theme.iconLeft,
              0,0,
              this.theme.iconLeft.getWidth(),
              this.theme.iconLeft.getHeight(),
              Sprite.TRANS_MIRROR, x, y, 20);

      return;
    }
    if(!this.selected) {

      if(this.theme.trackImage == null) return;

      g.drawRegion(this.theme.trackImage,
              0,0,
              this.theme.trackImage.getWidth(),
              this.theme.trackImage.getHeight(),
              Sprite.TRANS_MIRROR, x, y, 20);

      return;
    }
    if(this.theme.overflowImage != null) {

      g.drawRegion(this.theme.extraImage,
              0,0,
              this.theme.extraImage.getWidth(),
              this.theme.extraImage.getHeight(),
              Sprite.TRANS_MIRROR, x, y, 20);
    }
  }

  /**
   * Static access to the tab's action; the setters below replace label, icon or action directly.
   */
  static UiComponent getAction(MenuTab item) {
    return item.action;
  }
  
  /**
   * Replacing text does not reset cachedWidth or scrollOffset, so invalidateWidth must follow
   * before the next draw.
   */
  static char[] setText(MenuTab item, char[] text) {
    return item.text = text;
  }

  static Image setIcon(MenuTab item, Image icon) {
    return item.icon = icon;
  }

  static UiComponent setAction(MenuTab item, UiComponent action) {
    return item.action = action;
  }

}
