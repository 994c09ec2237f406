/*
 * Pairs a job title with a role, written by Gson as title and role; either may be null.
 */
package im.crisp.client.external.data;

import com.google.gson.annotations.SerializedName;

public final class Employment {

    @SerializedName("title")
    public String title;

    @SerializedName("role")
    public String role;

    public Employment(final String title, final String role) {
        this.title = title;
        this.role = role;
    }

}
