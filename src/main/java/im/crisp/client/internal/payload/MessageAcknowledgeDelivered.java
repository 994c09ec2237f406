/*
 * Acknowledges one message as delivered by sending its fingerprint inside a one-element list under
 * the fingerprints key.
 */
package im.crisp.client.internal.payload;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.event.OutboundEvent;

import java.util.Collections;
import java.util.List;

/**
 * The visitor's device got this message (delivered).
 */
public final class MessageAcknowledgeDelivered extends OutboundEvent {

    public static final String EVENT_NAME = "message:acknowledge:delivered";

    @SerializedName("fingerprints")
    private final List<Long> fingerprints;

    public MessageAcknowledgeDelivered(ChatMessage message) {
        this.eventName = EVENT_NAME;
        // singletonList cannot be changed, so the payload always holds exactly this one
        // fingerprint.
        this.fingerprints = Collections.singletonList(message.getFingerprint());
    }
}
