/*
 * Loads the chat settings in two chained Retrofit calls. A prelude request yields the socket
 * endpoint and a buster value, and a settings request keyed by that buster follows. Every path
 * shown ends in one call to the caller's SettingsCallback, either onSettings with a completed
 * SettingsEvent or onError. The Retrofit API object is created on first use and reused for later
 * requests. Responses are decoded with GsonProvider's default Gson, which skips transient fields.
 */
package im.crisp.client.internal.settings;

import androidx.annotation.NonNull;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.errors.ApiException;
import im.crisp.client.internal.exceptions.EmptyResponseException;
import im.crisp.client.internal.exceptions.SocketDisabledException;
import im.crisp.client.internal.exceptions.ThrowableException;
import im.crisp.client.internal.c.Connection;
import im.crisp.client.internal.network.NetworkUtils;
import im.crisp.client.internal.serialization.GsonProvider;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.utils.ClientInfo;

import java.net.URL;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class SettingsRestClient {

    private static final String TAG = "CrispSettingsREST";

    /**
     * The base URL can be replaced through the crisp.settings.url system property, which is read
     * once when the class loads.
     */
    private static final String SETTINGS_BASE_URL = System.getProperty("crisp.settings.url", "https://settings.crisp.chat/client/website/");
    private static SettingsApi api;

    private static SettingsApi getApi() {
        // Created on first use, and later calls reuse the same instance and its HTTP client.
        if (api == null) {
            api = new Retrofit.Builder()
                    .baseUrl(SETTINGS_BASE_URL)
                    .client(NetworkUtils.createHttpClient())
                    .addConverterFactory(GsonConverterFactory.create(GsonProvider.getDefaultGson()))
                    .build()
                    .create(SettingsApi.class);
        }

        return api;
    }

    public interface SettingsCallback {

        void onSettings(@NonNull SettingsEvent settings);

        void onError(@NonNull Throwable error);
    }

    public static void load(@NonNull final SettingsCallback callback) {
        try {
            // An ApiException from getWebsiteId goes to onError instead of escaping to the caller,
            // and no request is made.
            loadPrelude(NetworkUtils.getWebsiteId(), callback);
        } catch (ApiException e) {
            callback.onError(e);
        }
    }

    private static void loadPrelude(
            @NonNull final String websiteId,
            @NonNull final SettingsCallback callback
    ) {
        Crisp.log(Logger.Level.DEBUG, TAG, "Loading prelude.");

        // The request is asynchronous: load returns at once, and the result arrives through the
        // Retrofit callback.
        getApi().getPrelude(websiteId, ClientInfo.get())
                .enqueue(new Callback<Connection>() {
                    @Override
                    public void onFailure(@NonNull Call<Connection> call, @NonNull Throwable t) {
                        // Network and conversion failures reach the caller wrapped in
                        // ThrowableException.
                        callback.onError(new ThrowableException(t));
                    }

                    @Override
                    public void onResponse(@NonNull Call<Connection> call, @NonNull Response<Connection> response) {
                        // A non-2xx status, an empty body and a prelude without an endpoint URL
                        // are all reported the same way, as SocketDisabledException.
                        if (!response.isSuccessful()) {
                            callback.onError(new SocketDisabledException("Socket disabled"));
                            return;
                        }

                        Connection prelude = response.body();
                        if (prelude == null) {
                            callback.onError(new SocketDisabledException("Socket disabled"));
                            return;
                        }

                        URL socketUrl = prelude.getEndpointUrl();
                        if (socketUrl == null) {
                            callback.onError(new SocketDisabledException("Socket disabled"));
                            return;
                        }

                        // The prelude's buster becomes the timestamp argument of the settings
                        // request.
                        fetchSettings(websiteId, prelude.getBuster(), socketUrl, callback);
                    }
                });
    }

    /**
     * Lets a caller that already holds a website id, buster and socket URL skip the prelude call.
     */
    public static void fetchSettings(@NonNull final String websiteId, long timestamp, @NonNull final URL socketUrl, @NonNull final SettingsCallback callback) {
        loadSettings(websiteId, timestamp, socketUrl, callback);
    }

    private static void loadSettings(
            @NonNull String websiteId,
            long timestamp,
            @NonNull final URL socketUrl,
            @NonNull final SettingsCallback callback
    ) {
        Crisp.log(Logger.Level.DEBUG, TAG, "Loading settings.");

        getApi().getSettings(websiteId, timestamp)
                .enqueue(new Callback<SettingsEvent>() {
                    @Override
                    public void onFailure(@NonNull Call<SettingsEvent> call, @NonNull Throwable t) {
                        callback.onError(new ThrowableException(t));
                    }

                    @Override
                    public void onResponse(@NonNull Call<SettingsEvent> call, @NonNull Response<SettingsEvent> response) {
                        // A non-2xx status and a missing body are both reported as
                        // EmptyResponseException.
                        if (!response.isSuccessful()) {
                            callback.onError(new EmptyResponseException("Empty response"));
                            return;
                        }

                        SettingsEvent settings = response.body();
                        if (settings == null) {
                            callback.onError(new EmptyResponseException("Empty response"));
                            return;
                        }

                        // The website id and socket URL come from the caller's side rather than
                        // from the settings body. They are set before refreshSettings runs and
                        // before the callback receives the event.
                        settings.setWebsiteId(websiteId);
                        settings.setSocketUrl(socketUrl);
                        settings.refreshSettings();

                        callback.onSettings(settings);
                    }
                });
    }

}
