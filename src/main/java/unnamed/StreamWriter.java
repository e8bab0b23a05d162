/*
 * Writes Base64 text to an output stream as decoded bytes, keeping a running byte total and taking
 * each write's length off capacity. setListener and setEncoder both just store the listener, and
 * release closes the stream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public abstract class StreamWriter {

 protected OutputStream out;
 protected int bytesWritten;
 protected ClientListener listener;
 protected int capacity;
 // The bytes still expected, as of the last appendString.
 public int remaining;

 public StreamWriter(MessengerClient client, OutputStream out, int capacity) {
     this.out = out;
     this.capacity = capacity;
     this.remaining = capacity;
     this.bytesWritten = 0;
 }

 public final void setListener(ClientListener listener) {
     setEncoder(listener);
 }

 /**
  * remaining is reset to capacity after the write, so it already reflects that write's bytes; the
  * write's result, possibly -1, is returned.
  */
 public final int appendString(String text) {
     int result = writeString(text);
     this.remaining = this.capacity;
     return result;
 }

 public final void release() {
     close();
 }

 public final void setEncoder(ClientListener listener) {
     this.listener = listener;
 }

 /**
  * Returns the decoded length, or -1 if the write throws, in which case neither counter changes.
  */
 public final int writeString(String text) {
     byte[] b = Base64Codec.decode(text);

     try {
         this.out.write(b);
     } catch (IOException e) {
         e.printStackTrace();
         return -1;
     }

     int length = b.length;
     this.capacity -= length;
     this.bytesWritten += length;
     return length;
 }

 
 /**
  * An IOException on close is printed, not thrown.
  */
 public void close() {
	try
	{
         this.out.close();
     } catch (IOException e) {
         e.printStackTrace();
     }
 }
}
