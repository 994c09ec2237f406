/*
 * Outbound typing event with an action and an excerpt of the text, written by Gson with the
 * actions as start and stop.
 */
package im.crisp.client.internal.payload;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.OutboundEvent;

/**
 * The visitor starts or stops typing, with what is typed so far.
 */
public final class ComposeMessage extends OutboundEvent {

    public static final String EVENT_NAME = "message:compose:send";

    public enum ComposeAction {
        @SerializedName("start")
        START,
        @SerializedName("stop")
        STOP
    }

    @SerializedName("type")
    private final ComposeAction type;

    @SerializedName("excerpt")
    private final String excerpt;

    /**
     * The arguments come excerpt first and action second, the reverse of the field order.
     */
    public ComposeMessage(String excerpt, ComposeAction type) {
        this.eventName = EVENT_NAME;
        this.excerpt = excerpt;
        this.type = type;
    }
}
