/*
 * Tests RecordStorage on the emulator's in-memory record stores: saved sign-ins per network id,
 * text outside ASCII in sign-ins and saved mails, deleting a contact, and the stored app version.
 * Most tests start with clearAccounts so saves from other tests do not leak in, and some clear
 * again at the end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The saved sign-ins (store "User", one per network id): what the sign-in form reads back.
 */
public class RecordStorageTest {

	@BeforeClass
	public static void context() {
		MidpContext.init();
	}

	/**
	 * Fills the three buffers through loadUser; returns null when it reports no saved entry for
	 * that id.
	 */
	private static String[] load(byte ugid) {
		StringBuffer user = new StringBuffer();
		StringBuffer pass = new StringBuffer();
		StringBuffer auto = new StringBuffer();
		if (!RecordStorage.loadUser(ugid, user, pass, auto)) {
			return null;
		}
		return new String[] { user.toString(), pass.toString(), auto.toString() };
	}

	@Test
	public void savedLoginsRoundTripPerNetworkAndAreForgotten() {
		RecordStorage.clearAccounts();
		RecordStorage.saveUser((byte) 0, true, "ann@hotmail.com", "secret");
		RecordStorage.saveUser((byte) 1, false, "ann_y", "pw1");
		// Saving again replaces the entry: password not kept, auto login off.
		RecordStorage.saveUser((byte) 0, false, "ann@hotmail.com", "");
		RecordStorage.saveUser((byte) 1, true, "ann_y2", "pw2");

		String[] messenger = load((byte) 0);
		assertEquals("ann@hotmail.com", messenger[0]);
		assertEquals("", messenger[1]);
		// parseFlag turns the stored auto-login text back into a boolean.
		assertFalse(RecordStorage.parseFlag(messenger[2]));
		String[] other = load((byte) 1);
		assertEquals("ann_y2", other[0]);
		assertEquals("pw2", other[1]);
		assertTrue(RecordStorage.parseFlag(other[2]));

		// After clearing, loadUser finds nothing for network 0, so load returns null.
		RecordStorage.clearAccounts();
		assertEquals(null, load((byte) 0));
	}

	@Test
	public void textOutsideAsciiIsStoredWhole() {
		RecordStorage.clearAccounts();
		// The second save replaces the first, and its multi-byte password must come back character
		// for character, with auto login on.
		RecordStorage.saveUser((byte) 0, true, "ann@hotmail.com", "contraseña");
		RecordStorage.saveUser((byte) 0, true, "ann@hotmail.com", "señal");
		assertEquals("señal", load((byte) 0)[1]);
		assertTrue(RecordStorage.parseFlag(load((byte) 0)[2]));

		FileEntry draft = new FileEntry();
		draft.path = "d1";
		draft.comment = "bob@hotmail.com";
		draft.type = "Café";
		draft.summary = "¿Qué tal? Привет, как дела? Всё хорошо, спасибо.";
		// The draft saved for the account comes back first from the drafts list, with its accented
		// and Cyrillic text whole.
		RecordStorage.saveMail("ann@hotmail.com", draft, (byte) 0);
		FileEntry saved = (FileEntry) RecordStorage.loadMails("ann@hotmail.com", (byte) 0, "drafts").firstElement();
		assertEquals("Café", saved.type);
		assertEquals("¿Qué tal? Привет, как дела? Всё хорошо, спасибо.", saved.summary);
		RecordStorage.clearAccounts();
	}

	@Test
	public void deletedContactIsGoneAndNoOtherIsCopied() throws Exception {
		RecordStorage.clearAccounts();
		// addContact returns a record id, which deleteContact takes; afterwards the Contacts store
		// must hold exactly the other two contacts.
		int ann = RecordStorage.addContact("ann@hotmail.com", "Ann", "Ann", new String[] { "1" }, "", false, false, false, "");
		RecordStorage.addContact("bob@hotmail.com", "Bob", "Bob", new String[] { "1" }, "", false, false, false, "");
		RecordStorage.addContact("cid@hotmail.com", "Cid", "Cid", new String[] { "1" }, "", false, false, false, "");
		RecordStorage.deleteContact(ann);
		javax.microedition.rms.RecordStore contacts = javax.microedition.rms.RecordStore.openRecordStore("Contacts", true);
		assertEquals(2, contacts.getNumRecords());
		contacts.closeRecordStore();
		RecordStorage.clearAccounts();
	}

	@Test
	public void appVersionReadsTheLastOneSet() {
		// The later set replaces the earlier one, so get returns "1.1".
		RecordStorage.setAppVersion("1.0");
		RecordStorage.setAppVersion("1.1");
		assertEquals("1.1", RecordStorage.getAppVersion());
	}
}
