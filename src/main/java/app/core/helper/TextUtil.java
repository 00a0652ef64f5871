/*
 * Turns server HTML into display text with Android's Html parser.
 */
package app.core.helper;

import android.content.Context;
import android.text.Html;

/**
 * Text from a server or a data file, as a screen shows it: entities decoded, markup removed,
 * white space trimmed.
 */
public class TextUtil {

    public static String getDisplayText(Context context, String text) {
        // Null input yields an empty string, so callers can set the result on a view directly.
        if (text == null) {
            return "";
        }
        return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }
}
