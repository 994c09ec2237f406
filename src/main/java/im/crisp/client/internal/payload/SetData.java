/*
 * Builds the outbound event that sends session data; the JsonObject is written as it stands under
 * "data", so its keys and nesting reach the server unchanged.
 */
package im.crisp.client.internal.payload;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.OutboundEvent;
import com.google.gson.JsonObject;

/**
 * Data merged into the session's data.
 */
public final class SetData extends OutboundEvent {

    public static final String EVENT_NAME = "session:set_data";

    @SerializedName("data")
    private final JsonObject data;

    public SetData(JsonObject data) {
        this.eventName = EVENT_NAME;
        this.data = data;
    }
}
