package im.crisp.client.internal.event;

/**
 * A purge of the session asked for locally, handled like the server's request.
 */
public final class SessionPurgeEvent extends InboundEvent {

    public static final String EVENT_NAME = "session:request:purge";

    public SessionPurgeEvent() {
        // Uses the server's event name, so both go through the same handling.
        this.eventName = EVENT_NAME;
    }
}
