/*
 * Stand-in for the ad SDK, which can't be had: called members only, enough for the views to run.
 */
package sdk.lib.ad.thread;

import android.os.Handler;
import android.os.Looper;

public class HandlerUtils {

    /** A handler on the main looper. */
    public static Handler getHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
