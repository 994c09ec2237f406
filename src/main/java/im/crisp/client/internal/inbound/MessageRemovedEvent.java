/*
 * Names the message to remove by its fingerprint, read from JSON by Gson.
 */
package im.crisp.client.internal.inbound;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.InboundEvent;

/**
 * Inbound MESSAGE_REMOVED event.
 */
public final class MessageRemovedEvent extends InboundEvent {

    public static final String EVENT_NAME = "message:removed";

    @SerializedName("fingerprint")
    private long fingerprint;

    public MessageRemovedEvent() {
        this.eventName = EVENT_NAME;
    }

    /**
     * Zero when the payload has no fingerprint, since the primitive keeps its default.
     */
    public long getFingerprint() {
        return fingerprint;
    }
}
