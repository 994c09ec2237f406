/*
 * Looks up the chat's built-in texts in the SDK's string resources, so they follow the app's
 * locale: the placeholder and notice texts of messages, and the titles of the email and phone
 * channels.
 */
package im.crisp.client.internal.helpers;

import android.content.Context;

import im.crisp.client.R;

/**
 * Localized texts of the chat's own messages and channels.
 */
public final class Localization {

    /**
     * Each getter takes a Context because string resources are resolved for the current
     * configuration.
     */
    public static final class Strings {

        public static String placeholderMessage(Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_default);
        }

        public static String noticeMessage(Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_notice);
        }
    }

    public static final class ChannelTitles {

        public static String getEmailTitle(Context context) {
            return context.getString(R.string.crisp_sdk_channel_email);
        }

        public static String getPhoneTitle(Context context) {
            return context.getString(R.string.crisp_sdk_channel_phone);
        }
    }
}
