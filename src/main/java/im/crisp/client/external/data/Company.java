/*
 * Holds a company profile whose public fields Gson maps to the keys name, url, description,
 * employment and geolocation; the constructor copies each argument as given and checks none of
 * them.
 */
package im.crisp.client.external.data;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

public final class Company {

    @SerializedName("name")
    public String name;

    @SerializedName("url")
    public URL url;

    @SerializedName("description")
    public String description;

    @SerializedName("employment")
    public Employment employment;

    @SerializedName("geolocation")
    public Geolocation geolocation;

    public Company(final String name, final URL url, final String description, final Employment employment, final Geolocation geolocation) {
        this.name = name;
        this.url = url;
        this.description = description;
        this.employment = employment;
        this.geolocation = geolocation;
    }

}
