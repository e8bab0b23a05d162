/*
 * Stores the application's settings, account, contacts, saved mail and assorted flags in MIDP
 * record stores, one named store per kind of data, using static methods that open a store, read or
 * write it, and close it again in a finally block. Single values sit in record 1, or in records 1
 * to 5 for groups of flags, and are saved with an update-or-append step. Lists such as contacts,
 * groups, mails, transfer paths and build labels use one record per item and are walked with
 * record enumerations. Records are encoded three ways: length-prefixed string arrays through
 * writeStrings and readStrings, text fields joined by the "$[#" separator and cut apart by split,
 * or plain text and single bytes. Most failures are caught inside each method and become a default
 * result such as null, -1, 0, false or an empty array. Apart from the stores themselves, the only
 * shared state is the instance field passed to each ItemInfo.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordStorage {

	/**
	 * The one object of this class, created when the class loads; its only use here is as the
	 * constructor argument of each ItemInfo built by readItemInfos.
	 */
	private static RecordStorage instance = new RecordStorage();

	/**
	 * Serialises the array as, for each string, a two-byte big-endian length followed by its bytes
	 * in the platform default encoding, then stores the result in the named store. For example
	 * {"ab"} becomes 00 02 61 62. A recordId from 1 to the store's record count overwrites that
	 * record; anything else, or an empty store, appends a new record. Returns the record ID
	 * written, or -1 after an encoding or store failure.
	 */
	private final static int writeStrings(final String name, final String[] data, final int recordId) {
		// create byte array:
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer;
		try {
			for (int i = 0; i < data.length; i++) {
				byte[] heap = data[i].getBytes();
				// High byte first, then low byte; only the low 16 bits of the length survive, so
				// each string's byte length must stay at or below 65535 for readStrings to decode
				// it.
				bos.write((byte) (heap.length >> 8));
				bos.write((byte) (heap.length));
				bos.write(heap);
			}
			buffer = bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} finally {
			try {
				bos.close();
			} catch (IOException ioe) {
				// ignore
			}
		}
		// persist:
		RecordStore recordStore = null;
		// Starts as the requested ID so that an overwrite reports the same ID back to the caller.
		int newRecordId = recordId;
		try {
			recordStore = RecordStore.openRecordStore(name, true);
			int count = recordStore.getNumRecords();
			// Example: with 3 records, recordId 2 overwrites record 2, while recordId 0, -1 or 4
			// appends, and the ID handed out by addRecord is returned instead.
			if (count == 0 || recordId <1 || recordId > count) {
				newRecordId = recordStore.addRecord(buffer, 0, buffer.length);
			} else {
				recordStore.setRecord(recordId, buffer, 0, buffer.length);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					// ignore
				}
			}
		}
		// return new record id:
		return newRecordId;
	}

	/**
	 * Reads record 1 of the named store and splits it back into the strings writeStrings packed.
	 * Opening with create set to true leaves an empty store behind when none existed; most getters
	 * here open their stores that way. Returns null when the store is empty or could not be read.
	 */
	private final static String[] readStrings(final String name, final int recordId) {
		byte[] buffer = null;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(name, true);
			int count = recordStore.getNumRecords();
			if (count > 0) {
				buffer = recordStore.getRecord(1);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					// ignore
				}
			}
		}
		// A null buffer covers both an empty store and a failed read; the store is already closed
		// at this point, so decoding works on a private copy.
		if (buffer == null) {
			return null;
		}
		// unserialize array data:
		String[] data;
		Vector vec = new Vector();
		int i = 0;
		while (i < buffer.length) {
			// Rebuilds the 16-bit length from two bytes. The masks undo sign extension, so bytes
			// 0x01 and 0x2C give 256 + 44 = 300. The two i++ in one expression are evaluated left
			// to right, so the high byte is read first.
			int size = ((buffer[i++] << 8) & 0xff00) | (buffer[i++] & 0x00ff);
			byte[] heap = new byte[size];
			System.arraycopy(buffer, i, heap, 0, size);
			i += size;
			// The default encoding is used here as well, matching getBytes in writeStrings.
			vec.addElement(new String(heap));
		}
		data = new String[vec.size()];
		vec.copyInto(data);
		vec.removeAllElements();
		return data;
	}

	/**
	 * Loads every record of the named store into an ItemInfo, decoding each with the same
	 * length-prefixed layout as readStrings. The record ID goes into index so callers can address
	 * that record later. Returns null if opening or reading fails.
	 */
	private final static ItemInfo[] readItemInfos(final String name) {
		byte[][] buffer = null;
		int[] recordIds = null;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(name, true);
			int count = recordStore.getNumRecords();
			if (count > 0) {
				// The arrays are sized from getNumRecords before enumerating. The enumeration then
				// fills them in its own order, which need not follow record IDs because no
				// comparator is passed.
				buffer = new byte[count][];
				recordIds= new int[count];
				int index = 0;
				RecordEnumeration enumeration = recordStore.enumerateRecords(null,	null, true);
				try {
					while (enumeration.hasNextElement()) {
						int recordId = enumeration.nextRecordId();
						buffer[index] = recordStore.getRecord(recordId);
						recordIds[index] = recordId;
						index++;
					}
				} finally {
					// destroy releases the enumeration, including the store listener it holds
					// because keepUpdated is true, even when a read throws.
					enumeration.destroy();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					// ignore					
				}
			}
		}
		if (buffer == null) {
			// An empty store yields a zero-length array rather than null, so null means a failure.
			return new ItemInfo[0];
		}
		ItemInfo[] data = new ItemInfo[buffer.length];
		// unserialize array data:
		Vector vec = new Vector();
		int i = 0;
		for (; i < buffer.length; i++) {
			int j = 0;
			while (j < buffer[i].length) {
				int size = ((buffer[i][j++] << 8) & 0xff00)| (buffer[i][j++] & 0x00ff);
				byte[] heap = new byte[size];
				System.arraycopy(buffer[i], j, heap, 0, size);
				j += size;
				vec.addElement(new String(heap));
			}
			data[i] = new ItemInfo(instance);
			data[i].index = recordIds[i];
			data[i].labels = new String[vec.size()];
			vec.copyInto(data[i].labels);
			vec.removeAllElements();
		}
		return data;
	}

	/**
	 * Saves the version as a one-string array in the AppVersion store, overwriting record 1 when
	 * it exists and creating it otherwise.
	 */
	public final static void setAppVersion(final String app) {
		writeStrings("AppVersion", new String[] { app }, 1);
	}

	/**
	 * Returns the string saved by setAppVersion, or null when nothing was saved or the store could
	 * not be read.
	 */
	public final static String getAppVersion() {
		// get persisted strings:
		String[] strings = readStrings("AppVersion", -1);
		// if no data available, then return now:
		if (strings == null) {
			return null;
		}
		// otherwise return first element:
		return strings[0];
	}

	// Sign-out that forgets the account: the saved sign-ins and everything cached for them.
	public final static void clearAccounts() {
		// Neither this list nor the one in clearSettings includes AppVersion, DeltaServerTime,
		// Server, Encrypted or buildUpdate, so those stores survive both calls; only
		// deleteAllStores removes them.
		deleteStores(new String[] { "User", "ProfileInfo", "Session", "ListId", "Contacts", "Groups", "SavedMails", "TransferPaths", "autoSuscription", "PhoneNumber" });
	}

	// The messenger, mail, start-in and browsing settings go back to their defaults.
	public final static void clearSettings() {
		deleteStores(new String[] { "SetupMessenger", "SetupHotmail", "SetupNativeInput", "Service", "saveState", "Path", "ContactsOrder", "Connection" });
	}

	/**
	 * Deletes each named store in turn. A failure on one name is swallowed and does not stop the
	 * remaining deletions.
	 */
	private final static void deleteStores(String[] names) {
		for (int i = 0; i < names.length; i++) {
			try {
				RecordStore.deleteRecordStore(names[i]);
			} catch (Throwable t) {
				// ignore: the store did not exist
			}
		}
	}

	/**
	 * Deletes every record store the MIDlet suite owns, as reported by listRecordStores, which
	 * returns null rather than an empty array when there are none. A store that cannot be deleted
	 * is logged and skipped.
	 */
	public final static void deleteAllStores() {
		String[] ids = RecordStore.listRecordStores();
		if (ids != null) {
			// delete all existing stores:
			for (int i = 0; i < ids.length; i++) {
				try {
					RecordStore.deleteRecordStore(ids[i]);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Saves the whole array as one length-prefixed record; getProfileInfo returns it in the same
	 * order, or null if nothing was saved.
	 */
	public final static void setProfileInfo(final String[] info) {
		// store record at position 1:
		writeStrings("ProfileInfo", info, 1);
	}

	public final static String[] getProfileInfo() {
		return readStrings("ProfileInfo", -1);
	}

	/**
	 * Looks up the account saved for forUgid in the User store and, when one is found, replaces
	 * the three buffers' contents with its user name, password and option flag. Returns false and
	 * leaves the buffers untouched when no account matches or the store fails.
	 */
	public final static boolean loadUser(byte forUgid, StringBuffer user, StringBuffer pass, StringBuffer options) {
		boolean found = false;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("User", true);
			// Action 0 copies the matching account into the buffers.
			found = updateUserRecord(recordStore, (byte) 0, forUgid, user, pass, options);
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return found;
	}

	/**
	 * Encodes a boolean as the one-character string "t" or "f"; parseFlag is the reverse.
	 */
	private static String toFlag(boolean value) {
		if (value) return "t";
		else return "f";
	}
	
	/**
	 * Only the exact string "t" reads as true; null, "f", "true" or any other text gives false.
	 */
	public static boolean parseFlag(String data) {
		if (data == null || !data.equals("t")) {
			return false;
		}
		return true;
	}
		
	/**
	 * Appends the stored native-input flag to options, or "f" when the store has no records.
	 * options is appended to, not cleared, so callers pass an empty buffer.
	 */
	public static void loadNativeInput(StringBuffer options) {
		RecordStore recordStore = null;
		try {
            recordStore = RecordStore.openRecordStore("SetupNativeInput", true);
			if (recordStore.getNumRecords() == 0) {
				options.append("f");
			} else {
				options.append(new String(recordStore.getRecord(1)));
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Writes four "t"/"f" flags as records 1 to 4 of SetupMessenger, in the order
	 * loadMessengerSetup reads them back.
	 */
	public final static void saveMessengerSetup(boolean sendEnabled, boolean statusRequestEnabled, boolean typingEnabled, boolean autoClientsEnabled)	{
		RecordStore recordStore = null;
		try {
			String sendFlag = toFlag(sendEnabled);
			String statusRequestFlag = toFlag(statusRequestEnabled);
			String typingFlag = toFlag(typingEnabled);
			String clientsFlag = toFlag(autoClientsEnabled);
			
			recordStore = RecordStore.openRecordStore("SetupMessenger", true);
            // Each step overwrites record n when the store already holds at least n records, and
            // appends otherwise. On an empty store the first addRecord gets ID 1, which raises the
            // count so the next step appends ID 2, and so on. This relies on record IDs starting
            // at 1 and rising by one.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, sendFlag.getBytes(), 0, sendFlag.length());
            } else {
                recordStore.addRecord(sendFlag.getBytes(), 0, sendFlag.length());
            }

            if (recordStore.getNumRecords() > 1) {
                recordStore.setRecord(2, statusRequestFlag.getBytes(), 0, statusRequestFlag.length());
            } else {
                recordStore.addRecord(statusRequestFlag.getBytes(), 0, statusRequestFlag.length());
            }

            if (recordStore.getNumRecords() > 2) {
                recordStore.setRecord(3, typingFlag.getBytes(), 0, typingFlag.length());
            } else {
                recordStore.addRecord(typingFlag.getBytes(), 0, typingFlag.length());
            }
			
			if (recordStore.getNumRecords() > 3) {
				recordStore.setRecord(4, clientsFlag.getBytes(), 0, clientsFlag.length());
			} else {
				recordStore.addRecord(clientsFlag.getBytes(), 0, clientsFlag.length());
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Uses the same update-or-append sequence as saveMessengerSetup, storing five flags as records
	 * 1 to 5 of the mail setup store in the order its load method reads them.
	 */
	public final static void saveHotmailSetup(boolean sendEnabled, boolean statusRequestEnabled, boolean typingEnabled, boolean avatarsEnabled, boolean webEnabled)	{
		RecordStore recordStore = null;
		try {
			String sendFlag = toFlag(sendEnabled);
			String statusRequestFlag = toFlag(statusRequestEnabled);
			String typingFlag = toFlag(typingEnabled);
			String avatarsFlag = toFlag(avatarsEnabled);
			String webFlag = toFlag(webEnabled);
			
			recordStore = RecordStore.openRecordStore("SetupHotmail", true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, sendFlag.getBytes(), 0, sendFlag.length());
            } else {
                recordStore.addRecord(sendFlag.getBytes(), 0, sendFlag.length());
            }

            if (recordStore.getNumRecords() > 1) {
                recordStore.setRecord(2, statusRequestFlag.getBytes(), 0, statusRequestFlag.length());
            } else {
                recordStore.addRecord(statusRequestFlag.getBytes(), 0, statusRequestFlag.length());
            }

            if (recordStore.getNumRecords() > 2) {
                recordStore.setRecord(3, typingFlag.getBytes(), 0, typingFlag.length());
            } else {
                recordStore.addRecord(typingFlag.getBytes(), 0, typingFlag.length());
            }
			
			if (recordStore.getNumRecords() > 3) {
				recordStore.setRecord(4, avatarsFlag.getBytes(), 0, avatarsFlag.length());
			} else {
				recordStore.addRecord(avatarsFlag.getBytes(), 0, avatarsFlag.length());
			}
			
			if (recordStore.getNumRecords() > 4) {
				recordStore.setRecord(5, webFlag.getBytes(), 0, webFlag.length());
			} else {
				recordStore.addRecord(webFlag.getBytes(), 0, webFlag.length());
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Appends each stored flag to its buffer, or "t" for all four when the store is empty. The
	 * buffers are appended to, not cleared. If a later record cannot be read, the earlier buffers
	 * are already filled and the rest stay unchanged.
	 */
	public final static void loadMessengerSetup(StringBuffer sendEnabled, StringBuffer statusRequestEnabled, StringBuffer typingEnabled, StringBuffer autoClientsEnabled) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("SetupMessenger", true);
			if (recordStore.getNumRecords() == 0) {
				sendEnabled.append("t");
				statusRequestEnabled.append("t");
				typingEnabled.append("t");
				autoClientsEnabled.append("t");
			} else {
				sendEnabled.append(new String(recordStore.getRecord(1)));
				statusRequestEnabled.append(new String(recordStore.getRecord(2)));
				typingEnabled.append(new String(recordStore.getRecord(3)));
				autoClientsEnabled.append(new String(recordStore.getRecord(4)));
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Works like loadMessengerSetup with five flags. On an empty store the defaults are all "t"
	 * except typing, which starts as "f".
	 */
	public final static void loadHotmailSetup(StringBuffer sendEnabled, StringBuffer statusRequestEnabled, StringBuffer typingEnabled, StringBuffer avatarsEnabled, StringBuffer webEnabled) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("SetupHotmail", true);
			if (recordStore.getNumRecords() == 0) {
				sendEnabled.append("t");
				statusRequestEnabled.append("t");
				typingEnabled.append("f");
				avatarsEnabled.append("t");
				webEnabled.append("t");
			} else {
				sendEnabled.append(new String(recordStore.getRecord(1)));
				statusRequestEnabled.append(new String(recordStore.getRecord(2)));
				typingEnabled.append(new String(recordStore.getRecord(3)));
				avatarsEnabled.append(new String(recordStore.getRecord(4)));
				webEnabled.append(new String(recordStore.getRecord(5)));
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Removes the saved host and port; a missing store is not treated as an error.
	 */
	public final static void deleteConnection() {
		try {
			RecordStore.deleteRecordStore("Connection");
		} catch (RecordStoreNotFoundException t) {
			// ignore
		} catch (Throwable t) {
			// ignore
		}
	}

	/**
	 * Returns {host, port} from records 1 and 2, or {null, null} when the store is empty. If
	 * record 2 cannot be read, the host is still returned with a null port.
	 */
	public final static String[] getConnection() {
		RecordStore recordStore = null;
		String[] connection = new String[] { null, null };
		try {
			recordStore = RecordStore.openRecordStore("Connection", true);
			if (recordStore.getNumRecords() != 0) {
				connection[0] = new String(recordStore.getRecord(1));

				connection[1] = new String(recordStore.getRecord(2));
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return connection;
	}
	
	/**
	 * Cuts original at every occurrence of the separator, which is matched as plain text, not as a
	 * regular expression. Empty fields are kept, including a trailing one: "a$[#$[#b$[#" gives
	 * {"a", "", "b", ""}, and an empty input gives {""}. The result always has one more element
	 * than the number of separators found.
	 */
	private static String[] split(String original,String regex) {
		int startIndex = 0;
		Vector nodes = new Vector();
		int index = original.indexOf(regex);
		while (index >= 0) {
			nodes.addElement(original.substring(startIndex, index));
			// Each round drops the consumed prefix and searches the rest again, so startIndex
			// stays 0 throughout.
			original = original.substring(index + regex.length());
			index = original.indexOf(regex);
		}
		// Add in the last one
		nodes.addElement(original);
		// Create splits from the Vector
		String[] splits = new String[nodes.size()];
		if (nodes.size() > 0) {
			for (int i = 0; i < nodes.size(); i++) {
				splits[i] = (String) nodes.elementAt(i);
			}
		}
		return splits;
	}

	/**
	 * Keeps one session string in record 1 of the Session store, replacing any earlier value.
	 */
	public static void saveSession(final String sessionInfo) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("Session", true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, sessionInfo.getBytes(), 0, sessionInfo.length());
            } else {
                recordStore.addRecord(sessionInfo.getBytes(), 0, sessionInfo.length());
            }
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Stores the offset as decimal text in record 1, so -1500 is saved as the five bytes of
	 * "-1500".
	 */
	public final static void saveDeltaServerTime(long deltaServerTime) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("DeltaServerTime", true);
			if (recordStore != null) {
				byte[] time = Long.toString(deltaServerTime).getBytes();
				if (time != null) {
					if (recordStore.getNumRecords() == 0) {
						recordStore.addRecord(time, 0, time.length);
					} else {
						recordStore.setRecord(1, time, 0, time.length);
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Parses record 1 back into a long. An empty store, an unreadable record or unparsable text
	 * all give 0.
	 */
	public final static long getDeltaServerTime() {
		long deltaServerTime = 0;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("DeltaServerTime", true);
			if (recordStore != null && recordStore.getNumRecords() > 0) {
				byte[] time = recordStore.getRecord(1);
				if (time != null) {
					deltaServerTime = Long.parseLong(new String(time));
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return deltaServerTime;
	}
	
	/**
	 * Replaces record 1 with the path bytes. Any store failure is dropped without a log.
	 */
	public static void savePath(String path) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("Path", true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, path.getBytes(), 0, path.getBytes().length);
            } else {
                recordStore.addRecord(path.getBytes(), 0, path.getBytes().length);
            }
		} catch (Throwable t) {
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns the text of record 1, or null when nothing was saved or the read fails.
	 */
	public static String getPath() {
		String path = null;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("Path", true);
			if (recordStore.getNumRecords() > 0) {
				path = new String(recordStore.getRecord(1));
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return path;
	}

	/**
	 * A null id is ignored, and any stored value stays in place.
	 */
	public final static void saveListId(String listId) {
		if (listId == null) {
			return;
		}
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("ListId", true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, listId.getBytes(), 0, listId.length());
            } else {
                recordStore.addRecord(listId.getBytes(), 0, listId.length());
            }
		} catch (Throwable t) {
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the text of record 1, or null when the store is empty or unreadable. The bytes are
	 * copied out before the store is closed and decoded afterwards.
	 */
	public final static String getListId() {
		String listId = null;
		byte[] buffer = null;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("ListId", true);
			if (recordStore.getNumRecords() > 0) {
				buffer = recordStore.getRecord(1);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		if (buffer != null) {
			listId = new String(buffer);
		}
		return listId;
	}

	/**
	 * Stores the id as a single raw byte, not as text.
	 */
	public final static void saveService(byte ugid) {
		byte[] buffer = new byte[1];
		buffer[0] = ugid;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("Service", true);
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, buffer, 0, buffer.length);
			} else {
				recordStore.addRecord(buffer, 0, buffer.length);
			}
		} catch (Throwable t) {
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns that byte, or 0 when nothing was saved or the read fails, so a stored 0 and a
	 * missing value look the same to callers.
	 */
	public final static byte getService() {
		byte[] buffer = null;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("Service", true);
			if (recordStore.getNumRecords() > 0) {
				buffer = recordStore.getRecord(1);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		if (buffer != null) {
			return buffer[0];
		}
		return 0;
	}

	public final static void deleteService() {
		try {
			RecordStore.deleteRecordStore("Service");
		} catch (RecordStoreNotFoundException t) {
			// ignore
		} catch (Throwable t) {
			// ignore
		}
	}

	/**
	 * Only values 0 to 6 map to a digit. Any other value leaves sstate as the empty string and
	 * writes a zero-length record.
	 */
	public final static void saveState(byte state) {
		RecordStore recordStore = null;
		try {
			String sstate = "";
			if (state == 0) {
				sstate = "0";
			} else if (state == 1) {
				sstate = "1";
			} else if (state == 2) {
				sstate = "2";
			} else if (state == 3) {
				sstate = "3";
			} else if (state == 4) {
				sstate = "4";
			} else if (state == 5) {
				sstate = "5";
			} else if (state == 6) {
				sstate = "6";
			}
			recordStore = RecordStore.openRecordStore("saveState", true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, sstate.getBytes(), 0, sstate.length());
            } else {
                recordStore.addRecord(sstate.getBytes(), 0, sstate.length());
            }
		} catch (Throwable t) {
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the stored digit as a string, such as "3", or null when the store is empty or
	 * unreadable.
	 */
	public final static String getState() {
		String state = null;
		byte[] buffer = null;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("saveState", true);
			if (recordStore.getNumRecords() > 0) {
				buffer = recordStore.getRecord(1);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		if (buffer != null) {
			state = new String(buffer);
		}
		return state;
	}

	public final static void deleteState() {
		try {
			RecordStore.deleteRecordStore("saveState");
		} catch (RecordStoreNotFoundException t) {
			// ignore
		} catch (Throwable t) {
			// ignore
		}
	}

	/**
	 * Returns the string saved by saveSession, or null when there is none.
	 */
	public static String getSession() {
		String sessionInfo = null;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("Session", true);
			if (recordStore.getNumRecords() > 0) {
				byte[] buffer = recordStore.getRecord(1);
				sessionInfo = new String(buffer);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return sessionInfo;
	}

	/**
	 * Stored through writeStrings as a one-element array at record 1; getPhoneNumber returns that
	 * element, or null when nothing was saved.
	 */
	public final static void savePhoneNumber(String number) {
		writeStrings("PhoneNumber", new String[] { number }, 1);
	}

	public final static String getPhoneNumber() {
		// get persisted strings:
		String[] strings = readStrings("PhoneNumber", -1);
		// if no data available, then return now:
		if (strings == null) {
			return null;
		}
		// otherwise return first element:
		return strings[0];
	}

	/* GROUPS */
	public final static int addGroup(final int id, final String name, final String groupID) 
	{
		// A group record holds two length-prefixed strings, name then groupID, which loadContacts
		// passes on as labels[0] and labels[1]. An id from 1 to the record count overwrites that
		// group, while any other id appends, and the returned record ID is the one to keep.
		// Returns -1 on failure.
		return writeStrings("Groups", new String[] { name, groupID }, id);
	}
	
	/* CONTACTS */
	public final static int addContact(String email, String nickname, String displayName, String[] group, String phone, boolean popMessages, boolean offlineMessages, boolean profileAccess, String authMessage) {
		// Appends one contact as nine "$[#"-separated fields in UTF-8: email, nickname, display
		// name, groups joined with commas, phone, three "t"/"f" flags, then the auth message. Null
		// nickname, display name, groups and auth message become empty strings. Email and phone
		// are concatenated as they are, so a null there is stored as the text "null". Returns the
		// new record ID, or -1 on failure.
		int recordId = -1;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("Contacts", true);
			String gr = Rect.joinWithComma(group, ',');
			if (gr == null) gr = "";
			if (nickname == null) nickname = "";
			if (displayName == null) displayName = "";
			if (authMessage == null) authMessage = "";
			// Field values must not contain "$[#", because split cuts at every occurrence and
			// every later field would shift by one when read back.
			String contact = email+"$[#"+nickname+"$[#"+displayName+"$[#"+gr+"$[#"+phone+"$[#"+toFlag(popMessages)+"$[#"+toFlag(offlineMessages)+"$[#"+toFlag(profileAccess)+"$[#"+authMessage;
			byte[] data = contact.getBytes("UTF-8");
			recordId = recordStore.addRecord(data, 0, data.length);
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return recordId;
	}

	/**
	 * Deletes both the Contacts and Groups stores. A missing store is ignored, other failures are
	 * logged, and the second deletion runs even if the first fails.
	 */
	public final static void deleteContacts() {
		try {
			RecordStore.deleteRecordStore("Contacts");
		} catch (RecordStoreNotFoundException t) {
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		// Delete groups
		try {
			RecordStore.deleteRecordStore("Groups");
		} catch (RecordStoreNotFoundException t) {
			// ignore
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Deleting the session also removes the ListId store.
	 */
	public final static void deleteSession() {
		try {
			RecordStore.deleteRecordStore("Session");
		} catch (RecordStoreNotFoundException t) {
		} catch (Throwable t) {
			t.printStackTrace();
		}
		deleteListId();
	}
	public final static void deleteListId() {
		try {
			RecordStore.deleteRecordStore("ListId");
		} catch (RecordStoreNotFoundException t) {
			// ignore
		} catch (Throwable t) {
			// ignore
		}
	}

	/**
	 * Rewrites contact id in place with new values for email, nickname, display name, groups,
	 * phone, the first flag and the auth message. Fields 6 and 7, the offline-message and
	 * profile-access flags, are carried over from the stored record. A missing id is caught as
	 * InvalidRecordIDException, and nothing is written.
	 */
	public final static void updateContact(String email, String nickname, String displayName, String[] group, int id, String phone, boolean popMessages, String authMessage) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("Contacts", true);
			byte[] data = null;
			try {
				data = recordStore.getRecord(id);
			} catch (InvalidRecordIDException noContact) {}
			if (data != null) {
				// Decoded as UTF-8 to match the encoding addContact used.
				String[] oldProfile = split(new String(data, "UTF-8"), "$[#");
	
				String gr = Rect.joinWithComma(group, ',');
				if (gr == null) gr = "";
				if (nickname == null) nickname = "";
				if (displayName == null) displayName = "";
				if (authMessage == null) authMessage = "";
				StringBuffer c = new StringBuffer();
				c.append( email);
				c.append( "$[#");
				c.append( nickname);
				c.append( "$[#");
				c.append( displayName);
				c.append( "$[#");
				c.append( gr);
				c.append( "$[#");
				c.append( phone);
				c.append( "$[#");
				c.append( toFlag(popMessages));
				c.append( "$[#");
				c.append( oldProfile[6]);
				c.append( "$[#");
				c.append( oldProfile[7]);
				c.append( "$[#");
				c.append( authMessage);
				
				byte[] contact = c.toString().getBytes("UTF-8");
				recordStore.setRecord(id, contact, 0, contact.length);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Removes the contact with record ID id. An unknown id is logged and nothing else happens.
	 */
	public final static void deleteContact(int id) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("Contacts", true);
	
			recordStore.deleteRecord(id);
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Reports every group, then every contact, to the listener. Groups come from readItemInfos
	 * with their record ID, name and groupID. Each contact record is split into its nine fields,
	 * the group field is cut at commas, the flags are parsed with parseFlag, and an empty string
	 * fills the seventh argument. Any failure stops loading with no log, and items already
	 * reported stay reported.
	 */
	public final static void loadContacts(ClientListener listener) {
		RecordStore recordStore = null;
		try {
			ItemInfo[] groups = readItemInfos("Groups");
			for (int k=0;k < groups.length; k++)
			{
				listener.groupLoaded(groups[k].index, groups[k].labels[0], groups[k].labels[1]);
			}
			recordStore = RecordStore.openRecordStore("Contacts", true);
			RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, true);
			try {
				while (enumeration.hasNextElement()) {
					int recordId = enumeration.nextRecordId();
					byte[] data = recordStore.getRecord(recordId);
					String[] profile = split(new String(data, "UTF-8"), "$[#");
					listener.contactLoaded(recordId, profile[0], profile[1], profile[2], Rect.splitByChar(profile[3], ','), profile[4], "", parseFlag(profile[5]), parseFlag(profile[6]), parseFlag(profile[7]), profile[8]);
				}
			} finally {
				enumeration.destroy();
			}
		} catch (Throwable t) {
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Updates the account whose group begins with ugid, or appends a new group of four records:
	 * the ugid as one byte, the user name, the password and the enable flag "t" or "f".
	 */
	public final static void saveUser(byte ugid, boolean enable, String user, String pass) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("User", true);
			String e = "f";
			if (enable) {
				e = "t";
			}
			
			// The values travel in StringBuffers because updateUserRecord uses one signature for
			// reading and writing; with action 1 it only reads their contents.
			boolean done = updateUserRecord(recordStore, (byte) 1, ugid, new StringBuffer(user), new StringBuffer(pass), new StringBuffer(e));
			if (!done) {
				// The four records must stay consecutive, because updateUserRecord reaches the
				// next account by adding 4 to the record ID.
				recordStore.addRecord(new byte[] { ugid }, 0, 1);
				recordStore.addRecord(user.getBytes(), 0, user.getBytes().length);
				recordStore.addRecord(pass.getBytes(), 0, pass.getBytes().length);
				recordStore.addRecord(e.getBytes(), 0, e.getBytes().length);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	// action 0 reads the user's entries into the buffers, action 1 overwrites them
	private final static boolean updateUserRecord(final RecordStore recordStore, byte action, byte forUgid, StringBuffer user, StringBuffer pass, StringBuffer options) throws RecordStoreException {
		boolean found = false;
		int index = 1;
		// Each record read here is copied into this 113-byte buffer, so every record in the User
		// store must fit in 113 bytes; getRecord throws otherwise.
		byte[] buffer = new byte[113];
		// Walks account groups at IDs 1, 5, 9 and so on, comparing the first byte of each group's
		// first record with forUgid. With accounts for ugids 2 and 3 saved in that order, looking
		// up 3 reads record 1, moves to 5, matches, and then reads or writes records 6, 7 and 8.
		// An action other than 0 or 1 matches nothing and returns false.
		while (index <= recordStore.getNumRecords() && !found) {
			recordStore.getRecord(index, buffer, 0);
			if (buffer[0] == forUgid) {
				switch (action) {
					case 0: {
						user.delete(0, user.length());
						pass.delete(0, pass.length());
						options.delete(0, options.length());

						// getRecord returns the number of bytes it copied, so only that many are
						// decoded; bytes left in the buffer from a longer earlier record are
						// ignored.
						int size = recordStore.getRecord(index + 1, buffer, 0);
						user.append(new String(buffer, 0, size));
						
						size = recordStore.getRecord(index + 2, buffer, 0);
						pass.append(new String(buffer, 0, size));
						
						size = recordStore.getRecord(index + 3, buffer, 0);
						options.append(new String(buffer, 0, size));
						
						found = true;
						break;
					}
					case 1: {
						recordStore.setRecord(index + 1, user.toString().getBytes(),
								0, user.toString().getBytes().length);

						recordStore.setRecord(index + 2, pass.toString().getBytes(),
								0, pass.toString().getBytes().length);

						recordStore.setRecord(index + 3, options.toString().getBytes(),
								0, options.toString().getBytes().length);

						found = true;
						break;
					}
				}
			}
			index += 4;
		}
		return found;
	}
	
	/**
	 * Returns a FileEntry for every saved mail whose email and status fields match, in enumeration
	 * order. The layout written by saveMail is: email, status, path, eight text fields, readOnly
	 * as "true" or "false", the save time in milliseconds, then two fields from the first mark.
	 * Each entry gets content as its name and has pinned and dirty set. An unreadable record ends
	 * the loop and returns what was gathered so far.
	 */
	public final static Vector loadMails(String email, byte status, String content) {
		Vector mails = new Vector();
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("SavedMails", true);
			RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, true);
			try {
				while (enumeration.hasNextElement()) {
					int recordId = enumeration.nextRecordId();
					byte[] data = recordStore.getRecord(recordId);
					String[] mail = split(new String(data), "$[#");
					// saveMail wrote status with StringBuffer.append, which widens the byte to int
					// and writes decimal digits. String.valueOf does the same here, so status 2
					// compares as "2".
					if (mail[1].equals(String.valueOf(status)) && mail[0].equals(email)) {
						FileEntry fe = new FileEntry();
						fe.path = mail[2];
						fe.keyword = mail[3];
						fe.label = mail[4];
						fe.comment = mail[5];
						fe.note = mail[6];
						fe.tag = mail[7];
						fe.type = mail[8];
						fe.summary = mail[9];
						fe.hint = mail[10];
						fe.readOnly = mail[11].equals(String.valueOf(true));
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(new Date(Long.parseLong(mail[12])));
						fe.date = calendar;
						fe.name = content;
						fe.pinned = true;
						fe.dirty = true;
						// A mark is restored only when both saved mark fields are non-empty;
						// saveMail leaves both empty when the entry had no marks.
						if (mail[13] != null && !mail[13].equals("") && mail[14] != null && !mail[14].equals(""))
							fe.addMark(null, mail[13], null, mail[14]);
						mails.addElement(fe);
					}
				}
			} finally {
				enumeration.destroy();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return mails;
	}
	
	/**
	 * Adds or replaces the saved copy of mail, matched by its path field. The save time is stamped
	 * from the current clock on every save.
	 */
	public final static void saveMail(String email, FileEntry mail, byte status) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("SavedMails", true);
			RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, true);
			int recordId = -1;
			try {
				while (enumeration.hasNextElement()) {
					int actualId = enumeration.nextRecordId();
					byte[] data = recordStore.getRecord(actualId);
					String[] profile = split(new String(data), "$[#");
					// String.valueOf turns a null path into "null", the same text
					// StringBuffer.append wrote for it, so a null path still finds its record.
					if (profile[2].equals(String.valueOf(mail.path))) {
						recordId = actualId;
						break;
					}
				}
			} finally {
				enumeration.destroy();
			}
			StringBuffer c = new StringBuffer();
			c.append(email);
			c.append("$[#");
			c.append(status);
			c.append("$[#");
			c.append(mail.path);
			c.append("$[#");
			c.append(mail.keyword);
			c.append("$[#");
			c.append(mail.label);
			c.append("$[#");
			c.append(mail.comment);
			c.append("$[#");
			c.append(mail.note);
			c.append("$[#");
			c.append(mail.tag);
			c.append("$[#");
			c.append(mail.type);
			c.append("$[#");
			c.append(mail.summary);
			c.append("$[#");
			c.append(mail.hint);
			c.append("$[#");
			c.append(mail.readOnly);
			c.append("$[#");
			c.append(System.currentTimeMillis());
			c.append("$[#");
			// Only the first mark is kept, as its elements 1 and 4. Without marks a second
			// separator is appended, so the record still ends in two empty fields and split yields
			// fifteen fields either way.
			if (mail.marks.size() > 0) {
				c.append(((Object[])mail.marks.elementAt(0))[1]);
				c.append("$[#");
				c.append(((Object[])mail.marks.elementAt(0))[4]);
			} else {
				c.append("$[#");
			}
			byte[] data = c.toString().getBytes();
			if (recordId == -1) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(recordId, data, 0, data.length);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Deletes the first saved mail whose path field equals path; nothing happens when none
	 * matches.
	 */
	public final static void deleteMail(String path) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("SavedMails", true);
			RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, true);
			int recordId = -1;
			try {
				while (enumeration.hasNextElement()) {
					int actualId = enumeration.nextRecordId();
					byte[] data = recordStore.getRecord(actualId);
					String[] mail = split(new String(data), "$[#");
					if (mail[2].equals(String.valueOf(path))) {
						recordId = actualId;
						break;
					}
				}
			} finally {
				enumeration.destroy();
			}
			if (recordId > -1) {
				recordStore.deleteRecord(recordId);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Rewrites the first mail with a matching path, unchanged except that field 11 becomes "true",
	 * so loadMails then sets readOnly on it. The save time in field 12 is kept, not refreshed.
	 */
	public final static void updateMail(String path) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("SavedMails", true);
			RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, true);
			int recordId = -1;
			String c = "";
			try {
				while (enumeration.hasNextElement()) {
					int actualId = enumeration.nextRecordId();
					byte[] data = recordStore.getRecord(actualId);
					String[] mail = split(new String(data), "$[#");
					if (mail[2].equals(String.valueOf(path))) {
						recordId = actualId;
						c += mail[0] + "$[#";
						c += mail[1] + "$[#";
						c += mail[2] + "$[#";
						c += mail[3] + "$[#";
						c += mail[4] + "$[#";
						c += mail[5] + "$[#";
						c += mail[6] + "$[#";
						c += mail[7] + "$[#";
						c += mail[8] + "$[#";
						c += mail[9] + "$[#";
						c += mail[10] + "$[#";
						c += String.valueOf(true) + "$[#";
						c += mail[12] + "$[#";
						c += mail[13] + "$[#";
						c += mail[14];
						break;
					}
				}
			} finally {
				enumeration.destroy();
			}
			if (recordId > -1) {
				recordStore.setRecord(recordId, c.getBytes(), 0, c.getBytes().length);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	/* PATHS for TRANSFER */
	public final static int addTransferPath(String node) {
		// Appends the node text and returns its record ID, which is the handle deleteTransferPath
		// expects, or -1 on failure.
		byte[] buffer = node.getBytes();
		RecordStore recordStore = null;
		int nodeId = -1;
		try {
			recordStore = RecordStore.openRecordStore("TransferPaths", true);
			nodeId = recordStore.addRecord(buffer, 0, buffer.length);
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return nodeId;
	}

	public final static void deleteTransferPath(int nodeId) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("TransferPaths", true);
			recordStore.deleteRecord(nodeId);
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns every stored path in enumeration order, or an empty array when there are none or
	 * reading fails.
	 */
	public final static String[] getTransferPaths() {
		Vector data = new Vector();
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("TransferPaths", true);
			RecordEnumeration enumeration = recordStore.enumerateRecords(null,null, true);
			try {
				while (enumeration.hasNextElement()) {
					data.addElement(new String(enumeration.nextRecord()));
				}
			} finally {
				enumeration.destroy();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		String[] dst = new String[data.size()];
		data.copyInto(dst);
		return dst;
	}

	public final static void deleteTransferPaths() {
		try {
			RecordStore.deleteRecordStore("TransferPaths");
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	/* NOTIS */
	public final static boolean hasBuildUpdate() {
		// True when the buildUpdate store holds at least one label, whatever its text.
		RecordStore recordStore = null;
		boolean found = false;
		try {
			recordStore = RecordStore.openRecordStore("buildUpdate", true);
			RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, true);
			try {
				if (enumeration.hasNextElement()) {
					found = true;
				}
			} finally {
				enumeration.destroy();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return found;
	}

	/**
	 * Compares newLabel exactly, case included, with each stored label and stops at the first
	 * match.
	 */
	public final static boolean containsBuildUpdate(String newLabel) {
		RecordStore recordStore = null;
		boolean found = false;
		try {
			recordStore = RecordStore.openRecordStore("buildUpdate", true);
			RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, true);
			try {
				while (enumeration.hasNextElement()) {
					byte[] data = recordStore.getRecord(enumeration.nextRecordId());
					String tmp = new String(data);
					if (tmp.equals(newLabel)) {
						found = true;
						break;
					}
				}
			} finally {
				enumeration.destroy();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return found;
	}
	
	/**
	 * Appends newLabel unless an equal label is already stored, so labels added here appear at
	 * most once.
	 */
	public final static void addBuildUpdate(String newLabel) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("buildUpdate", true);
			RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, true);
			boolean found = false;
			try {
				while (enumeration.hasNextElement()) {
					int recordId = enumeration.nextRecordId();
					byte[] data = recordStore.getRecord(recordId);
					String tmp = new String(data);
					if (tmp.equals(newLabel)) {
						found = true;
						break;
					}
				}
			} finally {
				enumeration.destroy();
			}
			if (!found) {
				recordStore.addRecord(newLabel.getBytes(), 0, newLabel.length());
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	public final static void deleteBuildUpdate() {
		try {
			RecordStore.deleteRecordStore("buildUpdate");
		} catch (Throwable t) {
			// ignore
		}
	}
	public final static void deleteAutoSuscription() {
		try {
			RecordStore.deleteRecordStore("autoSuscription");
		} catch (Throwable t) {
			// ignore
		}
	}
	
	/**
	 * Keeps one string in record 1, replacing any earlier value.
	 */
	public static void saveAutoSuscription(final String sessionInfo) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("autoSuscription", true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, sessionInfo.getBytes(), 0, sessionInfo.length());
            } else {
                recordStore.addRecord(sessionInfo.getBytes(), 0, sessionInfo.length());
            }
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Opens with create set to false, so a missing store throws RecordStoreNotFoundException,
	 * which is swallowed, and the default "false" is returned. Otherwise the text of the first
	 * enumerated record is returned.
	 */
	public static String getAutoSuscription() {
		String sessionInfo = "false";
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("autoSuscription", false);
			RecordEnumeration enumeration = recordStore.enumerateRecords(null,	null, true);
			try {
				if (enumeration.hasNextElement()) {
					byte[] buffer = recordStore.getRecord(enumeration.nextRecordId());
					sessionInfo = new String(buffer);
				}
			} finally {
				enumeration.destroy();
			}
		} catch (Throwable t) {
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return sessionInfo;
	}
	/**
	 * The host goes to record 1 and the port to record 2, using the same update-or-append steps as
	 * the setup savers, which matches what getConnection reads.
	 */
	public final static void saveConnection(String host, String port) {
		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore("Connection", true);

            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, host.getBytes(), 0, host.length());
            } else {
                recordStore.addRecord(host.getBytes(), 0, host.length());
            }

            if (recordStore.getNumRecords() > 1) {
                recordStore.setRecord(2, port.getBytes(), 0, port.length());
            } else {
                recordStore.addRecord(port.getBytes(), 0, port.length());
            }
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Stored as text in record 1; getServer parses it with Integer.parseInt.
	 */
	public final static void saveServer(String ser) {
		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore("Server", true);

            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, ser.getBytes(), 0, ser.length());
            } else {
                recordStore.addRecord(ser.getBytes(), 0, ser.length());
            }
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns -1 when the store does not exist, is empty, or holds text that is not a decimal int:
	 * "3" gives 3, but "abc" gives -1.
	 */
	public final static int getServer() {
		int server = -1;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("Server", false);
			RecordEnumeration enumeration = recordStore.enumerateRecords(null,	null, true);
			try {
				if (enumeration.hasNextElement()) {
					byte[] buffer = recordStore.getRecord(enumeration.nextRecordId());
					String ser = new String(buffer);
					server = Integer.parseInt(ser);
				}
			} finally {
				enumeration.destroy();
			}
		} catch (Throwable t) {
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return server;
	}
	
	/**
	 * Stores the flag as "t" or "f" in record 1.
	 */
	public static final void saveEncrypted(boolean value) {
		RecordStore recordStore = null;
		try {
			String encrypted = toFlag(value);
			recordStore = RecordStore.openRecordStore("Encrypted", true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, encrypted.getBytes(), 0, encrypted.length());
            } else {
                recordStore.addRecord(encrypted.getBytes(), 0, encrypted.length());
            }
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * True only when the first enumerated record reads exactly "t". Unlike getServer, this opens
	 * with create set to true, so a missing store is created empty and reads as false.
	 */
	public static final boolean isEncrypted() {
		boolean encrypted = false;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("Encrypted", true);
			RecordEnumeration enumeration = recordStore.enumerateRecords(null,	null, true);
			try {
				if (enumeration.hasNextElement()) {
					byte[] buffer = recordStore.getRecord(enumeration.nextRecordId());
					String str = new String(buffer);
					encrypted = parseFlag(str);
				}
			} finally {
				enumeration.destroy();
			}
		} catch (Throwable t) {
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return encrypted;
	}

	/**
	 * Returns null when the store is missing or empty. Opening with create set to false means
	 * reading never creates the store.
	 */
	public static String getContactsOrder() {
		String contactsOrder = null;
		RecordStore recordStore = null;

		try {
            recordStore = RecordStore.openRecordStore("ContactsOrder", false);
			RecordEnumeration enumeration = recordStore.enumerateRecords(null,	null, true);
			try {
				if (enumeration.hasNextElement()) {
					byte[] buffer = recordStore.getRecord(enumeration.nextRecordId());
					contactsOrder = new String(buffer);
				}
			} finally {
				enumeration.destroy();
			}
		} catch (RecordStoreNotFoundException e) {
		} catch (Throwable t) {
		}
		finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return contactsOrder;
	}

	/**
	 * Keeps one order string in record 1, replacing any earlier value.
	 */
	public static void saveContactsOrder(final String value) {
		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore("ContactsOrder", true);

            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, value.getBytes(), 0, value.length());
            } else {
                recordStore.addRecord(value.getBytes(), 0, value.length());
            }
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
}
