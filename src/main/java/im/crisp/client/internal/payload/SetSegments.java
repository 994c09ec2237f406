/*
 * Builds the outbound event that sends session segments; the replace flag tells whether the list
 * adds to the session's segments or replaces them.
 */
package im.crisp.client.internal.payload;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.OutboundEvent;

import java.util.List;

/**
 * Segments added to the session, or replacing its segments.
 */
public final class SetSegments extends OutboundEvent {

    public static final String EVENT_NAME = "session:set_segments";

    @SerializedName("segments")
    private final List<String> segments;

    /**
     * A primitive, so it is always written: false means add, true means replace.
     */
    @SerializedName("replace")
    private final boolean replace;

    public SetSegments(List<String> segments, boolean replace) {
        this.eventName = EVENT_NAME;
        this.segments = segments;
        this.replace = replace;
    }
}
