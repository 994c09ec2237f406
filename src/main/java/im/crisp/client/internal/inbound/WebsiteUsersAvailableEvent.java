/*
 * Reports whether an operator is online as one boolean, read from JSON by Gson.
 */
package im.crisp.client.internal.inbound;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.InboundEvent;

/**
 * Inbound WEBSITE_USERS_AVAILABLE event: whether an operator is online.
 */
public final class WebsiteUsersAvailableEvent extends InboundEvent {

    public static final String EVENT_NAME = "website:users:available";

    @SerializedName("available")
    private boolean available;

    public WebsiteUsersAvailableEvent() {
        this.eventName = EVENT_NAME;
    }

    /**
     * False when the payload has no available field, the default of the primitive.
     */
    public boolean isAvailable() {
        return available;
    }
}
