/*
 * Checks that AppMonitor.init, given the application and an ExampleLogger, passes activity
 * lifecycle events on, learns the running processes and routes PapmLog through the logger. The
 * singleton is reset before getInstance, so the test works on a fresh monitor. A callback added to
 * the monitor's lifecycle list records the events that setting up an activity produces. The test
 * then waits for runningProcesses and checks the process, the data folder and the logging.
 */
package app.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.monitor.core.AppMonitor;
import app.monitor.core.PapmLog;
import example.ExampleLogger;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppMonitorTest {

    @Test
    public void initTracksLifecycleProcessesAndLogs() throws Exception {
        final List<String> logged = new ArrayList<>();
        final List<String> events = new ArrayList<>();
        Application application = RuntimeEnvironment.getApplication();
        // Clearing the static instance makes getInstance build a new monitor, so no state from an
        // earlier test in the same JVM carries over.
        AppMonitor.instance = null;
        AppMonitor monitor = AppMonitor.getInstance();
        monitor.init(application, new ExampleLogger() {
            @Override
            public void info(String tag, String msg) {
                logged.add(tag + ": " + msg);
            }
        });
        synchronized (monitor.getLifecycleCallbacks()) {
            // The callback goes into the monitor's own list, so the events it records show the
            // order in which the monitor passes them on.
            monitor.getLifecycleCallbacks().add(new Application.ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    events.add("created");
                }

                public void onActivityStarted(Activity activity) {
                    events.add("started");
                }

                public void onActivityResumed(Activity activity) {
                    // isForeground is read while the resume is being dispatched; the expected
                    // string requires it to be true already at that point.
                    events.add("resumed " + monitor.isForeground());
                }

                public void onActivityPaused(Activity activity) {
                }

                public void onActivityStopped(Activity activity) {
                }

                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
        assertFalse(monitor.isForeground());

        // setup takes the activity through create, start and resume. Later events are not recorded
        // because those callbacks are empty.
        Robolectric.buildActivity(Activity.class).setup();

        assertEquals("[created, started, resumed true]", events.toString());
        // runningProcesses may be filled in later, so the loop polls it up to 100 times, 20 ms
        // apart, which is about two seconds, before the assertions read it.
        for (int i = 0; i < 100 && monitor.runningProcesses == null; i++) {
            Thread.sleep(20);
        }
        assertTrue(monitor.runningProcesses.contains(application.getPackageName()));
        assertTrue(monitor.isMainProcess());
        assertTrue(monitor.getDataDir().endsWith("papm4sdk"));
        // The logger given to init formats each entry as tag, colon and message, so this single
        // call must yield exactly one entry.
        PapmLog.info("Tag", "hello");
        assertEquals("[Tag: hello]", logged.toString());
    }
}
