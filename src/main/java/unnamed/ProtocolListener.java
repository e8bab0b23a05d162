package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

/**
 * Callbacks raised while a protocol stream is parsed; the byte arguments carry codes read from the
 * wire as they stand.
 */
public interface ProtocolListener {

    void setEnabled(boolean enabled);
    void setBusy(boolean busy);
    void setVisible(boolean visible);

    void onBack();
    void onAlert(String text);

    void onSelect(String item);
    void onTitle(String title) throws IOException;

    /**
     * Throws IOException when the request cannot be sent, so callers must handle a failed send.
     */
    void sendRequest(String key, String method, String data) throws IOException;
    boolean checkAccess(String user, String info);

    void onWarning(String warning);
    void onReset();
    void onRelease();
    void onFlush();

    void onDisconnect();

    /**
     * One call per entry listed in the stream; parent names the entry this one belongs under.
     */
    void onEntryReceived(byte type, String id, String name, byte state, boolean archived, String url, boolean visible, boolean locked, boolean temporary, String parent, String badge);

    void onRefresh();

    void onStatusChanged(byte status, String label);
    void onNoticeReceived(byte type, String text);
    void onMessageReceived(byte flag, String from, String to, String subject, String body, String cc, String bcc, String category, Calendar time);

    void onToggle(String key, boolean status);

    void onDetailsReceived(String id, String name, String email, String phone, String address, String city, String state, Calendar created, String domain, String company);

    void onCodeReceived(byte code);
    void onAbort();
    void onUserLeft(String user);
    void onPairUpdate(String key, String draw);
    void onQuit();

    void onDataBlob(String search, String filterKey, byte[] data);

    void onBlock(String key);

    void onRename(String key);

    void onUpdateEntry(String id, String format, String name, String meta);

    void onProfileLoaded(String id, boolean title, String mime, String commit, boolean hide, String category, String channel, String status, String type, int version);

    void onOptionChanged(String key, String data, boolean flag);

    void onRemove(String key, String uri);

    void onInvite(String user, String count, String bounds);

    void onSubscribe(String msg, String channel);

    void onClear();

    void onTransferStart(String name, String state, long id, boolean isDir);

    void onPause();

    /**
     * The stream is handed over open; how long it stays readable is up to the implementer.
     */
    void onStreamReceived(String url, String kind, String name, int data, InputStream stream);

    void onTimeout();

    void setNetworkAccount(byte protocol, String user, String password, boolean enabled);
}
