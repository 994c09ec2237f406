/*
 * Holds a country string read by Gson from the "country" key.
 */
package im.crisp.client.internal.c;

import com.google.gson.annotations.SerializedName;

public final class LocationInfo {

    @SerializedName("country")
    private String country;

}
