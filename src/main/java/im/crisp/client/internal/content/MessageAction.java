package im.crisp.client.internal.content;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;

/**
 * An answer the user gives through the chat's controls, sent as a message of its own.
 */
public final class MessageAction {

    /**
     * Serialized as "type" and "content". Both are fixed when built and hold whatever was passed,
     * null included.
     */
    @SerializedName("type")
    private final ChatMessage.MessageType type;

    @SerializedName("content")
    private final MessageContent content;

    public MessageAction(ChatMessage.MessageType type, MessageContent content) {
        this.type = type;
        this.content = content;
    }

    public ChatMessage.MessageType getType() {
        return type;
    }

    public MessageContent getContent() {
        return content;
    }
}
