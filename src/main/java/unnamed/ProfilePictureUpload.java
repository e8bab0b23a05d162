/*
 * Reads a local file to send as a new profile picture. The constructor opens the file and sets the
 * inherited stream and remaining count. describe builds an element announcing the size, transform
 * wraps the given data in a data element, and closeStream closes the file connection after the
 * inherited close.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class ProfilePictureUpload extends BoundedStreamReader {

    private FileConnection fileConnection;

    public ProfilePictureUpload(ConnectionState container, String path) throws IOException {
        super(container, null, -1);

        try {
            fileConnection = (FileConnection)Connector.open(path, Connector.READ);
            if (fileConnection.exists()) {

                stream = fileConnection.openInputStream();
                // remaining starts as the file size in bytes, which describe reports. A missing
                // file leaves stream null and the connection closed.
                remaining = (int)fileConnection.fileSize();

            } else {
                fileConnection.close();
            }

        } catch (IOException e) {
           // On failure the connection is closed, and so is the stream if it was opened, before
           // the exception is rethrown.
           if(fileConnection != null) {
               fileConnection.close();
               if (stream != null)
                   stream.close();
           }
            throw e;
        }
    }

    public final void finish() {
    }

    public final String describe() {
        StringBuffer buff = new StringBuffer("<newProfilePicture format='png' size='");
        buff.append(this.remaining);
        buff.append("'/>");
        return buff.toString();
    }

    public final String transform(String data) {

        StringBuffer buff = new StringBuffer("<profilePictureData data='");
        buff.append(data);
        buff.append("'/>");

        return buff.toString();
    }

    public final void closeStream() {
        super.closeStream();
        // Errors from closing the connection are ignored.
        if(this.fileConnection != null) {
            try {
                this.fileConnection.close();
            } catch (Throwable e) {
            }
        }
    }

}
