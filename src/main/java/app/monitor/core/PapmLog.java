/*
 * Static logging facade that looks up the logger held by the AppMonitor singleton on each call and
 * forwards the message. Until init has supplied a logger, every message is silently dropped
 * instead of throwing.
 */
package app.monitor.core;

import app.monitor.log.Logger;

public class PapmLog {

    public static void debug(String tag, String message) {
        Logger logger = AppMonitor.getInstance().getLogger();
        if (logger != null) logger.debug(tag, message);
    }

    public static void error(String tag, String message) {
        Logger logger = AppMonitor.getInstance().getLogger();
        if (logger != null) logger.error(tag, message);
    }

    public static void info(String tag, String message) {
        Logger logger = AppMonitor.getInstance().getLogger();
        if (logger != null) logger.info(tag, message);
    }


    public static void errorWithThrowable(String tag, String message, Throwable throwable) {
        Logger logger = AppMonitor.getInstance().getLogger();
        if (logger != null) logger.errorWithThrowable(tag, message, throwable);
    }

    /**
     * This and warnWithThrowable both forward to the logger's single warn method.
     */
    public static void warn(String tag, String message, Throwable throwable) {
        Logger logger = AppMonitor.getInstance().getLogger();
        if (logger != null) logger.warn(tag, message, throwable);
    }

    public static void warnWithThrowable(String tag, String message, Throwable throwable) {
        Logger logger = AppMonitor.getInstance().getLogger();
        if (logger != null) logger.warn(tag, message, throwable);
    }

}
