package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Collects Base64 chunks of a picture in memory until the announced size has arrived.
 */
final class ByteArrayBuffer extends StreamWriter {

	public ByteArrayBuffer(MessengerClient client, int size) {
		// A size of zero or less gives a 32-byte starting buffer, which grows as chunks arrive.
		super(client, new ByteArrayOutputStream(size > 0 ? size : 32), size);
	}

	public final byte[] toByteArray() {
		return ((ByteArrayOutputStream) out).toByteArray();
	}
}
