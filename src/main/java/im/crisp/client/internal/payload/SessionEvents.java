/*
 * Builds the outbound event that pushes a list of custom session events, written by Gson under
 * "events"; the constructor sets the event name.
 */
package im.crisp.client.internal.payload;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.OutboundEvent;
import im.crisp.client.external.data.SessionEvent;

import java.util.List;

/**
 * Custom events pushed on the session.
 */
public final class SessionEvents extends OutboundEvent {

    public static final String EVENT_NAME = "session:set_events";

    /**
     * Holds the caller's list as given, so the list is read when Gson writes the event.
     */
    @SerializedName("events")
    private final List<SessionEvent> events;

    public SessionEvents(List<SessionEvent> events) {
        this.eventName = EVENT_NAME;
        this.events = events;
    }
}
