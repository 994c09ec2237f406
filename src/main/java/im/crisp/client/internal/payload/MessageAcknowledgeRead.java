/*
 * Builds the outbound event that tells the server which messages the visitor has read, naming them
 * by fingerprint; Gson writes the list under "fingerprints" and the constructor sets the event
 * name.
 */
package im.crisp.client.internal.payload;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.OutboundEvent;

import java.util.List;

/**
 * The visitor read these messages.
 */
public final class MessageAcknowledgeRead extends OutboundEvent {

    public static final String EVENT_NAME = "message:acknowledge:read:received";

    @SerializedName("fingerprints")
    private final List<Long> fingerprints;

    public MessageAcknowledgeRead(List<Long> fingerprints) {
        this.eventName = EVENT_NAME;
        this.fingerprints = fingerprints;
    }
}
