/*
 * Shows a list of contacts in a form, in one of two modes. The contacts-array constructor lists
 * the given participants with Back as the only command. The room constructor lists the session's
 * contacts who can still be invited, and lets the user mark rows with Select, view a contact's
 * info, and add the marked contacts to the room. In invite mode two tables tie rows to contacts:
 * itemsByWrapper maps each listed row to its Buddy, and itemsByKey maps a first name to its row.
 * Roster updates from the session move rows in and out of the list through these tables. Back or
 * Add unregisters from the session and hands control back to the parent's display().
 */
package ini.gui;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.ActionItem;
import unnamed.Buddy;
import unnamed.ChatRoom;
import unnamed.ChatView;
import unnamed.Color;
import unnamed.ImageCache;
import unnamed.ListItem;
import unnamed.ListMenu;
import unnamed.ListPanel;
import unnamed.MessageBubble;
import unnamed.MessageListener;
import unnamed.RosterListener;
import unnamed.Messages;
import unnamed.MessengerHub;
import unnamed.ResultListener;
import unnamed.ScrollList;
import unnamed.ServerConfig;
import unnamed.Slot;
import unnamed.SpacerItem;
import unnamed.TextRenderer;
import unnamed.ChatManager;

public final class ChatMembersForm implements MessageListener, ResultListener, RosterListener, AlertListener
{
	private unnamed.MessageFrame form;
	private unnamed.AppState display;
	private ListPanel list;
	private ListMenu commands;
	private ChatRoom chat;
	/**
	 * Invite mode only: maps each listed row to its Buddy. A row leaves this table when its
	 * contact goes offline, and Add reads the chosen contacts from it. It is null in participant
	 * mode and after Back or Add.
	 */
	private Hashtable itemsByWrapper;
	/**
	 * Invite mode only: maps a contact's first name to its row. The entry stays even while the row
	 * is out of the list, so a contact who comes back reuses the same row object.
	 */
	private Hashtable itemsByKey;
	private AlertListener parent;
	/**
	 * False while a contact info screen opened from View info is showing, so roster updates don't
	 * put this form's menu back over it; display() sets it true again.
	 */
	private boolean restoreCommands;
	/**
	 * Tells createParticipantItem to give new rows a tag label and to record them in itemsByKey.
	 * The participant constructor turns it off before building rows, because that constructor
	 * never creates itemsByKey.
	 */
	private boolean buildingItems;
	
	public ChatMembersForm(AlertListener parent, Buddy[] contacts)
	{
		this.restoreCommands = true;
		this.buildingItems = true;
		this.buildingItems = false;
		this.parent = parent;
		this.display = ItMobile.getCanvas();
		this.list = new ListPanel(null, null, true, false);
		this.list.addItem("", "", false);

		for (int i = 0; i < contacts.length; ++i)
		{
			// isNew is true and buildingItems is off, so the row gets no label and no key entry.
			ChatView wrapper = this.createParticipantItem(contacts[i], true);
			this.list.appendRow("", wrapper);
		}

		this.list.selectCurrent();
		this.display.beginUpdate();

		ScrollList container = new ScrollList(null, false, false, (byte) 1, false, false);

		this.commands = new ListMenu(this);
		this.commands.leftItem = null;
		this.commands.rightItem = new ListItem(null, Messages.getMessageText("Back"), new Slot(ImageCache.commonIconPalette, 2), null, (byte) -1, (byte) 1);
		this.display.menu = this.commands;

		container.addItem(new SpacerItem(2), true, false, 0, 0);

		// Shows the list if it has rows; otherwise a white bubble with the no-participants text
		// takes its place.
		if (this.list.getAllRows().size() != 0)
		{
			container.addItem(this.list, true, true, 0, 0);
			container.normalizeSelection();
		}
		else
		{
			Color color = new Color(255, 255, 255);
			Vector rows = new Vector();
			rows.addElement(Messages.getMessageText("NoParticipants"));

			container.addItem(new MessageBubble(null, rows, new Color(0, 0, 0), color, color, color), true, true, 0, 0);
		}

		this.form = new unnamed.MessageFrame(Messages.getMessageText("ViewParticipants"), null, container);
		this.form.rightIcon = ImageCache.loadImage("/ICinvitar.png");
		this.display.addChild(this.form);
		this.display.endUpdate();
	}
	
