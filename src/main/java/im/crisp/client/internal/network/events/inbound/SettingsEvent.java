package im.crisp.client.internal.network.events.inbound;

import com.google.gson.JsonObject;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.c.ContactChannels;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.data.Settings;
import im.crisp.client.internal.e.Feature;
import im.crisp.client.internal.e.SettingsState;
import im.crisp.client.internal.plugin.CustomizationPlugin;
import im.crisp.client.internal.event.InboundEvent;
import im.crisp.client.internal.serialization.GsonProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.List;

/**
 * Inbound SETTINGS event.
 *
 * <p>
 * Includes the settings of the website.
 * </p>
 */
public final class SettingsEvent extends InboundEvent implements Serializable {

    /**
     * Serial version UID
     *
     * @hide
     */
    static final long serialVersionUID = 1L;

    /**
     * The type of this event.
     */
    public static final String SETTINGS_TYPE = "settings";
    /**
     * The name of this event.
     */
    public static final String SETTINGS_NAME = "settings";
    /**
     * The name of plugin settings associated with this event.
     */
    public static final String PLUGINS_NAME = "plugins";
    /**
     * The name of the waiting game plugin.
     */
    private static final String GAME_PLUGIN = "urn:crisp.im:game:0";

    /**
     * Channels.
     */
    @SerializedName("channels")
    public ContactChannels channels;
    /**
     * The domain configured in the settings.
     */
    @SerializedName("domain")
    public String domain;
    /**
     * The mailer configured in the settings.
     */
    @SerializedName("mailer")
    public String mailer;
    /**
     * Tells whether there are online operators.
     */
    @SerializedName("online")
    public boolean online;
    /**
     * Information about the online operators.
     */
    @SerializedName("operators")
    public List<Operator> operators;
    /**
     * The chatbox settings configured on the current website.
     */
    @SerializedName("settings")
    public Settings settings;
    /**
     * Indicates if the website is on a trial.
     */
    @SerializedName("trial")
    public boolean trial;
    /**
     * The website.
     */
    @SerializedName("website")
    public String website;
    /**
     * The unique website identifier.
     *
     * @hide
     */
    @SerializedName("websiteID")
    private String websiteId;
    /**
     * The Socket URL.
     */
    @SerializedName("socketURL")
    private URL socketUrl;
    /**
     * Enabled plugins, keyed by plugin name.
     */
    @SerializedName("plugins")
    public JsonObject plugins;

    /**
     * Configuration state.
     */
    private transient SettingsState state;

    /**
     * The customization plugin's settings, read from "plugins" by SettingsEventAdapter.
     */
    private transient CustomizationPlugin customization;

    /**
     * Default constructor.
     *
     * @hide
     */
    public SettingsEvent() {
        // The type constant is used here. SETTINGS_NAME has the same value.
        super();
        this.eventName = SETTINGS_TYPE;
    }

    /**
     * Checks whether a plugin is active for this website.
     *
     * @param feature Plugin name.
     * @return <code>true</code> if the plugin is active, <code>false</code> otherwise.
     */
    public boolean hasPlugin(final Feature feature) {
        // The presence of the key alone marks a plugin as active, and its value is not inspected.
        // Null plugins means no plugin is active.
        if (this.plugins != null) {
            final String value = feature.getValue();
            return this.plugins.has(value);
        }

        return false;
    }

    /**
     * Checks if chat is enabled for this website.
     *
     * @return <code>true</code> if the chat is enabled, <code>false</code> otherwise.
     * @hide
     */
    public boolean isChatEnabled() {
        // Chat, trial, online and required fields count as disabled when settings are missing,
        // whereas auto reply and file upload count as enabled.
        return this.settings != null && settings.isChatEnabled();
    }

