/*
 * Stacks three bands above the page of the selected tab. The header height comes from topImage or
 * the font, the tab row height from iconLeft or the font, then the content label strip, and the
 * page fills what is left of the fixed height. handleTouch, the render tick, runs the blink and
 * scroll countdowns and gathers the repaint area. paint redraws header, tabs and label every time,
 * and the page only while pageDirty is set. Keys reach the page first, and only LEFT and RIGHT
 * that it leaves unused switch tabs; pointer events below the tab row go to the page.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tab bar screen: a header band (top image, logo, title, icon), a row of tabs (MenuTab) and
 * below it the page of the selected tab. LEFT and RIGHT that the page does not use switch tabs.
 * Flagged tabs blink, and a selected tab whose text does not fit scrolls it.
 */
public final class HorizontalMenu extends Widget {
	public Image topLeftImage;
	public Image arrowImage;
	public Image arrowBlinkImage;
	public Image logoImage;
	public Image itemIcon;
	public Image badgeImage;
	/** Left cap of the selected tab, mirrored on the right. */
	public Image iconLeft;
	/** Left cap of an unselected tab. */
	public Image trackImage;
	/** Fill of an unselected tab. */
	public Image overlayImage;
	/** Left cap and fill of a flagged tab in its blink phase. */
	public Image extraImage;
	public Image overflowImage;
	/**
	 * Tiled across the header; when set, its height is the header height.
	 */
	private Image topImage;
	private Image selectedImage;
	private char[] title;
	private TabListener listener;
	/**
	 * One MenuTab per tab in display order; positions here are the tab indexes that select and
	 * removeItem take.
	 */
	private final Vector items = new Vector();
	/**
	 * Flagged tabs still blinking; for these, MenuTab.selected is the blink phase that handleTouch
	 * toggles and hasMarked tests, not the selection.
	 */
	private final Vector marked = new Vector();
	/**
	 * -1 while no tab is selected; inserting tabs never selects one, so select must be called
	 * before any page shows.
	 */
	private int selectedIndex = -1;
	/**
	 * Index of the leftmost drawn tab, moved by paintTabs to keep the selected tab in view.
	 */
	private int firstVisible = 0;
	private int padding = 2;
	/**
	 * Blink countdown in render ticks, set through resetSceneTicks; each time it runs out the
	 * marked tabs flip phase.
	 */
	private int sceneTicks = 0;
	/**
	 * Scroll countdown; when it runs out the tab row right of expandedX is repainted.
	 */
	private int refreshTicks = 0;
	/**
	 * The countdowns advance only while this is set; handleTouch clears it and sets it again while
	 * either count is still above zero.
	 */
	private boolean pendingRefresh = false;
	private int expandedX = -1;
	/**
	 * dirty asks for the whole widget to be repainted, pageDirty for the page area only; paint
	 * clears both.
	 */
	private boolean dirty = true;
	private boolean pageDirty = true;
	private ItemLabel contentLabel = new ItemLabel(false);
	/** Height of the content label at the last layout; the page starts below it. */
	private int labelHeight = 0;

	/** The pop-up label drawn between the tabs and the page, as MenuItem.setContentLabel. */
	public final void setContentLabel(ItemLabel label) {
		this.contentLabel = label;
		this.contentLabel.showTrailing = false;
	}

	public final void setPrimaryText(String text) {
		this.title = text == null ? null : text.toCharArray();
		this.dirty = true;
	}

	public final void addListener(TabListener listener) {
		this.listener = listener;
	}

	public final void setTopImage(Image image) {
		this.topImage = image;
	}

	public final void setSelectedLeftImage(Image image) {
		this.iconLeft = image;
	}

	public final void setSelectedImage(Image image) {
		this.selectedImage = image;
	}

	public final void setBackLeftImage(Image image) {
		this.trackImage = image;
	}

