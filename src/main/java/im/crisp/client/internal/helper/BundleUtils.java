/*
 * Reads a typed Parcelable from a Bundle: from API 33 through the getter that takes a class, below
 * it through the untyped getter plus a type check.
 */
package im.crisp.client.internal.helper;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

/**
 * Bundle reads that work on every API level.
 */
public final class BundleUtils {

    @SuppressWarnings("deprecation")
    public static <T extends Parcelable> T getParcelable(Bundle bundle, String key, Class<T> type) {
        if (Build.VERSION.SDK_INT >= 33) {
            return bundle.getParcelable(key, type);
        }
        Parcelable value = bundle.getParcelable(key);
        // A stored value of another type gives null instead of a ClassCastException.
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
