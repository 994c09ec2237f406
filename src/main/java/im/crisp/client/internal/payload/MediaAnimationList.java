package im.crisp.client.internal.payload;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.OutboundEvent;

/**
 * Asks for the animations (GIFs) of the media panel; the answer is a media:animation:listed event.
 */
public final class MediaAnimationList extends OutboundEvent {

    public static final String EVENT_NAME = "media:animation:list";

    @SerializedName("query")
    private final String query;

    /**
     * The query is sent as given. Each result comes back as a URL.
     */
    public MediaAnimationList(String query) {
        this.eventName = EVENT_NAME;
        this.query = query;
    }
}
