/*
 * Builds one thread entry for a report; stackCount is the caller's frameSize as given, not derived
 * from the length of the stacks array.
 */
package app.monitor.report;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreadInfoJson {

    public static JSONObject build(long threadId, int frameSize, String threadName, boolean isCrashed,
            JSONArray stackFrameBases) {
        JSONObject obj = new JSONObject();

        try {
            obj.put("threadNo", threadId);
            obj.put("stackCount", frameSize);
            obj.put("threadName", threadName);
            obj.put("crashed", isCrashed);
            obj.put("stacks", stackFrameBases);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }
}
