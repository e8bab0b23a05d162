/*
 * Keeps the roster in several orders at once and tells RosterListener listeners where each item
 * landed. insertItem (and addItem) puts visible items into the main or overflow list by presence
 * order, puts every item into the name-ordered allItems list, and adds visible items to one
 * presence-sorted list per group key found through nameToValue. updateItem re-sorts an item after
 * its presence, name or pin/star state changes. removeItem undoes an insertion and closes
 * conversations that only this item takes part in. busy is set to true while these three run.
 * Lookups go first to itemsByName and then to cachedItems, itemsByAltKey or itemsByLowerName.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Indexes items by nickname, first name, alternate key and group, keeps ordered main, overflow and
 * all-items lists, and reports each change to registered RosterListener listeners.
 */
public abstract class ItemIndex {
	
	/**
	 * Group keys in the order their group lists were first created; refreshAll(true) walks the
	 * groups in this order.
	 */
	protected Vector sortKeys = new Vector();
	/**
	 * Maps a group name to its group key. insertItem registers an unknown name as its own key, and
	 * storeEntry may map a key to another value.
	 */
	protected Hashtable nameToValue = new Hashtable();
	/**
	 * Group key to a presence-sorted Vector of the visible items in that group.
	 */
	private Hashtable groupsByKey = new Hashtable();
	protected final Hashtable itemsByName = new Hashtable();
	protected final Hashtable itemsByLowerName = new Hashtable();
	
	/**
	 * Visible items whose presence is not 6; otherItems holds visible items with presence 6, and
	 * allItems holds every inserted item ordered by compareByName.
	 */
	protected final Vector mainItems = new Vector();
	protected final Vector otherItems = new Vector();
	private Vector allItems = new Vector();
	
	protected final Vector listeners = new Vector();
	/**
	 * Set to true on entry to insertItem, updateItem and removeItem, and reset to false on every
	 * return path.
	 */
	public boolean busy = false;
	
	
	public final Vector getMainItemsCopy() {
		return copyVector(mainItems);
	}
	
	/**
	 * An empty prefix returns every item. The result is a new Vector in allItems' name order, and
	 * a null prefix throws NullPointerException.
	 */
	public final Vector findMatching(String prefix) {
		Vector matching = new Vector();
		synchronized(allItems) {
			int l = allItems.size();
			if(!prefix.equals(""))
				for(int i=0; i < l; i++) {
					Buddy item = (Buddy) allItems.elementAt(i);
					if(item.matchesPrefix(prefix))
						matching.addElement(item);
				}
			else {
				for(int i=0; i < l; i++)
					matching.addElement(allItems.elementAt(i));
			}
		}
		return matching;
	}

	/**
	 * Also clears ChatManager's state and drops every listener, so listeners must register again
	 * afterwards; keyIndex and cachedItems are left as they are.
	 */
	protected final void clearAll() {
		allItems.removeAllElements();
		
		mainItems.removeAllElements();
		otherItems.removeAllElements();
		itemsByName.clear();
		synchronized(itemsByLowerName) {
			itemsByLowerName.clear();			
		}
		synchronized(itemsByAltKey) {
			itemsByAltKey.clear();			
		}
		sortKeys.removeAllElements();
		synchronized(nameToValue) {
			nameToValue.clear();
		}
		synchronized(groupsByKey) {
			groupsByKey.clear();
		}
		ChatManager.instance.clearAll();
		listeners.removeAllElements();
	}
	
	
	
	/**
	 * Presence 6 is the only value that sends a visible item to the overflow list instead of the
	 * main list.
	 */
	public static boolean isNotHidden(byte presenceValue) {
		if (presenceValue != 6) {
			return true;
		}
		return false;
	}
	
	
	
	private Hashtable keyIndex = new Hashtable();
	
	/**
	 * Listeners receive the same index, key and entry in registration order; getValueIndex later
	 * reads the index back.
	 */
	public final void storeEntry(int index, String key, String entry) {
		keyIndex.put(key,new Integer(index));
		nameToValue.put(key,entry);
		
		for(int i=0; i < listeners.size(); i++) {
			RosterListener listener = (RosterListener) listeners.elementAt(i);
			listener.storeEntry(index,key,entry);
		}
	}
	
	public final boolean hasKey(String key) {
		return nameToValue.containsKey(key);
	}
	
