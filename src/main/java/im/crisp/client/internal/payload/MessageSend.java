/*
 * Flattens a chat message into the outbound send event by copying its type, content, fingerprint,
 * author, origin and timestamp, and adds the session id. Instances come only from of(). The two
 * getters expose the type and content to other code, which can use them to choose how the message
 * is written.
 */
package im.crisp.client.internal.payload;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.event.OutboundEvent;

import java.util.Date;

/**
 * A message of the visitor to deliver. A text is sent as a plain string (OutboundMessageAdapter).
 */
public final class MessageSend extends OutboundEvent {

    public static final String EVENT_NAME = "message:send";

    @SerializedName("type")
    private final ChatMessage.MessageType type;

    @SerializedName("content")
    private final MessageContent content;

    @SerializedName("fingerprint")
    private final long fingerprint;

    @SerializedName("from")
    private final ChatMessage.MessageAuthor from;

    @SerializedName("origin")
    private final ChatMessage.MessageOrigin origin;

    @SerializedName("timestamp")
    private final Date timestamp;

    /**
     * Comes from the caller, not from the message, so the same message can be sent under any
     * session.
     */
    @SerializedName("session_id")
    private final String sessionId;

    /**
     * Reads each field of the message once, here; a field reassigned on the message later does not
     * change this event. A null message fails with NullPointerException on the first getter.
     */
    private MessageSend(ChatMessage message, String sessionId) {
        this.eventName = EVENT_NAME;
        this.type = message.getType();
        this.content = message.getContent();
        this.fingerprint = message.getFingerprint();
        this.from = message.getFrom();
        this.origin = message.getOrigin();
        this.timestamp = message.getTimestamp();
        this.sessionId = sessionId;
    }

    public static MessageSend of(ChatMessage message, String sessionId) {
        return new MessageSend(message, sessionId);
    }

    public ChatMessage.MessageType getType() {
        return type;
    }

    public MessageContent getContent() {
        return content;
    }
}
