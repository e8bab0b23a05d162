/*
 * Collects incoming bytes into an in-memory buffer sized up front from the expected length, and
 * keeps the stream's name and compressed flag.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

final class ByteStream extends StreamWriter {

	public String name;
	public boolean compressed;

	public ByteStream(MessengerClient client,
			int length, String name, 
			boolean compressed) {

		super(client, new ByteArrayOutputStream(length),
				length);

		this.name = name;
		this.compressed = compressed;
	}

	public final byte[] getBytes() {

		return ((ByteArrayOutputStream ) out).toByteArray();
	}

}
