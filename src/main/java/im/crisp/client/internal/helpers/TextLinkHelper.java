package im.crisp.client.internal.helpers;

import android.widget.TextView;

/**
 * Link style of plain message text.
 */
public final class TextLinkHelper {

    public static void apply(TextView textView) {
        // Links keep the message text colour rather than the theme link colour.
        textView.setLinkTextColor(textView.getCurrentTextColor());
    }
}
