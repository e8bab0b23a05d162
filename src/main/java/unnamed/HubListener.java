/*
 * Declares the callbacks that an event source calls on its listener. They cover connection state,
 * presence and status text, contact details and pictures, mail folders, headers, bodies and
 * recipients, room topics, members, kicks and user lists, file, system and call events, and chat
 * messages and notices. The interface holds no state and sets no call order; the caller decides
 * when each method fires. isConnected is the only member that returns a value, so it is the one
 * way a caller can ask the listener something rather than tell it.
 */
package unnamed;

import java.util.Calendar;

public interface HubListener {

	public abstract void onPresence(String nick, String msg);

	void onConnect();

	void onDisconnect();

	boolean isConnected();

	public abstract void onContactInfo(String firstname,
			String alias,
			String lastname, 
			String gender,
			Calendar birthdate,
			String email,
			String address,
			String zinvest,
			String country,
			boolean publish);

	public abstract void onAvatar(byte[] data);

	public abstract void onContactPicture(Buddy buddy);

	public abstract void onStatusText(String message);
	public abstract void setStatus(byte status);
	public abstract void clearAll();
	public abstract void onNewMail(String fromEmail);
	public abstract void onIdle(String address);
	public abstract void onTopic(String roomName, String topic);

	void getSelectedContact();

	void onRoomEvent(String roomName, String nick, String fromNick, String toNick, String message, String topic, boolean joined);

	void onKick(String roomName, String address);

	void isReady();

	void setBusy(boolean visible);

	void onMailFolder(String syncKey, String folderId, String type);

	void onMemberLeft(String roomName, String roomLabel, String nick);

	void onUserList(String roomName, String[] nicknames);

	void onBroadcast(String[] parts);

	void onFileEvent(String tag, String a, String b, String c, String d, String data);

	void onSystemEvent(String eventKind, String arg1, String arg2, String arg3);

	void onRename(String address, String fullName);

	void onInvite(String message);

	void onCallState(String state, String event, String stream);

	/**
	 * One mail of a folder's list; size is in bytes.
	 */
	public abstract void onMailHeader(String syncKey, String folderId, String uid, Calendar date, boolean read, int size, boolean hasAttachments, String subject, String fromName, String fromEmail);

	public abstract void onMailBody(String uid, String text, boolean truncated);

	/**
	 * The To (isTo) or Cc addresses of a mail.
	 */
	public abstract void onMailRecipients(String uid, boolean isTo, boolean truncated, String[] addresses);

	public abstract void onBlock(String type);

	void onProfilePictureFailed();

	void onLeave(String roomName);

	/**
	 * The message kind arrives as a byte code; incoming and delayed are independent flags.
	 */
	void onChatMessage(byte type, String address, boolean incoming, boolean delayed);

	void onNotice(byte type, String address, String body, boolean delayed);

	void onNickChanged(String oldNick, String newNick);
}
