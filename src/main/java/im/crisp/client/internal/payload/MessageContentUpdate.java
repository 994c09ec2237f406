/*
 * Builds the outbound event carrying a visitor's answer to a picker or field message: the
 * fingerprint picks the message and the content is the new value, both written by Gson.
 */
package im.crisp.client.internal.payload;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.OutboundEvent;
import im.crisp.client.internal.content.MessageContent;

/**
 * New content of a picker or field message, answered by the visitor.
 */
public final class MessageContentUpdate extends OutboundEvent {

    public static final String EVENT_NAME = "message:content:update";

    /**
     * A primitive, so Gson always writes it, and a fingerprint of 0 is sent as 0.
     */
    @SerializedName("fingerprint")
    private final long fingerprint;

    @SerializedName("content")
    private final MessageContent content;

    public MessageContentUpdate(long fingerprint, MessageContent content) {
        this.eventName = EVENT_NAME;
        this.fingerprint = fingerprint;
        this.content = content;
    }
}
