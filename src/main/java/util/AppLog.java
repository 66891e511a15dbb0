/*
 * Three static helpers pass a message to the Android log under the single AppLog tag, at info,
 * debug or error level.
 */
package util;

import android.util.Log;

/**
 * The app's log lines, written to the Android log at the level each method names.
 */
public class AppLog {
    private static final String TAG = "AppLog";

    public static void print(String message) {
        Log.i(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
