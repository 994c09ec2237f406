package callbacks;

import com.cyvonor.app.LumiVpnService;

import io.lumi.core.mobile.SocketProtector;

/**
 * The socket protector that StartVpnTask hands to Mobile.setProtect: every socket the core opens
 * is excluded from the tunnel through VpnService.protect, so its traffic does not loop back in.
 */
public final class ServiceCallback implements SocketProtector {

    public final int kind;
    public final LumiVpnService service;

    public ServiceCallback(int kind, LumiVpnService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final boolean protect(long fd) {
        // A file descriptor fits in an int, so the narrowing keeps its value. The result is false
        // when the socket could not be protected.
        return this.service.protect((int) fd);
    }
}
