/*
 * Small JSONObject helpers that swallow org.json's checked exceptions: put logs the failure, and
 * parsing falls back to an empty object.
 */
package com.lorlabex.tools;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    /** JSONObject.put without the checked exception. */
    public static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // On failure, such as a NaN or infinite number, the entry is skipped and json stays as
            // it was.
            KGLog.w("JsonUtil", "put " + key + " failed", e);
        }
    }

    /** Never null: an empty object for null or bad JSON. */
    public static JSONObject buildJSONObject(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static void putType(JSONObject json, String type) {
        put(json, "type", type);
    }

    /**
     * putType("x") returns {"type":"x"}.
     */
    public static JSONObject putType(String type) {
        JSONObject json = new JSONObject();
        putType(json, type);
        return json;
    }
}
