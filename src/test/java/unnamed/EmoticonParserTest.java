package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Chat text is cut into plain runs and emoticon codes from /ini/emoticons/msnoficial.txt. */
public class EmoticonParserTest {

	/**
	 * Text runs in brackets, emoticons as their code in angle brackets.
	 */
	private static String describe(Vector parts) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < parts.size(); i++) {
			LabelCount part = (LabelCount) parts.elementAt(i);
			b.append(part.getName() != null ? "[" + part.getName() + "]" : "<" + part.getCount() + ">");
		}
		return b.toString();
	}

	@Test
	public void chatTextIsSplitIntoTextAndEmoticonCodes() {
		EmoticonParser parser = EmoticonParser.getInstance();
		// ":)" is code 0 and ";-)" code 2; an emoticon at the end leaves no empty text run after
		// it.
		assertEquals("[hi ]<0>[ there]<2>", describe(parser.parse((byte) 0, "hi :) there;-)")));
		// ":D" and ":-D" share code 1, and adjacent emoticons need no text between them.
		assertEquals("<1><1>", describe(parser.parse((byte) 0, ":D:-D")));
		assertEquals("[no emoticon]", describe(parser.parse((byte) 0, "no emoticon")));
		assertEquals(":)", parser.getItem((byte) 0, 0));
		// another network has no table: the whole line stays text
		assertEquals("[hi :)]", describe(parser.parse((byte) 1, "hi :)")));
	}
}
