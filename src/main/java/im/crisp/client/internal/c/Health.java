package im.crisp.client.internal.c;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A model data representation of the server health.
 */
public final class Health {

    /**
     * The wire values "healthy" and "dead" map to the enum constants; any other value cannot map
     * to either.
     */
    @SerializedName("health")
    private HealthStatus health;

    /**
     * Time at which the current health status began.
     */
    @SerializedName("since")
    private Date since;

    /**
     * Server health status.
     */
    public enum HealthStatus {

        /**
         * Server is healthy.
         */
        @SerializedName("healthy")
        HEALTHY,

        /**
         * Server is dead.
         */
        @SerializedName("dead")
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
