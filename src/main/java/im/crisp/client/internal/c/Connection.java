/*
 * Wraps the deserialized connection payload. getEndpointUrl takes endpoints.socket.client,
 * rewrites a leading ws or wss scheme to https, and returns the parsed URL, or null when parsing
 * fails.
 */
package im.crisp.client.internal.c;

import com.google.gson.annotations.SerializedName;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A data representation of the connection payload.
 */
public final class Connection {

    /**
     * Group 1 is "ws" or "wss" at the start, followed by "://".
     */
    private static final Pattern WS_PATTERN = Pattern.compile("(^ws{1,2})://");
    private static final String SCHEME = "https";

    public static final class Endpoints {

        public static final class SocketEndpoints {

            @SerializedName("client")
            private String client;

            @SerializedName("stream")
            private String stream;

            private SocketEndpoints() {
            }

            public static String getClient(final SocketEndpoints endpoints) {
                return endpoints.client;
            }
        }

        @SerializedName("socket")
        private Endpoints.SocketEndpoints socket;

        private Endpoints() {
        }

        public static Endpoints.SocketEndpoints getSocket(final Endpoints endpoints) {
            return endpoints.socket;
        }
    }


    @SerializedName("buster")
    private long buster;

    @SerializedName("socket")
    private boolean socket;

    @SerializedName("endpoints")
    private Endpoints endpoints;

    public final URL getEndpointUrl() {
        String url = Endpoints.SocketEndpoints.getClient(Endpoints.getSocket(this.endpoints));
        Matcher matcher = Connection.WS_PATTERN.matcher(url);
        if (matcher.find()) {
            int wsStart = matcher.start(1);
            int wsEnd = matcher.end(1);
            // Group 1 is "ws" or "wss" at the start and is followed by "://", so after a match
            // both offsets are set and characters remain past wsEnd.
            if ((wsStart > -1) && (wsEnd > -1) && // if provided protocol has a `ws://` or `wss://` scheme
                    (url.length() > wsEnd)) {
                String postWs = url.substring(wsEnd);
                url = Connection.SCHEME + postWs;
            }
        }

        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            // A string the URL constructor rejects yields null rather than an exception.
            return null;
        }
    }

    public final boolean isSocket() {
        return this.socket;
    }

    public final long getBuster() {
        return this.buster;
    }
}
