/*
 * Tracks chat rooms and queued file transfers, and turns server status codes and events into
 * ChatClient calls and Listener callbacks. A ChatRoom moves between activeConversations and
 * pendingConversations. openConversation promotes a waiting one-to-one chat and flushes its
 * buffered lines, invitations and transfers into the new room. removeMember and closeConversation
 * move a one-member room back to waiting. Until a room exists, sendMessage, notifyUserJoined and
 * the create*Message methods buffer into the ChatRoom, and its visible flag decides whether a
 * subscription is requested. Transfers pass through the room's pending map (offered, keyed by file
 * name) and its lookup map (keyed by label).
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Single shared manager. Open rooms are keyed by room name in activeConversations. One-to-one
 * chats without a room yet are keyed by Buddy in pendingConversations. queuedMessages is a FIFO
 * of {ChatRoom, FileTransfer} pairs whose head is the one shown to the user.
 */
public final class ChatManager {

  /**
   * Created eagerly when the class loads; the private constructor keeps any other instance from
   * being made here.
   */
  public static volatile ChatManager instance = new ChatManager();

  /**
   * Receives every UI callback and is used with no null check, so setView must come before any
   * handler that reports to the view.
   */
  private Listener view;

  /**
   * Maps room name to ChatRoom; enumeration and put/remove lock on this table itself, while single
   * get calls rely on Hashtable's own per-call synchronization.
   */
  private Hashtable activeConversations;

  /**
   * Maps a Buddy to the one-to-one ChatRoom that has no server room yet; senders buffer into these
   * rooms instead of sending.
   */
  private Hashtable pendingConversations;

  /**
   * Only the head entry is passed to onOptionSelected. queueMessage shows an entry when the queue
   * grows from empty, and dispatchMessage or finishDispatch show the next one after removing the
   * head.
   */
  private Vector queuedMessages;

  private ChatManager() {

    this.activeConversations = new Hashtable();
    this.pendingConversations = new Hashtable();
    this.queuedMessages = new Vector();
  }

  public final void setView(Listener view) {
    this.view = view;
  }
  
  /**
   * Empties both conversation tables but leaves queuedMessages; clearQueue empties that.
   */
  public final void clearAll() {

    synchronized (this.activeConversations) {
      this.activeConversations.clear();
    }
    this.pendingConversations.clear();
  }

  /**
   * Returns a new Vector of every active room whose members include contact, in Hashtable
   * enumeration order, or an empty Vector when none match. The table is locked, and then each
   * room, so rooms cannot change while they are checked.
   */
  public final Vector getConversationsFor(Buddy contact) {

    final Vector matches = new Vector();
    Enumeration enumeration;
    ChatRoom conv;

    synchronized (this.activeConversations) {
      enumeration = this.activeConversations.elements();
      while (enumeration.hasMoreElements()) {

        conv = (ChatRoom)enumeration.nextElement();

        synchronized (conv) {

          if(conv.hasMember(contact)) {
            matches.addElement(conv);
          }
        }
      }
    }
    return matches;
  }

  /**
   * Status codes for a pending one-to-one chat. "356" only refreshes the view. "4", "202", "360"
   * and "362" resubscribe. "350" shows an error page only when the chat is not enabled. Other
   * codes show the generic error. A failure marks the chat to be invited again by the next line
   * or opening (visible), as a close does.
   */
  public final void handleStatusCode(Buddy contact, String code) {

    // Code 356 is handled before the lookup, so it refreshes the view even when contact has no
    // pending chat.
    if(code.equals("356")) {
      view.onUpdate();
      return;
    }
    ChatRoom newConversation = (ChatRoom)this.pendingConversations.get(contact);
    // Any other code for a contact with no pending chat is ignored.
    if(newConversation == null) return;
    
    if(code.equals("4")) {
      ChatClient.instance.subscribe(contact.getNickname());
    } else if(code.equals("202") &&
            contact.getNickname().equals(contact.getFirstName())) {
      // A 202 for a contact whose nickname equals its first name counts as a failure instead of a
      // resubscribe; visible is set so the next sent line subscribes again.
      newConversation.visible = true;
      view.onPageConfigured(newConversation, Messages.getMessageText("CouldNotInvite"),
              false, true, true, true);
    } else if(!(code.equals("202") || code.equals("360") ||
            code.equals("362"))) {
      // Reached for any code other than 4, 202, 360 and 362. Example: 350 with enabled true sets
      // visible and returns with no page, while code 7 shows error 0.
      newConversation.visible = true;

      if(code.equals("350")) {

        // A 350 on a chat that is not enabled opens the page before configuring it with that
        // code's error text.
        if(!newConversation.enabled) {

          view.onPageOpened(newConversation);
          view.onPageConfigured(newConversation, Messages.getError(code),
                  false, false, false, true);
          return;
        }
      }
      else {
        view.onPageConfigured(newConversation, Messages.getError("0"),
                false, true, true, true);
      }

    } else {
      // Codes 360 and 362, and a 202 when nickname and first name differ, resubscribe as 4 does.
      ChatClient.instance.subscribe(contact.getNickname());
    }
  }

