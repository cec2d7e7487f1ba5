package com.lorlabex.tools.widget;

import android.content.Context;

import com.lorlabex.common.view.KGLoading;

/** The loading indicator on a clear backdrop, for a given context. */
public class KGLoading2 extends KGLoading {

    public KGLoading2(Context context) {
        super(context, 0f);
    }
}
