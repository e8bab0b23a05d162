package unnamed;

import java.util.Vector;

/**
 * Index that adds and removes buddies as room info and peer updates arrive, and forwards link and
 * unlink events to its listeners.
 */
public final class EventRelay extends ItemIndex implements MessageListener2 {
  public final void onLink(String arg1, String arg2) {
    // Iterates over a copy so listeners can add or remove themselves during the callback.
    Vector list = copyVector(listeners);
    for (int _i = 0; _i < list.size(); _i++) {
      MessageListener2 ml = (MessageListener2) list.elementAt(_i);
      ml.onLink(arg1, arg2);
    }
    return;
  }

  public final void onUnlink(String arg1, String arg2) {
    Vector list = copyVector(listeners);
    for (int _i = 0; _i < list.size(); _i++) {
      MessageListener2 ml = (MessageListener2) list.elementAt(_i);
      ml.onUnlink(arg1, arg2);
    }
    return;
  }

  public final void onWindowOpened(Buddy arg1) {
  }

  public final void onRoomFlags(Buddy buddy, String status, boolean wingman, int circleFolder,
      int watcher, int officer, int badgeCount, byte presence, boolean blocked, boolean iced) {
    if (presence != buddy.getPresence()) {
      buddy.setPresence(presence);
    }
    return;
  }

  public final void onRoomInfo(Buddy buddy, String profileUrl, int onlineGroup, int idleGroup) {
    addItem(buddy);

  }

  public final void onPeerUpdate(Buddy buddy, int presence, int mood, String text) {
    removeItem(buddy);

  }

  public final void onEvent(ChatRoom arg0) {
  }
}