  /**
   * Mirrors handleStatusCode for an active room named roomName. Codes that resubscribe there
   * re-invite contact here, and failures show error 0 without touching visible. Code 356 refreshes
   * the view even when no such room exists.
   */
  public final void handleNotice(Buddy contact, String roomName, String code) {

    if(code.equals("356")) {
      view.onUpdate();
      return;
    }
    ChatRoom conv = (ChatRoom)this.activeConversations.get(roomName);
    if(conv == null) return;
    
    if(code.equals("4")) {

      ChatClient.instance.invite(contact.getNickname(), conv.getName(), conv.getTitle());
    } else if ((code.equals("202") && contact.getNickname().equals(contact.getFirstName())) ||
            !(code.equals("202") || code.equals("360") || code.equals("362"))) {

      view.onPageConfigured(conv, Messages.getError("0"), false, true, true, true);
    }
    else {
      ChatClient.instance.invite(contact.getNickname(), conv.getName(), conv.getTitle());
    }
  }

  /**
   * Stores a new room under name, replacing any room already stored under that name; visible
   * starts false.
   */
  public final void createConversation(String name, String title, Buddy[] members) {

    ChatRoom conversation = new ChatRoom(name, title, members);
    conversation.visible = false;

    synchronized (this.activeConversations) {
      this.activeConversations.put(name, conversation);
    }
  }

  /**
   * Handles a room reported by the server, in one of three ways. A pending one-to-one chat for the
   * only member is promoted and its buffers flushed. An active room with the same name gets the
   * new title and any missing members. Otherwise an active room with the same member set is
   * re-keyed to roomName, or a new room is created. Example: members {A} with a pending chat for A
   * takes the first path even when roomName is already active.
   */
  public final void openConversation(String roomName, String title, Buddy[] members) {

    ChatRoom room = null;
    ChatRoom last;
    
    if(members.length == 1) {

      if(this.pendingConversations.containsKey(members[0])) {
        room = (ChatRoom) this.pendingConversations.remove(members[0]);
      }
    }
    if(room == null) {

      // No room by this name: look for one whose members equal the given set, comparing counts
      // first and then each member through hasMember.
      if((last = (ChatRoom)this.activeConversations.get(roomName)) == null) {
        synchronized (this.activeConversations) {
          Enumeration enumeration = this.activeConversations.elements();
          while (enumeration.hasMoreElements()) {

            room = (ChatRoom) enumeration.nextElement();

            synchronized (room) {
              Buddy[] l_members = room.getMembers();

              if(members.length == l_members.length) {
                boolean match = true;
                for (int i = 0; i < members.length; i++) {

                  if(!room.hasMember(members[i])) {
                    match = false;
                    break;
                  }
                }
                if(match) {

                  // The matching room is re-keyed under the new name, and the return skips
                  // createConversation.
                  this.activeConversations.remove(room.getName());
                  room.setName(roomName);
                  room.setTitle(title);
                  this.activeConversations.put(roomName, room);
                  return;
                }
              }
            }
          }
        }
        // Reached only when no existing room has the same members.
        this.createConversation(roomName, title, members);
      }
      else {
        // Same name: members not yet present are added, and none are removed here.
        synchronized (last) {
          last.setTitle(title);

          for (int i = 0; i < members.length; i++) {

            if(!last.hasMember(members[i])) {
              last.addMember(members[i]);
            }
          }
        }
      }
    }
    else {
      synchronized (room) {
        // Promoted pending chat: it takes the server's name and title, and each buffered line is
        // sent to the new room first.
        room.setName(roomName);
        room.setTitle(title);
        room.visible = false;
        String[] pendingText = room.drainLines();
        for (int i = 0; i < pendingText.length; i++) {
          ChatClient.instance.sendToRoom(roomName, title, pendingText[i]);
        }

        // A chat flagged enabled by closeConversationEntry while waiting has its new room closed
        // at once and is not added to activeConversations. Its queued contacts and transfers stay
        // in the room.
        if(room.enabled) {

          ChatClient.instance.closeRoom(roomName);
          return;
        }
        // Queued invitations are sent next. Then each queued transfer is moved into the pending
        // map under its file name and offered to the room.
        Buddy[] pendingMembers = room.drainContacts();
        for (int i = 0; i < pendingMembers.length; i++) {
          ChatClient.instance.invite(pendingMembers[i].getNickname(), roomName, title);
        }
        FileTransfer[] pendingMessages = room.drainItems();
        for (int i = 0; i < pendingMessages.length; i++) {

          room.putPending(pendingMessages[i].fileName, pendingMessages[i]);
          ChatClient.instance.sendFileOffer(roomName, title,
                  pendingMessages[i].fileName, pendingMessages[i].fileSize);
        }
      }
      // The room becomes reachable by name only after its buffers are flushed.
      synchronized (this.activeConversations) {
        this.activeConversations.put(roomName, room);
      }
    }
  }

