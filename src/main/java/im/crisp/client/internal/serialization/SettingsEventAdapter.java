/*
 * Post-processes a parsed SettingsEvent using its raw JSON. afterRead substitutes the default
 * settings when the settings value is JSON null or an empty object, and separately parses the
 * customization plugin entry, when it is an object, with the default Gson and attaches it to the
 * event. A customization parse failure is only logged and leaves the rest of the event as read.
 */
package im.crisp.client.internal.serialization;

import com.google.gson.reflect.TypeToken;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.data.Settings;
import im.crisp.client.internal.plugin.CustomizationPlugin;
import im.crisp.client.internal.e.Feature;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

/**
 * Read-only adapter; beforeWrite adds nothing.
 */
public final class SettingsEventAdapter extends TransientFieldAdapterFactory<SettingsEvent> {

    public SettingsEventAdapter() {
        super(SettingsEvent.class);
    }

    @Override
    public void afterRead(JsonElement settings, SettingsEvent instance) {
        // A payload that is not a JSON object skips all post-processing.
        final JsonObject dataMap = settings.isJsonObject() ? settings.getAsJsonObject() : null;
        if(dataMap != null) {

            JsonElement siteData = dataMap.get("settings");

            // Both {"settings": null} and {"settings": {}} end up as Settings.DEFAULT; a non-empty
            // object keeps whatever was read into the instance.
            if(siteData.isJsonNull() || (siteData.isJsonObject() && siteData.getAsJsonObject().size() == 0))  {
                // No settings received: fall back to the default settings
                instance.settings = Settings.DEFAULT;
            }

            final JsonElement plugins = dataMap.get("plugins");
            if (plugins.isJsonObject()) {
                // Plugins are keyed by feature value; only the customization entry is used here,
                // and it must be a JSON object.
                final JsonElement customizationData = ((JsonObject) plugins).get(Feature.CUSTOMIZATION.getValue());
                if (customizationData != null && customizationData instanceof JsonObject) {
                    // Only JsonParseException is caught, so a bad plugin object does not undo the
                    // settings already applied above.
                    try {
                        Gson gson = GsonProvider.getDefaultGson();
                        TypeToken<CustomizationPlugin> token = TypeToken.get(CustomizationPlugin.class);
                        CustomizationPlugin customization = gson.fromJson(customizationData, token);
                        instance.setCustomization(customization);
                    } catch (JsonParseException e) {
                        Crisp.log(Logger.Level.ERROR, "Crisp", "Settings - Failed to load customization plugin.(cause: " + e.getLocalizedMessage() + "). Ignoring...");
                    }
                }
            }
        }
    }

    @Override
    public void beforeWrite(SettingsEvent instance, JsonElement content) {

    }
}
