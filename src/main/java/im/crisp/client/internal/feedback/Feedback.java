package im.crisp.client.internal.feedback;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.OutboundEvent;

/**
 * The user's rating of the conversation, from 1 to 5 stars with an optional comment: handed to the
 * chat's listeners and sent to the server.
 */
public final class Feedback extends OutboundEvent {

    public static final String EVENT_NAME = "session:feedback:rate";

    @SerializedName("stars")
    private final int stars;

    @SerializedName("comment")
    private final String comment;

    /**
     * Only stars and comment are serialized, since eventName is transient. The star range is not
     * checked here.
     */
    public Feedback(int stars, String comment) {
        this.eventName = EVENT_NAME;
        this.stars = stars;
        this.comment = comment;
    }
}
