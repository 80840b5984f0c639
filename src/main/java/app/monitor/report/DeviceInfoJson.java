/*
 * Builds the device section of a report as a JSON object; if a put fails, the keys added so far
 * are returned.
 */
package app.monitor.report;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoJson implements Serializable {

    public static JSONObject build(String deviceId, String androidId, String brand, String model,
            String rom, String cpuArch, String osVer, boolean rootFlag, String locale,
            Float sdCardFreeSize) {
        JSONObject obj = new JSONObject();

        try {
            obj.put("deviceId", deviceId);
            obj.put("androidId", androidId);
            obj.put("brand", brand);
            obj.put("model", model);
            obj.put("rom", rom);
            obj.put("cpuArch", cpuArch);
            obj.put("osVer", osVer);
            obj.put("rootFlag", rootFlag);
            obj.put("locale", locale);
            // A null size drops the key; a NaN or infinite size throws JSONException, which is
            // caught here.
            obj.put("sdCardFreeSize", sdCardFreeSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }
}
