package com.lorlabex.cms.utils;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.cms.KGCMSError;
import com.lorlabex.cms.OnCMSCallback;
import com.lorlabex.tools.JsonUtil;

import org.json.JSONObject;

/**
 * The BI events of the CMS windows, each sent to the game as a "bi" callback with its
 * "sdkEvent" and fields; nothing is sent while the game has handed in no callback.
 */
public final class BiUtil {
    private static final BiUtil INSTANCE = new BiUtil();

    public static BiUtil get() {
        return INSTANCE;
    }

    private BiUtil() {
    }

    /** from: "Front" when the game opened the window. */
    public void openGiftWindow(String from) {
        send("cms_gift_open", "from", from);
    }

    public void openPersonalizedGiftView() {
        send("cms_personalized_gift_open");
    }

    public void openProbability(String targetKey, String biTrackKey) {
        send("cms_probability_open", "target", targetKey, "bi_track_key", biTrackKey);
    }

    /** action: "iap_window_close" or "iap_window_sure", how the purchase hint was left. */
    public void closeIapSucceedWindow(String action, String windowId, String title, String packageId) {
        send(action, "window_id", windowId, "title", title, "package_id", packageId);
    }

    /** from: the window whose page failed ("Main" for the CMS window). */
    public void webLoadFailed(String from) {
        send("cms_web_load_failed", "from", from);
    }

    public void clickWebErrorRefresh(String from) {
        send("cms_web_error_refresh", "from", from);
    }

    /** event: "news_click_event" or "recommend_click_event". */
    public void clickCmsTabView(String event) {
        send(event);
    }

    public void clickNewsLoop(String eventName, String eventId) {
        send("cms_news_loop_click", "event_name", eventName, "event_id", eventId);
    }

    public void clickCmsShare(String title, String image, String page, String shareId, String target) {
        send("cms_share_click", "title", title, "image", image, "page", page, "share_id", shareId, "target", target);
    }

    public void closeCmsWindow() {
        send("cms_window_close");
    }

    private void send(String event, String... fields) {
        OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
        if (callback == null) {
            return;
        }
        JSONObject data = JsonUtil.putType("bi");
        JsonUtil.put(data, "sdkEvent", event);
        for (int i = 0; i + 1 < fields.length; i += 2) {
            JsonUtil.put(data, fields[i], fields[i + 1]);
        }
        callback.onCMSCallback(KGCMSError.None.toJSONObj(data));
    }
}
