/*
 * Handles one action, reads a crash record from the intent's extras and loads the JSON crash file
 * it points to. It then uploads the file only if the daily limit and the per-stack frequency limit
 * both allow it, using compress and encrypt flags taken from the record. After upload is called,
 * it creates an empty marker file named from the user id or pddid and the record time. An
 * over-frequency crash file is deleted; the other early returns leave the file on disk. Each step
 * sits inside a catch of Throwable, so failures are logged, not thrown.
 */
package com.valdanor.pinduoduo.apm4sdk.crash.service;

import base.crash.model.ParcelableRecord;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import app.monitor.core.PapmLog;
import app.monitor.upload.CrashReporter;
import app.crash.core.CrashManager;
import app.crash.upload.CrashProcessor;
import app.crash.store.CrashFileStore;
import app.crash.store.UploadLimiter;
import app.crash.upload.CachedFileUploadCallback;

import java.io.File;

import org.json.JSONObject;

public class CrashReportIntentService extends IntentService {
    private static final String TAG = "Papm.Crash.Report.Service";

    public static final String CRASH_REPORT_ACTION = "papm.crash.service.action.crashReport";

    public static final String CRASH_INTENT_EXTRA = "crashIntent";

    public CrashReportIntentService() {
        super("CrashReportIntentService");
    }

    /**
     * A non-empty uid wins over pddId: uid "42" gives prefix "uid_42"; only when uid is empty does
     * pddId "7" give "pddid_7"; both empty means no marker.
     */
    public final void recordXlogInfo(final ParcelableRecord crashIntent) {
        try {
            final String uid = crashIntent.getUid();
            final String pddId = crashIntent.getPddId();
            String uidOrPddIdPrefix = "";
            if (TextUtils.isEmpty(uid) && TextUtils.isEmpty(pddId)) {
                return;
            } else if (!TextUtils.isEmpty(uid)) {
                uidOrPddIdPrefix = "uid_" + uid;
            } else if (!TextUtils.isEmpty(pddId)) {
                uidOrPddIdPrefix = "pddid_" + pddId;
            }
            if (TextUtils.isEmpty(uidOrPddIdPrefix)) {
                return;
            }
            File xlogInfo = CrashFileStore.getXlogRecordFile(this, uidOrPddIdPrefix, crashIntent.getRecordTime());
            PapmLog.info("uploadXlog", "record xlog info" + xlogInfo.getName());
            // An existing marker is left as it is; the result of createNewFile is not checked.
            if (!xlogInfo.exists()) {
                //noinspection ResultOfMethodCallIgnored
                xlogInfo.createNewFile();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public final void handleCrashIntent(Intent intent) {
        try {
            ParcelableRecord crashIntent = intent.getParcelableExtra(CRASH_INTENT_EXTRA);
            if (crashIntent == null) {
                PapmLog.info(TAG, "crash intent is null ");
                return;
            }
            String crashFilePath = crashIntent.getCrashFilePath();
            if (TextUtils.isEmpty(crashFilePath)) {
                PapmLog.info(TAG, "crash file path is null ");
                return;
            }

            File crashFile = new File(crashFilePath);
            JSONObject jsonObject = CrashProcessor.readCrashFile(crashFile);
            if (jsonObject == null) {
                PapmLog.info(TAG, "read json obj is null ");
                return;
            }

            // When the daily limit taken from the record is refused, the method returns and keeps
            // the crash file.
            if (!UploadLimiter.canUploadToday(1, crashIntent.getDailyUploadLimit())) {
                // over-limit
                PapmLog.info(TAG, "uploadCrash can not upload today, return.");
                return;
            }

            // frequency limit is checked per crash stack md5 and crash time
            JSONObject jsonContent = jsonObject.optJSONObject("content");
            // optJSONObject returns null for a missing key, so a missing content, appBase or
            // otherData object throws NullPointerException, which the outer catch logs; a missing
            // md5 gives "".
            String crashStackMd5 = jsonContent.optJSONObject("appBase").optJSONObject("otherData").optString("crashStackMd5");
            // The stored crash time is treated as seconds and scaled to milliseconds: 1000 becomes
            // 1000000.
            long crashTime = jsonContent.optJSONObject("crashInfoBase").optLong("crashTime") * 1000L;
            if (!UploadLimiter.canUploadByFrequency(crashStackMd5, 1, crashTime, crashIntent.getUploadInterval())) {
                // over-frequency
                PapmLog.info(TAG, "uploadCrash can not upload frequent, return. crashTime: " + crashTime + " currentTime: " + CrashManager.getCurrentTime());
                // A crash that is over the frequency limit is dropped from disk; the result of
                // delete is ignored.
                crashFile.delete();
                return;
            }

            boolean compress = crashIntent.shouldCompress();
            boolean encrypt = crashIntent.shouldEncrypt();
            // The callback gets the file, stack md5, time and JSON, so the upload result can be
            // handled per crash.
            CrashReporter.upload(jsonObject, new CachedFileUploadCallback(crashFile, crashStackMd5, crashTime, jsonObject), compress, encrypt);

            // Runs after upload is called, whatever the upload outcome; the result goes to
            // CachedFileUploadCallback.
            recordXlogInfo(crashIntent);
        } catch (Throwable t) {
            PapmLog.info(TAG, Log.getStackTraceString(t));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PapmLog.info(TAG, "onCreate.");

    }

    @Override
    public void onHandleIntent(Intent intent) {
        // A null intent or any other action is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (CRASH_REPORT_ACTION.equals(action)) {
                handleCrashIntent(intent);
            }
        }
    }
}