	public ChatMembersForm(AlertListener parent, ChatRoom room)
	{
		this.restoreCommands = true;
		this.buildingItems = true;
		this.parent = parent;
		this.chat = room;
		this.display = ItMobile.getCanvas();
		this.list = new ListPanel(null, null, true, false);
		this.list.addItem("", "", false);

		// Candidates come from session 0's main contacts.
		Vector friends = MessengerHub.getInstance().getSession((byte) 0).getMainItemsCopy();

		this.itemsByWrapper = new Hashtable();
		this.itemsByKey = new Hashtable();

		int count = friends.size();
		for (int i = 0; i < count; ++i)
		{
			Buddy contact = (Buddy) friends.elementAt(i);

			// Keeps a contact only if it is not already in the room, is not the signed-in user
			// (first name equal to the session username) and is not pending.
			if (!room.hasMember(contact) && !contact.getFirstName().equals(MessengerHub.getInstance().getSession((byte) 0).getUsername()) && !contact.isPending())
			{
				// The row goes into both tables: wrapper to contact here, and first name to row
				// inside createParticipantItem.
				ChatView wrapper = this.createParticipantItem(contact, true);
				this.itemsByWrapper.put(wrapper, contact);
				this.list.appendRow("", wrapper);
			}
		}

		this.list.selectCurrent();
		this.display.beginUpdate();

		ScrollList container = new ScrollList(null, false, false, (byte) 1, false, false);

		// onMessage dispatches on the command ids: 1 Back, 2 Add to chat, 3 Select, 4 View info.
		// Select is added first, so it is menu item 0, the item that updateSelectionCommand
		// relabels and onItemUpdated shows or hides.
		this.commands = new ListMenu(this);

		ListItem action = new ListItem(null, Messages.getMessageText("AddToChat"), new Slot(ImageCache.messagingPalette, 6), null, (byte) -1, (byte) 2);
		this.commands.leftItem = action;

		this.commands.addItem(null, Messages.getMessageText("Select"), new Slot(ImageCache.commonIconPalette, 17), (byte) 3);
		this.commands.addItem(null, Messages.getMessageText("ViewInfo"), new Slot(ImageCache.commonIconPalette, 9), (byte) 4);
		this.commands.addItem(null, Messages.getMessageText("Back"), new Slot(ImageCache.commonIconPalette, 2), (byte) 1);
		this.display.menu = this.commands;

		container.addItem(new SpacerItem(2), true, false, 0, 0);

		// Counts only the contacts that passed the filter. With none, the bubble replaces the list
		// and the menu shrinks to a single Back on the right.
		if (this.itemsByWrapper.size() != 0)
		{
			container.addItem(this.list, true, true, 0, 0);
			container.normalizeSelection();
		}
		else
		{
			Color color = new Color(255, 255, 255);
			Vector rows = new Vector();
			rows.addElement(Messages.getMessageText("NoParticipants"));

			container.addItem(new MessageBubble(null, rows, new Color(0, 0, 0), color, color, color), true, true, 0, 0);
			action = new ListItem(null, Messages.getMessageText("Back"), null, null, (byte) -1, (byte) 1);
			this.commands.leftItem = null;
			this.commands.rightItem = action;
		}

		this.list.setListener(this);
		// Contact changes rebuild or drop rows through onItemUpdated until Back or Add.
		MessengerHub.getInstance().getSession((byte) 0).addListener(this);
		this.form = new unnamed.MessageFrame(Messages.getMessageText("IniviteContacts"), null, container);
		this.form.rightIcon = ImageCache.loadImage("/ICinvitar.png");
		this.display.addChild(this.form);
		this.display.endUpdate();
	}
	
	/**
	 * Returns null for a first name that was never keyed, which includes every contact the room
	 * constructor filtered out.
	 */
	private ChatView getItemByKey(String key)
	{
		return (ChatView) this.itemsByKey.get(key);
	}
	
