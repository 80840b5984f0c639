/*
 * Builds one stack-frame entry, renaming soName to "objectName", functionName to "symbolName" and
 * offsetNumber to "stackFrameNo".
 */
package app.monitor.report;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class StackFrameJson implements Serializable {

    public static JSONObject build(String soName, String functionName, int offsetNumber) {
        JSONObject obj = new JSONObject();

        try {
            obj.put("objectName", soName);
            obj.put("symbolName", functionName);
            obj.put("stackFrameNo", offsetNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }
}
