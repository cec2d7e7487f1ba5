package com.lorlabex.tools;

import android.util.TypedValue;
import android.widget.TextView;

public class TvUtil {

    /** Sets the text, shrinking its size until one line of it fits width x height. */
    public static void autoFitText(TextView textView, String text, int width, int height) {
        textView.setText(text);
        textView.setSingleLine(true);
        float size = textView.getTextSize();
        while (size > 1 && (textView.getPaint().measureText(text) > width
                || textView.getPaint().getFontMetrics().bottom - textView.getPaint().getFontMetrics().top > height)) {
            size -= 1;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
