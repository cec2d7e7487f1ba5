package com.milavia.sdk.base.utils;

import com.milavia.sdk.base.log.FunLog;

public class FunReflect {

    /** Calls a static method by name; null when the class or method is missing or throws. */
    public static Object callStatic(String className, String method, Class<?>[] types, Object[] args) {
        try {
            return Class.forName(className).getMethod(method, types).invoke(null, args);
        } catch (Exception e) {
            FunLog.e("FunReflect", className + "." + method + " failed: " + e);
            return null;
        }
    }
}
