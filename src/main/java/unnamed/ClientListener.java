/*
 * Turns requests into XML elements, batches them through one worker thread into HTTP POST bodies,
 * and passes each answer to the MessengerClient parser, which calls the on... methods back.
 * Callers of send add Strings or Upload objects to the shared queue. The worker, identified by the
 * inherited workerThread field, drains the queue in nextBody and exchanges each body in post.
 * Uploads are split across passes into Base64 chunk elements. The session token set by onConnected
 * turns on pings and the X-Session header. lost, logout and resetSession clear that token.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

/**
 * The connection to the server. Requests (the ServerConnection methods, and ChatClient's) are
 * written as XML elements and queued; a worker thread POSTs them, several per body, to
 * http://host:port/ and hands each answer to MessengerClient, whose parser calls back the on...
 * methods below. While signed in, a ping every pollInterval ms fetches the events the server
 * holds for this account. The callbacks update the model: chats go to ChatManager, everything
 * else to MessengerHub.
 */
public final class ClientListener extends ConnectionState implements ServerConnection, Runnable {

	/** Bytes read per upload chunk; a multiple of 3 so each chunk is Base64 on its own. */
	private static final int CHUNK = 3 * 1024;

	/** A body grows to about this many characters before it is sent. */
	private static final int MAX_BODY = 16 * 1024;

	/**
	 * Milliseconds that nextBody waits on an empty queue while a session exists before it sends a
	 * ping. It is public and non-final and is read afresh at each wait, so a change takes effect
	 * on the next idle period.
	 */
	public int pollInterval = 2000;

	/**
	 * host, port and secure are combined into the URL on every post; client is the parser that
	 * receives each answer and calls this object back.
	 */
	private final String host;
	private final int port;
	private final boolean secure;
	private final MessengerClient client;
	/**
	 * Holds String elements and Upload objects in send order. Its monitor guards additions and
	 * removals, and its wait/notify is how send wakes the worker.
	 */
	private final Vector queue = new Vector();
	/**
	 * Buddy entries made for ids that are not in the roster, keyed by id. They are kept so that
	 * later events from the same account reuse one entry.
	 */
	private final Hashtable strangers = new Hashtable();
	/**
	 * Maps ids handed out by registerFile to file URLs; fileCompleted removes them.
	 */
	private final Hashtable files = new Hashtable();
	/**
	 * Maps a transferId to the ChatRoom of a file being sent or accepted. onFileTransferCanceled
	 * uses it to find the room; the entry is removed when the transfer is received, completed or
	 * cancelled.
	 */
	private final Hashtable transferRooms = new Hashtable();
	/**
	 * The last id returned by registerFile; the first id returned is 1.
	 */
	private int fileCount;
	/**
	 * Token given by onConnected; non-null means signed in, which enables pings in nextBody and
	 * the X-Session header in post. It is volatile because the worker reads it while caller
	 * threads write it.
	 */
	private volatile String session;
	/**
	 * Set by logout. It makes run clear the session once an exchange ends with the queue empty,
	 * and it stops lost from reporting a lost connection.
	 */
	private volatile boolean closing;
	/**
	 * Credentials kept for loginAgain and onReAuthenticate; forgetAccount clears them.
	 */
	private String user;
	private String password;
	/**
	 * IdleWatcher thread, created with the first worker and not replaced when later workers are
	 * started.
	 */
	private Thread watcher;

	/**
	 * Creates the parser and registers this object as its listener; no thread runs until the first
	 * send.
	 */
	public ClientListener(String host, int port, int mode, boolean secure) {
		super(mode);
		this.host = host;
		this.port = port;
		this.secure = secure;
		this.client = new MessengerClient();
		this.client.setListener(this);
	}

	// ------------------------------------------------------------------ transport

