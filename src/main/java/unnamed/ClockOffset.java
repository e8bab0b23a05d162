package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * Keeps the difference between the local clock and a reference time, and formats the corrected
 * time of day.
 */
public final class ClockOffset {

    private long offsetMillis;

    private ClockOffset() {
        int[] arr = {0, 0};
    }

    public final void syncTo(Calendar calendar) {
        // Calendar.getTime devuelve un objeto Date, convertible a milisegundos.
        long remoteMillis = calendar.getTime().getTime();
        offsetMillis = System.currentTimeMillis() - remoteMillis;
    }

    public final void setOffset(long offset) {
        this.offsetMillis = offset;
    }

    /**
     * Formats the corrected time as HH:mm on 24 hours with zero padding, for example 9:05 becomes
     * "09:05".
     */
    public final String toString() {
        Calendar calendar = Calendar.getInstance();
        long time = System.currentTimeMillis() - (this.offsetMillis);
        Date date = new Date(time);
        calendar.setTime(date);
        int minom = calendar.get(Calendar.MINUTE);
        int horum = calendar.get(Calendar.HOUR_OF_DAY);

        StringBuffer hora = new StringBuffer(5);
        hora.append((horum / 10) % 10);
        hora.append(horum % 10);
        hora.append(':');
        hora.append((minom / 10) % 10);
        hora.append(minom % 10);

        return hora.toString();
    }

    public final long getOffset() {
        return offsetMillis;
    }

    public static volatile ClockOffset instance = new ClockOffset();

}
