package unnamed;

/**
 * A plain holder for one row of a ListMenu; all fields except style are public.
 */
public final class ListItem {

    public ListMenu submenu;
    private byte style;
    public char[] text;
    public boolean hidden = false;
    public Slot icon;
    public Slot rightIcon;
    public byte action;

    public ListItem(ListMenu owner, String text, Slot left, Slot right, byte layout,
                    byte align) {

        this.submenu = owner;

        if (text != null) {
            this.text = text.toCharArray();
        }

        this.icon = left;
        // The right slot passed to the constructor is not stored.
        this.rightIcon = null;
        this.style = layout;
        this.action = align;

    }
}
