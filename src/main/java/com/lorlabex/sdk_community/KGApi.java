/*
 * Calls the community init endpoint with the player profile held in the shared config, then turns
 * the reply into a callback message. The request is built from config fields and sent with get(),
 * so the config must already be parsed before initApi runs. It is started from initWithConfig and
 * again each time the community view detaches. A reply whose code is 200 yields an "init" message
 * with code 0. Any other code, a parse exception or a transport error yields a flat message with
 * code 1001 and no data object.
 */
package com.lorlabex.sdk_community;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGRequestBody;
import com.lorlabex.tools.http.KGResponse;

import org.json.JSONObject;

public final class KGApi {
    /**
     * Code reported through callbackFailed; success messages use 0 instead.
     */
    private static final int ERROR_INIT = 1001;

    public static void initApi() {
        KGConfig config = KGCommunity.Instance().getConfig();
        KGRequestBody requestBody = new KGRequestBody()
                .add("os", config.os)
                .add("sid", config.userInfo.serverId)
                .add("uid", config.userInfo.gameUid)
                .add("fpid", config.userInfo.fpid)
                .add("lang", config.userInfo.lang)
                .add("gameid", config.userInfo.gameId)
                .add("channel", config.userInfo.pkgChannel)
                .add("game_token", config.userInfo.gameToken)
                .add("sdk_version", config.sdkVersion())
                .add("name", config.userInfo.name)
                .add("avatar", config.userInfo.avatar)
                .add("portrait", config.userInfo.portrait)
                .add("server_time", config.userInfo.serverTime)
                .add("city_lv", config.userInfo.cityLV)
                .add("lord_lv", config.userInfo.lordLV)
                .add("vip_lv", config.userInfo.vipLV);

        new KGRequest().url(config.getInitApi()).body(requestBody).get().callback(new Callback() {
            @Override
            public void onResponse(KGResponse response) {
                KGLog.i(KGCommunity._TAG, "[KGApi|initApi|onResponse]==> response: ", response.string());
                JSONObject rspData = response.toJSONObject();
                try {
                    // A missing code reads as -1, so a reply with no code field is treated as a
                    // failure.
                    if (rspData.optInt("code", -1) == 200) {
                        // getJSONObject throws when data is absent or not an object, which lands
                        // in the catch and reports failure; the optInt and optString reads below
                        // default to 0 or empty text.
                        JSONObject data = rspData.getJSONObject("data");
                        int show = data.optInt("show");
                        int notice = data.optInt("notice");
                        String name = data.optString("name");
                        String imgUrl = data.optString("img");

                        JSONObject msgData = new JSONObject();
                        JsonUtil.put(msgData, "show", show);
                        JsonUtil.put(msgData, "notice", notice);
                        JsonUtil.put(msgData, "name", name);
                        JsonUtil.put(msgData, "imgUrl", imgUrl);
                        KGCommunity.Instance().getCallback().onCallback(KGCommunity.buildJson(0, "init", "ok", msgData));
                    } else {
                        callbackFailed(rspData.optString("msg"));
                    }
                } catch (Exception e) {
                    KGLog.w(KGCommunity._TAG, "[KGApi|initApi|onResponse]==> parse data failed", e);
                    callbackFailed(e.getMessage());
                }
            }

            @Override
            public void onError(KGResponse response) {
                KGLog.i(KGCommunity._TAG, "[KGApi|initApi|onError]==> ", response);
                callbackFailed(response.toString());
            }
        }).backOnThread().start();
    }

    /**
     * Unlike buildJson, this message has no data key; the host tells it apart from success by code
     * 1001 and type init.
     */
    private static void callbackFailed(String message) {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "code", ERROR_INIT);
        JsonUtil.put(json, "type", "init");
        JsonUtil.put(json, "message", message);
        KGCommunity.Instance().getCallback().onCallback(json);
    }
}
