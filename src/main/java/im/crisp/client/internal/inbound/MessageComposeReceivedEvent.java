/*
 * Carries an operator's typing state: start or stop, whether it is hidden, and how long a start
 * lasts. Gson fills the fields after the no-argument constructor, so a missing duration keeps its
 * default.
 */
package im.crisp.client.internal.inbound;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.InboundEvent;

/**
 * Inbound MESSAGE_COMPOSE_RECEIVED event: an operator starts or stops typing.
 */
public final class MessageComposeReceivedEvent extends InboundEvent {

    public static final String EVENT_NAME = "message:compose:received";

    /**
     * How long a start shows the typing indicator when the event gives no duration.
     */
    private static final long DEFAULT_DURATION = 10_000;

    /**
     * Gson maps the wire values start and stop onto these constants; any other value leaves type
     * null.
     */
    public enum Type {
        @SerializedName("start")
        START,
        @SerializedName("stop")
        STOP
    }

    @SerializedName("type")
    private Type type;

    @SerializedName("hidden")
    private boolean hidden;

    @SerializedName("duration")
    private long duration = DEFAULT_DURATION;

    public MessageComposeReceivedEvent() {
        this.eventName = EVENT_NAME;
    }

    /**
     * Builds a stop event in code; hidden stays false and duration keeps its default.
     */
    public static MessageComposeReceivedEvent stop() {
        MessageComposeReceivedEvent event = new MessageComposeReceivedEvent();
        event.type = Type.STOP;
        return event;
    }

    public Type getType() {
        return type;
    }

    public boolean isHidden() {
        return hidden;
    }

    public long getDuration() {
        return duration;
    }
}
