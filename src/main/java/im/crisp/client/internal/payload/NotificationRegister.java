/*
 * Builds the outbound event that registers this device's push token, written by Gson under "token"
 * with the event name set by the constructor.
 */
package im.crisp.client.internal.payload;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.OutboundEvent;

/**
 * Registers the push token of the device.
 */
public final class NotificationRegister extends OutboundEvent {

    public static final String EVENT_NAME = "push:register";

    @SerializedName("token")
    private final String token;

    public NotificationRegister(String token) {
        this.eventName = EVENT_NAME;
        this.token = token;
    }
}
