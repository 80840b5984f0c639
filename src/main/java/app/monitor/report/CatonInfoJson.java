package app.monitor.report;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatonInfoJson extends ReportJsonBuilder implements Serializable {

    /**
     * Builds the base report with crashInfoBase and an empty catonInfoBase object, then adds the
     * thread array under threadBases.
     */
    public static JSONObject build(String id, JSONObject appBase, JSONObject deviceInfoBase,
            JSONObject crashInfoBase, JSONArray threadInfoBases) {
        JSONObject obj = build(id, appBase, deviceInfoBase, crashInfoBase, new JSONObject());
        try {
            obj.put("threadBases",threadInfoBases);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
