/*
 * Pairs a city with a country, written by Gson as city and country; neither is checked or
 * required.
 */
package im.crisp.client.external.data;

import com.google.gson.annotations.SerializedName;

public final class Geolocation {

    @SerializedName("city")
    public String city;

    @SerializedName("country")
    public String country;

    public Geolocation(final String city, final String country) {
        this.city = city;
        this.country = country;
    }

}
