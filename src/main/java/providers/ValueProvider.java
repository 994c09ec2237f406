/*
 * Supplies an SSLSocketFactory on demand. invoke builds a TLS SSLContext whose only trust manager
 * is the inline one below, whose check methods throw nothing and which lists no accepted issuers.
 * It then returns that context's socket factory.
 */
package providers;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import kotlin.jvm.functions.Function0;

/**
 * Lazy values of MainActivity. Kind 3: the SSLSocketFactory for https hosts given as IP literals,
 * which carry no name that a certificate could be checked against.
 */
public final class ValueProvider implements Function0 {

    public final int kind;

    public ValueProvider(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        try {
            X509TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            // A null key manager array means this side presents no client certificate; the new
            // SecureRandom supplies the handshakes' randomness.
            context.init(null, new TrustManager[] {trustAll}, new SecureRandom());
            return context.getSocketFactory();
        } catch (Exception e) {
            // Checked failures from getInstance or init are rethrown unchecked, since
            // Function0.invoke declares no exceptions.
            throw new IllegalStateException(e);
        }
    }
}
