/*
 * Turns the dark-theme setting and the colour resources into colour ints and strings for the
 * screens. isDarkTheme reads the stored setting on every call, so every getter follows a change at
 * once without a reload. getTheme builds a fresh Theme each time, with colours written as #RRGGBB
 * text. applyTextColors colours a feed row's texts, card and frame from the same setting.
 */
package com.appyet.manager;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.magic.soccer.predictions.R;

/**
 * The app's colours, dark or light as the setting_dark_theme setting says.
 */
public class ThemeManager {
    private final Context context;

    public ThemeManager(Context context) {
        this.context = context;
    }

    /**
     * The bar colours as colour strings, as the screens parse them.
     */
    public static class Theme {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    public boolean isDarkTheme() {
        return SettingsManager.preferences(context).getBoolean("setting_dark_theme",
                context.getResources().getBoolean(R.bool.setting_dark_theme));
    }

    public Theme getTheme() {
        Theme theme = new Theme();
        // In the dark theme the action bar takes the dark card background instead of the primary
        // colour.
        theme.ActionBarBgColor = colorString(isDarkTheme() ? R.color.card_background_dark : R.color.primary);
        theme.FloatActionButtonBgColor = colorString(R.color.accent);
        return theme;
    }

    public int getPrimaryColor() {
        return color(R.color.primary);
    }

    public int getAccentColor() {
        return color(R.color.accent);
    }

    public int getProgressColor() {
        // The same accent colour that getAccentColor returns.
        return color(R.color.accent);
    }

    public int getIconColor() {
        return color(isDarkTheme() ? R.color.theme_dark_title : R.color.grey600);
    }

    public int getBadgeBackgroundColor() {
        return color(R.color.explore_badge_bg_color);
    }

    public int getBadgeTextColor() {
        return color(R.color.explore_badge_text_color);
    }

    /**
     * Colours a feed row: the title dimmed once read, the other texts in the footer colour, the
     * card and frame in the background colours. Views the row does not have are null.
     */
    public void applyTextColors(boolean isRead, TextView title, TextView pubDate, TextView snippet, TextView podcastText,
                                TextView subtitle, TextView comments, TextView author, TextView extra,
                                MaterialCardView cardView, RelativeLayout frameLayout, String layoutMode) {
        // Read once, so all of a row's views use one theme even if the setting changes during the
        // call.
        boolean dark = isDarkTheme();
        int footer = color(dark ? R.color.theme_dark_footer : R.color.theme_light_footer);
        if (title != null) {
            // A read title takes the same footer colour as the row's secondary texts. An unread
            // one takes the theme's title colour.
            title.setTextColor(isRead ? footer : color(dark ? R.color.theme_dark_title : R.color.theme_light_title));
        }
        // One loop covers the optional texts and skips null entries, so a layout without, say, a
        // podcast or comment text just passes null for it.
        for (TextView text : new TextView[]{pubDate, snippet, podcastText, subtitle, comments, author, extra}) {
            if (text != null) {
                text.setTextColor(footer);
            }
        }
        if (cardView != null) {
            cardView.setCardBackgroundColor(color(dark ? R.color.card_background_dark : R.color.card_background_light));
        }
        if (frameLayout != null) {
            frameLayout.setBackgroundColor(color(dark ? R.color.main_background_dark : R.color.main_background_light));
        }
    }

    private int color(int resId) {
        return context.getResources().getColor(resId);
    }

    private String colorString(int resId) {
        // Masking with 0xFFFFFF drops the alpha byte, and %06X pads to six hex digits. An opaque
        // 0xFF0000FF becomes "#0000FF", and the mask also clears the sign of the negative int.
        return String.format("#%06X", 0xFFFFFF & color(resId));
    }
}
