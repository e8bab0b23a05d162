/*
 * Camera stand-in (stubs/camera): the phone's video control, which MicroEmulator lacks. Only the
 * members MediaCaptureCanvas calls. On a real phone the platform's class is used.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setVisible(boolean visible);

	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

	byte[] getSnapshot(String imageType) throws MediaException;
}
