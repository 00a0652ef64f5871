package app.core.util;

import android.content.Context;

public class DensityUtils {

    /**
     * Density-independent pixels in whole pixels, rounded.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
