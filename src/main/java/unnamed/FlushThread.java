/*
 * Runs one flushGraphics call, on the owner of a RenderLoop, on its own thread.
 */
package unnamed;

final class FlushThread extends Thread {

  private final RenderLoop canvas;

  FlushThread(RenderLoop canvas) {
    this.canvas = canvas;
  }

  public final void run() {
    RenderLoop.getOwner(this.canvas).flushGraphics();
  }
}
