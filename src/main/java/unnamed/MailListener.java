package unnamed;

/**
 * Callbacks for the results of mail, folder and attachment operations: mail and folders added,
 * folder keys changed, folders cleared or checked for emptiness, mail sent or moved, and
 * attachment info, downloads and cancellations. Separate failure callbacks cover syncing, sending,
 * fetching, moving and removing mail, and attachments. Identifiers and values arrive as strings,
 * and the callbacks that also take an int receive an event code.
 */
public abstract interface MailListener {

	public abstract void onMailAdded(FileEntry item, int event);

	public abstract void onFolderKeyChanged(String t, String i);
	public abstract void onFolderSyncFailed(String r);
	public abstract void onRemoveMailFailed(String i);
	public abstract void onFolderAdded(MailFolder f, int event);

	public abstract void onMailSent(String t);
	public abstract void onSendMailFailed(String tag, String type);
	public abstract void onMailMoved(String tag, String type, String value);
	public abstract void onAttachmentInfo(String tag, String type, String value, int event);
	public abstract void onMailSyncFailed(String tag, String newTag);
	public abstract void onGetMailFailed(String tag, String type);

	public abstract void onMoveMailFailed(String parent, String type, String content);
	public abstract void onFolderCleared(String parent);

	public abstract void onAttachmentCancelled(String parent);
	public abstract void checkFolderEmpty(String parent);

	public abstract void onAttachmentDownloaded(String parent, String type);
	public abstract void onAttachmentFailed(String parent, String type);
}
