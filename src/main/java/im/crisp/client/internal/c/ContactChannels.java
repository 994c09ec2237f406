package im.crisp.client.internal.c;

import com.google.gson.annotations.SerializedName;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import im.crisp.client.internal.cache.SiteConfig;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.helpers.Localization;
import im.crisp.client.internal.util.LinkOpener;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A data representation of a list of available channels that help desk can be contacted on.
 */
public final class ContactChannels {

    /**
     * Basic data representation for a contact channel.
     */
    public static final class ContactChannel {

        private final ChannelType type;
        private final String value;
        private final boolean opensInApp;

        private ContactChannel(final ChannelType type, final String value, final boolean opensInApp) {
            this.type = type;
            this.value = value;
            this.opensInApp = opensInApp;
        }

        private ContactChannel(final ChannelType type, final String value) {
            this(type, value, true);
        }

        /**
         * Returns the channel type.
         *
         * @return Channel type in the {@link ChannelType} format.
         */
        public ChannelType getType() {
            return this.type;
        }

        /**
         * Returns an icon resource for the channel type that can be used for rendering the icon.
         *
         * @param context Needed for retrieving resources in the host app.
         * @return Drawable resource id of the channel icon, or 0 for the status and help desk channels.
         */
        @SuppressLint("DiscouragedApi")
        public int getIconResId(final Context context) {
            // The status and help desk channels have no drawable; a return value of 0 means no
            // icon.
            if ((this.type == ChannelType.STATUS) || (this.type == ChannelType.HELPDESK)) {
                return 0;
            }
            String drawableResName = "crisp_sdk_header_channel_" + ChannelType.getValue(this.type);
            // The lookup is done by name at runtime; it returns 0 if the host app has no drawable
            // of that name.
            return context.getResources().getIdentifier(
                    drawableResName,
                    "drawable",
                    context.getPackageName()
            );
        }

        /**
         * Returns a human-readable channel type title.
         *
         * @param context Context for retrieving localized strings.
         * @return Localized channel type name as a string.
         */
        public String getTitle(final Context context) {
            switch (this.type) {
                case EMAIL: {
                    return Localization.ChannelTitles.getEmailTitle(context);
                }
                case PHONE: {
                    return Localization.ChannelTitles.getPhoneTitle(context);
                }
                default: {
                    // For every type other than email and phone, the title is the type name with
                    // its first letter capitalized, for example "Whatsapp", and it is not
                    // localized.
                    return this.toString();
                }
            }
        }

        /**
         * Returns the full URL to the channel with an identifier.
         *
         * @return A full URL as a string, or null if the channel does not exist.
         */
        public String getUrl() {
            // Email is exempt from the null check, because its address is built from the session
            // and not from the stored value.
            if ((this.type != ChannelType.EMAIL) && (this.value == null)) {
                return null;
            }
            switch (this.type) {
                case WHATSAPP: {
                    return "https://wa.me/" + this.value;
                }
                case PHONE: {
                    return "tel:" + this.value;
                }
                case EMAIL: {
                    SiteConfig siteConfig = SiteConfig.getInstance();
                    SessionJoinedEvent session = siteConfig.getSession();
                    SettingsEvent settingsEvent = siteConfig.getSettings();
                    if ((session != null) && (settingsEvent != null)) {
                        String mailerDomain = settingsEvent.mailer;
                        // The address is built from the session id and the email domain in
                        // settings, in the form "s.<sessionId>.i@<domain>".
                        String helpdeskEmail = "s." + session.getSessionId() + ".i" + "@" + mailerDomain;
                        return "mailto:" + helpdeskEmail;
                    } else {
                        return null;
                    }
                }
                case INSTAGRAM: {
                    return "https://www.instagram.com/" + this.value;
                }
                case TWITTER: {
                    return "https://twitter.com/" + this.value;
                }
                case TELEGRAM: {
                    return "https://telegram.me/" + this.value;
                }
                case MESSENGER: {
                    return "https://m.me/" + this.value;
                }
                case STATUS:
                case HELPDESK: {
                    return "https://" + this.value;
                }
                default: {
                    return null;
                }
            }
        }

