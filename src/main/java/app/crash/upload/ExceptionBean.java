/*
 * Holds one captured JVM exception as built by CrashProcessor.buildExceptionBean.
 * buildThreadsJson, buildJavaCrashJson and the header providers' onReport read it. Fields are
 * public and also set through setters.
 */
package app.crash.upload;

import androidx.annotation.Nullable;

import java.util.Map;

public class ExceptionBean {

    public String exceptionName;
    public String exceptionInfo;
    /**
     * Logger timestamp taken at build time; crashId holds the same value as text.
     */
    public long crashTime;
    /**
     * Frames joined by "\n", each trimmed and without its "at " prefix. buildThreadsJson splits
     * this text on "\n", and uploadCaughtException hashes it for the upload limits.
     */
    public String crashStacks;
    /**
     * Uptime in seconds from AppMonitor when the bean is built.
     */
    public long liveTime;
    /**
     * buildThreadsJson leaves out every live thread with this name from its other-threads list.
     */
    public String crashThreadName;
    public long crashThreadId;
    // 1 JVM异常
    public int crashType;
    /**
     * Set from the logger's debug flag.
     */
    public boolean appStartByUser;
    public String crashId;

    @Nullable
    public Map<String, String> extraInfo;

    public String getCrashStacks() {
        return crashStacks;
    }

    public void setCrashStacks(String crashStacks) {
        this.crashStacks = crashStacks;
    }

    public String getExceptionName() {
        return exceptionName;
    }

    public void setExceptionName(String exceptionName) {
        this.exceptionName = exceptionName;
    }

    public String getExceptionInfo() {
        return exceptionInfo;
    }

    public void setExceptionInfo(String exceptionInfo) {
        this.exceptionInfo = exceptionInfo;
    }

    public long getCrashTime() {
        return crashTime;
    }

    public void setCrashTime(long crashTime) {
        this.crashTime = crashTime;
    }

    public String getCrashThreadName() {
        return crashThreadName;
    }

    public void setCrashThreadName(String crashThreadName) {
        this.crashThreadName = crashThreadName;
    }

    public long getCrashThreadId() {
        return crashThreadId;
    }

    public void setCrashThreadId(long crashThreadId) {
        this.crashThreadId = crashThreadId;
    }

    public void setCrashType(int crashType) {
        this.crashType = crashType;
    }


    public void setLiveTime(long liveTime) {
        this.liveTime = liveTime;
    }

    public void setCrashId(String crashId) {
        this.crashId = crashId;
    }

    public void setAppStartByUser(boolean appStartByUser) {
        this.appStartByUser = appStartByUser;
    }

    @Nullable
    public Map<String, String> getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(Map<String, String> extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Used in log lines and prints the full stack text and extras.
     */
    @Override
    public String toString() {
        return "ExceptionBean{" +
                "id=" + crashId +
                ", crashTime=" + crashTime +
                ", liveTime=" + liveTime +
                ", exceptionName='" + exceptionName + '\'' +
                ", exceptionInfo='" + exceptionInfo + '\'' +
                ", crashStacks='" + crashStacks + '\'' +
                ", crashThreadName='" + crashThreadName + '\'' +
                ", crashThreadId=" + crashThreadId +
                ", crashType=" + crashType +
                ", appStartByUser=" + appStartByUser +
                ", extraInfo=" + extraInfo +
                '}';
    }
}
