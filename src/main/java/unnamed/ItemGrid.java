/*
 * Shows either item sprites (mode 2) or one-character labels (mode 1) as a scrollable grid, with a
 * cursor moved by keys or pointer and a vertical scroll bar painted to its right. The column
 * count, the last full row and the column of the last item in a partial row are worked out from
 * the available width and cached until columns is reset to -1. Key and pointer handlers move the
 * cursor and scrollRow and set dirty, which handleTouch turns into a repaint area. Choosing the
 * cursor cell, by FIRE or by a tap released on it, reports a mode constant to the listener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ItemGrid extends Widget {
	// grid content.
	private Vector /* of unnamed.Slot */ items;
	/**
	 * These are static, so every grid shares the cell size last computed by any instance's
	 * updateCellSize.
	 */
	private static int cellWidth = 20, cellHeight = 20;
	
	// cursor position.
	private int cursorCol = 0, cursorRow = 0, lastRow = 0, columns = -1, lastRowEnd;
	/**
	 * Added on both sides of cellHeight to give the row stride DOWN uses when it scrolls to keep
	 * the cursor visible.
	 */
	private int margin = 2;
	/**
	 * Index of the first painted row: paint starts drawing at scrollRow * columns and shifts the
	 * cursor up by this many rows.
	 */
	private int scrollRow = 0;
	/**
	 * Set by cursor, item and scroll changes, and cleared by handleTouch once it has reported the
	 * area.
	 */
	private boolean dirty = false;
	
	// display mode and selection listener; mode 2 draws the item sprites, mode 1 the character labels.
	private IndexListener listener = null;
	private int mode = 2;
	
	// labels built from the special characters.
	private Vector /* of String */ labels;
	private char[] specialChars = {'?', '!', ',', ':', ';', '.', '+', '-', '|', '`', '\'', 
			'~', '\"', '^', '/', '(', ')', '*', '=', '\\', '@', '&', '%', '<', '>', '#', '_', '$', '¿', '¡', '[', ']', '{', '}'};
	
	/**
	 * Pixel offset last given to the scroll bar by paint; it is kept as it is while
	 * scrollDirection is still 0.
	 */
	private int scrollOffset = 0;
	private unnamed.ScrollBar scrollBar;
	/**
	 * Cached result of getMaxScroll. A value of -1 forces a recompute, which UP and DOWN request.
	 */
	private int cachedMaxScroll = -1;
	/**
	 * dragStartY is the pointer y where a gesture started or last moved, and -1 when no gesture is
	 * active.
	 */
	private int scrollDirection = 0, dragStartY = -1;
	private boolean dragging = false;
	/**
	 * Pixel scroll position during a drag; scrollRow is derived from it by dividing by cellHeight.
	 */
	private int dragOffset = 0;
	/**
	 * Extra pixels added to both cell dimensions; each sprite is shifted by half of it.
	 */
	public static int padding = 0;

	/**
	 * In mode 2, which is the default, items must hold at least one Slot, because updateCellSize
	 * sizes cells from element 0.
	 */
	public ItemGrid(Vector /* of Slot */ newItems) {
		this.items = newItems;
		updateCellSize();
		columns = -1;
		this.dirty = true;
		
		// labels generation from specialChars.
		labels = new Vector(1, 1);
		// One single-character string per special character, so mode 1 always has
		// specialChars.length cells.
		for (int i=0;i<specialChars.length;i++) labels.addElement(new String(new StringBuffer().append("").append(specialChars[i]).toString()));

		// A non-dense bar. getAvailableWidth takes its width plus 3 pixels off the grid.
		this.scrollBar = new VerticalScrollBar(false);
	}

	public final void setListener(IndexListener newListener) {
		this.listener = newListener;
	}

	public final void setItems(Vector /* of Slot */ newItems) {
		this.items = newItems;
		updateCellSize();
		// Resetting columns makes the next size or paint call recompute the layout for the new
		// item count.
		columns = -1;
		this.dirty = true;
	}

	public final int getContentWidth() {
		if (columns == -1) {
			int totalWidth = getAvailableWidth();
			int totalLength = 0;
			
			if (mode==2) totalLength = items.size();
			else if (mode==1) totalLength = labels.size();
			
			updateCellSize();
			// Eight pixels are held back: 100 pixels available with 20-pixel cells gives (100 - 8)
			// / 20 = 4 columns.
			columns = (totalWidth - 8) / cellWidth;
			
			// lastRow is the index of the last full row, and lastRowEnd is the column of the last
			// item in a trailing partial row, or -1 when every row is full. For example, 10 items
			// in 4 columns give lastRow 1 and lastRowEnd 1.
			lastRow = (totalLength/columns) - 1;
			lastRowEnd = totalLength - (totalLength/columns)*columns - 1;
		}
		return columns * cellWidth;
	}

	private int getAvailableWidth() {
		int maxWidth = getPreferredWidth();
		if (this.scrollBar != null) {
			int availableWidth = this.scrollBar.getContentWidth() + 3;
			maxWidth -= availableWidth;
		}
		return maxWidth;
	}

	public final int getContentHeight() {
		int itemsLength = 0;
		if (mode==2) itemsLength = items.size();
		else if (mode==1) itemsLength = labels.size();

		updateCellSize();
		if (columns == -1) {
			int totalWidth2 = getAvailableWidth();
			columns = (totalWidth2 - 8) / cellWidth;
			lastRow = (itemsLength / columns) - 1;
			lastRowEnd = itemsLength - ((itemsLength / columns) * columns) - 1;
		}
		// A partial last row adds one more row: with 20-pixel rows and 4 columns, 10 items give (2
		// + 1) * 20 + 4 = 64 pixels and 8 items give (1 + 1) * 20 + 4 = 44.
		return ((((itemsLength - ((itemsLength / columns) * columns)) == 0) ? 1 : 2) + lastRow) * cellHeight + 4;
	}

	public final int getPreferredHeight(UiComponent currentScreen) {
		return 0;
	}

	public final int getPreferredWidth(UiComponent currentScreen) {
		return 0;
	}

	public final void paint(Graphics gc) {
		int totalWidth = getAvailableWidth();
		int maxHeight = getFixedHeight();
		Vector /* of Slot */ currentVector = items;
		if (mode==1) currentVector = labels;
		int visibleCount = currentVector.size();
		if (columns == -1) {
			updateCellSize();
			columns = (totalWidth - 8) / cellWidth;
			lastRow = (visibleCount / columns) - 1;
			lastRowEnd = visibleCount - ((visibleCount / columns) * columns) - 1;
		}
		int cursorX = cellWidth * cursorCol;
		int cursorY = (cellHeight * cursorRow) - (cellHeight * this.scrollRow);

		// The cursor highlight is filled before the cells, so sprites and labels draw over it.
		gc.setColor(14412023);
		gc.fillRoundRect(cursorX, cursorY, cellWidth, cellHeight,  4, 4);
		gc.setColor(5870788);
		gc.drawRoundRect(cursorX + 1, cursorY + 1, cellWidth - 2, cellHeight - 2,  4, 4);
		
		int cellX = 2, cellY = 2;
		
		gc.setColor(0);
		gc.setFont(TextRenderer.getFont(TextRenderer.FONT_MEDIUM_BOLD));
		
		// Cells begin 2 pixels in from the top-left, starting with the first cell of scrollRow.
		for (int cellIdx = this.scrollRow * columns; cellIdx < visibleCount; cellIdx++) {
			if (mode==2) {
				Slot entry;
				// A null slot is skipped without advancing cellX, so the next entry takes its
				// place.
				if ((entry = (Slot) currentVector.elementAt(cellIdx)) == null) {
					continue;
				}
				SpriteSheets.drawFrame(gc, entry, cellX + (padding/2), cellY + (padding/2));

			    cellX += cellWidth;
				// Wraps after columns cells, because cellX starts at 2 and then reaches 2 +
				// columns * cellWidth.
				if (cellX >= columns * cellWidth) {
					cellX = 2;
					cellY += cellHeight;
				}
				// A row is drawn if it starts within the visible height, and the loop stops at the
				// first wrap that starts below it.
				if (cellY > maxHeight) {
				    break;
				}
			}
			else if (mode==1) {
				String label = null;
				if ((label = (String) currentVector.elementAt(cellIdx)) == null) continue;
				// Centres the label in its cell using the bold medium font's width and height,
				// then moves it 1 pixel up and left.
				gc.drawString(label, cellX + (cellWidth - TextRenderer.getFont(TextRenderer.FONT_MEDIUM_BOLD).stringWidth(label))/2 - 1,
						cellY + (cellHeight - TextRenderer.getFont(TextRenderer.FONT_MEDIUM_BOLD).getHeight())/2 - 1, Graphics.LEFT | Graphics.TOP);
			    
				cellX += cellWidth;
				if (cellX >= columns * cellWidth) {
					cellX = 2;
					cellY += cellHeight;
				}
				if (cellY > maxHeight) {
				    break;
				}
			}
	    }
		
		if (this.scrollBar != null) {
			this.scrollBar.setLength(maxHeight);
			this.scrollBar.setMaxScroll(getMaxScroll());
			ScrollBar scrollBarCopy = this.scrollBar;
			{
				// After either key direction, the bar snaps to the top of scrollRow. Before any
				// key scroll the previous offset stays. In both cases the value is capped at
				// getMaxScroll.
				int targetOffset = this.scrollOffset;
				if (this.scrollDirection == 1) {
					targetOffset = this.scrollRow * cellHeight;
				}
				else if (this.scrollDirection == -1) {
					targetOffset = this.scrollRow * cellHeight;
				}
				int maxScroll = this.getMaxScroll();
				if (targetOffset > maxScroll) {
					targetOffset = maxScroll;
				}
				scrollBarCopy.setOffset(targetOffset);
				this.scrollOffset = targetOffset;
			}
			// Moves the origin to the right edge of the grid so the bar draws there; the finally
			// block restores it even if painting throws.
			gc.translate(totalWidth, 0);
			try {
				this.scrollBar.paint(gc);
			} finally {
				gc.translate(-totalWidth, 0);
			}
		}
	}

	public final boolean acceptsKey(int keyCode) {
		if (!enabled) return false;
		// Key codes are mapped to game actions. A false result means the grid did not use the key.
		return handleKeyAction(getGameAction(keyCode));
	}

	private boolean handleKeyAction(int keyId) {
		if (!enabled) return false;
		if (keyId == Canvas.FIRE) {
			onHide();
		} else if (keyId == Canvas.DOWN) {
			// DOWN can enter the partial row after lastRow. From a column past lastRowEnd the
			// cursor drops onto the last item: with 4 columns and 10 items, row 1 column 3 goes to
			// row 2 column 1. When lastRowEnd is 0, only column 0 can move down, and when it is -1
			// the cursor stays.
			if (cursorRow <= lastRow) {
				if ((cursorRow == lastRow && lastRowEnd>0 && cursorCol > lastRowEnd)) {
					cursorRow++;
					cursorCol = lastRowEnd;
				} else if (cursorRow != lastRow || cursorCol <= lastRowEnd) {
					cursorRow++;
				}
			}

			while (cursorRow * (cellHeight + 2 * margin) > getFixedHeight() + (scrollRow * (cellHeight + 2 * margin))) scrollRow++;
			// The scroll loop above steps one row at a time, with a stride of cellHeight plus both
			// margins. This line records a downward key scroll for paint and makes the cached
			// scroll range recompute.
			scrollDirection = 1; cachedMaxScroll = -1;
			dirty = true;
		} else if (keyId == Canvas.UP) {
			if (cursorRow > 0) cursorRow--;
			// If the cursor moves above the first painted row, its row becomes the first painted
			// one.
			if (this.scrollRow > this.cursorRow) this.scrollRow = this.cursorRow;
			this.dirty = true;
			scrollDirection = -1; cachedMaxScroll = -1;
		} else if (keyId == Canvas.LEFT) {
			if (cursorCol > 0) cursorCol--;
			dirty = true;
		} else if (keyId == Canvas.RIGHT) {
			// RIGHT stops at the last column in full rows, and at lastRowEnd in the partial row.
			if ((cursorCol < columns - 1 && cursorRow <= lastRow) || cursorCol<lastRowEnd) cursorCol++;
			dirty = true;
		} else { return false; }
		return true;
	}

	public final void onHide() {
		// Reports the grid's mode as a Mode constant, not a position; getSelectedIndex gives the
		// cell.
		if (listener!=null) {
			if (mode==2) listener.onIndexChanged(Mode.MODE_SECOND);
			else if (mode==1) listener.onIndexChanged(Mode.MODE_THIRD);
		}
	}

	public final int getSelectedIndex() {
		// Row-major index into items or labels: row 2, column 1 with 4 columns gives 9.
		return cursorRow * columns + cursorCol;
	}

	public final void onDetach() {
		this.cursorRow = 0;
		this.cursorCol = 0;
		// The UP step also returns scrollRow to 0, sets dirty and clears the cached scroll range.
		handleKeyAction(Canvas.UP);
	}

	public final boolean handlePointer(int pointerX, int pointerY, byte pointerEvent){
		if (!enabled) return false;
		// Cell under the pointer, with the row offset by the scroll position.
		int tappedCol = pointerX / cellWidth;
		int tappedRow = (pointerY / cellHeight) + this.scrollRow;
		// Rejects points past the last item in the row after lastRow, in any row below that one,
		// or beyond the last column.
		if (((tappedCol > (lastRowEnd==-1 ? columns : lastRowEnd)) && (tappedRow > lastRow) ) ||
				(tappedRow > (lastRow + 1)) || (tappedCol >= columns) ) return false;
		
		int contentWidth = this.getPreferredWidth();
		int contentHeight = this.getFixedHeight();
		int scrollBarWidth = this.scrollBar == null ? 0 : this.scrollBar.getContentWidth();
		int effectiveWidth = contentWidth - 4 - scrollBarWidth;
		// Coordinates are relative to the grid. Points in the top 5 pixels, or outside the
		// preferred width and fixed height, are ignored.
		if (pointerX < 0 || pointerX > contentWidth || pointerY < 5 || pointerY > contentHeight) {
			return false;
		}
		// Only the grid area left of the bar and a 4-pixel gap reacts; other in-bounds points are
		// still reported as handled.
		if (pointerX < effectiveWidth) {
			// Dragging is possible only when content is taller than the grid. Event 0 starts a
			// gesture, 2 moves it and 1 ends it.
			if (this.scrollBar != null && this.getMaxScroll() > 0) {
				if (pointerEvent == 0) {
					this.dragStartY = pointerY;
					this.dragging = false;
				} else if (pointerEvent == 2) {
					if (this.dragStartY != -1) {
						// Moving the pointer up gives a positive delta, which scrolls further down
						// the grid.
						int deltaY = this.dragStartY - pointerY;
						if (this.dragging) {
							int newOffset = this.dragOffset + deltaY;
							if (newOffset < 0) {
								newOffset = 0;
							} else {
								// The drag may run one cell height past the normal range.
								int maxScroll = this.getMaxScroll() + cellHeight;
								if (newOffset > maxScroll) {
									newOffset = maxScroll;
								}
							}
							this.dragOffset = newOffset;
							// For example, with 20-pixel cells an offset of 45 makes row 2 the
							// first painted row.
							this.scrollRow = this.dragOffset / cellHeight;
							this.dirty = true;
							this.parent.onFocusLost();
							this.dragStartY = pointerY;
						} else {
							// A move has to exceed 8 pixels to count as a drag, so a slightly
							// shaky tap still selects on release.
							if (deltaY < -8 || deltaY > 8) {
								this.dragging = true;
								// The drag goes on from the rows shown, which keys may have scrolled.
								this.dragOffset = this.scrollRow * cellHeight;
								this.dragStartY = pointerY;
							}
						}
						return true;
					}
				} else if (pointerEvent == 1) {
					if (this.dragging) {
						// A release that ends a drag is consumed without selecting. dragging stays
						// set until the next press clears it.
						this.dragStartY = -1;
						return true;
					}
				}
			}
			// A press moves the cursor; a release selects only if it lands on the cell the press
			// chose.
			if (pointerEvent == 0) {
				if (tappedCol >= this.columns) return false;
				this.cursorCol = tappedCol;
				this.cursorRow = tappedRow;
				this.dirty = true;
			} else if (pointerEvent == 1 && tappedCol == this.cursorCol && tappedRow == this.cursorRow) {
				this.onHide();
			}
		}
		return true;
	}

	public final boolean handleTouch(Rect touchRect, int x, int y) {
		// Adds the grid's content area at (x, y) to the repaint rectangle once per change, and
		// returns false when nothing has changed.
		if (!this.dirty) return false;
		this.dirty = false;
		touchRect.union(x, y, this.getContentWidth(), this.getContentHeight());
		return true;
	}

	public final void markDirty() {
		int totalWidth = this.getAvailableWidth();
		int totalLength = 0;

		if (mode==2) totalLength = this.items.size();
		else if (mode==1) totalLength = this.labels.size();

		// Unlike the cached path, this always recomputes the layout, and it also returns the
		// cursor to the first cell.
		this.columns = (totalWidth - 8) / cellWidth;
		this.lastRow = (totalLength / this.columns) - 1;
		this.lastRowEnd = totalLength - ((totalLength / this.columns) * this.columns) - 1;
		
		this.cursorRow = this.cursorCol = 0;
	}

	public final void setMode(int newMode) {
		this.mode = newMode;
	}
	
	public final int getMode() {
		return this.mode;
	}

	private int getMaxScroll() {
		if (this.cachedMaxScroll >= 0) return this.cachedMaxScroll;
		int contentHeight = this.getContentHeight();
		int visibleHeight = this.getFixedHeight();
		// Scrollable distance in pixels, or 0 when the content fits: 64-pixel content in a
		// 50-pixel area gives 14.
		return this.cachedMaxScroll = (contentHeight > visibleHeight) ? contentHeight - visibleHeight : 0;
	}
	
	private void updateCellSize() {
		if (mode==1) {
			// Text cells are sized from the width of W plus 6 pixels across, and from the font
			// height plus 4 pixels down.
			cellWidth = TextRenderer.getStringWidth("W", TextRenderer.FONT_MEDIUM_BOLD) + 6 + padding;
			cellHeight = TextRenderer.getFontHeight(TextRenderer.FONT_MEDIUM_BOLD) + 4 + padding;
		} else if (mode==2) {
			// Sprite cells take their size from the first slot's kind, so every slot is drawn in
			// cells of that size.
			Slot firstItem = (Slot) items.elementAt(0);
			cellWidth = SpriteSheets.getFrameWidth(firstItem.kind) + 3 + padding;
			cellHeight = SpriteSheets.getFrameHeight(firstItem.kind) + 3 + padding;
		}
	}
}
