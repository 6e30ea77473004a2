/*
 * Coded exception that handleError reports with the bad_response message and its code.
 */
package unnamed;

public final class BadResponseException extends CodedException {
	public BadResponseException(String str, int code) {
		super(str, code);
	}
}
