package im.crisp.client.internal.e;

/**
 * Website plugins the chat knows, keyed by their plugin name in the settings.
 */
public enum Feature {
    CUSTOMIZATION("urn:crisp.im:customization:0"),
    DEBRANDING("urn:crisp.im:debranding:0");

    /**
     * Matched as the whole string, so the text must equal the settings key exactly.
     */
    private final String value;

    Feature(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
