package unnamed;

import java.io.IOException;

/**
 * The chat requests ChatManager makes, sent through the current connection. A room is a chat
 * session: its name is the chat id (csi), its title the sync id the server gave it.
 */
public final class ChatClient {

	/**
	 * The one shared instance; the constructor is private.
	 */
	public static final ChatClient instance = new ChatClient();

	private ChatClient() {
	}

	/**
	 * The connection is looked up on every call, so requests follow whichever connection
	 * ServerConfig holds at that moment.
	 */
	private static ClientListener connection() {
		return (ClientListener) ServerConfig.getInstance().getConnection();
	}

	/** Opens a one-to-one chat with the contact; answered by inviteContactSucceed. */
	public final void subscribe(String nickname) {
		connection().send("<inviteContact" + ClientListener.attr("cti", nickname) + "/>");
	}

	/**
	 * Invites a contact into the existing chat named by chatId and syncId.
	 */
	public final void invite(String nickname, String chatId, String syncId) {
		connection().send("<inviteContact" + ClientListener.attr("cti", nickname)
				+ ClientListener.attr("chatId", chatId) + ClientListener.attr("syncId", syncId) + "/>");
	}

	public final void sendToRoom(String chatId, String syncId, String text) {
		connection().send("<sendMessage" + ClientListener.attr("csi", chatId)
				+ ClientListener.attr("syncId", syncId) + ClientListener.attr("txt", text) + "/>");
	}

	/**
	 * A null chatId sends nothing.
	 */
	public final void closeRoom(String chatId) {
		if (chatId != null) {
			connection().send("<leaveChat" + ClientListener.attr("chatId", chatId) + "/>");
		}
	}

	/** Offers a file to the chat; the peer's answer comes as fileTransferAccepted or Denied. */
	public final void sendFileOffer(String chatId, String syncId, String fileName, int size) {
		// The size is always sent; attr drops only null values.
		connection().send("<newFileTransfer" + ClientListener.attr("chatId", chatId)
				+ ClientListener.attr("syncId", syncId) + ClientListener.attr("fileName", fileName)
				+ ClientListener.attr("size", String.valueOf(size)) + "/>");
	}

	/** Streams an accepted offer from a file. */
	public final void sendFile(String chatId, String syncId, String transferId, String fileUrl, ChatRoom room)
			throws IOException {
		// The syncId is not sent. Opening the file happens here, so a file that cannot be read
		// throws before anything is queued.
		connection().sendChatFile(chatId, transferId, fileUrl, null, room);
	}

	/**
	 * An IOException is printed rather than thrown, unlike the file variant.
	 */
	public final void sendFile(String chatId, String syncId, String transferId, byte[] data, ChatRoom room) {
		try {
			connection().sendChatFile(chatId, transferId, null, data, room);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Accepts an offered file: it is written into the folder folderUrl, under fileName.
	 */
	public final void sendText(String chatId, String syncId, String transferId, String folderUrl,
			String fileName, ChatRoom room) {
		connection().acceptFile(chatId, transferId, folderUrl, fileName, room);
	}

	/**
	 * Sends the same request as sendText; the syncId is not sent.
	 */
	public final void sendBinary(String chatId, String syncId, String transferId, String folderUrl,
			String fileName, ChatRoom room) {
		connection().acceptFile(chatId, transferId, folderUrl, fileName, room);
	}

	/** Declines an offered file. */
	public final void cancelFileOffer(String chatId, String syncId, String transferId) {
		connection().send("<denyFileTransfer" + ClientListener.attr("chatId", chatId)
				+ ClientListener.attr("transferId", transferId) + "/>");
	}
}
