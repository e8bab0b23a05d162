/*
 * Opens the upload's file for reading on a separate thread and stores the connection, input stream
 * and byte size on the shared upload object. A missing file only closes the connection. An I/O
 * error closes and clears the connection and sets the upload's cancelled flag.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class FileOpenThread extends Thread {

	FileOpenThread(PictureUpload u, ConnectionState cs) {
		upload = u;
	}

	public final void run() {
		try {

			upload.connection = (FileConnection) Connector.open(upload.path, Connector.READ);
			boolean r = upload.connection.exists();
			if (!r) {
				upload.connection.close();
				return;
			}
			upload.stream = upload.connection.openInputStream();
			upload.remaining = (int) upload.connection.fileSize();

		} catch (IOException ioe) { 
			if (upload.connection != null) {
				try {
					upload.connection.close();
				} catch (IOException ioe1) { 
					ioe1.printStackTrace();
				}
				upload.connection = null;
			}
			upload.cancelled = true;
		}
	}

	private final PictureUpload upload;
}
