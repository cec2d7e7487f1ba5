package com.lorlabex.cms.views;

import android.app.Activity;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.cms.KGCMSConfig;

/** A pop window that init queued (window_pop.id_list): the /window_pop page of its id. */
public class KGPopWebView extends KGBrowserView {

    public KGPopWebView(Activity activity, String id) {
        super(activity, popUrl(KGCMS.getInstance().getConfig(), id), "pop");
    }

    private static String popUrl(KGCMSConfig config, String id) {
        return config.buildUrl(config.cmsBaseUrl, "/window_pop", "id", id);
    }
}
