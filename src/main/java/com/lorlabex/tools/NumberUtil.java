package com.lorlabex.tools;

public class NumberUtil {

    /** The number in the text, or 0 when there is none. */
    public static float toFloat(String text) {
        try {
            return Float.parseFloat(text.trim());
        } catch (Exception e) {
            return 0f;
        }
    }
}
