package com.lorlabex.sdk.help_center;

import com.lorlabex.common.view.KGLoading;

/** The tickets view's loading indicator, on a clear backdrop. */
public class KGCommonLoadingImpl extends KGLoading {

    public KGCommonLoadingImpl() {
        super();
    }
}
