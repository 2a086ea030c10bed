package pe.rendarex.stats.util;

import android.util.Log;

/**
 * Debug log of the stats SDK.
 */
public class Logger {
    private static final String TAG = "AppApeStats";

    public static void log(String message) {
        // All SDK messages share the tag AppApeStats, at debug level.
        Log.d(TAG, message);
    }
}
