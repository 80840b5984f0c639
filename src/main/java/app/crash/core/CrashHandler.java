package app.crash.core;

import app.crash.upload.CrashProcessor;
import app.monitor.config.HeaderProvider;
import app.monitor.core.PapmLog;

import java.util.Set;

/**
 * The default uncaught-exception handler that CrashManager installs: reports the crash, then
 * hands the exception on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public final Thread.UncaughtExceptionHandler previous;
    public final Set<HeaderProvider> headerProviders;

    public CrashHandler(Thread.UncaughtExceptionHandler previous, Set<HeaderProvider> headerProviders) {
        this.previous = previous;
        this.headerProviders = headerProviders;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            CrashProcessor.onJvmCrashHappened(thread, throwable, headerProviders);
        } catch (Throwable t) {
            PapmLog.errorWithThrowable("Papm.Crash.Handler", "onJvmCrashHappened failed", t);
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
