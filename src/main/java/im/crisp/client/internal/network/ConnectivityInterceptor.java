/*
 * Hands every intercepted OkHttp call to NetworkUtils, which passes the request on only while the
 * device reports a connection.
 */
package im.crisp.client.internal.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Network interceptor that checks for network availability.
 */
public final class ConnectivityInterceptor implements Interceptor {

    @Override
    public final Response intercept(Chain chain) throws IOException {
        return NetworkUtils.intercept(chain);
    }

}
