/*
 * Sends each message to the Android debug log under the DebugLog tag.
 */
package logging;

import android.util.Log;

/**
 * Debug trace of the app's steps, written to the Android log.
 */
public class DebugLog {

    public static void log(String message) {
        Log.d("DebugLog", message);
    }
}
