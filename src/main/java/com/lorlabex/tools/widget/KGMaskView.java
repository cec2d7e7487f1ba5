package com.lorlabex.tools.widget;

import android.content.Context;
import android.graphics.Color;

/** A full-screen mask that blocks the game while the SDK waits (e.g. for a payment); back does not close it. */
public class KGMaskView extends KGViewGroup {

    public KGMaskView(Context context) {
        super(context);
        setBackgroundColor(Color.argb(96, 0, 0, 0));
        setCancelable(false);
    }
}