	/**
	 * Adds a tab with its page at the given position; a flagged tab blinks until it is selected.
	 */
	public final void insertItemWithFlag(int index, String label, Image icon, ScrollList page, boolean flag) {
		MenuTab item = new MenuTab(this, label, icon, page, false);
		this.items.insertElementAt(item, index);
		if (flag) {
			this.marked.addElement(item);
		}
		page.addChild(this);
		// Keeps the selection on the same tab: with tab 2 selected, inserting at 1 moves
		// selectedIndex to 3. While nothing is selected it stays -1.
		if (index <= this.selectedIndex) {
			this.selectedIndex++;
		}
		this.markDirty();
	}

	/**
	 * Shows the page of the given tab; the listener hears the new index, then that the page is shown.
	 */
	public final void select(int index) {
		if (index < 0 || index >= this.items.size()) {
			return;
		}
		// The old page is hidden and its tab's text scroll rewound; this also runs when index is
		// already the selected one.
		if (this.selectedIndex >= 0 && this.selectedIndex < this.items.size()) {
			MenuTab old = (MenuTab) this.items.elementAt(this.selectedIndex);
			old.scrollOffset = 0;
			old.getAction().onHide();
		}
		this.selectedIndex = index;
		MenuTab item = (MenuTab) this.items.elementAt(index);
		// Clearing the blink phase and dropping the tab from marked stops its blinking for good;
		// refreshTicks = 0 cancels a pending scroll repaint.
		item.selected = false;
		this.marked.removeElement(item);
		this.refreshTicks = 0;
		// onTabSelected is heard before the tabs and pages are invalidated, onTabShown after.
		if (this.listener != null) {
			this.listener.onTabSelected(index);
		}
		this.markDirty();
		if (this.listener != null) {
			this.listener.onTabShown(index);
		}
	}

	public final int getSelectedIndex() {
		return this.selectedIndex;
	}

	/**
	 * Removes a tab and its page; the selection stays on the same tab or moves to the previous one.
	 */
	public final void removeItem(int index) {
		if (index < 0 || index >= this.items.size()) {
			return;
		}
		// Dropped from marked first, while the index still names it.
		this.marked.removeElement(this.items.elementAt(index));
		this.items.removeElementAt(index);
		// Decrements when a tab before the selection goes, or when the selected last tab goes:
		// with three tabs and tab 2 selected, removing 2 leaves 1; removing the only tab leaves
		// -1. Removing a selected tab that is not last keeps the index, which then names the tab
		// that followed.
		if (index < this.selectedIndex || this.selectedIndex >= this.items.size()) {
			this.selectedIndex--;
		}
		this.markDirty();
	}

	private UiComponent getPage() {
		return this.selectedIndex < 0 ? null : ((MenuTab) this.items.elementAt(this.selectedIndex)).getAction();
	}

	private int getHeaderHeight() {
		return this.topImage != null ? this.topImage.getHeight() : TextRenderer.getFontHeight(getFont()) + 4;
	}

	private int getTabHeight() {
		return this.iconLeft != null ? this.iconLeft.getHeight() : TextRenderer.getFontHeight(getFont()) + 4;
	}

	private int getPageTop() {
		// labelHeight is updated by handleTouch, so the page top shifts when the label gains or
		// loses content.
		return this.getHeaderHeight() + this.getTabHeight() + this.labelHeight;
	}

	public final boolean acceptsKey(int keyCode) {
		UiComponent page = this.getPage();
		if (!this.enabled || page == null) {
			return false;
		}
		// If the page uses the key, only the page needs repainting.
		if (page.acceptsKey(keyCode)) {
			this.pageDirty = true;
			return true;
		}
		int action = 0;
		// getGameAction throws for a key code with no game action; action then stays 0, which
		// matches neither LEFT nor RIGHT.
		try {
			action = this.getGameAction(keyCode);
		} catch (Exception e) {
		}
		// No wrap-around: LEFT on the first tab or RIGHT on the last returns false, leaving the
		// key to the caller.
		if (action == Canvas.LEFT && this.selectedIndex > 0) {
			this.select(this.selectedIndex - 1);
			return true;
		}
		if (action == Canvas.RIGHT && this.selectedIndex < this.items.size() - 1) {
			this.select(this.selectedIndex + 1);
			return true;
		}
		return false;
	}

