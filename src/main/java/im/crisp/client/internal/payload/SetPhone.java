/*
 * Builds the outbound event that sets the visitor's phone number, written by Gson under "phone" as
 * the given string; the constructor sets the event name.
 */
package im.crisp.client.internal.payload;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.OutboundEvent;

/**
 * The visitor's phone number.
 */
public final class SetPhone extends OutboundEvent {

    public static final String EVENT_NAME = "session:set_phone";

    @SerializedName("phone")
    private final String phone;

    public SetPhone(String phone) {
        this.eventName = EVENT_NAME;
        this.phone = phone;
    }
}
