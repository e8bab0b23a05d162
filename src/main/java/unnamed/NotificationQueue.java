/*
 * Runs as a timer task that shows queued notifications one at a time. Each tick takes the oldest
 * pending Notification and formats it into the shared options label as text and emoticon frames.
 * It then sends index 100 to every listener and records the entry's kind, source and presence
 * code. A tick with nothing pending clears a shown notification and sends 101. Enqueue methods add
 * message, mail and presence entries under the pending lock, skipping duplicates and entries
 * matching the filter removeMessages sets.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class NotificationQueue extends TimerTask
{

    /**
     * The single shared queue, created when the class loads; the constructor is private.
     */
    public static volatile NotificationQueue instance = new NotificationQueue();

    public Notification currentMessage = null;

    private Timer timer;

    private Vector pending = new Vector();

    public ItemLabel options = new ItemLabel(false);

    private Vector listeners = new Vector();

    private boolean enabled = true;

    public boolean notifyEnabled = true;

    public boolean presenceEnabled = false;

    /**
     * Used as a filter rather than a queued item: removeMessages stores kind and data here, and
     * the message and mail enqueue methods drop matching entries.
     */
    private Notification activeMessage = new Notification(this);

    public byte type;

    public String sourceId;

    public int presenceCode;

    public final void run() {
        try {
            synchronized (pending) {
                if (!enabled) {
                    return;
                }

                if (pending.size() > 0) {
                    this.currentMessage = (Notification) pending.firstElement();

                    // Kind 0 is a message, 1 is mail, and anything else is presence, whose size
                    // holds the status shown as text and copied into options.mode.
                    if (this.currentMessage.kind == 0) {
                        this.options.setContent(buildLines(Messages.formatMessage("NewMessageFrom", new String[]{this.currentMessage.path}), this.options.getContent()), this.currentMessage.kind);
                    } else if (this.currentMessage.kind == 1) {
                        this.options.setContent(buildLines(Messages.formatMessage("NewMailFrom", new String[]{this.currentMessage.path}), this.options.getContent()), this.currentMessage.kind);
                    } else // presence
                    {
                        this.options.setContent(buildLines(Messages.formatMessage("NewPresenceFrom", new String[]{this.currentMessage.path, MessengerHub.statusText((byte) this.currentMessage.size)}), this.options.getContent()), this.currentMessage.kind);
                        this.options.mode = this.currentMessage.size;
                    }

                    synchronized (this.listeners) {
                        for (int i = 0; i < this.listeners.size(); i++) {
                            ((IndexListener) this.listeners.elementAt(i)).onIndexChanged(100);
                        }
                    }
                    this.type = currentMessage.kind;
                    this.sourceId = currentMessage.name;
                    this.presenceCode = currentMessage.size;
                    // The entry is removed only after listeners have been told, all under the
                    // pending lock, so enqueue calls wait for the tick to finish.
                    pending.removeElementAt(0);
                } else if (this.currentMessage != null) {
                    // Clearing sets currentMessage to null, so 101 is sent once per shown
                    // notification rather than on every idle tick.
                    options.clear();
                    this.currentMessage = null;

                    synchronized (this.listeners) {
                        for (int i = 0; i < this.listeners.size(); i++) {
                            ((IndexListener) this.listeners.elementAt(i)).onIndexChanged(101);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Failures are printed instead of thrown, because an exception escaping a TimerTask
            // ends its Timer and every later tick.
            e.printStackTrace();
        } finally {
            long mem = Runtime.getRuntime().freeMemory();
            // Below 262144 bytes (256 KiB) of free heap, each tick ends by requesting garbage
            // collection.
            if (mem < 262144) {
                System.gc();
            }
        }
    }

    private NotificationQueue() {
        options.showTrailing = false;
    }

    public final void startTimer() {
        timer = new Timer();
        // First tick after 7 seconds, then every 7 seconds; a TimerTask can be scheduled only
        // once, so calling this twice throws.
        timer.schedule(this, 7000, 7000);
    }

    public final void addListener(IndexListener listener) {
        synchronized (listeners) {
            listeners.addElement(listener);
        }
    }

    public final void enqueueMessage(String title, String message, int data) {
        synchronized (pending) {
            // Drops a message whose source is already pending, one whose data matches a message
            // filter from removeMessages, or one whose source equals the filter's name.
            if (hasPending((byte) 0, message) || (this.activeMessage.kind == 0 && this.activeMessage.size == data) || this.activeMessage.name.equals(message)) {
                return;
            }
            pending.addElement(new Notification(this, (byte) 0, title, message, data));
        }
    }

    public final void enqueueMail(String title, String message) {
        synchronized (pending) {
            // Mail is dropped while the filter kind is 1, that is, after removeMessages for mail.
            if (hasPending((byte) 1, message) || this.activeMessage.kind == 1) {
                return;
            }
            pending.addElement(new Notification(this, (byte) 1, title, message, 0));
        }
    }

    public final void enqueuePresence(String title, String message, byte status) {
        synchronized (pending) {
            // Presence entries need both notifyEnabled and presenceEnabled.
            if (hasPending((byte) 2, message) || !notifyEnabled || !presenceEnabled) {
                return;
            }
            pending.addElement(new Notification(this, (byte) 2, title, message, status));
        }
    }

    /**
     * Also records kind and data as the enqueue filter. Kind 0 removes the first pending message
     * with that data, kind 1 removes every pending mail, and other kinds remove nothing. Matches
     * are collected first and removed afterwards so the loop's indices stay valid.
     */
    public final void removeMessages(byte kind, int data) {
        // reuse activeMessage as param
        this.activeMessage.kind = kind;
        this.activeMessage.size = data;

        synchronized (pending) {
            int ii = pending.size();
            int id = data;
            byte ik = kind;
            Vector ic = new Vector();
            for (int i = 0; i < ii; i++) {
                Notification message = (Notification) pending.elementAt(i);
                if (ik == 0) {
                    if (message.size == id && message.kind == ik) {
                        ic.addElement(message);
                        break;
                    }
                } else if (ik == 1) {
                    if (message.kind == ik) {
                        ic.addElement(message);
                    }
                }
            }

            int oi = ic.size();
            for (int i = 0; i < oi; i++) {
                pending.removeElement(ic.elementAt(i));
            }
        }
    }

    /**
     * Callers hold the pending lock; an entry matches only when both name and kind are equal.
     */
    private boolean hasPending(byte kind, String data) {
        int i;
        Notification message;

        int ii = pending.size();
        for (i = 0; i < ii; i++) {
            message = (Notification) pending.elementAt(i);
            if (message.name.equals(data) && message.kind == kind) {
                return true;
            }
        }

        return false;

    }

    /**
     * Reuses v when given, emptying it first, so the options label's Vector is refilled in place.
     * Parsed pieces with a count other than -1 become smiles palette frames; the others add their
     * text.
     */
    private static Vector buildLines(String text, Vector v) {
        if (v == null) {
            v = new Vector();
        }
        v.removeAllElements();
        Vector emots = EmoticonParser.getInstance().parse((byte) 0, text);
        int n = emots.size();
        int i;
        LabelCount label;
        for (i = 0; i < n; ++i) {
            label = (LabelCount) emots.elementAt(i);
            if (label.getCount() != -1) {
                v.addElement(new Slot(ImageCache.smilesPalette, label.getCount()));
            } else {
                v.addElement(label.getName());
            }
        }
        return v;
    }
}
