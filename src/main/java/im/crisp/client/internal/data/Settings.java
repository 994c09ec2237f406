package im.crisp.client.internal.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The chatbox settings of a website.
 */
public final class Settings {

    /**
     * The settings of a website that sent none.
     */
    public static final Settings DEFAULT = new Settings();

    @SerializedName("chat")
    private boolean chatEnabled = true;

    @SerializedName("trial")
    private boolean trialEnabled;

    @SerializedName("online")
    private boolean onlineFeatureEnabled;

    @SerializedName("auto_reply")
    private boolean autoReplyEnabled = true;

    @SerializedName("auto_assign")
    private boolean autoAssignEnabled;

    @SerializedName("file_upload")
    private boolean fileUploadEnabled = true;

    @SerializedName("required_fields")
    private boolean requiredFieldsEnabled;

    @SerializedName("all_required")
    private boolean allRequired;

    /**
     * Whether the visitor must leave a way to be reached back, and which ones they may choose.
     */
    @SerializedName("contact_required")
    private boolean contactRequired;

    @SerializedName("contact_channels")
    private List<UserContact.Type> contactChannels = new ArrayList<>();

    /**
     * Normalizes the values read from the wire.
     */
    public void refresh() {
        if (contactChannels == null) {
            contactChannels = new ArrayList<>();
        }
        // Drops one null element. getScopes needs the list free of nulls, as EnumSet rejects null.
        contactChannels.remove(null);
    }

    public boolean isChatEnabled() {
        return chatEnabled;
    }

    public boolean isTrialEnabled() {
        return trialEnabled;
    }

    public boolean isOnlineFeatureEnabled() {
        return onlineFeatureEnabled;
    }

    public boolean isAutoReplyEnabled() {
        return autoReplyEnabled;
    }

    public boolean isAutoAssignEnabled() {
        return autoAssignEnabled;
    }

    public boolean isFileUploadEnabled() {
        return fileUploadEnabled;
    }

    public boolean isRequiredFieldsEnabled() {
        return requiredFieldsEnabled;
    }

    public boolean isAllRequired() {
        return allRequired;
    }

    public boolean isContactRequired() {
        return contactRequired;
    }

    /**
     * The contact channels the visitor is asked for, in declaration order (email, then phone).
     */
    public EnumSet<UserContact.Type> getScopes() {
        EnumSet<UserContact.Type> scopes = EnumSet.noneOf(UserContact.Type.class);
        if (contactChannels != null) {
            scopes.addAll(contactChannels);
        }
        return scopes;
    }

    public EnumSet<UserContact.Type> getContactChannels() {
        return getScopes();
    }

    public EnumSet<UserContact.Type> getContactOptions() {
        return getScopes();
    }

    /**
     * The visitor picks a channel only when there is more than one to pick from.
     */
    public boolean isContactPickEnabled() {
        // True only when both email and phone are offered.
        return getScopes().size() > 1;
    }

    public boolean isContactPickRequired() {
        return contactRequired;
    }
}
