/*
 * Wrappers over android.util.Log that build messages from parts, a {0}-style pattern or a JSON
 * object.
 */
package com.lorlabex.tools;

import android.util.Log;

import org.json.JSONObject;

import java.text.MessageFormat;

public class KGLog {

    /**
     * Parts are appended with no separator and null shows as "null": ("a", 1, null) gives
     * "a1null".
     */
    private static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    public static void d(String tag, Object... msg) {
        Log.d(tag, join(msg));
    }

    public static void i(String tag, Object... msg) {
        Log.i(tag, join(msg));
    }

    public static void w(String tag, Object... msg) {
        Log.w(tag, join(msg));
    }

    /**
     * A Throwable third argument picks this overload, so its stack trace is logged.
     */
    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, Object... msg) {
        Log.e(tag, join(msg));
    }

    /** Logs a {0}-style pattern filled with args. */
    public static void w_F(String tag, String pattern, Object... args) {
        // A single quote starts quoted text in MessageFormat; write '' for an apostrophe.
        Log.w(tag, MessageFormat.format(pattern, args));
    }

    public static void json(JSONObject json) {
        Log.d("KGLog", json == null ? "null" : json.toString());
    }
}
