/*
 * Camera stand-in (stubs/camera): the phone's record control, which MicroEmulator lacks. Only the
 * members MediaCaptureCanvas calls. On a real phone the platform's class is used.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {
	void setRecordStream(OutputStream stream);

	void startRecord();

	void stopRecord();

	void commit() throws IOException;
}
