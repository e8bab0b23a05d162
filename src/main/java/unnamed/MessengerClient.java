/*
 * Turns XML messages from a server into callbacks on a ClientListener, and keeps the partial state
 * of picture, file and mail-attachment downloads between messages. Messages come in two ways.
 * enqueueMessage feeds a Vector queue that a single worker thread drains in run, and
 * processResponse parses on the caller's thread. Both paths end in parseMessage, which walks the
 * parser's events and sends each start tag, by name, to a handleX method. Handlers for list
 * messages read their own children up to the closing tag, so the outer loop resumes after the
 * whole block. Downloads must be registered with addFileTransfer or addMailAttachmentTransfer
 * before their data messages arrive. start must run before enqueueMessage accepts anything, and
 * stop empties the queue and detaches the worker.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The object is also the worker's Runnable body. All handler state lives in plain fields, and
 * messageQueue is the only object the code locks on.
 */
public final class MessengerClient implements Runnable
{
    /**
     * Maps a sender key, the chatId that handlers call usn, to an inner Hashtable of FileDownload
     * objects keyed by transferId. An inner table is created on first use and removed as soon as
     * its last entry goes, so any key present here holds at least one transfer.
     */
    private Hashtable fileTransfers;
    /**
     * Maps the text folderId-messageId to an inner Hashtable of AttachmentWriter objects keyed by
     * attachment id. For example, folder 7 and message 42 give the key 7-42. Inner tables are
     * created and dropped on the same rules as fileTransfers.
     */
    private Hashtable mailAttachmentTransfers;
    /**
     * Open contact-picture downloads, keyed by the ID attribute of the contactPicture
     * announcement. Later contactPictureData chunks find their stream through the same ID.
     */
    private Hashtable contactPictureLoads;
    /**
     * The single profile-picture download in progress, or null. A new announcement releases and
     * replaces an unfinished one, and the field returns to null once the picture is delivered.
     */
    private ByteArrayBuffer profilePictureBuffer;
    /**
     * Receives every callback. parseMessage returns at once while this is null, so messages parsed
     * without a listener are dropped unread.
     */
    private ClientListener listener;
    /**
     * One parser reused for every message; each parseMessage call hands it fresh input before
     * walking events.
     */
    private XmlParser parser;
    /**
     * The only thread allowed to take from the queue. stop sets this to null, so a waiting run
     * loop that wakes finds it is no longer the worker and exits.
     */
    private Thread workerThread;
    /**
     * True from construction until start, and again after stop. While it is true, enqueueMessage
     * drops messages and the run loop ends at its next check.
     */
    private boolean stopped;
    /**
     * Raw XML messages waiting for the worker, oldest first. The Vector is also the monitor used
     * for wait and notifyAll between producers and the worker.
     */
    private Vector messageQueue;
    /**
     * Set by stop, and by run after a NullPointerException when a listener exists. start and
     * setListener clear it. handleMailMessageList checks it before each element so a long list can
     * be cut short.
     */
    private boolean aborted;
    /**
     * Set from outside the class. The next connected message hands it to the listener and clears
     * it, so it is delivered at most once.
     */
    public String pendingUrl;
    /**
     * Set to true when a contactSyncList or syncContactsCompleted message arrives; this class only
     * ever sets it to true.
     */
    public boolean syncingContacts;

    /**
     * Starts stopped, with no worker thread and no listener. Nothing queued is handled until start
     * runs and a listener is set.
     */
    public MessengerClient()
    {
        this.fileTransfers = new Hashtable();
        this.mailAttachmentTransfers = new Hashtable();
        this.profilePictureBuffer = null;
        this.contactPictureLoads = new Hashtable();
        this.listener = null;
        this.parser = new XmlParser();
        this.workerThread = null;
        this.stopped = true;
        this.messageQueue = new Vector();
        this.aborted = false;
        this.pendingUrl = null;
        this.syncingContacts = false;
    }

    /**
     * Installs the listener, tells it the client is not busy, and clears aborted, so a mail list
     * parsed afterwards is not cut short by an earlier stop. Downloads registered earlier were
     * handed whichever listener was current when they were created.
     */
    public final void setListener(ClientListener listener)
    {
        this.listener = listener;
        if (this.listener != null)
        {
            this.listener.setBusy(false);
        }
        this.aborted = false;
    }

    /**
     * Clears the busy state and aborted, drops anything left in the queue, and allows
     * enqueueMessage to accept messages again. A worker thread is launched only if none is
     * recorded, so a second start without a stop reuses the running thread.
     */
    public final void start()
    {
        if (this.listener != null)
        {
            this.listener.setBusy(false);
        }
        this.aborted = false;
        // Messages queued before a restart are discarded rather than handled by the new run.
        this.messageQueue.removeAllElements();
        this.stopped = false;
        // After stop, workerThread is null, so a fresh thread is created here. The previous thread
        // leaves on its next wake, because it no longer matches workerThread.
        if (this.workerThread == null)
        {
            this.workerThread = new Thread(this);
            this.workerThread.start();
        }
    }

    /**
     * Marks the client busy, aborted and stopped, detaches the worker, and wakes it. Messages
     * still queued are thrown away, not handled.
     */
    public final void stop()
    {
        if (this.listener != null)
        {
            this.listener.setBusy(true);
        }
        this.aborted = true;
        this.stopped = true;
        // Nulling the reference is what makes a woken run loop break out at its identity check,
        // even if start runs again before that thread wakes.
        this.workerThread = null;
        Vector vector = this.messageQueue;
        synchronized (vector)
        {
            this.messageQueue.removeAllElements();
            // notifyAll wakes a worker blocked in wait so that it can see the stop; without it,
            // the thread would stay parked on the monitor.
            this.messageQueue.notifyAll();
        }
    }

    /**
     * Worker loop. It takes one message from the head of the queue while holding the queue's lock,
     * then parses it after releasing the lock, so producers calling enqueueMessage are not blocked
     * during parsing.
     */
    public final void run()
    {
        while (!this.stopped)
        {
            byte[] xml = null;
            Vector vector = this.messageQueue;
            synchronized (vector)
            {
                // The worker waits only when the queue is empty. On waking, the queue may still be
                // empty, because stop cleared it or the wakeup was spurious, so the size is
                // checked again below.
                if (this.messageQueue.size() == 0)
                {
                    try
                    {
                        this.messageQueue.wait();
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt restarts the loop, which first checks stopped again.
                        continue;
                    }
                }
                // A thread detached by stop leaves here rather than consuming messages. This
                // covers a thread replaced by a later start as well as one left behind by stop
                // alone, where workerThread is null.
                if (Thread.currentThread() != this.workerThread)
                {
                    break;
                }
                // Nothing to take after waking, for example after stop cleared the queue; the loop
                // goes round and re-reads stopped.
                if (this.messageQueue.size() <= 0)
                {
                    continue;
                }
                // First in, first out: the oldest message is read and then removed, so the next
                // pass gets the one after it.
                xml = (byte[]) this.messageQueue.firstElement();
                this.messageQueue.removeElementAt(0);
            }
            try
            {
                this.parseMessage(xml);
            }
            catch (NullPointerException e)
            {
                // A NullPointerException from a handler is treated as a broken session when a
                // listener exists. The client marks itself aborted and busy, empties the queue,
                // reports the offline state to the listener and to ConnectionState, and this
                // worker returns for good. Without a listener, the loop simply goes on to the next
                // message.
                if (this.listener != null)
                {
                    this.aborted = true;
                    this.listener.setBusy(true);
                    vector = this.messageQueue;
                    synchronized (vector)
                    {
                        this.messageQueue.removeAllElements();
                        this.messageQueue.notifyAll();
                    }
                    this.listener.setConnectionState(ConnectionState.state.offline);
                    ConnectionState.state.setOnline(false);
                    return;
                }
            }
            catch (Throwable e)
            {
            }
            finally
            {
                // Any other Throwable drops just the message being parsed, and the loop continues.
                // After every message, whatever the outcome, a garbage collection is requested if
                // free heap is below 262144 bytes, which is 256 KiB.
                if (Runtime.getRuntime().freeMemory() < 262144L)
                {
                    System.gc();
                }
            }
        }

    }

    /**
     * Parses one message at once on the caller's thread, bypassing the queue and the stopped flag.
     * It first installs the given listener, which also marks the client not busy and clears
     * aborted. A null message returns without touching the listener. Any error from parsing is
     * printed and swallowed, so the caller never sees an exception.
     */
    public final void processResponse(byte[] xml, ClientListener listener) {
    	if(xml!=null){
    		try{
    			setListener(listener);
    			parseMessage(xml);
    		}catch(Throwable t){
    			t.printStackTrace();
    			return;
    		}
    	}
    }
    
    /**
     * Adds a message to the end of the queue and wakes the worker. Messages that arrive while the
     * client is stopped, before start or after stop, are dropped silently, with no error.
     */
    public final void enqueueMessage(byte[] xml)
    {
        if (this.stopped)
        {
            return;
        }
        Vector vector = this.messageQueue;
        synchronized (vector)
        {
            this.messageQueue.addElement(xml);
            this.messageQueue.notifyAll();
        }
    }

