package im.crisp.client.internal.errors;

/**
 * Wraps an error met by the SDK for its listeners.
 */
public final class CrispException extends Exception {

    /**
     * Keeps either the original error as the cause, or only a message.
     */
    public CrispException(Throwable cause) {
        super(cause);
    }

    public CrispException(String message) {
        super(message);
    }
}
