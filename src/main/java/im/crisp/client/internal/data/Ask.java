package im.crisp.client.internal.data;

/**
 * A question the chat box asks the visitor on its own, such as how to reach them back.
 */
public final class Ask {

    /**
     * Where the answer stands.
     */
    public enum Status {
        PENDING,
        SENDING,
        SENT,
        FAILED
    }
}
