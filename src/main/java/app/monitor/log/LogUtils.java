/*
 * Static helpers that take a Logger but mostly ignore it, returning fixed values, Build fields or
 * the monitor's foreground flag. Logging methods here write straight to android.util.Log instead
 * of going through the Logger. Only getSanitizedAppId and getUserAgent actually read the logger.
 */
package app.monitor.log;

import android.os.Build;
import android.util.Log;

import app.monitor.core.AppMonitor;

import java.util.HashMap;
import java.util.Map;

public final class LogUtils {

  public static Map<String, String> getExtras(Logger logger) {
    return new HashMap<>();
  }

  public static String getSanitizedAppId(final Logger logger) {
    final String source = logger.getAppId();
    // Removes every dot, so an id of "a.b.c" becomes "abc"; a null id yields an empty string.
    return source != null ? source.replace(".", "") : "";
  }

  public static String getUserAgent(final Logger logger) {
    // Produces "android/<manufacturer>/<device id>/<OS release>"; a null device id is appended as
    // the text "null".
    return new StringBuilder()
        .append("android")
        .append("/")
        .append(Build.MANUFACTURER)
        .append("/")
        .append(logger.getDeviceId())
        .append("/")
        .append(Build.VERSION.RELEASE)
        .toString();
  }

  public static long getTimestamp(final Logger logger) {
    return System.currentTimeMillis();
  }

  public static String getRegion(final Logger logger) {
    return "";
  }

  public static boolean isReleased(final Logger logger) {
     return false;
  }

  public static String getNetworkType(final Logger logger) {
     return "UNKNOWN";
  }

  public static String getUserTag(final Logger logger) {
    return "";
  }

  public static String getSessionId(final Logger logger) {
    return "";
  }

  public static String getDeviceModel(final Logger logger) {
 return Build.MODEL;
  }

  public static boolean isForeground(final Logger logger) {
 // Reads the monitor's flag, which ActivityCallbacks sets on activity resume.
 return AppMonitor.getInstance().isForeground();
  }

  public static boolean isEnabled(final Logger logger) {
     return true;
  }

  public static boolean isDebug(final Logger logger) {
 return true;
  }

  /**
   * The logger argument is unused in this and the following log helpers.
   */
  public static void logError(final Logger logger, String tag, String msg) {
    Log.e(tag, msg);
  }

  public static void info(Logger logger, String tag, String msg) {
    Log.i(tag, msg);
  }

  public static void warn(Logger logger, String tag, String msg, Throwable t) {
    Log.w(tag, msg, t);
  }

  public static void error(Logger logger, String tag, String msg, Throwable t) {
    Log.e(tag, msg, t);
  }

  public static void debug(Logger logger, String tag, String msg) {
    Log.d(tag, msg);
  }

  public static void infoWithThrowable(Logger logger, String tag, String msg, Throwable t) {
    Log.i(tag, msg, t);
  }

}