    /**
     * Gives the bytes to the shared parser as UTF-8 and walks its events. Event 1 ends the method,
     * event 2 (a start tag) is sent to a handler by its name, and every other event is skipped.
     * Handlers for list messages advance the parser themselves up to their closing tag, so this
     * loop continues after the whole block.
     */
    private void parseMessage(byte[] xml)
    {
        // Because of this early return, the handlers below call the listener without checking it
        // for null.
        if (this.listener == null)
        {
            return;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(xml);
        try{
        	parser.parse(bais, "UTF-8");
        }finally{
			// The stream is closed once parse has taken it. Closing a ByteArrayInputStream has no
			// effect on its buffer, so the parser can still read from it afterwards.
			try {
				bais.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        // Remembers the most recent start-tag name, so a NullPointerException can be rethrown with
        // that element named in its message.
        String action = null;
        try
        {
            while (true)
            {
                this.parser.next();
                int eventType = this.parser.getEventType();
                switch (eventType)
                {
                    // Event 1 is the end of the document. Until then one message may carry several
                    // top-level elements, and they are handled in order.
                    case 1:
                        return;
                    case 2:
                        action = this.parser.getName();
                        // pong is recognised and ignored. Start tags matching no name below,
                        // including children of unknown elements, fall through without any action.
                        if (action.equals("pong"))
                        {
                        }
                        else if (action.equals("newAttendee"))
                        {
                            this.handleNewAttendee(this.parser);
                        }
                        else if (action.equals("denyAuthRequestFailed"))
                        {
                            this.handleDenyAuthRequestFailed(this.parser);
                        }
                        else if (action.equals("inviteContactFailed"))
                        {
                            this.handleInviteContactFailed(this.parser);
                        }
                        else if (action.equals("getContactFailed"))
                        {
                            this.handleGetContactFailed(this.parser);
                        }
                        else if (action.equals("syncContactsFailed"))
                        {
                            this.handleSyncContactsFailed(this.parser);
                        }
                        else if (action.equals("setStatusFailed"))
                        {
                            this.handleSetStatusFailed();
                        }
                        else if (action.equals("attendee"))
                        {
                            this.handleAttendee(this.parser);
                        }
                        else if (action.indexOf("contactSyncList") == 0)
                        {
                        	// The flag is set before the handler runs, so it is already true while
                        	// the listener processes the list.
                        	this.syncingContacts=true;
                            this.handleContactSyncList(this.parser);
                        }
                        else if (action.equals("removeContactSucceed"))
                        {
                            this.handleRemoveContactSucceed(this.parser);
                        }
                        else if (action.equals("removeContactFailed"))
                        {
                            this.handleRemoveContactFailed(this.parser);
                        }
                        else if (action.equals("modifyContactFailed"))
                        {
                            this.handleModifyContactFailed(this.parser);
                        }
                        else if (action.equals("contactInfo"))
                        {
                            this.handleContactInfo(this.parser);
                        }
                        else if (action.equals("contactPictureData"))
                        {
                            this.handleContactPictureData(this.parser);
                        }
                        else if (action.equals("contactPicture"))
                        {
                            this.handleContactPicture(this.parser);
                        }
                        else if (action.equals("profileInfo"))
                        {
                            this.handleProfileInfo(this.parser);
                        }
                        else if (action.equals("getProfileFailed"))
                        {
                            this.handleGetProfileFailed(this.parser);
                        }
                        else if (action.equals("newProfilePictureFailed"))
                        {
                            this.handleNewProfilePictureFailed(this.parser);
                        }
                        else if (action.equals("removeProfilePictureFailed"))
                        {
                            this.handleRemoveProfilePictureFailed(this.parser);
                        }
                        else if (action.equals("modifyProfileFailed"))
                        {
                            this.handleModifyProfileFailed(this.parser);
                        }
                        else if (action.equals("newAuthRequest"))
                        {
                            this.handleNewAuthRequestMessage(this.parser);
                        }
                        else if (action.equals("addContactFailed"))
                        {
                            this.handleAddContactFailed(this.parser);
                        }
                        else if (action.equals("newMessage"))
                        {
                            this.handleNewMessage(this.parser);
                        }
                        else if (action.equals("profilePicture"))
                        {
                            this.handleProfilePicture(this.parser);
                        }
                        else if (action.equals("profilePictureData"))
                        {
                            this.handleProfilePictureData(this.parser);
                        }
                        else if (action.equals("newFileTransfer"))
                        {
                            this.handleNewFileTransfer(this.parser);
                        }
                        else if (action.equals("startFileTransfer"))
                        {
                            this.handleStartFileTransfer(this.parser);
                        }
                        else if (action.equals("fileTransferData"))
                        {
                            this.handleFileTransferData(this.parser);
                        }
                        else if (action.equals("fileTransferAccepted"))
                        {
                            this.handleFileTransferAccepted(this.parser);
                        }
                        else if (action.equals("fileTransferDenied"))
                        {
                            this.handleFileTransferDenied(this.parser);
                        }
                        else if (action.equals("fileTransferCanceled"))
                        {
                            this.handleFileTransferCanceled(this.parser);
                        }
                        else if (action.equals("newFileTransferFailed"))
                        {
                            this.handleNewFileTransferFailed(this.parser);
                        }
                        else if (action.equals("fileTransferCompleted"))
                        {
                            this.handleFileTransferCompleted(this.parser);
                        }
                        else if (action.equals("setMailNotificationsFailed"))
                        {
                            this.handleSetMailNotificationsFailed(this.parser);
                        }
                        else if (action.equals("newMailArrived"))
                        {
                            this.handleNewMailArrived(this.parser);
                        }
                        else if (action.equals("mailFolderList"))
                        {
                            this.handleMailFolderList(this.parser);
                        }
                        else if (action.equals("syncMailFoldersFailed"))
                        {
                            this.handleSyncMailFoldersFailed(this.parser);
                        }
                        else if (action.equals("mailMessageList"))
                        {
                            this.handleMailMessageList(this.parser);
                        }
                        else if (action.equals("mailAttachmentList"))
                        {
                            this.handleMailAttachmentList(this.parser);
                        }
                        else if (action.equals("syncMailMessagesFailed"))
                        {
                            this.handleSyncMailMessagesFailed(this.parser);
                        }
                        else if (action.equals("mailMessageBody"))
                        {
                            this.handleMailMessageBody(this.parser);
                        }
                        else if (action.equals("mailMessageRecipient"))
                        {
                            this.handleMailMessageRecipient(this.parser);
                        }
                        else if (action.equals("newMailAttachment"))
                        {
                            this.handleNewMailAttachment(this.parser);
                        }
                        else if (action.equals("mailAttachmentData"))
                        {
                            this.handleMailAttachmentData(this.parser);
                        }
                        else if (action.equals("sendMailMessageSucceed"))
                        {
                            this.handleSendMailMessageSucceed(this.parser);
                        }
                        else if (action.equals("sendMailMessageFailed"))
                        {
                            this.handleSendMailMessageFailed(this.parser);
                        }
                        else if (action.equals("markMessageAsReadSucceed"))
                        {
                            this.handleMarkMessageAsReadSucceed(this.parser);
                        }
                        else if (action.equals("markMessageAsReadFailed"))
                        {
                            this.handleMarkMessageAsReadFailed(this.parser);
                        }
                        else if (action.equals("moveMailToFolderSucceeded"))
                        {
                            this.handleMoveMailToFolderSucceeded(this.parser);
                        }
                        else if (action.equals("moveMailToFolderFailed"))
                        {
                            this.handleMoveMailToFolderFailed(this.parser);
                        }
                        else if (action.equals("serverMessage"))
                        {
                            this.handleServerMessage(this.parser);
                        }
                        else if (action.equals("buildUpdate"))
                        {
                            this.handleBuildUpdate(this.parser);
                        }
                        else if (action.equals("redirectLogin"))
                        {
                            this.handleRedirectLogin(this.parser);
                        }
                        else if (action.equals("getBalanceFailed"))
                        {
                            this.handleGetBalanceFailed(this.parser);
                        }
                        else if (action.equals("balanceResponse"))
                        {
                            this.handleBalanceResponse(this.parser);
                        }
                        else if (action.equals("cancelAutoSuscriptionResponse"))
                        {
                            this.handleCancelAutoSubscriptionResponse(this.parser);
                        }
                        else if (action.equals("sendIdentificationSMS"))
                        {
                            this.handleSendIdentificationSms(this.parser);
                        }
                        else if (action.equals("contractOptions"))
                        {
                            this.handleContractOptions(this.parser);
                        }
                        else if (action.equals("getContractSucceed"))
                        {
                            this.handleGetContractSucceed(this.parser);
                        }
                        else if (action.equals("getContractFailed"))
                        {
                            this.handleGetContractFailed(this.parser);
                        }
                        else if (action.equals("billingTimeout"))
                        {
                            this.handleBillingTimeout(this.parser);
                        }
                        else if (action.equals("syncContactsCompleted"))
                        {
                        	// Completion of a contact sync also sets the flag to true before the
                        	// listener is called.
                        	this.syncingContacts=true;
                            this.handleSyncContactsCompleted();
                        }
                        else if (action.equals("deleteMailMessageSucceed"))
                        {
                            this.handleDeleteMailMessageSucceed(this.parser);
                        }
                        else if (action.equals("deleteMailMessageFailed"))
                        {
                            this.handleDeleteMailMessageFailed(this.parser);
                        }
                        else if (action.equals("getMailMessageFailed"))
                        {
                            this.handleGetMailMessageFailed(this.parser);
                        }
                        else if (action.equals("getMailAttachmentFailed"))
                        {
                            this.handleGetMailAttachmentFailed(this.parser);
                        }
                        else if (action.equals("uploadSpacesPictureSucceed"))
                        {
                            this.handleUploadSpacesPictureSucceed(this.parser);
                        }
                        else if (action.equals("uploadSpacesPictureFailed"))
                        {
                            this.handleUploadSpacesPictureFailed(this.parser);
                        }
                        else if (action.equals("inviteContactSucceed"))
                        {
                            this.handleInviteContactSucceed(this.parser);
                        }
                        else if (action.equals("newChat"))
                        {
                            this.handleNewChat(this.parser);
                        }
                        else if (action.equals("chat"))
                        {
                            this.handleChat(this.parser);
                        }
                        else if (action.equals("chatLeft"))
                        {
                            this.handleChatLeft(this.parser);
                        }
                        else if (action.equals("chatClosed"))
                        {
                            this.handleChatClosed(this.parser);
                        }
                        else if (action.equals("groupSyncList"))
                        {
                            this.handleGroupSyncList(this.parser);
                        }
                        else if (action.equals("connectionFailed"))
                        {
                            this.handleConnectionFailed(this.parser);
                        }
                        else if (action.equals("sendMessageFailed"))
                        {
                            this.handleSendMessageFailed(this.parser);
                        }
                        else if (action.equals("genericError"))
                        {
                            this.handleGenericError(this.parser);
                        }
                        else if (action.equals("connectionLost"))
                        {
                            this.handleConnectionLost(this.parser);
                        }
                        else if (action.equals("connected"))
                        {
                            this.handleConnected(this.parser);
                        }
                        else if (action.equals("reAuthenticate"))
                        {
                            this.handleReAuthenticate();
                        }
                        else if (action.equals("signUpUrl"))
                        {
                            this.handleSignUpUrl(this.parser);
                        }
                        else if (action.equals("fatalError"))
                        {
                            this.handleFatalError(this.parser);
                        }
                }
            }
        }
        catch (NullPointerException e)
        {
            // Rethrows as a new NullPointerException whose message is the current element name,
            // passed through Rect.sanitizeAscii, then a dash, then the original message. run
            // catches this type specially. Other exception types leave this method unchanged.
            throw new NullPointerException(Rect.sanitizeAscii(action) + " - " + e.getMessage());
        }
    }

    /**
     * Chooses the callback by attribute count. Exactly three attributes means chatId, syncId and
     * id only; any other count is read as also carrying a display name in dsn, which goes to
     * onNewAttendeeWithDsn.
     */
    private void handleNewAttendee(XmlParser parser)
    {
        String chatId = parser.getAttribute((String) null, "chatId");
        String syncId = parser.getAttribute((String) null, "syncId");
        String id = parser.getAttribute((String) null, "id");
        int attCount = parser.getAttributeCount();
        if (attCount == 3)
        {
            this.listener.onNewAttendee(chatId, syncId, id);
        }
        else
        {
            String dsn = parser.getAttribute((String) null, "dsn");
            this.listener.onNewAttendeeWithDsn(chatId, syncId, id, dsn);
        }
    }

    private void handleNewAuthRequestMessage(XmlParser parser)
    {
        // Both the user name and the display name are unescaped with decodeEntities before they
        // reach the listener; a null attribute stays null.
        String usn = decodeEntities(parser.getAttribute((String) null, "usn"));
        String dsn = decodeEntities(parser.getAttribute((String) null, "dsn"));
        this.listener.onNewAuthRequest(usn, dsn);
    }

    private void handleConnectionLost(XmlParser parser)
    {
        // The reason is passed on as received, without unescaping.
        String reason = parser.getAttribute((String) null, "reason");
        this.listener.onConnectionLost(reason);
    }

    /**
     * Reads children up to the closing groupSyncList tag and reports each group element as soon as
     * it is met, rather than collecting the groups into a list. Start tags with other names inside
     * the block are skipped.
     */
    private void handleGroupSyncList(XmlParser parser)
    {
        String id = null;
        String name = null;
        boolean parsing = true;
        parser.getAttribute((String) null, "syncId");
        while (parsing)
        {
            parser.next();
            if (parser.getEventType() == 2)
            {
                String elem = parser.getName();
                if (elem.equals("group"))
                {
                	// The group name comes from the nam attribute. It is unescaped first and then
                	// passed through Rect.sanitizeAscii before it reaches onGroup together with
                	// the id.
                	name = decodeEntities(parser.getAttribute((String) null, "nam"));
                    id = parser.getAttribute((String) null, "id");
                	name = Rect.sanitizeAscii(name);
                    listener.onGroup(id, name);
                }
            }
            else if (parser.getEventType() == 3 && parser.getName().equals("groupSyncList"))
            {
                parsing = false;
            }
        }
    }

    /**
     * Collects every contact child into a Vector of Object arrays and hands the whole list to the
     * listener once, when the closing contactSyncList tag is met; nothing is reported contact by
     * contact. The listener test repeats the one in parseMessage.
     */
    private void handleContactSyncList(XmlParser parser)
    {
        String syncId = parser.getAttribute((String) null, "syncId");
        Vector contList = new Vector();
        
        if (this.listener != null)
        {
            boolean parsing = true;
            while (parsing)
            {
                parser.next();
                
                if (parser.getEventType() == 2)
                {
                   	String elem = parser.getName();
                   	if (elem.equals("contact"))
                   	{
                   		// This first array is always replaced below, because both branches build a
                   		// new one.
                   		Object[] data = new Object[]
                   	         {parser.getAttribute((String) null, "id"), parser.getAttribute((String) null, "objectStatus"),
                   	         null,null,null,null,null,null,null,null,
                   	         null,null,null,null,null,null,Boolean.FALSE};
                   		
                   		String idsn = parser.getAttribute((String) null, "id");
                   		String objectStatus = parser.getAttribute((String) null, "objectStatus");
                   		// A contact whose objectStatus equals dlt in any letter case becomes a
                   		// one-element array holding only its id, which marks a deletion. The
                   		// listener can tell the two shapes apart by length, 1 against 14.
                   		if(objectStatus!=null&&objectStatus.equalsIgnoreCase("dlt")){
                   			data = new Object[] {idsn};
                   		}
                   		else {
                   			// Layout of a live contact: 0 id, 1 user name, 2 display name, 3 group
                   			// ids from gid via Rect.splitByChar on commas, 4 status text, 5 to 8
                   			// Boolean flags from bld, mbl, isMessengerUser and hasPicture, 9 sts,
                   			// 10 first name, 11 last name, 12 email, 13 presence of bld. Only
                   			// indexes 1, 2 and 4 are unescaped.
                   			data = new Object[14];
                   			data[0] = idsn;
	                   		data[1] = decodeEntities(parser.getAttribute((String) null, "usn"));
	                   		data[2] = decodeEntities(parser.getAttribute((String) null, "dsn"));
	                   		data[3] = Rect.splitByChar(parser.getAttribute((String) null, "gid"), ',');
	                   		data[4] = decodeEntities(parser.getAttribute((String) null, "stt"));
	                   		
	                   		String bld = parser.getAttribute((String) null, "bld");
	                   		// Each flag stays null when getAttribute gives null. It is TRUE only
	                   		// for the text true in any letter case, so bld="TRUE" gives TRUE and
	                   		// bld="yes" gives FALSE.
	                   		if(bld!=null)data[5] = new Boolean(bld.equalsIgnoreCase("true"));
	                   		
	                   		String mbl = parser.getAttribute((String) null, "mbl");
	                   		if(mbl!=null)data[6] = new Boolean(mbl.equalsIgnoreCase("true"));
	                   		
	                   		String isMessengerUser = parser.getAttribute((String) null, "isMessengerUser");
	                   		if(isMessengerUser!=null)data[7] = new Boolean(isMessengerUser.equalsIgnoreCase("true"));
	                   		
	                   		String hasPicture = parser.getAttribute((String) null, "hasPicture");
	                   		if(hasPicture!=null)data[8] = new Boolean(hasPicture.equalsIgnoreCase("true"));
	                   		
	                   		data[9] = parser.getAttribute((String) null, "sts");
	                    	data[10] = parser.getAttribute((String) null, "firstname");
	                    	data[11] = parser.getAttribute((String) null, "lastname");
	                    	data[12] = parser.getAttribute((String) null, "email");
	                    	
                    		// Index 13 records whether bld was present, apart from its value at
                    		// index 5. For example, bld="false" gives index 5 FALSE and index 13
                    		// TRUE, while a missing bld gives index 5 null and index 13 FALSE.
                    		data[13] = (bld!=null)?Boolean.TRUE:Boolean.FALSE;
                   		}
                   	
                   		contList.addElement(data);
                    }
                }
                else if (parser.getEventType() == 3 /* END_TAG */ && parser.getName().equals("contactSyncList"))
                {
                    parsing = false;
                }
            }
            
            this.listener.onContactSyncList(syncId, contList);
        }
    }

    /**
     * Turns serverTime, read as year/month/day hour:minute:second, into a Calendar in the default
     * time zone. Any pending URL is delivered first, and then the pwd attribute and the date go to
     * onConnected. Fields not set here, such as milliseconds, keep the values from the current
     * time that Calendar.getInstance supplied.
     */
    private void handleConnected(XmlParser parser)
    {
        String pid = parser.getAttribute((String) null, "pwd");

        String serverTime = parser.getAttribute((String) null, "serverTime");
        String sTime = serverTime;

        Calendar date = Calendar.getInstance();
        // Everything before the first space is the date part and everything after it is the time
        // part. If there is no space, indexOf returns -1 and substring throws, so run drops the
        // message without any callback.
        String strDate = sTime.substring(0, sTime.indexOf(" "));
        String strTime = sTime.substring(sTime.indexOf(" ") + 1);

        int year = Integer.parseInt(strDate.substring(0, strDate.indexOf("/")));
        // The month is the text between the first and the last slash, and the day is the text
        // after the last slash. The time uses the same first/last split on colons, so with exactly
        // two separators each of the six fields is read once.
        int month = Integer.parseInt(strDate.substring(strDate.indexOf("/") + 1, strDate.lastIndexOf('/')));
        int day = Integer.parseInt(strDate.substring(strDate.lastIndexOf('/') + 1));
        int hour = Integer.parseInt(strTime.substring(0, strTime.indexOf(":")));
        int minute = Integer.parseInt(strTime.substring(strTime.indexOf(":") + 1, strTime.lastIndexOf(':')));
        int second = Integer.parseInt(strTime.substring(strTime.lastIndexOf(':') + 1));

        date.set(Calendar.YEAR, year);
        // Calendar months count from zero, so a month field of 3 is stored as MONTH 2.
        date.set(Calendar.MONTH, month - 1);
        date.set(Calendar.DAY_OF_MONTH, day);
        date.set(Calendar.HOUR_OF_DAY, hour);
        date.set(Calendar.MINUTE, minute);
        date.set(Calendar.SECOND, second);

        Calendar pDate = date;
        // The pending URL is sent before onConnected and then cleared, so it goes out exactly
        // once, on the first connected message after it was set.
        if (this.pendingUrl != null)
        {
            this.listener.onPendingUrl(this.pendingUrl);
            this.pendingUrl = null;
        }
        this.listener.onConnected(pid, pDate);
    }

    private void handleAddContactFailed(XmlParser parser)
    {
     // Only the reason attribute reaches the listener.
     parser.getAttribute((String) null, "usn");
        String reason = parser.getAttribute((String) null, "reason");
        this.listener.onAddContactFailed(reason);
    }

    private void handleReAuthenticate()
    {
        // Takes no attributes; the listener is just told to authenticate again.
        this.listener.onReAuthenticate();
    }

    private void handleSignUpUrl(XmlParser parser)
    {
        String url = parser.getAttribute((String) null, "url");
        this.listener.onSignUpUrl(url);
    }

    private void handleGenericError(XmlParser parser)
    {
        // The value of the code attribute is passed as the error reason, unchanged.
        // handleFatalError below reads it the same way.
        String reason = parser.getAttribute((String) null, "code");
        this.listener.onGenericError(reason);
    }

    private void handleFatalError(XmlParser parser)
    {
        String reason = parser.getAttribute((String) null, "code");
        this.listener.onFatalError(reason);
    }

    private void handleAttendee(XmlParser parser)
    {
        // Two attributes, chatId and id, mean the attendee joined. Any other count is reported as
        // an invitation that also carries the display name from dsn.
        String csi = parser.getAttribute((String) null, "chatId");
        String usn = parser.getAttribute((String) null, "id");
        int attCount = parser.getAttributeCount();
        if (attCount == 2)
        {
            this.listener.onAttendeeJoined(csi, usn);
        }
        else
        {
            String dsn = parser.getAttribute((String) null, "dsn");
            this.listener.onAttendeeInvited(csi, usn, dsn);
        }
    }

    private void handleRemoveContactSucceed(XmlParser parser)
    {
    	// Reads the first attribute by position, not by name, so the removed contact's id must be
    	// the element's first attribute.
    	String usn = parser.getValue(0);
        this.listener.onRemoveContactSucceed(usn);
    }

    private void handleRemoveContactFailed(XmlParser parser)
    {
    	String usn = parser.getValue(0);
        // The listener is told of the failure without any contact id.
        this.listener.onRemoveContactFailed();
    }

    private void handleModifyContactFailed(XmlParser parser)
    {
    	parser.getAttribute((String) null, "usn");
        // Only the reason reaches the listener.
        String reason = parser.getAttribute((String) null, "reason");
        this.listener.onModifyContactFailed(reason);
    }

    /**
     * Unescapes the text fields, builds an optional birth date, and passes everything to
     * onContactInfo in one call.
     */
    private void handleContactInfo(XmlParser parser)
    {
        String usn = parser.getAttribute((String) null, "id");
        String fName = decodeEntities(parser.getAttribute((String) null, "firstName"));
        String lName = decodeEntities(parser.getAttribute((String) null, "lastName"));
        String location = decodeEntities(parser.getAttribute((String) null, "location"));
        String _date = parser.getAttribute((String) null, "birthDate");
        Calendar bDate = null;
        // An absent or empty birthDate leaves bDate null. Otherwise parts 0 to 2 of the split are
        // used, so a month part of 7 becomes MONTH 6, and the time of day keeps the current
        // clock's values.
        if ((_date != null) && !_date.equals(""))
        {
            String[] date = Rect.splitByChar(_date, ',');
            //Date format: yyyy,MM,dd
            bDate = Calendar.getInstance();
            bDate.set(Calendar.YEAR, Integer.parseInt(date[0]));
            bDate.set(Calendar.MONTH, Integer.parseInt(date[1]) - 1);
            bDate.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date[2]));
        }
        String phone = decodeEntities(parser.getAttribute((String) null, "phone"));
        String email = decodeEntities(parser.getAttribute((String) null, "email"));
        String quickName = decodeEntities(parser.getAttribute((String) null, "quickName"));
        String spaceUrl = decodeEntities(parser.getAttribute((String) null, "spaceurl"));
        String hasSpaceGleamTmp = decodeEntities(parser.getAttribute((String) null, "spacegleam"));
        // The comparison is case-sensitive after unescaping, so "True" gives false, unlike the
        // equalsIgnoreCase tests used elsewhere in this class.
        boolean hasSpaceGleam = hasSpaceGleamTmp.equals("true");
        this.listener.onContactInfo(usn, fName, lName, location, bDate, phone, email, quickName, spaceUrl, hasSpaceGleam);
    }

    private void handleProfileInfo(XmlParser parser)
    {
        String dName = decodeEntities(parser.getAttribute((String) null, "displayName"));
        String pStatus = decodeEntities(parser.getAttribute((String) null, "personalStatus"));
        // The attribute is spelled spaceURL here, while contactInfo reads spaceurl.
        String spaceUrl = decodeEntities(parser.getAttribute((String) null, "spaceURL"));
        this.listener.onProfileInfo(dName, pStatus, spaceUrl);
    }

    private void handleModifyProfileFailed(XmlParser parser)
    {
        String reason = parser.getAttribute((String) null, "reason");
        this.listener.onModifyProfileFailed(reason);
    }

    /**
     * Four attributes give onNewMessage; any other count gives onChatMessage with the same four
     * values. The locals do not match their attributes: usn holds csi, cti holds syncId and chatId
     * holds cti, and they are passed in that order.
     */
    private void handleNewMessage(XmlParser parser)
    {
        String usn = parser.getAttribute((String) null, "csi");
        String cti = parser.getAttribute((String) null, "syncId");
        String chatId = parser.getAttribute((String) null, "cti");
        String msg = parser.getAttribute((String) null, "txt");
        int attCount = parser.getAttributeCount();
        if (attCount == 4)
        {
            this.listener.onNewMessage(usn, cti, chatId, msg);
        }
        else
        {
            String dsn = parser.getAttribute((String) null, "dsn");
            this.listener.onChatMessage(usn, cti, chatId, msg);
        }
    }

    private void handleConnectionFailed(XmlParser parser)
    {
    	// Reads the first attribute by position and reports it through onConnectionLost, the same
    	// callback that a connectionLost message uses.
    	String eMsg = parser.getValue(0);
        this.listener.onConnectionLost(eMsg);
    }

    private void handleServerMessage(XmlParser parser)
    {
        // Title and text are passed without decodeEntities, unlike the similar fields in
        // buildUpdate.
        String title = parser.getAttribute((String) null, "title");
        String text = parser.getAttribute((String) null, "text");
        this.listener.onServerMessage(title, text);
    }

    /**
     * Reports that no update exists when all seven attributes are absent; otherwise it reports all
     * of them. decodeEntities returns null for null, so the null tests still detect missing
     * attributes after unescaping. mandatory is true only for the text true in any letter case.
     */
    private void handleBuildUpdate(XmlParser parser)
    {
        String newBuild = parser.getAttribute((String) null, "newBuild");
        String title = decodeEntities(parser.getAttribute((String) null, "title"));
        String text = decodeEntities(parser.getAttribute((String) null, "text"));
        String url = decodeEntities(parser.getAttribute((String) null, "url"));
        String urlText = decodeEntities(parser.getAttribute((String) null, "urlText"));
        String cancelText = decodeEntities(parser.getAttribute((String) null, "cancelText"));
        String mandatory = parser.getAttribute((String) null, "mandatory");
        if ((newBuild == null) && (title == null) && (text == null) && (url == null) && (urlText == null) && (cancelText == null) && (mandatory == null))
        {
            this.listener.onBuildUpdateNone();
        }
        else
        {
            this.listener.onBuildUpdate(newBuild, title, text, url, urlText, cancelText, mandatory.equalsIgnoreCase("true"));
        }
    }

    private void handleRedirectLogin(XmlParser parser)
    {
        // Both the host URL and the port are unescaped and passed as strings; the port is not
        // turned into a number here.
        String url = decodeEntities(parser.getAttribute((String) null, "url"));
        String port = decodeEntities(parser.getAttribute((String) null, "port"));
        this.listener.onRedirectLogin(url, port);
    }

    private void handleGetBalanceFailed(XmlParser parser)
    {
        // All three values are unescaped before the callback.
        String reason = decodeEntities(parser.getAttribute((String) null, "reason"));
        String message = decodeEntities(parser.getAttribute((String) null, "message"));
        String title = decodeEntities(parser.getAttribute((String) null, "title"));
        this.listener.onGetBalanceFailed(reason, message, title);
    }

    private void handleBalanceResponse(XmlParser parser)
    {
        // All four values stay strings after unescaping, including minutes and expiration.
        String minutes = decodeEntities(parser.getAttribute((String) null, "minutes"));
        String expiration = decodeEntities(parser.getAttribute((String) null, "expiration"));
        String renewable = decodeEntities(parser.getAttribute((String) null, "renewable"));
        String brand = decodeEntities(parser.getAttribute((String) null, "brandId"));
        this.listener.onBalanceResponse(minutes, expiration, renewable, brand);
    }

    private void handleCancelAutoSubscriptionResponse(XmlParser parser)
    {
        // The reason is unescaped before the callback.
        String reason = decodeEntities(parser.getAttribute((String) null, "reason"));
        this.listener.onCancelAutoSubscriptionResponse(reason);
    }

    private void handleSendIdentificationSms(XmlParser parser)
    {
        String text = decodeEntities(parser.getAttribute((String) null, "text"));
        // The number comes from the num attribute and is unescaped like the text.
        String number = decodeEntities(parser.getAttribute((String) null, "num"));
        this.listener.onSendIdentificationSms(text, number);
    }

    /**
     * First sends the unescaped title, passed through Rect.splitByString with the separator |||,
     * as an array. Then each start tag inside the block, whatever its name, is reported as one
     * option: its id, and its text split the same way. This goes on until the closing
     * contractOptions tag.
     */
    private void handleContractOptions(XmlParser parser)
    {
        String t = decodeEntities(parser.getAttribute((String) null, "title"));
        String[] title = Rect.splitByString(t, "|||");
        this.listener.onContractOptionsTitle(title);
        boolean parsing = true;
        while (parsing)
        {
            parser.next();
            if (parser.getEventType() == 2)
            {
                String id = decodeEntities(parser.getAttribute((String) null, "id"));
                String text = decodeEntities(parser.getAttribute((String) null, "text"));
                String[] texts = Rect.splitByString(text, "|||");
                this.listener.onContractOption(id, texts);
            }
            else if (parser.getEventType() == 3 && parser.getName().equals("contractOptions"))
            {
                parsing = false;
            }
        }
    }

    private void handleGetContractSucceed(XmlParser parser)
    {
        // All six values are unescaped and passed as strings, with no date or boolean parsing.
        String id = decodeEntities(parser.getAttribute((String) null, "id"));
        String since = decodeEntities(parser.getAttribute((String) null, "since"));
        String expiration = decodeEntities(parser.getAttribute((String) null, "expiration"));
        String text = decodeEntities(parser.getAttribute((String) null, "text"));
        String title = decodeEntities(parser.getAttribute((String) null, "title"));
        String renewable = decodeEntities(parser.getAttribute((String) null, "renewable"));
        this.listener.onGetContractSucceed(id, since, expiration, text, title, renewable);
    }

    private void handleGetContractFailed(XmlParser parser)
    {
        // All four values are unescaped before the failure callback.
        String id = decodeEntities(parser.getAttribute((String) null, "id"));
        String reason = decodeEntities(parser.getAttribute((String) null, "reason"));
        String message = decodeEntities(parser.getAttribute((String) null, "message"));
        String title = decodeEntities(parser.getAttribute((String) null, "title"));
        this.listener.onGetContractFailed(id, reason, message, title);
    }

    private void handleBillingTimeout(XmlParser parser)
    {
        String title = decodeEntities(parser.getAttribute((String) null, "title"));
        // The text handed on comes from the message attribute.
        String text = decodeEntities(parser.getAttribute((String) null, "message"));
        this.listener.onBillingTimeout(title, text);
    }

    private void handleSyncContactsCompleted()
    {
        // Takes no attributes; the listener is just told that the contact sync finished.
        this.listener.onSyncContactsCompleted();
    }

    private void handleChatLeft(XmlParser parser)
    {
        // The listener receives cti as the chat id, then csi, then syncId, in that order.
        String usn = parser.getAttribute((String) null, "csi");
        String chatId = parser.getAttribute((String) null, "cti");
        String name = parser.getAttribute((String) null, "syncId");
        this.listener.onChatLeft(chatId, usn, name);
    }

    private void handleChatClosed(XmlParser parser)
    {
    	// Only the chatId attribute is read.
    	String chatId = parser.getAttribute((String) null, "chatId");
    	this.listener.onChatClosed(chatId);
    }
    
    private void handleNewChat(XmlParser parser)
    {
        // Three attributes (id, syncId, from) give onNewChat. Any other count is read as also
        // holding a display name in dsn, which goes to onNewChatWithDsn.
        String chatId = parser.getAttribute((String) null, "id");
        String name = parser.getAttribute((String) null, "syncId");
        String usn = parser.getAttribute((String) null, "from");
        int attCount = parser.getAttributeCount();
        if (attCount == 3)
        {
            this.listener.onNewChat(chatId, name, usn);
        }
        else
        {
            String dsn = parser.getAttribute((String) null, "dsn");
            this.listener.onNewChatWithDsn(chatId, name, usn, dsn);
        }
    }

    /**
     * Gathers attendee children up to the closing chat tag and reports the chat with all of them
     * at once. Other start tags in the block are skipped.
     */
    private void handleChat(XmlParser parser)
    {
        String chatId = parser.getAttribute((String) null, "id");
        String name = parser.getAttribute((String) null, "syncId");
        Vector attendees = new Vector();
        boolean parsing = true;
        while (parsing)
        {
            parser.next();
            if (parser.getEventType() == 2)
            {
                String elem = parser.getName();
                if (elem.equals("attendee"))
                {
                    // The array is sized by the attendee's attribute count. One attribute gives
                    // [id] and two give [id, dsn]. With three or more, the extra slots stay null.
                    // With none, writing index 0 throws, and run drops the message.
                    String[] attendee = new String[parser.getAttributeCount()];
                    attendee[0] = parser.getAttribute((String) null, "id");
                    if (attendee.length == 2)
                    {
                        attendee[1] = parser.getAttribute((String) null, "dsn");
                    }
                    attendees.addElement(attendee);
                }
            }
            else if (parser.getEventType() == 3 && parser.getName().equals("chat"))
            {
                parsing = false;
            }
        }
        this.listener.onChat(chatId, name, attendees);
    }

    private void handleSendMessageFailed(XmlParser parser)
    {
        // All three values are passed as received, without unescaping.
        String usn = parser.getAttribute((String) null, "csi");
        String message = parser.getAttribute((String) null, "txt");
        String reason = parser.getAttribute((String) null, "reason");
        this.listener.onSendMessageFailed(usn, message, reason);
    }

    private void handleInviteContactSucceed(XmlParser parser)
    {
        // The listener receives csi, then syncId, then cti, in that order.
        String dsn = parser.getAttribute((String) null, "cti");
        String usn = parser.getAttribute((String) null, "csi");
        String name = parser.getAttribute((String) null, "syncId");
        this.listener.onInviteContactSucceed(usn, name, dsn);
    }

    private void handleGetProfileFailed(XmlParser parser)
    {
        // Only the reason reaches the listener.
        String reason = parser.getAttribute((String) null, "reason");
        this.listener.onGetProfileFailed(reason);
    }

    private void handleSyncContactsFailed(XmlParser parser)
    {
        // Only the reason reaches the listener.
        String reason = parser.getAttribute((String) null, "reason");
        this.listener.onSyncContactsFailed(reason);
    }

    private void handleDenyAuthRequestFailed(XmlParser parser)
    {
        String usn = parser.getAttribute((String) null, "usn");
        // Only the reason reaches the listener.
        String reason = parser.getAttribute((String) null, "reason");
        this.listener.onDenyAuthRequestFailed(reason);
    }

    private void handleInviteContactFailed(XmlParser parser)
    {
        String cti = parser.getAttribute((String) null, "cti");
        String reason = parser.getAttribute((String) null, "reason");
        // Two attributes, cti and reason, mean a plain invitation failed. Any other count also
        // reads chatId and reports the failure with it.
        int attCount = parser.getAttributeCount();
        if (attCount == 2)
        {
            this.listener.onInviteContactFailed(cti, reason);
        }
        else
        {
            //Invite to chatId failed
            String chatId = parser.getAttribute((String) null, "chatId");
            this.listener.onInviteContactInChatFailed(cti, chatId, reason);
        }
    }

    private void handleGetContactFailed(XmlParser parser)
    {
        String usn = parser.getAttribute((String) null, "id");
        // Only the reason reaches the listener.
        String reason = parser.getAttribute((String) null, "reason");
        this.listener.onGetContactFailed(reason);
    }

    private void handleSetStatusFailed()
    {
        // Takes no attributes.
        this.listener.onSetStatusFailed();
    }

    /**
     * Opens a ByteStream for an incoming contact picture, sized from the size attribute. It is
     * marked compressed only when type is exactly CONTACT_LIST, and it is stored under the ID
     * attribute so that later chunks can find it. A second announcement with the same ID replaces
     * the earlier stream in the table. A size that is not a decimal integer makes parseInt throw,
     * and no stream is stored.
     */
    private void handleContactPicture(XmlParser parser)
    {
        String statusTag = parser.getAttribute((String) null, "ID");
        String usn = parser.getAttribute((String) null, "contactId");
        String entityType = parser.getAttribute((String) null, "type");
        String name = parser.getAttribute((String) null, "format");
        String length = parser.getAttribute((String) null, "size");
        boolean compressed = entityType.equals("CONTACT_LIST");
        ByteStream stream = new ByteStream(this, Integer.parseInt(length),usn,compressed);
        stream.setListener(this.listener);
        this.contactPictureLoads.put(statusTag, stream);
    }

    /**
     * Appends one chunk to the stream with the matching ID; chunks for unknown IDs are ignored.
     */
    private void handleContactPictureData(XmlParser parser)
    {
        String tag = parser.getAttribute((String) null, "ID");
        String data = parser.getAttribute((String) null, "data");
        ByteStream stream = (ByteStream) this.contactPictureLoads.get(tag);
        if (stream == null)
        {
            return;
        }
        int result = stream.appendString(data);
        // The picture is finished when appendString returns a negative result or the stream's
        // remaining count reaches zero. It is then delivered with whatever bytes it holds, taken
        // out of the table and released, in that order. A later chunk with the same ID is then
        // ignored.
        if ((result < 0) || (stream.remaining == 0))
        {
            this.listener.onContactPicture(stream.name, stream.compressed, stream.getBytes());
            this.contactPictureLoads.remove(tag);
            stream.release();
        }
    }

    /**
     * Starts a new buffer of the announced size. Only one profile picture can be in progress, so
     * an unfinished earlier buffer is released first.
     */
    private void handleProfilePicture(XmlParser parser)
    {
        String name = parser.getAttribute((String) null, "format");
        String length = parser.getAttribute((String) null, "size");
        int bufferSize = Integer.parseInt(length);
        if (this.profilePictureBuffer != null)
        {
            this.profilePictureBuffer.release();
        }
        this.profilePictureBuffer = new ByteArrayBuffer(this,bufferSize);
    }

    /**
     * Chunks that arrive with no open buffer are dropped.
     */
    private void handleProfilePictureData(XmlParser parser)
    {
        String data = parser.getAttribute((String) null, "data");
        if (this.profilePictureBuffer == null)
        {
            return;
        }
        int result = this.profilePictureBuffer.appendString(data);
        // Finishes on the same rule as contact pictures. The bytes are delivered, then the buffer
        // is released and set to null so the next announcement starts fresh.
        if ((result < 0) || (this.profilePictureBuffer.remaining == 0))
        {
            this.listener.onProfilePicture(this.profilePictureBuffer.toByteArray());
            this.profilePictureBuffer.release();
            this.profilePictureBuffer = null;
        }
    }

    private void handleNewProfilePictureFailed(XmlParser parser)
    {
        // Only the reason reaches the listener.
        String reason = parser.getAttribute((String) null, "reason");
        this.listener.onNewProfilePictureFailed(reason);
    }

    private void handleRemoveProfilePictureFailed(XmlParser parser)
    {
        // Only the reason reaches the listener.
        String reason = parser.getAttribute((String) null, "reason");
        this.listener.onRemoveProfilePictureFailed(reason);
    }

    private void handleFileTransferAccepted(XmlParser parser)
    {
        // The chatId is passed in the first slot, together with the file name and the transfer id.
        String usn = parser.getAttribute((String) null, "chatId");
        String filename = parser.getAttribute((String) null, "fileName");
        String transferId = parser.getAttribute((String) null, "transferId");
        this.listener.onFileTransferAccepted(usn, filename, transferId);
    }

    private void handleFileTransferDenied(XmlParser parser)
    {
        // Reports the refusal by chatId and file name only.
        String usn = parser.getAttribute((String) null, "chatId");
        String filename = parser.getAttribute((String) null, "fileName");
        this.listener.onFileTransferDenied(usn, filename);
    }

    /**
     * Closes and forgets the matching download, removes the sender's table if it becomes empty,
     * and then reports the cancellation. An unknown sender or transfer id returns before the
     * listener hears anything.
     */
    private void handleFileTransferCanceled(XmlParser parser)
    {
        String usn = parser.getAttribute((String) null, "chatId");
        String name = parser.getAttribute((String) null, "syncId");
        String transferId = parser.getAttribute((String) null, "transferId");
        String key = usn;
        Hashtable filesBySender = (Hashtable) this.fileTransfers.get(key);
        if (filesBySender == null)
        {
            return;
        }
        FileDownload fdl = (FileDownload) filesBySender.get(transferId);
        if (fdl == null)
        {
            return;
        }
        fdl.close();
        filesBySender.remove(transferId);
        if (filesBySender.size() == 0)
        {
            this.fileTransfers.remove(key);
        }
        this.listener.onFileTransferCanceled(usn, transferId);
    }

    private void handleNewFileTransferFailed(XmlParser parser)
    {
        // Reports the failed offer with chatId, file name and reason, all unchanged.
        String usn = parser.getAttribute((String) null, "chatId");
        String filename = parser.getAttribute((String) null, "fileName");
        String reason = parser.getAttribute((String) null, "reason");
        this.listener.onNewFileTransferFailed(usn, filename, reason);
    }

    private void handleFileTransferCompleted(XmlParser parser)
    {
        // The status text is passed unparsed.
        String usn = parser.getAttribute((String) null, "chatId");
        String sStatus = parser.getAttribute((String) null, "transferStatus");
        String transferId = parser.getAttribute((String) null, "transferId");
        this.listener.onFileTransferCompleted(usn, transferId, sStatus);
    }

    /**
     * Only reports the offer; no FileDownload is created here, so data for this transfer is
     * ignored until addFileTransfer registers one. Six attributes mean no display name; any other
     * count also reads dsn. size is parsed before the branch, so a size that is not a number drops
     * the message on either path.
     */
    private void handleNewFileTransfer(XmlParser parser)
    {
        String usn = parser.getAttribute((String) null, "chatId");
        String name = parser.getAttribute((String) null, "syncId");
        String sender = parser.getAttribute((String) null, "fromId");
        String transferId = parser.getAttribute((String) null, "transferId");
        String filename = parser.getAttribute((String) null, "fileName");
        String length = parser.getAttribute((String) null, "size");
        int dataLength = Integer.parseInt(length);
        int attCount = parser.getAttributeCount();
        if (attCount == 6)
        {
            this.listener.onNewFileTransfer(usn, name, sender, transferId, filename, dataLength);
        }
        else
        {
            String dsn = parser.getAttribute((String) null, "dsn");
            this.listener.onNewFileTransferDsn(usn, name, sender, dsn, transferId, filename, dataLength);
        }
    }

    /**
     * Sets the expected byte count on a download that is already registered, then tells the
     * listener the transfer has started. Unregistered senders or transfers are skipped silently,
     * with no callback.
     */
    private void handleStartFileTransfer(XmlParser parser)
    {
        String usn = parser.getAttribute((String) null, "chatId");
        String name = parser.getAttribute((String) null, "syncId");
        String transferId = parser.getAttribute((String) null, "transferId");
        String length = parser.getAttribute((String) null, "size");
        int fileSize = Integer.parseInt(length);
        String key = usn;
        Hashtable filesBySender = (Hashtable) this.fileTransfers.get(key);
        if (filesBySender == null)
        {
            return;
        }
        FileDownload fdl = (FileDownload) filesBySender.get(transferId);
        if (fdl == null)
        {
            return;
        }
        // handleFileTransferData treats a capacity above zero as more data still to come.
        fdl.capacity = fileSize;
        this.listener.onStartFileTransfer(usn, transferId, fileSize);
    }

    /**
     * Writes one chunk to the registered download; chunks for unregistered transfers are ignored.
     */
    private void handleFileTransferData(XmlParser parser)
    {
        String usn = parser.getAttribute((String) null, "chatId");
        String transferId = parser.getAttribute((String) null, "transferId");
        String data = parser.getAttribute((String) null, "data");
        String key = usn;
        
        Hashtable filesBySender = (Hashtable) this.fileTransfers.get(key);
        
        if (filesBySender == null)
        {
            return;
        }
        
        FileDownload fileDownload = (FileDownload) filesBySender.get(transferId);
        
        if (fileDownload == null)
        {
            return;
        }
        
        // writeString returning -1 is treated as failure, and any other value as success.
        int result = fileDownload.writeString(data);
               
        if(result == -1){
			// After the failure callback there is no return. The method goes on to remove the
			// download and report it as received, so a failed write produces both
			// onFileTransferDataFailed and onFileTransferDataReceived.
			this.listener.onFileTransferDataFailed(usn,transferId,fileDownload.tag);        	
        }else{
        	// Progress goes to the listener after every successful chunk. While capacity stays
        	// above zero the download remains registered for later chunks.
        	fileDownload.notifyListener();
        	
        	if(fileDownload.capacity>0){
        		return;
        	}     	
        }

        // The entry is removed before the callback, so the listener sees it already gone from the
        // table. The sender's table is dropped when it becomes empty.
        filesBySender.remove(transferId);
        if (filesBySender.size() == 0)
        {
            this.fileTransfers.remove(key);
        }

        // The listener is given the sender, the folder name and the tag while the download is
        // still open. close runs only after the callback returns.
        this.listener.onFileTransferDataReceived(FileDownload.getSender(fileDownload),FileDownload.getFolderName(fileDownload),fileDownload.tag);
        fileDownload.close();
    }

    private void handleSetMailNotificationsFailed(XmlParser parser)
    {
        // No listener callback is made for this message.
        String enable = parser.getAttribute((String) null, "enable");
        enable.equalsIgnoreCase("true");
        parser.getAttribute((String) null, "reason");
    }

    private void handleNewMailArrived(XmlParser parser)
    {
        String fromEmail = parser.getAttribute((String) null, "fromEmail");
        String subject = decodeEntities(parser.getAttribute((String) null, "subject"));
        // The subject is unescaped, the sender address is not.
        this.listener.onNewMailArrived(fromEmail, subject);
    }

    private void handleSendMailMessageSucceed(XmlParser parser)
    {
        String messageId = parser.getAttribute((String) null, "messageId");
        // Only the message id is passed on.
        this.listener.onSendMailMessageSucceed(messageId);
    }

    private void handleSendMailMessageFailed(XmlParser parser)
    {
        String messageId = parser.getAttribute((String) null, "messageId");
        // The reason is passed unchanged.
        String reason = parser.getAttribute((String) null, "reason");
        this.listener.onSendMailMessageFailed(messageId, reason);
    }

    private void handleMarkMessageAsReadSucceed(XmlParser parser)
    {
        // No listener callback is made for this message.
        String folderId = parser.getAttribute((String) null, "folderId");
        String messageId = parser.getAttribute((String) null, "id");
    }

    private void handleMarkMessageAsReadFailed(XmlParser parser)
    {
        // No listener callback is made for this message.
        String folderId = parser.getAttribute((String) null, "folderId");
        String messageId = parser.getAttribute((String) null, "id");
        String reason = parser.getAttribute((String) null, "reason");
    }

    private void handleMoveMailToFolderSucceeded(XmlParser parser)
    {
        // folderId is the folder the message left and newFolderId is the one it moved to; all
        // three ids are passed unchanged.
        String oldFolderId = parser.getAttribute((String) null, "folderId");
        String messageId = parser.getAttribute((String) null, "id");
        String newFolderId = parser.getAttribute((String) null, "newFolderId");
        this.listener.onMoveMailToFolderSucceeded(oldFolderId, messageId, newFolderId);
    }

    private void handleMoveMailToFolderFailed(XmlParser parser)
    {
        // The reason is passed with the three ids, none of them unescaped.
        String oldFolderId = parser.getAttribute((String) null, "folderId");
        String messageId = parser.getAttribute((String) null, "id");
        String newFolderId = parser.getAttribute((String) null, "newFolderId");
        String reason = parser.getAttribute((String) null, "reason");
        this.listener.onMoveMailToFolderFailed(oldFolderId, messageId, newFolderId, reason);
    }

    private void handleDeleteMailMessageSucceed(XmlParser parser)
    {
        // No listener callback is made for this message.
        String folderId = parser.getAttribute((String) null, "folderId");
        String messageId = parser.getAttribute((String) null, "id");
    }

    private void handleDeleteMailMessageFailed(XmlParser parser)
    {
        // The failure is reported with folder id, message id and reason.
        String folderId = parser.getAttribute((String) null, "folderId");
        String messageId = parser.getAttribute((String) null, "id");
        String reason = parser.getAttribute((String) null, "reason");
        this.listener.onDeleteMailMessageFailed(folderId, messageId, reason);
    }

    /**
     * Reports each live mailFolder child until the closing mailFolderList tag. Folders whose
     * objectStatus is exactly DLT are skipped with no callback at all.
     */
    private void handleMailFolderList(XmlParser parser)
    {
        String elem = "";
        boolean parsing = true;
        while (parsing)
        {
            parser.next();
            if (parser.getEventType() == 2)
            {
                elem = parser.getName();
                // syncId is read from each child element, not from the list element. A mailFolder
                // without one is reported with the text 0.
                String syncId = parser.getAttribute((String) null, "syncId");
                if (elem.equals("mailFolder"))
                {
                	if(syncId==null) syncId = "0";
                    String folderId = parser.getAttribute((String) null, "id");
                    String oStatus = parser.getAttribute((String) null, "objectStatus");
                    // Letter case matters here: DLT skips the folder but dlt does not, unlike the
                    // equalsIgnoreCase test in the contact list.
                    if(oStatus==null||!oStatus.equals("DLT")){
                        String folderName = parser.getAttribute((String) null, "displayName");
                        this.listener.onMailFolder(syncId, folderId, folderName);
                    }
                }
            }
            else if (parser.getEventType() == 3 /* END_TAG */ && parser.getName().equals("mailFolderList"))
            {
                parsing = false;
            }
        }
    }

    /**
     * Only the reason reaches the listener.
     */
    private void handleSyncMailFoldersFailed(XmlParser parser)
    {
        String reason = parser.getAttribute((String) null, "reason");
        this.listener.onSyncMailFoldersFailed(reason);
    }

    /**
     * Reads the folder and message ids once from the list element and reports each mailAttachment
     * child with them, until the closing mailAttachmentList tag.
     */
    private void handleMailAttachmentList(XmlParser parser)
    {
        String elem = "";
        boolean parsing = true;
        String folderId = parser.getAttribute((String) null, "folderId");
        String messageId = parser.getAttribute((String) null, "messageId");
        while (parsing)
        {
            parser.next();
            if (parser.getEventType() == 2)
            {
                elem = parser.getName();
                if (elem.equals("mailAttachment"))
                {
                    String attId = parser.getAttribute((String) null, "attId");
                    String filename = parser.getAttribute((String) null, "filename");
                    String length = parser.getAttribute((String) null, "size");
                    int fileSize = Integer.parseInt(length);
                    String mimeType = parser.getAttribute((String) null, "contentType");
                    // The initial true is always overwritten below. canDownload ends up true only
                    // for the exact, case-sensitive text true.
                    boolean canDownload = true;
                    String download = parser.getAttribute((String) null, "canDownload");
                    canDownload = download.equals("true");
                    this.listener.onMailAttachment(folderId, messageId, attId, filename, fileSize, mimeType, canDownload);
                }
            }
            else if (parser.getEventType() == 3 /* END_TAG */ && parser.getName().equals("mailAttachmentList"))
            {
                parsing = false;
            }
        }
    }

    private void handleGetMailAttachmentFailed(XmlParser parser)
    {
        // All four values are passed unchanged.
        String folderId = parser.getAttribute((String) null, "folderId");
        String messageId = parser.getAttribute((String) null, "messageId");
        String attId = parser.getAttribute((String) null, "attId");
        String reason = parser.getAttribute((String) null, "reason");
        this.listener.onGetMailAttachmentFailed(folderId, messageId, attId, reason);
    }

    /**
     * Announces the start of the list, then reports each mailMessage child either as deleted, when
     * objectStatus is exactly DLT, or as a full message. At the end it reports an empty folder if
     * no mailMessage element was seen.
     */
    private void handleMailMessageList(XmlParser parser)
    {
        String elem = "";
        boolean parsing = true;
        String syncId = parser.getAttribute((String) null, "syncId");
        String folderId = parser.getAttribute((String) null, "folderId");
        this.listener.onMailMessageListStart(syncId, folderId);
        int mailMessageCount = 0;
        while (parsing)
        {
            // Checked before each parser step so that stop can cut a long list short. An abort
            // returns at once without onNoMailMessages, and parseMessage then walks the remaining
            // children.
            if (this.aborted)
            {
                return;
            }
            parser.next();
            if (parser.getEventType() == 2)
            {
                elem = parser.getName();
                if (elem.equals("mailMessage"))
                {
                    // Deleted entries are counted too, so a list that holds only deletions does
                    // not trigger onNoMailMessages.
                    mailMessageCount++;
                    String mailMessageId = parser.getAttribute((String) null, "id");
                    String objStt = parser.getAttribute((String) null, "objectStatus");
                    if(objStt!=null&&objStt.equals("DLT")){
                    	this.listener.onMailMessageDeleted(syncId, folderId, mailMessageId);
                    }else{
                        String date = parser.getAttribute((String) null, "dateSent");
                        // Worked example: a month part of 12 sets MONTH to 11, and an hour part of
                        // 23 goes into HOUR_OF_DAY, a 24-hour field. Milliseconds keep the current
                        // clock's value.
                        String[] sDate = Rect.splitByChar(date, ',');
                        //Date format: yyyy,MM,dd,HH,mm,ss
                        Calendar dateSent = Calendar.getInstance();
                        dateSent.set(Calendar.YEAR, Integer.parseInt(sDate[0]));
                        dateSent.set(Calendar.MONTH, Integer.parseInt(sDate[1]) - 1);
                        dateSent.set(Calendar.DAY_OF_MONTH, Integer.parseInt(sDate[2]));
                        dateSent.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sDate[3]));
                        dateSent.set(Calendar.MINUTE, Integer.parseInt(sDate[4]));
                        dateSent.set(Calendar.SECOND, Integer.parseInt(sDate[5]));
		                                
		                String sRead = parser.getAttribute((String) null, "read");
		                // read and hasAttachments accept true in any letter case. The subject is
		                // unescaped, but the sender name and email are passed as received.
		                boolean read = sRead.equalsIgnoreCase("true");
		                String length = parser.getAttribute((String) null, "size");
		                int messageSize = Integer.parseInt(length);
		                String sHasAttachments = parser.getAttribute((String) null, "hasAttachments");
		                boolean hasAttachments = sHasAttachments.equalsIgnoreCase("true");
		                String subject = decodeEntities(parser.getAttribute((String) null, "subject"));
		                String senderName = parser.getAttribute((String) null, "fromName");
		                String senderEmail = parser.getAttribute((String) null, "fromEmail");
		                this.listener.onMailMessage(syncId, folderId, mailMessageId, dateSent, read, messageSize, hasAttachments, subject, senderName, senderEmail);
                    }
                }
            }
            else if (parser.getEventType() == 3 /* END_TAG */ && parser.getName().equals("mailMessageList"))
            {
                parsing = false;
            }
        }
        if (mailMessageCount == 0)
        {
            this.listener.onNoMailMessages(folderId);
        }
    }

    private void handleSyncMailMessagesFailed(XmlParser parser)
    {
        String folderId = parser.getAttribute((String) null, "folderId");
        // Both values are passed unchanged.
        String reason = parser.getAttribute((String) null, "reason");
        this.listener.onSyncMailMessagesFailed(folderId, reason);
    }

    /**
     * more="true" in any letter case marks the body as partial. The body text is unescaped before
     * the callback.
     */
    private void handleMailMessageBody(XmlParser parser)
    {
        String folderId = parser.getAttribute((String) null, "folderId");
        String messageId = parser.getAttribute((String) null, "id");
        String messageBody = parser.getAttribute((String) null, "text");
        String more = parser.getAttribute((String) null, "more");
        boolean partial = more.equalsIgnoreCase("true");
        messageBody = decodeEntities(messageBody);
        this.listener.onMailMessageBody(folderId, messageId, messageBody, partial);
    }

    private void handleMailMessageRecipient(XmlParser parser)
    {
        String folderId = parser.getAttribute((String) null, "folderId");
        String messageId = parser.getAttribute((String) null, "id");
        String type = parser.getAttribute((String) null, "type");
        boolean bcc = type.equalsIgnoreCase("TO");
        // truncated is true only for the text true in any letter case.
        String isTruncated = parser.getAttribute((String) null, "isTruncated");
        boolean truncated = isTruncated.equalsIgnoreCase("true");
        String emailList = parser.getAttribute((String) null, "emailList");
        // The address list is split on commas by Rect.splitByChar, and the addresses are not
        // unescaped.
        String[] emails = Rect.splitByChar(emailList, ',');
        this.listener.onMailMessageRecipient(folderId, messageId, bcc, truncated, emails);
    }

    /**
     * Sets the expected size on a registered AttachmentWriter, found by the key folderId-messageId
     * and then by attachment id. Unregistered attachments are ignored, and no callback is made in
     * either case.
     */
    private void handleNewMailAttachment(XmlParser parser)
    {
        String folderId = parser.getAttribute((String) null, "folderId");
        String messageId = parser.getAttribute((String) null, "messageId");
        String attId = parser.getAttribute((String) null, "attId");
        String length = parser.getAttribute((String) null, "size");
        int dataLength = Integer.parseInt(length);
        String key = folderId + "-" + messageId;
        Hashtable filesByMessageId = (Hashtable) this.mailAttachmentTransfers.get(key);
        if (filesByMessageId == null)
        {
            return;
        }
        AttachmentWriter fdl = (AttachmentWriter) filesByMessageId.get(attId);
        if (fdl == null)
        {
            return;
        }
        fdl.capacity = dataLength;
    }

    /**
     * Writes one chunk to the registered writer, looked up the same way as in
     * handleNewMailAttachment; unknown keys are ignored. No progress callback is made between
     * chunks.
     */
    private void handleMailAttachmentData(XmlParser parser)
    {
        String folderId = parser.getAttribute((String) null, "folderId");
        String messageId = parser.getAttribute((String) null, "messageId");
        String attId = parser.getAttribute((String) null, "attId");
        String data = parser.getAttribute((String) null, "data");
        String tag = folderId + "-" + messageId;
        Hashtable filesByMessageId = (Hashtable) this.mailAttachmentTransfers.get(tag);
        if (filesByMessageId == null)
        {
            return;
        }
        AttachmentWriter writer = (AttachmentWriter) filesByMessageId.get(attId);   
        if (writer == null)
        {
            return;
        }
        int result = writer.writeString(data);
        // On -1 the error is reported, and then the writer is finished like a completed one. A
        // failed write therefore produces both onMailAttachmentDataError and onMailAttachmentData.
        if(result == -1){
			this.listener.onMailAttachmentDataError(folderId, messageId, attId);
        }else{
        	// A capacity above zero means more chunks are expected, and the writer stays
        	// registered.
        	if(writer.capacity>0){
        		return;
        	}
        }

        // The entry is removed and the message's table dropped if empty, then the listener is
        // told. close runs last.
        filesByMessageId.remove(attId);
        if (filesByMessageId.size() == 0)
        {
            this.mailAttachmentTransfers.remove(tag);
        }
        this.listener.onMailAttachmentData(folderId, messageId, attId);
        writer.close();
    }

    private void handleGetMailMessageFailed(XmlParser parser)
    {
    	// All three values are passed, with the folder id first.
    	String reason = parser.getAttribute((String) null, "reason");
        String folderId = parser.getAttribute((String) null, "folderId");
        String mailId = parser.getAttribute((String) null, "messageId");
        this.listener.onGetMailMessageFailed(folderId, mailId, reason);
    }

    private void handleUploadSpacesPictureSucceed(XmlParser parser)
    {
        // Only the file name is passed on.
        String filename = parser.getAttribute((String) null, "fileName");
        this.listener.onUploadSpacesPictureSucceed(filename);
    }

    private void handleUploadSpacesPictureFailed(XmlParser parser)
    {
        String filename = parser.getAttribute((String) null, "fileName");
        // The file name and the reason are passed unchanged.
        String reason = parser.getAttribute((String) null, "reason");
        this.listener.onUploadSpacesPictureFailed(filename, reason);
    }

    // Replaces XML character entities in the text.
    private static String decodeEntities(String input)
    {
        // null and empty input come back as given.
        if ((input == null) || (input.length() == 0))
        {
            return input;
        }

        StringBuffer text = new StringBuffer();
        // Characters are copied one by one. At each & the code looks ahead to the next ; and
        // treats the span from & to ; as one entity, even if it contains spaces. For example, "&a
        // &lt;" is one span that matches nothing, so it is copied whole and the &lt; inside it is
        // not decoded.
        for (int i = 0; i < input.length();)
        {
            if (input.charAt(i) != '&')
            {
                text.append(input.charAt(i));
                i++;
            }
            else
            {
                int init = i;
                i += 1;
                // A lone & at the very end is copied and ends the scan.
                if (i == input.length())
                {
                    text.append(input.charAt(i - 1));
                    break;
                }
                // If no ; follows, i is reset to the &. The entity below then becomes just "&",
                // copied as text, and scanning resumes one place later. Trace for "a&b": the & is
                // at 1, the search runs off the end, the entity is "&", and the result is "a&b".
                while (input.charAt(i) != ';')
                {
                    i += 1;
                    if (i == input.length())
                    {
                        i = init;
                        break;
                    }
                }
                // There is only one pass, so "&amp;lt;" becomes "&lt;" and is not decoded a second
                // time.
                String entity = input.substring(init, i + 1);
                if (entity.equals("&lt;"))
                {
                    text.append('<');
                }
                else if (entity.equals("&gt;"))
                {
                    text.append('>');
                }
                else if (entity.equals("&apos;"))
                {
                    text.append('\'');
                }
                else if (entity.equals("&quot;"))
                {
                    text.append('\"');
                }
                else if (entity.equals("&amp;"))
                {
                    text.append('&');
                }
                else if (entity.equals("&#xD;"))
                {
                    text.append(" &#xD;");
                }
                else if (entity.equals("&#x9;"))
                {
                    text.append("      ");
                }
                else if (entity.equals("&#xA;"))
                {
                    text.append("");
                }
                else
                {
                    text.append(entity);
                }
                // Moves past the span just handled. In the no-semicolon case the entity has length
                // 1, so this moves one step.
                i = init + entity.length();
            }
        }
        return text.toString();
    }

    /**
     * Registers a download before its data arrives. The sender's table is created on first use,
     * then a FileDownload is stored under transferId, replacing any entry with that id. The
     * download is handed the listener that is current at this moment.
     */
    public final void addFileTransfer(String usn, String transferId, String name, String fileName, Object tag)
    {
        String key = usn;
        Hashtable filesBySender = (Hashtable) this.fileTransfers.get(key);
        if (filesBySender == null)
        {
            filesBySender = new Hashtable();
            this.fileTransfers.put(key, filesBySender);
        }
        FileDownload fdl = new FileDownload(this, name, fileName, usn, transferId,tag);
        fdl.setEncoder(this.listener);
        filesBySender.put(transferId, fdl);
    }

    /**
     * Closes and removes a registered download, and drops the sender's table when it becomes
     * empty. Unlike handleFileTransferCanceled, it does not tell the listener. Unknown ids are
     * ignored.
     */
    public final void removeFileTransfer(String usn, String transferId)
    {
        String key = usn;
        Hashtable filesBySender = (Hashtable) this.fileTransfers.get(key);
        if (filesBySender == null)
        {
            return;
        }
        FileDownload fdl = (FileDownload) filesBySender.get(transferId);
        if (fdl == null)
        {
            return;
        }
        fdl.close();
        filesBySender.remove(transferId);
        if (filesBySender.size() == 0)
        {
            this.fileTransfers.remove(key);
        }
    }

    /**
     * Registers an AttachmentWriter so that later newMailAttachment and mailAttachmentData
     * messages can find it. The key must match the one those handlers build; folderId + '-'
     * appends the dash as text because the left side is a String. The writer is handed the
     * listener that is current at this moment.
     */
    public final void addMailAttachmentTransfer(String folderId, String messageId, String attachmentId, String attachmentName) throws IOException
    {
        Hashtable filesByMessageId = (Hashtable) this.mailAttachmentTransfers.get(folderId + '-' + messageId);
        if (filesByMessageId == null)
        {
            filesByMessageId = new Hashtable();
            this.mailAttachmentTransfers.put(folderId + '-' + messageId, filesByMessageId);
        }
        AttachmentWriter writer = new AttachmentWriter(this, attachmentName, folderId, messageId, attachmentId);
        writer.setEncoder(this.listener);
        filesByMessageId.put(attachmentId, writer);
    }

    // Gives the transfer helpers access to the client's listener.
    static ClientListener getListener(MessengerClient client)
    {
        return client.listener;
    }
}
