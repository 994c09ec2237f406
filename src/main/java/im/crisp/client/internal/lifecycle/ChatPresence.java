package im.crisp.client.internal.lifecycle;

import android.content.Context;

/**
 * Whether the chat box is on screen: from its activity's resume to its pause.
 */
public final class ChatPresence {

    /**
     * One flag for the whole process, not per activity: the last enter or leave wins.
     */
    private static boolean present;

    public static void onEnter(Context context) {
        present = true;
    }

    public static void onLeave(Context context) {
        present = false;
    }

    public static boolean isPresent() {
        return present;
    }
}