  /**
   * Makes sure a room named name exists, opening it with contact as its one member when missing,
   * and reports contact with message to the view. The second lookup reads back what
   * openConversation stored under name.
   */
  public final void addContact(String name, String title, Buddy contact, String message) {

    ChatRoom conversation = (ChatRoom)this.activeConversations.get(name);
    
    if(conversation == null) {

      this.openConversation(name, title, new Buddy[] { contact });
      conversation = (ChatRoom)this.activeConversations.get(name);
    }
    else conversation.setTitle(title);
    
    view.onVisibilityChanged(conversation, false);
    view.onElementRenamed(conversation, contact, message);
  }

  /**
   * Adds contact to an existing room without duplicates and reports it with false; addMember does
   * the same but also updates the title and reports true.
   */
  public final void onContactJoined(Buddy contact, String name) {
    
    ChatRoom conversation = (ChatRoom) this.activeConversations.get(name);
    if(conversation == null) return;
    
    synchronized (conversation) {
      if(!conversation.hasMember(contact)) {
        conversation.addMember(contact);
      }
    }
    
    view.onVisibilityChanged(conversation, false);
    view.onElementChanged(conversation, contact, false);
  }

  public final void addMember(Buddy contact, String name, String title) {
  
    ChatRoom conversation = (ChatRoom)this.activeConversations.get(name);
    if(conversation == null) return;
    
    synchronized (conversation) {

      conversation.setTitle(title);
      if(!conversation.hasMember(contact)) {
        conversation.addMember(contact);
      }
    }
    
    view.onVisibilityChanged(conversation, false);
    view.onElementChanged(conversation, contact, true);
  }

  /**
   * A multi-member room just loses contact. A one-to-one room is moved from activeConversations
   * back to pendingConversations under its first member, with visible set so the next send
   * subscribes again.
   */
  public final void removeMember(Buddy contact, String name, String title) {
  
    ChatRoom conversation = (ChatRoom)this.activeConversations.get(name);
    if(conversation == null) return;
    
    conversation.setTitle(title);

    if(conversation.isMulti()) {

      conversation.removeMember(contact);
      view.onElementSelected(conversation, contact);

      return;
    }
    conversation.visible = true;

    synchronized (this.activeConversations) {
      this.pendingConversations.put(conversation.getFirstMember(),
              this.activeConversations.remove(name));
    }
  }

  /**
   * Removes the room by name. A multi-member room is emptied and each former member is reported to
   * the view. A one-to-one room loses its name and returns to pendingConversations under its only
   * member, flagged visible.
   */
  public final void closeConversation(String name) {
  
    ChatRoom conversation = null;
    Buddy[] contacts;
    synchronized (this.activeConversations) {
      conversation = (ChatRoom)this.activeConversations.remove(name);
    }
    if(conversation == null) return;
    
    contacts = conversation.getMembers();
    
    if(conversation.isMulti()) {

      conversation.clearMembers();
      
      for(int i=0; i < contacts.length; i++) {
        view.onElementSelected(conversation, contacts[i]);
      }
      return;
    }
    synchronized (conversation) {
      
      conversation.setName(null);
      conversation.visible = true;
      
      this.pendingConversations.put(contacts[0], conversation);
    }
  }

