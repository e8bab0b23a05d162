/*
 * Holds one listed entry's metadata plus a vector of marks whose fourth element switches between
 * STATE_OFF and STATE_ON. Size and date labels are computed on first request and cached in
 * sizeLabel and dateLabel, so later changes to sizeBytes or date do not show in them. compareTo
 * orders entries newest first for sorting, and the mark methods look a mark up by its first
 * element.
 */
package unnamed;

import java.util.Calendar;
import java.util.Vector;

// Entry with size, date, flags and a list of marks.
public final class FileEntry implements Orderable {
  public String name;

  public String path;

  public Calendar date;

  public boolean pinned;

  private int sizeBytes;

  public boolean modified;

  public String type;

  public String owner;

  public String group;

  public String comment;

  public String note = null;

  public String tag = null;

  // Cached result of getSizeLabel().
  private String sizeLabel = null;

  // Cached result of getDateLabel().
  private String dateLabel = null;

  public String summary = null;

  public String keyword = "";

  public String label = "";

  public String hint = "";

  // Each mark is an Object[] { color, key, value, state, iconMark }.
  public Vector marks = new Vector();

  public boolean dirty = false;

  public boolean readOnly = false;

  public boolean hidden = false;

  public boolean locked = false;
  
  public boolean archived = false;

  public boolean shared = false;

  public boolean favorite = false;

  public byte priority = 0;

  /**
   * Mark states are kept as strings in each mark array and compared with equals in hasMarks.
   */
  private static String STATE_OFF = "0";

  private static String STATE_ON = "1";

  public FileEntry() {
    date = Calendar.getInstance();
    type = "";
    summary = "";
  }

  public FileEntry(String tag, String name, String path, Calendar date,
      boolean pinned, int sizeBytes, boolean modified, String type,
      String owner, String group) {
    this.tag = tag;
    this.name = name;
    this.path = path;
    this.date = date;
    this.pinned = pinned;
    this.sizeBytes = sizeBytes;
    this.modified = modified;
    this.type = type;
    this.owner = owner;
    this.group = group;
  }

  public final void addMark(String color, String key, String value,
      String iconMark) {
    // A new mark always starts off, and adding one sets modified.
    marks.addElement(new Object[] { color, key, value, STATE_OFF, iconMark });
    modified = true;
  }

  // Rounded size in K or M, cached.
  public final String getSizeLabel() {
    if (sizeLabel == null) {
      // Rounds half up by adding half a unit; the conditional bump gives the same as (size + half)
      // / unit. So 1,499,999 gives 1M, 1,500,000 gives 2M and 1,500 gives 2K. Sizes up to 1000,
      // zero included, give 1K.
      if (sizeBytes > 1000 * 1000) {
        int mod = sizeBytes / 1000000;
        // Round to the nearest M.
        if (((sizeBytes + 500000) / 1000000) != mod) {
          // Bump up to the bigger number.
          mod = (sizeBytes + 500000) / 1000000;
        }
        sizeLabel = String.valueOf(mod) + "M";
      } else if (sizeBytes > 1000) {
        int mod = sizeBytes / 1000;
        if (((sizeBytes + 500) / 1000) != mod) {
          // Bump up to the bigger number.
          mod = (sizeBytes + 500) / 1000;
        }

        sizeLabel = String.valueOf(mod) + "K";
      } else {
        sizeLabel = "1K";
      }
    }
    return sizeLabel;
  }

  // Version that works directly with value.
  public static String formatSize(int size) {
    if (size > 1000 * 1000) {
      int mod = size / 1000000;
      // Round to the nearest M.
      if (((size + 500000) / 1000000) != mod) {
        // Bump up to the bigger number.
        mod = (size + 500000) / 1000000;
      }
      return (String.valueOf(mod) + "M");
    }
    if (size > 1000) {
      int mod = size / 1000;
      if (((size + 500) / 1000) != mod) {
        // Bump up to the bigger number.
        mod = (size + 500) / 1000;
      }

      return (String.valueOf(mod) + "K");
    }
    // Unlike getSizeLabel, an exact zero gives 0K; negative sizes fall through to 1K.
    if (size == 0)
      return "0K";
    return "1K";
  }