	public final int getContentWidth() {
		return this.getPreferredWidth();
	}

	public final int getContentHeight() {
		return this.getFixedHeight();
	}

	public final int getPreferredWidth(UiComponent child) {
		return this.getPreferredWidth();
	}

	public final int getPreferredHeight(UiComponent child) {
		// Each page is given what is left of the fixed height below getPageTop.
		return this.getFixedHeight() - this.getPageTop();
	}

	public final void markDirty() {
		this.dirty = true;
		this.pageDirty = true;
		// Tab widths are measured again and every page, not only the shown one, is marked dirty.
		for (int i = 0; i < this.items.size(); i++) {
			((MenuTab) this.items.elementAt(i)).invalidateWidth();
			((MenuTab) this.items.elementAt(i)).getAction().markDirty();
		}
	}

	public final void onFocusLost() {
		this.dirty = true;
		this.pageDirty = true;
		if (this.getPage() != null) {
			this.getPage().onFocusLost();
		}
	}

	/**
	 * Render tick: runs the blink and scroll countdowns and adds what changed to the repaint area.
	 */
	public final boolean handleTouch(Rect area, int x, int y) {
		// The label counts only while it has content, and ItemLabel.layoutMode is added to its
		// content height; a change moves the page top, hence markDirty.
		int label = this.contentLabel.getContent().size() > 0 ? this.contentLabel.getContentHeight() + ItemLabel.layoutMode : 0;
		if (label != this.labelHeight) {
			this.labelHeight = label;
			this.markDirty();
		}
		if (this.pendingRefresh) {
			this.pendingRefresh = false;
			// Example: with sceneTicks 1 this tick brings it to 0, flips every marked tab's phase
			// and sets dirty for a full repaint; the countdown is not restarted here.
			if (this.sceneTicks > 0 && --this.sceneTicks == 0) {
				for (int i = 0; i < this.marked.size(); i++) {
					MenuTab item = (MenuTab) this.marked.elementAt(i);
					item.selected = !item.selected;
				}
				this.dirty = true;
			}
			// When the scroll countdown ends and no full repaint is due, only the tab row from
			// expandedX to the right edge joins the area, and the page is flagged too.
			if (this.refreshTicks > 0 && --this.refreshTicks == 0 && !this.dirty) {
				area.union(x + this.expandedX, y + this.getHeaderHeight(), this.getPreferredWidth() - this.expandedX, this.getTabHeight());
				this.pageDirty = true;
			}
			this.pendingRefresh |= this.sceneTicks > 0 || this.refreshTicks > 0;
		}
		// Areas are offset by x and y; a full repaint covers the preferred width and fixed height.
		if (this.dirty) {
			area.union(x, y, this.getPreferredWidth(), this.getFixedHeight());
			this.pageDirty = true;
		}
		UiComponent page = this.getPage();
		if (page != null) {
			// The page is ticked with its origin moved down to the page top, and its answer is
			// added to pageDirty, which is returned.
			this.pageDirty |= page.handleTouch(area, x, y + this.getPageTop());
		}
		return this.pageDirty;
	}

