package im.crisp.client.internal.errors;

/**
 * An error reported by the Crisp API, or met while preparing a call to it. The message is the
 * API's error code, for example "email:invalid_format".
 */
public final class ApiException extends Exception {

    /**
     * Callers can match the message against the API's error codes.
     */
    public ApiException(String message) {
        super(message);
    }

    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
