/*
 * Builds the gift bag page window on the shared config. The constructor puts the preload flag, IAP
 * list and gold count into the /gift URL. Later, updateGoldCount pushes a changed gold count into
 * the loaded page through its JS refresh.
 */
package com.lorlabex.cms.views;

import android.app.Activity;
import android.text.TextUtils;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.cms.KGCMSConfig;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.http.KGHttp;
import com.lorlabex.tools.imgloader.ImgLoader;

import org.json.JSONObject;

/** The gift bag window: the /gift page with the IAP list and gold count, over init's window_bg. */
public class KGGiftView extends KGBrowserView {

    public KGGiftView(Activity activity) {
        // giftUrl must be static because it runs inside the super call, before the instance
        // exists.
        super(activity, giftUrl(KGCMS.getInstance().getConfig()), "gift");
        String windowBg = KGCMS.getInstance().getConfig().windowBg;
        if (!TextUtils.isEmpty(windowBg)) {
            ImgLoader.load(windowBg).asDrawable().into(this);
        }
    }

    private static String giftUrl(KGCMSConfig config) {
        // The IAP JSON and gold count are encoded here because buildUrl appends extra values as
        // they are; isPreloadCms true gives is_preload=1.
        return config.buildUrl(config.cmsBaseUrl, "/gift", "is_preload", config.isPreloadCms ? "1" : "0",
                "iapConfig", KGHttp.encode(config.getIapConfig()), "gold", KGHttp.encode(config.getGoldCount()));
    }

    /** Hands the page the game's gold count. */
    public void updateGoldCount() {
        JSONObject gold = new JSONObject();
        JsonUtil.put(gold, "gold", KGCMS.getInstance().getConfig().getGoldCount());
        refresh(gold.toString());
    }

    public String getTitleText() {
        return getSloganText();
    }
}
