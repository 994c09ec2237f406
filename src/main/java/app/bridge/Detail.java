/*
 * Immutable value holding a device tier decision: the chosen Tier, total memory in MB, a low-RAM
 * flag, an SDK level and a reason string, compared and hashed by all five fields.
 */
package app.bridge;

public final class Detail {
    public final Tier tier;
    public final long totalMb;
    public final boolean lowRam;
    public final int sdk;
    /** 判定理由 */
    public final String reason;

    public Detail(Tier tier, long totalMb, boolean lowRam, int sdk, String reason) {
        this.tier = tier;
        this.totalMb = totalMb;
        this.lowRam = lowRam;
        this.sdk = sdk;
        this.reason = reason;
    }

    /**
     * Equality compares every field, and reason must be non-null because both equals and hashCode
     * call methods on it.
     */
    @Override public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Detail)) {
            return false;
        }
        Detail other = (Detail) o;
        return tier == other.tier && totalMb == other.totalMb && lowRam == other.lowRam
                && sdk == other.sdk && reason.equals(other.reason);
    }

    @Override public int hashCode() {
        // Each field is folded into a running hash with a multiplier of 31, in declaration order,
        // so Details that are equal under equals also hash equally.
        int result = tier.hashCode() * 31;
        result = (Long.hashCode(totalMb) + result) * 31;
        result = (Boolean.hashCode(lowRam) + result) * 31;
        result = (Integer.hashCode(sdk) + result) * 31;
        return reason.hashCode() + result;
    }

    @Override public String toString() {
        return "Detail(tier=" + tier + ", totalMb=" + totalMb + ", lowRam=" + lowRam
                + ", sdk=" + sdk + ", reason=" + reason + ")";
    }
}
