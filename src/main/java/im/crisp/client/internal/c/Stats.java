package im.crisp.client.internal.c;

import com.google.gson.annotations.SerializedName;

/**
 * A data representation of the rating stats.
 */
public final class Stats {

    @SerializedName("count")
    private int count;

    /**
     * The mean is held as a whole number, so any fractional part is not stored.
     */
    @SerializedName("mean")
    private long mean;

    /**
     * Accessor for the mean rating.
     *
     * @return Mean value in the rating statistics.
     */
    public final long getMean() {
        return this.mean;
    }
}
