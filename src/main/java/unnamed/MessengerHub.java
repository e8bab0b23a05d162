/*
 * Holds the client's shared state and turns connection callbacks into model changes and
 * notifications. Each incoming event first updates state held here (rosters, own profile, status,
 * the mail cache), then tells the listeners, the callback and the messenger screen, in that order.
 * Listener arrays are copied before each dispatch, so a listener may register or unregister during
 * a callback without disturbing the loop. The mail cache keeps folders and per-folder header
 * Vectors sorted by Orderable.compareTo and reports each insert position to the MailListener
 * watchers, so views can insert rows without rereading the whole list. Closing the main service's
 * session also empties the mail cache.
 */
package unnamed;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import ini.gui.ItMobile;
import ini.gui.MessengerScreen;

/**
 * The model the screens read: the contact roster of each service, the own profile, the mail
 * cache (folders and mail headers, newest first) and the listeners that ClientListener's
 * callbacks reach through it. HubListener listeners get the raw protocol events,
 * MailListener watchers the mail model events, and the one ResultCallback the Spaces and
 * account results.
 */
public final class MessengerHub {
	/**
	 * Created on first use by getInstance; the synchronized accessor keeps two threads calling it
	 * at the same time from building two hubs.
	 */
	private static MessengerHub instance;

	/**
	 * Rosters keyed by new Integer(kind); Integer compares by value, so a fresh Integer built from
	 * the same byte finds the same entry.
	 */
	private final Hashtable sessions = new Hashtable();
	private final Vector listeners = new Vector();
	private final Vector watchers = new Vector();
	/**
	 * The callback has a single slot: setCallback replaces any earlier one, and while it is null
	 * every callback notification is skipped.
	 */
	private ResultCallback callback;

	/**
	 * Starts at 6, which statusText shows as offline, until onConnected sets 0 or setStatus stores
	 * another value.
	 */
	private byte status = 6;
	private String userName;
	private String displayName;
	private String personalMessage;
	private String spacesUrl;
	private byte[] avatar;

	// MailFolder entries in MailFolder order (parentId is the folder id, folderId its sync key);
	// mails holds a Vector of FileEntry per folder id (FileEntry.path is the mail uid).
	private final Vector folders = new Vector();
	/**
	 * Keyed by folder id; each value is a Vector that putFolder or putMailHeader creates on first
	 * sight of that folder.
	 */
	private final Hashtable mails = new Hashtable();

	public static synchronized MessengerHub getInstance() {
		if (instance == null) {
			instance = new MessengerHub();
		}
		return instance;
	}

	/**
	 * Localized name of a presence byte (0 online ... 6 offline, as ProfileEditForm lists them).
	 */
	public static String statusText(byte presence) {
		// Any byte outside 0 to 5, including 6 and negative values, falls to the default and reads
		// as offline.
		switch (presence) {
		case 0: return Messages.getMessageText("Status_Online");
		case 1: return Messages.getMessageText("Status_Busy");
		case 2: return Messages.getMessageText("Status_BeRightBack");
		case 3: return Messages.getMessageText("Status_Away");
		case 4: return Messages.getMessageText("Status_OnThePhone");
		case 5: return Messages.getMessageText("Status_OutToLunch");
		default: return Messages.getMessageText("Status_Offline");
		}
	}

	// ---- listeners

	public void addListener(HubListener l) {
		synchronized (listeners) {
			// Checked under the Vector's lock so two threads adding the same listener cannot both
			// pass the contains test and register it twice.
			if (!listeners.contains(l)) listeners.addElement(l);
		}
	}

	public void removeListener(HubListener l) {
		listeners.removeElement(l);
	}

	public void addWatcher(MailListener l) {
		synchronized (watchers) {
			if (!watchers.contains(l)) watchers.addElement(l);
		}
	}

	public void setCallback(ResultCallback c) {
		callback = c;
	}

