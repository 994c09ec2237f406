/*
 * Tracks device connectivity and builds the HTTP client used for requests. isConnected asks the
 * connectivity service directly. registerNetworkCallback listens for network changes, keeps the
 * set of live networks and sends online and offline events to registered ConnectivityListeners.
 * createHttpClient adds a network interceptor that fails requests while offline, plus logging
 * chosen from the SDK log level. getWebsiteId derives an ID from the site configuration and caches
 * it until that configuration value changes.
 */
package im.crisp.client.internal.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.cache.SiteConfig;
import im.crisp.client.internal.errors.ApiException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public final class NetworkUtils {

    /**
     * Read and changed only inside synchronized methods, so iteration in the notify methods cannot
     * overlap add or remove.
     */
    private static final ArrayList<ConnectivityListener> listeners = new ArrayList<>();
    private static ConnectivityManager.NetworkCallback networkCallback;
    /** The networks the callback has seen come up and not yet lost. */
    private static final Set<Network> availableNetworks = new HashSet<>();
    private static final String BASE_URL = "https://crisp.chat/";
    /**
     * Cached result of getWebsiteId, valid while the configured ID still equals lastWebsiteId.
     */
    private static String websiteId;
    private static String lastWebsiteId;

    /**
     * A null context falls back to the application context. The result is false when neither
     * exists or when the platform throws SecurityException, for example without the network-state
     * permission.
     */
    public static boolean isConnected(Context context) {
        if (null == context) {
            context = Crisp.getAppContext();
        }
        if (null == context) {
            return false;
        }
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // From SDK 29 the active network's capabilities are checked. Only cellular, Wi-Fi and
            // Ethernet transports count as connected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
            } else {
                // Before SDK 29 a network that is still connecting already counts as connected.
                @SuppressWarnings("deprecation") NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
            }
        } catch (SecurityException ignored) {
            return false;
        }
    }

    public static void registerNetworkCallback(Context context) {
        // Registers at most once. Later calls do nothing until unregisterNetworkCallback clears
        // the field.
        if (null == networkCallback) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Every network that comes up triggers onOnline, even if another was already
                    // up, so listeners can receive repeated online events.
                    availableNetworks.add(network);
                    NetworkUtils.onNetworkAvailable();
                }

                // The device is offline only once the last of its networks is lost.
                @Override
                public void onLost(Network network) {
                    availableNetworks.remove(network);
                    if (availableNetworks.isEmpty()) NetworkUtils.onNetworkLost();
                }
            };
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The request is built with the builder's default settings.
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            NetworkRequest networkRequest = builder.build();
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
        }
    }

    /**
     * Listeners run on the calling thread while the class lock is held, so a listener that blocks
     * also delays add and remove calls.
     */
    private static synchronized void notifyOffline() {
        for (ConnectivityListener listener : listeners) {
            listener.onOffline();
        }
    }

    public static String getWebsiteId() throws ApiException {
        String website = SiteConfig.getInstance().getWebsiteId();
        if (websiteId == null || !website.equals(lastWebsiteId)) {
            try {
                URL baseUrl = new URL(BASE_URL + website);
                String path = new URI(baseUrl.getProtocol(), baseUrl.getHost(), baseUrl.getPath(), null).toURL().getPath();
                String[] splitPath = path.split("/");
                websiteId = splitPath[splitPath.length - 1];
                lastWebsiteId = website;
            } catch (MalformedURLException | URISyntaxException e) {
                // Both cache fields keep their earlier values, so the next call tries again.
                throw new ApiException("Invalid WebsiteID", e);
            }
        }
        return websiteId;
    }

    public static boolean isConnectedToAppContext() {
        return isConnected(null);
    }

    public static void onNetworkAvailable() {
        notifyOnline();
    }

    public static void onNetworkLost() {
        notifyOffline();
    }

    /**
     * Clearing the field allows a later registerNetworkCallback to register again. Clearing the
     * set stops lost networks from earlier being counted.
     */
    public static void unregisterNetworkCallback(Context context) {
        if (null != networkCallback) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.unregisterNetworkCallback(networkCallback);
            availableNetworks.clear();
            networkCallback = null;
        }
    }

    /**
     * Returns false when the listener is absent, judged by equals.
     */
    public static synchronized boolean removeListener(ConnectivityListener listener) {
        if (!listeners.contains(listener)) {
            return false;
        }
        return listeners.remove(listener);
    }

    public static void log(String message) {
        logInfo(message);
    }

    private static synchronized void notifyOnline() {
        for (ConnectivityListener listener : listeners) {
            listener.onOnline();
        }
    }

    /**
     * As a network interceptor, the connectivity check runs for each network request OkHttp makes,
     * redirects included. The logging interceptor is an application interceptor and sees each call
     * once.
     */
    public static OkHttpClient createHttpClient() {
        ConnectivityInterceptor connectivityInterceptor = new ConnectivityInterceptor();
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addNetworkInterceptor(connectivityInterceptor);
        final Logger.Level logLevel = Crisp.getLogger();
        HttpLoggingInterceptor.Level httpLevel = logLevel.toHttpLevel();
        // Logging is added only when the SDK level maps to an HTTP level other than NONE.
        if (httpLevel != HttpLoggingInterceptor.Level.NONE) {
            final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(httpLevel);
            builder.addInterceptor(loggingInterceptor);
        }
        return builder.build();
    }

    /**
     * Checks the application context on every request instead of relying on the callback-tracked
     * network set.
     */
    private static Response proceedWhenConnected(Interceptor.Chain chain) throws IOException {
        // When offline the request is not passed down the chain and fails with an IOException.
        if (isConnectedToAppContext()) {
            return chain.proceed(chain.request());
        } else {
            throw new IOException("No network connectivity");
        }
    }

    private static void logInfo(String message) {
        Crisp.log(Logger.Level.INFO, "Crisp", message);
    }

    public static Response intercept(Interceptor.Chain chain) throws IOException {
        return NetworkUtils.proceedWhenConnected(chain);
    }

    /**
     * Rejects a listener already present, judged by equals, and returns false.
     */
    public static synchronized boolean addListener(ConnectivityListener listener) {
        if (listeners.contains(listener)) {
            return false;
        }
        return listeners.add(listener);
    }

    /**
     * Both methods are called synchronously from the network callback, under the class lock.
     */
    public interface ConnectivityListener {
        void onOnline();

        void onOffline();
    }
}
