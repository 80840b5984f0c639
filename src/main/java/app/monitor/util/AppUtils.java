package app.monitor.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import app.monitor.core.AppMonitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;

/**
 * Process and package facts of the running app. The process and package names are read once and
 * kept until refresh.
 */
public final class AppUtils {

    private static String processName;
    private static String packageName;

    /**
     * Lower-case hex MD5 of the text's UTF-8 bytes; "" for null text.
     */
    public static String md5(String text) {
        if (text == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Asks the ActivityManager of the application AppMonitor was given, then /proc; "" when
     * neither knows the pid.
     */
    public static String getProcessNameByPid(int pid) {
        return getProcessNameByPid(AppMonitor.getInstance().getApplication(), pid);
    }

    private static String getProcessNameByPid(Context context, int pid) {
        ActivityManager.RunningAppProcessInfo processInfo = context == null ? null : findProcess(context, pid);
        if (processInfo != null) {
            return processInfo.processName;
        }
        byte[] cmdline = FileUtil.readFile(new File("/proc/" + pid + "/cmdline"));
        if (cmdline == null) {
            return "";
        }
        String name = new String(cmdline);
        int end = name.indexOf('\0');
        return (end == -1 ? name : name.substring(0, end)).trim();
    }

    /**
     * The process's lines in the device log, as logcat dumps them; "" where no log can be read.
     */
    public static String getLogcat(int pid) {
        try {
            java.lang.Process logcat = new ProcessBuilder("logcat", "-d", "-v", "threadtime", "--pid=" + pid).start();
            try (InputStream in = logcat.getInputStream()) {
                return new String(FileUtil.readStream(in), "UTF-8");
            }
        } catch (IOException e) {
            return "";
        }
    }

    public static boolean isInForeground(Context context) {
        ActivityManager.RunningAppProcessInfo processInfo = findProcess(context, Process.myPid());
        return processInfo != null
                && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /**
     * The ActivityManager's entry for the pid, or null.
     */
    private static ActivityManager.RunningAppProcessInfo findProcess(Context context, int pid) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager == null ? null : activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
                if (processInfo.pid == pid) {
                    return processInfo;
                }
            }
        }
        return null;
    }

    public static boolean isMainProcess(Application application) {
        return getPackageName(application).equals(getProcessName(application));
    }

    /**
     * Falls back to the package name when the pid is known nowhere.
     */
    public static synchronized String getProcessName(Application application) {
        if (TextUtils.isEmpty(processName)) {
            processName = getProcessNameByPid(application, Process.myPid());
            if (TextUtils.isEmpty(processName)) {
                processName = getPackageName(application);
            }
        }
        return processName;
    }

    public static synchronized String getPackageName(Application application) {
        if (TextUtils.isEmpty(packageName)) {
            packageName = application.getPackageName();
        }
        return packageName;
    }

    public static synchronized void refresh(Application application) {
        processName = null;
        packageName = null;
        getProcessName(application);
    }
}
