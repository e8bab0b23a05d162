package unnamed;

/**
 * Plain record of one file-browser entry; name and path start out as empty strings.
 */
public final class FileEntry2 {

	{
		name = "";
		path = "";
	}

	public FileEntry2(NotificationQueue queue) {
	}

	public FileEntry2(NotificationQueue queue, byte kind, String path,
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
