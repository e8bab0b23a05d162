/*
 * Shows a list of text lines, an optional percentage after the last line and a progress bar
 * underneath. appendLine and removeLastLine change the list and set layoutDirty, which handleTouch
 * reports when input is not captured; setPercent updates both the percentage text and the bar
 * length that paint reads.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ProgressPanel extends Widget
{
    private Vector lines = new Vector();
    /**
     * Percentage text with digits right-aligned in slots 2 to 4, shown as ":  57%" after
     * setPercent(57).
     */
    private char[] percentText = {':', ' ', ' ', ' ', '0', '%'};
    /**
     * When set, paint reserves room for percentText and draws it after the last line.
     */
    private boolean showHint = false;
    private int percent;
    private boolean layoutDirty = false;
    private static Integer labelFont = TextRenderer.FONT_SMALL;
    public boolean captureInput = false;

    public final void appendLine(String text)
    {
        if(text == null)
            return;
        lines.addElement(text.toCharArray());
        layoutDirty = true;
    }

    public final void removeLastLine()
    {
        // Assumes at least one line; on an empty list the index is -1 and Vector throws.
        lines.removeElementAt(lines.size() - 1);
        layoutDirty = true;
    }

    public final void setPercent(int percentage)
    {
        percent = percentage;
        // Fills the digits from the right, blanking unused places: 7 gives "    7%" after the
        // colon, 57 gives " 57", 100 gives "100". Only the last three digits are shown, so 1234
        // shows "234".
        percentText[4] = Integer.toString(percentage % 10).charAt(0);
        if(percentage > 9)
            percentText[3] = Integer.toString((percentage / 10) % 10).charAt(0);
        else
            percentText[3] = ' ';
        if(percentage > 99)
            percentText[2] = Integer.toString((percentage / 100) % 10).charAt(0);
        else
            percentText[2] = ' ';
    }

    public final void showHint()
    {
        showHint = true;
    }

    public final void hideHint()
    {
        showHint = false;
    }

    public final boolean acceptsKey(int gameAction)
    {
        return false;
    }

    public final int getContentHeight()
    {
        // Each line takes the font height plus 1, on top of a fixed 11 pixels.
        return 11 + (TextRenderer.getFontHeight(labelFont) + 1) * lines.size();
    }

    public final int getContentWidth()
    {
        return getPreferredWidth() - 6;
    }

    public final int getPreferredHeight(UiComponent root)
    {
        return 0;
    }

    public final int getPreferredWidth(UiComponent root)
    {
        return 0;
    }

    public final void paint(Graphics graphics)
    {
        int panelX = 0;
        int panelY = 0;
        int panelWidth = getContentWidth() - 4;
        int panelHeight = getContentHeight();
        char[] lastLineText = null;
        int hintWidth = showHint ? TextRenderer.getCharsWidth(percentText, labelFont) : 0;
        graphics.setColor(0x00CCCCCC);
        graphics.drawRoundRect(panelX, panelY, panelWidth, panelHeight, 5, 5);
        graphics.setColor(0);
        panelX += 2;
        panelY += 2;
        // Lines are clipped to this width, which leaves space for the percentage when it is shown.
        int maxLineWidth = panelWidth - hintWidth - 8;
        int fontHeight = TextRenderer.getFontHeight(labelFont);
        int lineHeight = fontHeight + 1;
        for(int lineIndex = 0; lineIndex < lines.size(); lineIndex++)
        {
            TextRenderer.drawText(lastLineText = (char[])lines.elementAt(lineIndex), TextRenderer.ELLIPSIS, graphics, panelX + 2, panelY, maxLineWidth, labelFont);
            panelY += lineHeight;
        }

        if(showHint)
        {
            // the percentage goes behind the last line, on the same row
            int lastLineWidth = TextRenderer.getCharsWidth(lastLineText, labelFont);
            // If the last line was clipped the percentage starts at the clip edge, otherwise 3
            // pixels after the text.
            int hintX = lastLineWidth > maxLineWidth ? maxLineWidth : lastLineWidth + 3;
            // Moves back up to the last line's row, then the next line restores the position below
            // it.
            int hintY = panelY - lineHeight;
            TextRenderer.drawText(percentText, null, graphics, hintX, hintY, -1, labelFont);
            panelY = hintY + lineHeight;
        }
        graphics.setColor(0x00CCCCCC);
        graphics.fillRoundRect(panelX, panelY, panelWidth - 4, 6, 5, 5);
        panelY++;
        graphics.setColor(0x00BAEFC4);
        // Bar length scales percent onto panelWidth - 6, for example 50 with a panel width of 100
        // gives 47 pixels.
        graphics.fillRoundRect(panelX + 1, panelY, (percent * (panelWidth - 6)) / 100, 4, 5, 5);
    }

    /**
     * With captureInput set, the panel's full rectangle is merged into the region and the touch is
     * claimed; otherwise the result is whether lines have changed.
     */
    public final boolean handleTouch(Rect region, int x, int y)
    {
        if(captureInput)
        {
            region.union(x, y, getContentWidth(), getContentHeight());
            return true;
        }
        return layoutDirty;
    }

    public final void markDirty()
    {
    }

    public final void onHide()
    {
    }
}
