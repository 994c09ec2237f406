/*
 * A checked exception built from a message alone, with no cause.
 */
package im.crisp.client.internal.exceptions;

public final class SocketDisabledException extends Exception {

    public SocketDisabledException(String message) {
        super(message);
    }
}
