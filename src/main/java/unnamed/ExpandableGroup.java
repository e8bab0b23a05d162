package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Logical grouping: header + collapsible content
public final class ExpandableGroup extends Widget {
    private String headerText = null;
	private Vector children = new Vector();
	private Slot expandedIcon,collapsedIcon;
	private ChatView header;
	private boolean isExpanded = true;
	/**
	 * Selection index into children. -1 selects the header, and also means "nothing" when the
	 * group has no header.
	 */
	private int selectedIndex = -1; // -1 means header is selected
	private int scrollOffset = 0;
	private int cachedHeight = -1;
	private int checkedCount = 0;
	private int totalCount = 0;
	private boolean showCount = true;
	private GroupListener listener;
	
	public ExpandableGroup(String headerText, Slot expIcon, Slot colIcon, boolean createHeaderItem, GroupListener listener) {
		this.headerText = headerText; 
		if (createHeaderItem) {
			this.expandedIcon = expIcon;//need only to create it when createHeaderItem is true
			this.collapsedIcon = colIcon;
			if (isExpanded) {
				this.header = new ListRow(expandedIcon, false, 1);
			} else {
			this.header = new ListRow(collapsedIcon, false, 1);
			}
			if (showCount) {
				this.header.getItems().addElement(headerText + " (" + checkedCount + "/" + totalCount + ")");
			} else {
				this.header.getItems().addElement(headerText);
			}
			header.addChild(this);
		} 
		this.listener = listener;
	}
	
