package im.crisp.client.internal.bus;

/**
 * The socket could not be had on behalf of the source; the code tells the case.
 */
final class ConnectionError extends Exception {

    ConnectionError(int code, Object source) {
        // source must not be null, because its class name goes into the message.
        super("Connection error " + code + " for " + source.getClass().getSimpleName());
    }
}
