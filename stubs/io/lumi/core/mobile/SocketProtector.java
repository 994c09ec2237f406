package io.lumi.core.mobile;

/**
 * Part of the stand-in for the native VPN core (see Mobile): the app's callback that keeps a
 * socket of the core out of the tunnel.
 */
public interface SocketProtector {

    boolean protect(long fd);
}
