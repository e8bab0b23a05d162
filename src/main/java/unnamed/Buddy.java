/*
 * Holds one contact's ids, names, groups, presence and list flags, and gives the two sort orders
 * and the text lookups a contact list needs. Names are resolved through fallback chains:
 * getSortName prefers first and last name, then alias, nickname and note, while getDisplayName
 * prefers a non-empty alias over the nickname. compareByPresence and compareByName are the two
 * orderings. setPresence records in changed whether the presence value moved. Only the avatar is
 * guarded by a lock; every other field is read and written without synchronisation.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Buddy {
    /**
     * Guards avatar only, so the check-and-load of the default tile in getAvatar runs as one step
     * and two threads cannot both load it.
     */
    private Object iconLock;
    /**
     * Null until setAvatar is called or getAvatar loads the default tile.
     */
    private Image avatar;
    private String nickname;
    private String alias;
    private String firstName;
    private String lastName;
    private String phoneNumber;
    private String[] groups;
    public String tag;
    private boolean visible;
    private boolean online;
    private boolean pending;
    private final byte kind;
    /**
     * Starts at 6; compareByPresence places buddies whose value is 6 after all others.
     */
    private byte presence;
    private String userId;
    /**
     * -1 until setSortIndex assigns a position.
     */
    private int sortIndex;
    private boolean updated;
    private boolean starred;
    private boolean pinned;
    private String note;
    /**
     * Written by setPresence; public so callers can read it and reset it after handling the
     * change.
     */
    public boolean changed;

    /**
     * Resets every field to its default, then stores the id, names, groups and online flag;
     * presence starts at 6 and sortIndex at -1.
     */
    public Buddy(final String userId, final String nickname, final String alias, final String[] groups, final byte kind, final boolean online) {
        this.iconLock = new Object();
        this.avatar = null;
        this.nickname = "";
        this.alias = "";
        this.firstName = "";
        this.lastName = "";
        this.phoneNumber = "";
        this.tag = "";
        this.visible = true;
        this.pending = false;
        this.presence = 6;
        this.sortIndex = -1;
        this.starred = false;
        this.pinned = false;
        this.note = "";
        this.changed = false;
        this.userId = userId;
        this.nickname = nickname;
        this.alias = alias;
        this.groups = groups;
        this.kind = 0;
        this.online = online;
    }

    /**
     * Same defaults as the shorter constructor, plus first name, last name and note; a null for
     * any of these three keeps the empty string, so getSortName and matchesPrefix see "" rather
     * than null.
     */
    public Buddy(final String userId, final String nickname, final String alias, final String[] groups, final byte kind, final boolean online, final String firstName, final String lastName, final String note) {
        this.iconLock = new Object();
        this.avatar = null;
        this.nickname = "";
        this.alias = "";
        this.firstName = "";
        this.lastName = "";
        this.phoneNumber = "";
        this.tag = "";
        this.visible = true;
        this.pending = false;
        this.presence = 6;
        this.sortIndex = -1;
        this.starred = false;
        this.pinned = false;
        this.note = "";
        this.changed = false;
        this.userId = userId;
        this.nickname = nickname;
        this.alias = alias;
        this.groups = groups;
        this.kind = 0;
        this.online = true;
        if (firstName != null) {
            this.firstName = firstName;
        }
        if (lastName != null) {
            this.lastName = lastName;
        }
        if (note != null) {
            this.note = note;
        }
    }

    public final void setAvatar(final Image avatar) {
        synchronized (this.iconLock) {
            this.avatar = avatar;
        }
    }

    /**
     * When no avatar was set, loads the bundled 32x32 user tile and keeps it, so later calls
     * return the same image.
     */
    public final Image getAvatar() {
        synchronized (this.iconLock) {
            if (this.avatar == null) {
                this.avatar = ImageCache.loadImage("/userTile32x32.png");
            }
            return this.avatar;
        }
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final void setVisible(final boolean visible) {
        this.visible = visible;
    }

    public final boolean isUpdated() {
        return this.updated;
    }

    public final void setUpdated(final boolean updated) {
        this.updated = updated;
    }

    public final int getSortIndex() {
        return this.sortIndex;
    }

    public final void setSortIndex(final int sortIndex) {
        this.sortIndex = sortIndex;
    }

    /**
     * Returns userId, not the nickname field.
     */
    public final String getNickname() {
        return this.userId;
    }

    public final void setUserId(final String userId) {
        this.userId = userId;
    }

    public final boolean isOnline() {
        return this.online;
    }

    public final void setOnline(final boolean online) {
        this.online = true;
    }

    public final boolean isPending() {
        return this.pending;
    }

    /**
     * Returns the nickname field in lower case, or "" when it is null; ContactRoster.findContact
     * matches against this value.
     */
    public final String getFirstName() {
        if (this.nickname != null) {
            return this.nickname.toLowerCase();
        }
        return "";
    }

    public final void setNickname(final String nickname) {
        this.nickname = nickname;
    }

    public final void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public final String getFirstNameValue() {
        return this.firstName;
    }

    public final String getLastName() {
        return this.lastName;
    }

    public final void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    public final void setPhoneNumber(final String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public final String getPhoneNumber() {
        return this.phoneNumber;
    }

    public final String[] getGroups() {
        return this.groups;
    }

    public final byte getKind() {
        return this.kind;
    }

    public final void setAlias(final String alias) {
        this.alias = alias;
    }

    public final void setGroups(final String[] groups) {
        this.groups = groups;
    }

    /**
     * Compares on three keys in turn: presence 6 sorts after any other value, then starred before
     * unstarred, then pinned before unpinned, and last the aliases compared case-insensitively.
     * Example: a starred buddy at presence 2 against an unstarred one at presence 3 gives -1, so
     * the starred one comes first. A null alias on either side throws NullPointerException, but
     * only once the earlier keys tie.
     */
    public final int compareByPresence(final Buddy buddy) {
        if (buddy.presence != 6 && this.presence == 6) {
            return 1;
        }
        if (buddy.presence == 6 && this.presence != 6) {
            return -1;
        }
        if (buddy.starred && !this.starred) {
            return 1;
        }
        if (!buddy.starred && this.starred) {
            return -1;
        }
        if (buddy.pinned && !this.pinned) {
            return 1;
        }
        if (!buddy.pinned && this.pinned) {
            return -1;
        }
        return this.alias.toLowerCase().compareTo(buddy.alias.toLowerCase());
    }

    /**
     * Compares getSortName results case-insensitively, so buddies with no first or last name are
     * ordered by their alias, nickname or note.
     */
    public final int compareByName(final Buddy buddy) {
        return this.getSortName().toLowerCase().compareTo(buddy.getSortName().toLowerCase());
    }

    public final void setPresence(final byte presence) {
        // Compared before storing; setting the same value twice leaves changed false after the
        // second call.
        this.changed = (presence != this.presence);
        this.presence = presence;
    }

    public final void setPending(final boolean pending) {
        this.pending = pending;
    }

    public final byte getPresence() {
        return this.presence;
    }

    public final String toString() {
        return this.nickname;
    }

    public final void setStarred(final boolean starred) {
        this.starred = starred;
    }

    public final boolean isStarred() {
        return this.starred;
    }

    public final void setPinned(final boolean pinned) {
        this.pinned = pinned;
    }

    public final boolean isPinned() {
        return this.pinned;
    }

    public final void setNote(final String note) {
        this.note = note;
    }

    public final String getNote() {
        return this.note;
    }

    /**
     * Joins first and last name with a space and trims the result; only when that is empty does it
     * fall back to a non-empty alias, then a non-empty nickname, then the note. Example: first
     * "Ann" with last "" gives "Ann " trimmed to "Ann"; empty first and last names with alias ""
     * and nickname "bob" give "bob". With every field empty and the note null, "" is returned.
     */
    public final String getSortName() {
        String s = "";
        if (this.firstName != null) {
            s = this.firstName + " ";
        }
        if (this.lastName != null) {
            s += this.lastName;
        }
        String s2;
        if ((s2 = s.trim()).equals("")) {
            if (this.alias != null && !this.alias.equals("")) {
                s2 = this.alias;
            }
            else if (this.nickname != null && !this.nickname.equals("")) {
                s2 = this.nickname;
            }
            else if (this.note != null) {
                s2 = this.note;
            }
        }
        return s2;
    }

    /**
     * Case-insensitive prefix test on first name, last name, note and nickname, skipping null
     * fields; alias and userId are not checked. An empty prefix matches any buddy that has one of
     * those four fields non-null.
     */
    public final boolean matchesPrefix(final String s) {
        final String lowerCase = s.toLowerCase();
        return (this.firstName != null && this.firstName.toLowerCase().startsWith(lowerCase)) || (this.lastName != null && this.lastName.toLowerCase().startsWith(lowerCase)) || (this.note != null && this.note.toLowerCase().startsWith(lowerCase)) || (this.nickname != null && this.nickname.toLowerCase().startsWith(lowerCase));
    }

    /**
     * Falls back to the nickname, which may be null, when the alias is null or empty.
     */
    public final String getDisplayName() {
        if (this.alias != null && !this.alias.equals("")) {
            return this.alias;
        }
        return this.nickname;
    }
}