	public final void paint(Graphics g) {
		int width = this.getPreferredWidth();
		int headerHeight = this.getHeaderHeight();
		int tabHeight = this.getTabHeight();
		// Header and tab row are cleared on every paint, whatever the dirty flags.
		g.setColor(16777215);
		g.fillRect(0, 0, width, headerHeight + tabHeight);
		if (this.topImage != null) {
			// Anchor 20 is TOP | LEFT; the image repeats until the width is covered.
			for (int x = 0; x < width; x += this.topImage.getWidth()) {
				g.drawImage(this.topImage, x, 0, 20);
			}
		}
		int textX = 4;
		if (this.topLeftImage != null) {
			g.drawImage(this.topLeftImage, 0, 0, 20);
			// Transform 2 mirrors the image, so the same corner closes the right end; the title
			// then starts after its width.
			g.drawRegion(this.topLeftImage, 0, 0, this.topLeftImage.getWidth(), this.topLeftImage.getHeight(), 2, width - this.topLeftImage.getWidth(), 0, 20);
			textX = this.topLeftImage.getWidth();
		}
		if (this.logoImage != null) {
			// Subtraction binds tighter than the shift, so this centres vertically: header 20 and
			// logo 12 give y 4.
			g.drawImage(this.logoImage, textX, headerHeight - this.logoImage.getHeight() >> 1, 20);
			textX += this.logoImage.getWidth() + 4;
		}
		// Icons are placed from the right with a 4 pixel margin, the badge 2 pixels left of
		// itemIcon; the title is ellipsized to the space between.
		int right = width - 4;
		if (this.itemIcon != null) {
			right -= this.itemIcon.getWidth();
			g.drawImage(this.itemIcon, right, headerHeight - this.itemIcon.getHeight() >> 1, 20);
		}
		if (this.badgeImage != null) {
			right -= this.badgeImage.getWidth() + 2;
			g.drawImage(this.badgeImage, right, headerHeight - this.badgeImage.getHeight() >> 1, 20);
		}
		g.setColor(0);
		TextRenderer.drawText(this.title, TextRenderer.ELLIPSIS, g, textX, headerHeight - TextRenderer.getFontHeight(getFont()) >> 1, right - textX - 2, getFont());
		this.paintTabs(g, width, headerHeight);
		if (this.labelHeight > 0) {
			g.setColor(16777215);
			g.fillRect(0, headerHeight + tabHeight, width, this.labelHeight);
			// The origin moves below the tabs for the label, and finally restores it even if
			// painting throws.
			g.translate(0, headerHeight + tabHeight);
			try {
				this.contentLabel.paint(g);
			} finally {
				g.translate(0, -headerHeight - tabHeight);
			}
		}
		// Header, tabs and label are drawn by now, so dirty is cleared before the page.
		this.dirty = false;
		UiComponent page = this.getPage();
		// The page area is cleared to getPreferredHeight and painted translated to the page top
		// only when pageDirty is set.
		if (page != null && this.pageDirty) {
			this.pageDirty = false;
			int top = this.getPageTop();
			g.setColor(16777215);
			g.fillRect(0, top, width, this.getPreferredHeight(page));
			g.translate(0, top);
			try {
				page.paint(g);
			} finally {
				g.translate(0, -top);
			}
		}
	}

