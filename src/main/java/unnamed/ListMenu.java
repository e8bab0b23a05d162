/*
 * Draws and drives a pop-up list menu whose rows can open nested submenus, using keypad or pointer
 * input. handleTouch runs each frame: it grows visibleHeight toward getContentHeight while opening
 * (state 1) or shrinks it to zero while closing (state 2), places the box against anchorX and
 * anchorY, and adds the box to the repaint area. paint then draws the rows from the offset that
 * computeScrollOffset derives. Hidden items are skipped everywhere and counted in hiddenCount, and
 * getContentWidth must run before row heights exist. Choosing a row either opens its submenu
 * beside this menu, or closes the menus and sends the row's action byte to the listener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListMenu extends Widget {
   // direction of the last keyboard move: 0 none, 1 up, 2 down
   private int scrollDirection = 0;
   /**
    * -1 makes computeScrollOffset recompute; otherwise this is the position, among visible items,
    * of the first row drawn.
    */
   private int scrollOffset = -1;
   public static final char[] title = new char[]{'M', 'e', 'n', 'u'};
   private MessageListener listener;
   private static Integer font;
   /**
    * Initialising fontHeight also sets font to the small font, so both are ready before any
    * instance exists.
    */
   private static int fontHeight = TextRenderer.getFontHeight(ListMenu.font = TextRenderer.FONT_SMALL);
   private static int textColor = 0;
   private static int highlightColor = 16777215;
   private static int backgroundColor;
   private static int borderColor = 5870788;
   /**
    * ListItem entries in display order; indexes returned by addItem hold until removeAllItems.
    */
   private Vector items = new Vector();
   private int visibleHeight = 0;
   private int posX;
   private int posY;
   private int padding = 3;
   /**
    * Frames to wait between animation steps; handleTouch resets it to 1, so each call advances one
    * step.
    */
   private int tickCounter = 1;
   /**
    * Pixels added or removed per animation step; setIcons sets it to -1, which opens or closes the
    * menu in a single step.
    */
   private static int animationStep = 30;
   // 0 open, 1 opening, 2 closing
   public int state = 1;
   /**
    * Item index that setState(1) selects on opening if that item is visible; -1 for none.
    */
   private int pendingSelection = -1;
   private int selectedIndex = -1;
   /**
    * Requests a repaint; handleTouch clears it once it has added the menu's area to the repaint
    * rectangle.
    */
   private boolean dirty = false;
   private boolean layoutChanged = false;
   /**
    * Menu this one was added to as a submenu; null for the root, which changes anchoring, box
    * shape and what closing does.
    */
   private ListMenu parentMenu;
   /**
    * Point that handleTouch pulls the box's right and bottom edges toward; a root menu uses the
    * canvas's bottom-right corner.
    */
   public int anchorX = 0;
   public int anchorY = 0;
   /**
    * Must equal the number of items with hidden set, since every visible count is computed as size
    * minus this.
    */
   private int hiddenCount = 0;
   /**
    * Set when a closing submenu reaches zero height, so that paint hands the display back to the
    * parent.
    */
   private boolean closingToParent = false;
   public ListItem leftItem;
   public boolean leftVisible = true;
   public ListItem rightItem;
   public boolean rightVisible = true;
   /**
    * Width and height caches; -1 means stale, and each change to items or visibility resets them.
    */
   private int cachedWidth = -1;
   private int cachedHeight = -1;
   /**
    * Row geometry measured by getContentWidth; getContentHeight, paint and handlePointer divide by
    * or lay out with these values, so width is always measured first.
    */
   private int rowHeight = 0;
   private int iconWidth = 0;
   private int arrowWidth = 0;
   private int textWidth = 0;
   /**
    * Text plus gap, repeated twice, built on demand for the scrolling selected row.
    */
   private char[] marqueeText;
   private char[] marqueeGap = new char[]{' ', ' ', ' ', ' '};
   private int marqueeOffset = 0;
   private int marqueeDelay = 0;
   /**
    * -1 derives the row limit from three quarters of the canvas height minus both arrow bands.
    */
   private static int maxVisibleRows = -1;
   /**
    * Widest the menu may grow: four fifths of the canvas width.
    */
   private static int maxWidth;
   private static Slot arrowUpIcon;
   private static Slot arrowDownIcon;
   private static Slot arrowDisabledIcon;
   private static Slot submenuIcon;
   private static int topArrowHeight = 0;
   private static int bottomArrowHeight = 0;
   /**
    * Extra pixels added to each row's height and pitch.
    */
   public static int rowSpacing = 0;
   /**
    * Pointer Y where the current drag was last rebased, or -1 when no press is active. dragTop and
    * dragBottom hold how far the pointer may move up or down before one row scrolls.
    */
   private int dragStartY = -1;
   private int dragTop = 0;
   private int dragBottom = 0;
   /**
    * Set once a drag has scrolled, so the release does not activate the row under the finger.
    */
   private boolean dragScrolled;

   /**
    * Also fixes maxWidth (192 on a 240-pixel-wide canvas) and switches animation to a single step.
    * Each arrow band is as tall as the taller of the disabled icon and its own arrow icon.
    */
   public static void setIcons(Slot upIcon, Slot downIcon, Slot disabledIcon, Slot arrowIcon) {
      maxWidth = (AppState.canvas.getWidth() << 2) / 5;
      animationStep = -1;
      arrowUpIcon = upIcon;
      arrowDownIcon = downIcon;
      arrowDisabledIcon = disabledIcon;
      submenuIcon = arrowIcon;
      if (disabledIcon != null) {
         topArrowHeight = SpriteSheets.getFrameHeight(disabledIcon.kind);
         bottomArrowHeight = SpriteSheets.getFrameHeight(disabledIcon.kind);
      }

      int upHeight;
      if (upIcon != null && (upHeight = SpriteSheets.getFrameHeight(upIcon.kind)) > topArrowHeight) {
         topArrowHeight = upHeight;
      }

      int downHeight;
      if (downIcon != null && (downHeight = SpriteSheets.getFrameHeight(downIcon.kind)) > bottomArrowHeight) {
         bottomArrowHeight = downHeight;
      }

   }

   public ListMenu(MessageListener listener) {
      this.listener = listener;
      // A new menu anchors to the canvas's bottom-right corner until markDirty or onHide moves the
      // anchor.
      this.anchorX = AppState.canvas.getWidth();
      this.anchorY = AppState.canvas.getHeight();
      backgroundColor = 14412023;
   }

   public final void onDetach() {
      // Holds the items lock while every item is made visible and the hidden count is zeroed.
      synchronized(this.items) {
         int size = this.items.size();

         for(int index = 0; index < size; ++index) {
            ((ListItem)this.items.elementAt(index)).hidden = false;
         }

         this.hiddenCount = 0;
      }
   }

   public final void setItemText(int index, String text) {
      ListItem item = (ListItem)this.items.elementAt(index);
      // A null text keeps the old text; only the width cache is cleared.
      if (text != null) {
         item.text = text.toCharArray();
      }

      this.cachedWidth = -1;
   }

   public final void setItemIcon(int index, Slot icon) {
      ListItem item;
      (item = (ListItem)this.items.elementAt(index)).icon = icon;
   }

   public final void fireLeftAction() {
      // Sends the left item's action to the listener; any Throwable from the listener is printed
      // and swallowed.
      if (this.leftItem != null && this.listener != null) {
         try {
            this.listener.onMessage(this, this.leftItem.action);
         } catch (Throwable e) {
            e.printStackTrace();
         }
      }

   }

   public final void fireRightAction() {
      // Same as fireLeftAction, for the right item's action.
      if (this.rightItem != null && this.listener != null) {
         try {
            this.listener.onMessage(this, this.rightItem.action);
         } catch (Throwable e) {
            e.printStackTrace();
         }
      }

   }

   public final void showItem(int index) {
      // Out-of-range indexes and items that are already visible are ignored, which keeps
      // hiddenCount exact.
      if (index >= 0 && index < this.items.size()) {
         ListItem item;
         if (!(item = (ListItem)this.items.elementAt(index)).hidden) {
            return;
         }

         this.cachedWidth = -1;
         this.cachedHeight = -1;
         item.hidden = false;
         --this.hiddenCount;
         this.dirty = true;
      }

   }

   public final void hideItem(int index) {
      // Ignores bad indexes and items that are already hidden. If the item's submenu holds focus,
      // focus returns here. A hidden selection moves to the first visible item, and stays where it
      // is if none is left.
      if (index >= 0 && index < this.items.size()) {
         ListItem item;
         if ((item = (ListItem)this.items.elementAt(index)).hidden) {
            return;
         }

         item.hidden = true;
         if (item.submenu != null && AppState.canvas.activeWidget == item.submenu) {
            AppState.canvas.setActiveWidget(this);
         }

         if (this.selectedIndex == index) {
            int size = this.items.size();

            for(int other = 0; other < size; ++other) {
               if (!((ListItem)this.items.elementAt(other)).hidden) {
                  this.selectedIndex = other;
                  break;
               }
            }
         }

         this.cachedWidth = -1;
         this.cachedHeight = -1;
         ++this.hiddenCount;
         this.dirty = true;
      }

   }

   public final int addItem(ListMenu submenu, String text, Slot icon, byte action) {
      // Appends a visible item with no right icon and returns its index. A submenu is linked back
      // so it can close into this menu.
      this.items.addElement(new ListItem(submenu, text, icon, (Slot)null, (byte)-1, action));
      if (submenu != null) {
         submenu.parentMenu = this;
      }

      this.cachedWidth = -1;
      this.cachedHeight = -1;
      this.dirty = true;
      return this.items.size() - 1;
   }

   /** Drops every item, as a menu filled again from the start needs. */
   public final void removeAllItems() {
      this.items.removeAllElements();
      this.hiddenCount = 0;
      this.selectedIndex = -1;
      this.pendingSelection = -1;
      this.cachedWidth = -1;
      this.cachedHeight = -1;
      this.dirty = true;
   }

   public final void setSelectedIndex(int index) {
      this.selectedIndex = index;
      // Each change of selection restarts the marquee from its first character after the initial
      // pause.
      this.resetMarquee();
   }

   public final void setPendingSelection(int index) {
      this.pendingSelection = index;
      this.resetMarquee();
   }

   public final void setState(int newState) {
      // State 2 starts closing, first passing the close on to the selected item's submenu. State 1
      // starts opening, resets the sizes and picks a selection. Every call restarts the marquee.
      if (newState == 2) {
         int size = this.items.size();

         for(int index = 0; index < size; ++index) {
            ListItem item = (ListItem)this.items.elementAt(index);
            if (index == this.selectedIndex && !item.hidden && item.submenu != null) {
               item.submenu.setState(2);
            }
         }
      } else if (newState == 1) {
         this.cachedWidth = -1;
         this.cachedHeight = -1;
         // The pending selection is used only when the item it names is visible.
         if (this.pendingSelection != -1 && !((ListItem)this.items.elementAt(this.pendingSelection)).hidden) {
            this.selectedIndex = this.pendingSelection;
         } else {
            // Otherwise the first visible item from index 0 is chosen, wrapping at the end of the
            // list.
            int index = 0;

            for(ListItem item = (ListItem)this.items.elementAt(0); item.hidden; item = (ListItem)this.items.elementAt(index)) {
               ++index;
               if (index == this.items.size()) {
                  index = 0;
               }
            }

            this.selectedIndex = index;
         }

         // -1 makes the next computeScrollOffset start from the top.
         this.scrollOffset = -1;
      }

      this.resetMarquee();
      this.state = newState;
   }

   /**
    * Maps the key to a MIDP game action. UP and DOWN move to the previous or next visible item
    * with wraparound. LEFT in a submenu toggles between closing and reopening. RIGHT opens the
    * selected submenu, and FIRE activates the selection. The return value says whether the key was
    * used, and is also stored in dirty.
    */
   public final boolean acceptsKey(int keyCode) {
      if (!this.enabled) {
         return false;
      } else {
         int gameAction = AppState.canvas.getGameAction(keyCode);
         boolean handled = false;
         boolean wrapped = false;
         String model;
         if ((model = PlatformInfo.getInstance().getModel()) != null && model.equals("k510i")) {
            System.out.println((new StringBuffer()).append("Key action on k510i").append(model).toString());
         }

         switch(gameAction) {
         case 1: {
            int index = this.selectedIndex - 1;
            this.resetMarquee();

            while(true) {
               if (index == -1) {
                  index = this.items.size() - 1;
                  wrapped = true;
               }

               if (!((ListItem)this.items.elementAt(index)).hidden) {
                  this.selectedIndex = index;
                  handled = true;
                  // Wrapping from the top to the last item scrolls as a downward move, so the
                  // window jumps to the end of the list.
                  if (wrapped) {
                     this.scrollDirection = 2;
                  } else {
                     this.scrollDirection = 1;
                  }

                  this.dirty = handled;
                  return handled;
               }

               --index;
            }
         }
         case 2:
            if (this.parentMenu != null) {
               if (this.state == 2) {
                  this.setState(1);
               } else {
                  this.setState(2);
               }

               handled = true;
            }
            break;
         // RIGHT acts only when the selected row has a submenu.
         case 5:
            if (((ListItem)this.items.elementAt(this.selectedIndex)).submenu != null) {
               this.onHide();
               handled = true;
            }
            break;
         case 6: {
            int index = this.selectedIndex + 1;
            this.resetMarquee();

            while(true) {
               if (index == this.items.size()) {
                  index = 0;
                  wrapped = true;
               }

               if (!((ListItem)this.items.elementAt(index)).hidden) {
                  this.selectedIndex = index;
                  handled = true;
                  this.scrollDirection = 2;
                  // Wrapping from the end to the first item scrolls as an upward move, so the
                  // window returns to offset 0.
                  if (wrapped) {
                     this.scrollDirection = 1;
                  } else {
                     this.scrollDirection = 2;
                  }

                  this.dirty = handled;
                  return handled;
               }

               ++index;
            }
         }
         case 8:
            this.onHide();
            handled = true;
            break;
         default:
            break;
         }

         this.dirty = handled;
         return handled;
      }
   }

   /**
    * Activates the selected row. A closing menu reopens instead. A row with a submenu opens it
    * beside this menu. Any other row closes the menus and dispatches its action.
    */
   public final void onHide() {
      if (this.state == 2) {
         this.setState(1);
         return;
      }

      ListItem item;
      if ((item = (ListItem)this.items.elementAt(this.selectedIndex)).submenu != null) {
         // The submenu starts from zero height so it animates open.
         item.submenu.visibleHeight = 0;
         item.submenu.setState(1);
         // Puts the submenu's right edge at this menu's width in from the canvas's right side,
         // where this menu's left edge is when it sits at its default anchor.
         item.submenu.anchorX = AppState.canvas.getWidth() - this.getContentWidth();
         ListMenu submenu = item.submenu;
         int top = AppState.canvas.getHeight() - this.visibleHeight;
         // position of the selected item among the visible ones
         int row = 0;
         int size = this.items.size();

         for(int index = 0; index < size; ++index) {
            if (!((ListItem)this.items.elementAt(index)).hidden) {
               if (index == this.selectedIndex) {
                  break;
               }

               ++row;
            }
         }

         // Anchors the submenu just below the selected row. For example, canvas height 320,
         // visibleHeight 100, row 2 and a row step of 18 give 220 + 3 × 18 = 274.
         submenu.anchorY = top + (row + 1) * this.rowStep();
         item.submenu.closingToParent = false;
         AppState.canvas.setActiveWidget(item.submenu);
      } else {
         this.dispatchEvent(item.action);
      }

   }

   /**
    * Row pitch used for anchoring, built from the font height, padding on both sides and spacing;
    * unlike rowHeight, it ignores icon sizes.
    */
   private int rowStep() {
      return fontHeight + 2 * this.padding + rowSpacing;
   }

   /**
    * Visible rows times rowHeight, or, when there are more rows than the limit, the limit's rows
    * plus both arrow bands. rowHeight comes from getContentWidth, which therefore has to run
    * first.
    */
   public final int getContentHeight() {
      if (this.cachedHeight == -1) {
         int visibleCount = this.items.size() - this.hiddenCount;
         int maxRows;
         if (maxVisibleRows == -1) {
            maxRows = (AppState.canvas.getThreeQuarterHeight() - topArrowHeight - bottomArrowHeight) / this.rowHeight;
         } else {
            maxRows = maxVisibleRows;
         }

         if (visibleCount > maxRows) {
            this.cachedHeight = this.rowHeight * maxRows + topArrowHeight + bottomArrowHeight;
         } else {
            this.cachedHeight = this.rowHeight * visibleCount;
         }
      }

      return this.cachedHeight;
   }

   /**
    * Finds the widest icon, text and right-side icon over the visible items, and grows rowHeight
    * to the tallest element plus 2 plus rowSpacing. The width is their sum plus four paddings. Any
    * excess over maxWidth comes out of textWidth, for example 16 + 200 + 8 + 12 = 236 against 192
    * leaves textWidth 156.
    */
   public final int getContentWidth() {
      if (this.cachedWidth == -1) {
         this.iconWidth = 0;
         this.textWidth = 0;
         this.arrowWidth = 0;
         int size = this.items.size();

         for(int index = 0; index < size; ++index) {
            ListItem item;
            if (!(item = (ListItem)this.items.elementAt(index)).hidden) {
               if (item.icon != null) {
                  int width;
                  if ((width = SpriteSheets.getFrameWidth(item.icon.kind)) > this.iconWidth) {
                     this.iconWidth = width;
                  }

                  int height;
                  if ((height = SpriteSheets.getFrameHeight(item.icon.kind) + 2) > this.rowHeight) {
                     this.rowHeight = height + rowSpacing;
                  }
               }

               if (item.text != null) {
                  int width;
                  if ((width = TextRenderer.getCharsWidth(item.text, font)) > this.textWidth) {
                     this.textWidth = width;
                  }

                  int height;
                  if ((height = fontHeight + 2) > this.rowHeight) {
                     this.rowHeight = height + rowSpacing;
                  }
               }

               Slot arrow;
               // Submenu rows reserve room for the shared submenu arrow; other rows reserve room
               // for their own right icon.
               if ((arrow = item.submenu == null ? item.rightIcon : submenuIcon) != null) {
                  int width;
                  if ((width = SpriteSheets.getFrameWidth(arrow.kind)) > this.arrowWidth) {
                     this.arrowWidth = width;
                  }

                  int height;
                  if ((height = SpriteSheets.getFrameHeight(arrow.kind) + 2) > this.rowHeight) {
                     this.rowHeight = height + rowSpacing;
                  }
               }
            }
         }

         int width;
         int overflow;
         if ((overflow = (width = this.iconWidth + this.textWidth + this.arrowWidth + (this.padding << 2)) - maxWidth) > 0) {
            width -= overflow;
            this.textWidth -= overflow;
         }

         this.cachedWidth = width;
      }

      return this.cachedWidth;
   }

   public final int getPreferredHeight(UiComponent component) {
      return 0;
   }

   public final int getPreferredWidth(UiComponent component) {
      return 0;
   }

   /**
    * Drops focus and collapses this menu and its parent before calling the listener, so the menus
    * are gone when the action runs. Returns false only when there is no listener.
    */
   private boolean dispatchEvent(byte action) {
      AppState.canvas.setActiveWidget((Widget)null);
      this.visibleHeight = 0;
      if (this.parentMenu != null) {
         this.parentMenu.visibleHeight = 0;
      }

      if (this.listener != null) {
         try {
            this.listener.onMessage(this, action);
         } catch (Throwable e) {
            e.printStackTrace();
         }

         return true;
      } else {
         return false;
      }
   }

   private void resetMarquee() {
      this.marqueeText = null;
      this.marqueeOffset = 0;
      this.marqueeDelay = 0;
   }

   /**
    * Returns the cached offset unless a key move set scrollDirection, and returns 0 when all
    * visible rows fit. Moving up lowers the offset just enough to show one row above the
    * selection. Moving down keeps the selection and the row after it inside the window. For
    * example, with 10 visible items, 4 rows, offset 0 and the selection moving down to position 5,
    * end is 6 and the offset becomes 2.
    */
   private int computeScrollOffset() {
      if (this.scrollDirection == 0 && this.scrollOffset > -1) {
         return this.scrollOffset;
      }

      int visibleCount = this.items.size() - this.hiddenCount;
      int maxRows;
      if (maxVisibleRows == -1) {
         maxRows = (AppState.canvas.getThreeQuarterHeight() - topArrowHeight - bottomArrowHeight) / this.rowHeight;
      } else {
         maxRows = maxVisibleRows;
      }

      if (visibleCount <= maxRows) {
         this.scrollDirection = 0;
         this.scrollOffset = 0;
         return this.scrollOffset;
      }

      // Positions of the visible items; selectedPosition is the 1-based place of the selection
      // among them.
      int[] visibleIndexes = new int[visibleCount];
      int count = 0;
      int selectedPosition = 0;
      int size = this.items.size();

      for(int index = 0; index < size && count < visibleCount; ++index) {
         if (!((ListItem)this.items.elementAt(index)).hidden) {
            visibleIndexes[count++] = index;
            if (index == this.selectedIndex) {
               selectedPosition = count;
            }
         }
      }

      if (this.scrollDirection == 1) {
         int offset;
         if ((offset = selectedPosition - 2 > 0 ? selectedPosition - 2 : 0) > this.scrollOffset) {
            offset = this.scrollOffset;
         }

         this.scrollOffset = offset;
      } else if (this.scrollDirection == 2) {
         int end;
         if ((end = selectedPosition + 1 < visibleIndexes.length ? selectedPosition + 1 : visibleIndexes.length) < this.scrollOffset + maxRows) {
            end = this.scrollOffset + maxRows;
         }

         this.scrollOffset = end > maxRows ? end - maxRows : 0;
      } else {
         this.scrollOffset = 0;
      }

      // Clearing the direction lets later calls reuse this offset until the next key move.
      this.scrollDirection = 0;
      return this.scrollOffset;
   }

   /**
    * Draws this menu after its parent, so a submenu overlays it, within a clip limited to the
    * menu's box. The caller's clip is restored at the end.
    */
   public final void paint(Graphics graphics) {
      ListMenu menu = this;
      int clipX;
      int clipY;
      int clipWidth;
      int clipHeight;
      int width;

      // a submenu that finished closing hands the display back to its parent
      while(true) {
         clipX = graphics.getClipX();
         clipY = graphics.getClipY();
         clipWidth = graphics.getClipWidth();
         clipHeight = graphics.getClipHeight();
         width = menu.getContentWidth();
         if (menu.state == 2 || menu.layoutChanged) {
            menu.layoutChanged = false;
         }

         // Stops at the first menu that is not closing into its parent; each closing menu passes
         // focus up and marks its parent for redraw.
         if (!menu.closingToParent) {
            break;
         }

         menu.parentMenu.dirty = true;
         AppState.canvas.setActiveWidget(menu.parentMenu);
         menu.parentMenu.dirty = true;
         menu = menu.parentMenu;
      }

      int x = menu.posX;
      int y = menu.posY;
      // The parent paints inside this clip, so only the part under this box is redrawn.
      graphics.setClip(x, y, width + 1, menu.visibleHeight + (menu.parentMenu == null ? 1 : 2));
      if (menu.parentMenu != null) {
         menu.parentMenu.paint(graphics);
      }

      graphics.setColor(backgroundColor);
      // The root's box reaches 3 pixels below the clip, which hides its lower rounded corners; a
      // submenu's box fits inside its clip.
      graphics.fillRoundRect(x, y, width, menu.visibleHeight + (menu.parentMenu == null ? 4 : 1), 8, 8);
      graphics.setColor(borderColor);
      graphics.drawRoundRect(x, y, width, menu.visibleHeight + (menu.parentMenu == null ? 4 : 1), 8, 8);
      ++x;
      ++y;
      int visibleCount = menu.items.size() - menu.hiddenCount;
      int maxRows;
      if (maxVisibleRows == -1) {
         maxRows = (AppState.canvas.getThreeQuarterHeight() - topArrowHeight - bottomArrowHeight) / menu.rowHeight;
      } else {
         maxRows = maxVisibleRows;
      }

      int offset = menu.computeScrollOffset();
      int rowsLeft;
      // The up-arrow band is shown only when the rows overflow, and uses the disabled icon while
      // the list is at its top.
      if (visibleCount > maxRows) {
         rowsLeft = maxRows;
         Slot arrow;
         if (offset == 0) {
            arrow = arrowDisabledIcon;
         } else {
            arrow = arrowUpIcon;
         }

         if (arrow != null) {
            SpriteSheets.drawFrame(graphics, arrow, x + (width - SpriteSheets.getFrameWidth(arrow.kind) >> 1), y);
         }

         y += topArrowHeight;
      } else {
         rowsLeft = maxRows;
      }

      // Visible rows before the offset are skipped. Drawing stops when the row limit is used up or
      // y passes the canvas's preferred height.
      int skip = offset;
      int size = menu.items.size();

      for(int index = 0; index < size && rowsLeft > 0 && y < AppState.canvas.getPreferredHeight((UiComponent)null); ++index) {
         ListItem item;
         if (!(item = (ListItem)menu.items.elementAt(index)).hidden) {
            if (skip > 0) {
               --skip;
            } else if (!PlatformInfo.getInstance().isModel("s5230") || (menu.parentMenu != null || AppState.canvas.getPreferredHeight((UiComponent)null) - y >= TextRenderer.getFontHeight(TextRenderer.FONT_SMALL) + 2) && (menu.parentMenu == null || menu.visibleHeight > 30)) {
               if (index == menu.selectedIndex) {
                  graphics.setColor(highlightColor);
                  graphics.fillRoundRect(x, y, width - 2, menu.rowHeight, 8, 8);
               }

               int iconX = x + menu.padding;
               if (item.icon != null) {
                  SpriteSheets.drawFrame(graphics, item.icon, iconX, y + (menu.rowHeight - SpriteSheets.getFrameHeight(item.icon.kind) >> 1));
               }

               // The text column starts after the widest icon, so texts line up whether or not a
               // row has an icon.
               int textX = iconX + (menu.iconWidth + menu.padding);
               if (item.text != null) {
                  graphics.setColor(0);
                  int fullWidth = TextRenderer.getCharsWidth(item.text, font);
                  if (index == menu.selectedIndex && fullWidth > menu.textWidth) {
                     // selected text is too wide: scroll it as a marquee
                     int savedClipX = graphics.getClipX();
                     int savedClipY = graphics.getClipY();
                     int savedClipWidth = graphics.getClipWidth();
                     int savedClipHeight = graphics.getClipHeight();
                     // Clips to the text column so the shifted buffer shows only within textWidth.
                     graphics.setClip(textX, y + (menu.rowHeight - fontHeight >> 1), menu.textWidth, fontHeight);
                     if (menu.marqueeText == null) {
                        // The buffer holds the text, four spaces, the text and four spaces, so a
                        // shift of one text-plus-gap width looks the same as offset 0.
                        menu.marqueeText = new char[(item.text.length + menu.marqueeGap.length) * 2];
                        System.arraycopy(item.text, 0, menu.marqueeText, 0, item.text.length);
                        int position = 0 + item.text.length;
                        System.arraycopy(menu.marqueeGap, 0, menu.marqueeText, position, menu.marqueeGap.length);
                        position += menu.marqueeGap.length;
                        System.arraycopy(item.text, 0, menu.marqueeText, position, item.text.length);
                        position += item.text.length;
                        System.arraycopy(menu.marqueeGap, 0, menu.marqueeText, position, menu.marqueeGap.length);
                     }

                     TextRenderer.drawText(menu.marqueeText, (char[])null, graphics, textX - menu.marqueeOffset, y + (menu.rowHeight - fontHeight >> 1), -1, font);
                     graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                     // Holds still for 10 frames, then moves 2 pixels per frame. It snaps back to
                     // 0, with a new pause, once it reaches about half the buffer width, which is
                     // one full cycle.
                     if (menu.marqueeDelay < 10) {
                        ++menu.marqueeDelay;
                     } else if (menu.marqueeOffset + 1 >= TextRenderer.getCharsWidth(menu.marqueeText, font) >> 1) {
                        menu.marqueeOffset = 0;
                        menu.marqueeDelay = 0;
                     } else {
                        menu.marqueeOffset += 2;
                     }

                     // Keeps the menu dirty so the marquee keeps being repainted.
                     menu.dirty = true;
                  } else {
                     // Rows that are not selected, or whose text fits, are drawn with
                     // TextRenderer.ELLIPSIS and limited to textWidth.
                     TextRenderer.drawText(item.text, TextRenderer.ELLIPSIS, graphics, textX, y + (menu.rowHeight - fontHeight >> 1), menu.textWidth, font);
                  }
               }

               // The right-side column starts after textWidth, which the maxWidth limit may have
               // shrunk.
               int arrowX = textX + (menu.textWidth + menu.padding);
               if (item.submenu != null) {
                  SpriteSheets.drawFrame(graphics, submenuIcon, arrowX, y + (menu.rowHeight - SpriteSheets.getFrameHeight(submenuIcon.kind) >> 1));
               } else if (item.rightIcon != null) {
                  SpriteSheets.drawFrame(graphics, item.rightIcon, arrowX, y + (menu.rowHeight - SpriteSheets.getFrameHeight(item.rightIcon.kind) >> 1));
               }

               --rowsLeft;
               y += menu.rowHeight;
            }
         }
      }

      if (visibleCount > maxRows) {
         Slot arrow;
         // The down arrow is disabled once the last visible row is in the window, for example at
         // offset 6 with 4 rows out of 10.
         if (offset + maxRows >= menu.items.size() - menu.hiddenCount) {
            arrow = arrowDisabledIcon;
         } else {
            arrow = arrowDownIcon;
         }

         if (arrow != null) {
            SpriteSheets.drawFrame(graphics, arrow, x + (width - SpriteSheets.getFrameWidth(arrow.kind) >> 1), y);
         }
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Advances one animation step and places the menu. Returns false if the menu was open and clean
    * on entry, or if a root menu has just finished closing, which also drops focus. Opening adds
    * animationStep, or the whole height, to visibleHeight until it reaches the content height,
    * then switches to state 0. Closing subtracts down to 0, after which a submenu sets
    * closingToParent for paint. When dirty, the box's rectangle is added to area.
    */
   public final boolean handleTouch(Rect area, int x, int y) {
      if (this.state == 0 && !this.dirty) {
         return false;
      } else {
         int width = this.getContentWidth();
         int height = this.getContentHeight();
         // tickCounter is reset to 1 below, so every call passes this check.
         if (--this.tickCounter > 0) {
            return false;
         } else {
            this.tickCounter = 1;
            boolean open = true;
            if (this.state == 1) {
               this.visibleHeight += animationStep == -1 ? height : animationStep;
               if (this.visibleHeight >= height) {
                  this.visibleHeight = height;
                  this.setState(0);
                  this.dirty = true;
               }
            } else if (this.state == 2) {
               this.visibleHeight -= animationStep == -1 ? height : animationStep;
               if (this.visibleHeight <= 0) {
                  this.visibleHeight = 0;
                  if (this.parentMenu != null) {
                     this.dirty = true;
                     this.closingToParent = true;
                  } else {
                     AppState.canvas.setActiveWidget((Widget)null);
                     open = false;
                  }
               }
            } else {
               this.visibleHeight = height;
            }

            // Starts from the given point, then moves the right edge out to anchorX, and the
            // bottom to anchorY less a caption gap of fontHeight + 3, when the box falls short of
            // them.
            this.posX = x;
            this.posY = y;
            if (this.posX + width < this.anchorX && this.anchorX > 0) {
               this.posX = this.anchorX - width;
            }

            int captionHeight = fontHeight + 3;
            if (this.posY + this.visibleHeight < this.anchorY && this.anchorY > 0) {
               this.posY = this.anchorY - captionHeight - this.visibleHeight;
            }

            // A box that overruns the canvas falls back to the left or top edge.
            if (this.posX + width > AppState.canvas.getWidth()) {
               this.posX = 0;
            }

            if (this.posY < 0 || this.posY + this.visibleHeight > AppState.canvas.getHeight()) {
               this.posY = 0;
            }

            if (this.state == 0 && !this.dirty) {
               return open;
            } else {
               this.dirty = false;
               // While closing, the area reaches above and below the box by one step (or by the
               // whole height in single-step mode), covering the taller frame drawn last time;
               // submenus add 2 more pixels.
               if (this.state == 2) {
                  if (animationStep == -1) {
                     area.union(this.posX, this.posY - height, width + 1, this.visibleHeight + height * 2);
                  } else if (this.parentMenu != null) {
                     area.union(this.posX, this.posY - animationStep, width + 1, this.visibleHeight + 2 * animationStep + 2);
                  } else {
                     area.union(this.posX, this.posY - animationStep, width + 1, this.visibleHeight + 2 * animationStep);
                  }

                  return open;
               } else {
                  area.union(this.posX, this.posY, width + 1, this.visibleHeight + 1);
                  return open;
               }
            }
         }
      }
   }

   /**
    * True when every item is hidden, and also for an empty menu, since both counts are then 0.
    */
   public final boolean isAllHidden() {
      int index = 0;
      int hidden = 0;

      for(; index < this.items.size(); ++index) {
         if (((ListItem)this.items.elementAt(index)).hidden) {
            ++hidden;
         }
      }

      if (hidden == index) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Invalidates sizes and requests a repaint. A root re-anchors to the canvas corner and
    * recomputes maxWidth. On the model checked below, a submenu instead resets its parent's
    * anchor, drops focus and starts closing. Otherwise a submenu refreshes its parent first and
    * then re-anchors beside it.
    */
   public final void markDirty() {
      this.dirty = true;
      this.layoutChanged = true;
      this.cachedWidth = -1;
      this.cachedHeight = -1;
      if (this.parentMenu == null) {
         this.anchorX = AppState.canvas.getWidth();
         this.anchorY = AppState.canvas.getHeight();
         maxWidth = (AppState.canvas.getWidth() << 2) / 5;
      } else if (PlatformInfo.getInstance().isModel("510ubia9")) {
         this.parentMenu.anchorX = AppState.canvas.getWidth();
         this.parentMenu.anchorY = AppState.canvas.getHeight();
         AppState.canvas.setActiveWidget((Widget)null);
         this.setState(2);
         maxWidth = (AppState.canvas.getWidth() << 2) / 5;
         AppState.canvas.repaintPending = true;
      } else {
         this.parentMenu.markDirty();
         // Anchored to the parent's selected row, as onHide places it. Uses the parent's
         // selectedIndex directly, so hidden items above the selection shift the anchor down.
         this.anchorX = AppState.canvas.getWidth() - this.parentMenu.getContentWidth();
         this.anchorY = AppState.canvas.getHeight() - this.parentMenu.visibleHeight + (this.parentMenu.selectedIndex + 1) * this.rowStep();
      }
   }

   /**
    * Handles press (type 0), release (1) and drag (2) inside the box, tested against the full
    * content height; points outside the box return false. A press selects the row under it, a drag
    * over an overflowing list scrolls it, and a release on the selected row with no drag-scroll
    * activates that row through onHide.
    */
   public final boolean handlePointer(int x, int y, byte type) {
      if (!this.enabled) {
         return false;
      } else if (this.state == 2) {
         return false;
      } else {
         int width = this.getContentWidth();
         int height = this.getContentHeight();
         int visibleCount = this.items.size() - this.hiddenCount;
         int offset = this.computeScrollOffset();
         if (x >= this.posX && x <= this.posX + width && y >= this.posY && y <= this.posY + height) {
            int maxRows;
            if (maxVisibleRows == -1) {
               maxRows = (AppState.canvas.getThreeQuarterHeight() - topArrowHeight - bottomArrowHeight) / this.rowHeight;
            } else {
               maxRows = maxVisibleRows;
            }

            if (type == 0) {
               this.dragStartY = y;
               this.dragTop = -1;
               this.dragBottom = -1;
               this.dragScrolled = false;
            } else {
               if (type == 2 && visibleCount > maxRows) {
                  // dragging scrolls the list one row at a time
                  if (this.dragStartY != -1 && this.dragTop != -1 && this.dragBottom != -1) {
                     int delta;
                     // Moving up by more than dragTop scrolls one row further down the list and
                     // rebases the drag. For example, rowHeight 20 and a press 5 pixels into the
                     // row give dragTop 5; an 8-pixel upward move then scrolls and leaves dragTop
                     // 17 and dragBottom 3.
                     if ((delta = this.dragStartY - y) > 0 && delta > this.dragTop && maxRows + offset < visibleCount) {
                        this.dragTop = this.rowHeight - (delta - this.dragTop);
                        this.dragBottom = this.rowHeight - this.dragTop;
                        this.dragStartY = y;
                        // Changing scrollOffset directly works because scrollDirection is 0, so
                        // computeScrollOffset returns it unchanged.
                        ++this.scrollOffset;
                        this.dragScrolled = true;
                        this.dirty = true;
                     } else if (delta < 0 && -delta > this.dragBottom && offset > 0) {
                        this.dragBottom = this.rowHeight - (-delta - this.dragBottom);
                        this.dragTop = this.rowHeight - this.dragBottom;
                        this.dragStartY = y;
                        --this.scrollOffset;
                        this.dragScrolled = true;
                        this.dirty = true;
                     }
                  }

                  return true;
               }

               if (type == 1) {
                  this.dragStartY = -1;
               }
            }

            int rowY = this.posY;
            // A hit in the top arrow band is consumed without selecting anything.
            if (maxRows != -1 && visibleCount > maxRows) {
               if (y <= rowY + topArrowHeight) {
                  return true;
               }

               rowY += topArrowHeight;
            }

            int rowsLeft = maxRows == -1 ? visibleCount : maxRows;
            int skip = offset;
            int size = this.items.size();

            // Rows are walked in the same order and with the same offset skip as paint, so a hit
            // maps to the row drawn at that place.
            for(int index = 0; index < size && rowsLeft > 0 && rowY < AppState.canvas.getPreferredHeight((UiComponent)null); ++index) {
               if (!((ListItem)this.items.elementAt(index)).hidden) {
                  if (skip > 0) {
                     --skip;
                  } else {
                     if (y <= rowY + this.rowHeight) {
                        if (type == 0) {
                           if (this.selectedIndex != index) {
                              this.resetMarquee();
                           }

                           this.selectedIndex = index;
                           // Records how far the press sits below the row's top and above its
                           // bottom, which is the travel a drag needs before it scrolls.
                           this.dragTop = y - rowY;
                           this.dragBottom = this.rowHeight - this.dragTop;
                           this.dirty = true;
                        } else if (type == 1 && this.selectedIndex == index && !this.dragScrolled) {
                           this.dragScrolled = false;
                           this.onHide();
                        }

                        return true;
                     }

                     rowY += this.rowHeight;
                     --rowsLeft;
                  }
               }
            }

            // A hit below the last row still counts as handled and triggers a repaint.
            this.dirty = true;
            return true;
         } else {
            return false;
         }
      }
   }
}
