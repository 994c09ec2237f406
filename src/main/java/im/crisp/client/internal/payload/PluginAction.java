/*
 * Builds the outbound event for a website plugin action, written by Gson as the single "action"
 * string under the event name.
 */
package im.crisp.client.internal.payload;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.OutboundEvent;

/**
 * An action of a website plugin.
 */
public final class PluginAction extends OutboundEvent {

    public static final String EVENT_NAME = "plugin:action";

    @SerializedName("action")
    private final String action;

    public PluginAction(String action) {
        this.eventName = EVENT_NAME;
        this.action = action;
    }
}