  /**
   * For a room message status: 4, 202, 360 and 362 resend message through sendMessage, which sends
   * directly while the room is still active; other codes except 356 show error 0.
   */
  public final void handleStatus(String name, String message, String status) {

    if (status.equals("356")) {
      view.onUpdate();
      return;
    }
    
    ChatRoom conversation = (ChatRoom)this.activeConversations.get(name);
    if (conversation == null) {
      return;
    }

    if (status.equals("4")) {
      this.sendMessage(conversation, message);
    } else if ((status.equals("202") || status.equals("360")) || status.equals("362")) {
      this.sendMessage(conversation, message);
    } else {
      view.onPageConfigured(conversation, Messages.getError("0"),
              false, true, true, true);
    }
  }
  
  /**
   * Records an incoming transfer offer. It makes sure the room exists, wraps the offer in a
   * FileTransfer with a null output stream and appends it to queuedMessages. The offer is shown
   * only when the queue was empty before, so offers are presented one at a time.
   */
  public final void queueMessage(String roomName, String roomTitle, Buddy from, String fromTitle, String label, int size) {

    ChatRoom room = (ChatRoom)this.activeConversations.get(roomName);
    
    if(room == null) {
      this.openConversation(roomName, roomTitle, new Buddy[] { from });
      room = (ChatRoom)this.activeConversations.get(roomName);
    } else {
      synchronized (room) {
        room.setTitle(roomTitle);
      }
    }
    
    view.onVisibilityChanged(room, false);
    FileTransfer message = new FileTransfer(label, size, (OutputStream) null, fromTitle);
    
    this.queuedMessages.addElement(new Object[] { room, message });
    
    if(this.queuedMessages.size() == 1) {
      view.onOptionSelected(room, message);
    }
  }

  /**
   * roomObj must be a ChatRoom, as the cast requires. A finished transfer is dropped from the
   * lookup map and reported, unless its label is unknown.
   */
  public final void completeTransfer(String fileName, Object roomObj) {

    ChatRoom room = (ChatRoom) roomObj;
    FileTransfer message = room.removeLookup(fileName);
    
    if(message == null) return;
    view.onOptionDeselected(room, message);
  }

  /**
   * Answers an earlier offer for fileName with a label. The transfer moves from the room's pending
   * map to its lookup map under that label, the page is closed, and the content is sent from the
   * file URL or from memory.
   */
  public final void onReceiveData(String roomName, String fileName, String label) {

    ChatRoom room = (ChatRoom)this.activeConversations.get(roomName);
    
    if(room == null) return;
    String roomTitle = room.getTitle();
    
    FileTransfer message = (FileTransfer)room.removePending(fileName);
    
    if(message == null) return;

    message.label = label;
    room.putLookup(label, message);

    view.onPageClosed(room);
    
    // If a file-backed send throws, its lookup entry is removed and the transfer goes back to the
    // view with onOptionAdded, the callback cancelTransfer also uses.
    if(message.fromFile) {
      try {
        ChatClient.instance.sendFile(roomName, roomTitle, label, message.fileUrl, room);
      } catch (IllegalArgumentException ex) {

        room.removeLookup(label);
        view.onOptionAdded(room, message);
        ex.printStackTrace();
        
      } catch (SecurityException ex) {

        room.removeLookup(label);
        view.onOptionAdded(room, message);
        ex.printStackTrace();


      } catch (IOException ex) {

        room.removeLookup(label);
        view.onOptionAdded(room, message);
        ex.printStackTrace();
      }
    } else {
      // This overload needs no try block because onReceiveData declares no checked exceptions, so
      // it cannot throw any.
      ChatClient.instance.sendFile(roomName, roomTitle, label, message.data, room);
    }
  }

  /**
   * Removes the offer from the pending map and reports it with onOptionFocused; unknown rooms or
   * file names are ignored.
   */
  public final void acceptTransfer(String roomName, String fileName) {

    ChatRoom room = (ChatRoom)this.activeConversations.get(roomName);
    if(room == null) return;
    
    FileTransfer message = room.removePending(fileName);
    if(message == null) return;
   
    view.onOptionFocused(room, message);
  }

