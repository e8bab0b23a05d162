/*
 * Draws one list row: an optional leading icon, taken from an Image or a sprite-sheet Slot,
 * followed by text that is cut off with an ellipsis to fit. Focus fills the background. The row
 * takes no data of its own and reads element 0 (the icon) and element 1 (the text) of the Vector
 * passed to addItems. Visibility, refresh, key acceptance and hide requests all go to the owner
 * set by setParent. A pointer press focuses the row, and a later release on it calls the owner's
 * onHide.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconTextRow extends Widget implements ChatView {
  /**
   * Used for horizontal gaps between icon and text and, multiplied by four, as the vertical slack
   * in lineHeight.
   */
  private static int padding = 3;
  private static Integer normalFont  = TextRenderer.FONT_SMALL_BOLD;
  private static Integer selectedFont = TextRenderer.FONT_SMALL;
  private static Integer focusedFont = TextRenderer.FONT_SMALL_BOLD;
  
  private static int lineHeight;
  
  private UiComponent owner=null;
  private Vector contents=null;
  
  private boolean selected=false;
  static {
    TextRenderer.getFontHeight(normalFont);
    // Every row has the same height, whatever it contains: with padding 3 a font 14 pixels high
    // gives 12 + 14 = 26.
    lineHeight = (4*padding) + TextRenderer.getFontHeight(selectedFont);
    TextRenderer.getFontHeight(focusedFont);
  }

  public IconTextRow(boolean selected, int style) { this.selected = false; }  
  
  private int backColor = 0xBAD5EE;
  public final void setFocused(boolean v) {
    focused = v;
  }
  
  /**
   * Only a checked TagItem owner makes the row visible; no owner or any other owner type gives
   * false.
   */
  public final boolean isVisible() {
    if(owner==null)
      return false;
    if(!(owner instanceof TagItem)) return false;
    else
      return ((TagItem)owner).isChecked();    
  }
  
  public final void refresh() {
    if(owner == null) return;
    if(owner instanceof TagItem) {
      ((TagItem) owner).refresh();
    }
  }
  
  
  /**
   * The parent must be non-null, because it is told to add this row as a child.
   */
  public final void setParent(UiComponent parent) {
    this.owner=parent;
    parent.addChild(this);
  }
  
  public final UiComponent getParent() {
    return this.owner;
  }
  
  public final void setItems(Vector items) { }
  
  
  /**
   * The Vector is kept by reference. paint needs at least two elements: an Image, a Slot or any
   * other object for no icon first, and a String second.
   */
  public final void addItems(Vector contentItems) { this.contents=contentItems; }
  
  public final Vector getItems() { return this.contents; }

  public final void setIcon(Image titleImage) { }
  
  /**
   * A disabled row refuses every key. Otherwise the owner decides, and with no owner the answer is
   * false.
   */
  public final boolean acceptsKey(int key) {
    if(!enabled) return false;
    if(owner!=null) return owner.acceptsKey(key);
    else return false;
  }

  public final int getContentHeight() { return lineHeight; }
  
  public final int getContentWidth() { return this.getPreferredWidth(); }
  
  public final int getPreferredHeight(UiComponent child) { return 0; }
  
  public final int getPreferredWidth(UiComponent child) { return 0; }

  public final void paint(Graphics g) {
    Integer font = (selected ? selectedFont :normalFont);
    int fontHeight=(selected ? TextRenderer.getFontHeight(selectedFont):TextRenderer.getFontHeight(normalFont));
    int h = this.lineHeight;
    
    int w = getPreferredWidth();
    
    // Fills the full preferred width and the fixed lineHeight only when focused; an unfocused row
    // paints no background.
    if(focused) {
      g.setColor(backColor);
      g.fillRect(0,0,w,h);
    }
    
    int idx=padding;
    
    g.setColor(0);
    Object begin = this.contents.firstElement();
    if(begin instanceof Image) {
      Image img = (Image)begin;
      int y2 = img.getHeight();
      int y = 4-(fontHeight > y2 ? ((fontHeight-y2)>>1):0);
      
      // Anchor 20 is Graphics.TOP | Graphics.LEFT. Because idx starts at padding (3), idx - 3 puts
      // the image at x = 0.
      g.drawImage(img,idx-3,y,20);
      idx+=(img.getWidth()+padding);
    }
    else if(begin instanceof Slot) {
      Slot slot = (Slot)begin;
      
      int iw = SpriteSheets.getFrameWidth(slot.kind);
      int ih = SpriteSheets.getFrameHeight(slot.kind);
      int x = idx;
      // The frame is pushed down by half of the amount the font is taller than it: a 14-pixel font
      // and a 10-pixel frame give y = 4 + 2 = 6.
      int y = 4+(fontHeight > ih ? (fontHeight-ih)>>1:0);
      SpriteSheets.drawFrame(g, slot, x, y);
      // Moves the text start past the icon plus a gap, so the text never overlaps it.
      idx+=(iw+padding);
    }
    
    char[] text = ((String) contents.elementAt(1)).toCharArray();
    // Example: at width 100 with no icon, w becomes 100 - 6 = 94 and the text gets 91 pixels. With
    // a 16-pixel image, idx is 22, w is 75 and the text gets 72 pixels.
    w = w-(idx+padding);
    TextRenderer.drawText(text,TextRenderer.ELLIPSIS,g,idx,5,w-padding,font);
  }


  public final boolean confirm(boolean select, String label) {  return false; }
  
  public final String getTitle() {  return null; }
  
  public final void setTitle(String title) {  }
  
  public final void setEnabled(boolean enabled) { }
  
  public final void setSelected(boolean selected) { }
  
  public final boolean isSelected() {  return true; }
  
  public final void markDirty() { }
  
  public final void setFrame(Slot frame) {  }

  /**
   * Coordinates are relative to the row. A hit consumes the event even when it changes nothing,
   * for example a release on an unfocused row.
   */
  public final boolean handlePointer(int x, int y, byte kind) {
    if(!enabled) return false;
    if(x < 0 || x > getPreferredWidth() || y < 0 || y > lineHeight)
      return false;
    else if(kind == 0)
      focused=true;
    else if(kind == 1 && focused)
      onHide();
    return true;
  }

	public final void onHide() {
		if(owner!=null)
			owner.onHide();
	}
}
