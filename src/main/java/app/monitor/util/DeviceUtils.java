/*
 * Reads device figures fresh from Android services on each call: free storage from StatFs, free
 * memory from ActivityManager, CPU use from process times, and network state from
 * ConnectivityManager. Storage read failures and a missing ActivityManager come back as 0 instead
 * of an exception. The network checks and the device UUID go through AppMonitor, so they need it
 * initialised with an application.
 */
package app.monitor.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.os.SystemClock;

import app.monitor.core.AppMonitor;

import java.io.File;
import java.util.UUID;

/**
 * Device figures read from the platform each time they are asked for.
 */
public final class DeviceUtils {

    /**
     * Free bytes on the data partition.
     */
    public static long getDataStorageSize() {
        return getAvailableBytes(Environment.getDataDirectory());
    }

    /**
     * Free bytes on the external storage.
     */
    public static long getExternalStorageSize() {
        return getAvailableBytes(Environment.getExternalStorageDirectory());
    }

    private static long getAvailableBytes(File dir) {
        // Any throwable, such as a path StatFs cannot stat, reads as 0 free bytes, so a failed
        // read looks like a full disk.
        try {
            return new StatFs(dir.getPath()).getAvailableBytes();
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Free memory in bytes as the ActivityManager sees it.
     */
    public static long getAvailableRam(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return 0;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }

    /**
     * Percent of one core this process has used since it started.
     */
    public static float getCpuUsage(Context context) {
        // Both times come from the same elapsed-realtime clock, so the difference is the process's
        // wall age in milliseconds.
        long wallMillis = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
        // A zero or negative span would divide by zero or flip the sign, so it reads as 0.
        if (wallMillis <= 0) {
            return 0f;
        }
        // For example, 3000 ms of CPU over 12000 ms of wall time gives 25. Busy threads on several
        // cores can push it above 100.
        return Process.getElapsedCpuTime() * 100f / wallMillis;
    }

    /**
     * A random id made on first use and kept in the monitor's preferences.
     */
    public static synchronized String getDeviceUuid(Context context) {
        SharedPreferences preferences = AppMonitor.getInstance().getPreferences();
        String uuid = preferences.getString("device_uuid", null);
        // Synchronized, so two first callers in this process share one id instead of each storing
        // their own.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // apply updates the in-memory preferences at once and writes to disk later, so later
            // calls see the id right away.
            preferences.edit().putString("device_uuid", uuid).apply();
        }
        return uuid;
    }

    public static boolean isWifi() {
        NetworkInfo networkInfo = getConnectivityManager().getActiveNetworkInfo();
        // Only a connected active network of type wifi counts. With no active network the answer
        // is false.
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isWifiAvailable() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileAvailable() {
        return isConnected(ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnected(int type) {
        // Looks at the network of that type whether or not it is the active one, so wifi and
        // mobile can both read as available.
        NetworkInfo networkInfo = getConnectivityManager().getNetworkInfo(type);
        return networkInfo != null && networkInfo.isConnected();
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) AppMonitor.getInstance().getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
