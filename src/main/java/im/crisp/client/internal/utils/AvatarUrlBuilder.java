package im.crisp.client.internal.utils;

import android.graphics.drawable.Drawable;

/**
 * Addresses of avatars and message images. An avatar without an address of its own gets none,
 * and the image loader then keeps its placeholder.
 */
public final class AvatarUrlBuilder {

    public enum AvatarType {
        WEBSITE,
        OPERATOR
    }

    /**
     * The avatar address of a website or an operator, asked at the given pixel size.
     */
    public static String build(AvatarType type, String id, String url, int sizePx) {
        // Null or empty gives null, the value that leaves the loader on its placeholder.
        if (url == null || url.isEmpty()) {
            return null;
        }
        // With sizePx 64, "a.png" becomes "a.png?size=64" and "a.png?v=2" becomes
        // "a.png?v=2&size=64".
        return url + (url.contains("?") ? "&" : "?") + "size=" + sizePx;
    }

    public static String build(String path) {
        return path;
    }

    /**
     * A loaded drawable that can be shown: one with a size.
     */
    public static boolean isValidDrawable(Drawable drawable) {
        // Colour and shape drawables report -1 when they have no intrinsic size, so they are
        // refused.
        return drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0;
    }
}
