/*
 * Reports a homepage loading failure to the host's callback as a "bi" message carrying the current
 * tracking key; nothing is sent when no callback is registered.
 */
package com.lorlabex.sdk_community;

import com.lorlabex.tools.JsonUtil;

import org.json.JSONObject;

public final class BiUtil {

    public static void loadFailed() {
        OnKGCommunityCallback callback = KGCommunity.Instance().getCallback();
        if (callback != null) {
            JSONObject data = new JSONObject();
            JsonUtil.put(data, "biTrackKey", KGCommunity.Instance().getConfig().biTrackKey);
            JsonUtil.put(data, "sdkEvent", "sdk_homepage_loading_failed");
            callback.onCallback(KGCommunity.buildJson(0, "bi", "ok", data));
        }
    }
}
