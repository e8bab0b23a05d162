package unnamed;

import java.io.InputStream;

import org.kxml2.io.KXmlParser;

/**
 * Pull parser for the server's XML answers, a thin layer over kXML2. No checked exception leaves
 * it: a parse or read failure becomes a RuntimeException. Asking for the next event after the end
 * of the document throws too, so a loop waiting for an end tag in a cut-off answer stops.
 */
public final class XmlParser {

	/**
	 * One kXML2 parser for the object's lifetime; each parse call gives it a new input.
	 */
	private final KXmlParser parser = new KXmlParser();

	public final void parse(InputStream in, String encoding) {
		try {
			parser.setInput(in, encoding);
		} catch (Exception e) {
			// Only the exception's text is kept, not its cause or stack trace.
			throw new RuntimeException(e.toString());
		}
	}

	public final int next() {
		try {
			if (parser.getEventType() == KXmlParser.END_DOCUMENT) {
				throw new RuntimeException("read past the end of the answer");
			}
			return parser.next();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	public final int getEventType() {
		try {
			return parser.getEventType();
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	public final String getName() {
		return parser.getName();
	}

	public final String getAttribute(String namespace, String name) {
		return parser.getAttributeValue(namespace, name);
	}

	public final int getAttributeCount() {
		return parser.getAttributeCount();
	}

	public final String getValue(int index) {
		return parser.getAttributeValue(index);
	}
}