	/**
	 * The key must have gone through storeEntry first, or unboxing the missing Integer throws
	 * NullPointerException.
	 */
	public final int getValueIndex(String key) {
		return ((Integer)keyIndex.get(key)).intValue();
	}

	
	public ItemIndex() {
		// make sure the root key is available
		nameToValue.put("","");
	}
	
	public void fireUpdate(String group, String item) {
		synchronized(listeners) {
			Vector l = listeners;
			for(int i=0; i < l.size(); i++) {
				RosterListener listener = (RosterListener) l.elementAt(i);
				listener.onUnlink(group, item);
			}
		}
	}
	
	/**
	 * Registering the same listener twice has no effect.
	 */
	public final void addListener(RosterListener listener) {
		synchronized(listeners) {
			if(!listeners.contains(listener))
				listeners.addElement(listener);			
		}
	}

	public final void removeListener(RosterListener listener) {
		synchronized(listeners) {
			listeners.removeElement(listener);
		}
	}
	
	/**
	 * Copies under the source's lock, so callers can iterate the snapshot while listeners are
	 * added or removed.
	 */
	protected static Vector copyVector(Vector src) {
		Vector copy = new Vector();
		synchronized(src) {
			int l = src.size();
			for(int i=0; i < l; i++)
				copy.addElement(src.elementAt(i));
			
		}
		copyCounter++;
		
		return copy;
	}
	
	/**
	 * Binary search followed by boundary corrections, returning the insertion index. Equal items
	 * go after existing ones: inserting 3 into [1,3,5] moves i to 2 at pivot 1, then shrinks l at
	 * pivot 2 and inserts at 2. An empty list simply appends at 0.
	 */
	private static int insertSorted(Vector items, Buddy item) {
		int pivot=0,start=0;
		int i=start;
		int l=items.size();
		
		if(items.size() == 0) {
			items.addElement(item);
			return 0;
		}
		
		for(; i < l; ) {
			pivot = i + (l-i)/2;
			if(item.compareByPresence((Buddy)items.elementAt(pivot)) >= 0)
				i = pivot + 1;
			else
				l = pivot - 1;
		}
		if(i < pivot && item.compareByPresence((Buddy)items.elementAt(i)) < 0)
			pivot--;
		
		if(pivot > 0 & i == pivot && item.compareByPresence((Buddy)items.elementAt(i-1)) < 0)
			pivot--;
		
		if(i > pivot) {
			if(item.compareByPresence((Buddy)items.elementAt(pivot)) > 0)
				pivot++;
			if(i < items.size() && item.compareByPresence((Buddy)items.elementAt(i)) > 0)
				pivot++;			
		}
		items.insertElementAt(item,pivot);
		return pivot;
	}
	
	// same insertion as insertSorted, ordered by compareByName
	private static int insertSortedByName(Vector items, Buddy item) {
		int pivot=0,start=0;
		int i=start;
		int l=items.size();
		
		if(items.size() == 0) {
			items.addElement(item);
			return 0;
		}
		
		for(; i < l; ) {
			pivot = i + (l-i)/2;
			if(item.compareByName((Buddy)items.elementAt(pivot)) >= 0)
				i = pivot + 1;
			else
				l = pivot - 1;
		}
		if(i < pivot && item.compareByName((Buddy)items.elementAt(i)) < 0)
			pivot--;
		
		if(pivot > 0 & i == pivot && item.compareByName((Buddy)items.elementAt(i-1)) < 0)
			pivot--;
		
		if(i > pivot) {
			if(item.compareByName((Buddy)items.elementAt(pivot)) > 0)
				pivot++;
			if(i < items.size() && item.compareByName((Buddy)items.elementAt(i)) > 0)
				pivot++;			
		}
		items.insertElementAt(item,pivot);
		return pivot;
	}
	
	// adds a new window view
	public final void addItem(Buddy item) {
		insertItem(item,false);
	}
	
