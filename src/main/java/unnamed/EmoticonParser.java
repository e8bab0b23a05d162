/*
 * Splits a chat line into plain text runs and emoticon codes, using tag tables read from resource
 * files for each protocol. ensureLoaded picks a resource path from the protocol byte and maps the
 * protocol to a table slot through codeMap. If that slot is still empty, it reads the file with
 * loadTable, and later calls reuse the stored arrays. The single shared instance holds the names,
 * labels, codes and lookup tables, and parse, countItems and getItem all index them by that slot.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

public final class EmoticonParser {

	private static final EmoticonParser instance = new EmoticonParser();
	// Maps a protocol code to its table slot
	private final int[][] codeMap = { { 0, 0 } };

	private String[][] names;
	private Hashtable[] lookup;
	private String[][] labels;
	private Integer[][] codes;

	/**
	 * Searches codeMap pair by pair and returns the slot paired with the protocol, or -1. With the
	 * single pair shown, only protocol 0 maps, to slot 0.
	 */
	private final int findIndex(byte protocol) {
		for (int i = 0; i < codeMap.length; i++) {
			if (codeMap[i][0] == protocol) {
				return codeMap[i][1];
			}
		}
		return -1;
	}

	/**
	 * Six slots per array; a slot stays null until ensureLoaded loads its table.
	 */
	private EmoticonParser() {
		names = new String[6][];
		lookup = new Hashtable[6];
		labels = new String[6][];
		codes = new Integer[6][];
	}

	public static EmoticonParser getInstance() {
		return instance;
	}

	/**
	 * Returns LabelCount items in line order: a text run carries its string and -1, and an
	 * emoticon carries null and its code. When the protocol has no slot, the whole line comes back
	 * as one text item.
	 */
	public final Vector parse(byte protocol, String line) {
		Vector text = new Vector();
		int startPos;
		// Maps each start offset to a tag found there; if two tags start at the same offset, the
		// one later in names replaces the earlier.
		Hashtable idx = new Hashtable();
		if (ensureLoaded(protocol) == -1) {
			text.addElement(new LabelCount(line, -1));
			return text;
		}
		String emo[] = names[ensureLoaded(protocol)];
		for (int i = 0; i < emo.length; i++) {
			String emoString = emo[i];
			startPos = line.indexOf(emoString);
			// Searching again from startPos + 1 also finds occurrences that overlap the previous
			// one.
			for (; startPos != -1; startPos = line
					.indexOf(emoString, startPos + 1)) {
				idx.put(new Integer(startPos), emoString);
			}
		}

		String textItem = "";
		// At an offset that has a tag, pending text is flushed and the tag's length is skipped, so
		// a tag starting inside it is ignored. Example: with the tag ":)", "hi :)" gives the text
		// "hi " and then the code for ":)".
		for (int i = 0; i < line.length();) {
			String key;
			if ((key = (String) idx.get(new Integer(i))) != null) {
				if (textItem.length() > 0) {
					text.addElement(new LabelCount(textItem, -1));
					textItem = "";
				}
				Integer code;
				String emoString = key;
				i += emoString.length();
				// A tag missing from lookup still produces an item, with code -1.
				if ((code = (Integer) lookup[this.ensureLoaded(protocol)]
						.get(emoString)) != null) {
					text.addElement(new LabelCount(null, code.intValue()));
					continue;
				}
				text.addElement(new LabelCount(null, -1));
				continue;
			}
			textItem = (new StringBuffer()).append(textItem)
					.append(line.charAt(i++)).toString();
		}
		if (textItem.length() > 0) {
			text.addElement(new LabelCount(textItem, -1));
		}
		return text;
	}

	/**
	 * Returns the table slot for the protocol and loads its file on first use. Protocols 3 and 4
	 * name the same file, and an unknown protocol leaves path null. Any load failure is printed
	 * and swallowed; the slot stays null, so the next call tries again.
	 */
	private int ensureLoaded(byte protocol) {
		String path = null;
		switch (protocol) {
		case 0:
			path = "/ini/emoticons/msnoficial.txt";
			break;
		case 1:
			path = "/ini/emoticons/yahoo.txt";
			break;
		case 2:
			path = "/ini/emoticons/aol.txt";
			break;
		case 3:
			path = "/ini/emoticons/smiles.txt";
			break;
		case 4:
			path = "/ini/emoticons/smiles.txt";
			break;
		case 5:
			path = "/ini/emoticons/icq.txt";
			break;
		}
		int index = findIndex(protocol);
		if (index != -1 && names[index] == null) {
			try {
				InputStream is = this.getClass().getResourceAsStream(path);
				loadTable(protocol, new InputStreamReader(is));
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return findIndex(protocol);
	}

	/**
	 * Each line is a numeric code, a name, then space-separated tags ("0 smile :) :-)"). The name
	 * is skipped; the first tag of a line becomes the label shown for that code, and every
	 * non-empty tag maps to the code.
	 */
	private void loadTable(byte protocol, InputStreamReader isr)
			throws IOException {
		Hashtable cmap = new Hashtable();
		Vector tags = new Vector();
		Vector icon_labels = new Vector();
		Vector icon_codes = new Vector();
		String line;
		while ((line = readLine(isr)) != null) {
			StringBuffer temp = new StringBuffer();
			// The first token is the numeric code; a token that is not a number makes
			// Integer.valueOf throw, and ensureLoaded catches it.
			int index = nextToken(temp, line, new Integer(0), " ");
			Integer code = Integer.valueOf(temp.toString());
			// The second token, the name, is read here and then overwritten by the first tag.
			index = nextToken(temp, line, new Integer(index), " ");
			boolean first = false;
			// The tag read on the call that returns -1 is still handled before the loop ends.
			// Example: "0 smile :) :-)" gives the tags ":)" and ":-)", both mapped to 0.
			while (index != -1) {
				index = nextToken(temp, line, new Integer(index), " ");
				// Each token begins at the space before it, so trim removes that space.
				String tag = temp.toString().trim();
				// The first tag is recorded even when empty, so labels and codes gain exactly one
				// entry per line.
				if (!first) {
					icon_labels.addElement(tag);
					icon_codes.addElement(code);
					first = true;
				}

				if (tag.length() > 0) {
					tags.addElement(tag);
					cmap.put(tag, code);
				}
			}
		}

		names[findIndex(protocol)] = new String[tags.size()];
		tags.copyInto(names[findIndex(protocol)]);
		labels[findIndex(protocol)] = new String[icon_labels.size()];
		icon_labels.copyInto(labels[findIndex(protocol)]);
		codes[findIndex(protocol)] = new Integer[icon_codes.size()];
		icon_codes.copyInto(codes[findIndex(protocol)]);
		lookup[findIndex(protocol)] = cmap;
	}

	/**
	 * Collects characters up to a CR or LF. A separator that arrives with an empty buffer is
	 * skipped, so blank lines never come back. Returns null only at the end of the stream with
	 * nothing collected.
	 */
	private static String readLine(InputStreamReader isr) throws IOException {
		int rd;
		StringBuffer s_buffer = new StringBuffer("");
		while ((rd = isr.read()) != -1) {
			if ((char) rd != '\r' && (char) rd != '\n') {
				s_buffer.append((char) rd);
				continue;
			}
			if (s_buffer.length() > 0) {
				return s_buffer.toString();
			}
		}
		if (s_buffer.length() > 0) {
			return s_buffer.toString();
		}
		return null;
	}

	/**
	 * Copies line from index up to the next delim into temp and returns that delim's position, or
	 * -1 for the last token. A '*' right after index takes the rest of the line as one token.
	 * Reading index + 1 requires index to be below the last position.
	 */
	private static int nextToken(StringBuffer temp, String line, Integer index,
			String delim) {
		int nextIndex;
		if (line.charAt(index.intValue() + 1) == '*') {
			nextIndex = -1;
		} else {
			nextIndex = line.indexOf(delim, index.intValue() + 1);
		}
		temp.delete(0, temp.length());
		if (nextIndex != -1) {
			temp.append(line.substring(index.intValue(), nextIndex));
		} else {
			temp.append(line.substring(index.intValue(), line.length()));
		}
		return nextIndex;
	}

	/**
	 * One label per table line, so this counts the file's lines.
	 */
	public final int countItems(byte protocol) {
		return labels[ensureLoaded(protocol)].length;
	}

	/**
	 * The label of the idx-th line, in file order.
	 */
	public final String getItem(byte protocol, int idx) {
		return labels[ensureLoaded(protocol)][idx];
	}
}
