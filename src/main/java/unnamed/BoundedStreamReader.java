/*
 * Base for readers that take at most a fixed number of bytes from a stream. readChunk never asks
 * for more than remaining, and it keeps remaining and bytesRead in step. Subclasses supply finish,
 * describe and transform.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

public abstract class BoundedStreamReader {
   public int bytesRead;
   public int remaining;
   public InputStream stream;
   public EventListener listener;
   public boolean finished = false;
   public ConnectionState session;

   public BoundedStreamReader(ConnectionState connection, InputStream stream, int remaining) {
      this.session = connection;
      this.stream = stream;
      this.remaining = remaining;
      this.bytesRead = 0;
   }

   /**
    * Asks for min(buffer.length, remaining) bytes, for example 10 when remaining is 10 and the
    * buffer holds 64. End of stream and an IOException both give -1. A remaining of 0 asks for
    * zero bytes.
    */
   public final int readChunk(byte[] buffer) {
      int count = -1;

      try {
    	count = this.stream.read(buffer, 0, this.remaining > buffer.length?buffer.length:this.remaining);
      } catch (IOException e) {
         e.printStackTrace();
      }

      if (count < 0) {
         return -1;
      } else {
         this.remaining -= count;
         this.bytesRead += count;
         return count;
      }
   }

   public abstract void finish();

   public abstract String describe();

   public abstract String transform(String s);

   public void closeStream() {
      if (this.stream != null) {
         try {
            this.stream.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      long now = System.currentTimeMillis();
      Calendar calendar;
      (calendar = Calendar.getInstance()).setTime(new Date(now));
      calendar.get(11);
      calendar.get(12);
      calendar.get(13);
   }
}
