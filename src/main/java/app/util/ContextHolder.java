package app.util;

import android.content.Context;

import app.monitor.core.AppMonitor;

public final class ContextHolder {

    /** The application that AppMonitor was given. */
    public static Context getContext() {
        return AppMonitor.getInstance().getApplication();
    }
}
