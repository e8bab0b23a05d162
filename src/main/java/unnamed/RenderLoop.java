/*
 * Runs the paint thread. Each pass waits on owner.monitor, applies one queued size change, and
 * collects a dirty area in the monitor, which doubles as the Rect passed to handleTouch. When
 * something changed, it paints the clipped area: either the root component with its soft-key
 * footer and then the active overlay widget, or the overlay alone. Owner state is read and written
 * inside the monitor; only the flush runs after leaving it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class RenderLoop implements Runnable
{
  private final AppState owner;
  /** The soft keys of the last frame; the footer lies outside every area the components report. */
  private ListMenu paintedMenu;
  private ListItem paintedLeft, paintedRight;

  RenderLoop(AppState owner)
  {
    this.owner = owner;
  }

  public final void run()
  {
    this.owner.screenGraphics = AppState.getCanvasGraphics(this.owner);
    while (true)
    {
      // The area to flush; flushGraphics runs after the monitor is left, since it waits for the
      // event thread, which may itself wait for the monitor (showNotify, beginUpdate).
      // (Rect's constructor ignores its arguments, so the area is kept as {x, y, width, height}.)
      int[] flush = null;
      synchronized (this.owner.monitor)
      {
        try
        {
          // Waits at most 30 ms, less if another thread notifies the monitor; an interrupt skips
          // the pass.
          this.owner.monitor.wait(30L);
        }
        catch (InterruptedException e)
        {
          continue;
        }
        try
        {
          // Below 262144 free bytes (256 KiB), a collection is requested first.
          if (Runtime.getRuntime().freeMemory() < 262144L)
            System.gc();

          if ((this.owner.rootComponent == null) || (AppState.getBusyCount(this.owner) > 0))
            continue;

          // One size event is handled per pass; resize runs only if it differs from the current
          // size.
          if (this.owner.sizeEvents.size() > 0)
          {
            int[] sz = (int[])this.owner.sizeEvents.firstElement();
            this.owner.sizeEvents.removeElementAt(0);
            if ((AppState.widthOf(this.owner) != sz[0]) || (AppState.heightOf(this.owner) != sz[1]))
              this.owner.resize(sz[0], sz[1]);
          }

          ListMenu menu = this.owner.menu;
          // Compared by reference, so a new ListMenu or new leftItem/rightItem objects count as a
          // change even with equal labels.
          if ((menu != this.paintedMenu) || ((menu != null) && ((menu.leftItem != this.paintedLeft) || (menu.rightItem != this.paintedRight))))
          {
            // Other soft keys: the whole screen is painted again, footer included.
            this.paintedMenu = menu;
            this.paintedLeft = (menu == null) ? null : menu.leftItem;
            this.paintedRight = (menu == null) ? null : menu.rightItem;
            this.owner.layoutPending = true;
          }
          // The area becomes the whole canvas, so later unions add nothing, and a repaint is
          // forced.
          if (this.owner.layoutPending)
          {
            this.owner.layoutPending = false;
            this.owner.monitor.x = 0;
            this.owner.monitor.y = 0;
            this.owner.monitor.width = this.owner.getCanvasWidth();
            this.owner.monitor.height = this.owner.getCanvasHeight();

            this.owner.rootComponent.onFocusLost();
            this.owner.repaintPending = true;
          }
          boolean overlayChanged = false;
          if (this.owner.activeWidget != null)
          {
            // The overlay adds its area first. A ListMenu in state 2 or an OptionList in animState
            // 1 also makes the root lose focus.
            overlayChanged = this.owner.activeWidget.handleTouch(this.owner.monitor, 0, 0);
            if (( this.owner.activeWidget instanceof ListMenu && ((ListMenu) this.owner.activeWidget).state == 2) || (this.owner.activeWidget instanceof OptionList && ((OptionList) this.owner.activeWidget).animState == 1))
              this.owner.rootComponent.onFocusLost();
          }
          boolean rootChanged = this.owner.rootComponent.handleTouch(this.owner.monitor, 0, 0);
          // With nothing pending and no area reported, the pass does not paint or flush.
          if ((!this.owner.repaintPending) && (!rootChanged) && (!overlayChanged))
            continue;

          this.owner.repaintPending = false;

          this.owner.screenGraphics.setClip(this.owner.monitor.x, this.owner.monitor.y, this.owner.monitor.width, this.owner.monitor.height);
          // A root change repaints the root, footer and overlay, and an overlay change alone
          // repaints just the overlay. repaintPending by itself paints nothing yet still reaches
          // the flush.
          if (rootChanged)
          {
            try
            {
              this.owner.rootComponent.paint(this.owner.screenGraphics);
            }
            catch (Throwable e) {
            }

            // footer bar with the soft key labels
            Graphics g = this.owner.screenGraphics;
            int maxX = this.owner.getCanvasWidth();
            int top = this.owner.getPreferredHeight(null);
            g.setColor(0x5994C4);
            g.fillRect(0, top, maxX, this.owner.fontHeight + 2);
            g.fillRect(0, top, maxX, (this.owner.fontHeight + 2 >> 2));
            if (AppState.alwaysFalse(this.owner))
            {
              g.setColor(0xBAD5EE);

              if ((this.owner.menu != null) && (this.owner.menu.leftItem != null))
                g.fillTriangle(2, top + 2, 2, top + this.owner.fontHeight, 10, top + this.owner.fontHeight);

              if ((this.owner.menu != null) && (this.owner.menu.rightItem != null))
                g.fillTriangle(maxX - 2, top + 2, maxX - 2, top + this.owner.fontHeight, maxX - 10, top + this.owner.fontHeight);
            }

            top++;

            if ((this.owner.menu != null) && (this.owner.menu.leftItem != null))
            {
              // A label is white only when no overlay is active and that side's visible flag is
              // set; otherwise it is grey.
              if ((this.owner.activeWidget == null) && (this.owner.menu.leftVisible))
                g.setColor(0xFFFFFF);
              else
                g.setColor(0xA0A0A0);

              TextRenderer.drawText(this.owner.menu.leftItem.text, null, g, 3, top, -1, this.owner.defaultFont);
            }

            if (this.owner.menu != null)
            {
              if ((this.owner.activeWidget == null) && (this.owner.menu.rightVisible))
                g.setColor(0xFFFFFF);
              else {
                g.setColor(0xA0A0A0);
              }

              if (this.owner.menu.rightItem != null) {
                // Right-aligned 3 pixels from the edge: a canvas width of 240 and a label width of
                // 50 put it at x = 187.
                TextRenderer.drawText(this.owner.menu.rightItem.text, null, g, maxX - TextRenderer.getCharsWidth(this.owner.menu.rightItem.text, this.owner.defaultFont) - 3, top, -1, this.owner.defaultFont);
              }
              else {
                // Without a right item, ListMenu.title fills the slot, in white whenever a
                // ListMenu is the overlay.
                if ((this.owner.activeWidget instanceof ListMenu))
                  g.setColor(0xFFFFFF);
                TextRenderer.drawText(ListMenu.title, null, g, maxX - TextRenderer.getCharsWidth(ListMenu.title, this.owner.defaultFont) - 3, top, -1, this.owner.defaultFont);
              }
            }
            if (this.owner.activeWidget != null)
              this.owner.activeWidget.paint(this.owner.screenGraphics);
          }
          else if (overlayChanged)
          {
            this.owner.activeWidget.paint(this.owner.screenGraphics);
          }

          // Certain device models flush only the dirty area. One model hands flushing to a
          // FlushThread and leaves flush null; the rest flush the whole canvas.
          if ((PlatformInfo.getInstance().isModel("s5230")) || (PlatformInfo.getInstance().isModel("b3210")) || (PlatformInfo.getInstance().isModel("m7600")))
          {
            flush = new int[] {this.owner.monitor.x, this.owner.monitor.y, this.owner.monitor.width, this.owner.monitor.height};
          }
          else if (PlatformInfo.getInstance().isModel("m2710"))
            new FlushThread(this).start();
          else {
            flush = new int[] {0, 0, this.owner.getCanvasWidth(), this.owner.getCanvasHeight()};
          }
        }
        catch (OutOfMemoryError e)
        {
        }
        catch (RuntimeException e) {
          // A RuntimeException ends the thread. An OutOfMemoryError is ignored, other throwables
          // are printed, and the loop goes on.
          return;
        }
        catch (Throwable e) {
          e.printStackTrace();
        }
        // Width and height are zeroed at the end of each pass that reaches here, before the next
        // pass gathers its area.
        this.owner.monitor.width = 0;
        this.owner.monitor.height = 0;
      }
      if (flush != null)
        this.owner.flushGraphics(flush[0], flush[1], flush[2], flush[3]);
    }
  }

  static AppState getOwner(RenderLoop loop) {
    return loop.owner;
  }
}
