package unnamed;

/**
 * A server reply that is not well-formed flat XML.
 */
public final class ParseException extends CodedException {
	/**
	 * XmlReader raises this with code 3 when the parser fails.
	 */
	public ParseException(String message, int code) {
		super(message, code);
	}
}
