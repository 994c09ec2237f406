package im.crisp.client.internal.l0;

import android.annotation.SuppressLint;
import android.content.Context;

public final class DensityUtils {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Id of the drawable with that name, or 0 when there is none.
     */
    @SuppressLint("DiscouragedApi")
    public static int getResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
