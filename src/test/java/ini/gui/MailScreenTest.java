package ini.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubserver.Server;
import unnamed.ChatView;
import unnamed.FileEntry;
import unnamed.InputField;
import unnamed.MailFolder;
import unnamed.Messages;
import unnamed.MessengerHub;
import unnamed.MidpContext;
import unnamed.RecordStorage;
import unnamed.TextBox2;

/**
 * Mail jobs 13 to 18 from the program's start: alice signs in on the server stand-in, then
 * MailScreen's own menu commands and handlers run against MessengerHub's mail cache and the
 * stand-in's answers. Bob, the other account, is driven with plain HTTP posts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailScreenTest {
	private static Server server;
	private static ItMobile app;
	private static MailScreen mail;
	private static String bob;

	@BeforeClass
	public static void signIn() throws Exception {
		// A phone with a camera (job 20 for a mail) announces it.
		System.setProperty("supports.video.capture", "true");
		System.setProperty("video.snapshot.encodings", "encoding=png");
		SignedIn.start();
		app = SignedIn.app;
		server = SignedIn.server;
		mail = app.rootMenu;
		for (int i = 0; i < 100 && get("currentFolder") == null; i++) {
			Thread.sleep(50);
		}
		assertEquals("F1", get("currentFolder"));
		bob = value(post(null, "<login usn='bob@hotmail.com' pwd='bob123'/>"), "connected pwd");
	}

	@AfterClass
	public static void signOut() throws Exception {
		post(bob, "<logout/>");
		SignedIn.stop();
	}

	/** Job 13: the contact list's mail command lists the inbox with unread counts; a new mail joins it; an empty folder says so. */
	@Test
	public void job13FoldersAndList() throws Exception {
		app.mainView.onMessage(app.mainView.menu, (byte) 9);
		awaitRows(1);
		assertEquals(" (1/1)", suffix());
		bobSends("TO alice@hotmail.com &lt;alice@hotmail.com&gt;", "Plans", "Lunch on Friday?", 0);
		awaitRows(2);
		assertEquals(" (2/2)", suffix());
		assertNotNull(find("F1", "Plans"));

		mail.onMessage(null, (byte) 12);
		mail.onResult(((Hashtable) get("widgetByFolder")).get(folder("F4")));
		awaitText("MailFolderEmpty");
		assertEquals(0, rows());
		openFolder("F1");
		awaitRows(2);
	}

	/** Job 14: opening a mail marks it read and shows body and recipients; next/previous; the rest of a long mail on request. */
	@Test
	public void job14ReadMail() throws Exception {
		StringBuffer longText = new StringBuffer();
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
		assertTrue(newest.pinned);
		assertEquals("alice@hotmail.com", newest.comment);
		assertEquals("carol@live.com", newest.note);
		assertTrue("first chunk only", newest.locked && newest.summary.length() < longText.length());
		mail.onMessage(null, (byte) 35);
		for (int i = 0; i < 100 && newest.summary.length() < longText.length(); i++) {
			Thread.sleep(50);
		}
		assertEquals(longText.toString(), newest.summary);
		assertFalse(newest.locked);

		int at = mails.indexOf(newest);
		mail.onIndexChanged(at == 0 ? 1 : 0);
		FileEntry other = (FileEntry) mails.elementAt(at == 0 ? 1 : at - 1);
		assertEquals(other.path, get("selectedMailId"));
		awaitBody(other);
		mail.onIndexChanged(at == 0 ? 0 : 1);
		assertEquals(newest.path, get("selectedMailId"));
		// The oldest mail has no next one: the view stays.
		mail.onMessage(null, (byte) 8);
		mail.onResult(row(((FileEntry) mails.lastElement()).path));
		mail.onIndexChanged(1);
		assertEquals(((FileEntry) mails.lastElement()).path, get("selectedMailId"));
		mail.onMessage(null, (byte) 8);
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
		input("toField").setText("bob@hotmail.com; bob at hotmail");
		input("subjectField").setText("Agenda");
		body("Items for Monday");
		mail.onMessage(null, (byte) 7);
		assertEquals(33, AlertManager.getInstance().current.getFlags());
		SignedIn.dismissAlert();
		input("toField").setText("bob@hotmail.com");
		mail.onMessage(null, (byte) 24);
		input("ccField").setText("carol@live.com");
		mail.onMessage(null, (byte) 7);
		String got = awaitInbox(bob, "Agenda");
		assertTrue(got, got.indexOf("fromEmail='alice@hotmail.com'") > 0);
		assertTrue(got, getBody(bob, "Agenda").indexOf("type='CC' isTruncated='false' emailList='carol@live.com'") > 0);
		awaitOutboxEmpty();

		FileEntry plans = find("F1", "Plans");
		mail.onResult(row(plans.path));
		mail.onMessage(null, (byte) 2);
		assertEquals("RE: Plans", input("subjectField").getText());
		mail.onMessage(null, (byte) 7);
		awaitInbox(bob, "RE: Plans");
		mail.onResult(row(find("F1", "Long").path));
		mail.onMessage(null, (byte) 3);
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
		awaitRows(1);
		FileEntry draft = (FileEntry) ((Hashtable) get("mailItemsByWidget")).elements().nextElement();
		assertEquals("Later", draft.type);
		mail.onResult(row(draft.path));
		assertEquals("Later", input("subjectField").getText());
		mail.onMessage(null, (byte) 7);
		awaitInbox(bob, "Later");

		// A send the server refuses stays in the outbox, can be edited and sent again.
		mail.onMessage(null, (byte) 9);
		input("toField").setText("bob@hotmail.com");
		input("subjectField").setText("Retry");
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
		assertTrue(getBody(bob, "Notes").indexOf("filename='notes.txt' size='13'") > 0);

		mail.onMessage(null, (byte) 9);
		input("toField").setText("bob@hotmail.com");
		input("subjectField").setText("Photo");
		mail.onMessage(null, (byte) 20);
		MediaCaptureCanvas camera = MediaCaptureCanvas.instance;
		camera.commandAction((Command) SignedIn.get(camera, "takePhotoCommand"), camera);
		for (int i = 0; i < 100 && SignedIn.get(camera, "snapshotImage") == null; i++) {
			Thread.sleep(50);
		}
		camera.commandAction((Command) SignedIn.get(camera, "okCommand"), camera);
		assertNotNull(get("pendingAttachmentData"));
		mail.onMessage(null, (byte) 7);
		assertTrue(getBody(bob, "Photo").indexOf("<mailAttachment ") > 0);

		post(bob, "<uploadMailAttachment messageId='u9' attId='1' fileName='minutes.txt' size='5'/>"
				+ "<uploadMailAttachmentData messageId='u9' attId='1' data='aGVsbG8='/>");
		post(bob, "<sendMailMessage messageId='u9' mode='NEW' subject='Minutes' recipients='TO alice@hotmail.com &lt;alice@hotmail.com&gt;' text='Attached' attachments='1'/>");
		FileEntry minutes = awaitMail("F1", "Minutes");
		mail.onResult(row(minutes.path));
		for (int i = 0; i < 100 && minutes.marks.size() == 0; i++) {
			Thread.sleep(50);
		}
		mail.onMessage(null, (byte) 39);
		mail.onData("file:///root1/", null);
		mail.display();
		File saved = new File(root, "minutes.txt");
		for (int i = 0; i < 100 && (!saved.exists() || minutes.hasMarks()); i++) {
			Thread.sleep(50);
		}
		assertEquals(5, saved.length());
		assertFalse(minutes.hasMarks());
		mail.onMessage(null, (byte) 8);
	}

	// ---- helpers

	private static void write(File f, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	private static FileEntry awaitMail(String folderId, String subject) throws InterruptedException {
		for (int i = 0; i < 200 && (find(folderId, subject) == null || row(find(folderId, subject).path) == null); i++) {
			Thread.sleep(50);
		}
		assertNotNull(subject, find(folderId, subject));
		return find(folderId, subject);
	}

	private static InputField input(String name) {
		return (InputField) get(name);
	}

	/** Types the body the way the text editor hands it back. */
	private static void body(String text) {
		TextBox2 box = (TextBox2) get("bodyField");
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
			String list = post(session, "<syncMailMessages folderId='F1'/>");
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
		String id = value(awaitInbox(session, subject), "id");
		return post(session, "<getMailMessage folderId='F1' id='" + id + "'/>");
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
		for (int i = 0; i < 100 && (m.summary == null || m.comment == null); i++) {
			Thread.sleep(50);
		}
		assertNotNull("body of " + m.type, m.summary);
	}

	private static void openFolder(String id) throws Exception {
		mail.onMessage(null, (byte) 12);
		mail.onResult(((Hashtable) get("widgetByFolder")).get(folder(id)));
	}

	private static MailFolder folder(String id) {
		Hashtable byWidget = (Hashtable) get("folderByWidget");
		java.util.Enumeration e = byWidget.elements();
		while (e.hasMoreElements()) {
			MailFolder f = (MailFolder) e.nextElement();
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
		String id = String.valueOf(System.nanoTime());
		post(bob, "<sendMailMessage messageId='" + id + "' mode='NEW' subject='" + subject + "' recipients='" + recipients + "' text='" + text
				+ "' attachments='" + attachments + "'/>");
	}

	private static Object get(String name) {
		try {
			return SignedIn.get(mail, name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String value(String xml, String elementAndAttribute) {
		Matcher m = Pattern.compile(elementAndAttribute + "='([^']*)'").matcher(xml);
		assertTrue(xml, m.find());
		return m.group(1);
	}

	private static String post(String session, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/").openConnection();
		c.setDoOutput(true);
		if (session != null) {
			c.setRequestProperty("X-Session", session);
		}
		OutputStream out = c.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		int n;
		while ((n = in.read(b)) > 0) {
			answer.write(b, 0, n);
		}
		in.close();
		return answer.toString("UTF-8");
	}
}
