/*
 * Reads and writes strings in the app-private preferences file named by NAME.
 */
package com.milavia.sdk.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class FunSPref {

    private static final String NAME = "fun_sdk_base";

    private static SharedPreferences pref(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getStr(Context context, String key) {
        // A missing key reads as an empty string, never null.
        return pref(context).getString(key, "");
    }

    public static void putStr(Context context, String key, String value) {
        // apply() writes to disk in the background; later reads in this process already see the
        // value.
        pref(context).edit().putString(key, value).apply();
    }
}
