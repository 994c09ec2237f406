package im.crisp.client.internal.util;

import java.lang.ref.WeakReference;

/**
 * A weak reference equal to any other one holding the same object, so lists of them can be
 * searched with a fresh reference.
 */
public final class WeakRef<T> extends WeakReference<T> {

    public WeakRef(T referent) {
        super(referent);
    }

    @Override
    public boolean equals(Object other) {
        // Compares referents by identity; two references whose referents were both collected are
        // equal, since both hold null.
        return other instanceof WeakRef && ((WeakRef<?>) other).get() == get();
    }

    @Override
    public int hashCode() {
        // A cleared reference hashes to 0, like every other cleared one, which it also equals.
        T referent = get();
        return referent != null ? referent.hashCode() : 0;
    }
}
