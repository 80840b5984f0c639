/*
 * Supplies the crash monitor's Logger for this run. The app id, device id, version, channel,
 * platform and build type are fixed strings, the brand comes from the platform's build constants,
 * and root is always reported false. Every other fact and every log call is passed to the LogUtils
 * static method of the same purpose, with this logger as the first argument. That lets LogUtils
 * read the fixed facts back from it.
 */
package example;

import android.os.Build;

import androidx.annotation.NonNull;

import app.monitor.log.LogUtils;
import app.monitor.log.Logger;

import java.util.Map;

/**
 * The caller's Logger: its own app facts, the rest drawn from LogUtils' defaults.
 */
public class ExampleLogger implements Logger {

    @NonNull
    @Override
    public String getAppId() {
        return "com.valdanor.amiibo";
    }

    @Override
    public String getDeviceId() {
        // CrashManager.saveCrashInfo copies this id into each crash record it hands to
        // CrashReportIntentService.
        return "example-device";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public String getChannel() {
        return "example";
    }

    @NonNull
    @Override
    public String getUserAgent() {
        return LogUtils.getUserAgent(this);
    }

    @Override
    public long getTimestamp() {
        return LogUtils.getTimestamp(this);
    }

    @Override
    public boolean isEnabled() {
        return LogUtils.isEnabled(this);
    }

    @Override
    public boolean isReleased() {
        // saveCrashInfo reads this once per crash and puts the answer into both of the record's
        // last two flags. Here LogUtils' default decides it.
        return LogUtils.isReleased(this);
    }

    @Override
    public String getSessionId() {
        return LogUtils.getSessionId(this);
    }

    @Override
    public String getRegion() {
        return LogUtils.getRegion(this);
    }

    @NonNull
    @Override
    public String getPlatform() {
        return "ANDROID";
    }

    @Override
    public boolean isDebug() {
        return LogUtils.isDebug(this);
    }

    @Override
    public void debug(String tag, String msg) {
        LogUtils.debug(this, tag, msg);
    }

    @Override
    public void info(String tag, String msg) {
        LogUtils.info(this, tag, msg);
    }

    @Override
    public void error(String tag, String msg) {
        // The three-argument error goes to LogUtils.logError, while errorWithThrowable below goes
        // to LogUtils.error.
        LogUtils.logError(this, tag, msg);
    }

    @Override
    public void errorWithThrowable(String tag, String msg, Throwable throwable) {
        LogUtils.error(this, tag, msg, throwable);
    }

    @Override
    public void infoWithThrowable(String tag, String msg, Throwable throwable) {
        LogUtils.infoWithThrowable(this, tag, msg, throwable);
    }

    @Override
    public void warn(String tag, String msg, Throwable throwable) {
        LogUtils.warn(this, tag, msg, throwable);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, String> getExtras() {
        // The unchecked suppression covers LogUtils.getExtras' return being taken as a map of
        // strings.
        return LogUtils.getExtras(this);
    }

    @Override
    public String getBrand() {
        // Taken from android.os.Build at call time, so it follows the device or test environment
        // rather than a fixed value.
        return Build.BRAND;
    }

    @Override
    public String getBuildType() {
        return "debug";
    }

    @Override
    public boolean isRooted() {
        return false;
    }
}
