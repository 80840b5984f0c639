/*
 * Checks the two upload limits on fresh state: a per-type daily count against a limit, and a wait
 * per stack and type after each recorded upload.
 */
package app.crash;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.crash.core.CrashManager;
import app.crash.store.UploadLimiter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadLimiterTest extends CrashTestSupport {

    @Test
    public void dailyCountIsPerTypeUpToTheLimit() {
        long now = CrashManager.getCurrentTime();
        assertTrue(UploadLimiter.canUploadToday(1, 2));
        UploadLimiter.record("a", 1, now);
        assertTrue(UploadLimiter.canUploadToday(1, 2));
        UploadLimiter.record("b", 1, now);
        // Two type-1 records reach a limit of 2; type 3 keeps its own count, and a limit of 0
        // refuses even when nothing has been sent.
        assertFalse(UploadLimiter.canUploadToday(1, 2));
        assertTrue(UploadLimiter.canUploadToday(3, 1));
        assertFalse(UploadLimiter.canUploadToday(1, 0));
    }

    @Test
    public void sameStackAndTypeWaitsOutTheInterval() {
        UploadLimiter.record("a", 1, 100000);
        assertFalse(UploadLimiter.canUploadByFrequency("a", 1, 100000, 60000));
        // Recorded at 100000 with a 60000 interval, 159999 is still inside and 160000 is the first
        // allowed time; 99999, before the record, is allowed too.
        assertFalse(UploadLimiter.canUploadByFrequency("a", 1, 159999, 60000));
        assertTrue(UploadLimiter.canUploadByFrequency("a", 1, 160000, 60000));
        assertTrue(UploadLimiter.canUploadByFrequency("a", 1, 99999, 60000));
        assertTrue(UploadLimiter.canUploadByFrequency("b", 1, 100000, 60000));
        assertTrue(UploadLimiter.canUploadByFrequency("a", 3, 100000, 60000));
        // The program's policy: type 1 waits 60 s, and allows 100 a day.
        assertFalse(UploadLimiter.isUploadAllowed("a", 1, 130000));
        assertTrue(UploadLimiter.isUploadAllowedToday(1));
    }
}
