package im.crisp.client.internal.util;

import androidx.fragment.app.Fragment;

/**
 * Whether a fragment may still touch its views and context: added, and not being removed.
 */
public final class FragmentAccess {

    public static boolean hasAccess(Fragment fragment) {
        // A fragment that is being removed is refused, even while it is still added.
        return fragment.isAdded() && fragment.getContext() != null && !fragment.isRemoving();
    }
}
