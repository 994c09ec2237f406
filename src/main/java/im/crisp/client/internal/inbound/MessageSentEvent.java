/*
 * Wraps a visitor's ChatMessage, once the server has stored it, as a message:sent event; the
 * constructor is private, so of() always builds it with this name.
 */
package im.crisp.client.internal.inbound;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.event.InboundEvent;

/**
 * Inbound MESSAGE_SENT event: the server stored a message of the visitor.
 */
public final class MessageSentEvent extends InboundEvent {

    public static final String EVENT_NAME = "message:sent";

    private final ChatMessage message;

    private MessageSentEvent(ChatMessage message) {
        this.eventName = EVENT_NAME;
        this.message = message;
    }

    public static MessageSentEvent of(ChatMessage message) {
        return new MessageSentEvent(message);
    }

    public ChatMessage getMessage() {
        return message;
    }
}
