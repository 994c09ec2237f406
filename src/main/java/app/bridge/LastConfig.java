package app.bridge;

import java.nio.charset.StandardCharsets;

/**
 * The form of last_config.json: encode gives the text that StartVpnTask saves for a config, decode
 * reads the saved bytes back, so that decode(bytes of encode(config)) is the config again.
 */
public final class LastConfig {

    private LastConfig() {
    }

    /**
     * The config text is stored unchanged.
     */
    public static String encode(String config) {
        return config;
    }

    public static String decode(byte[] saved) {
        // The round trip holds only if the saved bytes were written as UTF-8.
        return new String(saved, StandardCharsets.UTF_8);
    }
}
