package im.crisp.client.internal.exceptions;

/**
 * A failed REST call: the cause is what the HTTP client threw.
 */
public final class ThrowableException extends Exception {

    /**
     * With no message given, the message is the cause's toString.
     */
    public ThrowableException(Throwable cause) {
        super(cause);
    }
}
