/*
 * A checked exception that carries only a message and no cause.
 */
package im.crisp.client.internal.exceptions;

public final class EmptyResponseException extends Exception {

    public EmptyResponseException(String message) {
        super(message);
    }
}
