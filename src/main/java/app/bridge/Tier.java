/*
 * Device performance tiers, with a shared lock object and a volatile cache of the current Detail.
 */
package app.bridge;

public enum Tier {
    low,
    mid,
    high;

    public static final Object lock = new Object();

    /** 缓存确定好的档/详情。 */
    public static volatile Detail current;
}