	/**
	 * An item whose getGroups() is null is ignored entirely. When startup is set, the item is
	 * pinned if ChatManager already holds conversations for it, and pinned items then raise
	 * onWindowOpened.
	 */
	public final void insertItem(Buddy item, boolean startup) {
		String[] groups;
		String itemName;
		busy = true;
		groups = item.getGroups();
		if (groups == null) {
			busy=false;
			return;
		}
		if(startup) {
			boolean pinned = ChatManager.instance.getConversationsFor(item).size() > 0;
			item.setPinned(pinned);
		}			
		itemsByName.put(item.getNickname(), item);
		
		// Position in the main or overflow list, or -1 for an invisible item.
		int idx=-1;
		
		if(item.isVisible()) {
			if(isNotHidden(item.getPresence())) {
				idx = insertSorted(mainItems, item);
			}
			// or in the overflow
			else {
				idx = insertSorted(otherItems, item);
			}
		}
		
		int idx2 = insertSortedByName(allItems, item);
		if((itemName=item.getFirstName()) != null && !itemName.equals("")) {
			itemsByLowerName.put(itemName,item);				
		}
		for(int i=0; i < groups.length; i++) {	
			String groupName = groups[i];
			String groupKey;
			if((groupKey = (String) nameToValue.get(groupName)) == null) {
				nameToValue.put(groups[i],groups[i]);
			}
			else if(nameToValue.containsKey(groups[i]))
				itemsByLowerName.containsKey(item.getNickname());
			groupKey = (String) nameToValue.get(groups[i]);
			String key = groupKey;
			Hashtable index = groupsByKey;
			Vector contents;
			synchronized(index) {
				int groupIdx=0;
				if(item.isVisible()) {
					// The first item of a group creates that group's list, gets index 0 and
					// appends the key to sortKeys.
					if((contents = (Vector) index.get(key)) == null) {
						contents = new Vector();
						contents.addElement(item);
						index.put(key, contents);
						sortKeys.addElement(key);
					}
					else {
						groupIdx = insertSorted((Vector)index.get(key), item);
					}
				}						
				// Every group is reported, even for an invisible item, which gets group index 0
				// and never enters a group list.
				synchronized(listeners) {
					Vector l = listeners;
					for(int k=0; k < l.size(); k++) {
						RosterListener listener = (RosterListener) l.elementAt(k);
						listener.onItemAdded(item, key, idx, groupIdx);	
					}								
				}
			}
			// Only the first group's event carries the main or overflow position, so a listener
			// places the item in the flat list once.
			idx=-1;
		}
		if(startup) {
			if(item.isPinned())
				notifyAdded(item);
		}
		busy=false;
	}
	
	private void notifyAdded(Buddy window) {
		synchronized(listeners) {
			Vector l = listeners;
			for(int i=0; i < l.size(); i++) {
				RosterListener listener = (RosterListener) l.elementAt(i);
				listener.onWindowOpened(window);
			}									
		}
	}
	
	private Hashtable cachedItems = new Hashtable();
	
	/**
	 * Cached items are keyed by nickname and found only through findItem and removeByName.
	 */
	public final void putInCache(Buddy cont) {
		cachedItems.put(cont.getNickname(), cont);
	}

	private Hashtable itemsByAltKey = new Hashtable();

	public final void putByAltKey(Buddy item) {
		this.itemsByAltKey.put(item.getFirstName(), item);
	}
	
	/**
	 * Replays onItemAdded. Without sort, the main list goes first and the overflow list second,
	 * both with a null key and indexes that restart at 0 for each list. With sort, each group goes
	 * in sortKeys order, and the index within the group is passed in both index slots.
	 */
	public final void refreshAll(boolean sort) {
		Vector l = listeners;
		synchronized(listeners) {
			if(!sort) {
				int idx = 0;
				for(int i=0; i < mainItems.size(); i++) {
					Buddy item = (Buddy) mainItems.elementAt(i);
					idx = i;
					for(int k=0; k < l.size(); k++) {
						RosterListener listener = (RosterListener) l.elementAt(k);
						listener.onItemAdded(item, null, idx, 0);	
					}
				}
				for(int i=0; i < otherItems.size(); i++) {
					Buddy item = (Buddy) otherItems.elementAt(i);
					idx = i;
					for(int k=0; k < l.size(); k++) {
						RosterListener listener = (RosterListener) l.elementAt(k);
						listener.onItemAdded(item, null, idx, 0);	
					}
				}
			}
			else {
				int idx = 0;
				for(int i=0; i < sortKeys.size(); i++) {
					Vector c1 = (Vector) groupsByKey.get(sortKeys.elementAt(i));
					for(int k=0; k < c1.size(); k++) {
						Buddy item = (Buddy) c1.elementAt(k);
						idx = k;
						for(int j=0; j < l.size(); j++) {
							RosterListener listener = (RosterListener) l.elementAt(j);
							listener.onItemAdded(item, (String) sortKeys.elementAt(i), idx, k);	 						
						}
					}
				}
			}				
		}
	}
	
