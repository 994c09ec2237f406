package im.crisp.client.internal.c;

/**
 * A data representation of the rating stats.
 */
public final class Stats {

    @h9.b_2("count")
    private int count;

    /**
     * The mean is held as a whole number, so any fractional part is not stored.
     */
    @h9.b_2("mean")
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
