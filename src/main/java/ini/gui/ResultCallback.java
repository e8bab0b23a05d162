package ini.gui;

import javax.microedition.lcdui.Image;

/**
 * A callback that receives a result made of a name, raw data, related objects and an image.
 */
public interface ResultCallback {
    /**
     * Passes the name, raw bytes, related objects and preview image as one result.
     */
    void onResult(String itemName, byte[] serialized, Object[] objects, Image previewImage);
}
