/*
 * Declares the requests a client sends to the service over the connection, covering login and
 * session control, presence and status, contacts and authorisation, mail folders and messages, and
 * picture uploads. It also declares on-methods that take incoming entries, notices and codes and
 * signal abort, pause, timeout and quit. Picture and attachment uploads take a file URL, a byte
 * array or an InputStream. Of all these methods, only login returns a result.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

/**
 * The requests sent to the server over the connection; the byte arguments carry codes written to
 * the wire as they stand.
 */
public interface ServerConnection {

    void setMailNotifications(boolean enabled);
    void setBusy(boolean busy);
    void setVisible(boolean visible);

    void loginAgain();
    void acceptAuthRequest(String usn);

    void getContact(String contactId);
    void uploadDisplayPicture(String fileUrl) throws IOException;

    void uploadSpacesPicture(String caption, String fileName, String fileUrl) throws IOException;
    /**
     * Only login reports success or failure through its return value; the other requests return
     * nothing.
     */
    boolean login(String user, String password);

    void denyAuthRequest(String usn);
    void resetSession();
    void dropConnection();
    void syncMailFolders();

    void logout();

    /**
     * Receives one entry with its type and state codes, parent and badge strings and several
     * flags.
     */
    void onEntryReceived(byte type, String id, String name, byte state, boolean archived, String url, boolean visible, boolean locked, boolean temporary, String parent, String badge);

    void syncContacts();

    void setStatus(byte status, String label);
    void onNoticeReceived(byte type, String text);
    void addContact(byte type, String messengerAddress, String firstName, String lastName, String nickname, String email, String phone, String location, Calendar birthday);

    void setSmsNotifications(String type, boolean enabled);

    void modifyContact(String id, String name, String firstName, String lastName, String phone, String location, String email, Calendar birthday, String nickname, String messengerAddress);

    void onCodeReceived(byte code);
    void onAbort();
    void removeContact(String usn);
    void modifyProfile(String displayName, String personalStatus);
    void onQuit();

    /**
     * Uploads the picture from an in-memory byte array rather than from a file URL.
     */
    void uploadSpacesPictureData(String caption, String fileName, byte[] data);

    void blockContact(String usn);

    void cancelOutgoingMail(String uid);

    void getMailAttachment(String folderId, String id, String attId, String fileUrl);

    /**
     * attachmentCount gives the number of attachments for the message with this uid; the
     * attachments themselves go through uploadMailAttachment with the same uid.
     */
    void sendMailMessage(String uid, boolean saveSentCopy, String from, String mode, boolean isReply, String originalUid, String subject, String recipients, String body, int attachmentCount);

    void markMessageAsRead(String folderId, String id, boolean read);

    void deleteMailMessage(String folderId, String id);

    void moveMailToFolder(String folderId, String id, String newFolderId);

    /**
     * The sync key is passed with the folder id for each folder sync.
     */
    void syncMailMessages(String syncKey, String folderId);

    void forgetAccount();

    void getMailMessage(String folderId, String id, long size, boolean truncated);

    void onPause();

    /**
     * The attachment bytes come from the stream, and size gives the number of bytes.
     */
    void uploadMailAttachment(String uid, String attId, String fileName, int size, InputStream in);

    void onTimeout();

    void setNetworkAccount(byte protocol, String user, String password, boolean enabled);
}
