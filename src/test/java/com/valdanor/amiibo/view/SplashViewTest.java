/*
 * Checks when SplashView reports presentation, a one-second exposure and a dismissal to its
 * SplashAdListener and to ImpressionTracker. Each test starts from the view set as the content of
 * a resumed activity, which the ActivityManager shadow reports as the top task. Events are
 * appended to one string in order. showFor advances both the main looper and the wall clock, then
 * drops window focus, which is where the tests expect an exposure to be decided.
 */
package com.valdanor.amiibo.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sdk.lib.ad.SplashAdListener;
import sdk.lib.ad.model.AdInfo;
import sdk.lib.ad.model.track.ImpressionTracker;

@RunWith(RobolectricTestRunner.class)
public class SplashViewTest {

    /**
     * Each callback appends its word and a space, so comparing the exact string checks both which
     * events fired and their order.
     */
    private final StringBuilder events = new StringBuilder();
    private Activity activity;
    private SplashView view;
    private int impressionsBefore;

    @Before
    public void showInResumedActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The platform reports this activity as the top one.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        // With setTasks, getRunningTasks returns this task, so ActivityUtils.getTopActivityName
        // yields this activity's class name.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // ImpressionTracker is a single instance shared by all tests, so each test measures growth
        // from this baseline.
        impressionsBefore = ImpressionTracker.getInstance().getImpressions().size();

        view = new SplashView(activity);
        view.adInfo = new AdInfo(new AdInfo.Creative(Collections.singletonList("http://127.0.0.1/splash.png")));
        view.adListener = new SplashAdListener() {
            @Override
            public void onADPresent() {
                events.append("present ");
            }

            @Override
            public void onADExposure() {
                events.append("exposure ");
            }

            @Override
            public void onADDismissed() {
                events.append("dismissed ");
            }
        };
        activity.setContentView(view);
        // Idling runs what was posted to the main looper while the view was attached; each test's
        // first check expects onADPresent by then.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view times the impression on the wall clock, so real time passes too. */
    private void showFor(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(millis);
        view.dispatchWindowFocusChanged(false);
    }

    @Test
    public void shownForOneSecondThenHiddenReportsOneImpression() throws Exception {
        assertEquals("present ", events.toString());
        showFor(1000);
        assertEquals("present exposure ", events.toString());
        assertEquals(impressionsBefore + 1, ImpressionTracker.getInstance().getImpressions().size());
        // The new impression is the view's own AdInfo object, found at the baseline index.
        assertEquals(view.adInfo, ImpressionTracker.getInstance().getImpressions().get(impressionsBefore));
    }

    @Test
    public void shownAgainForOneSecondReportsNoSecondImpression() throws Exception {
        showFor(1000);
        // Regaining focus and showing for another second must add no second exposure and no second
        // impression.
        view.dispatchWindowFocusChanged(true);
        showFor(1000);
        assertEquals("present exposure ", events.toString());
        assertEquals(impressionsBefore + 1, ImpressionTracker.getInstance().getImpressions().size());
    }

    @Test
    public void hiddenBeforeOneSecondReportsNothing() throws Exception {
        // 300 ms falls short of the one second the other tests show for, so nothing is reported.
        showFor(300);
        assertEquals("present ", events.toString());
        assertEquals(impressionsBefore, ImpressionTracker.getInstance().getImpressions().size());
    }

    @Test
    public void lessThanHalfVisibleReportsNothing() throws Exception {
        // Moving the view down by 60% of its height leaves 40% on screen, under half, so even 1100
        // ms of showing gives no exposure.
        view.setTranslationY(view.getHeight() * 0.6f);
        shadowOf(Looper.getMainLooper()).idle();
        showFor(1100);
        assertEquals("present ", events.toString());
    }

    @Test
    public void pendingDismissFiresOnceWhenShownAgain() {
        // The first focus loss happens before pendingDismiss is set and the second while it is
        // set; neither fires a dismissal while the window lacks focus.
        view.dispatchWindowFocusChanged(false);
        view.pendingDismiss = true;
        view.dispatchWindowFocusChanged(false);
        assertEquals("present ", events.toString());
        view.dispatchWindowFocusChanged(true);
        // After focus returns with pendingDismiss set, 200 ms of looper time is enough for exactly
        // one dismissal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("present dismissed ", events.toString());
    }
}
