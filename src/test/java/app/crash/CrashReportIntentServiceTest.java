/*
 * Runs the crash report service directly under Robolectric on a saved crash file, then checks the
 * test server and the disk. A normal upload must delete the file and record both the stack and a
 * per-user record file. A reached daily limit must keep the file, and a repeated stack within the
 * interval must be deleted unsent. An oversized report must be rewritten smaller under a new name,
 * and an intent without a record or path must do nothing. The record must also survive a trip
 * through a parcel.
 */
package app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import app.crash.core.CrashManager;
import app.crash.store.CrashFileStore;
import app.crash.store.UploadLimiter;
import app.crash.upload.CrashProcessor;
import app.monitor.core.AppMonitor;
import app.monitor.util.FileUtil;
import base.crash.model.ParcelableRecord;
import com.valdanor.pinduoduo.apm4sdk.crash.service.CrashReportIntentService;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashReportIntentServiceTest extends CrashTestSupport {

    private File crashFile;
    private JSONObject json;

    /**
     * Saves a fresh report through the processor and keeps both its JSON and its file for the
     * asserts.
     */
    private void saveCrash() {
        json = crashJson(new IllegalStateException("saved crash"));
        // Never a whole second, so the name differs from the one a 413 rewrite gives.
        crashFile = new File(CrashProcessor.saveCrashFile(json, "java", CrashManager.getCurrentTime() / 1000 * 1000 + 1));
    }

    private void deliver(ParcelableRecord record) {
        Intent intent = new Intent(application, CrashReportIntentService.class)
                .setAction(CrashReportIntentService.CRASH_REPORT_ACTION);
        if (record != null) {
            intent.putExtra(CrashReportIntentService.CRASH_INTENT_EXTRA, record);
        }
        // create and handleIntent run the service's handling on this thread, so tests without an
        // upload can assert right after the call.
        Robolectric.buildIntentService(CrashReportIntentService.class, intent).create().handleIntent();
    }

    private ParcelableRecord record(int dailyLimit, boolean packed) {
        // The record has no uid, the pddId "device-7", record time 1234 and a 60000 ms interval;
        // packed sets both compress and encrypt.
        return new ParcelableRecord(crashFile.getPath(), null, "device-7", 1234L, dailyLimit, 60000L, packed, packed);
    }

    @Test
    public void uploadsTheCrashFileAndRecordsIt() throws Exception {
        saveCrash();
        AppMonitor.getInstance().setUserId("u42");
        deliver(new ParcelableRecord(crashFile.getPath(), "u42", "device-7", 1234L, 100, 60000L, true, true));

        await(() -> !crashFile.exists());
        assertEquals(1, server.getReports().length);
        assertEquals(md5Of(json), md5Of(read(server.getReports()[0])));
        long crashTime = json.getJSONObject("content").getJSONObject("crashInfoBase").getLong("crashTime") * 1000;
        // The report holds crashTime in seconds; one second after it, the same stack and type 1
        // are still inside the 60000 ms interval.
        assertFalse(UploadLimiter.canUploadByFrequency(md5Of(json), 1, crashTime + 1000, 60000));
        // The record file is keyed by "uid_" plus the uid and by the record time, and it is empty
        // here.
        File xlog = CrashFileStore.getXlogRecordFile(application, "uid_u42", 1234L);
        assertTrue(xlog.exists());
        assertEquals(0, xlog.length());
    }

    @Test
    public void withNoUidTheRecordFileIsNamedForThePddId() throws Exception {
        saveCrash();
        deliver(record(100, false));
        await(() -> !crashFile.exists());
        // Without a uid the key falls back to "pddid_" plus the pddId.
        assertTrue(CrashFileStore.getXlogRecordFile(application, "pddid_device-7", 1234L).exists());
    }

    @Test
    public void dailyLimitReachedSendsNothingAndKeepsTheFile() throws Exception {
        saveCrash();
        // A daily limit of 0 allows no upload, so the file stays for a later try.
        deliver(record(0, false));
        assertTrue(crashFile.exists());
        assertEquals(0, server.getReports().length);
    }

    @Test
    public void sameStackWithinTheIntervalIsDeletedUnsent() throws Exception {
        saveCrash();
        long crashTime = json.getJSONObject("content").getJSONObject("crashInfoBase").getLong("crashTime") * 1000;
        // Marks the stack as sent one second before the crash time, inside the 60000 ms interval.
        UploadLimiter.record(md5Of(json), 1, crashTime - 1000);
        deliver(record(100, false));
        assertFalse(crashFile.exists());
        assertEquals(0, server.getReports().length);
    }

    @Test
    public void tooLargeReportIsRewrittenWithoutLogcatAndPageLog() throws Exception {
        saveCrash();
        // A 200000-character pageLog pushes the report over the server's 150000 limit.
        json.getJSONObject("content").getJSONObject("crashInfoBase").put("pageLog", new String(new char[200000]).replace('\0', 'x'));
        FileUtil.writeFile(json.toString().getBytes("UTF-8"), crashFile);
        long crashTime = json.getJSONObject("content").getJSONObject("crashInfoBase").getLong("crashTime") * 1000;
        // The rewrite is named for the crash time in whole seconds, while saveCrash's name ends in
        // 1 ms, so the two files differ.
        File rewritten = CrashFileStore.getCrashFile(application, "java", crashTime);
        deliver(record(100, true));

        await(() -> !crashFile.exists() && rewritten.exists());
        JSONObject crashInfo = read(rewritten).getJSONObject("content").getJSONObject("crashInfoBase");
        assertEquals("", crashInfo.getString("logcat"));
        assertEquals("", crashInfo.getString("pageLog"));
        // With both logs emptied the report fits under 150000, and the refused upload counts as no
        // report received.
        assertTrue(rewritten.length() < 150000);
        assertEquals(0, server.getReports().length);
    }

    @Test
    public void intentWithoutRecordOrPathDoesNothing() throws Exception {
        saveCrash();
        deliver(null);
        // An empty path is treated the same as a missing record.
        deliver(new ParcelableRecord("", "u42", "device-7", 1234L, 100, 60000L, false, false));
        assertTrue(crashFile.exists());
        assertEquals(0, server.getReports().length);
    }

    @Test
    public void recordSurvivesAParcel() {
        Parcel parcel = Parcel.obtain();
        new ParcelableRecord("/data/java_1.json", "u42", "device-7", 1234L, 100, 60000L, true, false).writeToParcel(parcel, 0);
        // Reading must start from position 0, where writing began.
        parcel.setDataPosition(0);
        ParcelableRecord copy = ParcelableRecord.CREATOR.createFromParcel(parcel);
        assertEquals("/data/java_1.json", copy.getCrashFilePath());
        assertEquals("u42", copy.getUid());
        assertEquals("device-7", copy.getPddId());
        assertEquals(1234L, copy.getRecordTime());
        assertEquals(100, copy.getDailyUploadLimit());
        assertEquals(60000L, copy.getUploadInterval());
        assertTrue(copy.shouldCompress());
        assertFalse(copy.shouldEncrypt());
    }
}
