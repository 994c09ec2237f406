package im.crisp.client.internal.util;

import androidx.fragment.app.Fragment;

/**
 * Whether a fragment may still touch its views and context: added, and not being removed.
 */
public final class PermissionChecker {

    public static boolean hasAccess(Fragment fragment) {
        return fragment.isAdded() && fragment.getContext() != null && !fragment.isRemoving();
    }

    public static boolean isGranted(Fragment fragment) {
        return hasAccess(fragment);
    }

    /**
     * Links open from a fragment that is still on screen.
     */
    public static boolean canOpenLinks(Fragment fragment) {
        return hasAccess(fragment);
    }
}
