package app.bridge;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/** Accepts any host name: used only for https hosts given as IP literals. */
public final class TrustAllHostnameVerifier implements HostnameVerifier {

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        // The session is not consulted, so every name passes.
        return true;
    }
}
