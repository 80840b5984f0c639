/*
 * Keeps one CrashManager per process that owns the header provider set, a default report policy
 * and the installed CrashHandler. init wraps whatever default uncaught-exception handler is
 * present and installs the wrapper as the new default. The handler gets this same provider set, so
 * providers added after init are still seen at crash time. saveCrashInfo turns a saved crash file
 * into a ParcelableRecord and starts CrashReportIntentService with it. It reads the application
 * and logger from AppMonitor, so AppMonitor must have been initialised first.
 */
package app.crash.core;

import android.app.Application;
import android.content.Intent;

import app.crash.upload.ExceptionBean;
import app.monitor.config.HeaderProvider;
import app.monitor.config.PolicyUtils;
import app.monitor.config.ReportPolicy;
import app.monitor.core.AppMonitor;
import app.monitor.core.PapmLog;
import app.monitor.log.Logger;
import app.monitor.report.AppInfo;
import base.crash.model.ParcelableRecord;
import com.valdanor.pinduoduo.apm4sdk.crash.service.CrashReportIntentService;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the crash handler, the header providers and the report policy of the process.
 */
public class CrashManager {

    private static final String TAG = "Papm.Crash.Manager";

    /**
     * Volatile so the unlocked read in getInstance sees a fully built manager.
     */
    public static volatile CrashManager instance = null;
    /**
     * Callers add their providers here, locking the set as CrashProcessor.collectExtraInfo does.
     */
    public final Set<HeaderProvider> headerProviders = new HashSet<HeaderProvider>();
    public final ReportPolicy reportPolicy = new DefaultPolicy();
    public CrashHandler crashHandler;

    public static CrashManager getInstance() {
        // Fast path without the lock once the manager exists. The second check under the lock
        // keeps two racing first callers from creating two managers.
        if (instance != null) return instance;

        synchronized (CrashManager.class) {
            if (instance == null) {
                instance = new CrashManager();
            }
        }

        return instance;
    }

    /**
     * Installs the crash handler in front of the default uncaught-exception handler, once.
     */
    public static void init() {
        CrashManager manager = getInstance();
        // Locking the manager makes check-and-install one step, so concurrent calls install one
        // handler and any later call returns without touching the default.
        synchronized (manager) {
            if (manager.crashHandler != null) {
                return;
            }
            // The current default is kept as previous, so after the crash is reported it still
            // reaches the handler that was there before.
            manager.crashHandler = new CrashHandler(Thread.getDefaultUncaughtExceptionHandler(), manager.headerProviders);
            Thread.setDefaultUncaughtExceptionHandler(manager.crashHandler);
        }
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public Set<HeaderProvider> getHeaderProviders() {
        return headerProviders;
    }

    public ReportPolicy getReportPolicy() {
        return reportPolicy;
    }

    /**
     * Hands a saved crash file to CrashReportIntentService, with the limits of the type 1 policy.
     */
    public static void saveCrashInfo(ExceptionBean exceptionBean, String path, String scene) {
        Application application = AppMonitor.getInstance().getApplication();
        Logger logger = AppMonitor.getInstance().getLogger();
        ReportPolicy policy = getInstance().getReportPolicy();
        boolean isRelease = logger.isReleased();
        // isRelease fills both of the record's last two flags. The limit and delay are the
        // policy's values for event type 1, which DefaultPolicy takes from PolicyUtils.
        ParcelableRecord record = new ParcelableRecord(path, AppInfo.getInstance().getUserId(), logger.getDeviceId(),
                exceptionBean.getCrashTime(), policy.getLimit(1), policy.getDelayMillis(1), isRelease, isRelease);
        Intent intent = new Intent(application, CrashReportIntentService.class);
        intent.setAction(CrashReportIntentService.CRASH_REPORT_ACTION);
        intent.putExtra(CrashReportIntentService.CRASH_INTENT_EXTRA, record);
        // Only starts the service; the upload itself happens wherever CrashReportIntentService
        // handles the intent.
        application.startService(intent);
        PapmLog.info(TAG, "saveCrashInfo " + scene + ": " + path);
    }

    /**
     * Allows every stack, as there is no deny list; the numbers are PolicyUtils' defaults.
     */
    static final class DefaultPolicy implements ReportPolicy {
        @Override
        public boolean isAllowed(@NonNull List<String> stacks) {
            // Returns true for any stack list, an empty one included.
            return true;
        }

        @Override
        public long getDelayMillis(int eventType) {
            return PolicyUtils.getTimeoutMillis(this, eventType);
        }

        @Override
        public int getLimit(int eventType) {
            return PolicyUtils.getMaxCount(this, eventType);
        }

        @Override
        public void flush() {
            PolicyUtils.reset(this);
        }
    }
}
