/*
 * Passes error messages straight to Android's Log.e under the caller's tag.
 */
package com.milavia.sdk.base.log;

import android.util.Log;

public class FunLog {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
