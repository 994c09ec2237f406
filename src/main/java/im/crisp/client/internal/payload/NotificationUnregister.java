/*
 * Builds the outbound event that drops one plugin notification, named by its numeric id and its
 * plugin; the constructor sets the event name and both fields.
 */
package im.crisp.client.internal.payload;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.OutboundEvent;

/**
 * Drops a notification of a plugin.
 */
public final class NotificationUnregister extends OutboundEvent {

    public static final String EVENT_NAME = "push:unregister";

    /**
     * Written under "id"; as a primitive int it is always present in the output.
     */
    @SerializedName("id")
    private final int notificationId;

    @SerializedName("plugin")
    private final String plugin;

    public NotificationUnregister(int notificationId, String plugin) {
        this.eventName = EVENT_NAME;
        this.notificationId = notificationId;
        this.plugin = plugin;
    }
}
