package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Render thread: every 30 ms it applies queued resizes, lets the overlay and root report dirty
 * areas, paints them with the footer, and flushes the canvas.
 */
final class RenderLoop implements Runnable
{
  private final AppState owner;

  RenderLoop(AppState owner)
  {
    this.owner = owner;
  }

  public final void run()
  {
    this.owner.graphics = AppState.createGraphics(this.owner);
    while (true)
    {
      // Owns the clip monitor while painting, so other threads that change the clip wait for the
      // frame to finish.
      synchronized (this.owner.clip)
      {
        try
        {
          this.owner.clip.wait(30L);
        }
        catch (InterruptedException e)
        {
          continue;
        }
        try
        {
          // Forces a collection when free heap falls below 256 KB.
          if (Runtime.getRuntime().freeMemory() < 262144L)
            System.gc();

          if ((this.owner.root == null) || (AppState.getBusyCount(this.owner) > 0))
            continue;

          if (this.owner.resizeQueue.size() > 0)
          {
            // Takes only one queued size per tick, and skips it if it matches the last size.
            int[] sz = (int[])this.owner.resizeQueue.firstElement();
            this.owner.resizeQueue.removeElementAt(0);
            if ((AppState.getLastWidth(this.owner) != sz[0]) || (AppState.getLastHeight(this.owner) != sz[1]))
              this.owner.resize(sz[0], sz[1]);
          }

          if (this.owner.layoutPending)
          {
            this.owner.layoutPending = false;
            // A pending layout makes the whole canvas dirty.
            this.owner.clip.x = 0;
            this.owner.clip.y = 0;
            this.owner.clip.width = this.owner.getCanvasWidth();
            this.owner.clip.height = this.owner.getCanvasHeight();

            this.owner.root.onFocusLost();
            this.owner.repaintPending = true;
          }
          boolean overlayChanged = false;
          if (this.owner.overlay != null)
          {
            overlayChanged = this.owner.overlay.handleTouch(this.owner.clip, 0, 0);
            if (( this.owner.overlay instanceof ListMenu && ((ListMenu) this.owner.overlay).mode == 2) || (this.owner.overlay instanceof OptionList && ((OptionList) this.owner.overlay).animState == 1))
              this.owner.root.onFocusLost();
          }
          boolean rootChanged = this.owner.root.handleTouch(this.owner.clip, 0, 0);
          if ((!this.owner.repaintPending) && (!rootChanged) && (!overlayChanged))
            continue;

          this.owner.repaintPending = false;

          this.owner.graphics.setClip(this.owner.clip.x, this.owner.clip.y, this.owner.clip.width, this.owner.clip.height);
          if (rootChanged)
          {
            try
            {
              this.owner.root.paint(this.owner.graphics);
            }
            catch (Throwable e) {
            }

            // footer bar with the soft key labels
            Graphics g = this.owner.graphics;
            int maxX = this.owner.getCanvasWidth();
            int top = this.owner.getFooterTop(null);
            g.setColor(0x5994C4);
            g.fillRect(0, top, maxX, this.owner.footerHeight + 2);
            // This second fill covers the top quarter of the bar with the same colour.
            g.fillRect(0, top, maxX, (this.owner.footerHeight + 2 >> 2));
            if (AppState.isFooterVisible(this.owner))
            {
              g.setColor(0xBAD5EE);

              if ((this.owner.footer != null) && (this.owner.footer.leftButton != null))
                g.fillTriangle(2, top + 2, 2, top + this.owner.footerHeight, 10, top + this.owner.footerHeight);

              if ((this.owner.footer != null) && (this.owner.footer.rightButton != null))
                g.fillTriangle(maxX - 2, top + 2, maxX - 2, top + this.owner.footerHeight, maxX - 10, top + this.owner.footerHeight);
            }

            top++;

            if ((this.owner.footer != null) && (this.owner.footer.leftButton != null))
            {
              if ((this.owner.overlay == null) && (this.owner.footer.leftFocused))
                g.setColor(0xFFFFFF);
              else
                g.setColor(0xA0A0A0);

              TextRenderer.drawText(this.owner.footer.leftButton.label, null, g, 3, top, -1, this.owner.footerFont);
            }

            if (this.owner.footer != null)
            {
              if ((this.owner.overlay == null) && (this.owner.footer.rightFocused))
                g.setColor(0xFFFFFF);
              else {
                g.setColor(0xA0A0A0);
              }

              if (this.owner.footer.rightButton != null) {
                TextRenderer.drawText(this.owner.footer.rightButton.label, null, g, maxX - TextRenderer.getCharsWidth(this.owner.footer.rightButton.label, this.owner.footerFont) - 3, top, -1, this.owner.footerFont);
              }
              else {
                if ((this.owner.overlay instanceof ListMenu))
                  g.setColor(0xFFFFFF);
                TextRenderer.drawText(ListMenu.defaultLabel, null, g, maxX - TextRenderer.getCharsWidth(ListMenu.defaultLabel, this.owner.footerFont) - 3, top, -1, this.owner.footerFont);
              }
            }
            if (this.owner.overlay != null)
              this.owner.overlay.paint(this.owner.graphics);
          }
          else if (overlayChanged)
          {
            this.owner.overlay.paint(this.owner.graphics);
          }

          if ((PlatformInfo.getInstance().isModel("s5230")) || (PlatformInfo.getInstance().isModel("b3210")) || (PlatformInfo.getInstance().isModel("m7600")))
          {
            ((GameCanvas)this.owner).flushGraphics(this.owner.clip.x, this.owner.clip.y, this.owner.clip.width, this.owner.clip.height);
          }
          else if (PlatformInfo.getInstance().isModel("m2710"))
            new FlushThread(this).start();
          else {
            ((GameCanvas)this.owner).flushGraphics();
          }
        }
        catch (OutOfMemoryError e)
        {
        }
        catch (RuntimeException e) {
          // A RuntimeException ends the render thread for good, while other errors only skip the
          // frame.
          return;
        }
        catch (Throwable e) {
          e.printStackTrace();
        }
        // Clears the dirty area after each frame that is not skipped by a continue.
        this.owner.clip.width = 0;
        this.owner.clip.height = 0;
      }
    }
  }

  static AppState getOwner(RenderLoop loop) {
    return loop.owner;
  }
}
