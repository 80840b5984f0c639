/*
 * Receives the upload result for a caught exception sent by CrashProcessor.uploadCaughtException.
 * Only a success counts against UploadLimiter, under type 3 with the current time. Failures are
 * logged, and the report is neither retried nor stored.
 */
package app.crash.upload;

import app.crash.core.CrashManager;
import app.crash.store.UploadLimiter;
import app.monitor.core.PapmLog;
import app.monitor.log.CrashListener;

/**
 * Result of uploading a caught exception.
 */
public final class CrashUploadCallback implements CrashListener {
    private static final String TAG = "Papm.Crash.Processor";

    public final String crashScene;
    public final String stackMd5;

    public CrashUploadCallback(String crashScene, String stackMd5) {
        this.crashScene = crashScene;
        this.stackMd5 = stackMd5;
    }

    @Override
    public void onSuccess() {
        PapmLog.info(TAG, "upload caught exception success" + crashScene);
        UploadLimiter.record(stackMd5, 3, CrashManager.getCurrentTime());
    }

    @Override
    public void onFailure(int responseCode, String responseContent) {
        PapmLog.info(TAG, "upload caught exception failed" + crashScene + responseContent);
    }
}