	/**
	 * Skipped for items with no nickname or offline items. It passes the current presence and
	 * name, so only the pin/star type changes: a type of -1 makes updateItem return at once.
	 */
	public final void changeType(Buddy item, byte type) {
		if(item.getNickname() == null)
			return;
		
		if(!item.isOnline()) return;
		updateItem(item.getNickname(), item.getDisplayName(), item.getPresence(), item.isPending(), type, false, true);
	}
	private static int copyCounter = 0;
	
	/**
	 * _vis -1 keeps the presence and a null alias keeps the name. setPinstar -1 leaves pin and
	 * star alone, 1 pins, 2 stars, and any other value clears both. mgr controls whether the main
	 * and overflow lists are re-sorted.
	 */
	public final void updateItem(String nick, String alias, byte _vis, boolean pending, byte setPinstar, boolean sort, boolean mgr) {
		Buddy item;
		busy=true;
		int idx=0;
		int idx2=0;
		boolean hidden=false;
		
		item = (Buddy) itemsByName.get(nick);
		if(item == null) {
			busy=false;
			return;
		}
		
		if(item.getPresence() == _vis && item.getDisplayName().equals(alias) && !pending && setPinstar == -1) {
			busy=false;
			return;
		}
		
		if(setPinstar != -1) {
			item.setPinned(setPinstar == 1);
			item.setStarred(setPinstar == 2);
		}
		
		byte oldVis = item.getPresence();
		// The list is chosen by the presence before this update, and idx stays -1 if the item was
		// not in it.
		if(mgr) {
			if(isNotHidden(item.getPresence())) {
				idx = mainItems.indexOf(item);
				if(idx != -1)
					mainItems.removeElementAt(idx);
			}
			else {
				hidden=true;
				idx = otherItems.indexOf(item);
				if(idx != -1)
					otherItems.removeElementAt(idx);
			}
		}
		if(_vis == -1)
			_vis = item.getPresence();
		item.setPresence(_vis);
		if(alias != null)
			item.setAlias(alias);		
		// Like insertItem, only visible items go back into the main or overflow list.
		if(mgr && item.isVisible()) {
			if(isNotHidden(_vis)) 
				idx2 = insertSorted(mainItems, item);
			else 
				idx2 = insertSorted(otherItems, item);
		}		
		String[] groups = item.getGroups();
		
		// Listeners are called on a snapshot, so a callback may add or remove listeners safely.
		Vector events = ItemIndex.copyVector(listeners);
		
		// Compares the old hidden state with the new visibility, so the value passed to listeners
		// is true exactly when the item moved between the main and overflow lists.
		hidden = isNotHidden(item.getPresence()) == hidden;
		String key = "";
		for(int i=0; i < groups.length; i++) {
			Vector c;
			key = (String) nameToValue.get(groups[i]);
			// Every group of a visible item has a list here (insertItem made it); invisible items
			// are kept out of the group lists, as insertItem does.
			c = (Vector) (groupsByKey).get(key);
			int idx1 = -1;
			int idx3 = 0;
			// idx1 is the old group position (-1 when the item was absent or invisible) and idx3
			// the new one; only the first group's event gets idx2.
			if(item.isVisible()) {
				idx1 = c.indexOf(item);
				if(idx1 != -1)c.removeElementAt(idx1);
				idx3 = insertSorted(c, item);
			}
			
			for(int k=0; k < events.size(); k++) {
				RosterListener listener = (RosterListener) events.elementAt(k);
				listener.onItemUpdated(item, key, hidden, idx,idx2, idx1, idx3, oldVis, sort,mgr);
			}
		
			idx2=-1;
		}
		busy=false;
	
	}
	
