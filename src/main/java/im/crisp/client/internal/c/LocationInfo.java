package im.crisp.client.internal.c;

/**
 * Serialized holder for the visitor's country.
 */
public final class LocationInfo {

    @h9.b_2("country")
    private String country;

}
