package unnamed;

/**
 * A reply holding "errorMessage"; the message is the server's text.
 */
public final class ServerException extends CodedException {
	/**
	 * The notice shows this message followed by " (#code) ", as ErrorHandlingTest checks.
	 */
	public ServerException(String message, int code) {
		super(message, code);
	}
}
