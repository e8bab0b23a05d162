/*
 * Shows a column of text rows beside one icon; selectable rows can be highlighted and stepped
 * through. Each LabelData's enabled flag serves as its highlight mark. acceptsKey clears the flag
 * on the old row, searches for the next selectable row and sets it there, and paint picks getFont
 * or getUnmarkedFont from it. The icon is the textItem sprite frame when set, otherwise iconOn or
 * iconOff by focus. Changes set dirty, which handleTouch turns into one repaint area.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconLabelList
  extends Widget
{
  /**
   * When true, handleTouch reports its area on every call, not only after a change.
   */
  public boolean alwaysRepaint = false;
  private int padding = 3;
  public Image iconOn = null;
  public Image iconOff = null;
  /**
   * When set, its sprite frame takes the icon's place and the row step becomes 15 instead of 20.
   */
  public Slot textItem = null;

  private boolean dirty = false;
  private int startIndex = 0;

  private int itemX;
  private Vector items = new Vector();
  private int selectedIndex = 0;
  private IndexListener listener = null;
  
  private int cachedHeight = 0;
  
  /**
   * When true, action 6 leaves the row it moves away from highlighted; action 1 clears it
   * regardless.
   */
  public boolean  keepHighlight = false;

  public IconLabelList()
  {
    itemX = 12;
  }

  public final void setListener(IndexListener listener)
  {
    this.listener = listener;
  }

  public final void addItem(String label, boolean selectable, boolean enabled, Integer font, Integer unmarkedFont)
  {
    LabelData item = new LabelData(this, label, selectable, false, font, unmarkedFont);
    items.addElement(item);
  }
  
  /**
   * A null label keeps the current text; enabled is the highlight flag, so true makes paint use
   * getFont.
   */
  public final void setItemText(int index, String label, boolean selectable, boolean enabled)
  {
    LabelData item = (LabelData) items.elementAt(index);
    item.setEnabled(enabled);
    item.setSelectable(selectable);
    if (label != null)
      item.setText(label.toCharArray());
  }

  /**
   * Needs at least one item, since elementAt throws on an empty vector; only the selected row's
   * highlight follows focus.
   */
  public final void setFocused(boolean focused)
  {
    this.focused = focused;
    dirty = true;
    LabelData item = (LabelData) items.elementAt(selectedIndex);
    item.setEnabled(focused);
  }

  public final boolean isFocused()
  {
    return focused;
  }

  /**
   * Computed only while cachedHeight is 0, then returned as stored. For example, three rows with
   * images (step 20) and a last-row font of 14 total 2+20+20+14 = 56. An icon 24 high adds 27 to
   * cachedHeight, so 56 wins.
   */
  public final int getContentHeight()
  {
    if (cachedHeight == 0)
    {
      int totalHeight = 2;
      // font height of the current row
      int h = 0;
      for (int i = 0, size = items.size(); i < size; i++)
      {      
        LabelData item = (LabelData)items.elementAt(i);
        if (item.isSelectable() && !item.isEnabled())
          h = TextRenderer.getFontHeight(item.getUnmarkedFont());
        else
          h = TextRenderer.getFontHeight(item.getFont());

        // Every row but the last takes the full row step paint advances by.
        if (i < (size - 1))
          totalHeight += getItemHeight();
        else
          totalHeight += h;
      }
      
      // With neither textItem nor iconOff, cachedHeight stays 0 here and the row total alone
      // counts.
      if (textItem != null)
        cachedHeight += SpriteSheets.getFrameHeight(this.textItem.kind) + padding;
      else if (this.iconOff != null)
      {
        if (isFocused())
          cachedHeight += iconOff.getHeight() + padding;
        else
          cachedHeight += iconOn.getHeight() + padding;
      }
      if (totalHeight > cachedHeight)
        cachedHeight = totalHeight;
    }
    return cachedHeight;
  }
  
  private int getItemHeight()
  {
    return (textItem != null) ? 15 : 20;
  }

  public final int getContentWidth()
  {
    return getPreferredWidth();
  }

  public final int getPreferredHeight(UiComponent context)
  {
    return 0;
  }

  public final int getPreferredWidth(UiComponent context)
  {
    return 0;
  }

  public final int getSelectedIndex()
  {
    return selectedIndex;
  }

  /**
   * Returns true when the key is consumed: action 8, or a move that found a selectable row. When
   * disabled, or at the first or last row, it returns false.
   */
  public final boolean acceptsKey(int key)
  {
    if (!enabled)
      return false;

    int keyCode = getGameAction(key);

    if (keyCode == 8)
    {
      onHide();
      return true;
    }

    boolean done = false;
    // With rows [selectable, plain, selectable] and selectedIndex 0, row 0 loses its highlight.
    // The search below skips plain row 1, and row 2 becomes selected and highlighted.
    if (keyCode == 6)
    {
      LabelData item = (LabelData)items.elementAt(selectedIndex);
      if (!keepHighlight)
        item.setEnabled(false);
      if (selectedIndex == (items.size() - 1))
        return false;
      
      done = true;
    }
    else if (keyCode == 1)
    {
      // Mirrors the branch above, but the highlight is always cleared, and row 0 returns false at
      // once.
      LabelData item = (LabelData)items.elementAt(selectedIndex);
      if (selectedIndex > 0)
        item.setEnabled(false);
      else if (selectedIndex == 0)
        return false;

      done = true;
    }
    switch (keyCode)
    {
      case 1:
        if (selectedIndex > 0)
        {
          int newIndex = selectedIndex - 1;

          boolean foundSelectable = false;
          for (; (newIndex >= 0) && (!foundSelectable); --newIndex)
          {
            LabelData item = (LabelData)this.items.elementAt(newIndex);

            if (!item.isSelectable())
              continue;

            foundSelectable = true;
            selectedIndex = newIndex;
          }

          // No selectable row in that direction: selectedIndex stays, and the key counts as not
          // consumed, though the row is highlighted again below.
          if (foundSelectable)
            break;
          done = false;
        }
        break;
      case 6:
        if (selectedIndex < (items.size() - 1))
        {
          int newIndex = selectedIndex + 1;

          boolean foundSelectable = false;

          for (; (newIndex < items.size()) && (!foundSelectable); newIndex++)
          {
            LabelData item = (LabelData)items.elementAt(newIndex);

            if (!item.isSelectable())
              continue;

            foundSelectable = true;
            selectedIndex = newIndex;
          }

          if (foundSelectable)
            break;
          done = false;
        }
        break;
      default:
        break;
    }

    // Whichever row is selected now, moved or not, gets its highlight set and a repaint requested.
    if ((keyCode == 1) || (keyCode == 6))
    {
      LabelData item = (LabelData)items.elementAt(selectedIndex);
      item.setEnabled(true);
      dirty = true;
    }
    return done;
  }

  /**
   * Reports 0 to the listener whatever selectedIndex is; without a listener nothing happens.
   */
  public final void onHide()
  {
    if (listener != null)
      listener.onIndexChanged(0);
  }

  /**
   * Rows start at y = 2 and step by getItemHeight, the same step getContentHeight counts.
   */
  public final void paint(Graphics g)
  {
    int y = 2;

    for (int i = 0, size = items.size(); i < size; i++)
    {
      LabelData item = (LabelData)items.elementAt(i);
      char[] label = null;
      // On certain device models, highlighted selectable rows are prefixed with ">".
      if ((PlatformInfo.getInstance().isModel("s5230") || PlatformInfo.getInstance().isModel("s8000l")) && item.isSelectable() && item.isEnabled())
        label = (">" + new String(item.getText())).toCharArray();
      
      if (label == null)
        label = item.getText();
      // Selectable rows are blue and use getFont when highlighted, getUnmarkedFont otherwise;
      // plain rows are black and always use getFont.
      if (item.isSelectable())
      {
        g.setColor(0x5994C4);
        if (textItem != null)
        {
          if (item.isEnabled())
            TextRenderer.drawText(label, TextRenderer.ELLIPSIS, g, itemX + SpriteSheets.getFrameWidth(this.textItem.kind) + padding, y, 100, item.getFont());
          else
            TextRenderer.drawText(label, TextRenderer.ELLIPSIS, g, itemX + SpriteSheets.getFrameWidth(this.textItem.kind) + padding, y, 100, item.getUnmarkedFont());
        }
        else
        {
          // Without textItem, the text starts two paddings after the image and may run to the
          // preferred width; iconOff must then be set.
          int textX = itemX + iconOff.getWidth() + 2 * padding;
          TextRenderer.drawText(label, TextRenderer.ELLIPSIS, g, textX, y, getPreferredWidth() - textX, item.isEnabled() ? item.getFont() : item.getUnmarkedFont());
        }
      }
      else
      {
        g.setColor(0,0,0);
        if (textItem != null)
        {
          if (PlatformInfo.getInstance().isModel("510ubia9") && (listener == null) && (i == 1)) {
            TextRenderer.drawText(label, TextRenderer.ELLIPSIS, g, itemX + SpriteSheets.getFrameWidth(this.textItem.kind) + padding, y + 1, getPreferredWidth() - (padding + SpriteSheets.getFrameWidth(this.textItem.kind) + 2 * itemX), item.getFont());
          } else {
            TextRenderer.drawText(label, TextRenderer.ELLIPSIS, g, itemX + SpriteSheets.getFrameWidth(this.textItem.kind) + padding, y, getPreferredWidth() - (padding + SpriteSheets.getFrameWidth(this.textItem.kind) + 2 * itemX), item.getFont());
          }
        }
        else
        {
          TextRenderer.drawText(label, TextRenderer.ELLIPSIS, g, itemX + this.iconOff.getWidth() + 2 * padding, y, getPreferredWidth() - (padding + this.iconOff.getWidth() + itemX + 10), item.getFont());
        }
      }
      y += getItemHeight();
    }

    // The icon is drawn after the rows at (itemX + padding, padding); anchor 20 is TOP|LEFT in
    // MIDP. Focus shows iconOff, otherwise iconOn.
    if (textItem != null)
    {
      SpriteSheets.drawFrame(g, this.textItem, padding + itemX, padding);
      return;
    }
    else if (this.iconOff != null)
    {
      if (isFocused())
        g.drawImage(this.iconOff, padding + itemX, padding, 20);
      else
        g.drawImage(this.iconOn, padding + itemX, padding, 20);
    }
  }

  public final boolean handleTouch(Rect area, int dx, int dy)
  {
    // Unless alwaysRepaint is set, the area is added only once after each change, because dirty is cleared
    // here.
    if (!alwaysRepaint)
    {
      if (!dirty)
        return false;

      dirty = false;
    }

    // The centring offset is 0 because maxX is the preferred width itself, so x equals dx.
    int maxX = getPreferredWidth();
    int maxY = getContentHeight();
    int x = dx + ((getPreferredWidth() - maxX) >> 1);
    area.union(x, dy, maxX, maxY);
    return true;
  }

  public final void markDirty()
  {
  }

  /**
   * The hit box starts at itemX + padding and spans the icon width plus the widest label, measured
   * in each row's current font. It runs from padding down the icon height, and iconOff must be
   * set. Inside the box, state 0 focuses and state 1 activates through onHide only when focused;
   * any state inside returns true.
   */
  public final boolean handlePointer(int px, int py, byte state)
  {
    if (!enabled)
      return false;
    int w = 0;
    for (int i = 0, size = items.size(); i < size; i++)
    {
      LabelData item = (LabelData)items.elementAt(i);
      int width = 0;
      width = TextRenderer.getCharsWidth(item.getText(), (item.isSelectable() && item.isEnabled()) ? item.getFont() : item.getUnmarkedFont());
      if (width > w)
        w = width; 
    }
    if ((px >= (itemX + padding)) && (px <= (itemX + padding + iconOff.getWidth() + w)) && (py >= padding) && (py <= (padding + iconOff.getHeight())))
    {
      if (state == 0)
        setFocused(true);
      else if (state == 1)
      {
        if (isFocused())
          onHide();
      }
      return true;
    }    
    return false;
  }

}
