package console;

import android.net.VpnService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Host side of the start console and the tests: Robolectric's VpnService has no routing to keep
 * a socket out of, so protect(fd) records the descriptor in {@link #protectedFds} and succeeds.
 */
@Implements(VpnService.class)
public class ShadowVpnProtect extends ShadowVpnService {

    public static final List<Integer> protectedFds = new CopyOnWriteArrayList<>();

    @Implementation
    protected boolean protect(int fd) {
        // Always true here; Android returns false when protecting fails.
        protectedFds.add(fd);
        return true;
    }
}