    /**
     * Deserializes the event from the object input stream.
     *
     * @hide
     * @param in The object input stream.
     * @throws IOException If an I/O error occurs during deserialization.
     */
    private void readObject(final ObjectInputStream in)
        throws IOException {
        // This must use the same Gson provider as writeObject, or the stored string may not read
        // back.
        final SettingsEvent deserializedEvent = GsonProvider
            .getCompactGson()
            .fromJson(in.readUTF(), SettingsEvent.class);

        // Set properties
        this.eventName = SETTINGS_TYPE;
        this.requestId = deserializedEvent.requestId;
        this.channels = deserializedEvent.channels;
        this.domain = deserializedEvent.domain;
        this.mailer = deserializedEvent.mailer;
        this.online = deserializedEvent.online;
        this.operators = deserializedEvent.operators;
        this.settings = deserializedEvent.settings;
        this.trial = deserializedEvent.trial;
        this.website = deserializedEvent.website;
        this.websiteId = deserializedEvent.websiteId;
        this.socketUrl = deserializedEvent.socketUrl;
        this.plugins = deserializedEvent.plugins;
        this.state = deserializedEvent.state;
    }

    /**
     * Serializes the event to the object output stream.
     *
     * @hide
     * @param out The object output stream.
     * @throws IOException If an I/O error occurs during serialization.
     */
    private void writeObject(final ObjectOutputStream out)
        throws IOException {
        // This pairs with readObject, and both use the compact provider. Unlike
        // SessionJoinedEvent, which uses the default one, the two must not be mixed.
        out.writeUTF(GsonProvider.getCompactGson().toJson(this));
    }

    public void refreshSettings() {
        if (this.settings != null) {
            // This does nothing when settings are missing.
            this.settings.refresh();
        }
    }

    /**
     * Gets the session configuration state.
     *
     * @return State.
     */
    public SettingsState getState() {
        return this.state;
    }

    public String getDomain() {
        return this.domain;
    }

    /**
     * Gets the Socket URL.
     *
     * @return The Socket URL.
     * @hide
     */
    public URL getSocketUrl() {
        return this.socketUrl;
    }

    public String getWebsite() {
        return this.website;
    }

    /**
     * Gets the website id.
     *
     * @return Website ID.
     * @hide
     */
    public String getWebsiteId() {
        return this.websiteId;
    }

    /**
     * Sets a new Socket URL.
     *
     * @param newUrl The new Socket URL.
     * @hide
     */
    public void setSocketUrl(final URL newUrl) {
        this.socketUrl = newUrl;
    }

    /**
     * Updates the website id.
     *
     * @param newId The new Website ID.
     * @hide
     */
    public void setWebsiteId(final String newId) {
        this.websiteId = newId;
    }


    public void setCustomization(final CustomizationPlugin customization) {
        this.customization = customization;
    }

    /**
     * The helpdesk can be opened when the website has a helpdesk channel.
     */
    public boolean isHelpdeskEnabled() {
        return this.channels != null && this.channels.hasHelpdesk();
    }

    /**
     * The waiting game is offered when the website has the game plugin.
     */
    public boolean isGameEnabled() {
        return this.plugins != null && this.plugins.has(GAME_PLUGIN);
    }

    public boolean isTrialEnabled() {
        return this.settings != null && settings.isTrialEnabled();
    }

    public boolean hasAllRequired() {
        // isRequiredFieldsEnabled runs first and checks settings for null, so short-circuiting
        // keeps settings non-null when isAllRequired is called.
        return isRequiredFieldsEnabled() && this.settings.isAllRequired();
    }

    public boolean isOnlineFeatureEnabled() {
        return (
            this.settings != null &&
            this.settings.isOnlineFeatureEnabled()
        );
    }

    public boolean isAutoReplyEnabled() {
        if (this.settings == null) {
            // With no settings loaded, auto reply defaults to enabled.
            return true;
        }

        return this.settings.isAutoReplyEnabled();
    }

    public boolean isRequiredFieldsEnabled() {
        // channels is only dereferenced after both settings checks pass, and it must be non-null
        // at that point.
        return (
            this.settings != null &&
            this.settings.isRequiredFieldsEnabled() &&
            this.channels.isEnabled()
        );
    }

    public boolean isFileUploadEnabled() {
        if (this.settings == null) {
            // With no settings loaded, file upload defaults to enabled.
            return true;
        }

        return this.settings.isFileUploadEnabled();
    }

    /**
     * Sets the configuration state.
     *
     * @param newState State.
     */
    public void setState(final SettingsState newState) {
        this.state = newState;
    }
}
