/*
 * Recolours a menu item's icon with a single colour taken from resources.
 */
package app.core.helper;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

/**
 * Tints a menu item's icon with a colour resource.
 */
public class MenuTint {

    public static void tintIcon(Context context, MenuItem item, int colorResId) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            // mutate gives this item its own drawable state, so the colour filter does not spread
            // to other places that draw the same icon resource.
            icon = icon.mutate();
            icon.setColorFilter(context.getResources().getColor(colorResId), PorterDuff.Mode.SRC_IN);
            item.setIcon(icon);
        }
    }
}