  public final String getDateTimeLabel() {
    // Formats as dd/mm/yyyy hh:mm, adding 1 to Calendar's zero-based month.
    String str = pad2(date.get(Calendar.DATE)) + "/"
        + pad2((date.get(Calendar.MONTH) + 1)) + "/"
        + String.valueOf(date.get(Calendar.YEAR));

    return (str + " " + pad2(date.get(Calendar.HOUR_OF_DAY)) + ":" + pad2(date
        .get(Calendar.MINUTE)));
  }

  // Full date for earlier years, day/month before today, time for today.
  public final String getDateLabel() {
    if (dateLabel != null)
      return dateLabel;
    boolean displayYear = false, displayMonthDay = false;
    // now becomes the start of today (seconds are left as they are). Entries before that in the
    // current year show day/month, and entries from today show only the time.
    Calendar now = Calendar.getInstance();
    now.set(Calendar.HOUR, 0);
    now.set(Calendar.HOUR_OF_DAY, 0);
    now.set(Calendar.MINUTE, 0);
    if (date.get(Calendar.YEAR) < now.get(Calendar.YEAR)) {
      displayYear = true;
    } else if (date.before(now)) {
      displayMonthDay = true;
    }
    if (displayYear) {
      dateLabel = pad2(date.get(Calendar.DATE)) + "/"
          + pad2((date.get(Calendar.MONTH) + 1)) + "/"
          + String.valueOf(date.get(Calendar.YEAR));
    } else {
      if (displayMonthDay) {
        dateLabel = pad2(date.get(Calendar.DATE)) + "/"
            + pad2((date.get(Calendar.MONTH) + 1));
      } else {
        dateLabel = pad2(date.get(Calendar.HOUR_OF_DAY)) + ":"
            + pad2(date.get(Calendar.MINUTE));
      }
    }
    return dateLabel;
  }

  private static String pad2(int i) {
    String s = String.valueOf(i);
    // Pads single digits only: 7 gives 07 and 12 stays 12.
    if (s.length() < 2) {
      s = "0" + s;
    }
    return s;
  }

  // Comparison required by sort; newer entries first.
  public final int compareTo(Orderable orderable) {
    FileEntry fileEntry = (FileEntry) orderable;
    // Never returns 0: equal dates give -1, so each of two entries with the same date compares as
    // coming first.
    if (date.before(fileEntry.date))
      return 1;
    return -1;
  }

  public final void setMarked(String key) {
    setMarkState(key, STATE_ON);
  }

  public final void clearMarked(String key) {
    setMarkState(key, STATE_OFF);
  }

  private void setMarkState(String key, String state) {
    for (int i = 0; i < marks.size(); i++) {
      Object[] objs = (Object[]) marks.elementAt(i);
      // Matched on the first element, the attachment id MailScreen passes (onAttachmentInfo).
      String k = (String) objs[0];
      // Only the first mark with a matching first element is changed; a null key matches nothing.
      if (k != null && k.equals(key)) {
        ((Object[]) marks.elementAt(i))[3] = state;
        return;
      }
    }
  }

  public final void clearMarks() {
    // Turns every mark off without touching modified.
    for (int i = 0; i < marks.size(); i++) {
      ((Object[]) marks.elementAt(i))[3] = STATE_OFF;
    }
  }

  public final boolean hasMarks() {
    for (int i = 0; i < marks.size(); i++) {
      String v = (String) (((Object[]) marks.elementAt(i))[3]);
      // True as soon as any mark is on; an empty list gives false.
      if (v != null && v.equals(STATE_ON))
        return true;
    }
    return false;
  }

}
