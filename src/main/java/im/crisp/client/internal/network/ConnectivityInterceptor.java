package im.crisp.client.internal.network;

import oc.b0_2;
import oc.q_2;

import tc.g_2;

/**
 * Network interceptor that checks for network availability.
 */
public final class ConnectivityInterceptor implements q_2 {

    /**
     * Delegates to NetworkUtils, which proceeds only while the device reports connectivity.
     */
    @Override
    public final b0_2 a(g_2 chain) {
        return NetworkUtils.intercept(chain);
    }

}
