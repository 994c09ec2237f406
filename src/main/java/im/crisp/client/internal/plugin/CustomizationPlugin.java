package im.crisp.client.internal.plugin;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * The settings of the website's customization plugin.
 */
public final class CustomizationPlugin {

    /**
     * Kept as raw JSON; its keys are not mapped to fields here.
     */
    @SerializedName("settings")
    private JsonObject settings;
}
