package com.cyvonor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import console.AndroidHost;
import console.ShadowVpnBuilder;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class VpnChannelTest {

    static final String VPN = "com.cyvonor.app/vpn";

    @Test
    public void startedActivityAnswersTheVpnChannel() {
        AndroidHost host = new AndroidHost();
        Reply status = new Reply();
        host.call(VPN, "status", new HashMap<>(), status);
        assertEquals("disconnected", status.value);
        Reply unknown = new Reply();
        host.call(VPN, "noSuchMethod", new HashMap<>(), unknown);
        assertTrue(unknown.notImplemented);
    }
}