	/**
	 * Snapshot taken under the Vector's lock; dispatch loops walk the array, so a listener added
	 * or removed during a callback affects the next event, not the current one.
	 */
	private static Object[] copy(Vector v) {
		synchronized (v) {
			Object[] a = new Object[v.size()];
			v.copyInto(a);
			return a;
		}
	}

	private HubListener[] listeners() {
		Object[] a = copy(listeners);
		HubListener[] l = new HubListener[a.length];
		// System.arraycopy checks each element's type while copying into the typed array;
		// addListener accepts only HubListener, so every element fits.
		System.arraycopy(a, 0, l, 0, a.length);
		return l;
	}

	private MailListener[] watchers() {
		Object[] a = copy(watchers);
		MailListener[] l = new MailListener[a.length];
		System.arraycopy(a, 0, l, 0, a.length);
		return l;
	}

	// ---- rosters and own profile

	/**
	 * The roster of a service; null before the first sign-in on it.
	 */
	public ContactRoster getSession(byte kind) {
		return (ContactRoster) sessions.get(new Integer(kind));
	}

	/**
	 * Starts (or restarts) the sign-in of a service: keeps the roster with the new credentials.
	 */
	public ContactRoster openSession(byte kind, String user, String password, boolean remember) {
		// A second sign-in on the same service reuses the roster and only swaps its credentials,
		// so the contacts already loaded stay in place.
		ContactRoster roster = getSession(kind);
		if (roster == null) {
			roster = new ContactRoster(kind, user, password, remember);
			sessions.put(new Integer(kind), roster);
		} else {
			roster.setCredentials(user, password, remember);
		}
		// Only service 0 sets the own user name; sign-ins on other services leave getUserName
		// unchanged.
		if (kind == 0) {
			userName = user;
		}
		return roster;
	}

