/*
 * Checks that what the program's sources ask for by literal name can really be loaded. setUp reads
 * every .java file under src/main/java into one string, initialises MidpContext and loads the
 * message and error tables. Each test then scans that string with a regular expression and looks
 * every match up through ImageCache or Messages, so setUp must run before any of them.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every resource the code asks for loads through the code's own loaders. */
public class ResourcesTest {
	private static String code = "";

	@BeforeClass
	public static void setUp() throws Exception {
		MidpContext.init();
		List files = new ArrayList();
		collect(new File("src/main/java"), files);
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < files.size(); i++) {
			all.append(new String(Files.readAllBytes(((File) files.get(i)).toPath()), StandardCharsets.UTF_8));
		}
		code = all.toString();
		Messages.loadMessages();
		Messages.loadErrors();
	}

	/**
	 * Expects dir to be an existing directory, since listFiles returns null for anything else.
	 */
	private static void collect(File dir, List out) {
		File[] list = dir.listFiles();
		for (int i = 0; i < list.length; i++) {
			if (list[i].isDirectory()) {
				collect(list[i], out);
			} else if (list[i].getName().endsWith(".java")) {
				out.add(list[i]);
			}
		}
	}

	@Test
	public void everyImageTheCodeNamesLoads() {
		ImageCache.loadAll();
		// Matches a quoted absolute path of word characters and slashes ending in .png, such as
		// "/img/a.png"; a path built by concatenation is not seen.
		Matcher m = Pattern.compile("\"(/[\\w/]+\\.png)\"").matcher(code);
		int count = 0;
		while (m.find()) {
			assertNotNull(m.group(1), ImageCache.loadImage(m.group(1)));
			count++;
		}
		// Guards against the pattern silently matching nothing.
		assertTrue(count > 50);
		// Protocol icons are fetched by number 0 to 5, not by a literal path, so they are checked
		// here separately.
		for (byte p = 0; p <= 5; p++) {
			assertNotNull(ImageCache.protocolIcon(p));
		}
	}

	@Test
	public void everyMessageKeyHasItsOwnText() {
		String fallback = Messages.getMessageText("UnknownError");
		assertNotNull(fallback);
		Matcher m = Pattern.compile("Messages\\.(\\w+)\\(\\s*\"([^\"]+)\"").matcher(code);
		int count = 0;
		while (m.find()) {
			String key = m.group(2);
			// Group 1 is the Messages method and group 2 the literal key; methods ending in Error
			// read the error table, the others the message table, and a result equal to the
			// UnknownError text counts as a missing key.
			String text = m.group(1).endsWith("Error") ? Messages.getError(key) : Messages.getMessageText(key);
			assertNotEquals(key, fallback, text);
			count++;
		}
		assertTrue(count > 200);
		assertEquals("New message from bob", Messages.formatMessage("NewMessageFrom", new String[] { "bob" }));
	}

	@Test
	public void emoticonTableParses() {
		// "hi :) (L)" must split into four parts, with the two emoticon parts carrying 0 and 12 as
		// their count.
		Vector parts = EmoticonParser.getInstance().parse((byte) 0, "hi :) (L)");
		assertEquals(4, parts.size());
		assertEquals("hi ", ((LabelCount) parts.elementAt(0)).getName());
		assertEquals(0, ((LabelCount) parts.elementAt(1)).getCount());
		assertEquals(12, ((LabelCount) parts.elementAt(3)).getCount());
	}
}
