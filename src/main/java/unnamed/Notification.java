package unnamed;

/**
 * Plain record of one file-browser entry; name and path start out as empty strings.
 */
public final class Notification {

	{
		name = "";
		path = "";
	}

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
