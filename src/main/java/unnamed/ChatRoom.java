package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ChatRoom {
	// Text colors
	private static final Color orange_color = new Color(255, 0, 0);
	private static final Color lightBlue_color = new Color(0xf9ed97);
	private static Color[] Color_table1 = {new Color(80, 80, 80), new Color(40, 110, 10),
		new Color(20, 60, 160), new Color(100, 0, 100)};
	private static Color[] Color_table2 = {new Color(0xffffff), new Color(0xffffff),
		new Color(0xffffff), new Color(0xffffff), new Color(0xffffff),
		new Color(0xffffff), new Color(0xffffff), new Color(0xffffff),
		new Color(0xffffff)};
	private static Color[] Color_table3 = {new Color(0x9dc1ea), new Color(0xa3e9a3),
		new Color(0xffd699), new Color(0xffcccc), new Color(0xd4d4ff),
		new Color(0xf1b8b8), new Color(0xffccff), new Color(0xbdcead),
		new Color(0xdccba8)};
	private String name;
	private String title;
	private Vector members = new Vector();
	private Vector membersColor = new Vector();
	private boolean multi = false;
	private int colorCellNumber;
	private byte kind = 0;
	public boolean visible = true;
	public boolean enabled = false;
	public ScrollList screen;
	private Vector allText = new Vector();
	private Vector allContact = new Vector();
	private Vector allFileTransfer = new Vector();
	private Hashtable files = new Hashtable();
	private Hashtable receivedFiles = new Hashtable();
	private int received_messages;


	/**
	 * Defines a Chat Room with participants found in aMembers
	 * @param aName the name of the group
	 * @param aTitle the title of the chat room
	 * @param aMembers contacts to add
	 */
	public ChatRoom(String aName, String aTitle, Buddy[] aMembers) {
		name = aName;
		title = aTitle;
		colorCellNumber = 1;
		for (int i = 0; i < aMembers.length; i++) {
			members.addElement(aMembers[i]);
			// Index 0 of Color_table3 is kept for the user's own messages, so members cycle
			// through 1 to length-1. With 9 entries, the tenth member wraps back to index 1 and
			// shares a color with the first.
			if (colorCellNumber == Color_table3.length) {
				colorCellNumber = 1;
			}
			// membersColor runs parallel to members. Element i is the color of member i, so both
			// vectors must always be added to and removed from at the same index.
			membersColor.addElement(Color_table3[colorCellNumber++]);
		}
		// A room counts as multi only with two or more members. Constructing with an empty array
		// leaves both vectors empty.
		multi = (members.size() > 1);
	}


	/**
	 * Rename the cell from name aName
	 * @param aName the name to set
	 */
	public final void setName(String aName) {
		name = aName;
	}


	/**
	 * Returns the name of the chat room
	 * @return the name
	 */
	public final String getName() {
		return name;
	}


	/**
	 * Sets the title of the chat room
	 * @param aTitle the title to set
	 */
	public final void setTitle(String aTitle) {
		title = aTitle;
	}


	/**
	 * Gets the title of the chat room
	 * @return the title
	 */
	public final String getTitle() {
		return title;
	}


	/**
	 * Returns true if this group is a multiconference according to number of members
	 * @return true if it a multiconference group
	 */
	public final boolean isMulti() {
		return multi;
	}


	/**
	 * Add newContact to the cell
	 * @param aMember contact to add
	 */
	public final void addMember(Buddy aMember) {
		// Same wrap rule as the constructor, so colors keep cycling from where the last member
		// left off.
		if (colorCellNumber == Color_table3.length) {
			colorCellNumber = 1;
		}
		members.addElement(aMember);
		membersColor.addElement(Color_table3[colorCellNumber++]);
		multi = (members.size() > 1);
	}


	/**
	 * Remove aMember from the cell
	 * @param aMember contact to remove
	 */
	public final void removeMember(Buddy aMember) {
		int index;
		// Nothing is removed from a room that is not multi, so a one-to-one room always keeps its
		// single member.
		if (((index = members.indexOf(aMember)) == -1) || !multi) {
			return;
		}
		// Both removals use the same index to keep the two vectors aligned.
		membersColor.removeElementAt(index);
		members.removeElementAt(index);
		multi = (members.size() > 1);
	}


	/**
	 * Return the kind of this chat room
	 * @return always 0
	 */
	public final byte getKind() {
		// This returns 0 whatever the kind field holds.
		return 0;
	}


	/**
	 * Adds a message
	 * @param aText the message to add
	 */
	public final void addLine(String aText) {
		allText.addElement(aText);
	}


	/**
	 * Remove all text
	 * @return the removed lines
	 */
	public final String[] drainLines() {
		// The lines are copied out before clearing, so the caller owns the returned array. An
		// empty queue gives a zero-length array.
		String[] text = new String[allText.size()];
		allText.copyInto(text);
		allText.removeAllElements();
		return text;
	}


	/**
	 * Add a contact to allContact
	 * @param aContact contact to add
	 */
	public final void queueContact(Buddy aContact) {
		allContact.addElement(aContact);
	}


	/**
	 * Remove all contacts
	 * @return the removed contacts
	 */
	public final Buddy[] drainContacts() {
		// Same copy-then-clear pattern as drainLines.
		Buddy[] resultContact = new Buddy[allContact.size()];
		allContact.copyInto(resultContact);
		allContact.removeAllElements();
		return resultContact;
	}


	/**
	 * Add a FileTransfer to allFileTransfer
	 * @param aTransfer the transfer to add
	 */
	public final void queueItem(FileTransfer aTransfer) {
		allFileTransfer.addElement(aTransfer);
	}


	/**
	 * Remove all file transfers
	 * @return the removed file transfers
	 */
	public final FileTransfer[] drainItems() {
		// Same copy-then-clear pattern as drainLines.
		FileTransfer[] resultFileTransfer = new FileTransfer[allFileTransfer.size()];
		allFileTransfer.copyInto(resultFileTransfer);
		allFileTransfer.removeAllElements();
		return resultFileTransfer;
	}


	/**
	 * Show the received chat room new message
	 * @param aContact the sender of the message, null for an own message
	 * @param aLine the received message
	 * @param myMessage if true the screen always scrolls to the end
	 * @param aTimeStamp the sending time
	 */
	public final void showMessage(Buddy aContact, String aLine, boolean myMessage, String aTimeStamp) {
		Color myColor;
		int myIndex;
		Buddy contact;
		boolean found;
		int i;
		String senderName = null;
		Vector fragments = new Vector();
		EmoticonParser parser = EmoticonParser.getInstance();
		Vector all = parser.parse((byte) 0, aLine);

		for (int j = 0; j < all.size(); j++) {
			LabelCount group;
			// The parser marks plain text with a count of -1. Any other count is an index into the
			// smiley palette.
			if ((group = (LabelCount) all.elementAt(j)).getCount() != -1) {
				fragments.addElement(new Slot(ImageCache.smilesPalette, group.getCount()));
			} else {
				fragments.addElement(group.getName());
			}
		}
		// This is the default for the user's own messages. A contact that is not found below gets
		// index 1 instead.
		myColor = Color_table3[0];
		if (aContact == null) {
			if (multi) {
				senderName = Messages.getMessageText("Me");
			} else if (MessengerHub.getInstance().getDisplayName() != null) {
				senderName = MessengerHub.getInstance().getDisplayName();
			} else {
				senderName = MessengerHub.getInstance().getUserName();
			}
		} else {
			senderName = aContact.getDisplayName();
			myIndex = members.indexOf(aContact);
			// A sender that is not the same object as a member is matched by first name, so the
			// sender still gets that member's color.
			if (((myIndex) == -1)) {
				// not a member object: match by first name instead
				for (i = 0, found = false; i < members.size(); i++) {
					if ((contact = (Buddy) members.elementAt(i)).getFirstName().equals(aContact.getFirstName())) {
						myColor = (Color) membersColor.elementAt(i);
						found = true;
						break;
					}
				}
				if (!found) {
					myColor = Color_table3[1];
				}
			} else {
				myColor = (Color) membersColor.elementAt(myIndex);
			}
		}
		Vector parsed_name = new Vector();
		EmoticonParser parser2 = EmoticonParser.getInstance();
		// The sender name goes through the same smiley parsing as the message body.
		Vector all2 = parser2.parse((byte) 0, senderName);
		for (int j = 0; j < all2.size(); j++) {
			LabelCount group;
			if ((group = (LabelCount) all2.elementAt(j)).getCount() != -1) {
				parsed_name.addElement(new Slot(ImageCache.smilesPalette, group.getCount()));
			} else {
				parsed_name.addElement(group.getName());
			}
		}
		// This has to be decided before the new item is added, because adding it changes whether
		// the list is at its end. Own messages and those with no sender always scroll.
		boolean autoscroll = (myMessage || screen.isAtEnd() || (aContact == null));
		received_messages++;
		// The counter is never reset. Once it passes 500, every further call drops the oldest
		// item, so the list stays near 500 entries. Items added by showBubble are not counted.
		if (received_messages > 500) {
			screen.removeItem(0);
		}
		// The position is saved before the add so that a reader who has scrolled up is put back
		// where they were.
		int saveScrollPosition = screen.updateScroll();
		screen.addItem(new MessageBubble(parsed_name, fragments, Color_table1[0], Color_table2[0], myColor, Color_table2[0], aTimeStamp), true, true, 0, 3);
		if (autoscroll) {
			screen.moveToEnd();
		} else {
			screen.setScrollPosition(saveScrollPosition);
		}
	}


	/**
	 * Show a received message
	 * @param aLine The received message
	 * @param isAttach if the message is an attach file
	 * @param joinOrLeft if a contact join or left the conversation
	 * @param myColor if the bubble shows my name and color or the first member's
	 * @param myMessage if the bubble shows a sender name
	 * @param aTimeStamp if the bubble uses the highlighted colors
	 */
	public final void showBubble(String aLine, boolean isAttach, boolean joinOrLeft, boolean myColor, boolean myMessage, boolean aTimeStamp) {
		Color whiteColor, parsed;
		Vector fragments = new Vector();
		EmoticonParser parser = EmoticonParser.getInstance();
		Vector all = parser.parse((byte) 0, aLine);
		for (int j = 0; j < all.size(); j++) {
			LabelCount group;
			if ((group = (LabelCount) all.elementAt(j)).getCount() != -1) {
				fragments.addElement(new Slot(ImageCache.smilesPalette, group.getCount()));
			} else {
				fragments.addElement(group.getName());
			}
		}
		// Attachment lines use orange_color. All other lines use lightBlue_color.
		whiteColor = isAttach ? orange_color : lightBlue_color;
		// Join and leave notices always scroll to the end. Other lines scroll only if the list was
		// already at the end.
		boolean autoscroll = (joinOrLeft || screen.isAtEnd());
		int saveScrollPosition = screen.updateScroll();
		// Without a sender name, the bubble is drawn entirely in one color.
		if (!myMessage) {
			screen.addItem(new MessageBubble(null, fragments, whiteColor, whiteColor, whiteColor, whiteColor), true, true, 0, 3);
		} else {
			Vector member_name = new Vector();
			if (myColor) {
				// A multi room labels the user with the "Me" text, while a one-to-one room uses
				// the user name. This matches showMessage.
				if (multi) {
					member_name.addElement(Messages.getMessageText("Me"));
				} else {
					member_name.addElement(MessengerHub.getInstance().getUserName());
				}
				parsed = Color_table3[0];
			} else {
				Buddy contact;
				// This uses the first member, so members must not be empty here or firstElement
				// throws. The first name is used when the display name is null.
				if ((contact = (Buddy) members.firstElement()).getDisplayName() != null) {
					member_name.addElement(contact.getDisplayName());
				} else {
					member_name.addElement(contact.getFirstName());
				}
				parsed = (Color) membersColor.elementAt(members.indexOf(contact));
			}
			MessageBubble newBubble = null;
			if (aTimeStamp) {
				newBubble = new MessageBubble(member_name, fragments, Color_table1[0], lightBlue_color, parsed, new Color(0xffffff));
			} else {
				newBubble = new MessageBubble(member_name, fragments, Color_table1[0], Color_table2[0], parsed, Color_table2[0]);
			}
			screen.addItem(newBubble, true, true, 0, 3);
		}
		if (autoscroll) {
			screen.moveToEnd();
		} else {
			screen.setScrollPosition(saveScrollPosition);
		}
	}


	/**
	 * Gets the first contact of the chat room
	 * @return the first contact
	 */
	public final Buddy getFirstMember() {
		// firstElement throws NoSuchElementException when the room has no members.
		return (Buddy) members.firstElement();
	}


	/**
	 * Gets the chat room members
	 * @return the array of contacts
	 */
	public final Buddy[] getMembers() {
		// This returns a copy, so changing the array does not change the room.
		Buddy[] contatt = new Buddy[members.size()];
		members.copyInto(contatt);
		return contatt;
	}


	/**
	 * Find aContact in chat room
	 * @param aContact to find
	 * @return true if the contact is a member
	 */
	public final boolean hasMember(Buddy aContact) {
		return (members.contains(aContact));
	}


	/**
	 * Delete all contacts from chat room, if this cell is a multiconference cell
	 */
	public final void clearMembers() {
		// Only multi rooms are emptied. A one-to-one room keeps its member.
		if (multi) {
			members.removeAllElements();
		}
	}


	/**
	 * Put a new FileTransfer in files hashtable
	 * @param aThreadID the ID of the thread file
	 * @param aFileTransfer to add
	 */
	public final void putPending(String aThreadID, FileTransfer aFileTransfer) {
		files.put(aThreadID, aFileTransfer);
	}


	/**
	 * Remove the FileTransfer with aThreadID
	 * @param aThreadID the ID of the thread to find
	 * @return the file transfer from hashtable files
	 */
	public final FileTransfer removePending(String aThreadID) {
		return (FileTransfer) files.remove(aThreadID);
	}


	/**
	 * Put a new FileTransfer in receivedFiles hashtable
	 * @param aThreadID the ID of the thread file
	 * @param aFileTransfer to add
	 */
	public final void putLookup(String aThreadID, FileTransfer aFileTransfer) {
		receivedFiles.put(aThreadID, aFileTransfer);
	}


	/**
	 * Get the FileTransfer with aThreadID
	 * @param aThreadID the ID of the thread file to find
	 * @return the file transfer from hashtable receivedFiles
	 */
	public final FileTransfer getLookup(String aThreadID) {
		return (FileTransfer) receivedFiles.get(aThreadID);
	}


	/**
	 * Delete the FileTransfer from receivedFiles hashtable
	 * @param aThreadID the ID of the thread file
	 * @return the file transfer
	 */
	public final FileTransfer removeLookup(String aThreadID) {
		return (FileTransfer) receivedFiles.remove(aThreadID);
	}


	/**
	 * Checks for queued file transfers or received files
	 * @return true if there are files
	 */
	public final boolean hasPending() {
		// This looks at the queued transfers and at receivedFiles, but not at the files table.
		return ((allFileTransfer.size() > 0) || (receivedFiles.size() > 0));
	}


	/**
	 * Delete all the files from the chat room and return them
	 * @return the removed file transfers
	 */
	public final FileTransfer[] drainPendingByKey() {
		// The array is sized before the lock is taken. The table is cleared after the lock is
		// released.
		FileTransfer[] resultFileTransfer = new FileTransfer[files.size()];
		synchronized (files) {
			Enumeration enum2 = files.elements();
			for (int i = 0; enum2.hasMoreElements(); i++) {
				resultFileTransfer[i] = (FileTransfer) enum2.nextElement();
			}
		}
		files.clear();
		return resultFileTransfer;
	}


	/**
	 * Delete all the received files from the chat room and return them
	 * @return the removed file transfers
	 */
	public final FileTransfer[] drainLookup() {
		// This follows the same collect-then-clear order as drainPendingByKey, applied to
		// receivedFiles.
		FileTransfer[] resultFileTransfer = new FileTransfer[receivedFiles.size()];
		synchronized (receivedFiles) {
			Enumeration enum2 = receivedFiles.elements();
			for (int i = 0; enum2.hasMoreElements(); i++) {
				resultFileTransfer[i] = (FileTransfer) enum2.nextElement();
			}
		}
		receivedFiles.clear();
		return resultFileTransfer;
	}
}
