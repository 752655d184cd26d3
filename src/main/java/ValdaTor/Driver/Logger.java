/*
 * Sends a tag and a message to Android's log at debug level.
 */
package ValdaTor.Driver;

import android.util.Log;

/**
 * The drivers' debug log.
 */
public class Logger {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