  /**
   * Unlike acceptTransfer, this searches the lookup map, so it applies only to transfers that
   * already have a label.
   */
  public final void rejectTransfer(String roomName, String fileName) {

    ChatRoom room = (ChatRoom)this.activeConversations.get(roomName);
    if(room == null) return;
    
    FileTransfer message = room.removeLookup(fileName);
    if(message == null) return;

    view.onOptionRemoved(room, message);
  }
  
  /**
   * Same as completeTransfer except the view gets onOptionAdded, handing the transfer back.
   */
  public final void cancelTransfer(String fileName, Object roomObj) {

    ChatRoom room = (ChatRoom) roomObj;
    FileTransfer message = room.removeLookup(fileName);
    
    if(message == null) return;
    view.onOptionAdded(room, message);
  }

  /**
   * Finds the room by name, or failing that scans pending one-to-one chats for one holding
   * oldLabel in its lookup. The entry is then removed and the view is told of newLabel; this
   * method does not re-add it under newLabel.
   */
  public final void updateTransfer(String roomName, String oldLabel, String newLabel) {

    ChatRoom room = (ChatRoom)this.activeConversations.get(roomName);
    if(room == null) {

      // After the loop room points at the last chat examined even without a match, so only found
      // tells whether one matched.
      boolean found = false;
      Enumeration enumeration = this.pendingConversations.elements();
      while(enumeration.hasMoreElements()) {

        room = (ChatRoom)enumeration.nextElement();
        if(room.getLookup(oldLabel) != null) {
          found = true;
          break;
        }
      }
      if(!found) {
        return;
      }
    }
    
    FileTransfer message = room.removeLookup(oldLabel);
    if(message == null) return;
    
    view.onOptionRenamed(room, message, newLabel);
  }

  /**
   * For an offer status, 4, 202, 360 and 362 rebuild and re-offer the transfer through
   * createTextMessage, passing its fileSize as the size and its fileUrl. Other codes, 104 among
   * them, report the status to the view. The entry leaves the pending map first and is re-added
   * only on the retry path.
   */
  public final void handleTransferStatus(String roomName, String label, String status) {

    if (status.equals("356")) {
      view.onUpdate();
      return;
    }
    ChatRoom room = (ChatRoom) this.activeConversations.get(roomName);
    if (room == null) {
      return;
    }
    
    FileTransfer message = room.removePending(label);
    if (message == null) {
      return;
    }

    if (status.equals("4")) {
      this.createTextMessage(room, label, message.fileSize, message.fileUrl);
    } else if (!status.equals("104") &&
            (status.equals("202") || status.equals("360") || status.equals("362"))) {
      this.createTextMessage(room, label, message.fileSize, message.fileUrl);
    } else {
      view.onOptionValueChanged(room, message, status);
    }
  }

  /**
   * Leaves the lookup entry in place and only reports it.
   */
  public final void removeTransfer(String roomName, String label) {

    ChatRoom room = (ChatRoom)this.activeConversations.get(roomName);
    if(room == null) return;
    
    FileTransfer message = room.getLookup(label);
    if(message == null) return;

    view.onOptionActivated(message);
  }

  /**
   * Progress reaches the view only for labels still in the room's lookup map.
   */
  public final void setTransferProgress(String label, int progress, Object roomObj) {

    ChatRoom room = (ChatRoom) roomObj;
    FileTransfer message = room.getLookup(label);

    if (message == null) {
      return;
    }
    view.onOptionIndexChanged(message, progress);
  }

  /**
   * Like setTransferProgress, a state for an unknown label is ignored.
   */
  public final void setTransferState(String label, int state, Object roomObj) {

    ChatRoom room = (ChatRoom) roomObj;
    FileTransfer message = room.getLookup(label);

    if (message == null) {
      return;
    }
    view.onOptionLevelChanged(message, state);
  }
  
  /**
   * Opens or reuses a one-to-one chat with contact. If an active single-member room's first member
   * is this same Buddy object, that room is shown instead. Otherwise a new pending chat is created
   * and a subscription requested. An existing pending one-to-one chat subscribes again only when
   * visible is set, and its enabled flag is cleared.
   */
  public final void onUserEntered(Buddy contact) {
    
    ChatRoom newConversation = (ChatRoom)this.pendingConversations.get(contact);
    
    if(newConversation == null || newConversation.isMulti()) {
      
      synchronized (this.activeConversations) {
        Enumeration enumeration = this.activeConversations.elements();

        while (enumeration.hasMoreElements()) {

          ChatRoom room = (ChatRoom)enumeration.nextElement();

          // Compared with ==, so a different Buddy instance for the same person does not match.
          if(!room.isMulti() && room.getFirstMember() == contact) {
            view.onVisibilityChanged(room, true);
            return;
          }
        }
      }
      // This also replaces a multi-member pending entry for contact with a fresh one-member chat.
      newConversation = new ChatRoom(null, null, new Buddy[] { contact });
      newConversation.visible = false;

      this.pendingConversations.put(contact, newConversation);

      ChatClient.instance.subscribe(contact.getNickname());
    }
    else {
      synchronized (newConversation) {
        if(newConversation.visible) {
          newConversation.visible = false;
          ChatClient.instance.subscribe(contact.getNickname());
        }
        newConversation.enabled = false;
      }
    }
    view.onVisibilityChanged(newConversation, true);
  }

