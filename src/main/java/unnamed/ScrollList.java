/*
 * A scrolling container that stacks child components into rows: entries join the current row until
 * one marked endsRow closes it, and each row is as tall as its tallest entry plus gap. Keys move
 * focus between selectable entries; taps and drags go to the entry under the pointer or scroll the
 * list. The offset scrollY is worked out lazily by updateScroll, with -1 meaning "recompute", and
 * paint, handlePointer and handleTouch each call it and then repeat the same row walk.
 * computeMaxScroll caches the largest offset until invalidateLayout clears it. Mode 2 scrolls by
 * pixels and ignores the selection.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ScrollList extends Widget
{
	/**
	 * A value of 2 makes keys and setScrollPosition move scrollY directly; any other value ties
	 * the offset to the selected entry.
	 */
	private byte mode;
	/**
	 * Pending scroll request: 0 none, 1 up, 2 down. Key and pointer handling set it, and
	 * updateScroll resets it to 0 once a move is worked out.
	 */
	private int scrollDirection = 0;
	private ScrollBar scrollBar;
	/**
	 * -1 marks the cache as stale; computeMaxScroll refills it and refreshes firstFocusable and
	 * lastFocusable in the same pass.
	 */
	private int cachedMaxScroll = -1;
	/**
	 * Raised when the focus moves or an entry is replaced; handleTouch lowers it again, but only
	 * for lists that have a scroll bar.
	 */
	public boolean dirty = false;
	
	/**
	 * Passes the loss of focus to every child and asks for a repaint.
	 */
	public final void onFocusLost()
	{
		needsRepaint = true;
		int count = items.size();
		
		for (int i = 0; i < count; i++)
		{
			ListEntry entry = (ListEntry)items.elementAt(i);
			entry.item.onFocusLost();
		}
	}
	
	/**
	 * Drops the cached maximum; only lists with a scroll bar are also marked dirty.
	 */
	public final void invalidateLayout()
	{
		cachedMaxScroll = -1;
		if (scrollBar != null)
		{
			dirty = true;
		}
	}
	private int reserved = 0;
	private boolean useBuffer = true;
	/**
	 * Running sum of the stored spacing of all entries; together with spacingSum in the layout
	 * walks, it gives the spacing still below an entry.
	 */
	private int totalHeight = 0;
	/**
	 * Offset seen by the last handleTouch call, used to notice that the list moved and must be
	 * redrawn.
	 */
	private int lastScroll = 0;
	/**
	 * Pixel offset of the content; -1 makes the next updateScroll recompute it instead of
	 * returning it.
	 */
	public int scrollY = 0;
	public boolean needsRepaint = true;
	/**
	 * Starts from the constructor argument and is lowered once a layout walk runs past the bottom;
	 * while it is false and there is a scroll bar, entry widths shrink by a further 8 pixels.
	 */
	private boolean fits = true;
	
	public final boolean hasItems()
	{
		if (items != null && items.size() > 0)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * In mode 2 this only returns to the top. Otherwise it focuses the first selectable entry and
	 * unfocuses every later selectable one; with selectable entries 1 and 3, entry 1 gets the
	 * focus and entry 3 loses it. With no selectable entry the selection stays as it was, but the
	 * offset is still recomputed.
	 */
	public final void normalizeSelection()
	{
		if (mode == 2)
		{
			if (scrollY == 0)
			{
				return;
			}
			
			scrollY = 0;
			needsRepaint = true;
			return;
		}
		
		int count = items.size();
		
		if (count == 0)
		{
			return;
		}
			
		boolean found = false;
		
		for (int i = 0; i < count; i++)
		{
			ListEntry entry = (ListEntry)items.elementAt(i);
			
			if (entry.selectable)
			{
				if (!found)
				{
					selected = i;
					entry.item.setFocused(true);
					found = true;
				}
				else
				{
					entry.item.setFocused(false);
				}
			}
		}
		
		// -1 makes updateScroll work the offset out again on the next call instead of returning
		// the old one.
		scrollY = -1;
		needsRepaint = true;
	}
	private boolean scrollWithItems = false;
	/**
	 * Height the shared back buffer was built for; it is static, like the buffer itself.
	 */
	private static int bufferHeight = -1;
	/**
	 * paint draws both images whenever it rebuilds the back buffer, so they must be assigned
	 * before the first paint.
	 */
	public static Image cornerImage;
	public static Image arrowImage;
	private boolean drawFrame = true;
	public boolean showArrows = true;
	/**
	 * When true, markDirty also moves the focus back to the first selectable entry.
	 */
	public boolean radioMode = false;
	public final int getItemCount()
	{
		return items.size();
	}
	
	/**
	 * In mode 2 the end is reached at the largest offset. Otherwise it is the last selectable
	 * entry, so an empty list, or one with no selectable entry after the selection, counts as at
	 * the end.
	 */
	public final boolean isAtEnd()
	{
		if (mode == 2)
		{
			if (scrollY < computeMaxScroll())
			{
				return false;
			}
		}
		else
		{
			int count = items.size();
			
			if (count == 0)
			{
				return true;
			}
			
			count--;
			
			// Scans from the last entry down to just after the selection; with 5 entries and
			// selected 2, only entries 4 and 3 are checked.
			for (int i = count; i > selected; i--)
			{
				ListEntry entry = (ListEntry)items.elementAt(i);
				
				if (entry.selectable)
				{
					return false;
				}
			}
		}
		
		
		return true;
	}
	
	/**
	 * Mirror of normalizeSelection: the scan runs backwards, so the last selectable entry takes
	 * the focus and every earlier selectable entry loses it.
	 */
	public final void moveToEnd()
	{
		if (mode == 2)
		{
			int maxScroll = computeMaxScroll();
			
			if (scrollY == maxScroll)
			{
				return;
			}
			
			scrollY = maxScroll;
			needsRepaint = true;
			return;
		}
		
		int count = items.size();
		
		if (count == 0)
		{
			return;
		}
			
		boolean found = false;
		
		for (int i = count - 1; i >= 0; i--)
		{
			ListEntry entry = (ListEntry)items.elementAt(i);
			
			if (entry.selectable)
			{
				if (!found)
				{
					selected = i;
					entry.item.setFocused(true);
					found = true;
				}
				else
				{
					entry.item.setFocused(false);
				}
			}
		}
		
		invalidateLayout();
		scrollY = -1;
		needsRepaint = true;
	}
	
	private boolean dragging = false;
	/**
	 * scrollsWithItems lets updateScroll recompute itemSpace on every entry it walks, and a
	 * vertical scroll bar is created only when hasScrollBar is true.
	 */
	public ScrollList(UiComponent parent, boolean scrollsWithItems, boolean fitsScreen, byte scrollMode, boolean hasScrollBar, boolean drawBottomBar)
	{
		super();
		this.parent = parent;
		this.scrollWithItems = scrollsWithItems;
		this.fits = fitsScreen;
		this.mode = scrollMode;
		
		if (hasScrollBar == true)
		{
			scrollBar = new VerticalScrollBar(false);
		}
	}
	private Image buffer = null;
	private int separatorColor = -1;
	private int lastVisible;
	public final int getSelectedIndex()
	{
		return selected;
	}
	/**
	 * Index of the focused entry. It starts at 0 whether or not entry 0 is selectable.
	 */
	private int selected = 0;
	/**
	 * Indexes of the first and last selectable entries, or -1 when there are none;
	 * computeMaxScroll sets them and updateScroll reads them.
	 */
	private int firstFocusable = -1;
	private int lastFocusable = -1;
	/**
	 * Scratch values rewritten during every layout walk; children read itemSpace through
	 * getPreferredHeight(component) while they are measured or painted.
	 */
	private int itemWidth;
	private int itemSpace;
	/**
	 * Vertical space added after every row; it is also added to any positive spacing an entry is
	 * given.
	 */
	private int gap = 4;
	private Vector items = new Vector();
	/**
	 * One back buffer is shared by all lists; paint rebuilds it whenever its size no longer
	 * matches the list being drawn.
	 */
	private static Image backBuffer = null;
	
	public final int addItem(UiComponent item, boolean selectable, boolean endsRow, int spacing, int indent)
	{
		return addItem(item, selectable, endsRow, 0, indent, 0);
	}
	
	public final int addItem(UiComponent item, boolean selectable, boolean endsRow, int spacing, int indent, int halign)
	{
		return addItem(item, selectable, endsRow, spacing, indent, halign, false);
	}
	
	/**
	 * A positive spacing is widened by gap, so 6 becomes 10, before it is stored and added to
	 * totalHeight; zero or negative spacing is stored as given. The list registers itself through
	 * addChild, and the new entry's index is returned.
	 */
	public final int addItem(UiComponent item, boolean selectable, boolean endsRow, int spacing, int indent, int halign, boolean keyHandler)
	{
		if (spacing > 0)
		{
			spacing += gap;
		}
		
		items.addElement(new ListEntry(this, item, selectable, endsRow, spacing, indent, halign, keyHandler));
		totalHeight += spacing;
		
		item.addChild(this);
		invalidateLayout();
		scrollY = -1;
		needsRepaint = true;
		return items.size() - 1;
	}
	
	/**
	 * The entry is stored with spacing 0, which matches totalHeight being left unchanged here.
	 */
	public final void insertItem(int insertIndex, UiComponent item, boolean selectable, boolean endsRow, int spacing, int indent, int halign)
	{
		items.insertElementAt(new ListEntry(this, item, selectable, endsRow, 0, indent, halign, false), insertIndex);
		
		item.addChild(this);
		invalidateLayout();
		scrollY = -1;
		needsRepaint = true;
	}
	
	/**
	 * The spacing is taken off totalHeight before the entry goes, so totalHeight stays equal to
	 * the sum for the remaining entries.
	 */
	public final void removeItem(int index)
	{
		ListEntry item = (ListEntry)items.elementAt(index);
		totalHeight -= item.spacing;
		
		items.removeElementAt(index);
		invalidateLayout();
		scrollY = -1;
		needsRepaint = true;
	}
	
	public final void replaceItem(int index, UiComponent item, boolean selectable, boolean endsRow, int spacing, int indent, int halign)
	{
		ListEntry entry = (ListEntry)items.elementAt(index);
		totalHeight -= entry.spacing;
		// The outgoing child is detached through addChild(null) before the new entry takes its
		// slot.
		entry.item.addChild(null);
		
		// The flags, spacing and indent are taken as addItem takes them.
		if (spacing > 0)
		{
			spacing += gap;
		}
		
		items.setElementAt(new ListEntry(this, item, selectable, endsRow, spacing, indent, halign, false), index);
		totalHeight += spacing;
		
		item.addChild(this);
		
		if (scrollBar != null)
		{
			dirty = true;
		}
		
		invalidateLayout();
		scrollY = -1;
		needsRepaint = true;
	}
	
	public final int getContentHeight()
	{
		return getFixedHeight();
	}
	
	public final int getContentWidth()
	{
		return getPreferredWidth();
	}
	
	/**
	 * Width offered to children: 5 pixels less with a scroll bar and 5 more once fits is false, so
	 * a width of 240 gives 230 with both.
	 */
	public final int getPreferredWidth(UiComponent component)
	{
		int sbWidth = 0;
		
		if (scrollBar != null)
		{
			sbWidth = 5;
		}
		
		return getPreferredWidth() - sbWidth - (fits ? 0 : 5);
	}
	/**
	 * Only mode 2 takes a direct offset, and the value is stored without clamping.
	 */
	public final void setScrollPosition(int newScrollY)
	{
		if (mode == 2)
		{
			scrollY = newScrollY;
			needsRepaint = true;
		}
	}
	
	/**
	 * Returns the room computed for the entry most recently reached in a layout walk.
	 */
	public final int getPreferredHeight(UiComponent component)
	{
		return itemSpace;
	}
	
	/**
	 * The steps are tried in order: a disabled list refuses every key; the focused child gets the
	 * first chance; then negative key codes that map to DOWN or UP move the focus; LEFT and RIGHT
	 * go to the first entry marked keyHandler. A true result means the key was used.
	 */
	public final boolean acceptsKey(int keyCode)
	{
		if (!enabled)
		{
			return false;
		}

		int action = 0;

		try
		{
			// getGameAction throws for codes it does not know. action then stays 0, which matches
			// no direction below.
			action = getGameAction(keyCode);
		}
		catch (Exception e) { }

		int count = items.size();

		if (selected < count && selected > -1)
		{
			ListEntry entry = (ListEntry)items.elementAt(selected);

			if (entry.item.acceptsKey(keyCode))
			{
				return true;
			}
		}
		
		if (action == Canvas.DOWN && keyCode < 0)
		{
			// The direction is recorded even when the focus cannot move, so updateScroll can still
			// step the list down, for example past trailing entries at the end.
			scrollDirection = 2;
			count = items.size();
			
			if (selected >= count - 1)
			{
				return true;
			}
			
			// Moves the focus to the nearest selectable entry below. If there is none, the key is
			// still consumed and the selection stays put.
			for (int i = selected + 1; i < count; i++)
			{
				ListEntry entry = (ListEntry)items.elementAt(i);
				
				if (entry.selectable)
				{
					if (selected > -1)
					{
						ListEntry oldEntry = (ListEntry)items.elementAt(selected);
						oldEntry.item.setFocused(false);
					}
					
					selected = i;
					dirty = true;
					
					entry.item.setFocused(true);
					
					
					return true;
				}
			}
			
			return true;
		}

		if (action == Canvas.UP && keyCode < 0)
		{
			scrollDirection = 1;

			// At the top only the direction is recorded.
			if (selected <= 0)
			{
				return true;
			}

			boolean scroll = false;

			// tall items are scrolled through before the selection moves up; a selection left past
			// the end by removeItem has no item to scroll through
			if (selected >= count || ((ListEntry)items.elementAt(selected)).item.getContentHeight() < 60)
			{
				scroll = false;
			}
			else
			{
				if (selected - 1 > -1)
				{
					boolean started = false;
					int y = 0;
					int ih = 0;
					int ch = 0;
					int min = 0;
					
					// Adds up the row heights above the selected entry; min ends one gap below the
					// top of the selected row. With rows of 20, gap 4 and selected entry 2, min is
					// 52 while the row starts at 48.
					for (int i = 0; i <= selected - 1; i++)
					{
						ListEntry entry = (ListEntry)items.elementAt(i);
						ih = entry.item.getContentHeight();
						
						if (y > 0 || y + ih > 0)
						{
							started = true;
							min = y + gap;
						}

						if (entry.endsRow)
						{
							if (ih > ch)
							{
								ch = ih;
							}

							y += ch + gap;

							if (started)
							{
								min += ch + gap;
							}

							ch = 0;
						}
						else
						{
							if (ch < ih)
							{
								ch = ih;
							}
						}
					}

					// When the viewport starts below that mark, part of the tall item lies above
					// the view, so the key only requests an upward scroll.
					scroll = scrollY > min;
				}
			}

			if (scroll)
			{
				return true;
			}
			
			// Otherwise the focus moves to the nearest selectable entry above.
			for (int i = selected - 1; i > -1; i--)
			{
				ListEntry entry = (ListEntry)items.elementAt(i);
				
				if (entry.selectable)
				{
					if (selected < count)
					{
						ListEntry oldEntry = (ListEntry)items.elementAt(selected);
						oldEntry.item.setFocused(false);
					}
					selected = i;
					dirty = true;
					entry.item.setFocused(true);
					
					return true;
				}
			}

			return true;
		}
		
		// Sideways keys go to the first entry marked keyHandler, whatever has the focus, and that
		// child's answer is returned.
		if (action == Canvas.LEFT || action == Canvas.RIGHT)
		{
			for (int i = 0; i < count; i++)
			{
				ListEntry entry = (ListEntry)items.elementAt(i);

				if (entry.keyHandler)
				{
					return entry.item.acceptsKey(keyCode);
				}
			}
		}
		
		return false;
	}

	public final UiComponent getItem(int index)
	{
		return ((ListEntry)items.elementAt(index)).item;
	}

	/**
	 * Returns the current offset at once when nothing is pending and it is valid. In mode 2 a move
	 * steps by an eighth of the height: with height 160 the step is 20, so an offset of 50 goes up
	 * to 30 and 15 goes to 0; a step down stops at computeMaxScroll.
	 */
	public final int updateScroll()
	{
		if (scrollDirection == 0)
		{
			if (scrollY >= 0)
			{
				return scrollY;
			}
		}

		if (mode == 2)
		{
			int vstep = getFixedHeight() >> 3;

			if (scrollDirection == 1)
			{
				scrollY -= scrollY > vstep ? vstep : scrollY;
			}
			else if (scrollDirection == 2)
			{
				int delta = computeMaxScroll() - scrollY;
				scrollY += delta > vstep ? vstep : delta;
			}
		}
		else
		{
			int y = 0;
			int ih = 0;
			int ch = 0;
			int sw = 0;

			int w = getPreferredWidth();
			int spacingSum = 0;
			itemSpace = getFixedHeight();

			// Returns 0 without writing scrollY or clearing the direction, so a -1 offset stays -1
			// and later calls reach this point again.
			if (selected <= 0)
			{
				return 0;
			}

			if (scrollDirection == 1) // Scroll up
			{
				// The target is the entry just above the selection, moved further up past spacers
				// to the nearest other kind of entry.
				int count = selected;
				count -= selected > 0 ? 1 : 0;

				// skip spacers above the selection
				for (int i = count; i >= 0; i--)
				{
					ListEntry entry = (ListEntry)items.elementAt(i);

					if (!(entry.item instanceof SpacerItem))
					{
						count = i;
						break;
					}
				}

				// y becomes the top of the target's row, the sum of every complete row above it.
				for (int i = 0; i < count; i++)
				{
					itemWidth = w - sw;
					ListEntry entry = (ListEntry)items.elementAt(i);


					spacingSum += entry.spacing;
					if (scrollWithItems)
					{
						// Room left for the selected entry: for example, a height of 200, 48
						// already used, selected 3 with gap 4 and 20 of spacing still below gives
						// 200-48-12-20 = 120.
						itemSpace = getFixedHeight() - y - selected * gap - (totalHeight - spacingSum);
					}

					ih = entry.item.getContentHeight();

					if (entry.endsRow)
					{
						sw = 0;

						if (ih > ch)
						{
							ch = ih;
						}

						y += ch + gap;
						ch = 0;
					}
					else
					{
						sw += entry.item.getContentWidth();

						if (ih > ch)
						{
							ch = ih;
						}
					}
				}

				// The target lies above the viewport. If the rows from the target to the selection
				// fit in itemSpace, the view jumps so the target's row is at the top. Otherwise it
				// moves up a quarter of itemSpace but not past y: itemSpace 160, offset 200 and y
				// 120 give 160.
				if (y < scrollY)
				{
					int ctht = 0;

					for (int i = count; i <= selected; i++)
					{
						ListEntry entry = (ListEntry)items.elementAt(i);
						ih = entry.item.getContentHeight();

						if (entry.endsRow)
						{
							if (ih > ch)
							{
								ch = ih;
							}

							ctht += ch + gap;
							ch = 0;
						}
						else
						{
							entry.item.getContentWidth();

							if (ih > ch)
							{
								ch = ih;
							}
						}
					}

					if (ctht > itemSpace)
					{
						scrollY -= itemSpace >> 2;

						if (scrollY < y)
						{
							scrollY = y;
						}
					}
					else
					{
						scrollY = y;
					}
				}
				else if (scrollY > 0)
				{
					// When the target is already visible, the list keeps creeping up by an eighth
					// only while the target sits before the first selectable entry, so leading
					// entries that cannot take the focus come back into view.
					if (count < firstFocusable)
					{
						int vstep = itemSpace >> 3;

						scrollY -= scrollY > vstep ? vstep : scrollY;
					}
				}
			}
			else if (scrollDirection == 2)
			{
				// Starting at -itemSpace makes y2 the offset that puts the bottom of the target's
				// row at the bottom of the view; with rows totalling 240 and itemSpace 160 it is
				// 80.
				int y2 = -itemSpace;
				int size = items.size();
				// The target is the entry after the selection, clamped to the last index, then
				// moved down past spacers.
				int count = selected < size - 1 ? selected + 1 : size - 1;

				// skip spacers below the selection
				for (int i = count; i < size; i++)
				{
					ListEntry entry = (ListEntry)items.elementAt(i);

					if (!(entry.item instanceof SpacerItem))
					{
						count = i;
						break;
					}
				}

				for (int i = 0; i <= count; i++)
				{
					itemWidth = w - sw;
					ListEntry entry = (ListEntry)items.elementAt(i);


					spacingSum += entry.spacing;
					if (scrollWithItems)
					{
						itemSpace = getFixedHeight() - y2 - selected * gap - (totalHeight - spacingSum);
					}

					ih = entry.item.getContentHeight();

					if (entry.endsRow)
					{
						sw = 0;

						if (ih > ch)
						{
							ch = ih;
						}

						y2 += ch + gap;
						ch = 0;
					}
					else
					{
						sw += entry.item.getContentWidth();

						if (ih > ch)
						{
							ch = ih;
						}
					}
				}

				// The target's bottom lies below the view: the same jump-or-quarter-step rule as
				// moving up applies, capped at y2.
				if (y2 > scrollY)
				{
					int ctht = 0;

					for (int i = selected; i <= count; i++)
					{
						ListEntry entry = (ListEntry)items.elementAt(i);
						ih = entry.item.getContentHeight();

						if (entry.endsRow)
						{
							if (ih > ch)
							{
								ch = ih;
							}

							ctht += ch + gap;
							ch = 0;
						}
						else
						{
							entry.item.getContentWidth();

							if (ih > ch)
							{
								ch = ih;
							}
						}
					}

					if (ctht > itemSpace)
					{
						scrollY += itemSpace >> 2;

						if (scrollY > y2)
						{
							scrollY = y2;
						}
					}
					else
					{
						scrollY = y2;
					}
				}
				else
				{
					// Already visible: the list keeps stepping down by an eighth, within the
					// maximum, only while the target lies after the last selectable entry.
					int delta = computeMaxScroll() - scrollY;

					if (delta > 0 && count > lastFocusable)
					{
						int vstep = itemSpace >> 3;
						scrollY += delta > vstep ? vstep : delta;
					}	
				}
			}
			else
			{
				// A stale offset with no key pending is worked out as a move down from the top, so
				// the selected entry stays in view.
				scrollY = 0;
				scrollDirection = 2;
				return updateScroll();
			}
		}

		scrollDirection = 0;
		return scrollY;
	}
	
	/**
	 * visible is the index of the last entry in the range; paint draws the separator under the row
	 * that contains it.
	 */
	public final void setSeparator(int color, int visible)
	{
		separatorColor = color;
		lastVisible = visible;
	}
	
	public final int getVisibleCount()
	{
		return lastVisible + 1;
	}
	
	/**
	 * Steps in order: settle the offset, draw the shared framed background, draw the separator,
	 * measure the widest row, paint the visible entries, then the scroll bar, and finally put back
	 * the caller's clip.
	 */
	public final void paint(Graphics scrollPainter)
	{
		int ih = 0; //item height
		int ch = 0; //current item row height
		int iw = 0; //item width
		int cw = 0;
		int scrollYOffset = 0;
		int sw = 0; //column span
		int yPos = 0;
		int spacingSum = 0;
		int newX = 0;
		int itemsInRow = -1;

		// This local copy shadows the field, so every position below uses the settled offset.
		int scrollY = updateScroll();

		int w = getPreferredWidth();
		int h = getFixedHeight();
		
		if (useBuffer)
		{
			itemWidth = w;

			if (!fits)
			{
				if (scrollBar != null)
				{
					itemWidth = w;
				}
			}

			// The back buffer and bufferHeight are static, so they are shared by every list. They
			// are rebuilt when the height or width differs from the last list drawn, and a height
			// change also tells AppState.canvas that focus was lost.
			if (backBuffer == null || bufferHeight != h || itemWidth != backBuffer.getWidth())
			{
				// Only a height change notifies the canvas; a rebuild caused by width alone does
				// not.
				if (bufferHeight != h)
				{
					AppState.canvas.onFocusLost();
				}

				Graphics g;
				bufferHeight = h;
				backBuffer = Image.createImage(itemWidth, h);
				g = backBuffer.getGraphics();

				// The frame fills the buffer and then paints an inset area, leaving a 2-pixel band
				// down each side.
				if (drawFrame)
				{
					g.setColor(0x5994C4);
					g.fillRect(0, 0, itemWidth, h);
					g.setColor(0xFFFFFF);
					g.fillRect(2, 0, itemWidth - 4, h);

					int aw = arrowImage.getWidth();
					int ah = arrowImage.getHeight();

					if (showArrows)
					{
						g.drawRegion(arrowImage, 0, 0, aw, ah, Sprite.TRANS_MIRROR_ROT90, 2, 0, Graphics.TOP | Graphics.LEFT);
						g.drawRegion(arrowImage, 0, 0, aw, ah, Sprite.TRANS_MIRROR_ROT180, itemWidth - (aw + 2), 0, Graphics.TOP | Graphics.LEFT);
					}

					// The bottom arrow is drawn whenever there is a frame; the two top arrows only
					// when showArrows is true.
					g.drawRegion(arrowImage, 0, 0, aw, ah, Sprite.TRANS_NONE, itemWidth - (aw + 2), h - ah, Graphics.TOP | Graphics.LEFT);
				}

				g.drawImage(cornerImage, 2, h - cornerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			}

			int clipX = scrollPainter.getClipX();
			int clipY = scrollPainter.getClipY();
			int clipW = backBuffer.getWidth() < scrollPainter.getClipWidth() ? backBuffer.getWidth() : scrollPainter.getClipWidth();
			int clipH = backBuffer.getHeight() < scrollPainter.getClipHeight() ? backBuffer.getHeight() : scrollPainter.getClipHeight();

			if (clipX < 0)
			{
				clipX = backBuffer.getWidth();
			}

			if (clipY < 0)
			{
				clipY = backBuffer.getHeight();
			}

			scrollPainter.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		
		scrollPainter.setColor(0, 0, 0);
		// The caller's clip is saved here because setClip below replaces it, and the last line of
		// paint restores it.
		int clipx = scrollPainter.getClipX();
		int clipy = scrollPainter.getClipY();
		int clipw = scrollPainter.getClipWidth();
		int cliph = scrollPainter.getClipHeight();
		
		scrollPainter.setClip(0, 0, w, h);
		
		// separator line below the last visible entry of the range
		if (separatorColor > 0)
		{
			cw = getPreferredWidth() - 4;
			
			if (!fits && scrollBar != null)
			{
				cw -= 8;
			}
			if (items != null)
			{
				boolean started = false;

				// Repeats the row walk up to lastVisible, which must be a valid index;
				// scrollYOffset ends just below the row holding that entry, in view coordinates.
				for (int i = 0; i <= lastVisible; i++)
				{
					ListEntry entry = (ListEntry)items.elementAt(i);

					ih = entry.item.getContentHeight();

					if (yPos - scrollY > 0 || yPos - scrollY + ih + gap > 0)
					{
						started = true;
						scrollYOffset = yPos - scrollY + gap;
					}

					if (entry.endsRow)
					{
						if (ih > ch)
						{
							ch = ih;
						}

						yPos += ch + gap;

						if (started)
						{
							scrollYOffset += ch + gap;
						}

						ch = 0;
					}
					else
					{
						if (ch < ih)
						{
							ch = ih;
						}
					}
				}
			}
		}
		
		if (scrollYOffset > 0)
		{
			if (separatorColor > -1)
			{
				scrollPainter.setColor(separatorColor);
				scrollPainter.fillRect(2, scrollYOffset, cw, 2);
			}
		}
		
		yPos = 0;
		ch = 0;
		
		// Width of the widest row, counting only entries that are not text, icon buttons, buttons
		// or spacers; centred entries are placed from it. A row of 40 and 60 in a width of 240
		// gives (236-100)/2 = 68, plus indent and 4.
		maxRowWidth = 0;
		int rowWidth = 0;
		int count = items.size();

		for (int i = 0; i < count; i++)
		{
			ListEntry entry = (ListEntry)items.elementAt(i);

			if (entry.item instanceof TextItem || entry.item instanceof IconButton || entry.item instanceof ButtonItem || entry.item instanceof SpacerItem)
			{
			}
			else
			{
				rowWidth += entry.item.getContentWidth();

				if (rowWidth > maxRowWidth)
				{
					maxRowWidth = rowWidth;
				}

				if (entry.endsRow)
				{
					rowWidth = 0;
				}
			}
		}

		// An entry is painted when any part of it lies below the top edge; positions are the row
		// offsets minus the settled scroll.
		for (int i = 0; i < count; i++)
		{
			ListEntry entry = (ListEntry)items.elementAt(i);

			ih = entry.item.getContentHeight();
			iw = entry.item.getContentWidth();
			int y = yPos - scrollY;
			spacingSum += entry.spacing;
			itemWidth = w - sw - 4;

			if (!fits && scrollBar != null)
			{
				itemWidth = w - sw - 12;
			}

			// Room from this entry's top to the bottom of the view, less the spacing of the
			// entries after it; a child can read it during its own paint.
			itemSpace = h - y - (totalHeight - spacingSum);

			if (y > 0 || y + ih > 0)
			{
				if (itemsInRow == -1)
				{
					itemsInRow = 0;
					int e = i;
					int max = items.size();

					do
					{
						entry = (ListEntry)items.elementAt(e);
						itemsInRow += iw;
						e++;
					}
					while (e < max && !entry.endsRow);

					entry = (ListEntry)items.elementAt(i);
				}

				itemsInRow -= iw;

				itemWidth -= itemsInRow;
				int tw = w - sw - 4;

				// Alignment 1 centres the entry using maxRowWidth, and the child must then be a
				// Widget, since it is cast to set weight.
				if (entry.alignment == 1)
				{
					if (!fits && scrollBar != null)
					{
						tw -= 8;
					}
					
					newX = (tw - maxRowWidth) >> 1;
					newX += entry.indent + 4;
					
					((Widget)entry.item).weight = 1;
				}
				else
				{
					newX = sw + entry.indent + 4;
				}

				int newY = yPos - scrollY;

				// Text items are drawn one gap lower than the row top.
				if (entry.item instanceof TextItem)
				{
					newY += gap;
				}

				// The child paints in its own coordinates; the finally block removes the shift
				// even if paint throws.
				scrollPainter.translate(newX, newY);

				try
				{
					entry.item.paint(scrollPainter);
				}
				finally
				{
					scrollPainter.translate(-newX, -newY);
				}
			}

			if (entry.endsRow)
			{
				sw = 0;

				if (ih > ch)
				{
					ch = ih;
				}

				yPos += ch + gap;
				ch = 0;
			}
			else
			{
				sw += iw;

				if (ih > ch)
				{
					ch = ih;
				}
			}

			// The walk stops at the first entry whose top lies below the view and records that the
			// content does not fit.
			if (y > h)
			{
				fits = false;
				break;
			}
		}
		
		// The bar gets the view height, the maximum and the current offset, and is drawn 4 pixels
		// in from the right edge.
		if (scrollBar != null)
		{
			scrollBar.setLength(h);
			scrollBar.setMaxScroll(computeMaxScroll());
			scrollBar.setOffset(scrollY);
			scrollPainter.translate(w - scrollBar.getContentWidth() - 4, 0);
			
			try
			{
				scrollBar.paint(scrollPainter);
			}
			finally
			{
				scrollPainter.translate(-(w - scrollBar.getContentWidth() - 4), 0);
			}
		}
		
		scrollPainter.setClip(clipx, clipy, clipw, cliph);
	}
	/**
	 * Matches the entry by reference and changes only the first match; no repaint is requested.
	 */
	public final void setItemOffset(UiComponent item, int offset)
	{
		int count = items.size();
		
		for (int i = 0; i < count; i++)
		{
			ListEntry entry = (ListEntry)items.elementAt(i);
			
			if (entry.item == item)
			{
				entry.indent = offset;
				return;
			}
		}
	}
	
	public final void setButtonWidths(int width)
	{
		int count = items.size();
		
		for (int i = 0; i < count; i ++)
		{
			ListEntry entry = (ListEntry)items.elementAt(i);

			if (entry.item instanceof IconButton)
			{
				((IconButton)entry.item).setItemWidth(width);
			}
		}
	}

	/**
	 * Event 0 is a press, 1 a release and 2 a drag. y is made relative to the list through
	 * originY. Any point inside the bounds is reported as used; points outside return false.
	 */
	public final boolean handlePointer(int px, int py, byte event)
	{
		int w = getPreferredWidth();
		int h = getFixedHeight();
		
		int x = px;
		int y = py - originY;
		
		// Left edge of the scroll bar strip; presses to its left go to the content.
		int sx = w - 4 - (scrollBar == null ? 0 : scrollBar.getContentWidth());
		
		if (x >= 2 && x <= w + 2 && y >= 0 && y <= h)
		{
			if (px < sx)
			{
				// dragging over the content scrolls the list
				if (scrollBar != null && computeMaxScroll() > 0)
				{
					// A drag starts only after more than 8 pixels of movement, so a small jitter
					// still reaches an entry as a tap. A press at 100 and a move to 95 does
					// nothing; a move to 90 starts the drag; a later 80 adds 10 to the offset.
					if (event == 0) // pressed
					{
						dragStart = y;
						dragging = false;
					}
					else if (event == 2) // dragged
					{
						if (dragStart != -1)
						{
							int delta = dragStart - y;
							
							if (dragging)
							{
								int newScroll = scrollY + delta;

								if (newScroll < 0)
								{
									newScroll = 0;
								}
								else
								{
									int maxScroll = computeMaxScroll();

									if (newScroll > maxScroll)
									{
										newScroll = maxScroll;
									}
								}

								scrollY = newScroll;
								needsRepaint = true;
								dragStart = y;
							}
							else if (delta < -8 || delta > 8)
							{
								dragging = true;
								dragStart = y;
							}
							
							// While a press is being tracked, drag events stop here and never
							// reach the entries.
							return true;
						}
					}
					else if (event == 1 && dragging) // released
					{
						// A release only ends the drag if one really started; otherwise it falls
						// through so the entry still receives the tap.
						dragStart = -1;
						return true;
					}
				}
				
				int sw = 0;
				int y1 = 0;
				int spacingSum = 0;
				int itemsInRow = -1;
				// Hit testing repeats paint's layout walk with the same scroll, so taps match what
				// was drawn. Centred entries use the widest row paint last measured.
				int scroll = updateScroll();
				int ch = 0;
				int count = items.size();

				for (int i = 0; i < count; i++)
				{
					ListEntry entry = (ListEntry)items.elementAt(i);

					int ih = entry.item.getContentHeight();
					int iw = entry.item.getContentWidth();
					int itemY = y1 - scroll;
					spacingSum += entry.spacing;
					itemWidth = w - sw - 4;

					if (!fits && scrollBar != null)
					{
						itemWidth = w - sw - 12;
					}

					itemSpace = h - itemY - (totalHeight - spacingSum);

					if (itemY > 0 || itemY + ih > 0)
					{
						if (itemsInRow == -1)
						{
							itemsInRow = 0;
							int e = i;

							do
							{
								entry = (ListEntry)items.elementAt(e);
								itemsInRow += iw;
								e++;
							}
							while (e < count && !entry.endsRow);

							entry = (ListEntry)items.elementAt(i);
						}

						itemsInRow -= iw;

						itemWidth -= itemsInRow;
						int tw = w - sw - 4;
						int x2;

						if (entry.alignment == 1)
						{
							if (!fits && scrollBar != null)
							{
								tw -= 8;
							}
							
							x2 = (tw - maxRowWidth) >> 1;
							x2 += entry.indent + 4;
							((Widget)entry.item).weight = 1;
						}
						else
						{
							x2 = sw + entry.indent + 4;
						}

						int y2 = itemY;

						if (entry.item instanceof TextItem)
						{
							y2 += gap;
						}

						// No x test is made: the first row whose bottom is at or below the pointer
						// is hit, and each entry in it is offered the event until one accepts. A
						// TextArea is measured by its full text height.
						boolean clicked = y <= y2 + ih;

						if (entry.item instanceof TextArea)
						{
							clicked = y <= y2 + ((TextArea)entry.item).getTotalHeight();
						}

						if (clicked)
						{
							if (entry.selectable)
							{
								if (event == 0)
								{
									// An OptionList receives screen coordinates and learns its own
									// origin through dragStartX and dragStartY.
									if (entry.item instanceof OptionList)
									{
										((OptionList)entry.item).dragStartX = x2;
										((OptionList)entry.item).dragStartY = originY + y2;

										if (entry.item.handlePointer(px, py, event))
										{
											// The focus moves only when the child accepted the
											// press, and the direction lets the next updateScroll
											// bring the entry into view.
											if (i != selected)
											{
												if (selected < count)
												{
													((ListEntry)items.elementAt(selected)).item.setFocused(false);
												}

												if (i < selected)
												{
													scrollDirection = 1;
												}
												else
												{
													scrollDirection = 2;
												}

												selected = i;
												needsRepaint = true;
											}

											return true;
										}
									}
									else
									{
										if (entry.item.handlePointer(x - x2, y - y2, event))
										{
											if (selected != i)
											{
												if (selected < count)
												{
													((ListEntry)items.elementAt(selected)).item.setFocused(false);
												}

												if (i < selected)
												{
													scrollDirection = 1;
												}
												else
												{
													scrollDirection = 2;
												}

												selected = i;
												needsRepaint = true;
											}

											return true;
										}
									}
								}
								else
								{
									// A release goes only to the focused entry, and false is
									// returned if it refuses; drags reach only ListPanel and
									// ItemGrid entries.
									if (event == 1 && selected == i)
									{
										if (entry.item instanceof OptionList)
										{
											((OptionList)entry.item).dragStartX = x2;
											((OptionList)entry.item).dragStartY = originY + y2;

											if (entry.item.handlePointer(px, py, event))
											{
												return true;
											}
										}
										else
										{
											if (entry.item.handlePointer(x - x2, y - y2, event))
											{
												return true;
											}
										}

										return false;
									}

									if (event == 2 && (entry.item instanceof ListPanel || entry.item instanceof ItemGrid)
											&& entry.item.handlePointer(x - x2, y - y2, event))
									{
										return true;
									}
								}
							}

							// A hit on a row's last entry consumes the event even when no child
							// accepted it.
							if (entry.endsRow)
							{
								return true;
							}
						}
					}

					if (entry.endsRow)
					{
						sw = 0;

						if (ih > ch)
						{
							ch = ih;
						}

						y1 += ch + gap;
						ch = 0;
					}
					else
					{
						sw += iw;

						if (ih > ch)
						{
							ch = ih;
						}
					}

					if (itemY > h)
					{
						fits = false;
						return true;
					}
				}
				
				return true;
			}

			// pointer on the scroll bar
			if (scrollBar != null && scrollBar.handlePointer(x - sx, y, event))
			{
				// Dragging the bar moves the offset with the pointer, the reverse of content
				// dragging; an offset outside 0 to the maximum is skipped, not clamped. dragStart
				// follows the pointer so each event adds only its own step.
				if (event != 0)
				{
					if (dragStart == -1)
					{
						return true;
					}

					int newScroll = scrollY + y - dragStart;

					if (newScroll >= 0 && newScroll <= computeMaxScroll())
					{
						scrollY = newScroll;
						needsRepaint = true;
					}

					if (event == 1)
					{
						dragStart = -1;
						return true;
					}
				}

				dragStart = y;
			}

			return true;
		}
		
		return false;
	}
	/**
	 * -1 means no press is being tracked.
	 */
	private int dragStart = -1;
	private int maxRowWidth = 0;
	public int extraWidth = 0;
	/**
	 * Screen y of the list's top edge; handlePointer subtracts it from pointer y.
	 */
	public int originY = 0;
	
	/**
	 * sw and sh are the list's screen position. When the offset changed or a repaint is pending,
	 * the whole list area is added to r; then every visible child adds its own area. The result
	 * says whether anything needs drawing.
	 */
	public final boolean handleTouch(Rect r, int sw, int sh)
	{
		int y = 0; //item height
		int x1 = 0; //column size
		int y1 = 0; //y position
		int iw = 0;
		int ch = 0; //current item row height
		int sw2 = 0; //spacing so far
		int scrollY = 0; //y scroll offset
		int x2 = 0; //item x
		int y2 = 0; //item y
		
		int count;
		boolean needDraw = false;
		
		int _itemsInRow = -1;
		
		scrollY = updateScroll();
		
		// lastScroll is updated here, so each change of offset is reported by one call only.
		if (lastScroll != scrollY || needsRepaint)
		{
			needsRepaint = false;
			lastScroll = scrollY;
			r.union(sw, sh, getPreferredWidth(), getFixedHeight());
			needDraw = true;
		}
		
		count = items.size();

		for (int i = 0; i < count; i++)
		{
			ListEntry entry = (ListEntry)items.elementAt(i);
			
			y = entry.item.getContentHeight();
			iw = entry.item.getContentWidth();
			sw2 += entry.spacing;
			
			itemWidth = getPreferredWidth() - x1 - 4;
			
			if (y1 - scrollY > getFixedHeight())
			{
				itemWidth = getPreferredWidth() - x1 - 12;
			}
			itemSpace = getFixedHeight() - (y1 - scrollY) - (totalHeight - sw2);
			
			if (y1 - scrollY > 0 || y1 - scrollY + y > 0)
			{
				if (_itemsInRow == -1)
				{
					_itemsInRow = 0;
					int e = i;
					int max = items.size();
					
					do
					{
						entry = (ListEntry)items.elementAt(e);
						_itemsInRow += iw;
						e++;
					}
					while (e < max && !entry.endsRow);
					
					entry = (ListEntry)items.elementAt(i);
				}
				
				itemWidth -= _itemsInRow - iw;
				
				x2 = sw + x1 + entry.indent + 4;
				y2 = sh + (y1 - scrollY);
				
				needDraw |= entry.item.handleTouch(r, x2, y2);
			}
			
			if (entry.endsRow)
			{
				x1 = 0;

				if (y > ch)
				{
					ch = y;
				}
				
				y1 += ch + gap;
				ch = 0;
			}
			else
			{
				x1 += iw;
				
				if (y > ch)
				{
					ch = y;
				}
			}
			
			if (y1 - scrollY > getFixedHeight())
			{
				fits = false;
				break;
			}
		}
		
		if (scrollBar != null && dirty)
		{
			dirty = false;
		}
		
		return needDraw;
	}
	/**
	 * Starts from minus the view height and adds each completed row: three rows of 80 with gap 4
	 * and a height of 200 give 52. Negative totals become 0. The first and last selectable indexes
	 * are refreshed only when this recomputes.
	 */
	private int computeMaxScroll()
	{
		if (cachedMaxScroll > -1)
		{
			return cachedMaxScroll;
		}
		
		int h = -getFixedHeight();
		int ch = 0;
		
		firstFocusable = -1;
		lastFocusable = -1;
		int count = items.size();

		for (int i = 0; i < count; i++)
		{
			ListEntry entry = (ListEntry)items.elementAt(i);
			
			if (entry.selectable)
			{
				if (firstFocusable == -1)
				{
					firstFocusable = i;
					lastFocusable = i;
				}
				else
				{
					if (i > lastFocusable)
					{
						lastFocusable = i;
					}
				}
			}
			
			int ih = entry.item.getContentHeight();
			
			if (entry.endsRow)
			{
				if (ih > ch)
				{
					ch = ih;
				}
				
				h += ch + gap;
				ch = 0;
			}
			else
			{
				if (ih > ch)
				{
					ch = ih;
				}
			}
		}
		
		cachedMaxScroll = h > 0 ? h : 0;
		return cachedMaxScroll;
	}
	
	/**
	 * Passes the mark to every child, drops the cached layout and, in radio mode, focuses the
	 * first selectable entry again.
	 */
	public final void markDirty()
	{
		int count = items.size();

		for (int i = 0; i < count; i++)
		{
			ListEntry entry = (ListEntry)items.elementAt(i);
			entry.item.markDirty();
		}
		
		invalidateLayout();
		
		if (radioMode)
		{
			normalizeSelection();
		}
	}
	
	/**
	 * Hiding needs no work here.
	 */
	public final void onHide() { }
}
