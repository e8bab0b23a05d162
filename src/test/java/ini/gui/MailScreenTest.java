package ini.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubserver.Server;
import unnamed.AppState;
import unnamed.Buddy;
import unnamed.ChatView;
import unnamed.FileEntry;
import unnamed.InputField;
import unnamed.MailFolder;
import unnamed.Messages;
import unnamed.MessengerHub;
import unnamed.MidpContext;
import unnamed.RecordStorage;
import unnamed.ScrollList;
import unnamed.TextArea;

/**
 * Mail jobs 13 to 18 from the program's start: alice signs in on the server stand-in, then
 * MailScreen's own menu commands and handlers run against MessengerHub's mail cache and the
 * stand-in's answers. Bob, the other account, is driven with plain HTTP posts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailScreenTest {
	/**
	 * Static and shared: the class runs in name order, and each job builds on mails, drafts and
	 * contacts left by the ones before. For example, Plans comes from job13 and Long from job14.
	 */
	private static Server server;
	private static ItMobile app;
	private static MailScreen mail;
	private static String bob;

	@BeforeClass
	public static void signIn() throws Exception {
		// A phone with a camera (job 20 for a mail) announces it.
		System.setProperty("supports.video.capture", "true");
		// Set before SignedIn.start(), so the values are already in place when the app comes up.
		System.setProperty("video.snapshot.encodings", "encoding=png");
		SignedIn.start();
		app = SignedIn.app;
		server = SignedIn.server;
		mail = app.mailScreen;
		// Up to 100 × 50 ms = 5 s for the mail screen to pick its first folder. The assert below
		// fails if it never did.
		for (int i = 0; i < 100 && get("currentFolder") == null; i++) {
			Thread.sleep(50);
		}
		assertEquals("F1", get("currentFolder"));
		// Waits until an empty filter matches at least three entries in session 0. job18 expects
		// three contacts.
		for (int i = 0; i < 100 && MessengerHub.getInstance().getSession((byte) 0).findMatching("").size() < 3; i++) {
			Thread.sleep(50);
		}
		// bob's session lasts the whole class and is logged out in signOut.
		bob = SignedIn.peerLogin("bob@hotmail.com", "bob123");
	}

	@AfterClass
	public static void signOut() throws Exception {
		SignedIn.post(bob, "<logout/>");
		SignedIn.stop();
	}

	/** Job 13: the contact list's mail command lists the inbox with unread counts; a new mail joins it; an empty folder says so. */
	@Test
	public void job13FoldersAndList() throws Exception {
		app.messengerScreen.onMessage(app.messengerScreen.menu, (byte) 9);
		awaitRows(1);
		assertEquals(" (1/1)", suffix());
		// The angle brackets are escaped because the recipients sit inside a single-quoted XML
		// attribute of the posted element.
		bobSends("TO alice@hotmail.com &lt;alice@hotmail.com&gt;", "Plans", "Lunch on Friday?", 0);
		awaitRows(2);
		paint();
		assertEquals(" (2/2)", suffix());
		assertNotNull(find("F1", "Plans"));

		mail.onMessage(null, (byte) 12);
		paint();
		mail.onResult(((Hashtable) get("widgetByFolder")).get(folder("F4")));
		awaitText("MailFolderEmpty");
		paint();
		assertEquals(0, rows());
		openFolder("F1");
		awaitRows(2);
	}

	/** Notifications one after another: a picker menu holds one go-to item and Back, and none once they are gone. */
	@Test
	public void job13NotificationMenus() throws Exception {
		unnamed.NotificationQueue queue = unnamed.NotificationQueue.instance;
		// Other threads that lock the same object wait, so currentMessage stays as set here while
		// the menus are rebuilt.
		synchronized (SignedIn.get(queue, "pending")) {
			queue.currentMessage = new unnamed.Notification(queue, (byte) 1, "bob@hotmail.com", "bob@hotmail.com", 0);
			mail.onIndexChanged(100);
			// The second call with the same index must not add a second go-to item: 2 items means
			// one go-to plus Back.
			mail.onIndexChanged(100);
			assertEquals(2, ((Vector) SignedIn.get(get("moveMenu"), "items")).size());
			queue.currentMessage = null;
			mail.onIndexChanged(101);
			assertEquals(0, ((Vector) SignedIn.get(get("moveMenu"), "items")).size());
		}
	}

	/** Job 14: opening a mail marks it read and shows body and recipients; next/previous; the rest of a long mail on request. */
	@Test
	public void job14ReadMail() throws Exception {
		StringBuffer longText = new StringBuffer();
		// The body is about 13890 chars: 10×7 + 90×8 + 900×9 + 500×10. That is long enough to
		// arrive in more than one chunk.
		for (int i = 0; i < 1500; i++) {
			longText.append("line ").append(i).append(' ');
		}
		bobSends("TO alice@hotmail.com &lt;alice@hotmail.com&gt;, CC carol@live.com &lt;carol@live.com&gt;", "Long", longText.toString(), 0);
		openFolder("F1");
		awaitRows(3);
		Vector mails = MessengerHub.getInstance().getMails("F1");
		FileEntry newest = find("F1", "Long");
		assertFalse(newest.pinned);
		mail.onResult(row(newest.path));
		awaitBody(newest);
		// The Cc comes in its own answer after the To.
		for (int i = 0; i < 100 && newest.note == null; i++) {
			Thread.sleep(50);
		}
		paint();
		assertTrue(newest.pinned);
		assertEquals("alice@hotmail.com", newest.comment);
		assertEquals("carol@live.com", newest.note);
		// locked, together with a summary shorter than what was sent, means only the first chunk
		// has arrived.
		assertTrue("first chunk only", newest.locked && newest.summary.length() < longText.length());
		mail.onMessage(null, (byte) 35);
		// Command 35 asks for the rest; this waits until the whole text is there.
		for (int i = 0; i < 100 && newest.summary.length() < longText.length(); i++) {
			Thread.sleep(50);
		}
		assertEquals(longText.toString(), newest.summary);
		assertFalse(newest.locked);

		int at = mails.indexOf(newest);
		// Picks a neighbour that exists: when the newest mail is at 0, only the one after it.
		mail.onIndexChanged(at == 0 ? 1 : 0);
		FileEntry other = (FileEntry) mails.elementAt(at == 0 ? 1 : at - 1);
		assertEquals(other.path, get("selectedMailId"));
		awaitBody(other);
		mail.onIndexChanged(at == 0 ? 0 : 1);
		assertEquals(newest.path, get("selectedMailId"));
		// RIGHT/LEFT again, the next body (dropped, as clearTruncatedMails does) answered while the
		// view is built (held at its header image): the view shows it and no update is left open
		// (RenderLoop paints nothing while busyCount > 0).
		other.summary = null;
		other.hidden = false;
		// RIGHT when the newest mail is first, otherwise LEFT, matching the neighbour chosen
		// above.
		final int key = AppState.canvas.getKeyCode(at == 0 ? Canvas.RIGHT : Canvas.LEFT);
		// The press runs on a second thread because Java monitors are reentrant. On the test
		// thread it would pass the image-cache lock held below instead of waiting at it.
		Thread press = new Thread() {
			public void run() {
				AppState.canvas.keyPressed(key);
				AppState.canvas.keyReleased(key);
			}
		};
		java.lang.reflect.Field images = unnamed.ImageCache.class.getDeclaredField("imageCache");
		images.setAccessible(true);
		// While this lock is held, building the view stops at its header image. The 200 ms sleep
		// gives the body answer time to land during the build, before the lock is released.
		synchronized (images.get(null)) {
			press.start();
			awaitBody(other);
			Thread.sleep(200);
		}
		// Joined before asserting, so the key press and the view build have both finished.
		press.join();
		assertEquals(other.path, get("selectedMailId"));
		assertEquals("renders again", 0, SignedIn.get(AppState.canvas, "busyCount"));
		// Item 2 of the mail view holds the body text.
		assertEquals(other.summary, new String((char[]) SignedIn.get(((ScrollList) get("mailView")).getItem(2), "textChars")));
		// The oldest mail has no next one: the view stays.
		mail.onMessage(null, (byte) 8);
		mail.onResult(row(((FileEntry) mails.lastElement()).path));
		// The oldest mail has nothing after it, so the selection must not move.
		mail.onIndexChanged(1);
		assertEquals(((FileEntry) mails.lastElement()).path, get("selectedMailId"));
		mail.onMessage(null, (byte) 8);
	}

	/** Job 15: New mail from the address book: the picker ticks the contact put in To, and Ok keeps it. */
	@Test
	public void job15PickerKeepsRecipient() throws Exception {
		openFolder("F1");
		mail.onMessage(null, (byte) 13);
		filter("bob");
		mail.onMessage(null, (byte) 9);
		mail.onAdded((unnamed.SelectableItem) get("toButton"));
		mail.onMessage(null, (byte) 33);
		assertEquals("bob@hotmail.com", input("toField").getText());
		mail.onMessage(null, (byte) 22);
		AlertManager.getInstance().onIndexChanged(2);
	}

	/**
	 * Job 15: new mail with Cc (a bad address is refused first), reply, reply all and forward,
	 * a draft kept and sent later, and a failed send kept in the outbox and sent again.
	 */
	@Test
	public void job15WriteMail() throws Exception {
		openFolder("F1");
		awaitRows(3);
		mail.onMessage(null, (byte) 9);
		// To from the address book: FIRE ticks bob's row, Ok puts him in the field.
		mail.onAdded((unnamed.SelectableItem) get("toButton"));
		Hashtable contacts = (Hashtable) get("contactByWidget");
		for (java.util.Enumeration e = contacts.keys(); e.hasMoreElements();) {
			ChatView contactRow = (ChatView) e.nextElement();
			if (((Buddy) contacts.get(contactRow)).getNickname().equals("bob@hotmail.com")) {
				contactRow.acceptsKey(fire());
			}
		}
		mail.onMessage(null, (byte) 33);
		assertEquals("bob@hotmail.com", input("toField").getText());
		// The second address has no '@', so the send is refused with an alert and nothing is
		// posted.
		input("toField").setText("bob@hotmail.com; bob at hotmail");
		input("subjectField").setText("Agenda");
		body("Items for Monday");
		mail.onMessage(null, (byte) 7);
		assertEquals(33, AlertManager.getInstance().current.getFlags());
		SignedIn.dismissAlert();
		input("toField").setText("bob@hotmail.com");
		mail.onMessage(null, (byte) 24);
		input("ccField").setText("carol@live.com");
		paint();
		mail.onMessage(null, (byte) 7);
		String got = awaitInbox(bob, "Agenda");
		assertTrue(got, got.indexOf("fromEmail='alice@hotmail.com'") > 0);
		assertTrue(got, getBody(bob, "Agenda").indexOf("type='CC' isTruncated='false' emailList='carol@live.com'") > 0);
		// The send counts as done only once its record has left the local outbox.
		awaitOutboxEmpty();

		FileEntry plans = find("F1", "Plans");
		mail.onResult(row(plans.path));
		mail.onMessage(null, (byte) 2);
		assertEquals("RE: Plans", input("subjectField").getText());
		mail.onMessage(null, (byte) 7);
		awaitInbox(bob, "RE: Plans");
		mail.onResult(row(find("F1", "Long").path));
		mail.onMessage(null, (byte) 3);
		// The recipients answered again while writing: the Cc row is not added twice.
		int rows = ((ScrollList) get("composeForm")).getItemCount();
		// A second recipients answer for the same mail, as if the server had sent it again.
		MessengerHub.getInstance().onMailMessageRecipient("F1", find("F1", "Long").path, false, false, new String[] { "carol@live.com" });
		assertEquals(rows, ((ScrollList) get("composeForm")).getItemCount());
		mail.onMessage(null, (byte) 7);
		assertTrue(getBody(bob, "RE: Long").indexOf("emailList='carol@live.com'") > 0);
		mail.onResult(row(find("F1", "Welcome").path));
		mail.onMessage(null, (byte) 4);
		assertEquals("FW: Welcome", input("subjectField").getText());
		input("toField").setText("bob@hotmail.com");
		body("FYI");
		mail.onMessage(null, (byte) 7);
		assertTrue(getBody(bob, "FW: Welcome").indexOf("text='FYI'") > 0);

		// A draft is kept on the phone, shown in Drafts and sent from there.
		mail.onMessage(null, (byte) 9);
		input("toField").setText("bob@hotmail.com");
		input("subjectField").setText("Later");
		mail.onMessage(null, (byte) 25);
		openFolder(MailFolder.SPECIAL_ID_THREE);
		FileEntry draft = awaitDraft("Later");
		mail.onResult(row(draft.path));
		assertEquals("Later", input("subjectField").getText());
		mail.onMessage(null, (byte) 7);
		awaitInbox(bob, "Later");

		// A reply draft reopened when its original is no longer cached fetches the original
		// from the folder it was in.
		openFolder("F1");
		awaitMail("F1", "Plans");
		mail.onResult(row(plans.path));
		mail.onMessage(null, (byte) 2);
		mail.onMessage(null, (byte) 25);
		// With the original gone from the cache, reopening the reply draft has to fetch it from
		// the folder kept in hint.
		MessengerHub.getInstance().removeMail(plans.path);
		openFolder(MailFolder.SPECIAL_ID_THREE);
		FileEntry replyDraft = awaitDraft("RE: Plans");
		assertEquals("F1", replyDraft.hint);
		mail.onResult(row(replyDraft.path));
		assertEquals("RE: Plans", input("subjectField").getText());
		// Gives that fetch time to finish; no alert afterwards means the original was found.
		Thread.sleep(500);
		assertNull(AlertManager.getInstance().current);
		mail.onMessage(null, (byte) 22);
		assertEquals(26, AlertManager.getInstance().current.getFlags());
		SignedIn.dismissAlert();

		// A send the server refuses stays in the outbox, can be edited and sent again.
		openFolder("F1");
		mail.onMessage(null, (byte) 9);
		input("toField").setText("bob@hotmail.com");
		input("subjectField").setText("Retry");
		// Saved under the id r1, which the failure callback below names and the outbox row is
		// looked up by.
		mail.saveDraft("r1", (byte) 1);
		MessengerHub.getInstance().onSendMailMessageFailed("r1", "500");
		assertEquals(2, AlertManager.getInstance().current.getFlags());
		SignedIn.dismissAlert();
		// The failure came while composing: the draft question follows.
		assertEquals(43, AlertManager.getInstance().current.getFlags());
		SignedIn.dismissAlert();
		openFolder(MailFolder.SPECIAL_ID_TWO);
		awaitRows(1);
		mail.onResult(row("r1"));
		assertEquals("Retry", input("subjectField").getText());
		mail.onMessage(null, (byte) 7);
		awaitInbox(bob, "Retry");
		awaitOutboxEmpty();

		// A send cut off by a lost connection ends as failed too: signed in again, it is sent from the outbox.
		mail.onMessage(null, (byte) 9);
		input("toField").setText("bob@hotmail.com");
		input("subjectField").setText("Cut");
		// No ping between the drop and the send: the send's own answer is the loss.
		unnamed.ClientListener connection = (unnamed.ClientListener) unnamed.ServerConfig.getInstance().getConnection();
		// A 60 s poll interval keeps any ping from noticing the drop before the send. The interval
		// is set back to 100 ms once the alert is answered.
		connection.pollInterval = 60000;
		// Lets a ping already scheduled at the old interval pass before the session is dropped.
		Thread.sleep(300);
		server.dropSession("alice@hotmail.com");
		mail.onMessage(null, (byte) 7);
		AlertManager alerts = AlertManager.getInstance();
		// Up to 5 s for the alert with flags 23. Any alert with flags 15 that shows up on the way
		// is answered with choice 1.
		for (int i = 0; i < 100 && (alerts.current == null || alerts.current.getFlags() != 23); i++) {
			if (alerts.current != null && alerts.current.getFlags() == 15) {
				alerts.onIndexChanged(1); // the offer to add bob to the address book, declined
			}
			Thread.sleep(50);
		}
		alerts.onIndexChanged(2);
		connection.pollInterval = 100;
		// Waits for session 0 to sign in again before the outbox is opened.
		for (int i = 0; i < 100 && !MessengerHub.getInstance().getSession((byte) 0).isConnected(); i++) {
			Thread.sleep(50);
		}
		openFolder(MailFolder.SPECIAL_ID_TWO);
		// The field is blanked so the check after reopening proves the draft's subject was loaded,
		// not left over from before.
		input("subjectField").setText("");
		mail.onResult(row(awaitDraft("Cut").path));
		assertEquals("opened for editing", "Cut", input("subjectField").getText());
		mail.onMessage(null, (byte) 7);
		awaitInbox(bob, "Cut");
		awaitOutboxEmpty();
	}

	/** Job 16: a file and a photo go with a mail (a program file is refused); an attachment is saved to a chosen folder. */
	@Test
	public void job16Attachments() throws Exception {
		File root = new File(MidpContext.FS_ROOT, "root1");
		write(new File(root, "notes.txt"), "meeting notes");
		write(new File(root, "setup.exe"), "MZ");
		openFolder("F1");
		mail.onMessage(null, (byte) 9);
		input("toField").setText("bob@hotmail.com");
		input("subjectField").setText("Notes");
		mail.onMessage(null, (byte) 21);
		mail.loadPreviewFile("file:///root1/setup.exe", 0);
		assertEquals(Messages.getMessageText("AttExtensionNotAllowed"), SignedIn.dismissAlert());
		assertNull(get("pendingAttachmentInfo"));
		mail.onMessage(null, (byte) 21);
		mail.loadPreviewFile("file:///root1/notes.txt", 0);
		mail.display();
		mail.onMessage(null, (byte) 7);
		// size 13 is the UTF-8 byte length of "meeting notes", written at the start of this job.
		assertTrue(getBody(bob, "Notes").indexOf("filename='notes.txt' size='13'") > 0);

		mail.onMessage(null, (byte) 9);
		input("toField").setText("bob@hotmail.com");
		input("subjectField").setText("Photo");
		mail.onMessage(null, (byte) 20);
		MediaCaptureCanvas camera = MediaCaptureCanvas.instance;
		// The capture player starts on its own thread: a shot taken before it runs fails, so try again.
		for (int i = 0; i < 100 && (SignedIn.get(camera, "snapshotImage") == null || SignedIn.get(camera, "mediaData") == null); i++) {
			// i % 20 == 0 retries the shot every 20 rounds, so once a second and at most 5 times.
			if (i % 20 == 0) {
				camera.commandAction((Command) SignedIn.get(camera, "takePhotoCommand"), camera);
			}
			Thread.sleep(50);
		}
		while (AlertManager.getInstance().current != null && AlertManager.getInstance().current.getFlags() == 30) {
			SignedIn.dismissAlert();
		}
		camera.commandAction((Command) SignedIn.get(camera, "okCommand"), camera);
		assertNotNull(get("pendingAttachmentData"));
		mail.onMessage(null, (byte) 7);
		assertTrue(getBody(bob, "Photo").indexOf("<mailAttachment ") > 0);

		SignedIn.post(bob, "<uploadMailAttachment messageId='u9' attId='1' fileName='minutes.txt' size='5'/>"
				+ "<uploadMailAttachmentData messageId='u9' attId='1' data='aGVsbG8='/>");
		SignedIn.post(bob, "<sendMailMessage messageId='u9' mode='NEW' subject='Minutes' recipients='TO alice@hotmail.com &lt;alice@hotmail.com&gt;' text='Attached' attachments='1'/>");
		FileEntry minutes = awaitMail("F1", "Minutes");
		mail.onResult(row(minutes.path));
		for (int i = 0; i < 100 && minutes.marks.size() == 0; i++) {
			Thread.sleep(50);
		}
		paint();
		mail.onMessage(null, (byte) 39);
		mail.onData("file:///root1/", null);
		mail.display();
		File saved = new File(root, "minutes.txt");
		// Done when the file exists and the mail no longer has marks.
		for (int i = 0; i < 100 && (!saved.exists() || minutes.hasMarks()); i++) {
			Thread.sleep(50);
		}
		assertEquals(5, saved.length());
		assertFalse(minutes.hasMarks());
		mail.onMessage(null, (byte) 8);
	}

	/** Job 17: delete after confirming (cancel keeps the mail), move to a folder, junk and not junk. */
	@Test
	public void job17OrganiseMail() throws Exception {
		openFolder("F1");
		for (int i = 0; i < 100 && selectedMail() == null; i++) {
			Thread.sleep(50);
		}
		FileEntry first = selectedMail();
		mail.onMessage(null, (byte) 6);
		assertEquals(17, AlertManager.getInstance().current.getFlags());
		// Choice 1 keeps the mail, choice 2 deletes it.
		AlertManager.getInstance().onIndexChanged(1);
		assertNotNull(row(first.path));
		mail.onMessage(null, (byte) 6);
		AlertManager.getInstance().onIndexChanged(2);
		assertNull(row(first.path));
		assertNull(MessengerHub.getInstance().getMail(first.path));
		openFolder("F3");
		// Mails are matched by subject, which sits in the type field.
		awaitMail("F3", first.type);

		openFolder("F1");
		FileEntry moved = selectedMail();
		mail.onMessage(null, (byte) 10);
		assertEquals(Boolean.TRUE, get("folderSelectMode"));
		// The first command 10 enters folder-select mode. The second moves the selected mail out
		// of F1, and it appears in F4.
		mail.onMessage(null, (byte) 10);
		assertNull(row(moved.path));
		openFolder("F4");
		FileEntry junk = awaitMail("F4", moved.type);
		mail.onMessage(null, (byte) 37);
		openFolder("F1");
		FileEntry back = awaitMail("F1", moved.type);
		// Several mails can be picked: Select puts a check box on every row.
		mail.onMessage(null, (byte) 11);
		row(back.path).acceptsKey(fire());
		// Moves the ticked mail out of F1 into F4.
		mail.onMessage(null, (byte) 36);
		openFolder("F4");
		awaitMail("F4", moved.type);
		assertNull(find("F1", moved.type));
	}

	/** Job 18: the address book lists, filters, adds (a bad e-mail is refused), views, edits, removes and opens a chat. */
	@Test
	public void job18AddressBook() throws Exception {
		openFolder("F1");
		mail.onMessage(null, (byte) 13);
		Hashtable contacts = (Hashtable) get("contactByWidget");
		paint();
		assertEquals(3, contacts.size());
		filter("car");
		assertEquals("carol@live.com", selectedContact().getNickname());
		mail.onMessage(null, (byte) 27);
		assertTrue(SignedIn.openedForm() instanceof ContactViewScreen);
		mail.display();
		filter("bob");
		Buddy bobContact = selectedContact();
		mail.onMessage(null, (byte) 26);
		for (int i = 0; i < 100 && unnamed.ChatManager.instance.getConversationsFor(bobContact).size() == 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(1, unnamed.ChatManager.instance.getConversationsFor(bobContact).size());
		// Back from the chat to the mail and its address book.
		app.messengerScreen.onMessage(app.messengerScreen.menu, (byte) 9);
		mail.onMessage(null, (byte) 13);

		filter("");
		mail.onMessage(null, (byte) 5);
		// The form has items 0, 2 and 3 filled here; item 1 is set later, in the edit.
		ScrollList form = (ScrollList) ((unnamed.MenuItem) get("secondaryForm")).child;
		((InputField) form.getItem(0)).setText("Frank");
		((InputField) form.getItem(2)).setText("frank");
		((InputField) form.getItem(3)).setText("frank at example.com");
		paint();
		mail.onMessage(null, (byte) 30);
		assertEquals(Messages.getMessageText("CONTACTS_BAD_EMAIL_ARGUMENT"), SignedIn.dismissAlert());
		// After the refused address, the address book is shown again rather than the add form.
		assertEquals("the address book is back", mail, SignedIn.openedForm());
		mail.onMessage(null, (byte) 5);
		form = (ScrollList) ((unnamed.MenuItem) get("secondaryForm")).child;
		((InputField) form.getItem(0)).setText("Frank");
		((InputField) form.getItem(2)).setText("frank");
		((InputField) form.getItem(3)).setText("frank@example.com");
		mail.onMessage(null, (byte) 30);
		Buddy frank = awaitContact("frank@example.com", true);
		for (int i = 0; i < 100 && contacts.size() < 4; i++) {
			Thread.sleep(50);
		}
		filter("fra");
		assertEquals(frank.getNickname(), selectedContact().getNickname());

		mail.onMessage(null, (byte) 28);
		form = (ScrollList) ((unnamed.MenuItem) get("secondaryForm")).child;
		// The edit form is filled in on arrival; this waits for item 0 before item 1 is changed.
		for (int i = 0; i < 100 && !"Frank".equals(((InputField) form.getItem(0)).getText()); i++) {
			Thread.sleep(50);
		}
		((InputField) form.getItem(1)).setText("Fisher");
		mail.onMessage(null, (byte) 31);
		// Checks the record held for alice on the test server, read by reflection.
		for (int i = 0; i < 100 && !"Fisher".equals(SignedIn.get(serverContact("frank@example.com"), "last")); i++) {
			Thread.sleep(50);
		}
		assertEquals("Fisher", SignedIn.get(serverContact("frank@example.com"), "last"));

		filter("fra");
		mail.onMessage(null, (byte) 29);
		AlertManager.getInstance().onIndexChanged(2);
		assertEquals("the address book is back", mail, SignedIn.openedForm());
		awaitContact("frank@example.com", false);

		filter("bob");
		mail.onMessage(null, (byte) 27);
		ContactViewScreen view = (ContactViewScreen) SignedIn.openedForm();
		view.onMessage(null, (byte) 3);
		assertEquals("bob@hotmail.com", ((InputField) get("toField")).getText());
		assertFalse("writing a mail leaves the details", ((Vector) SignedIn.get(MessengerHub.getInstance(), "listeners")).contains(view));
	}

	// ---- helpers

	/** Each job starts from the mail list with no alert left by the one before. */
	@org.junit.Before
	public void noAlertLeft() {
		// Dismisses alerts one by one until none is showing.
		while (AlertManager.getInstance().current != null && AlertManager.getInstance().showing) {
			SignedIn.dismissAlert();
		}
	}

	/** The row of the local mail with this subject in the shown folder. */
	private static FileEntry awaitDraft(String subject) throws InterruptedException {
		// Scans the rows of the shown list, for 5 s at most.
		for (int i = 0; i < 100; i++) {
			java.util.Enumeration e = ((Hashtable) get("mailItemsByWidget")).elements();
			while (e.hasMoreElements()) {
				FileEntry m = (FileEntry) e.nextElement();
				if (subject.equals(m.type)) {
					return m;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no local mail " + subject);
	}

	/** Paints what the canvas shows, as the render loop does (a fault there freezes the phone). */
	private static void paint() throws Exception {
		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(240, 320);
		unnamed.AppState.canvas.rootComponent.paint(img.getGraphics());
	}

	private static FileEntry selectedMail() {
		return (FileEntry) ((Hashtable) get("mailItemsByWidget")).get(((unnamed.ListPanel) get("mailList")).getSelectedOption());
	}

	private static Buddy selectedContact() {
		return (Buddy) ((Hashtable) get("contactByWidget")).get(((unnamed.ListPanel) get("contactList")).getSelectedOption());
	}

	/** Types a filter the way the text editor hands it back. */
	private static void filter(String text) {
		InputField field = (InputField) get("searchFilter");
		field.setText(text);
		mail.onResult(field, false);
	}

	/** The stand-in's record of one of alice's contacts, by e-mail. */
	private static Object serverContact(String email) throws Exception {
		java.util.Iterator i = ((java.util.Map) SignedIn.get(SignedIn.account("alice@hotmail.com"), "contacts")).values().iterator();
		while (i.hasNext()) {
			Object c = i.next();
			if (email.equals(SignedIn.get(c, "email"))) {
				return c;
			}
		}
		throw new AssertionError("no contact " + email);
	}

	private static Buddy awaitContact(String email, boolean present) throws InterruptedException {
		for (int i = 0; i < 100 && (MessengerHub.getInstance().getSession((byte) 0).findByAlias(email) != null) != present; i++) {
			Thread.sleep(50);
		}
		Buddy b = MessengerHub.getInstance().getSession((byte) 0).findByAlias(email);
		assertEquals(email, present, b != null);
		return b;
	}

	private static void write(File f, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	private static FileEntry awaitMail(String folderId, String subject) throws InterruptedException {
		// Up to 200 × 50 ms = 10 s, until the mail is both in the hub cache and shown as a row.
		for (int i = 0; i < 200 && (find(folderId, subject) == null || row(find(folderId, subject).path) == null); i++) {
			Thread.sleep(50);
		}
		assertNotNull(subject, find(folderId, subject));
		return find(folderId, subject);
	}

	private static int fire() {
		return AppState.canvas.getKeyCode(Canvas.FIRE);
	}

	private static InputField input(String name) {
		return (InputField) get(name);
	}

	/** Types the body the way the text editor hands it back. */
	private static void body(String text) {
		TextArea box = (TextArea) get("bodyField");
		box.editorModel.setText(text);
		mail.onResult(box.editorModel, false);
	}

	private static void awaitOutboxEmpty() throws InterruptedException {
		for (int i = 0; i < 100 && RecordStorage.loadMails("alice@hotmail.com", (byte) 1, MailFolder.SPECIAL_ID_TWO).size() > 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(0, RecordStorage.loadMails("alice@hotmail.com", (byte) 1, MailFolder.SPECIAL_ID_TWO).size());
	}

	/** Waits until the account's inbox on the stand-in lists a mail with this subject; returns its header. */
	private static String awaitInbox(String session, String subject) throws Exception {
		for (int i = 0; i < 100; i++) {
			String list = SignedIn.post(session, "<syncMailMessages folderId='F1'/>");
			Matcher m = Pattern.compile("<mailMessage [^>]*subject='" + subject + "'[^>]*>").matcher(list);
			if (m.find()) {
				return m.group();
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no mail " + subject);
	}

	/** The stand-in's answer to reading that mail: body, recipients, attachments. */
	private static String getBody(String session, String subject) throws Exception {
		String id = SignedIn.value(awaitInbox(session, subject), "id");
		return SignedIn.post(session, "<getMailMessage folderId='F1' id='" + id + "'/>");
	}

	private static FileEntry find(String folderId, String subject) {
		Vector v = MessengerHub.getInstance().getMails(folderId);
		for (int i = 0; v != null && i < v.size(); i++) {
			if (subject.equals(((FileEntry) v.elementAt(i)).type)) {
				return (FileEntry) v.elementAt(i);
			}
		}
		return null;
	}

	private static ChatView row(String uid) {
		return (ChatView) ((Hashtable) get("mailByUid")).get(uid);
	}

	private static void awaitBody(FileEntry m) throws InterruptedException {
		// Waits for both body and To, but only a missing body fails here.
		for (int i = 0; i < 100 && (m.summary == null || m.comment == null); i++) {
			Thread.sleep(50);
		}
		assertNotNull("body of " + m.type, m.summary);
	}

	/** From the contact list's mail command, then the folder picker. */
	private static void openFolder(String id) throws Exception {
		app.messengerScreen.onMessage(app.messengerScreen.menu, (byte) 9);
		mail.onMessage(null, (byte) 12);
		mail.onResult(((Hashtable) get("widgetByFolder")).get(folder(id)));
	}

	private static MailFolder folder(String id) {
		Hashtable byWidget = (Hashtable) get("folderByWidget");
		java.util.Enumeration e = byWidget.elements();
		while (e.hasMoreElements()) {
			MailFolder f = (MailFolder) e.nextElement();
			// Folders are matched on parentId against the given id.
			if (f.parentId.equals(id)) {
				return f;
			}
		}
		throw new AssertionError("no folder " + id);
	}

	private static int rows() {
		return ((Hashtable) get("mailItemsByWidget")).size();
	}

	private static void awaitRows(int n) throws InterruptedException {
		for (int i = 0; i < 200 && rows() != n; i++) {
			Thread.sleep(50);
		}
		// The extra 100 ms lets a late row change the count before the assert.
		Thread.sleep(100);
		assertEquals(n, rows());
	}

	/** Waits until the shown mail list holds a bubble with this message's text. */
	private static void awaitText(String key) throws InterruptedException {
		String text = Messages.getMessageText(key);
		for (int i = 0; i < 100 && !text.equals(get("loadingText")); i++) {
			Thread.sleep(50);
		}
		assertEquals(text, get("loadingText"));
	}

	private static String suffix() {
		try {
			char[] c = (char[]) SignedIn.get(get("mainForm"), "suffixChars");
			return c == null ? null : new String(c);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void bobSends(String recipients, String subject, String text, int attachments) throws Exception {
		// nanoTime gives each send its own messageId within this run.
		String id = String.valueOf(System.nanoTime());
		SignedIn.post(bob, "<sendMailMessage messageId='" + id + "' mode='NEW' subject='" + subject + "' recipients='" + recipients + "' text='" + text
				+ "' attachments='" + attachments + "'/>");
	}

	/**
	 * Reads a MailScreen field by reflection; checked exceptions are rethrown unchecked.
	 */
	private static Object get(String name) {
		try {
			return SignedIn.get(mail, name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
