package im.crisp.client.internal.payload;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.event.OutboundEvent;

/**
 * An earlier message shown on this device only, handed to the server to keep.
 */
public final class MessageReceived extends OutboundEvent {

    public static final String EVENT_NAME = "message:received:local";

    @SerializedName("message")
    private final ChatMessage message;

    private MessageReceived(ChatMessage message) {
        this.eventName = EVENT_NAME;
        this.message = message;
    }

    /**
     * The only way to build one, as the constructor is private. The message is serialized whole
     * under "message".
     */
    public static MessageReceived of(ChatMessage message) {
        return new MessageReceived(message);
    }
}
