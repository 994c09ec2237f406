package im.crisp.client.internal.messages;

/**
 * Delivery state of a message.
 */
public enum MessageState {
    SENDING,
    SENT,
    FAILED,
    READ
}
