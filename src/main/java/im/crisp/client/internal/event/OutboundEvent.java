package im.crisp.client.internal.event;

/**
 * A payload sent to the socket under its event name.
 */
public abstract class OutboundEvent {

    /**
     * Transient: the event name is used for routing and never goes into the payload.
     */
    protected transient String eventName;

    public String getName() {
        return eventName;
    }
}