	/**
	 * Builds or rebuilds a contact's row. With isNew false, it looks up the contact's existing row
	 * by first name and refills that same object; otherwise, or when no row is found, it makes a
	 * new ActionItem. The row gets the contact's frame, its display-name lines, tag lines when a
	 * tag is set, and the avatar. Only a row built new with isNew true while buildingItems is on
	 * gets keyed, so a rebuild never adds a second key entry.
	 */
	private ChatView createParticipantItem(Buddy contact, boolean isNew)
	{
		ChatView view = null;

		if (!isNew)
		{
			view = this.getItemByKey(contact.getFirstName());
		}

		ChatView wrapper;
		Vector rows;

		if (view != null)
		{
			wrapper = view;
			rows = view.getItems();
			// Empties the reused row's own item vector so the frame and name lines below replace
			// the old ones rather than follow them.
			rows.removeAllElements();
		}
		else
		{
			wrapper = new ActionItem(false, 2);
			rows = new Vector();

			if (this.buildingItems)
			{
				unnamed.TagItem label = new unnamed.TagItem(null, 1, 20, TextRenderer.FONT_MEDIUM);
				label.highlightColor = 16777215;
				label.setNeedsLayout(true);
				wrapper.setParent(label);
			}
		}

		rows.addElement(ImageCache.frameForContact(contact));

		Vector labels = MessengerScreen.buildLines(contact.getDisplayName(), rows);

		if (contact.tag != null)
		{
			wrapper.setItems(MessengerScreen.buildLines(contact.tag, null));
		}

		wrapper.setIcon(contact.getAvatar());

		if (this.buildingItems && view == null && isNew)
		{
			this.itemsByKey.put(contact.getFirstName(), wrapper);
		}

		wrapper.addItems(labels);
		return wrapper;
	}
	
	/**
	 * Calls the form's onFocusLost and then refreshes the canvas. The callbacks below use it as
	 * their repaint step.
	 */
	private void refreshLists()
	{
		this.form.onFocusLost();
		this.display.refresh();
	}
	
	public final void storeEntry(int unreadCount, String chatText, String iconIndex)
	{
		this.refreshLists();
	}

	public final void onLink(String srcId, String relType)
	{
		this.refreshLists();
	}

	/**
	 * A contact added after the form opened gets no row; the screen is only repainted.
	 */
	public final void onItemAdded(Buddy contact, String flags, int role, int state)
	{
		this.refreshLists();
	}

	/**
	 * Moves a non-member contact's row in or out of the list on an update. An existing row is
	 * always taken out first. If the contact is not offline, the same row object is rebuilt and
	 * appended at the end, so a contact who was third in the list becomes last. An offline
	 * contact's row stays out, and if that empties the list, the no-participants notice and a
	 * Back-only menu come back. Contacts with no key entry are ignored.
	 */
	public final void onItemUpdated(Buddy contact, String flags, boolean role, int state, int unreadCount, int chatText, int iconIndex, byte pin, boolean imageExtension, boolean widthIconIndex)
	{
		this.display.beginUpdate();

		if (this.restoreCommands)
		{
			this.display.menu = this.commands;
		}

		// Contacts already in the room have no row here, so nothing changes for them.
		if (this.chat.hasMember(contact))
		{
		}
		else
		{
			ChatView oldItem = this.getItemByKey(contact.getFirstName());

			if (oldItem != null)
			{
				this.list.removeRow("", oldItem);
				// An offline contact's item stays in the key map, unlisted, until the contact is back.
				boolean listed = this.itemsByWrapper.remove(oldItem) != null;

				byte presence = contact.getPresence();

				// presence 6 is offline
				if (presence != 6)
				{
					ChatView newItem = this.createParticipantItem(contact, false);
					this.list.appendRow("", newItem);
					this.itemsByWrapper.put(newItem, contact);

					// A null left command marks the empty state, so the first contact to come back
					// restores Add to chat.
					if (this.commands.leftItem == null)
					{
						ListItem action = new ListItem(null, Messages.getMessageText("AddToChat"), new Slot(ImageCache.messagingPalette, 6), null, (byte) -1, (byte) 2);
						this.commands.leftItem = action;
						// The empty-list notice after the list goes again.
						((ScrollList) this.form.content).removeItem(3);
						((ScrollList) this.form.content).removeItem(2);
						((ScrollList) this.form.content).normalizeSelection();
					}

					// Shows item 0, Select, which the empty state hid.
					this.commands.showItem(0);
				}
				else
				{
					// listed must be true so that a contact already out of the list (offline twice
					// in a row) does not add a second notice.
					if (listed && this.itemsByWrapper.size() == 0)
					{
						((ScrollList) this.form.content).addItem(new SpacerItem(), true, false, 0, 0);

						Color color = new Color(255, 255, 255);
						Vector rows = new Vector();
						rows.addElement(Messages.getMessageText("NoParticipants"));

						MessageBubble bubble = new MessageBubble(null, rows, new Color(0, 0, 0), color, color, color);
						((ScrollList) this.form.content).addItem(bubble, true, true, 0, 0);

						this.commands.leftItem = null;
						this.commands.hideItem(0);
					}
				}
			}
		}

		this.display.endUpdate();
		this.refreshLists();
	}

	public final void onItemRemoved(Buddy contact, int role, int flags, String wrapper)
	{
		this.refreshLists();
	}

