/*
 * Holds one menu entry: its text as characters, an optional icon and submenu, a style byte and an
 * action code.
 */
package unnamed;

public final class ListItem {

    public ListMenu submenu;
    private byte style;
    public char[] text;
    public boolean hidden = false;
    public Slot icon;
    public Slot rightIcon;
    public byte action;

    public ListItem(ListMenu submenu, String text, Slot icon, Slot rightIcon, byte style,
                    byte action) {

        this.submenu = submenu;

        // A null text leaves the text field null.
        if (text != null) {
            this.text = text.toCharArray();
        }

        this.icon = icon;
        this.rightIcon = null;
        this.style = style;
        this.action = action;

    }
}