  /**
   * Sends text straight to the room while its name is still a key in activeConversations.
   * Otherwise the text is buffered in the room for openConversation to flush. A room with no first
   * member cannot subscribe, so the view shows a not-sent page and the text is not kept.
   */
  public final void sendMessage(ChatRoom conversation, String text) {

    synchronized (conversation) {

      String name;
      Buddy contact;

      if((name = conversation.getName()) != null &&
              this.activeConversations.containsKey(name)) {

        ChatClient.instance.sendToRoom(name, conversation.getTitle(), text);
        return;
      }
      if((contact = conversation.getFirstMember()) == null) {

        view.onPageConfigured(conversation, Messages.getMessageText("Chat_MessageNotSent"),
                false, false, false, true);
        return;
      }
      conversation.addLine(text);

      // Clearing visible after subscribing means a burst of buffered messages requests only one
      // subscription.
      if(conversation.visible) {

        conversation.visible = false;

        ChatClient.instance.subscribe(contact.getNickname());
      }
    }
  }

  /**
   * Invites contact into an active room directly. Otherwise contact is queued for openConversation
   * to invite once the room exists, and the first member is subscribed to when visible is set.
   */
  public final void notifyUserJoined(ChatRoom conversation, Buddy contact) {
    
    synchronized (conversation) {
      
      String name;
      Buddy firstItem;
      
      if((name = conversation.getName()) != null &&
              this.activeConversations.containsKey(name)) {
        ChatClient.instance.invite(contact.getNickname(), conversation.getName(), conversation.getTitle());
      }
      else {
        conversation.queueContact(contact);
        
        if(conversation.visible) {
          
          conversation.visible = false;
          firstItem = conversation.getFirstMember();
          
          ChatClient.instance.subscribe(firstItem.getNickname());
        }
      }
    }
  }

  /**
   * Builds a file transfer. With an active room it is parked in the pending map under label and
   * offered with contentType as the announced size. Otherwise it is queued in the room until
   * openConversation offers it. The new FileTransfer is returned in both cases.
   */
  public final FileTransfer createTextMessage(ChatRoom conversation,
          String label, int contentType, String filename) {

    FileTransfer message = new FileTransfer(label, contentType, filename, null);
    
    synchronized (conversation) {
      
      String name;
      Buddy firstItem;
      
      if((name = conversation.getName()) != null &&
              this.activeConversations.containsKey(name)) {

        String title = conversation.getTitle();
        
        conversation.putPending(label, message);
        
        ChatClient.instance.sendFileOffer(name, title, label, contentType);
      }
      else {
        conversation.queueItem(message);
        
        if(conversation.visible) {
          
          conversation.visible = false;
          firstItem = conversation.getFirstMember();
          
          ChatClient.instance.subscribe(firstItem.getNickname());
        }
      }
    }
    return message;
  }

  /**
   * Same flow as createTextMessage for in-memory data; the offered size is data.length.
   */
  public final FileTransfer createBinaryMessage(ChatRoom conversation,
          String label, byte[] data) {

    FileTransfer message = new FileTransfer(label, data, null);
    
    synchronized (conversation) {
      
      String name;
      Buddy firstItem;
      
      if((name = conversation.getName()) != null &&
              this.activeConversations.containsKey(name)) {

        String title = conversation.getTitle();
        
        conversation.putPending(label, message);
        
        ChatClient.instance.sendFileOffer(name, title, label, data.length);
      }
      else {
        conversation.queueItem(message);
        
        if(conversation.visible) {
          
          conversation.visible = false;
          firstItem = conversation.getFirstMember();
          
          ChatClient.instance.subscribe(firstItem.getNickname());
        }
      }
    }
    return message;
  }

