/*
 * Extends ItemIndex with login credentials and a connection state, and forwards link and unlink
 * events to registered RosterListener objects. When the connection drops, setConnected removes the
 * indexed buddies and clears all chats, holding ready false during that teardown. Listener loops
 * run under the listeners vector's lock, and findContact scans itemsByLowerName under that map's
 * lock.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class ContactRoster extends ItemIndex
{
    private String username;
    private String password;
    private boolean connected;
    private boolean shuttingDown;
    public boolean remember;
    public boolean ready;

    public ContactRoster(final byte type, final String username, final String password, final boolean remember) {
        this.username = null;
        this.password = null;
        this.connected = false;
        this.shuttingDown = false;
        this.remember = false;
        this.ready = true;
        this.username = username;
        this.password = password;
        this.nameToValue.put("", "");
        this.remember = remember;
    }

    public final void setCredentials(final String username, final String password, final boolean remember) {
        this.username = username;
        this.password = password;
        this.remember = remember;
    }

    public final boolean isConnected() {
        return this.connected;
    }

    /**
     * Calls onUnlink on every listener while holding the listeners lock, so the list cannot change
     * during the loop.
     */
    public final void fireUpdate(final String contactId, final String name) {
        synchronized (this.listeners) {
            final Vector listeners = this.listeners;
            for (int i = 0; i < listeners.size(); ++i) {
                ((RosterListener)listeners.elementAt(i)).onUnlink(contactId, name);
            }
        }
    }

    /**
     * On a true-to-false change, marks the roster not ready, removes each buddy in itemsByName
     * through the superclass and clears all chats. Whenever the previous state was disconnected,
     * clearAll runs before the new value is stored. ready ends true on every path.
     */
    public final void setConnected(final boolean connected) {
        if (this.connected && !connected) {
            this.ready = false;
            final Enumeration elements = this.itemsByName.elements();
            while (elements.hasMoreElements()) {
                super.removeItem((Buddy)elements.nextElement());
            }
            ChatManager.instance.clearAll();
        }
        if (!this.connected) {
            this.clearAll();
        }
        this.connected = connected;
        this.ready = true;
    }

    public final String getUsername() {
        return this.username;
    }

    public final String getPassword() {
        return this.password;
    }

    /**
     * Stays silent when contactId is already a key of itemsByLowerName; otherwise every listener's
     * onLink runs under the listeners lock.
     */
    public final void notifyContactAdded(final String contactId, final String name) {
        if (this.itemsByLowerName.containsKey(contactId)) {
            return;
        }
        synchronized (this.listeners) {
            final Vector listeners = this.listeners;
            for (int i = 0; i < listeners.size(); ++i) {
                ((RosterListener)listeners.elementAt(i)).onLink(contactId, name);
            }
        }
    }

    /**
     * Linear scan for the first buddy whose lowercased nickname equals s in lower case; returns
     * null when none matches, and a null s throws NullPointerException.
     */
    public final Buddy findContact(final String s) {
        synchronized (this.itemsByLowerName) {
            final Enumeration elements = this.itemsByLowerName.elements();
            while (elements.hasMoreElements()) {
                final Buddy buddy;
                if ((buddy = (Buddy)elements.nextElement()).getFirstName().toLowerCase().equals(s.toLowerCase())) {
                    return buddy;
                }
            }
            return null;
        }
    }

    public final void removeItem(final Buddy buddy) {
        super.removeItem(buddy);
    }
}
