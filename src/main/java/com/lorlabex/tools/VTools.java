package com.lorlabex.tools;

import android.view.View;

public class VTools {

    /** A fresh view id, for layout rules that refer to a view. */
    public static int getId() {
        return View.generateViewId();
    }
}
