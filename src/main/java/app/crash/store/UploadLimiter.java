/*
 * Rations uploads using three preference keys per type. day_<type> holds the day number of the
 * last record, count_<type> the uploads counted on that day, and last_<type>_<md5> the time of the
 * last upload of that stack. The day number is current milliseconds divided by a day, so days roll
 * over at UTC midnight, and a count from an older day reads as 0. The two isUpload methods take
 * the limit and interval from CrashManager's report policy.
 */
package app.crash.store;

import android.content.SharedPreferences;

import app.crash.core.CrashManager;
import app.monitor.config.ReportPolicy;
import app.monitor.core.AppMonitor;

/**
 * Counts uploads per type and day, and keeps the last upload time per stack md5 and type, in the
 * monitor's preferences.
 */
public final class UploadLimiter {

    private static final long DAY_MILLIS = 86400000L;

    /**
     * Synchronized on the class with the readers, so the read of today's count and the write of
     * count plus one are not interleaved with another record.
     */
    public static synchronized void record(String md5, int type, long time) {
        SharedPreferences preferences = AppMonitor.getInstance().getPreferences();
        preferences.edit()
                .putLong("day_" + type, today())
                .putInt("count_" + type, getTodayCount(preferences, type) + 1)
                .putLong("last_" + type + "_" + md5, time)
                .commit();
    }

    public static synchronized boolean canUploadToday(int type, int dailyLimit) {
        return getTodayCount(AppMonitor.getInstance().getPreferences(), type) < dailyLimit;
    }

    /**
     * False when an upload of the md5 and type was recorded within interval before time.
     */
    public static synchronized boolean canUploadByFrequency(String md5, int type, long time, long interval) {
        long last = AppMonitor.getInstance().getPreferences().getLong("last_" + type + "_" + md5, -1);
        // A missing entry (-1), or one later than time as after the clock was set back, allows the
        // upload. For example, last 1000, time 5000 and interval 3000 gives 4000 >= 3000, so it is
        // allowed.
        return last < 0 || last > time || time - last >= interval;
    }

    public static boolean isUploadAllowedToday(int type) {
        return canUploadToday(type, getPolicy().getLimit(type));
    }

    public static boolean isUploadAllowed(String md5, int type, long time) {
        return canUploadByFrequency(md5, type, time, getPolicy().getDelayMillis(type));
    }

    private static ReportPolicy getPolicy() {
        return CrashManager.getInstance().getReportPolicy();
    }

    private static int getTodayCount(SharedPreferences preferences, int type) {
        // For example, with day_<type> at 19700 and today at 19701, the stored count is ignored
        // and 0 is returned.
        return preferences.getLong("day_" + type, -1) == today() ? preferences.getInt("count_" + type, 0) : 0;
    }

    private static long today() {
        return CrashManager.getCurrentTime() / DAY_MILLIS;
    }
}