  /**
   * Sends message after recording it in the lookup map under its label; outgoing selects sendText
   * over sendBinary. The finally block removes index 0 and shows the next entry even when sending
   * throws, so message is taken to be the queue head. On an empty queue removeElementAt(0) throws
   * ArrayIndexOutOfBoundsException.
   */
  public final void dispatchMessage(ChatRoom conversation, FileTransfer message)
          throws UnsupportedEncodingException {

    conversation.putLookup(message.label, message);

    try {

      if (message.outgoing) ChatClient.instance.sendText(conversation.getName(), conversation.getTitle(),
              message.label, message.contentType,
              message.fileName,
              conversation);
      else ChatClient.instance.sendBinary(conversation.getName(), conversation.getTitle(),
              message.label, message.contentType,
              message.fileName,
              conversation);
    }
    finally {
      this.queuedMessages.removeElementAt(0);
      if (this.queuedMessages.size() > 0) {
        Object[] next = (Object[]) this.queuedMessages.firstElement();
        view.onOptionSelected((ChatRoom) next[0], (FileTransfer) next[1]);
      }
    }
  }

  /**
   * Declines the head transfer: cancels the offer on the server, then removes the head and
   * advances the queue as dispatchMessage does.
   */
  public final void finishDispatch(ChatRoom conversation, FileTransfer message) {

    try {
      ChatClient.instance.cancelFileOffer(conversation.getName(), conversation.getTitle(), message.label);
    }
    finally {
      this.queuedMessages.removeElementAt(0);
      if (this.queuedMessages.size() > 0) {
        Object[] next = (Object[]) this.queuedMessages.firstElement();
        view.onOptionSelected((ChatRoom) next[0], (FileTransfer) next[1]);
      }
    }
  }

  /**
   * Empties a room's three transfer stores under its lock and returns them in one array: queued
   * items, then pending, then lookup entries. Each lookup entry is offered again by label and
   * size. Example: 1 queued, 2 pending and 0 sent give a 3-element array with the queued item at
   * index 0.
   */
  public static FileTransfer[] collectMessages(ChatRoom conversation) {

    final FileTransfer[] bufferItems, pendingItems, sentItems;

    synchronized (conversation) {
      
      bufferItems = conversation.drainItems();
      pendingItems = conversation.drainPendingByKey();
      sentItems = conversation.drainLookup();
    }
      
    // The offers are made after the room lock is released, so ChatClient is not called while the
    // room is held.
    for(int i=0; i < sentItems.length; i++) {
      
      ChatClient.instance.sendFileOffer(conversation.getName(),
              conversation.getTitle(), sentItems[i].label, sentItems[i].fileSize);
    }

    FileTransfer[] all = new FileTransfer[bufferItems.length +
            pendingItems.length + sentItems.length];
    
    int count = 0;
    
    if(bufferItems.length > 0) {
      
      System.arraycopy(bufferItems, 0, all, 0, bufferItems.length);
      count += bufferItems.length;
    }
    if(pendingItems.length > 0) {
      
      System.arraycopy(pendingItems, 0, all, count, pendingItems.length);
      count += pendingItems.length;
    }
    if(sentItems.length > 0) {
      
      System.arraycopy(sentItems, 0, all, count, sentItems.length);
    }
    return all;
  }
  
  /**
   * Closes a chat from the UI side. A pending chat with visible set is dropped from
   * pendingConversations; one without it stays, flagged enabled, so openConversation closes its
   * room when it arrives. An active room is removed and closed on the server. collectMessages
   * empties the transfer stores in every case, and its result is discarded.
   */
  public final void closeConversationEntry(ChatRoom conversation) {
    
    synchronized (conversation) {
      // Hashtable.contains checks values, not keys, so this asks whether the room itself is
      // waiting.
      if(this.pendingConversations.contains(conversation)) {

        if (conversation.visible) {
          this.pendingConversations.remove(conversation.getFirstMember());
        } else {
          conversation.enabled = true;
        }
      }
      else {

        String name = conversation.getName();

        synchronized (this.activeConversations) {
          this.activeConversations.remove(name);
        }
        ChatClient.instance.closeRoom(name);
      }
    }
    collectMessages(conversation);
  }

  /**
   * Drops queued offers without calling the view, so no next entry is shown.
   */
  public final void clearQueue() {
    this.queuedMessages.removeAllElements();
  }
}
