package com.milavia.sdk.base.utils.thread;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtil {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Runs on the main thread: at once when already there, else posted. */
    public static void runOnUI(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }
}
