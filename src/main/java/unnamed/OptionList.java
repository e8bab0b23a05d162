/*
 * A drop-down selector. Items are char arrays mapped to values, and the closed box shows the
 * current selection beside an arrow square. onHide toggles isComboBox and clears settled. Each
 * handleTouch call then grows or shrinks listHeight by 50 pixels until it reaches either all
 * visible rows or a single row, sets settled, and marks areas as dirty. paint draws the closed box
 * when the list is not open, the animation has settled and the selection is unchanged; otherwise
 * it draws the expanded rows offset by pressX and pressY. Keys and pointer presses move selected
 * and topIndex while the list is open. Closing notifies the listener and can switch the marker
 * sprite.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class OptionList extends Widget {

    private ItemHandler listener;
    private Vector items;
    /**
     * Set by setFocused, setSelected and pointer selection. The next handleTouch call consumes it
     * and marks the box as dirty.
     */
    private boolean pendingRepaint;
    /**
     * True when no open or close animation is running. onHide and onDetach clear it, and
     * handleTouch sets it once the height reaches its limit.
     */
    private boolean settled;
    /**
     * Set when the selection moves while the list is open. handleTouch then redraws without
     * animating, and paint keeps the expanded view for that pass.
     */
    private boolean selectionChanged;
    /**
     * Index of the selected item, starting at 0.
     */
    private int selected;
    /**
     * First item shown in the expanded list, kept so that selected minus topIndex stays within the
     * visible rows.
     */
    private int topIndex;
    /**
     * Number of rows shown when the list is open. Every call to addItem resets it to the item
     * count.
     */
    private int visibleCount;
    private Integer font;
    /**
     * A value of -1 means the box x comes from weight. Any other value is used directly as the x.
     */
    private int fixedX;
    private int padding;
    /**
     * Vertical and horizontal offset of the expanded list, taken from the coordinates passed to
     * handleTouch.
     */
    private int pressY;
    private int pressX;
    /**
     * Current height of the box, which animates between one row and all visible rows.
     */
    private int listHeight;
    private Hashtable values;
    private int width;
    private boolean widthChanged;
    /**
     * True while the list is open or opening.
     */
    private boolean isComboBox;
    /**
     * Side of the square marker box to the left of the text: the font height plus both paddings.
     */
    private int markerSize;
    private int markerGap;
    private boolean hasMarker;
    private int textWidth;
    private int itemWidth;
    /**
     * Marker sprites, up to seven, picked by the Integer value of the selected item. It is
     * allocated only when hasMarker is true.
     */
    private Slot[] imaLay;
    private int markerCount;
    private Slot selectedMarker;
    private int SELBOX_COLOR;
    private int INCBOX_COLOR;
    private int arrowInset;

    /**
     * Set to 1 while closing and 2 otherwise.
     */
    public int animState = 2;
    public int dragStartX = 0;
    public int dragStartY = 0;


    /**
     * The first parameter is unused. With a marker, the text box is narrowed by the marker box and
     * a 3-pixel gap, so width 200 and a 12-pixel font give a marker of 18 and a text width of 179.
     */
    public OptionList(int ignored, int width, boolean hasMarker, Integer font) {
        this.listHeight = 0;
        this.width = -1;
        this.settled = true;
        this.padding = 3;
        this.selected = 0;
        this.topIndex = 0;
        this.visibleCount = 3;
        this.fixedX = -1;
        this.textWidth = -1;
        this.markerSize = -1;
        this.itemWidth = -1;
        this.markerCount = 0;
        this.values = new Hashtable();
        this.items = new Vector();
        this.isComboBox = false;
        this.pendingRepaint = false;
        this.selectionChanged = false;
        this.width = width;
        this.weight = 0;
        this.hasMarker = hasMarker;
        this.font = font;
        if(hasMarker) {
            markerSize = TextRenderer.getFontHeight(font) + 2 * padding;
            markerGap = 3;
            textWidth = this.width - markerSize - markerGap;
            imaLay = new Slot[7];
        }
        SELBOX_COLOR = 0x00BAD5EE;
        INCBOX_COLOR = 0x00DBE8F7;
    }

    public final void setListener(ItemHandler listener) {
        this.listener = listener;
    }

    public final void setFocused(boolean val) {
        focused = val;
        pendingRepaint = true;
    }

    public final boolean isFocused() {
        return focused;
    }

    public final int getCount() {
        return items.size();
    }

    /**
     * Scrolls downward only. An index past the last visible row moves topIndex so that the index
     * becomes the last row, so 3 visible rows and index 5 give topIndex 3. An index above topIndex
     * leaves topIndex as it is.
     */
    public final void setSelected(int index) {
        pendingRepaint = true;
        selected = index;
        if((selected - topIndex) > (visibleCount - 1)){
            topIndex = (selected - visibleCount) + 1;
            if(topIndex < 0)
                topIndex = 0;
        }

    }


    public final void addItem(String item, Object value) {
        char[] charlist;
        // Null items are ignored.
        if(item == null) return;
        charlist = item.toCharArray();
        items.addElement(charlist);
        // The char array itself is the Hashtable key, and arrays hash by identity. A value can
        // therefore be found only through the stored array, which is how getSelectedValue looks it
        // up.
        values.put(charlist, value);
        visibleCount = items.size();
    }



    // Returns the first item whose characters all match the start of the given text.
    public final int indexOf(String item) {
        if(item == null) return -1;

        char[] chars = item.toCharArray();
        int count = items.size();
        int index;
        for (index = 0; index < count; ++ index) {
            char[] entry = (char[]) items.elementAt(index);

            int matched;
            int pos = 0;
            // A longer entry, or one that differs at any position, does not match. An empty entry
            // matches any text.
            for (;;) {
                if (pos >= entry.length) {
                    matched = 1;
                    break;
                }
                if (pos == chars.length || entry[pos] != chars[pos]) {
                    matched = 0;
                    break;
                }
                ++ pos;
            }
            if(matched != 0) return index;
        }
        return -1;
    }


    public final Object getSelectedValue() {
        // Needs at least one item, because selected starts at 0.
        return values.get(items.elementAt(selected));
    }



    public final boolean acceptsKey(int keyCode) {
        if(enabled && focused) {
            // Game actions 6 and 1 are the DOWN and UP codes of the MIDP Canvas, and they move the
            // selection only while the list is open. The selection is held within the item range,
            // and topIndex scrolls one row when the selection leaves the view. Action 8 (FIRE)
            // toggles the list through onHide.
            int keyEvent = getGameAction(keyCode);
            if(isComboBox) {
                if(keyEvent == 6) {
                    this.selected = (this.selected + 1);
                    if(values.size() <= this.selected) {
                        this.selected = (this.selected - 1);
                    }else{
                        int visibleCount;
                        if((visibleCount = this.visibleCount) > items.size()) {
                            visibleCount = items.size();
                        }

                        if((this.selected - this.topIndex) > (visibleCount - 1)) {
                            this.topIndex = (this.topIndex + 1);
                        }
                        this.selectionChanged = true;
                    }
                    return true;
                }
                if (keyEvent == 1) {
                    this.selected = (this.selected - 1);
                    if(this.selected < 0) {
                        this.selected = (this.selected + 1);
                    }else {
                        if ((this.selected - this.topIndex) < 0) {
                            this.topIndex = (this.topIndex - 1);
                        }
                        this.selectionChanged = true;
                    }
                    return true;
                }
            }
            if(keyEvent == 8) {
                onHide();
                return true;
            }
            return false;
        }
        return false;
    }

    public final int getContentHeight() {
        // One row high: the font height plus padding above and below.
        return TextRenderer.getFontHeight(font) + (padding << 1);
    }

    public final int getContentWidth() {
        return width;
    }

    public final int getPreferredHeight(UiComponent reference) {
        return 0;
    }

    public final int getPreferredWidth(UiComponent reference) {
        return 0;
    }



    public final void paint(Graphics graphics) {
        if(AppState.canvas.activeWidget == this && graphics.getTranslateY() != 0) return;

        int oWidth = this.width;
        int parentWidth = getPreferredWidth();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int oClipWidth = graphics.getClipWidth();
        int oClipHeight = graphics.getClipHeight();
        int spare,boxX = 0;


        // weight sets the horizontal placement: 2 is right-aligned with a 20-pixel margin, 0 is
        // centred and 1 is left at 20. For example, a parent width of 240, a width of 200 and
        // weight 0 give an x of 20.
        if(this.weight == 2) {
            spare = parentWidth - oWidth;
            boxX = spare - 20;
        }else if(this.weight == 0) {
            spare = parentWidth - oWidth;
            boxX = spare >> 1;
        }else if(this.weight == 1){
            boxX = 20;
        }


        // With a marker, the text box moves right past the marker box and its gap, and it narrows
        // to textWidth.
        if(this.hasMarker){
            boxX = boxX + (this.markerSize + this.markerGap);
            this.itemWidth = this.textWidth;
        }else {
            this.itemWidth = this.width;
        }

        if(fixedX!= -1)
            boxX = fixedX;

        int fontHeight = TextRenderer.getFontHeight(font);
        if(parentWidth == -1 || this.widthChanged) {
            parentWidth = getPreferredWidth();
            this.widthChanged = false;
        }

        // Closed view: the marker box, then the selection box, a white square holding a downward
        // V, and the selected label.
        if(!isComboBox && settled && !selectionChanged)  {
            if(imaLay != null) {

                graphics.setColor(INCBOX_COLOR);
                graphics.fillRoundRect((parentWidth - oWidth) >> 1, 0, markerSize, markerSize, 5, 5);
                int markerX = (parentWidth - oWidth) >> 1;
                // The sprite is centred inside the marker box by halving the leftover space on
                // each axis.
                int frameInset = (markerSize - SpriteSheets.getFrameWidth(imaLay[0].kind)) >> 1;


                SpriteSheets.drawFrame(graphics, selectedMarker, markerX + frameInset, (markerSize - SpriteSheets.getFrameHeight(imaLay[0].kind) >> 1));

            }
            // listHeight starts at 0 and defaults to a single row on the first paint.
            if(this.listHeight == 0)
                this.listHeight = (fontHeight + (padding << 1));


            if(this.focused)
                graphics.setColor(SELBOX_COLOR);
            else
                graphics.setColor(INCBOX_COLOR);

            graphics.fillRoundRect(boxX, 0, this.itemWidth, this.listHeight, 5, 5);
            int rowHeight = fontHeight + (2 * padding);
            graphics.setColor(0x00FFFFFF);
            graphics.fillRoundRect(boxX + this.itemWidth - rowHeight + 3, 1, rowHeight - 5, (rowHeight - 2), 5, 5);
            graphics.setColor(0x005994C4);

            if(!PlatformInfo.getInstance().isModel( "s5230") && !PlatformInfo.getInstance().isModel(  "m7600"))
                arrowInset = 7;
            else
                arrowInset = 6;

            // Each stroke of the V is drawn twice, one pixel apart, for a 2-pixel line. The two
            // strokes meet at the horizontal centre of the arrow square. The inset differs on two
            // matched device models.
            graphics.drawLine(boxX + this.itemWidth - rowHeight + arrowInset, 8, boxX + this.itemWidth + ((1 - rowHeight) >> 1), 3 + ((rowHeight - 2) >> 1));
            graphics.drawLine(boxX + this.itemWidth - rowHeight + arrowInset, 9, boxX + this.itemWidth + ((1 - rowHeight) >> 1), 3 + ((rowHeight - 2) >> 1) + 1);

            graphics.drawLine(boxX + this.itemWidth - 6, 8, boxX + this.itemWidth + ((1 - rowHeight) >> 1), 3 + ((rowHeight - 2) >> 1));
            graphics.drawLine(boxX + this.itemWidth - 6, 9, boxX + this.itemWidth + ((1 - rowHeight) >> 1), 3 + ((rowHeight - 2) >> 1) + 1);
            graphics.setColor(0);


            char[] label = (char[]) items.elementAt(selected);
            // The label is limited to itemWidth minus the arrow square and 4 pixels.
            TextRenderer.drawText(label, null ,graphics, (boxX + padding), this.padding, this.itemWidth - rowHeight - 4, fontHeight + (2 * padding), font);

        }else{
            if(fixedX != -1) {
                boxX = fixedX;
            }else  if(this.weight == 2) {
                boxX = parentWidth - this.pressX - oWidth - 16;
            }else if(this.weight == 0) {
                boxX = parentWidth - oWidth;
                boxX = boxX >> 1;
            }

            if(this.hasMarker)
                boxX = boxX + (this.markerSize + this.markerGap);


            // Clipping to the animated list height hides rows that are not yet uncovered. The
            // original clip is restored after the rows are drawn.
            graphics.setClip(boxX, pressY ,itemWidth + pressX,this.listHeight);
            graphics.setColor(INCBOX_COLOR);
            graphics.fillRoundRect((boxX + this.pressX), this.pressY, this.itemWidth, this.listHeight, 5, 5);

            int rowHeight = fontHeight + (2 * padding);
            graphics.setColor(SELBOX_COLOR);
            // With a 12-pixel font and padding 3, rows are 18 pixels high. Selected 4 with
            // topIndex 2 puts the highlight at pressY + 37.
            int ysel = 1 + this.pressY + (fontHeight + 2 * padding) * (selected - topIndex);
            graphics.fillRoundRect((boxX + this.pressX) + 1, ysel, this.itemWidth - 2, (fontHeight + 2 * padding) - 2, 8, 8);

            graphics.setColor(0x00FFFFFF);
            graphics.fillRoundRect((boxX + this.pressX) + this.itemWidth - rowHeight + 3, 1 + this.pressY, rowHeight - 5, (rowHeight - 2), 5, 5);
            graphics.setColor(0x005994C4);
            if(!PlatformInfo.getInstance().isModel( "s5230") && !PlatformInfo.getInstance().isModel(  "m7600"))
                arrowInset = 7;
            else
                arrowInset = 6;

            graphics.drawLine((this.pressX + boxX) + this.itemWidth - rowHeight + arrowInset, this.pressY + 3 + ((rowHeight - 2) >> 1), this.pressX + boxX + this.itemWidth + ((1 - rowHeight) >> 1), this.pressY + 8);
            graphics.drawLine((this.pressX + boxX) + this.itemWidth - rowHeight + arrowInset, this.pressY + 1 + 3 + ((rowHeight - 2) >> 1), this.pressX + boxX + this.itemWidth + ((1 - rowHeight) >> 1), this.pressY + 9);

            graphics.drawLine(this.pressX + boxX + this.itemWidth - 6, this.pressY + 3 + ((rowHeight - 2) >> 1), ((this.pressX + boxX) + this.itemWidth) + ((1 - rowHeight) >> 1), this.pressY + 8);
            graphics.drawLine(this.pressX + boxX + this.itemWidth - 6, this.pressY + 1 + 3 + ((rowHeight - 2) >> 1), this.pressX + boxX + this.itemWidth + ((1 - rowHeight) >> 1), this.pressY + 9);
            graphics.setColor(0);
            int rowCount;

            if((rowCount = this.visibleCount) > items.size()) {
                rowCount = items.size();
            }

            char[] label = (char[])items.elementAt(this.topIndex);
            // The first row leaves room for the arrow square. Later rows use nearly the full
            // width, and each is given the height left below its own top as its limit.
            TextRenderer.drawText(label, null, graphics, this.padding + boxX + this.pressX, this.padding + this.pressY, this.itemWidth - rowHeight - 4, this.listHeight , font);

            for(int index=topIndex + 1; rowCount + this.topIndex > index; ++index) {
                char[] rowText = (char[])items.elementAt(index);

                TextRenderer.drawText(rowText, null, graphics, this.padding + boxX + this.pressX, this.padding + this.pressY + (index - this.topIndex) * (fontHeight + 2 * padding), this.itemWidth - 4, this.listHeight - (index - this.topIndex) * (fontHeight + 2 * padding) , font );
            }
            graphics.setClip(clipX, clipY, oClipWidth, oClipHeight);
        }

    }


    /**
     * Resets to a closed single-row state and clears settled, so the next handleTouch calls act
     * again.
     */
    public final void onDetach() {
        listHeight = (padding << 1) + TextRenderer.getFontHeight(font);
        this.isComboBox = false;
        this.selectionChanged = false;
        this.settled = false;
    }





    /**
     * Requires hasMarker. Only seven markers fit.
     */
    public final void addMarker(Slot newMarker) {
        imaLay[markerCount] = newMarker;
        ++ markerCount;
    }

    public final void setMarker(Slot selectedMarker) {
        this.selectedMarker = selectedMarker;
    }





    public final boolean handleTouch(Rect dirty, int touchX, int touchY) {
        // A call at (0,0) does nothing. While the list is unsettled with no stored pressY, the
        // first call only records the position.
        if(touchX == 0 && touchY == 0) return false;

        if(!this.settled && this.pressY == 0) {
            this.pressX = touchX;
            this.pressY = touchY;
            return false;
        }
        int var_rellx = 0;

        // Uses the same x placement rules as paint, including the marker shift.
        if(fixedX != -1) {
            var_rellx = fixedX;
        }else  if(this.weight == 2) {

            int var_imaDim = getPreferredWidth();
            var_rellx = var_imaDim - this.width;
            var_rellx = var_rellx - 20;

        }else if(this.weight == 0) {
            int var_imaDim = getPreferredWidth();
            var_rellx = var_imaDim - this.width;
            var_rellx = var_rellx >> 1;
        }else if(this.weight == 1){
            var_rellx = 20;
        }

        if(this.hasMarker){
            var_rellx = var_rellx + (this.markerSize + this.markerGap);
            this.itemWidth = this.textWidth;
        }else {
            this.itemWidth = this.width;
        }


        int old_pressY = this.pressY;
        int old_listHeight = this.listHeight;

        // A pending repaint comes first. Only the box area is marked dirty, and the animation
        // continues on the next call.
        if(this.pendingRepaint) {
            this.pendingRepaint = false;
            dirty.union(var_rellx + touchX, touchY, this.itemWidth, this.listHeight );
            return true;
        }
        // Once the list is settled, nothing happens unless the selection changed.
        if(this.settled && !this.selectionChanged)
            return false;


        this.pressX = touchX;
        this.pressY = touchY;


        int var_altura = TextRenderer.getFontHeight(font);

        if(!this.selectionChanged) {

            // Expanding or collapsing the list by 50 pixels per step.
            if(this.isComboBox) {
                this.listHeight += 50;

                int var_fvis_m;

                if((var_fvis_m = this.visibleCount) > items.size()) {
                    var_fvis_m = items.size();
                }
                // Opening stops at all visible rows. With 4 items and 18-pixel rows the cap is 72,
                // so from 18 the first step reaches 68 and the next clamps to 72.
                if(this.listHeight > (var_altura + (padding << 1) ) * var_fvis_m) {
                    this.listHeight = (var_altura + (padding << 1)) * var_fvis_m;
                    this.settled = true;
                }
                animState = 2;
            }else{
                animState = 1;
                // Closing shrinks toward one row. On reaching it, the widget clears the canvas's
                // active widget.
                this.listHeight -= 50;
                if(this.listHeight < var_altura + (padding << 1)) {
                    this.listHeight = var_altura + (padding << 1);
                    this.settled = true;
                    animState = 2;
                    AppState.canvas.setActiveWidget((Widget) null);
                }
            }

            // A list that would run past the bottom of the canvas is moved up so that its bottom
            // meets the canvas edge.
            if((this.pressY + this.listHeight) > AppState.canvas.getHeight()) {
                this.pressY += (AppState.canvas.getHeight() - (this.pressY + this.listHeight));
            }



        }else {
            // A selection change keeps the earlier position and clears the flag without resizing.
            this.pressY = old_pressY;
            this.selectionChanged = false;
        }



        // While closing, the old area widened by 10 pixels above and below is marked dirty so the
        // shrinking list is erased. Otherwise the current list area is marked.
        if(!this.isComboBox && !this.selectionChanged)
            dirty.union(var_rellx + this.pressX,old_pressY - 10, this.itemWidth + 1 , old_listHeight + 20);
        else
            dirty.union(var_rellx + this.pressX,this.pressY, this.itemWidth + 1 , this.listHeight + 1);

        return true;
    }


    /**
     * Resizes to the full canvas width, recomputes textWidth, and makes paint read the parent
     * width again.
     */
    public final void markDirty() {
        this.width = AppState.canvas.getWidth();
        if(hasMarker)
            this.textWidth = this.width - this.markerSize - this.markerGap;
        this.widthChanged = true;
    }

    /**
     * Coordinates are taken relative to dragStart when the list is closed and settled, and
     * relative to pressY otherwise. Presses outside the box are refused. pointerState 0 is a
     * press: while open it selects the row under the pointer, otherwise it sets focus. State 1
     * toggles the list through onHide, but only when a listener is set.
     */
    public final boolean handlePointer(int pointerX, int pointerY, byte pointerState) {
        if (!enabled) {
            return false;
        }


        int parentWidth;
        int relX;
        int relY;
        int left;
        int visibleCount;


        parentWidth = this.getPreferredWidth();
        int nwidth = this.width;

        relX = pointerX - dragStartX;
        if(!this.isComboBox && this.settled && !this.selectionChanged) {
            relY = pointerY - dragStartY;
        } else {
            relY = pointerY - this.pressY;
        }


        if(fixedX != -1) {
            left = fixedX;
        } else if(this.weight == 0) {
            left = (parentWidth - nwidth);
            left = left >> 1;
        } else if(this.weight == 2) {
            left = parentWidth - nwidth;
            left = left - 20;
        } else {
            left = 20;
        }

        if((visibleCount = this.visibleCount) > items.size()) {
            visibleCount = items.size();
        }

        if( relX < left || relX > (left + nwidth) || relY < 0 ) return false;
        // While expanded, the bottom edge lies past the last row.
        if(relY > this.listHeight || (this.isComboBox && relY == this.listHeight)) return false;

        int alturafuente = TextRenderer.getFontHeight(font);
        if( pointerState == 0 ) {
            if(this.isComboBox) {
                // The row is relY divided by the row height, so relY 40 with 18-pixel rows gives
                // 2.
                this.selected = relY / (alturafuente + (padding << 1) );
                this.pendingRepaint = true;
                int cantvisibles;
                if((cantvisibles = this.visibleCount) > items.size()) {
                    cantvisibles = items.size();
                }
                // topIndex moves by at most one row per press.
                if((selected - topIndex) > (cantvisibles - 1)) {
                    this.topIndex = this.topIndex + 1;
                }else if((selected - this.topIndex) < 0) {
                    this.topIndex = this.topIndex - 1;
                }
                this.selectionChanged = true;
            }
            else {
                setFocused(true);
            }
        }else if( pointerState == 1 && listener != null) {
            onHide();
        }

        return true;

    }

    /**
     * Toggles open or closed. When closing, it notifies the listener, if set, and switches the marker to
     * the one indexed by the selected value, which must then be an Integer.
     */
    public final void onHide() {
        // Opening registers this as the canvas's active widget, and handleTouch releases it once
        // the close animation ends.
        if(this.isComboBox) {
            this.isComboBox = false;
            this.settled = false;
            if(this.listener != null)
                this.listener.handleItem(this);
            if(imaLay != null)
                selectedMarker = imaLay[((Integer)getSelectedValue()).intValue()];
        }else {
            AppState.canvas.setActiveWidget(this);
            this.isComboBox = true;
            this.settled = false;
        }
    }

}
