/*
 * Sends a picture to the session as XML chunks through the BoundedStreamReader parent. The
 * byte-array constructor reads from memory, with remaining set to the array length. The path
 * constructor starts a FileOpenThread and hands it this object. describe builds the opening
 * uploadSpacesPicture element and transform wraps each data chunk in a spacesPictureData element.
 * closeStream also closes the file connection if one was set.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.io.file.FileConnection;

public final class PictureUpload extends BoundedStreamReader {

	private String fileName;

	public String path;

	public FileConnection connection;

	private String caption;

	public boolean cancelled = false;

	public PictureUpload(final ConnectionState session, final byte[] data,
			final String fileName, final String caption) {
		super(session, null, -1);

		this.fileName = fileName;
		this.caption = caption;
		this.stream = new ByteArrayInputStream(data);
		this.remaining = data.length;
	}

	/**
	 * cancelled is tested only once, right after the thread starts.
	 */
	public PictureUpload(ConnectionState session, String location,
			String rawName, final String caption) throws IOException {
		super(session, null, -1);
		path = location;
		fileName = rawName;
		this.caption = caption;
		System.gc();
		FileOpenThread fop = new FileOpenThread(this, session);
		fop.start();
		if (cancelled) {
			throw new IOException();
		}
	}

	public final void finish() {
		if (session == null) {
			return;
		}
		// Reports bytesRead under the file name; does nothing without a session.
		session.onProgress(fileName, bytesRead);
	}

	/**
	 * The file name and caption are escaped as attribute values (ClientListener.attr).
	 */
	public final String describe() {
		StringBuffer sb = new StringBuffer("<uploadSpacesPicture");
		sb.append(ClientListener.attr("fileName", fileName));
		// size is the value of remaining when describe runs.
		sb.append(ClientListener.attr("size", String.valueOf(remaining)));
		if (caption != null && caption.length() > 0) {
			sb.append(ClientListener.attr("caption", caption));
		}
		sb.append("/>");
		return sb.toString();
	}

	/**
	 * The chunk goes between single quotes exactly as given.
	 */
	public final String transform(final String chunk) {
		StringBuffer sb = new StringBuffer("<spacesPictureData data='");
		sb.append(chunk);
		sb.append("'/>");
		return sb.toString();
	}

	public final void closeStream() {
		super.closeStream();
		// Close errors are swallowed, so they do not escape closeStream.
		if (connection != null) {
			try {
				connection.close();
			} catch (Throwable t) {
			}
		}
	}
}
