package com.lorlabex.tools;

public class StrUtil {

    /** The object's text, or "" for null. */
    public static String toString(Object object) {
        return toString(object, "");
    }

    public static String toString(Object object, String fallback) {
        return object == null ? fallback : object.toString();
    }
}
