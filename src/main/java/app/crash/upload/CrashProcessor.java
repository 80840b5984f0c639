/*
 * Turns Java throwables into crash report JSON and then either stores it or uploads it. Uncaught
 * crashes go through onJvmCrashHappened: buildExceptionBean flattens the stack, the report policy
 * may drop it, and buildJavaCrashJson assembles the payload with buildThreadsJson. The JSON is
 * then written to a file. checkCachedCrashFiles later replays those files in the main process
 * under UploadLimiter's daily and per-stack limits. uploadCaughtException sends handled exceptions
 * directly. Loading the class runs CrashManager.init() first.
 */
package app.crash.upload;

import android.app.Application;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.monitor.config.HeaderProvider;
import app.crash.core.CrashManager;
import app.crash.store.CrashFileStore;
import app.crash.store.UploadLimiter;
import app.monitor.core.AppMonitor;
import app.monitor.core.PapmLog;
import app.monitor.log.Logger;
import app.monitor.report.AppInfo;
import app.monitor.report.AppInfoJson;
import app.monitor.report.CatonInfoJson;
import app.monitor.report.CrashInfoJson;
import app.monitor.report.DeviceInfoJson;
import app.monitor.report.StackFrameJson;
import app.monitor.report.ThreadInfoJson;
import app.monitor.upload.CrashReporter;
import app.monitor.util.AppUtils;
import app.monitor.util.DeviceUtils;
import app.monitor.util.FileUtil;
import app.monitor.util.SizeFormatter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashProcessor {

    private static final String TAG = "Papm.Crash.Processor";

    static {
        // Runs once when the class is first loaded, before any static method here executes. This
        // makes CrashManager ready for the getCurrentTime and getInstance calls below.
        CrashManager.init();
    }

    /**
     * Renders the throwable with printStackTrace and keeps every later line as a trimmed frame
     * without its leading "at ". For example, "java.lang.IllegalStateException: boom\n\tat
     * a.B.c(B.java:10)" gives crashStacks "a.B.c(B.java:10)". Lines such as "Caused by: ..." stay
     * in the text. If the rendered trace is empty, a bean with only default fields is returned.
     */
    public static ExceptionBean buildExceptionBean(Throwable throwable, Thread thread, Set<HeaderProvider> headerProviders) {
        ExceptionBean exceptionBean = new ExceptionBean();
        String throwableStackTrace;
        {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            throwable.printStackTrace(new PrintStream(os));
            throwableStackTrace = os.toString();
        }
        if (TextUtils.isEmpty(throwableStackTrace)) {
            PapmLog.info(TAG, "buildDetailExceptionBean throwableStackTrace is empty.");
            return exceptionBean;
        }
        StringBuilder simpleStackTraceBuilder = new StringBuilder();
        String[] stackTraceElements = throwableStackTrace.split("\n");
        if (stackTraceElements == null) {
            PapmLog.info(TAG, "buildDetailExceptionBean stackTraceElements is null.");
            return exceptionBean;
        }

        int endIndex = stackTraceElements.length;
        // Index 0 is the "Name: message" header line, which is skipped because the exception name
        // and message are stored separately below.
        for (int i = 1; i < endIndex; i++) {
            String item = stackTraceElements[i].trim();
            if (!TextUtils.isEmpty(item)) {
                if (item.startsWith("at ")) {
                    item = item.substring(3);
                }
                simpleStackTraceBuilder.append(item);
                if (i != endIndex - 1) {
                    simpleStackTraceBuilder.append("\n");
                }
            }
        }

        exceptionBean.setExceptionName(throwable.getClass().getName());
        exceptionBean.setCrashThreadName(thread.getName());
        exceptionBean.setCrashThreadId(thread.getId());
        exceptionBean.setExceptionInfo(throwable.getMessage());
        exceptionBean.setCrashStacks(simpleStackTraceBuilder.toString());
        exceptionBean.setCrashType(1);
        exceptionBean.setExtraInfo(collectExtraInfo(headerProviders));
        // crashTime comes from the logger's timestamp, and crashId is that same value as text, so
        // two crashes with the same timestamp share an id.
        exceptionBean.setCrashTime(AppMonitor.getInstance().getLogger().getTimestamp());
        exceptionBean.setLiveTime(AppMonitor.getInstance().getUptimeSeconds());
        exceptionBean.setCrashId(String.valueOf(exceptionBean.getCrashTime()));
        exceptionBean.setAppStartByUser(AppMonitor.getInstance().getLogger().isDebug());
        return exceptionBean;
    }

    /**
     * Asks CrashFileStore for the file for this scene and time, writes the JSON text into it and
     * returns its path. onJvmCrashHappened passes that path on to CrashManager.saveCrashInfo.
     */
    public static String saveCrashFile(JSONObject json, String crashScene, long crashTime) {
        File crashFile = CrashFileStore.getCrashFile(AppMonitor.getInstance().getApplication(), crashScene, crashTime);
        FileUtil.writeFile(json.toString().getBytes(), crashFile);
        return crashFile.getPath();
    }

    /**
     * HeaderProvider列表 => extra(Map)
     */
    public static Map<String, String> collectExtraInfo(Set<HeaderProvider> providers) {
        if (providers == null) {
            return null;
        }
        Map<String, String> extraInfo = new HashMap<>();
        // Iteration holds the set's own monitor, so code that changes the set under the same lock
        // cannot interleave with it. notifyCrashListeners locks the same way.
        synchronized (providers) {
            for (HeaderProvider headerProvider : providers) {
                Map<String, String> exInfo = headerProvider.getHeaders();
                if (exInfo == null || exInfo.isEmpty()) {
                    continue;
                }
                extraInfo.putAll(exInfo);
            }
        }
        return extraInfo;
    }

    /**
     * 解析异常堆栈的异常链信息封装成相关的对象。
     */
    public static JSONArray buildThreadsJson(ExceptionBean exceptionBean) {
        JSONArray threadsJson = new JSONArray();
        JSONArray mainStackTraceElements = new JSONArray();
        String[] stackTraceElements = exceptionBean.getCrashStacks().split("\n");
        int index = 0;
        for (String each : stackTraceElements) {
            JSONObject stackTraceJson = StackFrameJson.build(each, "", index++);
            mainStackTraceElements.put(stackTraceJson);
        }
        JSONObject mainThread = ThreadInfoJson.build(exceptionBean.getCrashThreadId(), mainStackTraceElements.length(), exceptionBean.getCrashThreadName() + ":" + exceptionBean.getCrashThreadId(), true, mainStackTraceElements);
        try {
            threadsJson.put(0, mainThread);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
        for (Map.Entry<Thread, StackTraceElement[]> mapEntry : stackTraces.entrySet()) {
            // Threads are matched by name, so any live thread with the crashing thread's name is
            // also left out rather than appearing next to index 0.
            if (exceptionBean.getCrashThreadName().equals(mapEntry.getKey().getName())) {
                continue;
            }
            JSONArray stackTraceElementsTemp = new JSONArray();
            StackTraceElement[] values = mapEntry.getValue();
            int countTemp = 0;
            for (StackTraceElement data : values) {
                JSONObject stackTraceJson = StackFrameJson.build(data.toString(), "", countTemp++);
                stackTraceElementsTemp.put(stackTraceJson);
            }
            // Threads with no frames are omitted.
            if (stackTraceElementsTemp.length() > 0) {
                threadsJson.put(ThreadInfoJson.build(mapEntry.getKey().getId(), stackTraceElementsTemp.length(), mapEntry.getKey().getName(), false, stackTraceElementsTemp));
            }
        }
        return threadsJson;
    }

    @SuppressWarnings("CharsetObjectCanBeUsed")
    public static JSONObject readCrashFile(File crashFile) {
        JSONObject crashJson = null;
        try {
            byte[] bytes = FileUtil.readFile(crashFile);
            if (bytes == null) {
                return null;
            }
            crashJson = new JSONObject(new String(bytes, Charset.forName("UTF-8")));
            JSONObject content = crashJson.getJSONObject("content");
            JSONObject crashInfoBase = content.getJSONObject("crashInfoBase");
            // 因为是补传的，所以设置实时上报时间
            crashInfoBase.put("reportTime", CrashManager.getCurrentTime() / 1000);
            content.put("crashInfoBase", crashInfoBase);
            crashJson.put("content", content);
        } catch (Throwable e) {
            PapmLog.errorWithThrowable(TAG, "", e);
        }
        return crashJson;
    }

    /**
     * 解析相关对象封装成需要上传的JSON。
     */
    public static JSONObject buildJavaCrashJson(String crashScene, ExceptionBean exceptionBean, Throwable throwable) {
        Logger logger = AppMonitor.getInstance().getLogger();
        JSONObject rootJson = null;
        try {
            String crashId = UUID.randomUUID().toString().replace("-", "");
            PapmLog.info(TAG, "crash id = " + crashId);
            Application application = AppMonitor.getInstance().getApplication();
            String aid = logger.getAppId();
            Map<String, String> otherData = logger.getExtras();
            if (otherData == null) {
                otherData = new HashMap<>();
            }
            // Bean extras are added after the logger extras, so the bean's value wins on a shared
            // key.
            Map<String, String> extra = exceptionBean.getExtraInfo();
            if (extra != null && !extra.isEmpty()) {
                otherData.putAll(extra);
            }
            String stackTrace = exceptionBean.getCrashStacks();
            // The stack hash is stored in otherData so that checkCachedCrashFiles can read it back
            // as content.appBase.otherData.crashStackMd5 for the per-stack limit. An empty hash is
            // not stored, so that lookup then yields an empty string.
            String crashStackMd5 = AppUtils.md5(stackTrace);
            if (!TextUtils.isEmpty(crashStackMd5)) {
                otherData.put("crashStackMd5", crashStackMd5);
            }
            // 添加存储空间大小
            otherData.put("dataStorageSize", SizeFormatter.formatSize(DeviceUtils.getDataStorageSize()));
            otherData.put("externalStorageSize", SizeFormatter.formatSize(DeviceUtils.getExternalStorageSize()));
            int pid = android.os.Process.myPid();
            JSONObject appJson = AppInfoJson.build(application.getPackageName(), "ANDROID", aid, AppInfo.getInstance().getBuildNo(),
                    logger.getBrand(), AppInfo.getInstance().getUserId(), logger.getSessionId(), logger.getUserAgent(),
                    logger.getPlatform(), "", mapToJson(otherData));
            JSONObject deviceJson = DeviceInfoJson.build(AppInfo.getInstance().getChannel(), AppInfo.getInstance().getUuid(), Build.BRAND, logger.getDeviceId(), Build.DISPLAY,
                    Build.CPU_ABI, Build.VERSION.RELEASE, AppInfo.getInstance().isNetworkAvailable(), application.getResources().getConfiguration().locale.getCountry(), (float) DeviceUtils.getExternalStorageSize());
            JSONArray threadsJson = buildThreadsJson(exceptionBean);
            String processName = AppMonitor.getInstance().getProcessName();
            String processNameByPid = AppUtils.getProcessNameByPid(pid);
            String logcat = AppUtils.getLogcat(pid);
            // Logcat longer than 204800 characters (200 × 1024) is dropped entirely rather than
            // cut. CachedFileUploadCallback also blanks it when the server answers 413.
            if (logcat != null && logcat.length() > 204800) {
                logcat = "";
            }
            // Both times passed here are CrashManager.getCurrentTime() in seconds, and
            // checkCachedCrashFiles multiplies crashInfoBase.crashTime by 1000 when it reads it
            // back. The thread label has the form "process###threadName###threadId".
            JSONObject contentJson = CatonInfoJson.build(crashId, appJson, deviceJson, CrashInfoJson.build(processName, CrashManager.getCurrentTime() / 1000L, CrashManager.getCurrentTime() / 1000L, Float.valueOf(DeviceUtils.getAvailableRam(application)), Float.valueOf(DeviceUtils.getCpuUsage(application)), Float.valueOf(DeviceUtils.getDataStorageSize()), AppUtils.isInForeground(application), processNameByPid, AppMonitor.getInstance().getUptimeSeconds() + "",
                    processName + "###" + exceptionBean.getCrashThreadName() + "###" + exceptionBean.getCrashThreadId(), SizeFormatter.formatAppSize(AppMonitor.getInstance().getApplication()), crashScene, exceptionBean.getExceptionName(), false, exceptionBean.getExceptionInfo(), "com.example", Build.MANUFACTURER, logcat, "", ""), threadsJson);
            rootJson = new JSONObject();
            rootJson.put("type", "JAVA_CRASH");
            rootJson.put("content", contentJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rootJson;
    }

    /**
     * Copies each entry into a new JSONObject as a string property. Callers pass a non-null map.
     */
    public static JSONObject mapToJson(Map<String, String> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }

    /**
     * Runs only in the main process. Files are sorted with CrashFileComparator and handled one at
     * a time. Unreadable files, files the per-stack limit rejects and files older than 14 days are
     * deleted. The rest are uploaded, and deletion and limiter recording are left to
     * CachedFileUploadCallback.
     */
    public static void checkCachedCrashFiles() {
        Application app = AppMonitor.getInstance().getApplication();
        if (AppUtils.isMainProcess(app)) {
            File crashDir = CrashFileStore.getCrashDir(app);
            File[] crashFiles = crashDir.listFiles(new CrashFileFilter());
            if (crashFiles == null || crashFiles.length == 0) {
                PapmLog.info(TAG, "checkCachedCrashFiles crashFiles is empty, return.");
                return;
            }
            Arrays.sort(crashFiles, new CrashFileComparator());
            int count = 0;
            for (File crashFile : crashFiles) {
                if (crashFile == null) {
                    continue;
                }
                // count rises only after a report is sent, so at most six files go out per call:
                // after the sixth, count is 6 and the next file ends the loop.
                if (count > 5) {
                    PapmLog.info(TAG, "checkCachedCrashFiles upload > 20 one time, return.");
                    break;
                }
                // The type-1 daily limit is checked before each file. Once it is reached, the
                // remaining files stay on disk for a later call.
                if (!UploadLimiter.isUploadAllowedToday(1)) {
                    PapmLog.info(TAG, "checkCachedCrashFiles can not upload today, return.");
                    break;
                }
                JSONObject json = readCrashFile(crashFile);
                if (json == null) {
                    crashFile.delete();
                    continue;
                }
                try {
                    String crashStackMd5 = json.optJSONObject("content").optJSONObject("appBase").optJSONObject("otherData").optString("crashStackMd5");
                    // The JSON stores crashTime in seconds; multiplying by 1000 gives milliseconds
                    // to compare with CrashManager.getCurrentTime(). A missing value gives 0,
                    // which would fail the age check below.
                    long crashTime = json.optJSONObject("content").optJSONObject("crashInfoBase").optLong("crashTime") * 1000;
                    if (!UploadLimiter.isUploadAllowed(crashStackMd5, 1, crashTime)) {
                        PapmLog.info(TAG, "checkCachedCrashFiles can not upload frequent, return. crashTime: " + crashTime + " currentTime: " + CrashManager.getCurrentTime());
                        crashFile.delete();
                        continue;
                    }
                    // 1209600000 ms is 14 × 24 × 3600 × 1000, which is 14 days.
                    if (CrashManager.getCurrentTime() - crashTime > 1209600000L) {
                        PapmLog.info(TAG, "checkCachedCrashFiles too old file, return. crashTime: " + crashTime + " currentTime: " + CrashManager.getCurrentTime());
                        crashFile.delete();
                        continue;
                    }
                    PapmLog.info(TAG, "checkCachedCrashFiles upload file: " + crashFile.getName());
                    boolean isRelease = AppMonitor.getInstance().getLogger().isReleased();
                    boolean enable = AppMonitor.getInstance().getLogger().isEnabled();
                    // The callback keeps the file, hash and time. It uses them to delete the file
                    // and record the upload on success, or to rewrite a smaller copy on a 413.
                    CrashReporter.report(json, new CachedFileUploadCallback(crashFile, crashStackMd5, crashTime, json), isRelease, enable);
                    count++;
                } catch (Throwable t) {
                    PapmLog.error(TAG, "checkCachedCrashFiles : " + Log.getStackTraceString(t));
                }
            }
        } else {
            PapmLog.info(TAG, "checkCachedCrashFiles not main process, return.");
        }
    }

    /**
     * Calls onReport on every provider while holding the set's lock. A null set does nothing. In
     * onJvmCrashHappened this runs only after the crash file has been written.
     */
    public static void notifyCrashListeners(@NonNull ExceptionBean exceptionBean, @Nullable Set<HeaderProvider> headerProviders) {
        if (headerProviders == null) {
            return;
        }
        synchronized (headerProviders) {
            for (HeaderProvider headerProvider : headerProviders) {
                headerProvider.onReport(exceptionBean);
            }
        }
    }

    /**
     * Handles an uncaught JVM crash by saving it instead of uploading it: the JSON goes to a
     * "java" crash file that checkCachedCrashFiles sends on a later call. A report-policy match
     * stops here. If the policy check itself throws, a warning is logged and the crash is still
     * saved.
     */
    public static void onJvmCrashHappened(Thread thread, Throwable throwable, Set<HeaderProvider> headerProviders) {
        ExceptionBean exceptionBean = buildExceptionBean(throwable, thread, headerProviders);
        PapmLog.info(TAG, "onJvmCrashHappened: " + exceptionBean);
        try {
            List<String> stackList = Arrays.asList(exceptionBean.getCrashStacks().split("\n"));
            if (!CrashManager.getInstance().getReportPolicy().isAllowed(stackList)) {
                // crash信息存在于过滤名单里，直接返回
                PapmLog.info(TAG, "onJvmCrashHappened crash be filter, return.");
                return;
            }
        } catch (Throwable t) {
            PapmLog.warnWithThrowable(TAG, "onJvmCrashHappened throw exception", t);
        }

        JSONObject javaCrash = buildJavaCrashJson("java", exceptionBean, throwable);
        if (javaCrash == null) {
            PapmLog.info(TAG, "onJvmCrashHappened javaCrash is null, return.");
            return;
        }

        // The file time is a new getCurrentTime() reading, not the bean's crashTime.
        String path = saveCrashFile(javaCrash, "java", CrashManager.getCurrentTime());
        PapmLog.info(TAG, "onJvmCrashHappened saveCrashInfo2File: " + path);

        CrashManager.saveCrashInfo(exceptionBean, path, "java");
        notifyCrashListeners(exceptionBean, headerProviders);
    }

    /**
     * Sends a handled exception straight away with nothing written to disk, so a failed upload is
     * only logged by CrashUploadCallback. No header providers are passed, so extraInfo stays null,
     * and the report policy is not consulted. It uses limiter type 3, separate from type 1 for
     * cached crash files.
     */
    public static void uploadCaughtException(Throwable t, Thread thread, String crashScene) {
        ExceptionBean exceptionBean = buildExceptionBean(t, thread, null);
        PapmLog.info(TAG, "uploadCaughtException: " + exceptionBean.toString());

        JSONObject javaCrash = buildJavaCrashJson(crashScene, exceptionBean, t);
        if (javaCrash == null) {
            PapmLog.info(TAG, "uploadCaughtException java Crash is null, return.");
            return;
        }
        String crashStackMd5 = AppUtils.md5(exceptionBean.getCrashStacks());
        boolean isFrequent = UploadLimiter.isUploadAllowed(crashStackMd5, 3, CrashManager.getCurrentTime());
        boolean isMax = UploadLimiter.isUploadAllowedToday(3);
        // The upload goes out only when both the per-stack and the daily checks allow it. The
        // upload is recorded only in CrashUploadCallback.onSuccess.
        if (isFrequent && isMax) {
            boolean isRelease = AppMonitor.getInstance().getLogger().isReleased();
            boolean enable = AppMonitor.getInstance().getLogger().isEnabled();
            CrashReporter.report(javaCrash, new CrashUploadCallback(crashScene, crashStackMd5), isRelease, enable);
        }
    }
}
