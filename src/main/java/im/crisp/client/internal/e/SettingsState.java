package im.crisp.client.internal.e;

/**
 * Client-side state attached to the loaded settings; never serialized.
 */
public final class SettingsState {
}
