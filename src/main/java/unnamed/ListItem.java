package unnamed;

/**
 * A plain holder for one row of a ListMenu; all fields except style are public.
 */
public final class ListItem {

    public ListMenu owner;
    private byte style;
    public char[] text;
    public boolean selected = false;
    public Slot primaryIcon;
    public Slot secondaryIcon;
    public byte align;

    public ListItem(ListMenu owner, String text, Slot left, Slot right, byte layout,
                    byte align) {

        this.owner = owner;

        if (text != null) {
            this.text = text.toCharArray();
        }

        this.primaryIcon = left;
        // The right slot passed to the constructor is not stored.
        this.secondaryIcon = null;
        this.style = layout;
        this.align = align;

    }
}