	/** Writes one attribute, name='value', with the value escaped; nothing for a null value. */
	static String attr(String name, String value) {
		// A null value yields an empty string, so optional values drop out of the element;
		// attr("stt", null) adds nothing.
		if (value == null) {
			return "";
		}
		// The capacity covers the name, the value and four characters: the space, '=' and two
		// quotes; escapes grow the buffer past it. For example, attr("txt", "a<b") returns "
		// txt='a&lt;b'".
		StringBuffer sb = new StringBuffer(value.length() + name.length() + 4);
		sb.append(' ').append(name).append("='");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			// The value is delimited by single quotes, so an apostrophe inside it has to be
			// escaped.
			case '\'':
				sb.append("&apos;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.append('\'').toString();
	}

	/** Queues a request element (or an upload) and wakes the worker. */
	final void send(Object request) {
		// The element is added and the queue is notified under the same lock, so a worker blocked
		// in nextBody's wait wakes and sees it.
		synchronized (queue) {
			queue.addElement(request);
			queue.notifyAll();
		}
		// Locking this means only one worker is started when several threads send at once.
		// workerThread is null before the first send and after stopWorker or onTimeout.
		synchronized (this) {
			if (workerThread == null) {
				workerThread = new Thread(this);
				// client.start() runs before the worker thread starts, so no answer is enqueued
				// before the parser has been started.
				client.start();
				workerThread.start();
				if (watcher == null) {
					watcher = new Thread(new IdleWatcher(this));
					watcher.start();
				}
			}
		}
	}

	/**
	 * Clearing workerThread fails the loop test in run, so the old thread stops after its current
	 * exchange. Emptying and notifying the queue wakes it if it is waiting.
	 */
	private void stopWorker() {
		synchronized (this) {
			workerThread = null;
		}
		synchronized (queue) {
			queue.removeAllElements();
			queue.notifyAll();
		}
		client.stop();
	}

	public final void run() {
		// The thread keeps looping only while it is the current worker. Replacing or clearing the
		// field retires it, and its late answer is discarded further down.
		while (workerThread == Thread.currentThread()) {
			String body = nextBody();
			// A null body means nothing was queued and there is no session, or the wait was
			// interrupted; the loop goes back to waiting.
			if (body == null) {
				continue;
			}
			byte[] answer;
			// busy and the requests entry mark an exchange in progress. The finally block undoes
			// both whether post succeeds or throws.
			busy = true;
			// The IdleWatcher gives up on a request that takes a minute.
			synchronized (requests) {
				requests.put(Thread.currentThread(), new MenuEntry());
			}
			// Waiters on the idle lock are woken after the entry is registered, so they see it in
			// requests.
			synchronized (getIdleLock()) {
				getIdleLock().notifyAll();
			}
			try {
				answer = post(body);
			} catch (Throwable e) {
				answer = null;
				if (workerThread == Thread.currentThread()) {
					lost("0");
				}
			} finally {
				busy = false;
				synchronized (requests) {
					requests.remove(Thread.currentThread());
				}
				synchronized (getTimerLock()) {
					getTimerLock().notifyAll();
				}
			}
			// The answer is ignored after a failure, or when this thread has been retired while
			// posting.
			if (answer == null || workerThread != Thread.currentThread()) {
				continue;
			}
			// An empty answer body is not handed to the parser.
			if (answer.length > 0) {
				client.enqueueMessage(answer);
			}
			// Completes a logout. Once an exchange ends with nothing left queued, the session is
			// cleared and the state goes offline without onConnectionLost. Requests queued behind
			// <logout/> are sent before this happens.
			if (closing) {
				synchronized (queue) {
					if (queue.size() == 0) {
						closing = false;
						session = null;
						setOnline(false);
					}
				}
			}
		}
	}

	/** Drops the session after a failed exchange and tells the model. */
	private void lost(String reason) {
		// This is computed before closing is cleared, so a failure during a logout is not reported
		// as a lost connection.
		boolean tell = !closing;
		synchronized (queue) {
			queue.removeAllElements();
		}
		session = null;
		closing = false;
		setOnline(false);
		if (tell) {
			onConnectionLost(reason);
		}
	}

	/**
	 * Waits for queued requests (or the next ping while signed in) and joins them into one body.
	 * Returns null when there is nothing to send yet.
	 */
	private String nextBody() {
		synchronized (queue) {
			// The worker waits only if the queue is empty. With a session it wakes after
			// pollInterval ms at most, so a ping goes out; without one, wait(0) blocks until send
			// notifies.
			if (queue.size() == 0) {
				try {
					queue.wait(session != null ? pollInterval : 0);
				} catch (InterruptedException e) {
					return null;
				}
			}
		}
		StringBuffer sb = new StringBuffer();
		byte[] buffer = null;
		// The size test runs before each element, so a body can overrun MAX_BODY by one element.
		// For example, at 16,000 characters a further chunk of about 4,100 is still appended.
		while (sb.length() < MAX_BODY) {
			Object head;
			// The head is only peeked here and is removed once it has been handled, so an upload
			// stays first across its chunk passes.
			synchronized (queue) {
				if (queue.size() == 0) {
					break;
				}
				head = queue.firstElement();
			}
			if (head instanceof String) {
				sb.append((String) head);
				queue.removeElement(head);
				continue;
			}
			Upload upload = (Upload) head;
			BoundedStreamReader reader = upload.reader;
			// The first time an upload is reached, a null stream or negative remaining means its
			// source is not ready. The upload is retried until 15 seconds after it was created;
			// after that, or when a PictureUpload is cancelled, it is removed, closed and failed.
			if (!upload.started) {
				if (reader.stream == null || reader.remaining < 0) {
					boolean cancelled = reader instanceof PictureUpload && ((PictureUpload) reader).cancelled;
					if (!cancelled && System.currentTimeMillis() < upload.deadline) {
						// The file is still being opened; other requests do not wait for it.
						if (sb.length() == 0) {
							// The worker sleeps only when the body is still empty, so it does not
							// spin. Requests already in the body are sent without the delay.
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
							}
						}
						break;
					}
					queue.removeElement(head);
					reader.closeStream();
					upload.failed();
					continue;
				}
				// started is set before the header is appended, so describe() is sent once. It
				// also stops cancelOutgoingMail from removing an upload whose data is already
				// going out.
				upload.started = true;
				sb.append(reader.describe());
			}
			// A single chunk buffer is allocated per body and reused for each chunk.
			if (buffer == null) {
				buffer = new byte[CHUNK];
			}
			// Each pass sends one chunk of the head upload and loops back to it. The 3,072 bytes
			// of a chunk become 4,096 Base64 characters, so four chunks (12 KiB) fit before the
			// body passes MAX_BODY. When remaining reaches zero, or a read yields nothing, the
			// upload is removed and closed.
			int n = reader.remaining > 0 ? reader.readChunk(buffer) : -1;
			if (n > 0) {
				// encode(buffer, n) encodes only the n bytes just read. finish() runs after each
				// chunk; for a ChatFile it reports progress.
				sb.append(reader.transform(new String(Base64Codec.encode(buffer, n))));
				reader.finish();
			} else {
				queue.removeElement(head);
				reader.closeStream();
			}
		}
		// With nothing to send and no session, null is returned. While signed in, a <ping/>
		// fetches the events the server holds.
		if (sb.length() == 0) {
			if (session == null) {
				return null;
			}
			sb.append("<ping/>");
		}
		return sb.toString();
	}

