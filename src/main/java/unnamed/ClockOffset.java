/*
 * Holds one shared offset between the local clock and a remote clock. The offset is set from a
 * Calendar or directly, and toString formats the remote time of day as a 24-hour HH:MM string.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class ClockOffset {

    private long offsetMillis;

    private ClockOffset() {
    }

    public final void syncTo(Calendar calendar) {
        // Calendar.getTime devuelve un objeto Date, convertible a milisegundos.
        long remoteMillis = calendar.getTime().getTime();
        // The offset is positive when the local clock is ahead. toString subtracts it to get back
        // the remote time.
        offsetMillis = System.currentTimeMillis() - remoteMillis;
    }

    public final void setOffset(long offset) {
        this.offsetMillis = offset;
    }

    public final String toString() {
        Calendar calendar = Calendar.getInstance();
        long time = System.currentTimeMillis() - (this.offsetMillis);
        Date date = new Date(time);
        calendar.setTime(date);
        int minute = calendar.get(Calendar.MINUTE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        StringBuffer text = new StringBuffer(5);
        // Each field is written as exactly two digits, so hour 9 and minute 5 become "09:05".
        text.append((hour / 10) % 10);
        text.append(hour % 10);
        text.append(':');
        text.append((minute / 10) % 10);
        text.append(minute % 10);

        return text.toString();
    }

    public final long getOffset() {
        return offsetMillis;
    }

    public static volatile ClockOffset instance = new ClockOffset();

}