	public final void onUnlink(String srcId, String relType)
	{
		this.refreshLists();
	}

	/**
	 * Dispatches the command ids set in the constructors. Back and Add both end the form: they
	 * unregister from the session and null the tables before handing control back, so later roster
	 * updates no longer reach this form.
	 */
	public final void onMessage(ListMenu menu, byte command)
	{
		if (command == 1)
		{
			MessengerHub.getInstance().getSession((byte) 0).removeListener(this);
			this.itemsByWrapper = null;
			this.list = null;
			this.parent.display();
		}
		else
		{

			if (command == 2)
			{
				Vector selected;

				// Uses the marked rows, falling back to the single highlighted row when the list
				// returns null for them. Each row is mapped back to its Buddy and reported as
				// joining this room; for example, two marked rows give two notifyUserJoined calls.
				if ((selected = this.list.getSelectedRows()) == null)
				{
					(selected = new Vector(1)).addElement((ChatView) this.list.getSelectedOption());
				}

				int size = selected.size();

				for (int i = 0; i < size; ++i)
				{
					Buddy item = (Buddy) this.itemsByWrapper.get(selected.elementAt(i));
					ChatManager.instance.notifyUserJoined(this.chat, item);
				}

				MessengerHub.getInstance().getSession((byte) 0).removeListener(this);
				this.itemsByWrapper = null;
				this.list = null;
				this.parent.display();
			}
			else
			{

				if (command == 3)
				{
					// Toggles the mark on the highlighted row, then relabels Select or Unselect to
					// match.
					this.list.activateOption();
					this.updateSelectionCommand();
					this.refreshLists();
				}
				else
				{

					if (command == 4)
					{
						ChatView oldItem;

						if ((oldItem = (ChatView) this.list.getSelectedOption()) != null)
						{
							Buddy contactInfo = (Buddy) this.itemsByWrapper.get(oldItem);
							// The screen registers for the answer before the request goes out.
							new ContactViewScreen(this, contactInfo);
							ServerConfig.getInstance().getConnection().getContact(contactInfo.getNickname());
						}
						else
						{
							this.form.onFocusLost();
						}

						// Keeps onItemUpdated from putting this menu back while the contact screen
						// shows; display() restores the flag when that screen returns here.
						this.restoreCommands = false;
					}
				}
			}
		}
	}

	/**
	 * Relabels the Select command after the list reports a result, then repaints.
	 */
	public final void onResult(Object anObject)
	{
		this.updateSelectionCommand();
		this.refreshLists();
	}

	public final void onEvent(ChatRoom chatRoom)
	{
	}

	public final void handleCommand(byte state)
	{
		this.refreshLists();
	}

	/**
	 * Brings this form back after another screen returns. It makes the canvas current if needed,
	 * re-adds the form, restores the menu and the restoreCommands flag, and falls back to a
	 * Back-only menu when no contact is listed.
	 */
	public final void display()
	{
		this.display.beginUpdate();
		this.restoreCommands = true;

		if (this.display != ItMobile.getInstance().getDisplay().getCurrent())
		{
			ItMobile.getInstance().getDisplay().setCurrent(this.display);
		}

		this.display.addChild(this.form);
		this.display.menu = this.commands;

		// In the participant constructor itemsByWrapper is null, so this line throws if display is
		// reached from that screen.
		if (this.itemsByWrapper.size() == 0)
		{
			ListItem action = new ListItem(null, Messages.getMessageText("Back"), null, null, (byte) -1, (byte) 1);
			this.commands.leftItem = null;
			this.commands.rightItem = action;
		}

		this.refreshLists();
		this.display.endUpdate();
		this.display.refresh();
	}
	
	/**
	 * Sets item 0's text to Unselect when the highlighted row's isVisible is true, and to Select
	 * otherwise. It does nothing when the tables are gone (after Back or Add), when they are
	 * empty, or when nothing is highlighted.
	 */
	private void updateSelectionCommand()
	{
		ChatView selected;

		if (this.itemsByWrapper != null && this.itemsByWrapper.size() > 0 && (selected = (ChatView) this.list.getSelectedOption()) != null)
		{
			String text = selected.isVisible() ? Messages.getMessageText("Unselect") : Messages.getMessageText("Select");
			this.commands.setItemText(0, text);
			this.display.refresh();
		}
	}
	
	public final void onWindowOpened(Buddy contact)
	{
	}
	
	/**
	 * Same relabel as onResult, without the repaint.
	 */
	public final void onComplete()
	{
		this.updateSelectionCommand();
	}
}
