package im.crisp.client.internal.util;

import android.content.res.Configuration;
import android.view.View;

/**
 * Input checks of the compose and search fields.
 */
public final class ViewUtils {

    /**
     * Enter sends only with a hardware keyboard; on a touch keyboard it starts a new line.
     */
    public static boolean canSendOnEnter(View view) {
        // Any value other than KEYBOARD_NOKEYS, including KEYBOARD_UNDEFINED, counts as a hardware
        // keyboard.
        return view.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
    }

    public static boolean isInteractive(View view) {
        // isShown also needs every ancestor to be visible.
        return view.isEnabled() && view.isShown();
    }
}
