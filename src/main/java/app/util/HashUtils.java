package app.util;

import app.monitor.util.AppUtils;

import org.json.JSONObject;

public final class HashUtils {

    /** Hex MD5 of the text. */
    public static String hash(String text) {
        return AppUtils.md5(text);
    }

    /** The key's value in the extras JSON object, or null when it isn't there. */
    public static String getValue(String extras, String key) {
        try {
            JSONObject json = new JSONObject(extras);
            return json.has(key) ? json.getString(key) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
