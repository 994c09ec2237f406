package im.crisp.client.internal.bus;

/**
 * The socket could not be had on behalf of the source; the code tells the case.
 */
final class ConnectionError extends Exception {

    private final int code;

    ConnectionError(int code, Object source) {
        super("Connection error " + code + " for " + source.getClass().getSimpleName());
        this.code = code;
    }
}
