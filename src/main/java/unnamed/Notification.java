package unnamed;

/**
 * One notice waiting in the NotificationQueue: its kind, title (path), message or contact id (name)
 * and data (size); name and path start out as empty strings.
 */
public final class Notification {

	{
		name = "";
		path = "";
	}

	/**
	 * The queue argument is unused; kind and size stay 0, and name and path stay empty.
	 */
	public Notification(NotificationQueue queue) {
	}

	public Notification(NotificationQueue queue, byte kind, String path,
			String name, int size) {
		this.kind = kind;
		this.path = path;
		this.name = name;
		this.size = size;
	}

	public byte kind;

	public String name;

	public String path;

	public int size;
}
