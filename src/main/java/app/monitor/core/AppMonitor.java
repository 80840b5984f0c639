/*
 * Process-wide singleton that holds the Application, process name, logger, start time and data
 * directory for the monitoring code. It must be initialised through one of the init overloads
 * before most getters work: each overload fills missing arguments and falls through to the
 * four-argument form. That form registers the lifecycle forwarder and posts a ProcessSetUpdater to
 * the scheduler's handler, so the running-process set is filled later on that handler's thread.
 * Other classes read the logger, Application and foreground flag through getInstance().
 */
package app.monitor.core;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import app.monitor.log.Logger;
import app.monitor.report.AppInfo;
import app.monitor.schedule.Scheduler;
import app.monitor.util.AppUtils;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppMonitor {

    /**
     * Volatile so the unlocked first check in getInstance sees a fully built object.
     */
    public static volatile AppMonitor instance = null;
    /**
     * Listeners that ActivityCallbacks forwards to; code that iterates it locks on this set.
     */
    public HashSet<Application.ActivityLifecycleCallbacks> lifecycleCallbacks = new HashSet<Application.ActivityLifecycleCallbacks>();
    public Application.ActivityLifecycleCallbacks lifecycleListener;
    public Application application;
    public String processName;
    public String dataDir;
    public boolean foreground;
    public long startTime;
    public Logger logger;
    /**
     * Cached snapshot written by ProcessSetUpdater; it stays null until the posted task has run.
     */
    public Set<String> runningProcesses;
    public Handler handler;

    public AppMonitor() {
        lifecycleListener = new ActivityCallbacks(this);
    }

    /**
     * Queries the system on every call rather than returning the cached field.
     */
    public Set<String> getRunningProcesses() {
        return queryRunningProcesses();
    }

    public void setRunningProcesses(Set<String> runningProcesses) {
        this.runningProcesses = runningProcesses;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public HashSet<Application.ActivityLifecycleCallbacks> getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    /**
     * Double-checked locking: the fast path skips the lock once the instance exists, and the check
     * inside the lock keeps two racing threads from creating two monitors.
     */
    public static AppMonitor getInstance() {
        if (instance != null) return instance;

        synchronized (AppMonitor.class) {
            if (instance == null) {
                instance = new AppMonitor();
            }
        }

        return instance;
    }

    public Application getApplication() {
        return application;
    }

    public void init(@NonNull final Application application, @NonNull final Logger logger) {
        final String processName = AppUtils.getProcessName(application);
        init(application, processName, logger);
    }

    public void init(@NonNull final Application application, @NonNull final String processName,
            @NonNull final Logger logger) {
        // Uptime baseline uses elapsedRealtime, which keeps counting during deep sleep and is
        // unaffected by wall-clock changes.
        long startTime = SystemClock.elapsedRealtime();
        init(application, processName, logger, startTime);
    }

    public void init(@NonNull final Application application, @NonNull final String processName,
            @NonNull final Logger logger, long startTime) {
        this.application = application;
        this.processName = processName;
        this.logger = logger;
        this.startTime = startTime;
        // Registered before the handler task is posted, so lifecycle events start flowing even if
        // the process query has not run yet.
        application.registerActivityLifecycleCallbacks(lifecycleListener);
        handler = Scheduler.getInstance().getHandler();
        // Posted rather than run inline, so the ActivityManager query runs on the scheduler's
        // handler thread instead of inside init.
        handler.post(new ProcessSetUpdater(this));

        try {
            // getExternalFilesDir can return null when shared storage is unavailable; the
            // resulting NullPointerException is caught and the app's internal files directory is
            // used instead.
            dataDir = application.getExternalFilesDir("papm4sdk").getPath();
        } catch (Throwable t) {
            dataDir = application.getFilesDir() + File.separator + "papm4sdk";
        }
    }

    public void setUserId(@NonNull final String userId) {
        AppInfo.getInstance().setUserId(userId);
    }

    public Logger getLogger() {
        return logger;
    }

    public final Set<String> queryRunningProcesses() {
        Set<String> runningProcesses = new HashSet<String>();

        ActivityManager activityManager = (ActivityManager) application.getSystemService(
                Context.ACTIVITY_SERVICE);
        // Returns an empty, never null, set when the service or its process list is missing.
        if (activityManager == null) {
            return runningProcesses;
        }

        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null || processes.isEmpty()) {
            return runningProcesses;
        }

        for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
            runningProcesses.add(processInfo.processName);
        }

        return runningProcesses;
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isMainProcess() {
        // Needs init to have run, since processName and application are dereferenced here.
        return processName.equals(application.getPackageName());
    }

    /**
     * 获取应用启动经过的时间，为 ELAPSED_REALTIME 计数的秒数
     *
     * @return 启动后的秒数
     */
    public long getUptimeSeconds() {
        long current = SystemClock.elapsedRealtime();
        // Integer division truncates: for example, a start of 5000 ms and a current time of 125400
        // ms gives 120400 / 1000 = 120 seconds.
        return (current - startTime) / 1000;
    }

    public String getDataDir() {
        return dataDir;
    }

    @NonNull
    public SharedPreferences getPreferences() {
        return application.getSharedPreferences("papm_sp_" + AppUtils.getPackageName(application),
                Context.MODE_PRIVATE);
    }

    public String getProcessName() {
        return processName;
    }
}
