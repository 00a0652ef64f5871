/*
 * Darkens a colour channel by channel, keeping its alpha.
 */
package app.core.helper;

import android.graphics.Color;

public class ColorTools {

    /**
     * The colour with each channel reduced by the fraction, e.g. 0.2 gives 80% brightness.
     */
    public static int darken(int color, double fraction) {
        // With fraction 0.2 the factor is 0.8, so a red of 200 becomes 160; the int casts
        // truncate, so 255 becomes 204.
        double factor = 1 - fraction;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * factor),
                (int) (Color.green(color) * factor), (int) (Color.blue(color) * factor));
    }
}