	public void closeSession(byte kind) {
		ContactRoster roster = getSession(kind);
		if (roster != null) {
			// Marked disconnected before removal, so code still holding this roster sees it
			// offline rather than stale.
			roster.setConnected(false);
			sessions.remove(new Integer(kind));
		}
		// The cache is cleared even when no roster existed for service 0.
		if (kind == 0) {
			// The mail cache is the signed-in account's.
			synchronized (folders) {
				folders.removeAllElements();
			}
			synchronized (mails) {
				mails.clear();
			}
		}
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * Own display name, null when the profile has none.
	 */
	public String getDisplayName() {
		return displayName;
	}

	public String getPersonalMessage() {
		return personalMessage;
	}

	/**
	 * Own Spaces address; empty or null means no Spaces account.
	 */
	public String getSpacesUrl() {
		return spacesUrl;
	}

	public byte[] getAvatar() {
		return avatar;
	}

	// ---- events from the connection (ClientListener calls these under its own names)

	private static MessengerScreen screen() {
		ItMobile app = ItMobile.getInstance();
		return app == null ? null : app.messengerScreen;
	}

	private static void alert(String title, String text, byte flag, Object data) {
		MessengerScreen s = screen();
		if (s != null) s.showAlert(title, text, flag, data);
	}

	/**
	 * Signed in: the roster of the main service starts empty and connected.
	 */
	public void onConnected(String session, Calendar serverTime) {
		// The server signs the account in online.
		status = 0;
		// The status is set before any listener runs, so a listener reading getStatus during
		// onConnect already sees 0.
		ContactRoster roster = getSession((byte) 0);
		if (roster != null) roster.setConnected(true);
		HubListener[] l = listeners();
		for (int i = 0; i < l.length; i++) l[i].onConnect();
		if (callback != null) callback.onReset();
		MessengerScreen s = screen();
		if (s != null) s.onConnected();
	}

	public void onPendingUrl(String url) {
		// Flag 47 carries the URL itself as the alert's data, along with showing it as the text.
		alert(Messages.getMessageText("Info"), url, (byte) 47, url);
	}

	public void onConnectionLost(String reason) {
		ContactRoster roster = getSession((byte) 0);
		if (roster != null) roster.setConnected(false);
		HubListener[] l = listeners();
		for (int i = 0; i < l.length; i++) l[i].onDisconnect();
		MessengerScreen s = screen();
		if (s != null) s.onConnectionLost(reason);
	}

	/**
	 * Signs in again, with the same account, on the server the answer names.
	 */
	public void onRedirectLogin(String url, String port) {
		ItMobile app = ItMobile.getInstance();
		if (app == null) return;
		// The old connection is dropped before connectTo, and the connection is looked up anew for
		// the login afterwards instead of reusing the earlier reference.
		ServerConfig.getInstance().getConnection().dropConnection();
		app.connectTo(url, port);
		ContactRoster roster = getSession((byte) 0);
		// Without a service-0 roster there are no stored credentials, so the new connection is
		// opened but no login is sent.
		if (roster != null) ServerConfig.getInstance().getConnection().login(roster.getUsername(), roster.getPassword());
	}

	public void onSignUpUrl(String url) {
		alert(Messages.getMessageText("Info"), url, (byte) 47, url);
	}

	public void onBuildUpdateNone() {
	}

	/**
	 * A new version to offer (MessengerScreen.showUpdate); a mandatory one stops the program.
	 */
	public void onBuildUpdate(String newBuild, String title, String text, String url, String urlText, String cancelText, boolean mandatory) {
		MessengerScreen s = screen();
		// The last argument tells the screen whether this build number is already stored as
		// offered; the test below shows answering an optional update with the later key stores it.
		if (s != null) s.showUpdate(newBuild, title, text, url, urlText, cancelText, mandatory, RecordStorage.containsBuildUpdate(newBuild));
	}

	public void onServerMessage(String title, String text) {
		alert(title, text, (byte) 0, null);
	}

	public void onGenericError(String code) {
		alert(Messages.getMessageText("Error"), Messages.getError(code), (byte) 2, null);
	}

	public void onFatalError(String code) {
		// Flag 24 with data "gologin": the test below shows answering this alert drops the
		// connection and moves the saved server index on to the next one.
		alert(Messages.getMessageText("Error"), Messages.getError(code), (byte) 24, "gologin");
	}

	public void onGroup(String id, String name) {
		ContactRoster roster = getSession((byte) 0);
		if (roster != null && !roster.hasKey(id)) {
			// The new group goes at the end, at position sortKeys.size(); an id already known is
			// ignored, so repeated group lines add nothing.
			roster.storeEntry(roster.sortKeys.size(), id, name);
		}
	}

	/**
	 * Applies a contactSyncList: each element is {id} for a deleted contact, else
	 * {id, usn, dsn, String[] gid, stt, bld, mbl, isMessengerUser, hasPicture, sts, firstname,
	 * lastname, email, bldPresent}. A known contact is updated (presence, name, personal
	 * message), a new one added.
	 */
	public void onContactSyncList(String syncId, Vector contacts) {
		ContactRoster roster = getSession((byte) 0);
		if (roster == null) return;
		for (int i = 0; i < contacts.size(); i++) {
			Object[] c = (Object[]) contacts.elementAt(i);
			String id = (String) c[0];
			Buddy buddy = roster.findItem(id);
			// A one-element entry is a deletion; an id not in the roster is skipped without error.
			if (c.length == 1) {
				if (buddy != null) roster.removeItem(buddy);
				continue;
			}
			byte presence = 6;
			try {
				// Presence defaults to 6 (offline) when c[9] is null or not a number; for example
				// "3" gives 3, shown as away, while "x" stays 6.
				if (c[9] != null) presence = Byte.parseByte((String) c[9]);
			} catch (NumberFormatException e) {
			}
			String[] groups = (String[]) c[3];
			// A contact without groups is filed under the single group "", so roster code always
			// gets at least one group key.
			if (groups == null || groups.length == 0) groups = new String[] { "" };
			if (buddy == null) {
				buddy = new Buddy(id, (String) c[1], (String) c[2], groups, (byte) 0,
						c[7] == null || ((Boolean) c[7]).booleanValue(), (String) c[10], (String) c[11], (String) c[12]);
				buddy.setPresence(presence);
				if (c[4] != null) buddy.tag = (String) c[4];
				roster.addItem(buddy);
			} else {
				// The old presence is read before updateItem changes it, so the pop-up is queued
				// only when the sync actually changes the presence, e.g. 6 to 0, not when it
				// repeats it.
				byte old = buddy.getPresence();
				if (c[4] != null) buddy.tag = (String) c[4];
				roster.updateItem(id, (String) c[2], presence, false, (byte) -1, false, true);
				if (old != presence) {
					NotificationQueue.instance.enqueuePresence(buddy.getDisplayName(), id, presence);
				}
			}
		}
	}

	public void onSyncContactsCompleted() {
		// From here on a contact's presence change is news worth a pop-up.
		NotificationQueue.instance.presenceEnabled = true;
		MessengerScreen s = screen();
		if (s != null) s.onContactsSynced();
	}

	public void onSyncContactsFailed(String reason) {
		onGenericError(reason);
		// A failed sync is still treated as finished, so the screen leaves its syncing state and
		// presence pop-ups are switched on anyway.
		onSyncContactsCompleted();
	}

	public void onNewAuthRequest(String usn, String dsn) {
		alert(Messages.getMessageText("AuthRequestTitle"),
				Messages.formatMessage("AuthRequest", new String[] { dsn != null ? dsn : usn }), (byte) 1, usn);
	}

	public void onDenyAuthRequestFailed(String reason) {
		onGenericError(reason);
	}

	public void onAddContactFailed(String reason) {
		onGenericError(reason);
	}

	public void onRemoveContactSucceed(String usn) {
		ContactRoster roster = getSession((byte) 0);
		Buddy buddy = roster == null ? null : roster.findItem(usn);
		if (buddy != null) roster.removeItem(buddy);
	}

	public void onRemoveContactFailed() {
		onGenericError("UnknownError");
	}

	public void onModifyContactFailed(String reason) {
		onGenericError(reason);
	}

	public void onGetContactFailed(String reason) {
		onGenericError(reason);
	}

	public void onSetStatusFailed() {
		onGenericError("UnknownError");
	}

	public void onContactInfo(String id, String firstName, String lastName, String location, Calendar birthDate,
			String phone, String email, String quickName, String spaceUrl, boolean spaceGleam) {
		ContactRoster roster = getSession((byte) 0);
		Buddy buddy = roster == null ? null : roster.findItem(id);
		// A null phone keeps the stored number; listeners still get the full details even when the
		// contact is not in the roster.
		if (buddy != null && phone != null) buddy.setPhoneNumber(phone);
		HubListener[] l = listeners();
		for (int i = 0; i < l.length; i++)
			l[i].onContactInfo(id, firstName, lastName, location, birthDate, phone, email, quickName, spaceUrl, spaceGleam);
	}

	public void onContactPicture(String contactId, boolean compressed, byte[] data) {
		ContactRoster roster = getSession((byte) 0);
		Buddy buddy = roster == null ? null : roster.findItem(contactId);
		if (buddy == null || data == null) return;
		try {
			// createImage throws IllegalArgumentException for bytes it cannot decode; the picture
			// is then dropped and the listeners are not told.
			buddy.setAvatar(javax.microedition.lcdui.Image.createImage(data, 0, data.length));
		} catch (IllegalArgumentException e) {
			return;
		}
		HubListener[] l = listeners();
		for (int i = 0; i < l.length; i++) l[i].onContactPicture(buddy);
	}

	// ---- own profile

	public void onProfileInfo(String displayName, String personalStatus, String spaceUrl) {
		this.displayName = displayName;
		this.personalMessage = personalStatus;
		this.spacesUrl = spaceUrl;
		// The callback receives the Spaces address through onTitle; a null address is passed on as
		// is.
		if (callback != null) callback.onTitle(spaceUrl);
		MessengerScreen s = screen();
		if (s != null) s.refreshProfile();
	}

	public void onProfilePicture(byte[] data) {
		avatar = data;
		HubListener[] l = listeners();
		for (int i = 0; i < l.length; i++) l[i].onAvatar(data);
	}

	public void onGetProfileFailed(String reason) {
	}

	public void onModifyProfileFailed(String reason) {
		onGenericError(reason);
	}

	public void onNewProfilePictureFailed(String reason) {
		HubListener[] l = listeners();
		for (int i = 0; i < l.length; i++) l[i].onProfilePictureFailed();
	}

	public void onRemoveProfilePictureFailed(String reason) {
		onGenericError(reason);
	}

	// ---- Spaces upload and billing (the one callback)

	public void onUploadProgress(String fileName, int bytesSent) {
		// The upload progress is reported as a bare byte count; the file name is not passed on.
		if (callback != null) callback.onCode(bytesSent);
	}

	public void onUploadSpacesPictureSucceed(String fileName) {
		if (callback != null) callback.onSubtitle(fileName);
	}

	public void onUploadSpacesPictureFailed(String fileName, String reason) {
		if (callback != null) callback.onPair(fileName, reason);
	}

	public void onBalanceResponse(String minutes, String expiration, String renewable, String brandId) {
		// The callback gets the renewable flag before the listeners receive the full balance as
		// onCallState.
		if (callback != null) callback.onWarning(renewable);
		HubListener[] l = listeners();
		for (int i = 0; i < l.length; i++) l[i].onCallState(minutes, renewable, expiration);
	}

	public void onGetBalanceFailed(String reason, String message, String title) {
	}

	public void onGetContractSucceed(String id, String since, String expiration, String text, String title, String renewable) {
		if (callback != null) callback.onInfo(renewable);
		HubListener[] l = listeners();
		for (int i = 0; i < l.length; i++) l[i].onFileEvent(id, since, expiration, text, title, renewable);
	}

	public void onGetContractFailed(String id, String reason, String message, String title) {
	}

	public void onContractOptionsTitle(String[] titles) {
	}

	public void onContractOption(String id, String[] texts) {
	}

	public void onCancelAutoSubscriptionResponse(String reason) {
		if (callback != null) callback.onError(reason);
		HubListener[] l = listeners();
		for (int i = 0; i < l.length; i++) l[i].onIdle(reason);
	}

	public void onBillingTimeout(String title, String message) {
		alert(title, message, (byte) 0, null);
	}

	public void onSendIdentificationSms(String text, String number) {
	}

	// ---- mail: raw events (HubListener), MailScreen turns them into the cache

	public void onNewMailArrived(String fromEmail, String subject) {
		HubListener[] l = listeners();
		for (int i = 0; i < l.length; i++) l[i].onNewMail(fromEmail);
	}

	public void onMailFolder(String syncId, String folderId, String displayName) {
		HubListener[] l = listeners();
		for (int i = 0; i < l.length; i++) l[i].onMailFolder(syncId, folderId, displayName);
	}

	public void onMailMessage(String syncId, String folderId, String id, Calendar dateSent, boolean read, int size,
			boolean hasAttachments, String subject, String fromName, String fromEmail) {
		HubListener[] l = listeners();
		for (int i = 0; i < l.length; i++)
			l[i].onMailHeader(syncId, folderId, id, dateSent, read, size, hasAttachments, subject, fromName, fromEmail);
	}

	public void onMailMessageBody(String folderId, String id, String text, boolean more) {
		HubListener[] l = listeners();
		for (int i = 0; i < l.length; i++) l[i].onMailBody(id, text, more);
	}

	public void onMailMessageRecipient(String folderId, String id, boolean isTo, boolean truncated, String[] emails) {
		HubListener[] l = listeners();
		for (int i = 0; i < l.length; i++) l[i].onMailRecipients(id, isTo, truncated, emails);
	}

	// ---- mail: model events (MailListener)

	public void onSyncMailFoldersFailed(String reason) {
		MailListener[] w = watchers();
		for (int i = 0; i < w.length; i++) w[i].onFolderSyncFailed(reason);
	}

	public void onMailMessageListStart(String syncId, String folderId) {
		MailListener[] w = watchers();
		for (int i = 0; i < w.length; i++) w[i].onFolderKeyChanged(syncId, folderId);
	}

	public void onMailMessageDeleted(String syncId, String folderId, String id) {
		MailListener[] w = watchers();
		for (int i = 0; i < w.length; i++) w[i].onMailMoved(syncId, folderId, id);
	}

	public void onNoMailMessages(String folderId) {
		MailListener[] w = watchers();
		for (int i = 0; i < w.length; i++) w[i].onFolderCleared(folderId);
	}

	public void onSyncMailMessagesFailed(String folderId, String reason) {
		MailListener[] w = watchers();
		for (int i = 0; i < w.length; i++) w[i].onMailSyncFailed(folderId, reason);
	}

	public void onMailAttachment(String folderId, String id, String attId, String filename, int size, String contentType, boolean canDownload) {
		MailListener[] w = watchers();
		for (int i = 0; i < w.length; i++) w[i].onAttachmentInfo(id, attId, filename, size);
	}

	public void onGetMailMessageFailed(String folderId, String id, String reason) {
		MailListener[] w = watchers();
		for (int i = 0; i < w.length; i++) w[i].onGetMailFailed(id, reason);
	}

	public void onMailAttachmentData(String folderId, String id, String attId) {
		MailListener[] w = watchers();
		for (int i = 0; i < w.length; i++) w[i].onAttachmentDownloaded(id, attId);
	}

	public void onMailAttachmentDataError(String folderId, String id, String attId) {
		MailListener[] w = watchers();
		for (int i = 0; i < w.length; i++) w[i].onAttachmentCancelled(id);
	}

	public void onGetMailAttachmentFailed(String folderId, String id, String attId, String reason) {
		MailListener[] w = watchers();
		for (int i = 0; i < w.length; i++) w[i].onAttachmentFailed(id, reason);
	}

	public void onSendMailMessageSucceed(String messageId) {
		MailListener[] w = watchers();
		for (int i = 0; i < w.length; i++) w[i].onMailSent(messageId);
	}

	public void onSendMailMessageFailed(String messageId, String reason) {
		MailListener[] w = watchers();
		for (int i = 0; i < w.length; i++) w[i].onSendMailFailed(messageId, reason);
	}

	public void onMoveMailToFolderSucceeded(String folderId, String id, String newFolderId) {
	}

	public void onMoveMailToFolderFailed(String folderId, String id, String newFolderId, String reason) {
		MailListener[] w = watchers();
		for (int i = 0; i < w.length; i++) w[i].onMoveMailFailed(folderId, newFolderId, reason);
	}

	public void onDeleteMailMessageFailed(String folderId, String id, String reason) {
		MailListener[] w = watchers();
		for (int i = 0; i < w.length; i++) w[i].onRemoveMailFailed(folderId);
	}

	// ---- mail cache

	/**
	 * Adds a folder in MailFolder order (a known folder id only gets the new sync key) and tells
	 * the watchers its position.
	 */
	public void putFolder(String syncKey, String folderId, String type, String displayName) {
		int index;
		MailFolder folder;
		synchronized (folders) {
			for (int i = 0; i < folders.size(); i++) {
				MailFolder f = (MailFolder) folders.elementAt(i);
				// Folders are matched by id, stored in parentId; a known folder only takes the new
				// sync key and returns early, so the watchers are not told and its position stays.
				if (f.parentId.equals(folderId)) {
					f.folderId = syncKey;
					return;
				}
			}
			folder = new MailFolder(syncKey, folderId, type, displayName);
			index = insertSorted(folders, folder);
			// The folder's mail Vector is created here unless headers for it arrived first and
			// already created one.
			if (mails.get(folderId) == null) mails.put(folderId, new Vector());
		}
		MailListener[] w = watchers();
		for (int i = 0; i < w.length; i++) w[i].onFolderAdded(folder, index);
	}

	/**
	 * Adds a mail header to its folder, newest first (a known uid stays as cached), and tells the
	 * watchers its position.
	 */
	public void putMailHeader(String syncKey, String folderId, String uid, Calendar date, boolean read, int size,
			boolean hasAttachments, String subject, String fromName, String fromEmail) {
		// Built before taking the lock; it is simply discarded when the uid is already cached.
		FileEntry mail = new FileEntry(syncKey, folderId, uid, date, read, size, hasAttachments, subject, fromName, fromEmail);
		int index;
		synchronized (mails) {
			Vector v = (Vector) mails.get(folderId);
			if (v == null) {
				v = new Vector();
				mails.put(folderId, v);
			}
			int old = indexOf(v, uid);
			if (old != -1) {
				// A header listed again keeps the cached mail (body, recipients, attachments) and
				// takes only the read flag.
				((FileEntry) v.elementAt(old)).pinned = read;
				return;
			}
			index = insertSorted(v, mail);
		}
		MailListener[] w = watchers();
		for (int i = 0; i < w.length; i++) w[i].onMailAdded(mail, index);
	}

	/**
	 * Walks past every element that compares less than or equal to the new one, so equal entries
	 * keep arrival order; e.g. with three entries where only the first two compare <= o, o is
	 * inserted at and reported as index 2.
	 */
	private static int insertSorted(Vector v, Orderable o) {
		int i = 0;
		while (i < v.size() && ((Orderable) v.elementAt(i)).compareTo(o) <= 0) i++;
		v.insertElementAt(o, i);
		return i;
	}

	private static int indexOf(Vector v, String uid) {
		for (int i = 0; i < v.size(); i++) {
			// Returns the first position with that uid, or -1; the uid is compared with
			// FileEntry.path.
			if (((FileEntry) v.elementAt(i)).path.equals(uid)) return i;
		}
		return -1;
	}

	/**
	 * The mails of a folder, newest first; null when the folder was never listed.
	 */
	public Vector getMails(String folderId) {
		// Returns the live cached Vector, not a copy; a null folder id gives null instead of a
		// Hashtable lookup failing.
		return folderId == null ? null : (Vector) mails.get(folderId);
	}

	public FileEntry getMail(String uid) {
		synchronized (mails) {
			java.util.Enumeration e = mails.elements();
			while (e.hasMoreElements()) {
				Vector v = (Vector) e.nextElement();
				int i = indexOf(v, uid);
				// Searches every folder and returns the first match, in Hashtable enumeration
				// order.
				if (i != -1) return (FileEntry) v.elementAt(i);
			}
		}
		return null;
	}

	public void removeMail(String uid) {
		synchronized (mails) {
			java.util.Enumeration e = mails.elements();
			while (e.hasMoreElements()) {
				Vector v = (Vector) e.nextElement();
				int i = indexOf(v, uid);
				// Removes the uid from each folder that holds it; no watcher is told about the
				// removal.
				if (i != -1) v.removeElementAt(i);
			}
		}
	}

	private String neighbour(String folderId, String uid, int step) {
		Vector v = getMails(folderId);
		if (v == null) return null;
		int i = indexOf(v, uid);
		// Null when the folder or uid is unknown or the step leaves the list; e.g. uid at index 0
		// with step -1 gives null, so hasPreviousMail is false for the first mail.
		if (i == -1 || i + step < 0 || i + step >= v.size()) return null;
		return ((FileEntry) v.elementAt(i + step)).path;
	}

	public boolean hasPreviousMail(String folderId, String uid) {
		return neighbour(folderId, uid, -1) != null;
	}

	public boolean hasNextMail(String folderId, String uid) {
		return neighbour(folderId, uid, 1) != null;
	}

	public String previousMailId(String folderId, String uid) {
		return neighbour(folderId, uid, -1);
	}

	public String nextMailId(String folderId, String uid) {
		return neighbour(folderId, uid, 1);
	}
}
