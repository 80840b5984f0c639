package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.crash.store.CrashFileStore;
import app.crash.upload.CrashProcessor;
import app.monitor.core.AppMonitor;
import app.monitor.upload.CrashReporter;
import com.valdanor.pinduoduo.apm4sdk.crash.service.CrashReportIntentService;
import crashserver.CrashServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: only the host's and the caller's part. Run it with
 * mvn -B test -Dtest=CrashReportExample
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportExample {

    @Test
    public void crashReachesTheServer() throws Exception {
        // The crash server stand-in, and the settings that point the code at it.
        CrashServer server = new CrashServer(Files.createTempDirectory("crash-server").toFile(), 1 << 20, "example-key");
        System.setProperty(CrashReporter.URL_SETTING, server.getUrl());
        System.setProperty(CrashReporter.KEY_SETTING, "example-key");

        // The caller: starts the monitor, uploads what earlier runs left (which arms the crash
        // handler), then a thread dies.
        Application application = RuntimeEnvironment.getApplication();
        AppMonitor.getInstance().init(application, new ExampleLogger());
        CrashProcessor.checkCachedCrashFiles();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("example crash");
            }
        }, "example-worker");
        worker.start();
        worker.join();

        // The host: delivers the intent the code started to the service, as Android would.
        Intent intent = shadowOf(application).getNextStartedService();
        System.out.println("service intent: " + intent);
        Robolectric.buildIntentService(CrashReportIntentService.class, intent).create().handleIntent();

        File crashDir = CrashFileStore.getCrashDir(application);
        for (int i = 0; i < 100 && (server.getReports().length == 0 || crashDir.list().length > 0); i++) {
            Thread.sleep(100);
        }
        for (File report : server.getReports()) {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(report.toPath()), "UTF-8"));
            JSONObject crash = json.getJSONObject("content").getJSONObject("crashInfoBase");
            System.out.println("server kept " + report.getName() + " (" + report.length() + " bytes): " + json.getString("type")
                    + " " + crash.getString("exceptionName") + ": " + crash.getString("exceptionInfo") + " on " + crash.getString("crashThreadName"));
        }
        System.out.println("left in the crash folder: " + String.join(", ", crashDir.list()));
        server.stop();
    }
}
