/*
 * Keeps one process-wide instance in a static field. getSingle returns null until init has run,
 * and each init replaces the instance. The tracker and its database-backed index are built on the
 * first getExoDownloadTracker call, under the instance lock, so concurrent first calls share one
 * tracker.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;

/**
 * The app's one access to media downloads. init runs at the app's start and does no work; the
 * tracker and ExoPlayer's download index under it are made when first asked for.
 */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;

    private final Context context;
    private DownloadTracker downloadTracker;

    private ExoDownLoadManger(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        // Storing the application context keeps the instance from holding on to an activity.
        single = new ExoDownLoadManger(context.getApplicationContext());
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public synchronized DownloadTracker getExoDownloadTracker() {
        if (downloadTracker == null) {
            downloadTracker = new DownloadTracker(new DefaultDownloadIndex(new ExoDatabaseProvider(context)));
        }
        return downloadTracker;
    }
}
