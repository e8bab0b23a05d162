/*
 * Mirrors roster membership into this ItemIndex and relays link events. onItemAdded and
 * onItemRemoved pass the buddy straight to addItem and removeItem and ignore the group and index
 * arguments. onLink and onUnlink hand both strings unchanged to each RosterListener in the vector
 * that copyVector builds from listeners, in vector order.
 */
package unnamed;

import java.util.Vector;

/**
 * Index that adds and removes buddies as the rosters it listens to add and remove them, and forwards link and
 * unlink events to its listeners.
 */
public final class EventRelay extends ItemIndex implements RosterListener {
  public final void onLink(String arg1, String arg2) {
    // Iterates the vector copyVector returns rather than listeners itself; a listener that throws
    // stops delivery to the listeners after it.
    Vector list = copyVector(listeners);
    for (int _i = 0; _i < list.size(); _i++) {
      RosterListener ml = (RosterListener) list.elementAt(_i);
      ml.onLink(arg1, arg2);
    }
    return;
  }

  public final void onUnlink(String arg1, String arg2) {
    Vector list = copyVector(listeners);
    for (int _i = 0; _i < list.size(); _i++) {
      RosterListener ml = (RosterListener) list.elementAt(_i);
      ml.onUnlink(arg1, arg2);
    }
    return;
  }

  /**
   * No-op, as is onEvent below.
   */
  public final void onWindowOpened(Buddy arg1) {
  }

  public final void onItemUpdated(Buddy buddy, String groupKey, boolean movedList, int oldIndex,
      int newIndex, int oldGroupIndex, int newGroupIndex, byte oldPresence, boolean sort, boolean reindexed) {
    if (oldPresence != buddy.getPresence()) {
      buddy.setPresence(oldPresence);
    }
    return;
  }

  public final void onItemAdded(Buddy buddy, String groupKey, int index, int groupIndex) {
    addItem(buddy);

  }

  public final void onItemRemoved(Buddy buddy, int index, int groupIndex, String groupKey) {
    removeItem(buddy);

  }

  public final void onEvent(ChatRoom arg0) {
  }
}
