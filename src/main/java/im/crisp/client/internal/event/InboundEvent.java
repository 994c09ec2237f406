package im.crisp.client.internal.event;

/**
 * An event received from the socket. Subclasses set eventName to their socket event name.
 */
public abstract class InboundEvent {

    /**
     * Transient, so it is neither read from nor written to JSON.
     */
    protected transient String eventName;

    protected String requestId;

    public String getName() {
        return eventName;
    }
}
