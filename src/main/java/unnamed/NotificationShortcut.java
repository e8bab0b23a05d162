package unnamed;

import ini.gui.ItMobile;

/**
 * Key shortcut of the canvas (AppState.keyRepeated): holding the shortcut key opens the item of
 * the notification on show, like the notification entries of the screens' menus.
 */
public final class NotificationShortcut {
	/**
	 * settings[2] selects the shortcut key: nonzero is the '9' key (the key the notification bar
	 * shows), zero the -10 key.
	 */
	public static String[] settings = { null, null, "1" };
	public static NotificationShortcut instance = new NotificationShortcut();

	/**
	 * Kind 0 opens the conversation, kind 1 the mail inbox, any other kind (presence) a chat with
	 * the contact. Nothing happens while no notification is shown.
	 */
	public final void handleShortcut() {
		Notification shown = NotificationQueue.instance.currentMessage;
		ItMobile app = ItMobile.getInstance();
		if (shown == null || app == null) {
			return;
		}
		// Kind 1 refreshes the mail screen and returns before displayMode is touched.
		if (shown.kind == 1) {
			app.mailScreen.refresh(true);
			return;
		}
		// Both remaining kinds set displayMode to 0 before opening their screen.
		app.displayMode = 0;
		if (shown.kind == 0) {
			app.messengerScreen.openConversation(shown.size);
		} else {
			// The contact is looked up by the notification's name in session 0.
			app.messengerScreen.openChat(MessengerHub.getInstance().getSession((byte) 0).findItem(shown.name), false);
		}
	}
}
