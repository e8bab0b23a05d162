/*
 * Widget that paints either a list row (a tiled background, marker, value text, icon, subtitle and
 * badge) or, in header mode, a framed panel with a top image and a title band, and hosts a child
 * component below that header. paint rebuilds the frame only when dirty, which is set by
 * onFocusLost and markDirty and by child key handling, and then paints the child shifted down by
 * headerHeight. An optional content label under the header adds to headerHeight during a dirty
 * paint. The child's offset in handleTouch, handlePointer and getPreferredHeight comes from that
 * same value, so these methods depend on the last dirty paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem extends Widget {
   public Slot secondaryIcon;
   /**
    * Painted below the header; it receives key input while the item is enabled and receives
    * pointer input.
    */
   public UiComponent child;
   /**
    * Drawn once at every x pixel across the width as the row background in row mode.
    */
   public Image tileImage;
   /**
    * Left end cap of a row, drawn mirrored at the right end; its height sets the row height.
    */
   public Image normalImage;
   /**
    * Receives onIndexChanged(3) on each markDirty.
    */
   public IndexListener listener;
   private static Integer defaultFont = TextRenderer.FONT_SMALL;
   /**
    * Distance from the item's top to the child; it is set by updateHeaderHeight and then grows by
    * the content label during a dirty paint.
    */
   private int headerHeight = 0;
   public Image alternateImage;
   /**
    * Row height when there is no normalImage, and the height of the title band in header mode.
    */
   private int defaultHeight = 45;
   private Image topImage;
   private Image iconImage;
   private char[] titleChars;
   private boolean dirty = true;
   /**
    * Drawn under the header whenever it has content; its height is added to headerHeight.
    */
   private ItemLabel contentLabel = new ItemLabel(false);
   public Slot icon;
   /**
    * Drawn at x 8, centered vertically in the row, on a rounded backing.
    */
   public Image markerImage;
   private char[] subtitleChars;
   private char[] valueChars;
   private char[] suffixChars = null;
   private boolean childDirty = true;
   private boolean headerMode = false;
   public Image badgeImage;
   /**
    * textX and badgeX are -1 until the next dirty paint computes them; markDirty resets both.
    */
   private int textX = -1;
   private int badgeX = -1;
   public Image altImage;

   public MenuItem() {
      this.updateHeaderHeight();
   }

   /**
    * Selects header mode, in which paint draws the framed panel layout.
    */
   public MenuItem(boolean header) {
      this.headerMode = true;
      this.updateHeaderHeight();
   }

   public final void setContentLabel(ItemLabel label) {
      this.contentLabel = label;
      this.contentLabel.showTrailing = false;
   }

   /**
    * In header mode, for example, a 20-pixel top image, a 10-pixel fill image and a title give 20
    * + 10 + 1 + 45 = 76. In row mode the height is normalImage's height, or 45 without one.
    */
   private void updateHeaderHeight() {
      int height;
      if(this.headerMode) {
         height = this.topImage != null?this.topImage.getHeight():0;
         height += MessageFrame.fillImage.getHeight() + 1;
         if(this.titleChars != null) {
            height += this.defaultHeight;
         }
      } else {
         height = this.normalImage != null?this.normalImage.getHeight():this.defaultHeight;
      }

      this.headerHeight = height;
   }

   /**
    * A null text leaves the previous subtitle in place; setSuffix instead clears its value on
    * null.
    */
   public final void setSubtitle(String text) {
      if(text != null) {
         this.subtitleChars = text.toCharArray();
      }
   }

   public final void setValue(String text) {
      if(text != null) {
         this.valueChars = text.toCharArray();
      }
   }

   public final void setSuffix(String text) {
      if(text != null) {
         this.suffixChars = text.toCharArray();
      } else {
         this.suffixChars = null;
      }
   }

   public final void setHeader(Image top, String title, Image titleIcon) {
      this.topImage = top;
      this.titleChars = title != null?title.toCharArray():null;
      this.iconImage = titleIcon;
      this.updateHeaderHeight();
   }

   /**
    * Tells the component that this item is its parent; a null component throws
    * NullPointerException.
    */
   public final void setChild(UiComponent component) {
      this.child = component;
      this.child.addChild(this);
   }

   public final void onFocusLost() {
      this.dirty = true;
      this.childDirty = true;
      // Forces both frame and child to repaint.
      if(this.child != null) {
         this.child.onFocusLost();
      }
   }

   /**
    * The child's answer is stored in dirty, so a key the child handles also makes the next paint
    * rebuild the frame.
    */
   public final boolean acceptsKey(int keyCode) {
      if(!this.enabled) {
         return false;
      } else {
         if(this.child != null) {
            this.dirty = this.child.acceptsKey(keyCode);
            return this.dirty;
         } else {
            return false;
         }
      }
   }

   public final int getContentWidth() {
      return this.getPreferredWidth();
   }

   public final int getContentHeight() {
      return this.getFixedHeight();
   }

   public final int getPreferredWidth(UiComponent component) {
      return this.getPreferredWidth();
   }

   /**
    * Space left for the child, e.g. a fixed height of 200 with headerHeight 76 leaves 124.
    */
   public final int getPreferredHeight(UiComponent component) {
      return this.getFixedHeight() - this.headerHeight;
   }

   /**
    * The frame is rebuilt only when dirty; the child is painted every time. headerHeight is
    * recomputed and then grows by the content label during a dirty paint. Later clean paints reuse
    * that grown value as the child's offset.
    */
   public final void paint(Graphics graphics) {
      if(this.dirty) {
         if(this.headerMode) {
            this.updateHeaderHeight();
            // Height of the top band that the edge and fill images draw.
            int frameTop = MessageFrame.fillImage.getHeight();
            int width = this.getPreferredWidth();
            int height = this.getFixedHeight();
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, width, height);
            int x = MessageFrame.edgeImage.getWidth();
            // Anchor 20 is TOP|LEFT. The edge image goes at the left, a mirrored copy (transform
            // 2) goes at the right, and the fill image is tiled one pixel at a time between them.
            graphics.drawImage(MessageFrame.edgeImage, 0, 0, 20);
            graphics.drawRegion(MessageFrame.edgeImage, 0, 0, MessageFrame.edgeImage.getWidth(), MessageFrame.edgeImage.getHeight(), 2, width - MessageFrame.edgeImage.getWidth(), 0, 20);

            for(int end = width - MessageFrame.edgeImage.getWidth(); x < end; ++x) {
               graphics.drawImage(MessageFrame.fillImage, x, 0, 20);
            }

            graphics.setColor(5870788);
            // The 2-pixel side borders start 2 pixels above the bottom of the band and run to the
            // bottom of the item.
            int borderTop = frameTop - 2;
            graphics.fillRect(0, borderTop, 2, height - borderTop);
            graphics.fillRect(width - 2, borderTop, 2, height - borderTop);
            // Translating puts the bottoms of the arrow images on the bottom of the band.
            graphics.translate(0, frameTop - ScrollList.arrowImage.getHeight());

            try {
               graphics.drawRegion(ScrollList.arrowImage, 0, 0, ScrollList.arrowImage.getWidth(), ScrollList.arrowImage.getHeight(), 7, 2, 0, 20);
               graphics.drawRegion(ScrollList.arrowImage, 0, 0, ScrollList.arrowImage.getWidth(), ScrollList.arrowImage.getHeight(), 1, width - 6, 0, 20);
            } finally {
               graphics.translate(0, -(frameTop - ScrollList.arrowImage.getHeight()));
            }

            if(this.topImage != null) {
               // Centered horizontally, e.g. width 240 and a 100-pixel image give x 70.
               int topX = (this.getPreferredWidth() - this.topImage.getWidth()) / 2;
               graphics.drawImage(this.topImage, topX, frameTop, 20);
            }

            graphics.setColor(14540253);
            // One-pixel separator on the last row of the header.
            graphics.fillRect(2, this.headerHeight - 1, width - 4, 1);
            if(this.titleChars != null) {
               int titleY = MessageFrame.fillImage.getHeight();
               if(this.topImage != null) {
                  titleY += this.topImage.getHeight();
               }

               graphics.setColor(14412023);
               graphics.fillRoundRect(3, titleY, this.getPreferredWidth() - 6, this.defaultHeight, 5, 5);
               int iconWidth = this.iconImage != null?this.iconImage.getWidth():0;
               int iconHeight = this.iconImage != null?this.iconImage.getHeight():0;
               int iconX = this.getPreferredWidth() - iconWidth - 8;
               // Centered in the title band, e.g. (45 - 21) >> 1 = 12 pixels below the band's top
               // for a 21-pixel icon.
               int iconY = titleY + (this.defaultHeight - iconHeight >> 1);
               if(this.iconImage != null) {
                  graphics.drawImage(this.iconImage, iconX, iconY, 20);
               }

               graphics.setColor(0);
               TextRenderer.drawText(this.titleChars, null, graphics, 8, iconY, this.getPreferredWidth() - 4 - iconWidth, 30, defaultFont);
            }

            if(this.contentLabel.getContent().size() > 0) {
               graphics.setColor(16777215);
               graphics.translate(0, this.headerHeight);

               try {
                  // The white backing starts at x 2 and spans the label's width plus both margins,
                  // less 4.
                  graphics.fillRect(2, 0, (this.contentLabel.getContentWidth() + (ItemLabel.marginX << 1)) - 4, this.contentLabel.getContentHeight() + ItemLabel.layoutMode);
                  this.contentLabel.paint(graphics);
               } finally {
                  graphics.translate(0, -this.headerHeight);
               }

               // The child and the separator below the label now sit under the label.
               this.headerHeight += this.contentLabel.getContentHeight() + ItemLabel.layoutMode;
            }
         } else {
            int width = this.getPreferredWidth();

            for(int x = 0; x < width; ++x) {
               graphics.drawImage(this.tileImage, x, 0, 20);
            }

            // Transform 2 mirrors the cap for the right end.
            graphics.drawImage(this.normalImage, 0, 0, 20);
            graphics.drawRegion(this.normalImage, 0, 0, this.normalImage.getWidth(), this.normalImage.getHeight(), 2, this.getPreferredWidth() - this.normalImage.getWidth(), 0, 20);
            graphics.setColor(16777215);
            this.updateHeaderHeight();
            // The row height is kept before the label is added, so the marker and text stay
            // centered in the row alone.
            int rowHeight = this.headerHeight;
            if(this.contentLabel.getContent().size() > 0) {
               this.headerHeight += this.contentLabel.getContentHeight() + ItemLabel.layoutMode;
            }

            // For example, a 45-pixel row and a 15-pixel marker give (45 - 15) >> 1 = 15.
            int markerY = rowHeight - this.markerImage.getHeight() >> 1;
            graphics.setColor(12108766);
            graphics.fillRoundRect(6, markerY - 2, this.markerImage.getWidth() + 4, this.markerImage.getHeight() + 4, 8, 8);
            graphics.drawImage(this.markerImage, 8, markerY, 20);
            graphics.setColor(16777215);
            if(this.textX == -1) {
               this.textX = 13;
            }

            // With no value, only the ellipsis is drawn.
            if(this.valueChars == null) {
               TextRenderer.drawText(null, TextRenderer.ELLIPSIS, graphics, this.textX + this.markerImage.getWidth(), markerY, width - (this.textX + this.markerImage.getWidth()), defaultFont);
            } else {
               // For example, width 240, textX 13 and a 15-pixel marker give 207. A 30-pixel
               // suffix that does not fit gives suffixWidth 35 and leaves 172 pixels for the
               // value.
               int textWidth = width - this.textX - this.markerImage.getWidth() - 5;
               if(this.suffixChars != null) {
                  if(TextRenderer.getCharsWidth(this.valueChars, defaultFont) + TextRenderer.getCharsWidth(this.suffixChars, defaultFont) > textWidth) {
                     // value and suffix do not fit together: suffix goes to the right edge, value is clipped before it
                     int suffixWidth = 5 + TextRenderer.getCharsWidth(this.suffixChars, defaultFont);
                     // Without a subtitle the text is centered on the marker; with one it starts
                     // at the marker's top, leaving room for the icon and subtitle below.
                     TextRenderer.drawText(this.suffixChars, TextRenderer.ELLIPSIS, graphics, width - suffixWidth, markerY + (this.subtitleChars == null?this.markerImage.getHeight() - TextRenderer.getFontHeight(defaultFont) >> 1:0), -1, defaultFont);
                     TextRenderer.drawText(this.valueChars, TextRenderer.ELLIPSIS, graphics, this.textX + this.markerImage.getWidth(), markerY + (this.subtitleChars == null?this.markerImage.getHeight() - TextRenderer.getFontHeight(defaultFont) >> 1:0), textWidth - suffixWidth, defaultFont);
                  } else {
                     // Value and suffix fit together, so they are drawn as a single run.
                     char[] combined = new char[this.valueChars.length + this.suffixChars.length];
                     System.arraycopy(this.valueChars, 0, combined, 0, this.valueChars.length);
                     System.arraycopy(this.suffixChars, 0, combined, this.valueChars.length, this.suffixChars.length);
                     TextRenderer.drawText(combined, TextRenderer.ELLIPSIS, graphics, this.textX + this.markerImage.getWidth(), markerY + (this.subtitleChars == null?this.markerImage.getHeight() - TextRenderer.getFontHeight(defaultFont) >> 1:0), textWidth, defaultFont);
                  }
               } else {
                  TextRenderer.drawText(this.valueChars, TextRenderer.ELLIPSIS, graphics, this.textX + this.markerImage.getWidth(), markerY + (this.subtitleChars == null?this.markerImage.getHeight() - TextRenderer.getFontHeight(defaultFont) >> 1:0), textWidth, defaultFont);
               }
            }

            // The icon frame sits one font line below the marker's top, and the subtitle is
            // centered beside it; a subtitle is drawn only when there is an icon.
            if(this.icon != null) {
               int frameHeight = SpriteSheets.getFrameHeight(this.icon.kind);
               int iconX = 8 + this.markerImage.getWidth() + 5;
               SpriteSheets.drawFrame(graphics, this.icon, iconX, markerY + TextRenderer.getFontHeight(defaultFont));
               int subtitleX = iconX + SpriteSheets.getFrameWidth(this.icon.kind);
               if(this.subtitleChars != null) {
                  graphics.setColor(16777215);
                  int subtitleY = markerY + TextRenderer.getFontHeight(defaultFont) + (frameHeight - TextRenderer.getFontHeight(defaultFont)) / 2;
                  TextRenderer.drawText(this.subtitleChars, TextRenderer.ELLIPSIS, graphics, subtitleX, subtitleY, width - subtitleX - 5, defaultFont);
               }
            }

            if(this.contentLabel.getContent().size() > 0) {
               // The label sits at the bottom of the grown header, directly under the row.
               int labelY = this.headerHeight - this.contentLabel.getContentHeight() - ItemLabel.layoutMode;
               graphics.setColor(5870788);
               graphics.translate(0, labelY);

               try {
                  graphics.fillRect(0, 0, this.contentLabel.getContentWidth() + (ItemLabel.marginX << 1), this.contentLabel.getContentHeight() + ItemLabel.layoutMode);
                  this.contentLabel.paint(graphics);
               } finally {
                  graphics.translate(0, -labelY);
               }
            }

            // Computed once after each reset; vendor SE leaves a 30-pixel right margin and others
            // 15.
            if(this.badgeX == -1) {
               if(PlatformInfo.getInstance().getVendor().equals("SE")) {
                  this.badgeX = width - this.badgeImage.getWidth() - 30;
               } else {
                  this.badgeX = width - this.badgeImage.getWidth() - 15;
               }
            }

            graphics.drawImage(this.badgeImage, this.badgeX, 2, 20);
         }

         this.dirty = false;
      }

      if(this.child != null) {
         graphics.setColor(16777215);
         // The child's background is filled on every paint, even when the frame is not dirty, so
         // the child is painted again on every paint too.
         graphics.fillRoundRect(2, this.headerHeight, this.getPreferredWidth() - 4, this.getPreferredHeight(null), 11, 11);
      }

      if(this.child != null) {
         // In header mode the child must be a ScrollList, or this cast throws ClassCastException.
         if(this.headerMode) {
            ((ScrollList)this.child).showArrows = false;
         }

         this.childDirty = false;
         graphics.translate(0, this.headerHeight);

         try {
            this.child.paint(graphics);
         } finally {
            graphics.translate(0, -this.headerHeight);
         }
      }
   }

   /**
    * A dirty item adds its whole area to area. The child's y is shifted by headerHeight, and an
    * item without a child always reports true.
    */
   public final boolean handleTouch(Rect area, int x, int y) {
      if(this.dirty) {
         area.union(x, y, this.getPreferredWidth(), this.getFixedHeight());
      }

      if(this.child != null) {
         this.childDirty |= this.child.handleTouch(area, x, y + this.headerHeight);
         return this.childDirty;
      } else {
         return true;
      }
   }

   /**
    * Clears the cached text and badge positions so that the next paint recomputes them for the
    * current width; any Throwable from the child or the listener is swallowed.
    */
   public final void markDirty() {
      try {
         if(this.child != null) {
            this.child.markDirty();
         }

         this.textX = -1;
         this.badgeX = -1;
         this.onFocusLost();
         if(this.listener != null) {
            this.listener.onIndexChanged(3);
         }
      } catch (Throwable ignored) {
      }

   }

   /**
    * The child receives y relative to the item, unchanged; a ScrollList child is given the offset
    * through originY instead. Points above the child or below the fixed height are rejected.
    */
   public final boolean handlePointer(int x, int y, byte action) {
      if(this.child == null) {
         return false;
      } else {
         int top = this.headerHeight;
         if(this.child instanceof ScrollList) {
            ((ScrollList)this.child).extraWidth = 0;
            ((ScrollList)this.child).originY = top;
         }

         if(y >= top && y <= this.getFixedHeight()) {
            return this.child.handlePointer(x, y, action);
         } else {
            return false;
         }
      }
   }

   public final void onHide() {
      if(this.child != null) {
         this.child.onHide();
      }

   }
}
