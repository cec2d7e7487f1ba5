/*
 * Shows a short toast whose view is a centred white TextView. The view is padded 12dp on the sides
 * and 6dp top and bottom, and uses the given background resource unless it is 0.
 */
package com.lorlabex.tools.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlabex.tools.UIUtil;

/** A short toast of the text on the given background. */
public class IToast {

    public static void show(Context context, CharSequence text, int bgResId) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setGravity(Gravity.CENTER);
        int pad = UIUtil.dp2px(context, 12);
        tv.setPadding(pad, pad / 2, pad, pad / 2);
        // 0 keeps the TextView's default background.
        if (bgResId != 0) {
            tv.setBackgroundResource(bgResId);
        }
        Toast toast = new Toast(context);
        toast.setView(tv);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
}
