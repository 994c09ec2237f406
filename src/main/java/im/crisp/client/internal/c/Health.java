package im.crisp.client.internal.c;

import java.util.Date;

/**
 * A model data representation of the server health.
 */
public final class Health {

    /**
     * The wire values "healthy" and "dead" map to the enum constants; any other value cannot map
     * to either.
     */
    @h9.b_2("health")
    private HealthStatus health;

    /**
     * Time at which the current health status began.
     */
    @h9.b_2("since")
    private Date since;

    /**
     * Server health status.
     */
    public enum HealthStatus {

        /**
         * Server is healthy.
         */
        @h9.b_2("healthy")
        HEALTHY,

        /**
         * Server is dead.
         */
        @h9.b_2("dead")
        DEAD;
    }

    /**
     * Current readily accessible status of the server health.
     *
     * @return The server health status as {@link HealthStatus}.
     */
    public HealthStatus getHealth() {
        return this.health;
    }

    /**
     * Returns information about when the current status was set.
     *
     * @return The date when the server health status was set.
     */
    public Date getSince() {
        return this.since;
    }
}
