package unnamed;

/**
 * Receives room and peer updates, link changes and window events.
 */
public interface MessageListener2 {
    void onRoomInfo(Buddy buddy, String title, int count, int exID);

    /**
     * Room settings; language is a byte code, and swipeMode and tags are flags.
     */
    void onRoomFlags(Buddy question,
            String title, boolean audio, int level,
            int age, int distance, int hobby, byte language, boolean tags, boolean swipeMode);

    void onPeerUpdate(Buddy question, int gender, int ageRange, String status);

    void onLink(String id, String flagEnabled);

    void onUnlink(String src, String id);

    void storeEntry(int id, String text, String bgcolor);

    void onEvent(ChatRoom event);

    void onWindowOpened(Buddy buddy);
}
