/*
 * Full-screen GameCanvas singleton that holds the current root component, an optional overlay
 * widget and a soft-key menu, and routes key and pointer input to them. Input handlers wrap
 * dispatch in beginUpdate and endUpdate, which change busyCount under the monitor lock. Changes
 * are signalled by setting repaintPending or layoutPending and calling notifyAll on monitor. Size
 * changes are queued by sizeChanged and applied by resize, which marks components dirty and drops
 * the overlay. A pressed navigation key is recorded with hold and repeat counters and keyLock is
 * notified; the package-level static accessors at the end expose these counters, the busy count
 * and the canvas size to other classes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class AppState extends GameCanvas implements UiComponent {
   /**
    * Receives key and pointer input whenever activeWidget is null; addChild replaces it.
    */
   public UiComponent rootComponent;
   /**
    * Created when the class loads, so the constructor's soft-key codes are set before any instance
    * method runs.
    */
   public static volatile AppState canvas = new AppState();
   public Graphics screenGraphics;
   /**
    * Each element is an int[2] holding {width, height} in the order sizeChanged received them.
    */
   protected Vector sizeEvents = new Vector();
   /**
    * Overlay such as the open menu or an OptionList; while it is set it takes key input and
    * pointer input instead of rootComponent.
    */
   protected Widget activeWidget;
   /**
    * In this class the rectangle serves only as the lock for busyCount and activeWidget and as the
    * object notified whenever a repaint or layout is wanted.
    */
   protected final Rect monitor = new Rect(0, 0, 0, 0);
   protected boolean layoutPending = false;
   protected boolean repaintPending;
   public boolean navigationOnly = false;
   private int busyCount = 0;
   /**
    * Stays -1 until updateSize or resize runs.
    */
   private int canvasWidth = -1;
   private int canvasHeight = -1;
   /**
    * Notified on every tracked key press and on release of the tracked key.
    */
   private Object keyLock = new Object();
   /**
    * Set to 5 on a tracked press; decHoldTicks counts it down.
    */
   private int holdTicks;
   /**
    * Set to 1 on a tracked press and by resetRepeatTicks; decRepeatTicks counts it down.
    */
   private int repeatTicks;
   /**
    * True from a tracked key press until that key is released, the canvas is hidden or shown
    * again, or the canvas is resized.
    */
   private boolean keyPending = false;
   private int pendingKey;
   /**
    * Kept in step with canvasWidth, e.g. a width of 240 gives 720 >> 2 = 180.
    */
   private int threeQuarterWidth;
   protected Integer defaultFont;
   /**
    * Height of defaultFont; the soft-key bar at the bottom is fontHeight + 2 pixels tall.
    */
   protected int fontHeight;
   public ListMenu menu = null;
   /**
    * Records a pointer press inside the left third of the soft-key bar, so only a release after
    * such a press fires the left soft key.
    */
   private boolean leftPressed = false;
   private boolean rightPressed = false;
   /**
    * Raw key codes of the two soft keys, set to -6 and -7 by the constructor.
    */
   private static int softLeftKey;
   private static int softRightKey;

   /**
    * Flags a repaint and wakes every thread waiting on monitor; refresh and setActiveWidget go
    * through here.
    */
   public final void onFocusLost() {
      this.repaintPending = true;
      synchronized(this.monitor) {
         this.monitor.notifyAll();
      }
   }

   /**
    * Asks the render thread for a full layout and repaint of the screen.
    */
   public final void refresh() {
      this.layoutPending = true;
      this.onFocusLost();
   }

   public final int getThreeQuarterWidth() {
      return this.threeQuarterWidth;
   }

   public final int getThreeQuarterHeight() {
      // Three quarters of the area above the soft-key bar, e.g. height 320 and fontHeight 14 give
      // (320 - 16) * 3 >> 2 = 228.
      return this.getPreferredHeight(null) * 3 >> 2;
   }

   public final int getGameAction(int keyCode) {
      return super.getGameAction(keyCode);
   }

   /**
    * Only queues the new size and wakes monitor waiters; the size takes effect when resize is
    * called with it.
    */
   public final void sizeChanged(int width, int height) {
      this.sizeEvents.addElement(new int[]{width, height});
      synchronized(this.monitor) {
         this.monitor.notifyAll();
      }
   }

   /**
    * Applies a new size: dirty marks make the root and menu lay out again, and any overlay is
    * closed because its position was computed for the old size.
    */
   public final void resize(int width, int height) {
      this.canvasWidth = width;
      this.canvasHeight = height;
      this.threeQuarterWidth = this.canvasWidth * 3 >> 2;
      if(this.rootComponent != null) {
         this.rootComponent.markDirty();
      }

      if(this.menu != null) {
         this.menu.markDirty();
      }

      if(this.activeWidget instanceof OptionList) {
         ((OptionList)this.activeWidget).onDetach();
      }

      if(this.activeWidget != null) {
         this.activeWidget.markDirty();
         this.setActiveWidget(null);
      }

      // keyReleased with pendingKey always matches, so this clears keyPending and wakes the
      // keyLock waiter, ending repeats for a key held across the resize.
      if(this.keyPending) {
         this.keyReleased(this.pendingKey);
      }

      this.repaintPending = true;
   }

   protected final void showNotify() {
      this.repaintPending = true;
      super.setFullScreenMode(true);
      // Full screen mode gives the canvas a new off-screen buffer: paint into that one.
      this.screenGraphics = getCanvasGraphics(this);
      // Reads the size after the switch to full screen, which may differ from the size before it.
      this.updateSize();
      if(this.keyPending) {
         this.keyReleased(this.pendingKey);
      }

      synchronized(this.monitor) {
         this.monitor.notifyAll();
      }
   }

   /**
    * Ends any tracked key so that it does not go on repeating while the canvas is hidden.
    */
   protected final void hideNotify() {
      if(this.keyPending) {
         this.keyReleased(this.pendingKey);
      }

   }

   /**
    * Every call must be paired with endUpdate; the count is read through getBusyCount.
    */
   public final void beginUpdate() {
      synchronized(this.monitor) {
         ++this.busyCount;
      }
   }

   public final void endUpdate() {
      synchronized(this.monitor) {
         --this.busyCount;
      }
   }

   /**
    * The field is written under the monitor lock, and only then is the repaint flagged.
    */
   public final void setActiveWidget(Widget widget) {
      synchronized(this.monitor) {
         this.activeWidget = widget;
      }

      this.onFocusLost();
   }

   public final boolean handleTouch(Rect area, int x, int y) {
      // The non-short-circuit | lets the overlay add its area even when the root already reported
      // a change; rootComponent must not be null here.
      return this.rootComponent.handleTouch(area, x, y) | (this.activeWidget == null?false:this.activeWidget.handleTouch(area, x, y));
   }

   public AppState() {
      // false keeps key events flowing to keyPressed, keyReleased and keyRepeated.
      super(false);
      softLeftKey = -6;
      softRightKey = -7;
   }

   /**
    * Image.createImage rejects sizes that are not positive, so updateSize or resize must run
    * before this.
    */
   public final void startThreads() {
      Image.createImage(this.canvasWidth, this.canvasHeight);
      this.defaultFont = TextRenderer.FONT_SMALL;
      this.fontHeight = TextRenderer.getFontHeight(this.defaultFont);
      // Screens may be shown (addChild paints) before the render thread has run.
      this.screenGraphics = getCanvasGraphics(this);
      new Thread(new RenderLoop(this)).start();
      new Thread(new KeyRepeatThread(this)).start();
   }

   /**
    * Installs a new root screen: the screen is cleared to white, the component is told that this
    * canvas is its parent, and any overlay is dropped.
    */
   public final void addChild(UiComponent component) {
      this.beginUpdate();
      this.screenGraphics.setColor(255, 255, 255);
      this.screenGraphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
      component.addChild(this);
      this.rootComponent = component;
      this.activeWidget = null;
      this.repaintPending = true;
      // The canvas was just cleared, so the new root is laid out and painted whole.
      this.layoutPending = true;
      this.endUpdate();
   }

   public final int getCanvasWidth() {
      return this.canvasWidth;
   }

   public final int getCanvasHeight() {
      return this.canvasHeight;
   }

   public final void keyPressed(int keyCode) {
      // A press that arrives while a key is still tracked only ends the tracking and is otherwise
      // ignored.
      if(this.keyPending) {
         this.keyPending = false;
      } else {
         int gameAction;
         try {
            gameAction = this.getGameAction(keyCode);
         } catch (Exception e) {
            // Keys with no game action mapping are passed on as raw codes.
            this.acceptsKey(keyCode);
            return;
         }

         // Game actions 1, 6, 2, 5 and 8 are UP, DOWN, LEFT, RIGHT and FIRE. In navigationOnly
         // mode only UP and DOWN pass. Soft keys are consumed by handleSoftKey, and every other
         // key is dropped.
         if((!this.navigationOnly || gameAction == 1 || gameAction == 6) && !this.handleSoftKey(keyCode) && (gameAction == 1 || gameAction == 6 || gameAction == 2 || gameAction == 5 || gameAction == 8)) {
            this.acceptsKey(keyCode);
            // FIRE is delivered once and never tracked for repeats.
            if(gameAction != 8) {
               this.pendingKey = keyCode;
               // On the device model reported as m2710 the key is delivered but not tracked.
               if(!PlatformInfo.getInstance().isModel("m2710")) {
                  this.holdTicks = 5;
                  this.repeatTicks = 1;
                  this.keyPending = true;
                  // wake the thread waiting on keyLock
                  synchronized(this.keyLock) {
                     this.keyLock.notify();
                  }

               }
            }
         }
      }
   }

   public final void keyReleased(int keyCode) {
      // Only a release of the tracked key matters; notifying keyLock lets the waiting thread see
      // that keyPending is now false.
      if(keyCode == this.pendingKey) {
         this.keyPending = false;
         synchronized(this.keyLock) {
            this.keyLock.notify();
         }

      }
   }

   /**
    * Returns true for either soft key even when nothing fires, so keyPressed never passes a soft
    * key on as input. The left key fires only while no overlay is open. The right key fires the
    * menu's right item when there is one; otherwise it sets the open overlay's menu to state 2, or
    * opens the menu in state 1 anchored at the bottom-right corner unless all of its items are
    * hidden.
    */
   private boolean handleSoftKey(int keyCode) {
      if(keyCode == softLeftKey) {
         if(this.activeWidget == null && this.menu != null && this.menu.leftItem != null && this.menu.leftVisible) {
            this.menu.fireLeftAction();
         }

         return true;
      } else if(keyCode == softRightKey) {
         if(this.menu != null) {
            if(this.menu.rightItem != null) {
               if(this.menu.rightVisible && this.activeWidget == null) {
                  this.menu.fireRightAction();
               }
            } else if(this.activeWidget != null) {
               this.beginUpdate();
               this.menu.setState(2);
               this.endUpdate();
            } else {
               if(this.menu.isAllHidden()) {
                  return true;
               }

               this.beginUpdate();
               this.menu.setState(1);
               this.menu.anchorX = this.canvasWidth;
               this.menu.anchorY = this.canvasHeight;
               this.endUpdate();
               this.setActiveWidget(this.menu);
            }
         }

         return true;
      } else {
         return false;
      }
   }

   public final void keyRepeated(int keyCode) {
      // Integer.parseInt throws NumberFormatException if this setting is not numeric. When the
      // setting is non-zero, key code 57 (the 9 key) fires the shortcut; when it is zero, key -10
      // fires it and is not passed to onRepeat.
      if(Integer.parseInt(NotificationShortcut.settings[2]) != 0) {
         if(keyCode == 57) {
            NotificationShortcut.instance.handleShortcut();
         }

         this.onRepeat(keyCode);
      } else if(keyCode == -10) {
         NotificationShortcut.instance.handleShortcut();
      } else {
         this.onRepeat(keyCode);
      }

      // Under navigationOnly, repeats of keys other than UP and DOWN stop here.
      if(this.navigationOnly && this.getGameAction(keyCode) != 1 && this.getGameAction(keyCode) != 6) {
         return;
      }

      super.keyRepeated(keyCode);
   }

   void onRepeat(int keyCode) {}

   /**
    * Any Throwable from the receiver counts as not handled; endUpdate in finally keeps busyCount
    * balanced. Monitor waiters are woken only for a handled key.
    */
   public final boolean acceptsKey(int keyCode) {
      if(!this.navigationOnly || this.getGameAction(keyCode) == 1 || this.getGameAction(keyCode) == 6) {
         boolean handled = false;
         this.beginUpdate();

         try {
            handled = this.activeWidget == null?this.rootComponent.acceptsKey(keyCode):this.activeWidget.acceptsKey(keyCode);
         } catch (Throwable ignored) {
         } finally {
            this.endUpdate();
         }

         if(handled) {
            synchronized(this.monitor) {
               this.monitor.notifyAll();
            }
         }

         return handled;
      } else {
         return false;
      }
   }

   public final void setFocused(boolean focused) {
   }

   /**
    * Action codes are 0 for press, 1 for release and 2 for drag; exceptions are printed so that
    * they do not leave the event callback.
    */
   protected final void pointerPressed(int x, int y) {
      try {
         this.handlePointer(x, y, (byte)0);
      } catch (Throwable e) {
         e.printStackTrace();
      }

   }

   protected final void pointerReleased(int x, int y) {
      try {
         this.handlePointer(x, y, (byte)1);
      } catch (Throwable e) {
         e.printStackTrace();
      }

   }

   protected final void pointerDragged(int x, int y) {
      try {
         this.handlePointer(x, y, (byte)2);
      } catch (Throwable e) {
         e.printStackTrace();
      }

   }

   public final boolean handlePointer(int x, int y, byte action) {
      // The navigationOnly check uses the game action of the last tracked key, not anything about
      // the pointer.
      if(!this.navigationOnly || this.getGameAction(this.pendingKey) == 1 || this.getGameAction(this.pendingKey) == 6) {
         boolean handled = false;
         if(this.activeWidget != null) {
            this.beginUpdate();

            try {
               handled = this.activeWidget.handlePointer(x, y, action);
            } finally {
               this.endUpdate();
            }

            // The overlay ignored the pointer event, so a ListMenu is set to state 2 and an
            // OptionList is detached.
            if(!handled) {
               if(this.activeWidget instanceof ListMenu) {
                  ((ListMenu)this.activeWidget).setState(2);
               } else if(this.activeWidget instanceof OptionList) {
                  ((OptionList)this.activeWidget).onDetach();
               }
            }
         } else {
            int barTop = this.getPreferredHeight(null);
            int barHeight = this.fontHeight + 2;
            // soft-key bar at the bottom: left third and right third act as soft keys
            if(y >= barTop && y <= barTop + barHeight) {
               if(x <= this.canvasWidth / 3) {
                  if(action == 0) {
                     this.leftPressed = true;
                  } else if(action == 1 && this.leftPressed) {
                     this.leftPressed = false;
                     this.handleSoftKey(softLeftKey);
                  }

                  handled = true;
               } else if(x >= (this.canvasWidth << 1) / 3) {
                  if(action == 0) {
                     this.rightPressed = true;
                  } else if(action == 1 && this.rightPressed) {
                     this.rightPressed = false;
                     this.handleSoftKey(softRightKey);
                  }

                  handled = true;
               }
            } else if(this.rootComponent != null) {
               this.beginUpdate();

               try {
                  handled = this.rootComponent.handlePointer(x, y, action);
               } finally {
                  this.endUpdate();
               }
            }
         }

         // Only on the model reported as m7600, and not for drags, does a handled pointer event
         // wake monitor waiters.
         if(handled && action != 2 && PlatformInfo.getInstance().isModel("m7600")) {
            synchronized(this.monitor) {
               this.monitor.notifyAll();
            }
         }

         return handled;
      } else {
         return false;
      }
   }

   public final int getContentHeight() {
      return 0;
   }

   /**
    * The width the screens give their form items: the canvas less a scroll list's bar and margin
    * (ScrollList.getPreferredWidth(child)) and the 4 pixels the list indents its items by.
    */
   public final int getContentWidth() {
      return this.canvasWidth - 14;
   }

   /**
    * Canvas height less the soft-key bar; the argument is ignored.
    */
   public final int getPreferredHeight(UiComponent component) {
      return this.canvasHeight - (this.fontHeight + 2);
   }

   public final int getPreferredWidth(UiComponent component) {
      return this.canvasWidth;
   }

   public final void markDirty() {
   }

   public final void updateSize() {
      this.canvasWidth = this.getWidth();
      this.canvasHeight = this.getHeight();
      this.threeQuarterWidth = this.canvasWidth * 3 >> 2;
   }

   public final void onHide() {
   }

   /**
    * Package-level static accessors that expose private state to other classes in the package.
    */
   static Graphics getCanvasGraphics(AppState canvas) {
      return canvas.getGraphics();
   }

   static int getBusyCount(AppState canvas) {
      return canvas.busyCount;
   }

   static int widthOf(AppState canvas) {
      return canvas.canvasWidth;
   }

   static int heightOf(AppState canvas) {
      return canvas.canvasHeight;
   }

   static boolean alwaysFalse(AppState canvas) {
      return false;
   }

   static Object keyLockOf(AppState canvas) {
      return canvas.keyLock;
   }

   static boolean keyPendingOf(AppState canvas) {
      return canvas.keyPending;
   }

   static int holdTicksOf(AppState canvas) {
      return canvas.holdTicks;
   }

   /**
    * Returns the value before the decrement, e.g. 5 while the field becomes 4.
    */
   static int decHoldTicks(AppState canvas) {
      return canvas.holdTicks--;
   }

   static int repeatTicksOf(AppState canvas) {
      return canvas.repeatTicks;
   }

   static int decRepeatTicks(AppState canvas) {
      return canvas.repeatTicks--;
   }

   static int pendingKeyOf(AppState canvas) {
      return canvas.pendingKey;
   }

   /**
    * The second argument is ignored; repeatTicks is reset to 1 and 1 is returned.
    */
   static int resetRepeatTicks(AppState canvas, int unused) {
      return canvas.repeatTicks = 1;
   }
}
