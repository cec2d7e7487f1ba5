/*
 * Puts a value into a JSONObject, dropping any JSONException (a NaN number, for example) so that
 * put is skipped.
 */
package com.milavia.sdk.base.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class FunJson {

    /** JSONObject.put without the checked exception. */
    public static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }
}
