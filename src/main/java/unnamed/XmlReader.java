package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Walks a flat reply document: each element under the root is one name/value pair.
 */
public final class XmlReader {

	private final XmlPullParser parser = new KXmlParser();
	private InputStream input;
	private String encoding;
	private String name;
	private String value;

	public void open(InputStream input, String encoding) {
		this.input = input;
		this.encoding = encoding;
	}

	public void parse() throws IOException {
		try {
			// Under XmlPullParser rules, a null encoding lets the parser detect it.
			parser.setInput(input, encoding);
		} catch (XmlPullParserException e) {
			// A bad input setup surfaces as IOException, not as ParseException.
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Returns XmlPullParser.START_TAG (2) for the next pair, with its name and text ready, or
	 * END_DOCUMENT (1) at the end. An element holding other elements is a ParseException.
	 */
	public int nextEvent() throws IOException, ParseException {
		try {
			int event = parser.next();
			// Text, end tags and other events are skipped.
			while (event != XmlPullParser.END_DOCUMENT) {
				// Depth 1 is the root element, so only its children count as pairs.
				if (event == XmlPullParser.START_TAG && parser.getDepth() > 1) {
					name = parser.getName();
					// nextText throws if the element holds a child tag, which becomes a
					// ParseException with code 3.
					value = parser.nextText();
					return event;
				}
				event = parser.next();
			}
			return event;
		} catch (XmlPullParserException e) {
			throw new ParseException(e.getMessage(), 3);
		}
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void close() {
		try {
			input.close();
		} catch (IOException e) {
		}
	}
}
