/*
 * Builds the outbound event that asks the server to end a session, named by its session id under
 * "session_id"; the constructor sets the event name.
 */
package im.crisp.client.internal.payload;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.OutboundEvent;

/**
 * Ends the session on the server.
 */
public final class SessionPurge extends OutboundEvent {

    public static final String EVENT_NAME = "session:purge";

    @SerializedName("session_id")
    private final String sessionId;

    public SessionPurge(String sessionId) {
        this.eventName = EVENT_NAME;
        this.sessionId = sessionId;
    }
}
