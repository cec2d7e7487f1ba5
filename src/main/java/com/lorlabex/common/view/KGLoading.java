/*
 * A full-size frame holding a centered platform progress spinner over a black backdrop whose
 * opacity comes from the dim amount. The public constructor and create() both use the game
 * activity kept by KGTools as the context.
 */
package com.lorlabex.common.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lorlabex.tools.KGTools;

/** A spinning loading indicator on a backdrop of the given dim amount (0 is clear). */
public class KGLoading extends FrameLayout {

    public KGLoading() {
        this(0f);
    }

    protected KGLoading(float dimAmount) {
        this(KGTools.getActivity(), dimAmount);
    }

    protected KGLoading(Context context, float dimAmount) {
        super(context);
        // Alpha is 255 times the dim amount, truncated: 0.5 gives 127 and 0 gives a clear
        // backdrop.
        setBackgroundColor(Color.argb((int) (255 * dimAmount), 0, 0, 0));
        addView(new ProgressBar(getContext()), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
    }

    public static KGLoading create(float dimAmount) {
        return new KGLoading(dimAmount);
    }
}
