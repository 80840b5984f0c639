/*
 * Combines the id and the app, device, crash and lag sections into one report object; the device
 * section goes under "deviceInfo", and CatonInfoJson passes an empty lag section.
 */
package app.monitor.report;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportJsonBuilder {

    public static JSONObject build(String id, JSONObject appBase, JSONObject deviceInfoBase,
            JSONObject crashInfoBase, JSONObject catonInfoBase) {
        JSONObject obj = new JSONObject();

        try {
            obj.put("id", id);
            obj.put("appBase", appBase);
            obj.put("deviceInfo", deviceInfoBase);
            obj.put("crashInfoBase", crashInfoBase);
            obj.put("catonInfoBase", catonInfoBase);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

}
