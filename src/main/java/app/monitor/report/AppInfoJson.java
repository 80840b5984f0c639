/*
 * Builds the app section of a report as a JSON object from the given fields, plus two flags taken
 * from the monitor's logger. A JSONException stops filling and returns the object built so far.
 */
package app.monitor.report;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import app.monitor.core.AppMonitor;

public class AppInfoJson implements Serializable {


    public static JSONObject build(String bundleId, String platform, String version, String buildNo, String channel,
            String internalNo, String subType, String userId, String appId,
            String appKey, JSONObject otherData) {

        JSONObject app = new JSONObject();

        try {
            // With org.json, putting a null value removes the key, so null arguments leave their
            // keys out of the object.
            app.put("bundleId", bundleId);
            app.put("platform", platform);
            app.put("version", version);
            app.put("buildNo", buildNo);
            app.put("channel", channel);
            app.put("internalNo", internalNo);
            app.put("subType", subType);
            app.put("userId", userId);
            app.put("appId", appId);
            app.put("appKey", appKey);
            app.put("otherData", otherData);
            // pullLiveSign is the inverse of the logger's debug mode; userActionSign carries its
            // root flag.
            app.put("pullLiveSign", !AppMonitor.getInstance().getLogger().isDebug());
            app.put("userActionSign", AppMonitor.getInstance().getLogger().isRooted());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return app;
    }
}
