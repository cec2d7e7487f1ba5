package com.lorlabex.tools;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtil {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static boolean isUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Runs the task on a new background thread. */
    public static void start(Runnable runnable) {
        new Thread(runnable, "kg-worker").start();
    }

    /** Runs on the main thread: at once when already there, else posted. */
    public static void runOnUI(Runnable runnable) {
        if (isUIThread()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }
}
