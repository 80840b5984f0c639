package app.crash.store;

import android.content.Context;

import app.monitor.core.AppMonitor;

import java.io.File;

/**
 * Where crash files and xlog record files live, under the monitor's data dir.
 */
public final class CrashFileStore {

    public static File getCrashDir(Context context) {
        return getDir("crash");
    }

    /**
     * The name starts with the scene, e.g. "java_1700000000000.json".
     */
    public static File getCrashFile(Context context, String scene, long crashTime) {
        return new File(getCrashDir(context), scene + "_" + crashTime + ".json");
    }

    public static File getXlogRecordFile(Context context, String prefix, long recordTime) {
        return new File(getDir("xlog"), prefix + "_" + recordTime);
    }

    private static File getDir(String name) {
        File dir = new File(AppMonitor.getInstance().getDataDir(), name);
        dir.mkdirs();
        return dir;
    }
}