	public void reset() {
		setFocused(false);
		selectedIndex = -1;
		cachedHeight = -1;
	}
	public void setExpanded(boolean expand) {
		this.isExpanded = expand;
		if (header != null) { // in case the header was created
			header.setFrame(isExpanded ? expandedIcon : collapsedIcon);
		}
        cachedHeight = -1;
	}
	public void setFocused(boolean focus) {
		this.focused = focus;
		// With no header, -1 touches no item, so only the group's own flag changes.
		if (selectedIndex==-1 && header != null) { // check for null in case this group was created without header
			header.setFocused(focus);
		} else if (selectedIndex >= 0) {
			((ChatView)children.elementAt(selectedIndex)).setFocused(focus);
		}
	}
	public ChatView getItem(int index) {
		if (index == -1) {
			return header;
		}
		return (ChatView)children.elementAt(index);
	}
	/* Returns the visible child items,
	 * or null if there are none.
	 */
	 public Vector getActiveItems() {
		 Vector items = new Vector();
		 ChatView item;
		 int childCount = children.size();
		 for (int i=0;i < childCount;i++) {
			 item = (ChatView)children.elementAt(i);
			 if (item != null && item.isVisible()) {
				 items.addElement(item);
			 }
		 }
		 /* If no items have been added, use null
		  * instead of an empty vector: */
		 if (items.size() == 0) items = null;
		 return items;
	 }
	public void selectLast() {
		if (-1 < selectedIndex && selectedIndex < children.size()) {
			((ChatView)children.elementAt(selectedIndex)).setFocused(false);
		}
		// When collapsed, only the header position can be selected.
		selectedIndex = isExpanded ? findLastSelectable() : -1;
	    setFocused(true);
	    cachedHeight = -1;
	}
	public void selectFirst() {
		if (-1 < selectedIndex && selectedIndex < children.size()) {
			((ChatView)children.elementAt(selectedIndex)).setFocused(false);
		}
		/* Select the header if there is one, else the first selectable child: */
		selectedIndex = header == null ? findFirstSelectable() : -1;
	    setFocused(true);
	    cachedHeight = -1;
	}
	public int getFirstHeight() {
		if (header != null) {
			return header.getContentHeight();
		} else if (findFirstSelectable() > -1) {
			return ((ChatView)children.elementAt(findFirstSelectable())).getContentHeight();
		}
		return 0;
	}
	public int getLastHeight() {
		if (children.size() == 0) {
			if (header != null) {
				return header.getContentHeight();
			} else {
				return 0;
			}
		} else {
			return ((ChatView)children.lastElement()).getContentHeight();
		}
	}
	public void setScrollOffset(int offset) {
		scrollOffset = offset;
	}
	public int removeItem(ChatView item) {
		int index;
	    if ((index = children.indexOf(item)) > -1) {
	          removeItemAt(index);
	    }
	    cachedHeight = -1 ;
	    return index;
	  }
	public void removeItemAt(int index) {
		if (index < 0 || index >= children.size()) {
			return;
        }
        children.removeElementAt(index);
        /* Update selectedIndex and focus: */
        if (selectedIndex >= index) {
        	if (!selectPrevious()) {
        		if (selectedIndex >= children.size()) {
        		    selectedIndex = -1;
        	    }
        	}
        }
        cachedHeight = -1;
	}
	/* Inserts a single item at the given index, moving up
	 * the items at that index and all that follow.
	 * If the index is greater than the last, it's equivalent
	 * to appendItem(item). */
	public void insertItem(int index, ChatView item) {
		if (index >= children.size()) {
			children.addElement(item);
		} else {
			children.insertElementAt(item, index);
			// An insert at or before the focused item moves that item down by one, so the
			// selection is moved forward to follow it.
			if (focused && selectedIndex >= index) {
				selectNext();
			}
		}
        item.addChild(this);
        cachedHeight = -1;
	}
	/* Moves the item from the first index to the second
	 * index and shifts all intervening items up or down. */
	public void moveItem(int index1, int index2) {
		if (index2 == index1) {
			return;
		}
		ChatView item = (ChatView)children.elementAt(index1);
		children.removeElementAt(index1);
		/* If index2 is greater than the last index,
		 * append the item. */
		if (index2 >= children.size()) {
			children.addElement(item);
			index2 = children.size() - 1;
		} else {
			children.insertElementAt(item, index2);
		}
		/* Update selectedIndex and focus: */
		if (focused) {
			// When the moved item is the selected one, the index follows it directly. When it
			// crosses over the selection, the selection is shifted by one selectable step.
			if (selectedIndex == index1) { // the selected item was moved
				selectedIndex = index2;
			} else if (index1 < selectedIndex && selectedIndex <= index2) {
			    selectPrevious();
			} else if (index2 <= selectedIndex && selectedIndex < index1) {
				selectNext();
			}
		}
	}
	public boolean isExpanded() {
		return isExpanded;
	}
	public int getRowCount() {
		return isExpanded ? children.size() : 1; 
	}
	public void clear() {
		children.removeAllElements();
		selectedIndex = -1;
		cachedHeight = -1;
	}
	public void appendItem(ChatView item) {
		item.addChild(this);
		children.addElement(item);
		cachedHeight = -1;
	}
	public int getPreferredWidth(UiComponent child) {
		if (child == header) {
			/* The header should be as wide
			 * as the whole group. */
			return getPreferredWidth();
		} else { // return indented width
			/* Subtract the width of the expand/collapse icon too. */
			return expandedIcon != null ? 
					getPreferredWidth() - (SpriteSheets.getFrameWidth(expandedIcon.kind) + 2) :
						getPreferredWidth() - 2;
		}
	}
	public int getPreferredHeight(UiComponent child) {
		return child.getContentHeight();
	}
	public int getContentWidth() {
		return getPreferredWidth();
	}
	/**
	 * Cached total height; -1 means stale. Any change to children, expansion or selection must
	 * reset it to -1, because focus can change an item's height.
	 */
	public int getContentHeight() {
		if (cachedHeight >= 0) return cachedHeight;
		/* If no items, still return space used by header: */
		int height = 0;
		if (header != null) {
			// Focus is set before measuring, so the header's height matches how it will be
			// painted.
			header.setFocused(focused && selectedIndex == -1);
			height += header.getContentHeight();
		}
		/* Then items, if the group is expanded: */
		if (isExpanded) {
			int childCount = children.size();
			for (int i=0;i < childCount;i++) {
				ChatView item = (ChatView)children.elementAt(i);
				// Only children whose isSelected() is true take vertical space. The others are
				// skipped here, in paint and in hit testing alike, so the three always agree.
				if (item.isSelected()) {
					item.setFocused(focused && selectedIndex == i);
					height += item.getContentHeight();
				} // else it takes no space
			}
		}
		cachedHeight = height;
		return cachedHeight;
	}
	public void paint(Graphics g) {
		int y = 0;
		int cutTop = getFixedHeight();
		/* Indent the items if 
		 * an expand/collapse icon is set. */
		int indent = expandedIcon != null ? SpriteSheets.getFrameWidth(expandedIcon.kind) >> 1 : 0;
		if (header != null) {
			/* Set the focus before getting the header height, because the latter
			 * may change according to the focus. */
			header.setFocused(focused && selectedIndex == -1);
			int hh = header.getContentHeight();
			if (scrollOffset <= 0) {
				header.paint(g);
			} else if (scrollOffset < hh) {
				// The header is shifted up by the scroll amount and painted only while part of it
				// is still visible (scrollOffset < hh).
				g.translate(0, -scrollOffset);
				try {
					header.paint(g);
				} finally {
					g.translate(0, scrollOffset);
				}
			}
			y += hh;
		}
		if (!isExpanded) return;
		// Children are shifted right by half the icon frame width; the finally block undoes the
		// shift even if a child's paint throws.
		g.translate(indent, 0);
		try {
			int childCount = children.size();
			/* Paint subItems*/
			for (int i=0;i < childCount; i++) {
				ChatView item = (ChatView)children.elementAt(i);
				if (item.isSelected()) { // if not, it's not supposed to occupy any printable space
					/* Set focus before getting the height, because it
					 * affects it. */
					item.setFocused(focused && selectedIndex == i);
					int y0 = item.getContentHeight();
					// A child is painted when its band [y, y+y0) reaches past scrollOffset. For
					// example, with y=40, y0=20 and scrollOffset=50, the band 40..60 is still
					// partly visible.
					if (scrollOffset <= y || scrollOffset < y + y0) {
						g.translate(0, y - scrollOffset);
						try {
							item.paint(g);
						} finally {
							g.translate(0, -(y - scrollOffset));
						}
					}
					// Painting stops once y has passed scrollOffset by at least cutTop (the fixed
					// height), because later rows fall below the visible area.
					if (scrollOffset <= y - cutTop) {
						return;
					}
					y += y0;
				}
			}
		} finally {
			g.translate(-indent, 0);
		}
	}
	public boolean acceptsKey(int keyCode) {
		if (!enabled) {
			return false;
		}
		int action = getGameAction(keyCode);
		boolean consumed = false;
		switch (action) {
			case Canvas.UP :
				// Focus changes the heights of the row it leaves and the row (or header) it
				// reaches, so the cache is dropped.
				cachedHeight = -1;
				consumed = selectPrevious();
				if (listener != null) {
					listener.onMovedUp(headerText, selectedIndex);
				}
				break;
			case Canvas.DOWN :
				cachedHeight = -1;
				consumed = selectNext();
				if (listener != null) {
					listener.onMovedDown(headerText, selectedIndex);
				}
				break;
			case Canvas.FIRE :
				// FIRE on the header toggles expansion. On a child it is passed to the listener
				// and reported as not consumed.
				if (selectedIndex == -1) { // if header is selected, toggle expand/collapse
				   setExpanded(!isExpanded);
				   consumed = true;
				   if (header != null) {
					   header.setFocused(true);
				   }
				   if (listener != null) {
                      listener.onExpandToggled(this);
				   }
				} else if (listener != null) { // if a child is selected, notify listener
				   listener.onChildSelected((ChatView)children.elementAt(selectedIndex));
				}
				break;
		} 
		return consumed;
	}
	private boolean selectPrevious() {
		int childIndex;
		// Searches backward for a selectable child. If none is found, the selection falls back to
		// the header. False only when there is no header.
		for (int i = selectedIndex-1; i >= 0; i--) {
			ChatView item = (ChatView)children.elementAt(i);
			if (item.isSelected()) {
				childIndex = i;
				/* Disable indicator of the item that was selected previously: */
				if (selectedIndex >= 0 && selectedIndex < children.size()) {
				    ((ChatView)children.elementAt(selectedIndex)).setFocused(false);
				}
				selectedIndex = childIndex;
				item.setFocused(true); 
				return true;
			}
		}
		if (header != null) {
			/* Disable indicator of the item that was selected previously: */
			if (selectedIndex >= 0 && selectedIndex < children.size()) {
			    ((ChatView)children.elementAt(selectedIndex)).setFocused(false);
			}
			selectedIndex = -1; // selects header
		    header.setFocused(true);
		    return true;
		} else {
			return false;
		}
	}
	private boolean selectNext() {
		// try to select child
		int childIndex;
		int count = children.size();
		// Searches forward only. From -1 the search starts at child 0. False leaves the selection
		// unchanged.
		for (int i=selectedIndex + 1; i < count; i++) {
			ChatView item = (ChatView)children.elementAt(i);
			if (item.isSelected()) {
				childIndex = i;
				
				/* Disable indicator of the item that was selected previously: */
				if (selectedIndex >= 0) {
				    ((ChatView)children.elementAt(selectedIndex)).setFocused(false);
				} else if (header != null) {
					header.setFocused(false);
				}
				selectedIndex = childIndex;
				/* Enable indicator for this item: */
				item.setFocused(true);
				return true;
			}
		}
		return false;
	}
	private int findFirstSelectable() {
		ChatView item;
		int childCount = children.size();
		for (int i=0;i < childCount;i++) {
			item = (ChatView)children.elementAt(i);
			if (item.isSelected()) {
				return i;
			}
		}
		return -1;
	}
	/* Traverses all child items from last to first
	 * and returns the index of the first item having
	 * the "selected" flag enabled. Returns the index
	 * of the last item, if no previous one has the 
	 * "selected" flag enabled. */
	private int findLastSelectable() {
		int childCount = children.size();
		int lastSelectable = childCount - 1;
		ChatView item;
		for (int i=lastSelectable;i >= 0;i--) {
			item = (ChatView)children.elementAt(i);
			if (item.isSelected()) {
				return i;
			}
		}
		return lastSelectable;
	}
	public void markDirty() {
	}
	public void onHide() {
	}
	public void setShowCount(boolean show) {
		this.showCount = show;
		if (header != null) {
			header.getItems().removeAllElements();
			if (showCount) {
				header.getItems().addElement(headerText + " (" + checkedCount + "/" + totalCount + ")");
			} else {
				header.getItems().addElement(headerText);
			}
		}
	}
	public int getOffsetBeforeSelected() {
		int offset = 0;
		int childCount = children.size();
		if (childCount == 0) return 0;
		int firstSelectable = findFirstSelectable();
		// The offset stays 0 until the selection is beyond the first selectable child. Otherwise,
		// the header height is added.
		if (isExpanded && selectedIndex > firstSelectable) {
			/* Add height of header, if it exists: */
			offset += header != null ? header.getContentHeight() : 0;
			/* Add heights of the visible subItems from the
			 * selected one down to the first, leaving out
			 * the first two visible ones found.
			 */
			if (selectedIndex > findNextSelectable(firstSelectable)) { // if beyond the second selectable item
			   // The two nearest visible rows at or above the selection are left out of the
			   // offset, so they stay on screen. For example, if selectable rows 0..4 are 10 px
			   // each and row 4 is selected, rows 4 and 3 are kept, and the offset is header + 30.
			   int keepForViewing = 2;
               for (int i=selectedIndex;i >= 0;i--) {
            	   ChatView item = (ChatView)children.elementAt(i);
            	   if (item.isSelected()) {
                       if (keepForViewing == 0) {
                           offset += item.getContentHeight();
                       } else {
              	           keepForViewing--;
                       }
            	   } 
               }
			}
		}
		return offset;
	}
	public int getOffsetThroughSelected() {
		int childCount = children.size();
		if (childCount == 0) return 0;
		int offset = header != null ? header.getContentHeight() : 0;
		if (isExpanded) {
			/* Add heights of the visible subItems from the first
			 * one through the next selectable after the selected.
			 */
			int nextSelectable = findNextSelectable(selectedIndex);
		    for (int i=0;i <= nextSelectable;i++) {
				ChatView item = (ChatView)children.elementAt(i);
				if (item.isSelected()) {
					offset += item.getContentHeight();
		    	}
		    }
		}
		return offset;
	}
	/* Returns the index of the next selectable subItem after
	 * the given index (or the given index if there is none). */
	private int findNextSelectable(int index) {
		// Returns the given index itself when no later child is selectable.
		int nextSelectable = index;
		int childCount = children.size();
		for (int i=index + 1;i < childCount;i++) {
			if (((ChatView)children.elementAt(i)).isSelected()) {
				nextSelectable = i;
				break;
			}
		}
		return nextSelectable;
	}
	public boolean isFirstSelected() {
		return selectedIndex == -1;
	}
	public boolean isLastSelected() {
		if (isExpanded) {
			return selectedIndex == findLastSelectable();
		} else {
			/* When collapsed, only the header can be selected: */
			return selectedIndex == -1;
		}
	}
	public void setSelectedCount(int count) {
		if (header != null) {
			this.checkedCount = count;
			header.getItems().removeAllElements(); // there is just one item
			if (showCount) {
				CharPair oneRow = new CharPair(headerText, " (" + checkedCount + "/" + totalCount + ")");
				header.getItems().addElement(oneRow);
			} else {
				header.getItems().addElement(headerText);
			}
		}
	}
	public void setTotalCount(int count, boolean includeChecked) {
		if (header != null) {
			this.totalCount = count;
			header.getItems().removeAllElements(); // there is just one item
			if (showCount) {
				CharPair oneRow = new CharPair(headerText,
						" (" + (includeChecked ? checkedCount + "/" : "") + totalCount + ")");
				header.getItems().addElement(oneRow);
			} else {
				header.getItems().addElement(headerText);
			}
		}
	}
	public int getSelectedIndex() {
		return selectedIndex;
	}
	public boolean handlePointer(int x, int y, byte eventType) {
		if (!enabled) return false;
		// The bounds are inclusive, so a press exactly on the bottom edge still counts as inside
		// the group.
		if (0 <= x && x <= getPreferredWidth() && 0 <= y && y <= getContentHeight()) {
			int y2 = 0;
			if (this.header != null) {
				int hh = this.header.getContentHeight();
				if (y <= hh) {
					if (this.header.handlePointer(x, y, eventType)
							&& eventType == 0) { // action
						// A second action on the header that is already focused toggles expansion.
						// The first action only moves the selection there.
						if (focused && selectedIndex == -1) { // if header is selected, toggle expand/collapse
							   setExpanded(!isExpanded);
							   if (listener != null) {
				                   listener.onExpandToggled(this);
							   }
						} else { // otherwise select the header
							/* Disable indicator of previously selected item: */
							   setFocused(true);
							   if (selectedIndex >= 0) {
								   ((ChatView)children.elementAt(selectedIndex)).setFocused(false);
							   }
							   // indicate that now the header is selected:
							   if (selectedIndex != -1 && listener != null) {
								   listener.onMovedUp(headerText, -1);
							   }
							   selectedIndex = -1;
							   cachedHeight = -1;
						}
					}
					return true;
				} else {
					y2 += hh;
				}
			}
			if (!isExpanded) {
				// if not pressed on the header, consider event unconsumed:
				return false;
			}
			int n = children.size(); 
			ChatView item;
			for (int i=0;i < n;i++) {
				item = (ChatView)children.elementAt(i);
				if (item.isSelected()) {
					int h = item.getContentHeight();
					if (y2 <= y && y <= (y2 + h)
							&& item.handlePointer(x, y - y2, eventType)) {
						if (eventType == 0) { // action
							if (selectedIndex == i) {
								if (focused && listener != null) {
								   listener.onChildSelected((ChatView)children.elementAt(selectedIndex));
								}
							} else {
								   if (listener != null) {
									   // The listener callback depends on direction: onMovedUp when
									   // moving up, onMovedDown when moving down, the same as the
									   // UP/DOWN keys.
									   if (i < selectedIndex) {
										   listener.onMovedUp(headerText, i);
									   } else {
										   listener.onMovedDown(headerText, i);									   
									   }
								}
								/* Disable indicator of previously selected item: */
								setFocused(false);
								selectedIndex = i;
								setFocused(true);
							}
							cachedHeight = -1;
						}
						return true;
					}
					y2 += h;
				}
			}
			// a press within the group's area is consumed
			return true;
		}
		return false;
	}
	/* Returns true if any child item matches. */
	public boolean search(boolean includeHidden, String text) {
		// Search stops at the first matching child.
		int n = children.size();
		for (int i=0;i < n;i++) {
			if (((ChatView)children.elementAt(i)).confirm(includeHidden, text)) {
				return true;
			}
		}
		return false;
	}
	/* Disables all child items. */
	public void deselectAll() {
		int count = this.children.size();
		for (int i=0;i < count;i++) {
			((ChatView)this.children.elementAt(i)).setEnabled(false);
		}
	}
	public ChatView getChild(int index) {
		return (ChatView)children.elementAt(index);
	}
}
