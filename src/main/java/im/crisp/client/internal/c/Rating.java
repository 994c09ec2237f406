package im.crisp.client.internal.c;

import com.google.gson.annotations.SerializedName;

/**
 * A data representation of the rating payload.
 */
public final class Rating {

    /**
     * Serialized fields. The constructor sets both, and nothing in this class reads them back.
     */
    @SerializedName("stars")
    private int stars;

    @SerializedName("comment")
    private String comment;

    /**
     * Constructor for the rating payload.
     *
     * @param stars Rating as an integer.
     * @param comment User's comment as a string.
     */
    public Rating(final int stars, final String comment) {
        this.stars = stars;
        this.comment = comment;
    }
}
