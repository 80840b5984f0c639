/*
 * Thin wrappers over android.util.Log; debug output is dropped unless DebugFlags.DEBUG is on at
 * the moment of the call.
 */
package app.util;

import android.util.Log;

public final class DownloadLog {

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    /** Logged only with DebugFlags.DEBUG. */
    public static void debug(String tag, String msg) {
        if (DebugFlags.DEBUG) {
            Log.d(tag, msg);
        }
    }
}