	/**
	 * Draws the tabs from firstVisible on, scrolled so that the selected one fits, with an arrow on
	 * each side that has hidden tabs (the blink arrow while a hidden tab there is flagged).
	 */
	private void paintTabs(Graphics g, int width, int y) {
		int arrowWidth = this.arrowImage != null ? this.arrowImage.getWidth() : 0;
		int area = width - 2 * arrowWidth;
		// A selection left of the window pulls it back; with no selection firstVisible becomes -1,
		// which the drawing loop treats as 0.
		if (this.selectedIndex < this.firstVisible) {
			this.firstVisible = this.selectedIndex;
		}
		// Example: room 100, tabs 40 wide, tab 2 selected: tabs 0 to 2 need 120, so firstVisible
		// moves to 1, where tabs 1 and 2 need 80 and fit.
		while (this.firstVisible < this.selectedIndex && this.widthOf(this.firstVisible, this.selectedIndex) > area) {
			this.firstVisible++;
		}
		int x = arrowWidth;
		int last = this.firstVisible - 1;
		for (int i = Math.max(this.firstVisible, 0); i < this.items.size(); i++) {
			MenuTab item = (MenuTab) this.items.elementAt(i);
			int w = item.measureWidth(i == this.selectedIndex);
			// Stops at the first tab that would cross into the right arrow, except the first
			// visible one, which is drawn clipped; last records the rightmost drawn tab for the
			// right arrow.
			if (x + w > arrowWidth + area && i != this.firstVisible) {
				break;
			}
			item.drawItem(g, x, y, Math.min(w, arrowWidth + area - x), i == this.selectedIndex);
			x += w;
			last = i;
		}
		if (this.arrowImage != null) {
			if (this.firstVisible > 0) {
				Image arrow = this.hasMarked(0, this.firstVisible) ? this.arrowBlinkImage : this.arrowImage;
				// The left arrow is the same image mirrored by transform 2, drawn at x 0.
				g.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), 2, 0, y, 20);
			}
			if (last < this.items.size() - 1) {
				Image arrow = this.hasMarked(last + 1, this.items.size()) ? this.arrowBlinkImage : this.arrowImage;
				g.drawImage(arrow, width - arrowWidth, y, 20);
			}
		}
	}

	private int widthOf(int from, int to) {
		int w = 0;
		// Both ends inclusive, each width measured as that tab is drawn, selected or not.
		for (int i = from; i <= to; i++) {
			w += ((MenuTab) this.items.elementAt(i)).measureWidth(i == this.selectedIndex);
		}
		return w;
	}

	private boolean hasMarked(int from, int to) {
		// Half-open range; true only for a marked tab currently in its blink phase.
		for (int i = from; i < to; i++) {
			MenuTab item = (MenuTab) this.items.elementAt(i);
			if (this.marked.contains(item) && item.selected) {
				return true;
			}
		}
		return false;
	}

	public final boolean handlePointer(int x, int y, byte kind) {
		int top = this.getPageTop();
		if (y >= top) {
			UiComponent page = this.getPage();
			// A ScrollList page gets the page top as its y origin and no extra width before taking
			// the event; the event keeps its unshifted y.
			if (page instanceof ScrollList) {
				((ScrollList) page).extraWidth = 0;
				((ScrollList) page).originY = top;
			}
			return page != null && page.handlePointer(x, y, kind);
		}
		// Above the page only kind 0 is handled, and nothing in the header band; the label strip
		// counts as tab row.
		if (kind != 0 || y < this.getHeaderHeight()) {
			return false;
		}
		int left = this.arrowImage != null ? this.arrowImage.getWidth() : 0;
		// Adds tab widths starting at the left arrow's edge; the first tab whose right edge passes
		// x is selected, so a point on the left arrow picks firstVisible, and x past all tabs
		// returns false.
		for (int i = this.firstVisible; i < this.items.size(); i++) {
			left += ((MenuTab) this.items.elementAt(i)).measureWidth(i == this.selectedIndex);
			if (x < left) {
				this.select(i);
				return true;
			}
		}
		return false;
	}

	public final void onHide() {
		if (this.getPage() != null) {
			this.getPage().onHide();
		}
	}

	/**
	 * Package accessors for the padding, font, selected background image and the blink and scroll
	 * counters that handleTouch runs down.
	 */
	static int getPadding(HorizontalMenu menu) {
		return menu.padding;
	}

	static Integer getFont() {
		return TextRenderer.FONT_SMALL;
	}

	static Image getBackground(HorizontalMenu menu) {
		return menu.selectedImage;
	}

	static Vector getMarked(HorizontalMenu menu) {
		return menu.marked;
	}

	static int getSceneTicks(HorizontalMenu menu) {
		return menu.sceneTicks;
	}

	static void resetSceneTicks(HorizontalMenu menu, int ticks) {
		menu.sceneTicks = ticks;
	}

	static void setPendingRefresh(HorizontalMenu menu, boolean pending) {
		menu.pendingRefresh = pending;
	}

	static int getRefreshTicks(HorizontalMenu menu) {
		return menu.refreshTicks;
	}

	static void setRefreshTicks(HorizontalMenu menu, int ticks) {
		menu.refreshTicks = ticks;
	}

	/**
	 * x within the widget from which the tab row is repainted when refreshTicks runs out.
	 */
	static void setExpandedX(HorizontalMenu menu, int x) {
		menu.expandedX = x;
	}
}
