package im.crisp.client.internal.network;

import a3.e_2;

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
import im.crisp.client.internal.error.ApiException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import oc.b0_2;
import oc.p_2;
import oc.u_2;
import oc.v_2;

import tc.g_2;

public final class NetworkUtils {

    private static final ArrayList<ConnectivityListener> listeners = new ArrayList<>();
    private static ConnectivityManager.NetworkCallback networkCallback;
    private static final String BASE_URL = "https://crisp.chat/";
    private static String websiteId;
    private static String lastWebsiteId;

    public static boolean isConnected(Context context) {
        // A null context falls back to the application context. If that is null too, the device is
        // reported offline.
        if (null == context) {
            context = Crisp.getApplicationContext();
        }
        if (null == context) {
            return false;
        }
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // From SDK 29 the active network's capabilities are checked. Only cellular (0), Wi-Fi
            // (1) and Ethernet (3) transports count as connected.
            if (Build.VERSION.SDK_INT >= 29) {
                NetworkCapabilities ntwCap = cm.getNetworkCapabilities(cm.getActiveNetwork());
                return ntwCap != null && (ntwCap.hasTransport(0)
                        || ntwCap.hasTransport(1)
                        || ntwCap.hasTransport(3));
            } else {
                @SuppressWarnings("deprecation") NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
            }
        } catch (SecurityException ignored) {
            return false;
        }
    }

    public static void registerNetworkCallback2(Context context) {
        // Registers at most once. Later calls do nothing until unregisterNetworkCallback2 clears
        // the field.
        if (null == networkCallback) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    NetworkUtils.onNetworkAvailable();
                }

                @Override
                public void onLost(Network network) {
                    NetworkUtils.onNetworkLost();
                }
            };
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            NetworkRequest networkRequest = builder.build();
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
        }
    }

    /**
     * Holds the same class lock as addListener and removeListener, so the list cannot change
     * during iteration. Listeners run while that lock is held.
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

    public static void unregisterNetworkCallback2(Context context) {
        if (null != networkCallback) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.unregisterNetworkCallback(networkCallback);
            // Cleared so a later register call creates and registers a fresh callback.
            networkCallback = null;
        }
    }

    /**
     * Returns false when the listener was never added.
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

    public static v_2 createHttpClient() {
        ConnectivityInterceptor connectivityInterceptor = new ConnectivityInterceptor();
        final u_2 builder = new u_2();
        builder.d.add(connectivityInterceptor);
        final Logger logger = Crisp.getLogger();
        cd.a_2 httpLevel = logger.toHttpLevel();
        // The connectivity check is always added. Logging is added only when the logger's HTTP
        // level is not NONE.
        if (httpLevel != cd.a_2.NONE) {
            new e9.b_2(20);
            final cd.b_2 loggingInterceptor = new cd.b_2();
            loggingInterceptor.a_5 = cd.a_2.NONE;
            httpLevel.getClass();
            loggingInterceptor.a_5 = httpLevel;
            builder.c.add(loggingInterceptor);
        }
        return new v_2(builder);
    }

    private static b0_2 proceedWhenConnected(p_2 chain) {
        // When offline the request is not passed down the chain and null is returned.
        if (isConnectedToAppContext()) {
            return ((g_2) chain).b(((g_2) chain).e);
        } else {
            e_2.q("No network connectivity");
            return null;
        }
    }

    private static void logInfo(String message) {
        Crisp.log(Logger.Level.INFO, "Crisp", message);
    }

    public static b0_2 intercept(g_2 chain) {
        return NetworkUtils.proceedWhenConnected(chain);
    }

    /**
     * A listener already present is rejected with false, so each is notified once.
     */
    public static synchronized boolean addListener(ConnectivityListener listener) {
        if (listeners.contains(listener)) {
            return false;
        }
        return listeners.add(listener);
    }

    public interface ConnectivityListener {
        void onOnline();

        void onOffline();
    }
}
