/*
 * Shared setup for the crash tests. Before each test the monitor and app info singletons are
 * cleared, and the monitor is started with a logger whose released flag the test controls. A local
 * crash server is started in a temp folder with a 150000 limit and a key, and the reporter is
 * pointed at it through system properties. After each test the server is stopped. Helpers build a
 * report from a throwable, read its stack md5, read a file as JSON and poll for a condition.
 */
package app.crash;

import android.app.Application;

import app.crash.upload.CrashProcessor;
import app.crash.upload.ExceptionBean;
import app.monitor.core.AppMonitor;
import app.monitor.report.AppInfo;
import app.monitor.upload.CrashReporter;
import crashserver.CrashServer;
import example.ExampleLogger;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * A fresh monitor with the caller's logger, and the crash server stand-in the settings point at.
 */
public abstract class CrashTestSupport {

    protected final Application application = RuntimeEnvironment.getApplication();
    protected final TestLogger logger = new TestLogger();
    protected CrashServer server;

    public static class TestLogger extends ExampleLogger {
        public boolean released;

        @Override
        public boolean isReleased() {
            return released;
        }
    }

    @Before
    public void startMonitorAndServer() throws Exception {
        // Clearing the singletons gives each test a new monitor instead of one left over from an
        // earlier test.
        AppMonitor.instance = null;
        AppInfo.instance = null;
        AppMonitor.getInstance().init(application, logger);
        server = new CrashServer(Files.createTempDirectory("crash-server").toFile(), 150000, "test-key");
        // Set after the server starts, because the URL comes from it.
        System.setProperty(CrashReporter.URL_SETTING, server.getUrl());
        System.setProperty(CrashReporter.KEY_SETTING, "test-key");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A report as a fatal crash of this stack would have; the same caller line gives the same stack. */
    protected static JSONObject crashJson(Throwable throwable) {
        ExceptionBean bean = CrashProcessor.buildExceptionBean(throwable, Thread.currentThread(), null);
        return CrashProcessor.buildJavaCrashJson("java", bean, throwable);
    }

    protected static String md5Of(JSONObject json) {
        // optString gives "" for a missing field, but a missing object along the path would throw
        // a NullPointerException.
        return json.optJSONObject("content").optJSONObject("appBase").optJSONObject("otherData").optString("crashStackMd5");
    }

    protected static JSONObject read(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    /** Waits up to five seconds for the condition. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Makes 100 tries 50 ms apart, then checks the condition once more, so a last-moment true
        // still passes.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }
}