	/** One HTTP exchange: POSTs the body and returns the answer's body. */
	private byte[] post(String body) throws IOException {
		// The URL is rebuilt for every exchange, and each exchange opens and closes its own
		// connection.
		String url = (secure ? "https://" : "http://") + host + ":" + port + "/";
		HttpConnection connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
		InputStream in = null;
		try {
			// Content-Length counts UTF-8 bytes, not characters: "é" is one character but two
			// bytes.
			byte[] data = body.getBytes("UTF-8");
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("Content-Length", String.valueOf(data.length));
			// The header is left out before sign-in, when session is still null.
			if (session != null) {
				connection.setRequestProperty("X-Session", session);
			}
			OutputStream out = connection.openOutputStream();
			out.write(data);
			out.close();
			int code = connection.getResponseCode();
			// A status other than 200 becomes an IOException, which run treats as a lost
			// connection.
			if (code != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			in = connection.openInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// Reading stops when read returns 0 or -1.
			while ((n = in.read(buffer)) > 0) {
				answer.write(buffer, 0, n);
			}
			return answer.toByteArray();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			connection.close();
		}
	}

	/** A stream sent as a header element followed by chunk elements. */
	private class Upload {
		/**
		 * Deadline of 15 seconds after creation for the reader's stream to become ready. failed()
		 * does nothing here; uploadSpacesPicture overrides it.
		 */
		final BoundedStreamReader reader;
		final long deadline = System.currentTimeMillis() + 15000;
		boolean started;

		Upload(BoundedStreamReader reader) {
			this.reader = reader;
		}

		void failed() {
		}
	}

	/** Streams the data of an accepted chat file offer. */
	private final class ChatFile extends BoundedStreamReader {
		private final String chatId;
		private final String transferId;
		private final ChatRoom room;
		private FileConnection file;

		/**
		 * super receives no stream and -1 remaining, and the fields are filled in below. Bytes are
		 * read from memory; otherwise the file is opened now. If opening its stream fails, the
		 * file is closed and the exception reaches sendChatFile's caller before anything is
		 * queued.
		 */
		ChatFile(String chatId, String transferId, String fileUrl, byte[] data, ChatRoom room) throws IOException {
			super(ClientListener.this, null, -1);
			this.chatId = chatId;
			this.transferId = transferId;
			this.room = room;
			if (data != null) {
				stream = new ByteArrayInputStream(data);
				remaining = data.length;
			} else {
				file = (FileConnection) Connector.open(fileUrl, Connector.READ);
				try {
					// The file size is cast to int and becomes the byte count still to send.
					remaining = (int) file.fileSize();
					stream = file.openInputStream();
				} catch (IOException e) {
					file.close();
					throw e;
				}
			}
		}

		public void finish() {
			// Reports the running byte count to ChatManager after each chunk of an outgoing file.
			ChatManager.instance.setTransferProgress(transferId, bytesRead, room);
		}

		public String describe() {
			// An empty header means a chat file goes straight to data elements.
			return "";
		}

		public String transform(String s) {
			return "<fileTransferData" + attr("chatId", chatId) + attr("transferId", transferId) + attr("data", s) + "/>";
		}

		public void closeStream() {
			// Besides the stream, the FileConnection opened in the constructor is closed; that
			// connection is null for in-memory data.
			super.closeStream();
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** A mail attachment sent ahead of the mail that names it. */
	private final class MailAttachment extends BoundedStreamReader {
		private final String messageId;
		private final String attId;
		private final String fileName;

		MailAttachment(String messageId, String attId, String fileName, int size, InputStream in) {
			super(ClientListener.this, in, size);
			this.messageId = messageId;
			this.attId = attId;
			this.fileName = fileName;
		}

		public void finish() {
		}

		/**
		 * The header is built before any chunk is read, so remaining is still the full attachment
		 * size.
		 */
		public String describe() {
			return "<uploadMailAttachment" + attr("messageId", messageId) + attr("attId", attId)
					+ attr("fileName", fileName) + attr("size", String.valueOf(remaining)) + "/>";
		}

		public String transform(String s) {
			return "<uploadMailAttachmentData" + attr("messageId", messageId) + attr("attId", attId)
					+ attr("data", s) + "/>";
		}
	}

	final void sendChatFile(String chatId, String transferId, String fileUrl, byte[] data, ChatRoom room)
			throws IOException {
		// The room is recorded before the reader is built. Building it can throw IOException while
		// opening the file, and nothing is queued in that case.
		transferRooms.put(transferId, room);
		send(new Upload(new ChatFile(chatId, transferId, fileUrl, data, room)));
	}

	/** Accepts an offered file, to be written as fileName into the folder dirUrl. */
	final void acceptFile(String chatId, String transferId, String dirUrl, String fileName, ChatRoom room) {
		try {
			// The destination is registered with the parser before the peer is told to send. If
			// that fails, the offer is denied, ChatManager cancels it, and no accept goes out.
			client.addFileTransfer(chatId, transferId, dirUrl, fileName, room);
		} catch (Throwable e) {
			e.printStackTrace();
			send("<denyFileTransfer" + attr("chatId", chatId) + attr("transferId", transferId) + "/>");
			ChatManager.instance.cancelTransfer(transferId, room);
			return;
		}
		transferRooms.put(transferId, room);
		send("<acceptFileTransfer" + attr("chatId", chatId) + attr("transferId", transferId) + "/>");
	}

	private static String date(Calendar c) {
		if (c == null) {
			return null;
		}
		// Formats as year,month,day with a 1-based month, since Calendar.MONTH counts from 0; 5
		// March 1990 gives "1990,3,5". A null Calendar gives null, so attr leaves birthDate out.
		return c.get(Calendar.YEAR) + "," + (c.get(Calendar.MONTH) + 1) + "," + c.get(Calendar.DAY_OF_MONTH);
	}

	private static MessengerHub hub() {
		return MessengerHub.getInstance();
	}

	/** The roster entry of an account; one that is not in the roster gets a stand-alone entry. */
	private Buddy contact(String id, String dsn) {
		// Looks the id up in the roster of session 0. If there is no roster or no match, a
		// stand-alone Buddy is reused or created under the strangers lock. It is named by dsn, or
		// by the id when dsn is null, and a dsn given after the first call is not applied.
		ContactRoster roster = hub().getSession((byte) 0);
		Buddy buddy = roster != null ? roster.findItem(id) : null;
		if (buddy == null) {
			synchronized (strangers) {
				buddy = (Buddy) strangers.get(id);
				if (buddy == null) {
					buddy = new Buddy(id, id, dsn != null ? dsn : id, new String[0], (byte) 0, true);
					strangers.put(id, buddy);
				}
			}
		}
		return buddy;
	}

	// ------------------------------------------------------------------ requests

	/** Signs in; the answer is connected or connectionFailed. */
	public boolean login(String user, String password) {
		// The credentials are kept for loginAgain. Clearing session stops pings and the X-Session
		// header until onConnected. The method returns true at once, before any answer.
		this.user = user;
		this.password = password;
		session = null;
		closing = false;
		send("<login" + attr("usn", user) + attr("pwd", password) + "/>");
		return true;
	}

	/** Own presence and personal message. */
	public void setStatus(byte status, String label) {
		send("<setStatus" + attr("sts", String.valueOf(status)) + attr("stt", label) + "/>");
	}

	/** Signs out. */
	public void logout() {
		// Pending requests are dropped first. A logout is queued only when signed in; otherwise
		// only the queue is cleared.
		synchronized (queue) {
			queue.removeAllElements();
		}
		if (session != null) {
			closing = true;
			send("<logout/>");
		}
	}

	/** Drops the connection state before a new login: the next getConnection() starts afresh. */
	public void dropConnection() {
		// Stops the worker and the parser, then has ServerConfig discard this connection.
		stopWorker();
		session = null;
		setOnline(false);
		ServerConfig.getInstance().resetConnection();
	}

	/** Forgets the account: its credentials, session and cached contact list. */
	public void forgetAccount() {
		user = null;
		password = null;
		RecordStorage.deleteSession();
		RecordStorage.deleteContacts();
		RecordStorage.deleteListId();
	}

	/** Signs in again with the account last used. */
	public void loginAgain() {
		if (user != null) {
			login(user, password);
		}
	}

	/** Signed out, back to a fresh sign-in: only a logout still on its way is kept. */
	public void resetSession() {
		synchronized (queue) {
			// contains compares by equals, so only a queued String equal to "<logout/>" is kept.
			// The session survives until run sees that logout go out.
			boolean logout = closing && queue.contains("<logout/>");
			queue.removeAllElements();
			if (logout) {
				queue.addElement("<logout/>");
			}
		}
		if (!closing) {
			session = null;
			setOnline(false);
		}
		ChatManager.instance.clearAll();
		ChatManager.instance.clearQueue();
	}

	/** Cancels the auto-subscription. */
	public void onAbort() {
		send("<cancelAutoSuscription/>");
	}

	public void syncContacts() {
		send("<syncContacts" + attr("syncId", "0") + "/>");
	}

	/** Mail folder list. */
	public void syncMailFolders() {
		send("<syncMailFolders/>");
	}

	/** Contact details. */
	public void getContact(String contactId) {
		send("<getContact" + attr("id", contactId) + "/>");
	}

	/** Accepts an authorization request by adding its sender. */
	public void acceptAuthRequest(String usn) {
		send("<addContact" + attr("type", "0") + attr("usn", usn) + "/>");
	}

	/** Denies an authorization request. */
	public void denyAuthRequest(String usn) {
		send("<denyAuthRequest" + attr("usn", usn) + "/>");
	}

	public void removeContact(String usn) {
		send("<removeContact" + attr("usn", usn) + "/>");
	}

	public void blockContact(String usn) {
		send("<blockContact" + attr("usn", usn) + "/>");
	}

	/** Drops a queued outgoing mail: its attachment upload and the send itself. */
	public void cancelOutgoingMail(String uid) {
		synchronized (queue) {
			// Iterates backwards so that removing an element does not skip the next one.
			for (int i = queue.size() - 1; i >= 0; i--) {
				Object o = queue.elementAt(i);
				if (o instanceof Upload && ((Upload) o).reader instanceof MailAttachment
						&& uid.equals(((MailAttachment) ((Upload) o).reader).messageId)) {
					// An attachment whose header has already been sent stays in the queue and
					// finishes.
					if (((Upload) o).started) {
						continue;
					}
					queue.removeElementAt(i);
				} else if (o instanceof String && ((String) o).startsWith("<sendMailMessage" + attr("messageId", uid))) {
					queue.removeElementAt(i);
				}
			}
		}
	}

	/** Uploads the display picture from a file. */
	public void uploadDisplayPicture(String fileUrl) throws IOException {
		ProfilePictureUpload upload = new ProfilePictureUpload(this, fileUrl);
		// A profile picture whose stream did not open fails at once, rather than waiting out the
		// upload deadline.
		if (upload.stream == null) {
			upload.closeStream();
			throw new IOException(fileUrl);
		}
		send(new Upload(upload));
	}

	/** Uploads a picture file to the space. */
	public void uploadSpacesPicture(String caption, final String fileName, String fileUrl) throws IOException {
		send(new Upload(new PictureUpload(this, fileUrl, fileName, caption)) {
			// Reports a spaces picture that was cancelled, or that could not be read within the
			// deadline, with reason "0". The byte-array variant below has no such report.
			void failed() {
				onUploadSpacesPictureFailed(fileName, "0");
			}
		});
	}

	/** Uploads picture bytes (a camera shot) to the space. */
	public void uploadSpacesPictureData(String caption, String fileName, byte[] data) {
		send(new Upload(new PictureUpload(this, data, fileName, caption)));
	}

	/** Edits the own profile; null leaves a value as it is. */
	public void modifyProfile(String displayName, String personalStatus) {
		send("<modifyProfile" + attr("displayName", displayName) + attr("personalStatus", personalStatus) + "/>");
	}

	/** Adds a contact (messenger address and/or address-book details). */
	public void addContact(byte type, String messengerAddress, String firstName, String lastName, String nickname,
			String email, String phone, String location, Calendar birthday) {
		send("<addContact" + attr("type", String.valueOf(type)) + attr("usn", messengerAddress)
				+ attr("firstName", firstName) + attr("lastName", lastName) + attr("quickName", nickname)
				+ attr("email", email) + attr("phone", phone) + attr("location", location)
				+ attr("birthDate", date(birthday)) + "/>");
	}

	/** Changes a contact's details; null leaves a value as it is. */
	public void modifyContact(String id, String name, String firstName, String lastName, String phone,
			String location, String email, Calendar birthday, String nickname, String messengerAddress) {
		send("<modifyContact" + attr("id", id) + attr("firstName", firstName) + attr("lastName", lastName)
				+ attr("phone", phone) + attr("location", location) + attr("email", email)
				+ attr("birthDate", date(birthday)) + attr("quickName", nickname) + attr("usn", messengerAddress) + "/>");
	}

	/** Mail notifications on or off. */
	public void setMailNotifications(boolean enabled) {
		send("<setMailNotifications" + attr("enable", String.valueOf(enabled)) + "/>");
	}

	/** SMS notification for new mail ("mail") or messages ("im"). */
	public void setSmsNotifications(String type, boolean enabled) {
		send("<setSmsNotifications" + attr("type", type) + attr("enable", String.valueOf(enabled)) + "/>");
	}

	/** Account on another network (protocol 0..3), saved after the sign-in's ugid 0. */
	public void setNetworkAccount(byte protocol, String user, String password, boolean enabled) {
		// The record slot is protocol + 1, while ugid is the protocol itself: protocol 2 is saved
		// as record 3 and sent as ugid 2.
		RecordStorage.saveUser((byte) (protocol + 1), enabled, user, password);
		send("<setNetworkAccount" + attr("ugid", String.valueOf(protocol)) + attr("usn", user) + attr("pwd", password)
				+ attr("enable", String.valueOf(enabled)) + "/>");
	}

	/** Message list of a mail folder. */
	public void syncMailMessages(String syncKey, String folderId) {
		send("<syncMailMessages" + attr("syncId", syncKey) + attr("folderId", folderId) + "/>");
	}

	/** Body, recipients and attachment list of a mail, up to size bytes of text. */
	public void getMailMessage(String folderId, String id, long size, boolean truncated) {
		send("<getMailMessage" + attr("folderId", folderId) + attr("id", id) + attr("size", String.valueOf(size)) + "/>");
	}

	public void markMessageAsRead(String folderId, String id, boolean read) {
		send("<markMessageAsRead" + attr("folderId", folderId) + attr("id", id) + attr("read", String.valueOf(read)) + "/>");
	}

	public void moveMailToFolder(String folderId, String id, String newFolderId) {
		send("<moveMailToFolder" + attr("folderId", folderId) + attr("id", id) + attr("newFolderId", newFolderId) + "/>");
	}

	public void deleteMailMessage(String folderId, String id) {
		send("<deleteMailMessage" + attr("folderId", folderId) + attr("id", id) + "/>");
	}

	/** Downloads a mail attachment into the file fileUrl. */
	public void getMailAttachment(String folderId, String id, String attId, String fileUrl) {
		try {
			// The destination file is registered with the parser first. If that throws, the
			// failure callback runs and no request is sent.
			client.addMailAttachmentTransfer(folderId, id, attId, fileUrl);
		} catch (IOException e) {
			e.printStackTrace();
			onGetMailAttachmentFailed(folderId, id, attId, "0");
			return;
		}
		send("<getMailAttachment" + attr("folderId", folderId) + attr("messageId", id) + attr("attId", attId) + "/>");
	}

	/** Uploads a mail attachment ahead of the sendMail with the same uid. */
	public void uploadMailAttachment(String uid, String attId, String fileName, int size, InputStream in) {
		// The whole stream is copied into memory. size only sets the initial capacity, and the
		// header uses the number of bytes actually read. On a read error nothing is queued.
		byte[] data;
		try {
			// The caller closes its file right after this call, so the data is read now.
			ByteArrayOutputStream copy = new ByteArrayOutputStream(size > 0 ? size : 32);
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				copy.write(buffer, 0, n);
			}
			data = copy.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		send(new Upload(new MailAttachment(uid, attId, fileName, data.length, new ByteArrayInputStream(data))));
	}

	/** Sends a mail; mode is NEW, REPLY, REPLYALL or FORWARD. */
	public void sendMailMessage(String uid, boolean saveSentCopy, String from, String mode, boolean isReply,
			String originalUid, String subject, String recipients, String body, int attachmentCount) {
		send("<sendMailMessage" + attr("messageId", uid) + attr("saveSent", String.valueOf(saveSentCopy))
				+ attr("from", from) + attr("mode", mode) + attr("originalId", originalUid) + attr("subject", subject)
				+ attr("recipients", recipients) + attr("text", body) + attr("attachments", String.valueOf(attachmentCount))
				+ "/>");
	}

	// Declared by ServerConnection but asked for by nothing in the program.
	public void setVisible(boolean visible) {
	}

	public void onQuit() {
	}

	public void onPause() {
	}

	public void onCodeReceived(byte code) {
	}

	public void onNoticeReceived(byte type, String text) {
	}

	public void onEntryReceived(byte type, String id, String name, byte state, boolean archived, String url,
			boolean visible, boolean locked, boolean temporary, String parent, String badge) {
	}

	/** The IdleWatcher found a request stuck for a minute: later requests go on a new thread. */
	public void onTimeout() {
		// Retires the stuck worker, so its late answer or exception is ignored. lost then empties
		// the queue and reports, and the next send starts a fresh worker.
		synchronized (this) {
			workerThread = null;
		}
		lost("0");
	}

	// ------------------------------------------------------------------ upload session (EventListener)

	public void onProgress(String fileName, int bytes) {
		hub().onUploadProgress(fileName, bytes);
	}

	public void onEvent(String handle, String screenName, int eventCode, Object attachment) {
	}

	// ------------------------------------------------------------------ MessengerClient callbacks

	/** true when the parser was stopped. */
	public void setBusy(boolean stopped) {
	}

	public void setConnectionState(byte state) {
		// Only the offline state is acted on; it goes through lost like a failed exchange.
		if (state == offline) {
			lost("0");
		}
	}

	public void onConnected(String pwd, Calendar serverTime) {
		// The pwd argument becomes the session token sent as X-Session. The contact sync and
		// getProfile are queued and go out in the next body.
		session = pwd;
		setOnline(true);
		ClockOffset.instance.syncTo(serverTime);
		syncContacts();
		send("<getProfile/>");
		hub().onConnected(pwd, serverTime);
	}

	public void onPendingUrl(String url) {
		hub().onPendingUrl(url);
	}

	public void onConnectionLost(String reason) {
		// lost also calls this, after it has cleared the queue.
		session = null;
		setOnline(false);
		hub().onConnectionLost(reason);
	}

	public void onRedirectLogin(String url, String port) {
		hub().onRedirectLogin(url, port);
	}

	public void onReAuthenticate() {
		// Sends login again with the stored credentials; nothing is sent once forgetAccount has
		// cleared them.
		loginAgain();
	}

	public void onSignUpUrl(String url) {
		hub().onSignUpUrl(url);
	}

	public void onBuildUpdateNone() {
		hub().onBuildUpdateNone();
	}

	public void onBuildUpdate(String newBuild, String title, String text, String url, String urlText,
			String cancelText, boolean mandatory) {
		hub().onBuildUpdate(newBuild, title, text, url, urlText, cancelText, mandatory);
	}

	public void onServerMessage(String title, String text) {
		hub().onServerMessage(title, text);
	}

	public void onGenericError(String code) {
		hub().onGenericError(code);
	}

	public void onFatalError(String code) {
		hub().onFatalError(code);
	}

	public void onGroup(String id, String name) {
		hub().onGroup(id, name);
	}

	public void onContactSyncList(String syncId, Vector contacts) {
		hub().onContactSyncList(syncId, contacts);
	}

	public void onSyncContactsCompleted() {
		hub().onSyncContactsCompleted();
	}

	public void onSyncContactsFailed(String reason) {
		hub().onSyncContactsFailed(reason);
	}

	public void onNewAuthRequest(String usn, String dsn) {
		hub().onNewAuthRequest(usn, dsn);
	}

	public void onDenyAuthRequestFailed(String reason) {
		hub().onDenyAuthRequestFailed(reason);
	}

	public void onAddContactFailed(String reason) {
		hub().onAddContactFailed(reason);
	}

	public void onRemoveContactSucceed(String usn) {
		hub().onRemoveContactSucceed(usn);
	}

	public void onRemoveContactFailed() {
		hub().onRemoveContactFailed();
	}

	public void onModifyContactFailed(String reason) {
		hub().onModifyContactFailed(reason);
	}

	public void onGetContactFailed(String reason) {
		hub().onGetContactFailed(reason);
	}

	public void onSetStatusFailed() {
		hub().onSetStatusFailed();
	}

	public void onContactInfo(String id, String firstName, String lastName, String location, Calendar birthDate,
			String phone, String email, String quickName, String spaceUrl, boolean spaceGleam) {
		hub().onContactInfo(id, firstName, lastName, location, birthDate, phone, email, quickName, spaceUrl, spaceGleam);
	}

	public void onContactPicture(String contactId, boolean compressed, byte[] data) {
		hub().onContactPicture(contactId, compressed, data);
	}

	public void onProfileInfo(String displayName, String personalStatus, String spaceUrl) {
		hub().onProfileInfo(displayName, personalStatus, spaceUrl);
	}

	public void onProfilePicture(byte[] data) {
		hub().onProfilePicture(data);
	}

	public void onGetProfileFailed(String reason) {
		hub().onGetProfileFailed(reason);
	}

	public void onModifyProfileFailed(String reason) {
		hub().onModifyProfileFailed(reason);
	}

	public void onNewProfilePictureFailed(String reason) {
		hub().onNewProfilePictureFailed(reason);
	}

	public void onRemoveProfilePictureFailed(String reason) {
		hub().onRemoveProfilePictureFailed(reason);
	}

	// chats

	public void onInviteContactSucceed(String csi, String syncId, String cti) {
		// A successful invite opens a chat whose only member is the invited contact.
		ChatManager.instance.openConversation(csi, syncId, new Buddy[] { contact(cti, null) });
	}

	public void onInviteContactFailed(String cti, String reason) {
		ChatManager.instance.handleStatusCode(contact(cti, null), reason);
	}

	public void onInviteContactInChatFailed(String cti, String chatId, String reason) {
		ChatManager.instance.handleNotice(contact(cti, null), chatId, reason);
	}

	public void onNewChat(String id, String syncId, String from) {
		ChatManager.instance.openConversation(id, syncId, new Buddy[] { contact(from, null) });
	}

	public void onNewChatWithDsn(String id, String syncId, String from, String dsn) {
		ChatManager.instance.openConversation(id, syncId, new Buddy[] { contact(from, dsn) });
	}

	public void onChat(String id, String syncId, Vector attendees) {
		// Each attendee is a String array holding the account id and, optionally, a display name.
		Buddy[] members = new Buddy[attendees.size()];
		for (int i = 0; i < members.length; i++) {
			String[] attendee = (String[]) attendees.elementAt(i);
			members[i] = contact(attendee[0], attendee.length > 1 ? attendee[1] : null);
		}
		ChatManager.instance.openConversation(id, syncId, members);
	}

	public void onNewAttendee(String chatId, String syncId, String id) {
		ChatManager.instance.addMember(contact(id, null), chatId, syncId);
	}

	public void onNewAttendeeWithDsn(String chatId, String syncId, String id, String dsn) {
		ChatManager.instance.addMember(contact(id, dsn), chatId, syncId);
	}

	public void onAttendeeJoined(String chatId, String id) {
		ChatManager.instance.onContactJoined(contact(id, null), chatId);
	}

	public void onAttendeeInvited(String chatId, String id, String dsn) {
		ChatManager.instance.onContactJoined(contact(id, dsn), chatId);
	}

	public void onNewMessage(String csi, String syncId, String cti, String txt) {
		ChatManager.instance.addContact(csi, syncId, contact(cti, null), txt);
	}

	public void onChatMessage(String csi, String syncId, String cti, String txt) {
		ChatManager.instance.addContact(csi, syncId, contact(cti, null), txt);
	}

	public void onSendMessageFailed(String csi, String txt, String reason) {
		ChatManager.instance.handleStatus(csi, txt, reason);
	}

	public void onChatLeft(String cti, String csi, String syncId) {
		ChatManager.instance.removeMember(contact(cti, null), csi, syncId);
	}

	public void onChatClosed(String chatId) {
		ChatManager.instance.closeConversation(chatId);
	}

	// chat file transfers

	public void onNewFileTransfer(String chatId, String syncId, String fromId, String transferId, String fileName,
			int size) {
		ChatManager.instance.queueMessage(chatId, syncId, contact(fromId, null), transferId, fileName, size);
	}

	public void onNewFileTransferDsn(String chatId, String syncId, String fromId, String dsn, String transferId,
			String fileName, int size) {
		ChatManager.instance.queueMessage(chatId, syncId, contact(fromId, dsn), transferId, fileName, size);
	}

	public void onStartFileTransfer(String chatId, String transferId, int size) {
	}

	/** Progress of an incoming file, after each chunk. */
	public void onTransferDone(String chatId, String transferId, int bytesWritten, Object room) {
		ChatManager.instance.setTransferProgress(transferId, bytesWritten, room);
	}

	public void onFileTransferDataReceived(String chatId, String transferId, Object room) {
		// An incoming file has fully arrived, so its room entry is dropped before ChatManager
		// completes it.
		transferRooms.remove(transferId);
		ChatManager.instance.completeTransfer(transferId, room);
	}

	public void onFileTransferDataFailed(String chatId, String transferId, Object room) {
		// The writer registered by acceptFile is removed from the parser before the transfer is
		// cancelled.
		client.removeFileTransfer(chatId, transferId);
		ChatManager.instance.cancelTransfer(transferId, room);
	}

	public void onFileTransferAccepted(String chatId, String fileName, String transferId) {
		ChatManager.instance.onReceiveData(chatId, fileName, transferId);
	}

	public void onFileTransferDenied(String chatId, String fileName) {
		ChatManager.instance.handleTransferStatus(chatId, fileName, "104");
	}

	public void onFileTransferCanceled(String chatId, String transferId) {
		// Only transfers that have a recorded room are cancelled; unknown ids are ignored.
		Object room = transferRooms.remove(transferId);
		if (room != null) {
			ChatManager.instance.cancelTransfer(transferId, room);
		}
	}

	public void onNewFileTransferFailed(String chatId, String fileName, String reason) {
		ChatManager.instance.handleTransferStatus(chatId, fileName, reason);
	}

	/** The peer has all of a file we sent. */
	public void onFileTransferCompleted(String chatId, String transferId, String transferStatus) {
		// The peer has the whole file, so the room entry is dropped and ChatManager removes the
		// transfer.
		transferRooms.remove(transferId);
		ChatManager.instance.removeTransfer(chatId, transferId);
	}

	/** A file being written was opened; returns its id for fileCompleted. */
	public int registerFile(String fileUrl) {
		// The counter is incremented under the files lock, so concurrent callers get distinct ids
		// starting at 1.
		synchronized (files) {
			files.put(new Integer(++fileCount), fileUrl);
			return fileCount;
		}
	}

	public void fileCompleted(int id) {
		synchronized (files) {
			files.remove(new Integer(id));
		}
	}

	// contacts cached in the record store (RecordStorage.loadContacts)

	public void groupLoaded(int recordId, String name, String groupId) {
		hub().onGroup(groupId, name);
	}

	public void contactLoaded(int recordId, String email, String nickname, String displayName, String[] groups,
			String phone, String extra, boolean popMessages, boolean offlineMessages, boolean profileAccess,
			String authMessage) {
		// Wraps the cached contact in a one-entry list of the same Object[] shape as a sync list,
		// passed with a null syncId.
		Vector contacts = new Vector();
		contacts.addElement(new Object[] { email, email, displayName, groups, "", null, null, null, null, "6", nickname,
				null, email, Boolean.FALSE });
		hub().onContactSyncList(null, contacts);
	}

	// mail

	public void onNewMailArrived(String fromEmail, String subject) {
		hub().onNewMailArrived(fromEmail, subject);
	}

	public void onMailFolder(String syncId, String folderId, String displayName) {
		hub().onMailFolder(syncId, folderId, displayName);
	}

	public void onSyncMailFoldersFailed(String reason) {
		hub().onSyncMailFoldersFailed(reason);
	}

	public void onMailMessageListStart(String syncId, String folderId) {
		hub().onMailMessageListStart(syncId, folderId);
	}

	public void onMailMessage(String syncId, String folderId, String id, Calendar dateSent, boolean read, int size,
			boolean hasAttachments, String subject, String fromName, String fromEmail) {
		hub().onMailMessage(syncId, folderId, id, dateSent, read, size, hasAttachments, subject, fromName, fromEmail);
	}

	public void onMailMessageDeleted(String syncId, String folderId, String id) {
		hub().onMailMessageDeleted(syncId, folderId, id);
	}

	public void onNoMailMessages(String folderId) {
		hub().onNoMailMessages(folderId);
	}

	public void onSyncMailMessagesFailed(String folderId, String reason) {
		hub().onSyncMailMessagesFailed(folderId, reason);
	}

	public void onMailMessageBody(String folderId, String id, String text, boolean more) {
		hub().onMailMessageBody(folderId, id, text, more);
	}

	public void onMailMessageRecipient(String folderId, String id, boolean isTo, boolean truncated, String[] emails) {
		hub().onMailMessageRecipient(folderId, id, isTo, truncated, emails);
	}

	public void onMailAttachment(String folderId, String id, String attId, String filename, int size,
			String contentType, boolean canDownload) {
		hub().onMailAttachment(folderId, id, attId, filename, size, contentType, canDownload);
	}

	public void onGetMailMessageFailed(String folderId, String id, String reason) {
		hub().onGetMailMessageFailed(folderId, id, reason);
	}

	public void onMailAttachmentData(String folderId, String id, String attId) {
		hub().onMailAttachmentData(folderId, id, attId);
	}

	public void onMailAttachmentDataError(String folderId, String id, String attId) {
		hub().onMailAttachmentDataError(folderId, id, attId);
	}

	public void onGetMailAttachmentFailed(String folderId, String id, String attId, String reason) {
		hub().onGetMailAttachmentFailed(folderId, id, attId, reason);
	}

	public void onSendMailMessageSucceed(String messageId) {
		hub().onSendMailMessageSucceed(messageId);
	}

	public void onSendMailMessageFailed(String messageId, String reason) {
		hub().onSendMailMessageFailed(messageId, reason);
	}

	public void onMoveMailToFolderSucceeded(String folderId, String id, String newFolderId) {
		hub().onMoveMailToFolderSucceeded(folderId, id, newFolderId);
	}

	public void onMoveMailToFolderFailed(String folderId, String id, String newFolderId, String reason) {
		hub().onMoveMailToFolderFailed(folderId, id, newFolderId, reason);
	}

	public void onDeleteMailMessageFailed(String folderId, String id, String reason) {
		hub().onDeleteMailMessageFailed(folderId, id, reason);
	}

	// spaces upload

	public void onUploadSpacesPictureSucceed(String fileName) {
		hub().onUploadSpacesPictureSucceed(fileName);
	}

	public void onUploadSpacesPictureFailed(String fileName, String reason) {
		hub().onUploadSpacesPictureFailed(fileName, reason);
	}

	// billing

	public void onBalanceResponse(String minutes, String expiration, String renewable, String brandId) {
		hub().onBalanceResponse(minutes, expiration, renewable, brandId);
	}

	public void onGetBalanceFailed(String reason, String message, String title) {
		hub().onGetBalanceFailed(reason, message, title);
	}

	public void onGetContractSucceed(String id, String since, String expiration, String text, String title,
			String renewable) {
		hub().onGetContractSucceed(id, since, expiration, text, title, renewable);
	}

	public void onGetContractFailed(String id, String reason, String message, String title) {
		hub().onGetContractFailed(id, reason, message, title);
	}

	public void onContractOptionsTitle(String[] titles) {
		hub().onContractOptionsTitle(titles);
	}

	public void onContractOption(String id, String[] texts) {
		hub().onContractOption(id, texts);
	}

	public void onCancelAutoSubscriptionResponse(String reason) {
		hub().onCancelAutoSubscriptionResponse(reason);
	}

	public void onBillingTimeout(String title, String message) {
		hub().onBillingTimeout(title, message);
	}

	public void onSendIdentificationSms(String text, String number) {
		hub().onSendIdentificationSms(text, number);
	}
}
