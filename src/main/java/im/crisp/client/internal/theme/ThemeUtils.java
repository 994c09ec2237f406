package im.crisp.client.internal.theme;

import android.content.Context;

import im.crisp.client.R;

public final class ThemeUtils {

    /**
     * Localized texts of the game and rating prompts.
     */
    public static final class LocalizedStrings {

        public static String getGameMainText(Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_game_main);
        }

        public static String getGameAskText(Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_game_ask);
        }

        public static String getGamePlayLabel(Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_game_pick_play);
        }

        public static String getGameDeclineLabel(Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_game_pick_decline);
        }

        public static String getRatingMainText(Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_rating_main);
        }

        public static String getRatingAskText(Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_rating_ask);
        }

        public static String getRatingRateLabel(Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_rating_pick_rate);
        }

        public static String getRatingIgnoreLabel(Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_rating_pick_ignore);
        }
    }
}
