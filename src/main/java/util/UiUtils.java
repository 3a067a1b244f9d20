/*
 * Converts dp to whole pixels: dp times display density, rounded.
 */
package util;

import android.content.Context;

public final class UiUtils {
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
