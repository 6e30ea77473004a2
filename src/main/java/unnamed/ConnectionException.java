/*
 * Exception that passes its message and integer code to CodedException unchanged.
 */
package unnamed;

public final class ConnectionException extends CodedException {
    public ConnectionException(String message, int code) {
        super(message, code);
    }
}
