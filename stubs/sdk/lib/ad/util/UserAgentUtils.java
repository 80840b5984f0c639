/*
 * Stand-in for the ad SDK, which can't be had: called members only, enough for the views to run.
 */
package sdk.lib.ad.util;

public class UserAgentUtils {

    public static String getUserAgentSuffix() {
        return "AdSdk/1.0";
    }
}
