package unnamed;

import java.io.IOException;

/**
 * The chat requests ChatManager makes, sent through the current connection. A room is a chat
 * session: its name is the chat id (csi), its title the sync id the server gave it.
 */
public final class ChatClient {

	public static final ChatClient instance = new ChatClient();

	private ChatClient() {
	}

	private static ClientListener connection() {
		return (ClientListener) ServerConfig.getInstance().getConnection();
	}

	/** Opens a one-to-one chat with the contact; answered by inviteContactSucceed. */
	public final void subscribe(String nickname) {
		connection().send("<inviteContact" + ClientListener.attr("cti", nickname) + "/>");
	}

	public final void invite(String nickname, String room, String title) {
		connection().send("<inviteContact" + ClientListener.attr("cti", nickname)
				+ ClientListener.attr("chatId", room) + ClientListener.attr("syncId", title) + "/>");
	}

	public final void sendToRoom(String room, String title, String text) {
		connection().send("<sendMessage" + ClientListener.attr("csi", room)
				+ ClientListener.attr("syncId", title) + ClientListener.attr("txt", text) + "/>");
	}

	public final void closeRoom(String room) {
		if (room != null) {
			connection().send("<leaveChat" + ClientListener.attr("chatId", room) + "/>");
		}
	}

	/** Offers a file to the room; the peer's answer comes as fileTransferAccepted or Denied. */
	public final void sendFileOffer(String room, String title, String fileName, int size) {
		connection().send("<newFileTransfer" + ClientListener.attr("chatId", room)
				+ ClientListener.attr("syncId", title) + ClientListener.attr("fileName", fileName)
				+ ClientListener.attr("size", String.valueOf(size)) + "/>");
	}

	/** Streams an accepted offer from a file; label is the transfer id. */
	public final void sendFile(String room, String title, String label, String fileUrl, ChatRoom tag)
			throws IOException {
		connection().sendChatFile(room, label, fileUrl, null, tag);
	}

	public final void sendFile(String room, String title, String label, byte[] data, ChatRoom tag) {
		try {
			connection().sendChatFile(room, label, null, data, tag);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Accepts an offered file: it is written into the folder contentType names, under fileName;
	 * label is the transfer id.
	 */
	public final void sendText(String room, String title, String label, String contentType,
			String fileName, ChatRoom tag) {
		connection().acceptFile(room, label, contentType, fileName, tag);
	}

	public final void sendBinary(String room, String title, String label, String contentType,
			String fileName, ChatRoom tag) {
		connection().acceptFile(room, label, contentType, fileName, tag);
	}

	/** Declines an offered file. */
	public final void cancelFileOffer(String room, String title, String label) {
		connection().send("<denyFileTransfer" + ClientListener.attr("chatId", room)
				+ ClientListener.attr("transferId", label) + "/>");
	}
}
