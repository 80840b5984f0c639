/*
 * Fixed policy values that ignore the policy passed in: a 60-second timeout, and a count cap of 3
 * for event type 4, else 100.
 */
package app.monitor.config;

public final class PolicyUtils {

  public static void reset(ReportPolicy policy) {
  }

  public static long getTimeoutMillis(ReportPolicy policy, int eventType) {
    return 60_000L;
  }

  public static int getMaxCount(ReportPolicy policy, int eventType) {
    return eventType == 4 ? 3 : 100;
  }

}
