/*
 * Requests the newest notice from the help center server. getNewNotice reads the shared KGConfig
 * from KGHelpCenter, builds a JSON body of app, device and user fields, signs it with signature,
 * and posts it to the tickets base URL when one is set, otherwise to baseUrl. The HTTP callback
 * parses the reply, hands code, message and the data object to the listener, and reports the
 * outcome through BiMsgReport.
 */
package com.lorlabex.sdk.help_center;

import android.text.TextUtils;

import com.milavia.sdk.base.utils.FunJson;
import com.lorlabex.sdk.help_center.utils.DeviceData;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGRequestBody;
import com.lorlabex.tools.http.KGResponse;

import java.util.Iterator;

import org.json.JSONObject;

public class ApiManager {

    private static String GET_NOTICE_API = "/api/v2/notice";
    public interface OnGetNewNoticeListener {
        void onGetNewNoticeFinish(int code, String msg, JSONObject json);
    }

    public static void getNewNotice(final OnGetNewNoticeListener listener) {
        final KGConfig config = KGHelpCenter.Instance().getConfig();

        // Without a parsed config or user info no request is sent, and the listener gets 1001
        // "init fail" at once on the calling thread.
        if (null == config || config.userInfo == null) {
            listener.onGetNewNoticeFinish(1001, "init fail", null);
            return;
        }

        JSONObject jsonObject = new JSONObject();
        JsonUtil.put(jsonObject, "appId", config.appId);
        FunJson.put(jsonObject, "device_id", DeviceData.getAndroidId());
        // fpid and uid are only sent when userInfo holds them, so they are only part of the signed
        // string when present.
        if(config.userInfo.has("fpid"))
            JsonUtil.put(jsonObject, "fpid", config.userInfo.optLong("fpid" , 0));
        JsonUtil.put(jsonObject, "gameId", config.userInfo.optLong("gameId", 0));
        // A negative scene, including the default -1, is sent as 1.
        FunJson.put(jsonObject, "scene", config.scene < 0 ? 1 : config.scene);
        JsonUtil.put(jsonObject, "ts", System.currentTimeMillis());
        if(config.userInfo.has("uid"))
            JsonUtil.put(jsonObject, "uid", config.userInfo.optLong("uid", 0));
        // auth is computed over every field put so far and then added, so it is not part of its
        // own signed string.
        JsonUtil.put(jsonObject, "auth", signature(config.secretKey, jsonObject));

        String url = config.baseUrl;
        // A non-empty commonTicketsBaseUrl takes precedence over baseUrl as the host for the
        // notice API.
        if(!TextUtils.isEmpty(config.commonTicketsBaseUrl)) {
            url = config.commonTicketsBaseUrl;
        }

        KGRequestBody body = new KGRequestBody().json(jsonObject.toString());
        new KGRequest().url(url+GET_NOTICE_API).post().body(body).callback(new Callback() {
            @Override
            public void onResponse(KGResponse response) {
                try {
                    if (response.code() == 200) {
                        KGLog.i("[sdk-log-help]", "[from-unity|getNewNotice]==> ", response.string());
                        JSONObject result = JsonUtil.buildJSONObject(response.string());
                        // Missing fields fall back to code -1, an empty msg and null data.
                        int code = result.has("code") ? result.optInt("code") : -1;
                        String msg = result.has("msg") ? result.optString("msg") : "";
                        JSONObject data = result.has("data") ? result.optJSONObject("data") : null;
                        listener.onGetNewNoticeFinish(code, msg, data);
                        KGHelpCenter.Instance().BiMsgReport(1, 1);
                    } else {
                        // Non-200 replies pass the HTTP status and message through with null data.
                        listener.onGetNewNoticeFinish(response.code(), response.message(), null);
                        KGHelpCenter.Instance().BiMsgReport(1, 0);
                    }
                } catch (Throwable e) {
                    // Any Throwable raised inside the try is reported as 1001 with the exception
                    // message.
                    listener.onGetNewNoticeFinish(1001, e.getMessage(), null);
                    KGHelpCenter.Instance().BiMsgReport(1, 0);
                }
            }

            @Override
            public void onError(KGResponse response) {
                KGLog.i("[sdk-log-help]", "[from-unity|getNewNotice]  error==> ", response.code());
                listener.onGetNewNoticeFinish(response.code(), response.message(), null);
            }
        }).start();
    }

    /**
     * Joins every key of params as key=value pairs separated by "&", in the order params.keys()
     * yields them, and returns KGEncrypt's HMAC-SHA256 of that text under apiKey. For example,
     * appId "a" and ts 5 give the signed text "appId=a&ts=5".
     */
    private static String signature(String apiKey, JSONObject params) {
        StringBuilder stringBuilder = new StringBuilder();
        Iterator<String> iterator = params.keys();
        while(iterator.hasNext()) {
            String key = iterator.next();
            Object value = params.opt(key);
            stringBuilder.append(key).append("=").append(value);
            if (iterator.hasNext()) {
                stringBuilder.append("&");
            }
        }
        return KGEncrypt.hmacSHA256Encrypt(apiKey, stringBuilder.toString());
    }

}
