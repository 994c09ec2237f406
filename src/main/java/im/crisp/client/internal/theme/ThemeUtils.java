/*
 * Gathers the chat box's look and texts in one place: a fixed theme style, the night-mode bits of
 * the current configuration, colours read from the SDK's colour resources, and localized strings
 * read from its string resources. ThemeColor hands out one shared instance, and its getters take a
 * context on each call, so a colour resolves against that context's current configuration. Theme
 * only forwards to that same instance. No value read from resources is cached here, so callers get
 * fresh colours and texts each time, and every method needs a live Context.
 */
package im.crisp.client.internal.theme;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;

import androidx.annotation.ColorInt;

import im.crisp.client.R;

/**
 * Holds only static members; the nested classes group the style, the colours and the texts.
 */
public final class ThemeUtils {

    /**
     * The chat box theme: a Material theme without an action bar, light or dark after the system.
     */
    public static int getTheme(Context context) {
        return R.style.CrispChatTheme;
    }

    /**
     * The night bits of the current configuration; the chat box is rebuilt when they change.
     */
    public static int getThemeMode(Activity activity) {
        // Masking uiMode keeps only the night field, so the result is UI_MODE_NIGHT_NO,
        // UI_MODE_NIGHT_YES or UI_MODE_NIGHT_UNDEFINED. Comparing a stored value with a later call
        // shows whether night mode changed, while the type bits, such as car or television mode,
        // are ignored.
        return activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    /**
     * The website colour and its shades.
     */
    public static final class ThemeColor {

        /**
         * One instance can serve every caller because it has no fields: each colour is looked up
         * in resources when asked for.
         */
        private static final ThemeColor DEFAULT = new ThemeColor();

        public static ThemeColor getThemeColor() {
            return DEFAULT;
        }

        /**
         * Icon tint of a checkable button: the colour when checked, the muted text colour when not.
         */
        public static ColorStateList getCheckableIconTint(Context context, @ColorInt int color) {
            // A state list matches its entries in order, so the checked entry must come before the
            // empty set, which matches any state; swapped, the placeholder colour would win every
            // time. Example: a checked button gets the given colour, and an unchecked one gets the
            // placeholder colour.
            return new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                    new int[]{color, context.getResources().getColor(R.color.crisp_sdk_textfield_placeholder)});
        }

        /**
         * Each getter resolves its colour resource anew through the given context, so the result
         * follows that context's configuration without this object being rebuilt.
         */
        @ColorInt
        public int getRegular(Context context) {
            return context.getResources().getColor(R.color.crisp_sdk_theme_regular);
        }

        @ColorInt
        public int getShade100(Context context) {
            return context.getResources().getColor(R.color.crisp_sdk_theme_shade100);
        }

        @ColorInt
        public int getShade900(Context context) {
            return context.getResources().getColor(R.color.crisp_sdk_theme_shade900);
        }

        @ColorInt
        public int getReverse(Context context) {
            return context.getResources().getColor(R.color.crisp_sdk_theme_reverse);
        }
    }

    /**
     * The theme as a whole; its colour is the website colour.
     */
    public static final class Theme {

        /**
         * Returns the same shared instance as ThemeColor.getThemeColor, so both paths give
         * identical colours.
         */
        public static ThemeColor getThemeColor() {
            return ThemeColor.getThemeColor();
        }
    }

    /**
     * Localized texts of the chat box.
     */
    public static final class LocalizedStrings {

        /**
         * Each method in this class reads one string resource through the given context, so a text
         * follows that context's locale and is fetched anew on each call.
         */
        public static String inputHint(Context context, boolean feedbackAllowed) {
            return context.getString(R.string.crisp_sdk_compose_hint);
        }

        public static String sendDescription(Context context) {
            return context.getString(R.string.crisp_sdk_compose_send);
        }

        public static String smileyDescription(Context context) {
            return context.getString(R.string.crisp_sdk_compose_smiley);
        }

        public static String attachmentDescription(Context context) {
            return context.getString(R.string.crisp_sdk_compose_attachment);
        }

        public static String feedbackDescription(Context context) {
            return context.getString(R.string.crisp_sdk_compose_feedback);
        }

        public static String processingText(Context context) {
            return context.getString(R.string.crisp_sdk_attachment_processing);
        }

        public static String uploadingText(Context context) {
            return context.getString(R.string.crisp_sdk_attachment_uploading);
        }

        public static String uploadError(Context context) {
            return context.getString(R.string.crisp_sdk_attachment_snackbar_error_upload);
        }

        public static String invalidMessageError(Context context) {
            return context.getString(R.string.crisp_sdk_snackbar_error_message);
        }

        public static String noDataError(Context context) {
            return context.getString(R.string.crisp_sdk_attachment_snackbar_error_nodata);
        }

        public static String permissionError(Context context) {
            return context.getString(R.string.crisp_sdk_snackbar_error_permission);
        }

        public static String getErrorText(Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_message_status_error);
        }

        public static String getSearchHint(Context context) {
            return context.getString(R.string.crisp_sdk_helpdesk_search_hint);
        }

        public static String getOpenLabel(Context context) {
            return context.getString(R.string.crisp_sdk_helpdesk_open);
        }

        /**
         * The label of a contact channel's button, from its title.
         */
        public static String getChannelLabel(Context context, String channelTitle) {
            // The title is passed as the resource's format argument, so the resource needs a
            // placeholder for it; with none, the extra argument is ignored by the formatter and
            // the title is left out.
            return context.getString(R.string.crisp_sdk_channel_contact, channelTitle);
        }

        public static String getReadText(Context context) {
            return context.getString(R.string.crisp_sdk_chat_chat_message_status_read);
        }

        /**
         * The label of the slot that stands for the operators not shown, such as "+2".
         */
        public static String getMoreOperatorsLabel(Context context, int hiddenCount) {
            // The count goes to the resource's format unchanged, so the resource decides how it
            // looks; there is no range check, so zero or a negative count is formatted as given.
            return context.getString(R.string.crisp_sdk_header_operators_more, hiddenCount);
        }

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
