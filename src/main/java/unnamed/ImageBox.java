/*
 * Pairs an image with a width and height; the sheets argument is not stored.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageBox {
   public int width;
   public int height;
   public Image image;

   public ImageBox(SpriteSheets sheets, Image image, int width, int height) {
      this.image = image;
      this.width = width;
      this.height = height;
   }
}
