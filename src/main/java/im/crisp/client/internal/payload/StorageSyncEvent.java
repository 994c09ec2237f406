/*
 * Mirrors the client's session status or messages to the server's storage in one outbound event.
 * Exactly one of the two fields is set: fromState fills the state, while fromMessage and
 * fromMessages fill the messages. The private constructor leaves the other field null.
 */
package im.crisp.client.internal.payload;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.SessionStatus;
import im.crisp.client.internal.event.OutboundEvent;

import java.util.Collections;
import java.util.List;

/**
 * Mirrors the client's own state of the session to the server's storage of it: either the session
 * status or some messages.
 */
public final class StorageSyncEvent extends OutboundEvent {

    public static final String EVENT_NAME = "storage:sync:update";

    @SerializedName("state")
    private final SessionStatus state;

    @SerializedName("messages")
    private final List<ChatMessage> messages;

    /**
     * Only the factories below call this, each passing null for the field it does not carry.
     */
    private StorageSyncEvent(SessionStatus state, List<ChatMessage> messages) {
        this.eventName = EVENT_NAME;
        this.state = state;
        this.messages = messages;
    }

    /**
     * With Gson's default settings the null messages field is left out, so only "state" is sent.
     */
    public static StorageSyncEvent fromState(SessionStatus state) {
        return new StorageSyncEvent(state, null);
    }

    /**
     * Wraps the single message in a one-element immutable list and goes through fromMessages, so
     * both paths build the same shape.
     */
    public static StorageSyncEvent fromMessage(ChatMessage message) {
        return fromMessages(Collections.singletonList(message));
    }

    public static StorageSyncEvent fromMessages(List<ChatMessage> messages) {
        return new StorageSyncEvent(null, messages);
    }
}
