/*
 * Holds the addresses of animations from the server, read by Gson into a list of URL values, one
 * per animation.
 */
package im.crisp.client.internal.inbound;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.InboundEvent;

import java.net.URL;
import java.util.List;

/**
 * Inbound MEDIA_ANIMATION_LISTED event: animations found for the GIF picker.
 */
public final class MediaAnimationListedEvent extends InboundEvent {

    public static final String EVENT_NAME = "media:animation:listed";

    @SerializedName("results")
    private List<URL> results;

    public MediaAnimationListedEvent() {
        this.eventName = EVENT_NAME;
    }

    /**
     * Null when the payload has no results field.
     */
    public List<URL> getResults() {
        return results;
    }
}
