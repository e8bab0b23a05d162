/*
 * Scrollable list of collapsible groups of chat rows, drawn as one column and driven by key and
 * pointer events. Groups live in a Hashtable keyed by guid. The keys Vector holds their display
 * order, and selectedIndex points into it. Mutators never scroll directly: they set scrollMode and
 * often set scrollOffset to -1, invalidate cachedHeight and set dirty. The next paint or pointer
 * hit test then calls computeScrollOffset to bring the selected row into view, and handleTouch
 * reports the panel area once dirty is set.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ListPanel
	extends Widget implements GroupListener
{
	/**
	 * One-shot scroll direction: computeScrollOffset reads it to decide which edge the selected
	 * row is kept at, then puts it back to SCROLL_AUTO.
	 */
	private int scrollMode = 0;
	private final static int SCROLL_AUTO = 0;
	private final static int SCROLL_UP = -1;
	private final static int SCROLL_DOWN = 1;

	public Slot rangeStart;
	public Slot rangeEnd;

	/**
	 * Maps guid to its ExpandableGroup. keys must hold the same guids in display order, because
	 * paint and selection index keys first and then look up here.
	 */
	private Hashtable items = new Hashtable();
	private Vector keys = new Vector();
	private ScrollBar scrollBar;

	/**
	 * Total content height minus the viewport height, cached by computeContentHeight; -1 marks it
	 * stale.
	 */
	private int cachedHeight = -1;
	/**
	 * Pixel distance from the top of the content to the top of the viewport; -1 asks
	 * computeScrollOffset to recompute it before use.
	 */
	private int scrollOffset = 0;
	/**
	 * Index into keys of the focused group, or -1 when the list has no selection.
	 */
	private int selectedIndex = -1;
	private ResultListener listener = null;
	
	/**
	 * Left by paint as the summed height of the groups it drew, which is where the drawn content
	 * ends; getPreferredHeight reads it.
	 */
	private int yOffset = 0;
	private boolean dirty = false;
	public boolean showDisabled = true;
	
	private boolean dragging = false;
	/**
	 * Y of the press that may start a drag; -1 means drag events are ignored until the next press.
	 */
	private int startY = -1;
	private int startO = 0;
	
	/**
	 * Stores the two slots that every group created by addItem or insertItem receives.
	 */
	public ListPanel(Slot rangeStart, Slot rangeEnd, boolean showDisabled, boolean alwaysRepaint)
	{
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
		this.scrollBar = new VerticalScrollBar(false);
	}
	/**
	 * selectedIndex must name an existing group.
	 */
	public final void selectCurrent()
	{
		ExpandableGroup current = (ExpandableGroup) items.get((String) keys.elementAt(selectedIndex));
		if (current != null)
			current.selectFirst();
	}
	public final void removeRowAt(String group, int index)
	{
		ExpandableGroup item = (ExpandableGroup) items.get(group);
		if (item != null)
			item.removeItemAt(index);
		
		// The view is rescrolled upward only when the group is expanded and sits at or above the
		// selected one. Example: keys [a, b, c], selected 2, a row removed from expanded b: 2 >=
		// 1, so the next paint rescrolls.
		if (item != null && selectedIndex >= keys.indexOf(group) && item.isExpanded())
		{
			scrollMode = SCROLL_UP;
			scrollOffset = -1;
		}
		cachedHeight = -1;
		dirty = true;
	}
	
	public final void setListener(ResultListener listener)
	{
		this.listener = listener;
	}
	public final void insertItem(String guid, String label, boolean expanded, boolean showDisabled, int index, boolean dropdown)
	{
		ExpandableGroup group = new ExpandableGroup(label, rangeStart, rangeEnd, true, this);
		group.setShowCount(true);		

		int insertAt = 0;
		int size = 0;
		synchronized(keys)
		{
			size = keys.size();
			// Keeps keys sorted by case-insensitive guid, skipping empty keys. insertAt ends one
			// past the last key that sorts before guid, and an empty guid goes to the end.
			// Example: keys [alpha, Gamma] and guid beta: beta > alpha gives 1, beta < gamma
			// leaves it, giving [alpha, beta, Gamma].
			for (int a = 0; a < size; a++)
			{
				String pivotalGuid = (String) keys.elementAt(a);
				if (guid.equals(""))
				{
					insertAt = keys.size();
					break;
				}
				if (guid.toLowerCase().compareTo(pivotalGuid.toLowerCase()) > 0 && !pivotalGuid.equals(""))
				{
					insertAt = a + 1;
					continue;
				}
			}
		}
		
		// A group inserted at or before the selection pushes the selected group down one slot, so
		// the index follows it. With selectedIndex -1 this never fires, because insertAt is at
		// least 0.
		if (insertAt <= selectedIndex)
		{
			selectedIndex++;
			scrollMode = SCROLL_DOWN;
			scrollOffset = -1;
		}
		group.setExpanded(expanded);

		if (insertAt >= keys.size())
		{
			keys.addElement(guid);
		}
		else
		{
			keys.insertElementAt(guid, insertAt);
		}
		
		group.addChild(this);
		items.put(guid, group);
		
		// The first group added becomes the selection, starting at its first row.
		if (keys.size() == 1)
		{
			selectedIndex = 0;
			group.selectFirst();		
		}
		cachedHeight = -1;
		dirty = true;
	}
	/**
	 * Appends without sorting, unlike insertItem, and shows the count according to the panel's
	 * showDisabled field.
	 */
	public final void addItem(String guid, String label, boolean expanded)
	{
		ExpandableGroup group = new ExpandableGroup(label, rangeStart, rangeEnd, expanded, this);
		group.addChild(this);
		group.setShowCount(showDisabled);		

		keys.addElement(guid);
		items.put(guid, group);

		if (keys.size() == 1)
		{
			selectedIndex = 0;
			group.selectFirst();		
		}
		cachedHeight = -1;
		dirty = true;
	}
	public final boolean containsItem(String key)
	{
		return items.containsKey(key);
	}
	/**
	 * key must already name a group, as in insertRow, moveRow, getItemCount, setSelectedCount and
	 * setTotalCount. An unknown key gives a null group and a NullPointerException.
	 */
	public final void appendRow(String key, ChatView row)
	{
		ExpandableGroup item = (ExpandableGroup) items.get(key);
		item.appendItem(row);

		cachedHeight = -1;
		dirty = true;		
	}
	public final void insertRow(int index, String key, ChatView row)
	{
		ExpandableGroup item = (ExpandableGroup) items.get(key);
		item.insertItem(index, row);
		if (selectedIndex == -1)
		{
			selectedIndex = 0;
			item.selectFirst();
		}
		// Rows added to an expanded group at or above the selected one push the selection down, so
		// the view is rescrolled downward.
		if (selectedIndex >= keys.indexOf(key) && item.isExpanded())
		{
    		scrollMode = SCROLL_DOWN;
			scrollOffset = -1;
		}
		cachedHeight = -1;
		dirty = true;		
	}
	public final void moveRow(int index, int lastIndex, String key)
	{
		ExpandableGroup item = (ExpandableGroup) items.get(key);
		item.moveItem(index, lastIndex);
		if (selectedIndex == -1)
		{
			selectedIndex = 0;
			item.selectFirst();
		}
		if (selectedIndex >= keys.indexOf(key) && item.isExpanded())
		{
    		scrollMode = SCROLL_DOWN;
			scrollOffset = -1;
		}
		cachedHeight = -1;
		dirty = true;		
	}
	public final int getItemCount(String key)
	{
		ExpandableGroup item = (ExpandableGroup) items.get(key);
		return item.getRowCount();
	}
	
	public final void clear()
	{
		// Each group's rows are cleared before the groups themselves are dropped.
		Enumeration e = items.elements();		
		while (e.hasMoreElements())
		{
			((ExpandableGroup)e.nextElement()).clear();
		}
		items.clear();
		keys.removeAllElements();
		yOffset = 0;
		// Resets position to the top; the next group added is selected again.
		selectedIndex = -1;
		scrollMode = SCROLL_UP;
		cachedHeight = -1;
		scrollOffset = -1;
		dirty = true;
	}
	/**
	 * Returns the removed row's index as given by the group, or -1 when key names no group.
	 */
	public final int removeRow(String key, ChatView row)
	{
		ExpandableGroup item = (ExpandableGroup) items.get(key);
		int index = -1;
		if (item != null)
			index = item.removeItem(row);
		
		if (item != null && selectedIndex >= keys.indexOf(key) && item.isExpanded())
		{
    		scrollMode = SCROLL_UP;
			scrollOffset = -1;
		}				

		cachedHeight = -1;
		dirty = true;
		return index;
	}
	public final int getPreferredHeight(UiComponent component) 
	{
		if (component == scrollBar)
		{
			return getFixedHeight();
		}
		// After a paint, yOffset - scrollOffset is where drawn content ends in the viewport, and
		// the result is the space left below it. Example: fixed height 100, yOffset 60 and
		// scrollOffset 0 give 40. The scroll bar always gets the full height.
		if (scrollOffset < yOffset)
		{
			return getFixedHeight() - yOffset + scrollOffset;
		}
		return getFixedHeight();
	}
	public final int getPreferredWidth(UiComponent component)
	{
		return getPreferredWidth();
	}
	public final int getContentWidth()
	{
		return getPreferredWidth();
	}
	public final int getContentHeight()
	{
		return getFixedHeight();
	}
	/**
	 * Recomputes only when a direction is pending or the offset is stale, and always returns a
	 * value of at least 0. selectedIndex must name a group.
	 */
	private int computeScrollOffset()
	{
			if (scrollMode != SCROLL_AUTO || scrollOffset < 0)
			{
				int scrollableHeight = computeContentHeight();
				// Clamping first keeps content removed since the last paint from leaving the view
				// past the end.
				if (scrollOffset > scrollableHeight)
				{
					scrollOffset = scrollableHeight;
				}

			
				ExpandableGroup groupControl = (ExpandableGroup) items.get((String) keys.elementAt(selectedIndex));
				if (scrollMode == SCROLL_UP)
				{ 
					// Target is the top of the selected row in content coordinates: its offset
					// within its group plus the heights of all earlier groups.
					int target = groupControl.getOffsetBeforeSelected();
					
					ExpandableGroup previousGroupControl = null;
					if (selectedIndex > 0)
					{
						for (int a = 0; a < selectedIndex; a++)
						{
							previousGroupControl = (ExpandableGroup) items.get((String) keys.elementAt(a));
							target += previousGroupControl.getContentHeight();
						}
						
						// On a group's first row, it backs up by the previous group's last row (or
						// the whole collapsed group) so that row stays visible above.
						if (groupControl.isFirstSelected())
						{
							if (previousGroupControl.isExpanded())
								target -= previousGroupControl.getLastHeight();
							else
								target -= previousGroupControl.getContentHeight();
						}
					}
					

					// Only scrolls up, never down, and ignores negative targets; a stale offset (-1)
					// takes the target.
					if (target >= 0 && (target < scrollOffset || scrollOffset < 0))
					{
						scrollOffset = target;
					}
				}
				else if (scrollMode == SCROLL_DOWN)
				{
					// Target puts the bottom of the selected row at the bottom of the viewport.
					// Example: viewport 100, earlier groups 40 and 50, and a row ending 30 into
					// its group give 30 - 100 + 90 = 20.
					int target = groupControl.getOffsetThroughSelected() - getFixedHeight();
	
					for (int a = 0; a < selectedIndex; a++)
					{
						target += ((ExpandableGroup)items.get((String) keys.elementAt(a))).getContentHeight();
					}
					// On a group's last row, it also reveals the next group's first row.
					if (selectedIndex < (keys.size() - 1) && groupControl.isLastSelected())
					{
						ExpandableGroup nextGroupControl = (ExpandableGroup) items.get((String) keys.elementAt(selectedIndex + 1));
						target += nextGroupControl.getFirstHeight();
					}
					// Only scrolls down, and never beyond the scrollable height.
					if (scrollOffset < target && target <= scrollableHeight)
					{
						scrollOffset = target;
					}
				}				
			}
			// With the mode back to automatic, later paints keep the offset. With mode AUTO and
			// offset -1, as after onDetach, the clamp below leaves the view at the top.
			scrollMode = SCROLL_AUTO;
			scrollOffset = (scrollOffset >= 0) ? scrollOffset : 0;
		return scrollOffset;
	}
	public final void paint(Graphics g) {
		int width = getPreferredWidth();
		int height = getFixedHeight();

		int entries = items.size();
		if (entries == 0)
			return;
		
		g.setClip(0, 0, width, height);
		
		// yOffset tracks the top of each group in content coordinates; the loop stops once a group
		// would start below the viewport.
		yOffset = 0;
		int scrollOffset = computeScrollOffset();
		for (int a = 0; a < entries && yOffset - scrollOffset < height; a++)
		{
			ExpandableGroup groupControl = (ExpandableGroup) items.get(keys.elementAt(a));
			groupControl.setFocused(selectedIndex == a);
			int contentHeight = groupControl.getContentHeight();
			// A group beginning above the viewport top is drawn at the origin with its own scroll
			// offset, so its upper part is cut off; later groups are translated into place.
			if (yOffset < scrollOffset)
			{
				groupControl.setScrollOffset(scrollOffset - yOffset);
				groupControl.paint(g);
			}
			else
			{
				// item starts inside the visible area
				groupControl.setScrollOffset(0);
				g.translate(0, yOffset - scrollOffset);
				// Translations are undone in finally, so a failing group paint cannot leave the
				// Graphics shifted.
				try
				{
					groupControl.paint(g);
				}
				finally
				{
					g.translate(0, -(yOffset - scrollOffset));
				}
			}

			yOffset += contentHeight;
		}

		// set scrollbar state
		if (scrollBar != null)
		{
			// set the size of the scroll bar
			scrollBar.setLength(height);
			
			// set size of document
			int scrollableHeight = computeContentHeight();
			// The bar's range is the scrollable height, matching the clamp used in
			// computeScrollOffset.
			scrollBar.setMaxScroll(scrollableHeight);
			
			// set visible start of document
			scrollBar.setOffset(scrollOffset);
		
			// paint the scroll bar
			int scrollBarOffset = width - scrollBar.getContentWidth() - 3;
			// The bar is drawn 3 pixels in from the right edge.
			g.translate(scrollBarOffset, 0);
			try	
			{
				scrollBar.paint(g);
			} 
			finally
			{
				g.translate(-scrollBarOffset, 0);
			}
		}
	}

	
	/**
	 * Handles only negative key codes, mapped to game actions. It returns true and sets dirty when
	 * a redraw is needed; returning false clears dirty.
	 */
	public final boolean acceptsKey(int keyCode) {
		if (!enabled)
			return false;
		if (items.size() == 0)
			return false;
		
		ExpandableGroup selected = (ExpandableGroup) items.get((String)keys.elementAt(selectedIndex));
		
		boolean draw = false;
		boolean valid = false;
		boolean invalid = false;
		
		int gameCode = getGameAction(keyCode);
		if (keyCode < 0)
		{
			switch(gameCode)
			{
				case Canvas.UP:
					scrollMode = SCROLL_UP;
					valid = true;
					
					// Leaving a group's first row moves to the previous group's last row. On the
					// list's very first row the key is rejected and nothing redraws.
					if (selectedIndex > 0 && selected.isFirstSelected())
					{
						selected.reset();
						selectedIndex--;
						
						ExpandableGroup newSelected = (ExpandableGroup) items.get((String)keys.elementAt(selectedIndex));
						newSelected.selectLast();
					}
					else if (!selected.isFirstSelected())
					{
						selected.acceptsKey(keyCode);
					}
					else
					{
						invalid = true;
						valid = false;
					}

					cachedHeight = -1;
					
					draw = true;
					break;
				case Canvas.DOWN:
					scrollMode = SCROLL_DOWN;
					valid = true;
					
					// Moves to the next group when the current one is collapsed or on its last
					// row. At the end of the last group nothing moves, but the key still counts as
					// handled.
					if (selectedIndex < (keys.size() - 1) &&
							(!selected.isExpanded() || selected.isLastSelected()))
					{
						selected.reset();
						selectedIndex++;
						
						ExpandableGroup newSelected = (ExpandableGroup) items.get((String)keys.elementAt(selectedIndex));
						newSelected.selectFirst();
					}
					else if (!selected.isLastSelected())
					{
						selected.acceptsKey(keyCode);
					}

					cachedHeight = -1;
					draw = true;
					break;
				case Canvas.FIRE:
					// The group's own handling may expand or collapse it, and the scroll direction
					// follows the resulting state. FIRE is then passed on to the selected row.
					if (selected.acceptsKey(keyCode))
					{
						if (selected.isExpanded())
							scrollMode = SCROLL_DOWN;
						else
							scrollMode = SCROLL_UP;
							
					}
					
					Object selectedOption = getSelectedOption();
					if (selectedOption instanceof ChatView)
					{
						((ChatView) selectedOption).acceptsKey(keyCode);
					}
					
					cachedHeight = -1;
					draw = true;
					break;
				default:
					break;
			}
		}
		// The listener hears only moves made by UP or DOWN.
		if (listener != null && valid)
		{
			String key = (String) keys.elementAt(selectedIndex);
			listener.onComplete();
		}
		if (invalid)
			draw = false;
	
		if (draw)
		{
			dirty = true;
			return true;
		}
		dirty = false;
		return false;		
	}
	public final void activateOption()
	{
		Object selectedOption = getSelectedOption();
		if (selectedOption instanceof ChatView)
		{
			((ChatView) selectedOption).refresh();
		}
	}
	public final Object getSelectedOption()
	{
		if (selectedIndex == -1)
			return null;
		
		ExpandableGroup group = (ExpandableGroup) items.get((String)keys.elementAt(selectedIndex));
		// A group selection index equal to its row count points past the last row, and is reported
		// as Integer -1 instead of a row.
		if (group.getSelectedIndex() == group.getRowCount())
		{
			return new Integer(-1);
		}
		
		return group.getItem(group.getSelectedIndex());		
	}
	public final Vector getSelectedRows()
	{
		if (selectedIndex == -1)
			return null;
		
		ExpandableGroup group = (ExpandableGroup) items.get((String)keys.elementAt(selectedIndex));
		return group.getActiveItems();
	}
	public final boolean handlePointer(int x, int y, byte eventType) {
		if (!enabled)
			return false;
		
		int count = items.size();
		if (count == 0)
			return false;

		int width = getPreferredWidth();
		int height = getFixedHeight();
		
		int yCache = y;
		
		// The pointer zone for the scroll bar starts 4 pixels plus the bar width in from the right
		// edge.
		int scrollBarLeft = width - 4 - (scrollBar == null ? 0 : scrollBar.getContentWidth());
		if (x < 0 || x > width || y < 0 || y > height)
		{
			return false;
		}
		
		// inside scrollbar
		if (x >= scrollBarLeft)
		{
			if (scrollBar != null && scrollBar.handlePointer(x - scrollBarLeft, y, eventType))
			{
				// dragged or released
				if (eventType == 2 || eventType == 1)
				{
					// Scroll bar drags and releases copy its position straight into scrollOffset,
					// bypassing the direction logic in computeScrollOffset.
					scrollOffset = scrollBar.getScrollPosition();
					dirty = true;
				}
			}
		}
		else
		{
			if (scrollBar != null && computeContentHeight() > 0)
			{
				// pressed
				if (eventType == 0)
				{
					startY = yCache;
					dragging = false;
				}
				// dragged
				else if (eventType == 2 && startY != -1)
				{
					// A positive offset means the finger moved up, which scrolls further down. A
					// drag must pass 8 pixels before scrolling starts; each later event moves by
					// the distance since the previous one, clamped between 0 and the scrollable
					// height. Example: press at 100, then a drag to 85 starts dragging without
					// scrolling, and a drag to 80 adds 5.
					int offset = startY - yCache;
					if (dragging)
					{
						int newOffset = scrollOffset + offset;
						if (newOffset < 0)
						{
							newOffset = 0;
						}
						else
						{
							int scrollableHeight = computeContentHeight();
							if (newOffset > scrollableHeight)
							{
								newOffset = scrollableHeight;
							}
						}
						scrollOffset = newOffset;
						dirty = true;
						startY = yCache;
					}
					else if (offset < -8 || offset > 8)
					{
						dragging = true;
						startY = yCache;
					}
					return true;
				}
				// released
				else if (eventType == 1)
				{
					// A release that ends a drag is consumed; a plain tap falls through to the hit
					// test below so the row can react.
					if (dragging)
					{
						startY = -1;
						return true;
					}
				}				
			}
			
			int yStart = 0;
			int cycle = 0;
			
			// The local copy shadows the field; computeScrollOffset has already stored the same
			// value in the field.
			int scrollOffset = computeScrollOffset();
						
			while (yStart - scrollOffset < height && cycle < count)
			{
				ExpandableGroup group = (ExpandableGroup) items.get((String)keys.elementAt(cycle));
				int contentHeight = group.getContentHeight();
				
				// Skips groups lying wholly above the viewport, tests y against the group's
				// visible span, and passes y converted to the group's own coordinates.
				if (
					(!(scrollOffset >= yStart && (yStart + contentHeight) <= scrollOffset)) &&
					y >= (yStart - scrollOffset) && y <= (yStart + contentHeight - scrollOffset) &&
					group.handlePointer(x, y + scrollOffset - yStart, eventType))
				{
					// if it is a touch finger down event, that means the user selected
					// a new option, so synchronize the current selection of the root list 
					// and that of the item that the user selected an option from   						
					if (eventType == 0)
					{
						// A press in a different group resets the old group's selection and
						// scrolls toward the new one.
						if (selectedIndex >= 0 && cycle != selectedIndex)
						{
							ExpandableGroup selected = (ExpandableGroup) items.get((String)keys.elementAt(selectedIndex));
							selected.reset();
							
							if (cycle < selectedIndex)
								scrollMode = SCROLL_UP;
							else
								scrollMode = SCROLL_DOWN;
						}
						selectedIndex = cycle;
						
						if (listener != null)
						{
							String key = (String) keys.elementAt(selectedIndex);
							listener.onComplete();
						}
						cachedHeight = -1;
						dirty = true;
					}
					else if (eventType == 1)
					{
						dirty = true;
					}
					return true;
				}
				
				yStart += contentHeight;				
				cycle++;
			}
		}
		// Any in-bounds pointer event is reported as handled, even when no group took it.
		return true;
	}
	
	/**
	 * Returns false when nothing changed and alwaysRepaint is off. Otherwise it consumes dirty and
	 * grows clip to cover the panel placed at dx, dy.
	 */
	public final boolean handleTouch(Rect clip, int dx, int dy)
	{
		if (!alwaysRepaint && dirty == false)
			return false;
		dirty = false;
		
		clip.union(dx, dy, getPreferredWidth(), getFixedHeight());
		return true;
	}
	private int computeContentHeight()
	{
		// A negative cached value fails this test, so short content is re-summed on every call.
		// Example: viewport 100 and groups of 30 and 40 cache -30 and return 0.
		if (cachedHeight >= 0)
			return cachedHeight;
		
		cachedHeight = -getFixedHeight();
		Enumeration e = items.elements();		
		while (e.hasMoreElements())
		{
			cachedHeight += ((ExpandableGroup) (e.nextElement())).getContentHeight();
		}

		return (cachedHeight > 0) ? cachedHeight :  0;
	}
	public final void setSelectedCount(String group, int count)
	{
		ExpandableGroup groupControl = (ExpandableGroup) items.get(group);
		groupControl.setSelectedCount(count);
	}
	public final void setTotalCount(String group, int count, boolean includeChecked)
	{
		ExpandableGroup groupControl = (ExpandableGroup) items.get(group);
		groupControl.setTotalCount(count, includeChecked);
	}
	public final void search(boolean useForClipping, String text)
	{
		// Stops at the first group whose search reports a match. Groups are visited in Hashtable
		// order, which need not match the display order in keys.
		Enumeration e = items.elements();
		while (e.hasMoreElements())
		{
			ExpandableGroup group = (ExpandableGroup) e.nextElement();
			boolean found = group.search(true, text);
			if (found)
				return;
		}
	}
	public final void deselectAll()
	{
		Enumeration e = items.elements();
		while (e.hasMoreElements())
		{
			ExpandableGroup group = ((ExpandableGroup)e.nextElement());
			group.deselectAll();
		}
	}
	public final void markDirty() {
		// doesn't apply here
	}
	public final void onDetach() {
		// Forces a fresh scroll and height computation on the next paint.
		scrollOffset = -1;
		cachedHeight = -1;
		dirty = true;
	}
	public final void onHide()
	{
		// doesn't apply here
	}
	public final void onChildSelected(ChatView source)
	{
		if (listener != null)
			listener.onResult(source);
	}
	/**
	 * Sets the scroll direction without resetting scrollOffset; the non-auto mode alone makes the
	 * next paint rescroll.
	 */
	public final void onMovedDown(String headerText, int index)
	{
		if (listener != null)
			listener.onComplete();
		scrollMode = SCROLL_DOWN;
		dirty = true;
	}
	public final void onMovedUp(String headerText, int index)
	{
		if (listener != null)
			listener.onComplete();
		scrollMode = SCROLL_UP;
		dirty = true;	
	}
	/**
	 * Only records the scroll direction; it does not set dirty.
	 */
	public final void onExpandToggled(ExpandableGroup child)
	{
		if (child.isExpanded())
			scrollMode = SCROLL_DOWN;
		else
			scrollMode = SCROLL_UP;
	}
	/**
	 * Collects rows from every group, in Hashtable order rather than display order.
	 */
	public final Vector getAllRows()
	{
		Vector v = new Vector();
		Enumeration e = items.elements();
		while (e.hasMoreElements())
		{
			ExpandableGroup group = (ExpandableGroup) e.nextElement();
			int size = group.getRowCount();
			for (int a = 0; a < size; a++)
			{
				v.addElement(group.getChild(a));
			}
		}
		return v;
	}
	/**
	 * Static, so it applies to every ListPanel; handleTouch reads it.
	 */
	public static boolean alwaysRepaint = false;
}