        /**
         * Opens the channel URL in the browser or app, depending on the app availability.
         *
         * @param context Context for launching the browser.
         */
        @SuppressWarnings("all")
        public void open(final Context context) {
            if ((this.type != ChannelType.EMAIL) && (this.value == null)) {
                return;
            }
            switch (this.type) {
                case EMAIL: {
                    SiteConfig siteConfig = SiteConfig.getInstance();
                    SessionJoinedEvent session = siteConfig.getSession();
                    SettingsEvent settingsEvent = siteConfig.getSettings();
                    if ((session != null) && (settingsEvent != null)) {
                        String mailerDomain = settingsEvent.mailer;
                        String helpdeskEmail = "s." + session.getSessionId() + ".i" + "@" + mailerDomain;
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:"));
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{helpdeskEmail});
                        // The intent is started only if some app can handle it; otherwise nothing
                        // happens and no error is reported.
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(intent);
                        }
                    }
                    break;
                }
                case PHONE: {
                    String uri = "tel:" + this.value;
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(uri));
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                    break;
                }
                case HELPDESK: {
                    // A help desk channel that does not open in the app only notifies bus
                    // listeners. If it does open in the app, control falls through to the default
                    // branch and the URL is opened.
                    if (!this.opensInApp) {
                        CrispBus.getInstance().notifyListenersHelpdeskRequested();
                        break;
                    }
                }
                default: {
                    // For the status and social channels this opens the URL built by getUrl. A
                    // null value was already filtered out above.
                    String url = this.getUrl();
                    LinkOpener.open(context, url);
                }
            }
        }

        @Override
        public String toString() {
            String channelName = ChannelType.getValue(this.type);
            // This assumes the type value is not empty, which holds for every enum constant.
            channelName = channelName.substring(0, 1).toUpperCase(Locale.ROOT) + channelName.substring(1);
            return channelName;
        }
    }

    @SerializedName("helpdesk")
    private String helpdesk;

    @SerializedName("email")
    private String email;

    @SerializedName("phone")
    private String phone;

    @SerializedName("twitter")
    private String twitter;

    @SerializedName("messenger")
    private String messenger;

    @SerializedName("telegram")
    private String telegram;

    @SerializedName("whatsapp")
    private String whatsapp;

    @SerializedName("instagram")
    private String instagram;

    @SerializedName("status")
    private String status;

    /**
     * Returns the list of available channels; the email channel is always included.
     *
     * @return List of contact channels.
     */
    public ArrayList<ContactChannel> getChannels() {
        ArrayList<ContactChannel> channels = new ArrayList<>(7);
        channels.add(new ContactChannel(ChannelType.EMAIL, this.email));
        if (this.phone != null) {
            channels.add(new ContactChannel(ChannelType.PHONE, this.phone));
        }
        if (this.messenger != null) {
            channels.add(new ContactChannel(ChannelType.MESSENGER, this.messenger));
        }
        if (this.telegram != null) {
            channels.add(new ContactChannel(ChannelType.TELEGRAM, this.telegram));
        }
        if (this.twitter != null) {
            channels.add(new ContactChannel(ChannelType.TWITTER, this.twitter));
        }
        if (this.whatsapp != null) {
            channels.add(new ContactChannel(ChannelType.WHATSAPP, this.whatsapp));
        }
        if (this.instagram != null) {
            channels.add(new ContactChannel(ChannelType.INSTAGRAM, this.instagram));
        }
        return channels;
    }

    /**
     * Checks whether a help desk is available.
     *
     * @return <code>true</code> if help desk is available, and <code>false</code> otherwise.
     */
    public boolean isEnabled() {
        return (this.email != null) || (this.phone != null);
    }

    public boolean hasHelpdesk() {
        return (this.helpdesk != null);
    }

    /**
     * Returns the channel that is used to check status.
     *
     * @return A {@link ContactChannel} for the status URL.
     */
    public ContactChannel getStatusChannel() {
        return new ContactChannel(ChannelType.STATUS, this.status);
    }

    /**
     * Returns the main channel that can be used to get in touch with the helpdesk.
     *
     * @return The main channel that can be used to get in touch with the helpdesk, or <code>null</code> if there is no one.
     */
    public ContactChannel getDefaultChannel() {
        // The default channel is always the help desk, created with the in-app flag set to false.
        return this.getHelpdeskChannel(false);
    }

    /**
     * Returns the channel for help desk, if available, and if defined.
     *
     * @return {@link ContactChannel} for help desk if the channel is available, and <code>null</code> otherwise.
     */
    public ContactChannel getHelpdeskChannel(final boolean opensInApp) {
        if (this.hasHelpdesk()) {
            return new ContactChannel(ChannelType.HELPDESK, this.helpdesk, opensInApp);
        }
        return null;
    }

    /**
     * Basic data representation for a contact channel type.
     */
    public enum ChannelType {

        HELPDESK("helpdesk"),

        EMAIL("email"),

        PHONE("phone"),

        TWITTER("twitter"),

        MESSENGER("messenger"),

        TELEGRAM("telegram"),

        STATUS("status"),

        INSTAGRAM("instagram"),

        WHATSAPP("whatsapp");

        private final String value;

        ChannelType(final String value) {
            this.value = value;
        }

        /**
         * Returns a value of the channel value as a string.
         *
         * @param channelType A channel that is represented by the channel type.
         * @return Channel value ({@link #value}) as a string.
         */
        public static String getValue(final ChannelType channelType) {
            return channelType.value;
        }
    }
}
