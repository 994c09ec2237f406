package androidx.datastore.preferences.protobuf;

import java.nio.charset.StandardCharsets;

/**
 * The form of last_config.json: C gives the text that StartVpnTask saves for a config, x reads
 * the saved bytes back, so that x(bytes of C(config)) is the config again.
 */
public final class i1_2 {

    private i1_2() {
    }

    public static String C(String config) {
        return config;
    }

    public static String x(byte[] saved) {
        return new String(saved, StandardCharsets.UTF_8);
    }
}
