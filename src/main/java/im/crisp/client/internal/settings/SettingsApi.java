package im.crisp.client.internal.settings;

import im.crisp.client.internal.c.Connection;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The website settings endpoints, relative to the settings base URL.
 */
interface SettingsApi {

    /**
     * Where the socket is, and the buster that keys the current settings.
     */
    @GET("{website}/prelude/")
    Call<Connection> getPrelude(@Path("website") String websiteId, @Query("client") String client);

    /**
     * A new buster value makes a different URL, so a cached response for an older value is not
     * reused.
     */
    @GET("{website}/settings/")
    Call<SettingsEvent> getSettings(@Path("website") String websiteId, @Query("buster") long timestamp);
}
