package unnamed;

/**
 * Receives roster changes from ItemIndex: contacts added, updated and removed, groups, closed chats.
 */
public interface RosterListener {
    /**
     * index is the contact's place in its list; groupIndex is its place within the group named by
     * groupKey.
     */
    void onItemAdded(Buddy item, String groupKey, int index, int groupIndex);

    /**
     * A contact changed; the indexes give its old and new places in its list and in the group.
     */
    void onItemUpdated(Buddy item,
            String groupKey, boolean movedList, int oldIndex,
            int newIndex, int oldGroupIndex, int newGroupIndex, byte oldPresence, boolean sort, boolean reindexed);

    /**
     * The indexes have the same meaning as in onItemAdded, for the place the removed contact held.
     */
    void onItemRemoved(Buddy item, int index, int groupIndex, String groupKey);

    void onLink(String id, String flagEnabled);

    void onUnlink(String src, String id);

    void storeEntry(int id, String text, String bgcolor);

    void onEvent(ChatRoom event);

    void onWindowOpened(Buddy buddy);
}
