/*
 * Lazily creates one Scheduler per process whose Handler posts onto a started HandlerThread named
 * Papm.Scheduler. Everything posted through getHandler therefore runs in order on that single
 * thread.
 */
package app.monitor.schedule;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One background thread of the monitor's own, for work that must leave the caller's thread.
 */
public final class Scheduler {

    /**
     * Volatile for the double-checked locking in getInstance, so other threads never see a
     * half-built Scheduler.
     */
    private static volatile Scheduler instance;
    private final Handler handler;

    private Scheduler() {
        HandlerThread thread = new HandlerThread("Papm.Scheduler");
        // Started before getLooper, which returns null for a thread that is not running.
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static Scheduler getInstance() {
        if (instance == null) {
            synchronized (Scheduler.class) {
                if (instance == null) {
                    instance = new Scheduler();
                }
            }
        }
        return instance;
    }

    public Handler getHandler() {
        return handler;
    }
}
