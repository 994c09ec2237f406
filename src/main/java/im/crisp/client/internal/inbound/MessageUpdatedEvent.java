/*
 * Carries new content for the message with a given fingerprint. Both fields are final and set only
 * through the constructor, either from plain values or copied from a ChatMessage.
 */
package im.crisp.client.internal.inbound;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.event.InboundEvent;

/**
 * Inbound MESSAGE_UPDATED event: new content for a known message (read by MessageUpdatedAdapter).
 */
public final class MessageUpdatedEvent extends InboundEvent {

    public static final String EVENT_NAME = "message:updated";

    @SerializedName("fingerprint")
    private final long fingerprint;

    @SerializedName("content")
    private final MessageContent content;

    public MessageUpdatedEvent(long fingerprint, MessageContent content) {
        this.eventName = EVENT_NAME;
        this.fingerprint = fingerprint;
        this.content = content;
    }

    /**
     * Copies the fingerprint and content of the message, giving an update event for that message;
     * message must not be null.
     */
    public static MessageUpdatedEvent of(ChatMessage message) {
        return new MessageUpdatedEvent(message.getFingerprint(), message.getContent());
    }

    public long getFingerprint() {
        return fingerprint;
    }

    public MessageContent getContent() {
        return content;
    }
}
