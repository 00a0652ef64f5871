package app.core.util;

import android.graphics.Color;

/**
 * Colours that read well on a given background.
 */
public class ColorUtil {

    /**
     * White on dark backgrounds, black on light ones.
     */
    public static int getTextColor(int backgroundColor) {
        return isDark(backgroundColor) ? Color.WHITE : Color.BLACK;
    }

    /**
     * The icon colour for a background given as a colour string such as "#1565C0": white on dark
     * backgrounds, grey on light ones.
     */
    public static int getContrastColor(String backgroundColor) {
        return isDark(Color.parseColor(backgroundColor)) ? Color.WHITE : Color.GRAY;
    }

    private static boolean isDark(int color) {
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance < 160;
    }
}
