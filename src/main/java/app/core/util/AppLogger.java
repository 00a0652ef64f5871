package app.core.util;

import android.util.Log;

/**
 * The app's one logger: what a screen catches and carries on from is written to the log.
 */
public class AppLogger {
    private static final String TAG = "App";

    public static void logException(Exception ex) {
        Log.w(TAG, ex);
    }

    public static void logError(Throwable error) {
        Log.e(TAG, "error", error);
    }
}
