/*
 * Holds the process-wide state of the community SDK: the host's callback and the parsed config.
 * Both are set by initWithConfig and read by the other classes through Instance(). initWithConfig
 * must run before sendMessageToSdk, which reads the config that initWithConfig creates. Host
 * commands arrive as JSON; "openCommunity" refreshes the profile and opens the web view built from
 * the config's H5 URL. buildJson gives success replies the same code, type, message and data
 * shape.
 */
package com.lorlabex.sdk_community;

import android.text.TextUtils;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;

import org.json.JSONObject;

@SuppressWarnings("unused")
public final class KGCommunity {
    /**
     * Created lazily on the first Instance() call and not replaced afterwards.
     */
    private static KGCommunity INSTANCE;
    public static final String _TAG = "[sdk-log-community]";
    public static final String GROUP_VIEW_ID = KGCommunity.class.getName();

    private OnKGCommunityCallback mCallback;
    private KGConfig mConfig;

    public static KGCommunity Instance() {
        if (INSTANCE == null) {
            INSTANCE = new KGCommunity();
        }
        return INSTANCE;
    }

    private KGCommunity() {
    }

    public void initWithConfig(String jsonStr, final OnKGCommunityCallback callback) {
        mCallback = callback;

        mConfig = new KGConfigImpl();
        mConfig.parseConfig(JsonUtil.buildJSONObject(jsonStr));
        // Without a base URL the init request is skipped, but the callback and config stay set.
        if (TextUtils.isEmpty(mConfig.baseUrl)) {
            KGLog.w(_TAG, "[KGCommunity|initWithConfig]==> baseUrl is empty");
            return;
        }

        KGApi.initApi();
    }

    public void sendMessageToSdk(String jsonStr) {
        JSONObject jsonObject = JsonUtil.buildJSONObject(jsonStr);
        // Any method other than openCommunity is ignored.
        String methodName = jsonObject.optString("method");

        if ("openCommunity".equals(methodName)) {
            JSONObject parameters = jsonObject.optJSONObject("parameters");
            if (parameters != null) {
                // optString yields empty text for a missing key, so an absent biTrackKey or
                // profile field overwrites the earlier value with an empty string.
                mConfig.biTrackKey = parameters.optString("biTrackKey");
                updateUserInfo(parameters);
            }

            // only one community window at a time
            if (KGWindowManager.getNativeWindow(KGH5View.class) == null) {
                KGTools.showKGView(new KGH5ViewImpl(KGTools.getActivity(), mConfig.getH5Url()));
            }
        }
    }

    private void updateUserInfo(JSONObject parameters) {
        // Only the display fields change; the ids and token parsed in initWithConfig are kept.
        if (parameters != null && mConfig.userInfo != null) {
            mConfig.userInfo.name = parameters.optString("name");
            mConfig.userInfo.avatar = parameters.optString("avatar");
            mConfig.userInfo.portrait = parameters.optString("portrait");
            mConfig.userInfo.serverTime = parameters.optString("serverTime");
            mConfig.userInfo.cityLV = parameters.optString("cityLV");
            mConfig.userInfo.lordLV = parameters.optString("lordLV");
            mConfig.userInfo.vipLV = parameters.optString("vipLV");
        }
    }

    public OnKGCommunityCallback getCallback() {
        return mCallback;
    }

    public KGConfig getConfig() {
        return mConfig;
    }

    public static JSONObject buildJson(int code, String type, String message, JSONObject data) {
        JSONObject jsonObject = new JSONObject();
        JsonUtil.put(jsonObject, "code", code);
        JsonUtil.put(jsonObject, "type", type);
        JsonUtil.put(jsonObject, "message", message);
        JsonUtil.put(jsonObject, "data", data);
        return jsonObject;
    }
}
