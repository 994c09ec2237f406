/*
 * Builds the outbound event that sets the visitor's email together with a signature; the
 * constructor sets the event name and both fields.
 */
package im.crisp.client.internal.payload;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.OutboundEvent;

/**
 * The visitor's email, with its optional signature.
 */
public final class SetEmail extends OutboundEvent {

    public static final String EVENT_NAME = "session:set_email";

    @SerializedName("email")
    private final String email;

    /**
     * Optional; with Gson's default settings a null signature is left out of the output instead of
     * being written as null.
     */
    @SerializedName("signature")
    private final String signature;

    public SetEmail(String email, String signature) {
        this.eventName = EVENT_NAME;
        this.email = email;
        this.signature = signature;
    }
}
