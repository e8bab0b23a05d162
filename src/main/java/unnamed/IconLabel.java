/*
 * A widget that cycles an icon through the given animation frames and draws a caption centered
 * below it, optionally over a centered background image. Its area comes from the parent through
 * getPreferredWidth and getPreferredHeight. handleTouch advances the frame on every second call
 * and adds the widget's area to the repaint rectangle, and paint draws whichever frame is current.
 * It never consumes keys.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconLabel extends Widget {

    /**
     * The frame size is read from the first slot's kind, so the frames array must not be empty.
     */
    private int iconWidth;
    private int iconHeight;
    private int frameIndex = 0;
    /**
     * Counts handleTouch calls down to the next frame step and is reset to 2 after each step.
     */
    private int frameDelay = 2;

    public Image image;
    private char[] caption;
    private int captionColor;
    private int frameSpeed = 5;
    private Slot[] frames;

    public IconLabel(Slot[] frames) {
        this.frames = frames;
        iconWidth = SpriteSheets.getFrameWidth(frames[0].kind);
        iconHeight = SpriteSheets.getFrameHeight(frames[0].kind);
    }

    /**
     * Sets the caption text and text color for the label.
     *
     * @param value the caption to display.
     * @param color the caption color.
     */
    public final void setCaption(String value, final int color) {
        // A null value keeps the previous caption, while the color is still replaced.
        if (value != null) {
            caption = value.toCharArray();
        }

        captionColor = color;
    }

    public final boolean acceptsKey(final int keyCode) {
        return false;
    }

    /**
     * Sums the image height and one medium font line, each only when present, so an empty label
     * measures 0.
     */
    public final int getContentHeight() {
        int size = 0;
        if (image != null) {
            size += image.getHeight();
        }
        if (caption != null) {
            size += TextRenderer.getFontHeight(TextRenderer.FONT_MEDIUM);
        }
        return size;
    }

    public final int getContentWidth() {
        return 0;
    }

    public final int getPreferredHeight(UiComponent child) {
        return 0;
    }

    public final int getPreferredWidth(UiComponent child) {
        return 0;
    }

    public final void paint(final Graphics g) {


        final int width = this.getPreferredWidth();
        final int height = this.getPreferredHeight();

        // Halving the difference centers the frame. For example, width 100 with a 20-pixel icon
        // gives 40.
        int sX = (width - iconWidth) >> 1;
        int sY = (height - iconWidth) >> 1;

        int srcPlatformY = 0;
        if (image != null) {
            int iW = image.getWidth();
            int iH = image.getHeight();

            // Image centered, animation frame centered on the image
            sX = ((width - iW) >> 1) + ((iW - iconWidth) >> 1);
            sY = ((height - iH) >> 1) + ((iH - iconHeight) >> 1);
            // The image is drawn 15 pixels above center with the TOP | LEFT anchor (0x14), and the
            // frame below is shifted up by the same 15 pixels so it stays on the image.
            g.drawImage(image, (width - iW) >> 1, ((height - iH) >> 1) - 15, 0x14);

            SpriteSheets.drawFrame(g, frames[frameIndex], sX - 4, sY - 15);
            g.setColor(captionColor);

            // The caption starts at the image's bottom edge, except on the "ot-800a" model, where
            // it is placed 5 pixels higher.
            if (!PlatformInfo.getInstance().getModel().equals("ot-800a")) {

                TextRenderer.drawText(caption, null, g,
                        ((width - TextRenderer.getCharsWidth(caption, TextRenderer.FONT_MEDIUM)) >> 1),
                        ((((height - iH) >> 1) - 15) + iH), -1, TextRenderer.FONT_MEDIUM);
            } else {
                TextRenderer.drawText(caption, null, g,
                        ((width - TextRenderer.getCharsWidth(caption, TextRenderer.FONT_MEDIUM)) >> 1),
                        ((((height - iH) >> 1) - 20) + iH), -1, TextRenderer.FONT_MEDIUM);
            }

        } else {

            // Without an image, the frame is raised 9 pixels and the caption goes directly under
            // it, at sY plus the icon height.
            sY = ((height - iconWidth) >> 1) - 9;

            SpriteSheets.drawFrame(g, frames[frameIndex], sX - 2, sY);
            g.setColor(captionColor);

            TextRenderer.drawText(caption, null, g,
                    ((this.getPreferredWidth() - TextRenderer.getCharsWidth(caption, TextRenderer.FONT_MEDIUM)) >> 1),
                    (sY + iconHeight), -1, TextRenderer.FONT_MEDIUM);

        }


    }

    public final boolean handleTouch(final Rect result, final int x, final int y) {

        // Advance the animation only every second call
        frameDelay--;

        // A skipped call returns false, so nothing is added to the repaint area.
        if (frameDelay > 0) {

            return false;
        }
        frameDelay = 2;

        this.getPreferredWidth();
        // The whole widget area at (x, y) is merged into the repaint rectangle before the frame
        // advances.
        result.union(x, y, this.getPreferredWidth(), getPreferredHeight());
        frameIndex++;
        // Wraps back to the first frame after the last one.
        if (frameIndex == frames.length) {
            frameIndex = 0;
        }
        return true;


    }



    public final void markDirty() {
    }

    public final void onHide() {
    }
}
