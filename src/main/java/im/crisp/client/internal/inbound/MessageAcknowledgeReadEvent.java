/*
 * Lists the fingerprints of the messages an operator has read, read from JSON by Gson.
 */
package im.crisp.client.internal.inbound;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.InboundEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Inbound MESSAGE_ACKNOWLEDGE_READ_SEND event: the operator read these messages.
 */
public final class MessageAcknowledgeReadEvent extends InboundEvent {

    public static final String EVENT_NAME = "message:acknowledge:read:send";

    /**
     * Starts as an empty list, so a payload with no fingerprints field gives an empty list rather
     * than null.
     */
    @SerializedName("fingerprints")
    private List<Long> fingerprints = new ArrayList<>();

    public MessageAcknowledgeReadEvent() {
        this.eventName = EVENT_NAME;
    }

    public List<Long> getFingerprints() {
        return fingerprints;
    }
}
