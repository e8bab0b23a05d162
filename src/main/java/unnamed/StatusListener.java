package unnamed;

/**
 * Callbacks for item, folder and tag events; each method is called with the values of one event.
 */
public abstract interface StatusListener {

	public abstract void onItemEvent(FileEntry item, int event);

	public abstract void onUpdate(String t, String i);
	public abstract void onWarning(String r);
	public abstract void onNotice(String i);
	public abstract void onTyped(MailFolder f, int event);

	public abstract void onTitle(String t);
	public abstract void onPair(String tag, String type);
	public abstract void onTriple(String tag, String type, String value);
	public abstract void onQuad(String tag, String type, String value, int event);
	public abstract void onRename2(String tag, String newTag);
	public abstract void onSelectPair(String tag, String type);

	public abstract void onRecord(String parent, String type, String content);
	public abstract void onRemove(String parent);

	public abstract void onClose(String parent);
	public abstract void onFocus(String parent);

	public abstract void onReplace(String parent, String type);
	public abstract void onMove(String parent, String type);
}
