/*
 * Writes a downloaded attachment to a local file. The constructor replaces any file already at the
 * path, and it gives the file's output stream to the inherited writer. close first runs the
 * inherited close. It then deletes the file when the inherited capacity is still above zero, and
 * finally shuts the file connection. The folder, message and attachment ids are only stored here.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class AttachmentWriter extends StreamWriter {

    private String attachmentId;


    private String messageId;
    private String folderId;



    private FileConnection fileConnection;

    public AttachmentWriter(MessengerClient container, String path, String folderId, String messageId, String attachmentId) throws IOException {
        // The parent is given null and -1. The out stream is assigned below, once the file has
        // been created.
        super(container, null, -1);
        this.folderId = folderId;
        this.messageId = messageId;
        this.attachmentId = attachmentId;

        try {

            fileConnection = (FileConnection) Connector.open(path, Connector.READ_WRITE);
            // An existing file is deleted first so that create() is not refused for a name already
            // in use.
            if (fileConnection.exists()) {
                fileConnection.delete();
            }

            fileConnection.create();

            this.out = fileConnection.openOutputStream();

        } catch (SecurityException e) {
            // On either kind of failure the connection is closed before the exception is rethrown,
            // so no open file handle is left behind.
            if(fileConnection != null)
                fileConnection.close();
            throw e;
        } catch (IOException ioe) {
            if(fileConnection != null) {
                fileConnection.close();
            }
            throw ioe;
        }
    }


    public final void close() {
        super.close();

        try {
            // This runs after super.close(). The file is removed only while the inherited capacity
            // is positive.
            if(capacity > 0){
                fileConnection.delete();
            }
        }  catch (Throwable th) {
            th.printStackTrace();
        } finally{
            // The connection is closed in finally, whether or not the delete threw. Errors from
            // closing are ignored.
            try {
                fileConnection.close();
            } catch (Throwable throwable) {
            }
        }

    }


}
