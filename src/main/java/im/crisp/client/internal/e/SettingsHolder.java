package im.crisp.client.internal.e;

/**
 * Holds a serialized settings object.
 */
abstract class SettingsHolder<T extends SettingsHolder.Settings> {

    /**
     * T is fixed by each subclass; the annotation carries the "settings" key.
     */
    @h9.b_2("settings")
    protected T settings;

    public SettingsHolder() {
    }

    public abstract static class Settings {
    }
}