	/**
	 * Conversations in which this item is the only member are closed first, and each closed
	 * conversation is sent to every listener's onEvent.
	 */
	public void removeItem(Buddy item) {
		String nick;
		int idx;
		int idx2;
		Vector l;
		String[] groups;		
		Vector convos;
		busy=true;
		nick = item.getNickname();
		convos = ChatManager.instance.getConversationsFor(item);
		for(int i=0; i < convos.size(); i++) {
			ChatRoom conv = (ChatRoom) convos.elementAt(i);
			Buddy[] participants = conv.getMembers();				
			if(conv.hasMember(item)) {
				if(participants.length == 1){ 
					ChatManager.instance.closeConversationEntry(conv);	
					l = this.listeners;
					for(int k=0; k < l.size(); k++) {
						RosterListener l2 = (RosterListener) l.elementAt(k);
						l2.onEvent(conv);
					}
				}						
			}
		}
		allItems.removeElement(item);
		// The list is chosen by the current presence, and idx is -1 if the item is not in it.
		if(isNotHidden(item.getPresence())){
			idx = mainItems.indexOf(item);
			mainItems.removeElement(item);
		}
		else {
			idx = otherItems.indexOf(item);
			otherItems.removeElement(item);
		}
		itemsByName.remove(nick);
		String itemName;
		if((itemName=item.getFirstName()) != null && !itemName.equals("")){
			itemsByLowerName.remove(itemName);				
		}
		synchronized(listeners) {
			groups = item.getGroups();
			l = this.listeners;
			for(int i =0; i < groups.length; i++) {
				Vector contents;
				String key = (String) nameToValue.get(groups[i]);
				// Groups with no key or no list are skipped, and listeners still get an event with
				// idx2 -1 when the item was not in the group's list.
				if(key == null || (contents= (Vector) groupsByKey.get(key)) == null) 
					continue;
				if((idx2 = contents.indexOf(item)) != -1) 
					contents.removeElement(item);
				for(int j=0; j < l.size(); j++) {
					RosterListener listener = (RosterListener) l.elementAt(j);
					listener.onItemRemoved(item, idx, idx2, key);
				}
				contents.size();
			}
		}
		busy=false;
	}
	
	
	public final Buddy findItem(String nickname) {
		Buddy item;
		item = (Buddy) itemsByName.get(nickname);
		if(item != null)
			return item;
		return (Buddy) cachedItems.get(nickname);
	}

	/**
	 * Looks in the cache first and falls back to the alternate-key table, removing the item only
	 * from the table where it was found.
	 */
	public final Buddy removeByName(String alias) {
		Buddy item = (Buddy) cachedItems.get(alias);
		if(item != null)
			cachedItems.remove(alias);
		else {
			if((item = (Buddy)itemsByAltKey.get(alias)) != null)
				itemsByAltKey.remove(alias);
		}
		return item;
	}
	
	public final Buddy getByAltKey(String nickname) {
		return (Buddy) itemsByAltKey.get(nickname);
	}


	public final Buddy getByLowerName(String s) {
		// The key is lowercased here; insertItem stores Buddy.getFirstName(), which is lowercase
		// already.
		return (Buddy) this.itemsByLowerName.get(s.toLowerCase());
	}

	/**
	 * groupName is a group key; a key with no list throws NullPointerException, as it does in
	 * countAll.
	 */
	public final int countVisible(String groupName) {
		int count = 0;
		synchronized(this.groupsByKey) {
			
			Vector group = (Vector) this.groupsByKey.get(groupName);
			for(int i=0; i < group.size(); i++) {
				Buddy item = (Buddy) group.elementAt(i);
				if(item.getPresence() != 6)
					count++;
			}
		}
		return count;
		
	}
	
	public final int countAll(String groupName) {
		synchronized(this.groupsByKey) {
			Vector group = (Vector) this.groupsByKey.get(groupName);
			return group.size();
		}
		
	}

	/**
	 * Compares the lowercased note, or the lowercased first name when the note is null or empty,
	 * with s unchanged, so s must already be lowercase. The first match in name order wins.
	 */
	public final Buddy findByAlias(String s) {
		synchronized(allItems) {
			int l = allItems.size();
			for(int i=0; i < l; i++) {
				Buddy item = (Buddy) allItems.elementAt(i);
				if(item.getNote() == null || item.getNote().equals("")) {
					if(item.getFirstName().toLowerCase().equals(s)) 
						return item;
				}
				else if(item.getNote().toLowerCase().equals(s)) 
					return item;
			}
		}
		return null;
	}

	public final int getMainCount() {
		return mainItems.size();
	}
	
	public final int getOtherCount() {
		return otherItems.size();
	}
}
