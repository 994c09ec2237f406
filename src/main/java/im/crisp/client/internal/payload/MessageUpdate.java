/*
 * Wraps one chat message, added on this device, in an outbound event that Gson writes whole under
 * "message"; the private constructor is reached only through of().
 */
package im.crisp.client.internal.payload;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.event.OutboundEvent;

/**
 * A message added on this device, handed to the server to keep.
 */
public final class MessageUpdate extends OutboundEvent {

    public static final String EVENT_NAME = "message:update";

    /**
     * Holds the message object as given; Gson reads its fields when the event is written.
     */
    @SerializedName("message")
    private final ChatMessage message;

    private MessageUpdate(ChatMessage message) {
        this.eventName = EVENT_NAME;
        this.message = message;
    }

    public static MessageUpdate of(ChatMessage message) {
        return new MessageUpdate(message);
    }
}
