/*
 * Caches the list style and thumbnail style, read in the constructor and again on each reload().
 * They come from the private preferences file that the other managers also open through
 * preferences(). Until reload() is called, a value stored after construction is not seen here.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.magic.soccer.predictions.R;

import app.common.types.ListStyle;

/**
 * The list settings: a value stored under a setting's name wins over the one the app ships in
 * res/values/settings.xml. reload() reads them again.
 */
public class SettingsManager {
    public static final String PREFERENCES = "settings";

    private final Context context;
    private ListStyle listStyle;
    private int thumbnailStyle;

    public SettingsManager(Context context) {
        this.context = context;
        reload();
    }

    public static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void reload() {
        SharedPreferences prefs = preferences(context);
        // valueOf is case-sensitive and throws IllegalArgumentException when the stored or shipped
        // text names no ListStyle constant, so the constructor fails on such a value.
        listStyle = ListStyle.valueOf(prefs.getString("setting_list_style", context.getString(R.string.setting_list_style)));
        thumbnailStyle = prefs.getInt("setting_thumbnail_style", context.getResources().getInteger(R.integer.setting_thumbnail_style));
    }

    public ListStyle getListStyle() {
        return listStyle;
    }

    public int getThumbnailStyle() {
        return thumbnailStyle;
    }
}
