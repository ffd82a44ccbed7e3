/*
 * Converts dp to pixels using the display density.
 */
package net.shared.util;

import android.content.Context;
import android.content.res.Resources;

public final class DensityUtils {

    private DensityUtils() {
    }

    /** dp to whole pixels, rounded; the system density is used without a context. */
    public static int dp2px(Context context, float dp) {
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        // Adding 0.5 before truncating rounds the result: 10 dp at density 2.75 is 27.5, which
        // gives 28.
        return (int) (dp * resources.getDisplayMetrics().density + 0.5f);
    }
}
