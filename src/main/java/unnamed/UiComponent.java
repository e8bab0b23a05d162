/*
 * Contract shared by the on-screen widgets: a component reports its content and preferred size,
 * paints itself, takes key, pointer and touch input and focus changes, and can be marked dirty or
 * hidden.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface UiComponent {
    /**
     * Returns whether the touch was taken; an implementation may widen the given rectangle to its
     * own area.
     */
    public boolean handleTouch(Rect rect, int x, int y);

    public int getContentWidth();

    public int getContentHeight();

    public void paint(Graphics graphics);

    public int getPreferredWidth(UiComponent root);

    public int getPreferredHeight(UiComponent root);

    public void markDirty();

    public boolean acceptsKey(int canvasEvent);

    public void onFocusLost();

    public void setFocused(boolean flag);

    public int getGameAction(int keyCode);

    public boolean handlePointer(int x, int y, byte eventType);

    public void addChild(UiComponent root);

    public int getWidth();

    public void onHide();
}
