package unnamed;

public abstract class Widget implements UiComponent {

    /** The container of this widget. */
    protected UiComponent parent;
    public int weight;
    /** Whether the widget reacts to input events. */
    public boolean enabled = true;
    /** Whether the widget currently has the focus. */
    protected boolean focused = false;


    public Widget() {
        this.weight = 1;
    }

    public void onFocusLost() {
    }

    public final void addChild(UiComponent parent) {
        this.parent = parent;
    }

    /**
     * Without a parent this falls back to getWidth, which itself returns 0 then, so an unattached
     * widget always reports width 0.
     */
    public int getPreferredWidth() {
        if (parent != null) {
            return parent.getPreferredWidth(this);
        } else {
            return getWidth();
        }
    }

    public int getPreferredHeight() {
        if (parent != null) {
            return parent.getPreferredHeight(this);
        } else {
            return getFixedHeight();
        }
    }

    /**
     * Returns 0 while no parent is set, the same value
     * getPreferredHeight falls back to.
     */
    public int getFixedHeight() {
        if (parent != null) {
            return parent.getPreferredHeight(this);
        } else {
            return 0;
        }
    }

    /**
     * Returns the width the parent grants this widget, or 0 without a parent.
     *
     * @return the width in pixels.
     */
    public int getWidth() {
        if (parent != null) {
            return parent.getPreferredWidth(this);
        } else {
            return 0;
        }
    }

    /**
     * Returns whether this widget handled the passed key code.
     *
     * @param keyCode the key code of the event.
     * @return <tt>true</tt> if the key was consumed by this widget.
     */
    public abstract boolean acceptsKey(int keyCode);

    /**
     * Left empty here, so the focused flag stays false unless a subclass overrides this.
     */
    public void setFocused(boolean focused) {

    }

    public boolean isFocused() {
        return focused;
    }

    /**
     * Handles a pointer event.
     *
     * @param x    the <tt>x</tt> coordinate of the event relative to this widget.
     * @param y    the <tt>y</tt> coordinate of the event relative to this widget.
     * @param kind the type of pointer event.
     * @return {@code true} if the event has been consumed.
     */
    public boolean handlePointer(int x, int y, byte kind) {
        return false;
    }

    /**
     * Maps a key code to a game action through the parent; without a parent the key code is returned unchanged.
     */
    public int getGameAction(int keyCode) {
        if (parent != null) {
            return parent.getGameAction(keyCode);
        } else {
            return keyCode;
        }
    }

    /**
     * Adds the area of this widget at the given position to the passed rectangle if it needs repainting.
     */
    public boolean handleTouch(final Rect result, final int x, final int y) {
        return false;
    }

    public void onDetach() {
    }

    /**
     * Sets the enabled flag; isEnabled cannot be overridden.
     */
    public final void setEnabled2(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }
}
