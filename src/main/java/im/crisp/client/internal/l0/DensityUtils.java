package im.crisp.client.internal.l0;

import android.view.View;
import android.annotation.SuppressLint;
import android.content.Context;

public final class DensityUtils {

    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel: 10 dp at density 2.625 gives 26.25, so 26.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Id of the drawable with that name, or 0 when there is none.
     */
    @SuppressLint("DiscouragedApi")
    public static int getDrawableResId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int pxToDp(Context context, int px) {
        // Float division, since density is a float: 26 px at 2.625 gives 9.9, so 10.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static boolean isRtl(Context context) {
        // Follows the configuration's direction, not that of any one view.
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Id of the string with that name, or 0 when there is none.
     */
    @SuppressLint("DiscouragedApi")
    public static int getStringResId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
