package console;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host side of the start console and the tests: Robolectric has no VPN device, so establish()
 * returns one end of a local pipe as the tunnel descriptor. The other end is kept in {@link #peer}.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

    public static volatile ParcelFileDescriptor peer;

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        peer = pipe[1];
        return pipe[0];
    }
}
