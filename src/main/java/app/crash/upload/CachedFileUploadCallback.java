/*
 * Handles the upload result for one crash report that CrashProcessor.checkCachedCrashFiles read
 * from disk and sent again. On success the file is deleted and the upload is counted in
 * UploadLimiter under type 1 with the crash time. On a 413 the report is rewritten without its
 * large log fields. Other failures leave the file in place for a later pass.
 */
package app.crash.upload;

import android.util.Log;

import app.crash.store.UploadLimiter;
import app.monitor.core.PapmLog;
import app.monitor.log.CrashListener;

import java.io.File;

import org.json.JSONObject;

/**
 * 已缓存崩溃文件上传结果的回调
 */
public final class CachedFileUploadCallback implements CrashListener {
    private static final String TAG = "Papm.Crash.Processor";

    public final File file;
    public final String stackMd5;
    public final long crashTime;
    public final JSONObject crashJson;

    public CachedFileUploadCallback(File file, String stackMd5, long crashTime, JSONObject crashJson) {
        this.file = file;
        this.stackMd5 = stackMd5;
        this.crashTime = crashTime;
        this.crashJson = crashJson;
    }

    @Override
    public void onSuccess() {
        PapmLog.info(TAG, "upload saved files success: " + file.getName());
        file.delete();
        UploadLimiter.record(stackMd5, 1, crashTime);
    }

    @Override
    public void onFailure(int responseCode, String responseContent) {
        PapmLog.info(TAG, "upload saved files failed： " + file.getName());
        // HTTP 413 means the payload is too large. The logcat and pageLog text are emptied in the
        // held JSON, and the old file is replaced by a smaller copy saved under the same crash
        // time. Any name not starting with "java" is saved back with the "native" scene.
        if (responseCode == 413) {
            try {
                JSONObject crashInfo = crashJson.optJSONObject("content").optJSONObject("crashInfoBase");
                crashInfo.put("logcat", "");
                crashInfo.put("pageLog", "");
                file.delete();
                String type = file.getName().startsWith("java") ? "java" : "native";
                CrashProcessor.saveCrashFile(crashJson, type, crashTime);
            } catch (Throwable t) {
                PapmLog.info(TAG, Log.getStackTraceString(t));
            }
        }
    }
}
