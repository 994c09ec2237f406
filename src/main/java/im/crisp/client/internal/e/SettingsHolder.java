/*
 * Base for Gson-mapped types whose JSON has a "settings" object, whose type is a subclass of the
 * nested Settings.
 */
package im.crisp.client.internal.e;

import com.google.gson.annotations.SerializedName;

/**
 * Holds a serialized settings object.
 */
abstract class SettingsHolder<T extends SettingsHolder.Settings> {

    @SerializedName("settings")
    protected T settings;

    public SettingsHolder() {
    }

    public abstract static class Settings {
    }
}
