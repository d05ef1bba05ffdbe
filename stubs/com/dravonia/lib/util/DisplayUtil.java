// Stand-in for outside code that can't be had: replaces the display helper of the author's
// library (com.dravonia.lib.util.DisplayUtil). Only the members the app calls.
package com.dravonia.lib.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size and unit conversions read from the context's resources.
 */
public final class DisplayUtil {

    private DisplayUtil() {
    }

    /** Screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    /** Screen height in pixels. */
    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    /** dp to pixels, rounded. */
    public static int dp2px(Context context, float dp) {
        return (int) (dp * metrics(context).density + 0.5f);
    }

    /** Pixels to sp, for TextView.setTextSize. */
    @SuppressWarnings("deprecation")
    public static float px2sp(Context context, float px) {
        float scaledDensity = metrics(context).scaledDensity;
        return scaledDensity > 0 ? px / scaledDensity : px;
    }

    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
