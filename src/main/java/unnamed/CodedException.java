/*
 * Base exception carrying a message plus a fixed integer error code.
 */
package unnamed;

public abstract class CodedException extends java.lang.Exception {
	protected CodedException(String str, int code) {
		super(str);
		errorCode = code;
	}

	public final int errorCode;
}
