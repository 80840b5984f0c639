/*
 * Builds the crash-details section of a report as one flat JSON object. Several keys differ from
 * the parameter names, and boxed arguments that are null leave their keys out.
 */
package app.monitor.report;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashInfoJson implements Serializable {

    public static JSONObject build(String processName, long crashTime, long reportTime,
            Float freeMemorySize,
            Float memorySize,
            Float freeStorageSize,
            Boolean isForeground, String logcat, String liveTime, String crashThreadName,
            String registerData, String crashType, String exceptionName, boolean isNative,
            String stackInfo, String crashNameLabel, String manufacture, String pageLog,
            String soInfo, String memDetail) {
        JSONObject obj = new JSONObject();

        // A Float that is NaN or infinite makes put throw JSONException, so later keys are skipped
        // and a partly filled object is returned.
        try {
            obj.put("processName", processName);
            obj.put("crashTime", crashTime);
            obj.put("reportTime", reportTime);
            // Stored under "freeMemory", not "freeMemorySize".
            obj.put("freeMemory", freeMemorySize);
            obj.put("memorySize", memorySize);
            obj.put("freeStorageSize", freeStorageSize);
            obj.put("isForeground", isForeground);
            obj.put("liveTime", liveTime);
            obj.put("logcat", logcat);
            obj.put("crashThreadName", crashThreadName);
            obj.put("registerData", registerData);
            obj.put("crashType", crashType);
            obj.put("exceptionName", exceptionName);
            // The isNative flag is stored as "nativeCrash", and stackInfo below as
            // "exceptionInfo".
            obj.put("nativeCrash", isNative);
            obj.put("exceptionInfo", stackInfo);
            obj.put("crashNameLabel", crashNameLabel);
            obj.put("pageLog", pageLog);
            obj.put("soInfo", soInfo);
            obj.put("manufacture", manufacture);
            obj.put("memDetail", memDetail);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }
}
