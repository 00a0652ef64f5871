/*
 * Wraps a DownloadIndex and turns its checked IOException into a logged error and a null result,
 * so callers only test for null.
 */
package com.appyet.exoplayer;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadIndex;

import java.io.IOException;

import app.core.util.AppLogger;

/**
 * Reads media downloads from ExoPlayer's download index, where a download's id is its media url.
 */
public class DownloadTracker {
    private final DownloadIndex downloadIndex;

    public DownloadTracker(DownloadIndex downloadIndex) {
        this.downloadIndex = downloadIndex;
    }

    /**
     * The download of the media url, or null when there is none or the index cannot be read.
     */
    public Download getDownload(String url) {
        try {
            // DownloadIndex.getDownload itself returns null when no download has this id, so null
            // here covers both a missing download and a read failure.
            return downloadIndex.getDownload(url);
        } catch (IOException ex) {
            AppLogger.logException(ex);
            return null;
        }
    }
}
