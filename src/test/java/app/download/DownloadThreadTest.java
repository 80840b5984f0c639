/*
 * Drives DownloadThread end to end against a MockWebServer and checks the row it leaves in the
 * DownloadStatus provider. Each test queues server responses and inserts a row with newDownload.
 * run then starts the thread, joins it and polls the row until its status is no longer 194. row
 * reads the row back as string columns into ContentValues, and the assertions compare its status,
 * byte counts, file path, etag and mimetype with what was served. The server is started before
 * each test and shut down after it.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.model.DownloadInfo;
import app.provider.DownloadStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadThreadTest {

    /**
     * The body served by most tests; its length is what current_bytes and total_bytes are checked
     * against.
     */
    private final byte[] content = new byte[64 * 1024];
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        // Seed 7 makes the bytes the same on every run, so a mismatch in the saved file comes from
        // the download and not from the data.
        new Random(7).nextBytes(content);
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private MockResponse file(int code, byte[] body) {
        // Every response from this helper carries the same quoted ETag and content type. The first
        // test expects them copied into the etag and mimetype columns, and the resume test expects
        // the ETag sent back as If-None-Match.
        return new MockResponse().setResponseCode(code).setHeader("ETag", "\"v1\"")
                .setHeader("Content-Type", "application/octet-stream").setBody(new Buffer().write(body));
    }

    /** The caller's part: a row for the url, and a DownloadInfo filled from the row. */
    private DownloadInfo newDownload(String path) {
        ContentValues values = new ContentValues();
        values.put("uri", server.url(path).toString());
        // The row starts at status 190; from here on, only the thread changes it.
        values.put("status", 190);
        Uri row = context.getContentResolver().insert(DownloadStatus.CONTENT_URI, values);
        DownloadInfo info = new DownloadInfo();
        // insert returns a content uri that ends in the new row id, which ties this DownloadInfo
        // to the row the thread updates and row later reads.
        info.id = Long.parseLong(row.getLastPathSegment());
        info.uri = server.url(path).toString();
        info.hint = "file.bin";
        return info;
    }

    /** Starts the thread and waits until the row leaves the running status. */
    private ContentValues run(DownloadInfo info) throws Exception {
        DownloadThread thread = new DownloadThread(context, info);
        thread.start();
        // The loop allows for the row still reading 194 after join returns. It polls up to 100
        // times, 50 ms apart, which is about five seconds, before failing.
        thread.join();
        for (int i = 0; i < 100; i++) {
            ContentValues row = row(info);
            // getAsInteger parses the string the cursor gave, since row stores every column with
            // getString.
            if (row.getAsInteger("status") != 194) {
                return row;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("download did not finish");
    }

    private ContentValues row(DownloadInfo info) {
        // The row is addressed by appending the id to CONTENT_URI. try-with-resources closes the
        // cursor even when the assertion below fails.
        try (Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(DownloadStatus.CONTENT_URI, String.valueOf(info.id)), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            ContentValues values = new ContentValues();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Numbers and nulls are copied as strings as well; getAsInteger and getAsLong
                // convert them back when the tests read them.
                values.put(cursor.getColumnName(i), cursor.getString(i));
            }
            return values;
        }
    }

    @Test
    public void downloadsAFileAndKeepsItsRow() throws Exception {
        server.enqueue(file(200, content));
        DownloadInfo info = newDownload("/file.bin");
        ContentValues row = run(info);

        assertEquals(200, (int) row.getAsInteger("status"));
        // _data holds the path of the saved file; comparing it byte for byte checks that the whole
        // body was written.
        assertArrayEquals(content, Files.readAllBytes(new File(row.getAsString("_data")).toPath()));
        assertEquals(content.length, (int) row.getAsInteger("current_bytes"));
        assertEquals(content.length, (int) row.getAsInteger("total_bytes"));
        assertEquals("\"v1\"", row.getAsString("etag"));
        assertEquals("application/octet-stream", row.getAsString("mimetype"));
        assertEquals(0, (int) row.getAsInteger("numfailed"));
        // The downloading flag is checked on the info object the thread was given, not on the row.
        assertFalse(info.downloading);
    }

    @Test
    public void pausedDownloadKeepsItsPartAndResumesWithRangeAndEtag() throws Exception {
        server.enqueue(file(200, content));
        DownloadInfo info = newDownload("/file.bin");
        // control is set to 1 before the thread starts. The test then expects status 193 and a
        // partial file whose length lies strictly between 0 and the full 64 KiB.
        info.control = 1;
        ContentValues row = run(info);
        assertEquals(193, (int) row.getAsInteger("status"));
        File partial = new File(row.getAsString("_data"));
        long kept = partial.length();
        assertTrue(kept > 0 && kept < content.length);
        // Takes the first run's request off the queue, so the takeRequest calls below see only the
        // requests of the resumed run.
        server.takeRequest();

        // The caller resumes from what the row holds.
        DownloadInfo resumed = new DownloadInfo();
        // Only _data, total_bytes and etag come from the row; the id, uri and hint are copied from
        // the first info.
        resumed.id = info.id;
        resumed.uri = info.uri;
        resumed.hint = info.hint;
        resumed.fileName = row.getAsString("_data");
        resumed.totalBytes = row.getAsLong("total_bytes");
        resumed.etag = row.getAsString("etag");
        // The two responses are served in order: a 304 for the request that carries If-None-Match,
        // then a 206 with the bytes from kept to the end. For example, with kept 20000 the second
        // request must send Range bytes=20000- and receives the remaining 45536 bytes.
        server.enqueue(new MockResponse().setResponseCode(304).setHeader("ETag", "\"v1\""));
        server.enqueue(file(206, Arrays.copyOfRange(content, (int) kept, content.length)));
        row = run(resumed);

        RecordedRequest conditional = server.takeRequest();
        assertEquals("\"v1\"", conditional.getHeader("If-None-Match"));
        assertEquals("bytes=" + kept + "-", server.takeRequest().getHeader("Range"));
        assertEquals(200, (int) row.getAsInteger("status"));
        // The file at the path the row held must now contain the full body.
        assertArrayEquals(content, Files.readAllBytes(partial.toPath()));
    }

    @Test
    public void followsARedirectAndKeepsTheStoredUri() throws Exception {
        // The 302 gives a relative Location, which has to be resolved against the server url.
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/moved/file.bin"));
        // A late answer to the new request: the row must wait for it, not end on the redirect.
        server.enqueue(file(200, content).setHeadersDelay(500, TimeUnit.MILLISECONDS));
        DownloadInfo info = newDownload("/file.bin");
        ContentValues row = run(info);

        assertEquals(200, (int) row.getAsInteger("status"));
        assertArrayEquals(content, Files.readAllBytes(new File(row.getAsString("_data")).toPath()));
        // The uri column keeps the original url rather than the moved path, and the method column
        // is expected to read 1 << 28 after the redirect.
        assertEquals(server.url("/file.bin").toString(), row.getAsString("uri"));
        assertEquals(1 << 28, (int) row.getAsInteger("method"));
        server.takeRequest();
        // The first request went to /file.bin and is discarded; the second must be the redirected
        // path.
        assertEquals("/moved/file.bin", server.takeRequest().getPath());
    }

    @Test
    public void lengthOverTwoGigabytesIsStoredAndABrokenAnswerWaitsToRetry() throws Exception {
        // The header claims 2147483648 bytes, one more than Integer.MAX_VALUE, while only 65536
        // bytes are sent before the connection drops. total_bytes must therefore hold a long, and
        // current_bytes stops at 65536.
        server.enqueue(file(200, content).setHeader("Content-Length", "2147483648")
                .setSocketPolicy(SocketPolicy.DISCONNECT_AT_END));
        DownloadInfo info = newDownload("/big.bin");
        ContentValues row = run(info);

        assertEquals(2147483648L, (long) row.getAsLong("total_bytes"));
        assertEquals(content.length, (int) row.getAsInteger("current_bytes"));
        // A body cut short leaves status 193 rather than an error status.
        assertEquals(193, (int) row.getAsInteger("status"));
    }

    @Test
    public void notFoundEndsWithTheErrorAndNoFile() throws Exception {
        // A 404 ends the download without a retry: the row keeps no _data, the hinted file is not
        // created under the Download folder, and only one request reaches the server.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("no such file"));
        DownloadInfo info = newDownload("/missing.bin");
        ContentValues row = run(info);

        assertEquals(404, (int) row.getAsInteger("status"));
        assertNull(row.getAsString("_data"));
        assertFalse(new File(context.getExternalFilesDir("Download"), "file.bin").exists());
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void unavailableWithRetryAfterWaitsToRetry() throws Exception {
        // Retry-After says 10 seconds, yet the delay stored in method must lie between 30000 and
        // 60000, so the header value is not stored as given. numfailed counts this single failure.
        server.enqueue(new MockResponse().setResponseCode(503).setHeader("Retry-After", "10"));
        DownloadInfo info = newDownload("/file.bin");
        ContentValues row = run(info);

        assertEquals(193, (int) row.getAsInteger("status"));
        int delay = row.getAsInteger("method");
        assertTrue("delay " + delay, delay >= 30000 && delay <= 60000);
        assertEquals(1, (int) row.getAsInteger("numfailed"));
    }
}
