/*
 * Reads the search button mode from the shared settings on every call, so a stored change takes
 * effect at once. When no int is stored, the value shipped in resources is used.
 */
package com.appyet.manager;

import android.content.Context;

import com.magic.soccer.predictions.R;

/**
 * Where the forum screens offer search: 1 in the toolbar's menu, 2 as the toolbar's search text.
 */
public class DisplaySettings {
    private final Context context;

    public DisplaySettings(Context context) {
        this.context = context;
    }

    public int getSearchButtonMode() {
        return SettingsManager.preferences(context).getInt("setting_search_button_mode",
                context.getResources().getInteger(R.integer.setting_search_button_mode));
    }
}
