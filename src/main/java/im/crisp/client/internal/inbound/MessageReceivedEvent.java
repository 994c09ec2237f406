/*
 * Wraps an existing ChatMessage as a message:received event; the constructor is private, so of()
 * is the only way to create one.
 */
package im.crisp.client.internal.inbound;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.event.InboundEvent;

/**
 * Inbound MESSAGE_RECEIVED event: a message for the visitor.
 */
public final class MessageReceivedEvent extends InboundEvent {

    public static final String EVENT_NAME = "message:received";

    private final ChatMessage message;

    private MessageReceivedEvent(ChatMessage message) {
        this.eventName = EVENT_NAME;
        this.message = message;
    }

    public static MessageReceivedEvent of(ChatMessage message) {
        return new MessageReceivedEvent(message);
    }

    public ChatMessage getMessage() {
        return message;
    }
}
