package console;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Host side of the start console and the tests: the framework's Network.openConnection resolves
 * names with Android-only calls, so here it opens the connection on the host's own network.
 */
@Implements(Network.class)
public class ShadowNetworkOpen extends ShadowNetwork {

    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        // The Network is ignored here, unlike Android, which opens the connection on that network.
        return url.openConnection();
    }
}
