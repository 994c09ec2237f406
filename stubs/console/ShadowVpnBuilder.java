package console;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Host side of the start console and the tests: Robolectric has no VPN device. establish()
 * returns one end of a local pipe as the tunnel descriptor (the other end is kept in
 * {@link #peer}), and the addresses, routes and DNS servers, which the framework would parse with
 * Android-only InetAddress calls, are recorded in {@link #settings}.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

    public static volatile ParcelFileDescriptor peer;
    public static final List<String> settings = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        settings.add("address " + address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        settings.add("route " + address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        settings.add("dns " + address);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Always a pipe here; Android returns null when the app is not prepared.
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        peer = pipe[1];
        return pipe[0];
    }
}
