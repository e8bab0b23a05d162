/*
 * Writes an incoming file to the device file system through the StreamWriter parent and reports it
 * to the client's listener on close. The constructor refuses names that contain path separators
 * and deletes any existing file with the final name. On three device models it then writes
 * directly to that name; elsewhere it writes to a "<folderName>.part" file. close renames that
 * file to the final name when capacity is zero, or deletes it otherwise, then signals
 * fileCompleted with the id returned by registerFile.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class FileDownload extends StreamWriter {

	private String sender;
	private String folderName;
	private String fileName;

	private FileConnection connection;

	private int transferId;
	public Object tag;
	private final MessengerClient client;

	public FileDownload(final MessengerClient client, final String basePath,
			final String fileName, final String sender,
			final String folderName, final Object tag) {
		// The parent gets null and -1 here; out is assigned below once the file is open.
		super(client, null, -1);
		this.client = client;
		this.fileName = fileName;
		this.sender = sender;
		this.folderName = folderName;
		this.tag = tag;
		try {
			try {
				// fileName must be one path segment, and "." and ".." are refused, so the target
				// stays directly under basePath.
				checkSegment(fileName);
				if (fileName.length() == 0 || fileName.equals(".")
						|| fileName.equals("..")) {
					throw new IOException(fileName);
				}
				if (folderName != null) {
					checkSegment(folderName);
				}
				// This first connection only removes an old file with the final name and is closed
				// before the writing connection is opened.
				connection = (FileConnection) Connector.open(basePath + fileName,
						Connector.READ_WRITE);
				if (connection.exists()) {
					connection.delete();
				}
				connection.close();

				// On these models data goes straight to the final name, and close skips the
				// rename.
				if (PlatformInfo.getInstance().getModel().equals("m2710")
						|| PlatformInfo.getInstance().getModel().equals("s5230")
						|| PlatformInfo.getInstance().isModel("b3210")) {
					connection = (FileConnection) Connector.open(basePath
							+ fileName, Connector.READ_WRITE);
					connection.create();
					this.out = connection.openOutputStream();
					transferId = MessengerClient.getListener(client).registerFile(
							basePath + fileName);
				} else {
					// The temporary name is built from folderName, which holds the transfer id
					// (MessengerClient.addFileTransfer), so each download has its own ".part" file.
					String tempPath = basePath + folderName + ".part";
					connection = (FileConnection) Connector.open(tempPath,
							Connector.READ_WRITE);
					if (connection.exists()) {
						connection.delete();
					}
					connection.create();

					this.out = connection.openOutputStream();
					transferId = MessengerClient.getListener(client).registerFile(tempPath);
				}
			} catch (IOException e) {
				if (connection != null) {
					connection.close();
				}
				throw e;
			}
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

	/**
	 * Reports sender, folderName, the byte count and tag; does nothing without a listener.
	 */
	public final void notifyListener() {
		if (listener == null) {
			return;
		}
		listener.onTransferDone(sender, folderName, bytesWritten, tag);
	}

	/**
	 * The parent closes first, so output is finished before any rename or delete. Errors are
	 * printed, the connection is always closed, and fileCompleted is sent only when the rename or
	 * delete did not throw.
	 */
	public final void close() {
		super.close();
		boolean failed = true;
		try {
			if (capacity == 0) {
				if (!PlatformInfo.getInstance().getModel().equals("m2710")
						&& !PlatformInfo.getInstance().getModel().equals(
								"s5230")
						&& !PlatformInfo.getInstance().isModel("b3210")) {
					// rename takes a bare name, so the file stays in the same directory.
					connection.rename(fileName);
				}
			} else {
				connection.delete();
			}
			failed = false;
		} catch (Throwable failure) {
			failure.printStackTrace();
		} finally {
			try {
				connection.close();
			} catch (Throwable ignoreClose) {
			}
		}
		if (!failed) {
			MessengerClient.getListener(client).fileCompleted(transferId);
		}
	}

	/**
	 * Throws for null or for any '/' or '\'; the offending name becomes the message.
	 */
	private static void checkSegment(String name) throws IOException {
		if (name == null || name.indexOf('/') != -1 || name.indexOf('\\') != -1) {
			throw new IOException(name);
		}
	}

	static String getSender(FileDownload download) {
		return download.sender;
	}

	static String getFolderName(FileDownload download) {
		return download.folderName;
	}

	// Rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
