/*
 * Defines what a chat list view must offer: a parent component, a vector of items that can be
 * replaced or extended, an icon, a title, enabled and selection state, a yes/no confirmation and a
 * frame slot. It also holds the three fonts that views use for normal, selected and focused text.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public abstract interface ChatView extends UiComponent {

	public abstract void setParent(final UiComponent parent);

	public abstract UiComponent getParent();

	public abstract void setItems(final Vector items);

	public abstract void addItems(final Vector items);

	public abstract Vector getItems();

	public abstract void setIcon(final Image icon);

	public abstract boolean isVisible();

	public abstract void refresh();

	public abstract boolean confirm(final boolean question, final String title);

	public abstract void setTitle(final String title);

	public abstract String getTitle();

	public abstract void setEnabled(boolean enabled);

	public abstract void setSelected(boolean selected);

	public abstract boolean isSelected();

	public abstract void setFrame(final Slot frame);

	public static final Integer normalFont = TextRenderer.FONT_SMALL_BOLD;
	public static final Integer selectedFont = TextRenderer.FONT_SMALL;
	public static final Integer focusedFont = TextRenderer.FONT_SMALL_BOLD;
	/**
	 * Setting this constant runs initialize when the interface is initialized, which asks for the
	 * height of each font once; the values returned are discarded.
	 */
	public static final boolean initialized = initialize();

	public static boolean initialize() {
		TextRenderer.getFontHeight(normalFont);
		TextRenderer.getFontHeight(selectedFont);
		TextRenderer.getFontHeight(focusedFont);
		return true;
	}
}
