/*
 * Robolectric tests of crash handling against the local crash server set up in CrashTestSupport.
 * An uncaught exception on a worker thread must be saved as a java_ file, passed to header
 * providers and to the earlier default handler, and handed to the report service in an intent. A
 * caught exception must reach the server only once within its frequency interval. A scan of cached
 * files must delete unreadable and too-old ones, rewrite an oversized one without its page log,
 * and leave the oldest normal file for a later call.
 */
package app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.annotation.NonNull;

import app.crash.core.CrashManager;
import app.crash.store.CrashFileStore;
import app.crash.store.UploadLimiter;
import app.crash.upload.CrashProcessor;
import app.crash.upload.ExceptionBean;
import app.monitor.config.HeaderProvider;
import app.monitor.util.FileUtil;
import base.crash.model.ParcelableRecord;
import com.valdanor.pinduoduo.apm4sdk.crash.service.CrashReportIntentService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashProcessorTest extends CrashTestSupport {

    @Test
    public void uncaughtCrashIsSavedReportedAndHandedOn() throws Exception {
        final List<Throwable> previous = new ArrayList<>();
        final List<ExceptionBean> reported = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> previous.add(throwable));
        try {
            // Clearing the singleton makes init set up a fresh manager after the recording handler
            // above is in place, so previous.size() == 1 checks that the crash is handed on to it.
            CrashManager.instance = null;
            CrashManager.init();
            Map<String, String> headers = Collections.singletonMap("scene", "checkout");
            synchronized (CrashManager.getInstance().getHeaderProviders()) {
                CrashManager.getInstance().getHeaderProviders().add(new HeaderProvider() {
                    @Override
                    public Map<String, String> getHeaders() {
                        return headers;
                    }

                    @Override
                    public void onReport(@NonNull ExceptionBean exceptionBean) {
                        reported.add(exceptionBean);
                    }
                });
            }
            // The header provider's map must appear in otherData, and onReport must receive the
            // bean for the worker thread; both are asserted below.
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("boom");
            }, "worker");
            worker.start();
            // join returns only after the worker's uncaught exception has gone through the default
            // handler, so the file and callbacks exist before the finally restores the earlier
            // handler.
            worker.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }

        File[] files = CrashFileStore.getCrashDir(application).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("java_"));
        JSONObject content = read(files[0]).getJSONObject("content");
        assertEquals("checkout", content.getJSONObject("appBase").getJSONObject("otherData").getString("scene"));
        assertEquals("boom", content.getJSONObject("crashInfoBase").getString("exceptionInfo"));
        // The log field holds the device log, which this host has none of, never the build type.
        assertEquals("", content.getJSONObject("crashInfoBase").getString("pageLog"));
        assertEquals(1, reported.size());
        assertEquals("worker", reported.get(0).getCrashThreadName());
        assertEquals(1, previous.size());

        // Robolectric records started services instead of running them; the intent carries the
        // record with the saved path and the limits 100 a day and 60000 ms.
        Intent intent = shadowOf(application).getNextStartedService();
        assertEquals(CrashReportIntentService.CRASH_REPORT_ACTION, intent.getAction());
        ParcelableRecord record = intent.getParcelableExtra(CrashReportIntentService.CRASH_INTENT_EXTRA);
        assertEquals(files[0].getPath(), record.getCrashFilePath());
        assertEquals(100, record.getDailyUploadLimit());
        assertEquals(60000L, record.getUploadInterval());
    }

    @Test
    public void caughtExceptionIsUploadedOncePerInterval() throws Exception {
        String md5 = null;
        // Each pass throws from the same line, so both exceptions share one stack md5 and the
        // second upload must be blocked.
        for (int i = 0; i < 2; i++) {
            Throwable caught = new IllegalArgumentException("caught");
            md5 = md5Of(crashJson(caught));
            CrashProcessor.uploadCaughtException(caught, Thread.currentThread(), "pay");
            await(() -> server.getReports().length == 1);
            final String stack = md5;
            // Waits until the limiter has recorded the stack under type 3 with a 60000 ms
            // interval, so the second pass falls inside that interval.
            await(() -> !UploadLimiter.canUploadByFrequency(stack, 3, CrashManager.getCurrentTime(), 60000));
        }
        // Leaves time for any second upload to reach the server before counting.
        Thread.sleep(300);
        assertEquals(1, server.getReports().length);
        assertEquals(md5, md5Of(read(server.getReports()[0])));
        assertEquals("pay", read(server.getReports()[0]).getJSONObject("content").getJSONObject("crashInfoBase").getString("crashType"));
    }

    /**
     * Writes a report with a chosen md5 and modification time; the times set each file's age for
     * the scan.
     */
    private File save(JSONObject json, String name, long lastModified, String md5) throws Exception {
        json.getJSONObject("content").getJSONObject("appBase").getJSONObject("otherData").put("crashStackMd5", md5);
        File file = new File(CrashFileStore.getCrashDir(application), name);
        FileUtil.writeFile(json.toString().getBytes("UTF-8"), file);
        assertTrue(file.setLastModified(lastModified));
        return file;
    }

    @Test
    public void cachedFilesAreUploadedSixAtATime() throws Exception {
        long now = System.currentTimeMillis();
        File unreadable = new File(CrashFileStore.getCrashDir(application), "java_1.json");
        FileUtil.writeFile("not json".getBytes(), unreadable);
        JSONObject old = crashJson(new IllegalStateException("old"));
        // crashTime is in seconds; 15 days back makes this report too old, and it must be gone as
        // soon as the call returns.
        old.getJSONObject("content").getJSONObject("crashInfoBase").put("crashTime", (now - 15L * 86400000L) / 1000);
        File tooOld = save(old, "java_2.json", now, "old");
        JSONObject big = crashJson(new IllegalStateException("big"));
        // 200000 characters is above the 150000 limit the server was given, so this report is
        // refused and rewritten.
        big.getJSONObject("content").getJSONObject("crashInfoBase").put("pageLog", new String(new char[200000]).replace('\0', 'x'));
        File tooLarge = save(big, "java_3.json", now - 1000, "big");
        List<File> normal = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // normal i is 2000 + i * 1000 ms older than now, so normal 5 is the oldest file; e.g.
            // normal 0 is 2000 ms old and normal 5 is 7000 ms old.
            normal.add(save(crashJson(new IllegalStateException("crash " + i)), "java_" + (10 + i) + ".json", now - 2000 - i * 1000, "md5-" + i));
        }

        CrashProcessor.checkCachedCrashFiles();

        assertFalse(unreadable.exists());
        assertFalse(tooOld.exists());
        await(() -> server.getReports().length == 5 && !normal.get(4).exists() && !tooLarge.exists());
        // The oldest file waits for the next call.
        assertTrue(normal.get(5).exists());
        // Two files stay behind: the oldest normal report and the rewritten large one, which has a
        // new name.
        await(() -> CrashFileStore.getCrashDir(application).listFiles().length == 2);
        File[] left = CrashFileStore.getCrashDir(application).listFiles();
        File rewritten = left[0].equals(normal.get(5)) ? left[1] : left[0];
        JSONObject crashInfo = read(rewritten).getJSONObject("content").getJSONObject("crashInfoBase");
        assertEquals("", crashInfo.getString("pageLog"));
        assertEquals("big", md5Of(read(rewritten)));
        // md5-0 was uploaded and recorded, so the same stack and type one second later is refused.
        assertFalse(UploadLimiter.isUploadAllowed("md5-0", 1, now + 1000));
    }
}
