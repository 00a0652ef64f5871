/*
 * Reads the auto-play setting once, in the constructor, with the shipped boolean as default. A
 * later stored change shows only in a new instance or through direct assignment to the public
 * field.
 */
package com.appyet.manager;

import android.content.Context;

import com.magic.soccer.predictions.R;

/**
 * How images load: MetadataSetting.IsAutoPlayGif starts animated images on their own.
 */
public class ImageSettings {
    public final Metadata MetadataSetting = new Metadata();

    public ImageSettings(Context context) {
        MetadataSetting.IsAutoPlayGif = SettingsManager.preferences(context).getBoolean("setting_auto_play_gif",
                context.getResources().getBoolean(R.bool.setting_auto_play_gif));
    }

    public static class Metadata {
        public boolean IsAutoPlayGif;
    }
}
