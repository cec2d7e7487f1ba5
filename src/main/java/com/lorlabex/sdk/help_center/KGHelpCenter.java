/*
 * Routes JSON messages from the host into help-center actions. initWithConfig stores the callback
 * and parses a config. sendMessageToSdk then dispatches on the message's "method" to open or reuse
 * the FAQ or tickets view, or to request unread messages. Each handler first copies request
 * parameters into the shared config, so later URL builds and reports see them. Shown views are
 * kept in currentWeb, and closeView and closeAllView shrink that list and can tell the host with a
 * closeView event. Results and analytics events reach the host through the registered callback as
 * code/type/message/data envelopes from buildJson.
 */
package com.lorlabex.sdk.help_center;

import android.text.TextUtils;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class KGHelpCenter {

    private static KGHelpCenter INSTANCE;

    public static final String _TAG = "[sdk-log-help]";
    public static final String GROUP_VIEW_ID = KGHelpCenter.class.getName();

    private KGConfig mConfig;
    private OnKGHelpCenterCallback mCallback;

    /**
     * Views this class has shown and not yet seen closed, in opening order. closeAllView walks
     * this list, and closeView's empty check decides when the host hears closeView.
     */
    public List<KGFAQView> currentWeb = new ArrayList<>();

    /**
     * Creates the shared instance on the first call and returns the same one afterwards. The
     * callback and config live on it.
     */
    public static KGHelpCenter Instance() {
        return INSTANCE == null
                ? (INSTANCE = new KGHelpCenter())
                : INSTANCE;
    }

    /**
     * Must run before sendMessageToSdk, which otherwise logs and drops every message. Each call
     * replaces the config with a fresh one, so values set by earlier messages are lost.
     */
    public void initWithConfig(String configJson, OnKGHelpCenterCallback callback) {

        this.mCallback = callback;
        this.mConfig = new KGConfigImpl();

        //初始化参数
        JSONObject configParams = JsonUtil.buildJSONObject(configJson);
        this.mConfig.parseConfig(configParams);
        KGLog.w(_TAG, "[KGHelpCenter|initWithConfig]==> configJson:" + configJson);

        // An empty base URL is only logged, and initialization still completes.
        if (TextUtils.isEmpty(mConfig.baseUrl)) {
            //检测域名
            KGLog.w(_TAG, "[KGHelpCenter|initWithConfig]==> baseUrl is empty");
        }
    }

    /**
     * Handles only "openFAQ", "openTickets" and "requestUnreadMessage". Any other method is
     * ignored and the host gets no reply.
     */
    public void sendMessageToSdk(String msgJson) {

        if (mConfig == null) {
            KGLog.e(_TAG, "plz init set config");
            return;
        }

        //处理消息
        JSONObject msgParams = JsonUtil.buildJSONObject(msgJson);
        String method = msgParams.optString("method");
        if ("openFAQ".equals(method)) {
            JSONObject parameters = msgParams.optJSONObject("parameters");
            // When parameters is absent, the values from the previous message stay in the config
            // and are reused for this opening.
            if (parameters != null) {
                mConfig.biTrackKey = parameters.optString("biTrackKey", "");
                mConfig.avatar = parameters.optString("avatar", "");
                mConfig.portrait = parameters.optString("portrait", "");
                mConfig.serverTime = parameters.optString("serverTime", "");
                updateLoginInfo(parameters);
                // Only is_redirect equal to 1 turns redirect on. A missing key or any other number
                // resets it to false.
                if (parameters.has("is_redirect")) {
                    mConfig.isRedirect = parameters.optInt("is_redirect") == 1;
                } else {
                    mConfig.isRedirect = false;
                }
                // Missing json_data becomes "{}" rather than keeping the previous message's data.
                // The other two branches do the same.
                if (parameters.has("json_data")) {
                    mConfig.jsonData = parameters.optString("json_data");
                } else {
                    mConfig.jsonData = "{}";
                }
            }
            // Views closed since, such as by a page's close link, are dropped from tracking. Views
            // still open stay tracked, so closeAllView closes them.
            currentWeb.retainAll(KGWindowManager.getWindows());
            //构建主view
            KGFAQView view = KGWindowManager.getNativeWindow(KGFAQView.class);
            // At most one FAQ view is shown at a time: an open one is pointed at the new URL
            // instead of stacking another.
            if (view == null) {
                KGFAQViewImpl containerView = new KGFAQViewImpl(KGTools.getActivity(), mConfig.getEncodeFAQUrl(), true);
                KGTools.showKGView(containerView);
                currentWeb.add(containerView);
            } else {
                // A reused FAQ view stays tracked from when it was shown.
                view.loadUrl(mConfig.getEncodeFAQUrl(), mConfig.isFaqV2);
            }


            //打开成功回调
            {
                String originalFAQUrl = mConfig.getFAQUrl();
                JSONObject data = new JSONObject();
                JsonUtil.put(data, "sdkEvent", "sdk_helpCenter_faq_entry");
                JsonUtil.put(data, "url_encode", mConfig.getEncodeFAQUrl());
                JsonUtil.put(data, "url", originalFAQUrl);
                JsonUtil.put(data, "biTrackKey", mConfig.biTrackKey);
                // The host receives two events per openFAQ: this entry event carrying both the
                // encoded and plain URL, then a window-open report with window 0.
                mCallback.onCallback(buildJson(0, "bi", "ok", data));
                BiWindowReport(0, 0, originalFAQUrl);
            }
        } else if ("openTickets".equals(method)) {
            JSONObject parameters = msgParams.optJSONObject("parameters");
            if (parameters != null) {
                mConfig.biTrackKey = parameters.optString("biTrackKey", "");
                // Scene defaults to 1 and pay_amount to 0 when the keys are absent.
                mConfig.scene = parameters.optInt("scene", 1);
                mConfig.payAmount = parameters.optInt("pay_amount");
                updateLoginInfo(parameters);
                if (parameters.has("json_data")) {
                    mConfig.jsonData = parameters.optString("json_data");
                } else {
                    mConfig.jsonData = "{}";
                }
            }
            KGCommonViewImpl ticketsView = KGWindowManager.getNativeWindow(KGCommonViewImpl.class);
            // With an empty tickets URL no view is opened or reloaded, yet the open report below
            // is still sent.
            if (!TextUtils.isEmpty(mConfig.getTicketsUrl())) {
                if (ticketsView == null) {
                    ticketsView = new KGCommonViewImpl(KGTools.getActivity(), mConfig.getTicketsUrl(), true);
                    KGTools.showKGView(ticketsView);
                    currentWeb.add(ticketsView);
                } else {
                    ticketsView.loadUrl(mConfig.getTicketsUrl(), mConfig.isFaqV2);
                }
            }
            BiWindowReport(1, 0, mConfig.getTicketsUrl());
        } else if (TextUtils.equals("requestUnreadMessage", method)) {
            JSONObject parameters = msgParams.optJSONObject("parameters");
            // Without parameters no request is made, so the host gets no "unread" reply.
            if (parameters != null) {
                //消息场景区分， 目前仅在获取新消息中使用
                mConfig.scene = parameters.optInt("scene", 1);
                updateLoginInfo(parameters);

                if (parameters.has("json_data")) {
                    mConfig.jsonData = parameters.optString("json_data");
                } else {
                    mConfig.jsonData = "{}";
                }

                // Reports the loading step before the request starts. The listener's code, message
                // and data are then forwarded unchanged as an "unread" envelope.
                BiMsgReport(0, 0);
                //调用新消息接口
                getNoticeMsg((code, message, data) -> {
                    KGLog.w(_TAG, "[KGHelpCenter|getNoticeMsg]==> code: " + code);
                    mCallback.onCallback(buildJson(code, "unread", message, data));
                });
            }
        }
    }

    //窗口打开关闭回调
    private void BiWindowReport(int window, int action, String url) {
        // At every call here, window 0 is the FAQ view and window 1 the tickets view. Action 0 is
        // reported as "open" and any other value as "close". Nothing is sent before a callback is
        // registered.
        if (mCallback != null) {
            JSONObject params = new JSONObject();
            JsonUtil.put(params, "sdkEvent", "window");
            JsonUtil.put(params, "window", window);
            JsonUtil.put(params, "action", action == 0 ? "open" : "close");
            JsonUtil.put(params, "origin", "");
            JsonUtil.put(params, "url", url);
            JsonUtil.put(params, "biTrackKey", mConfig.biTrackKey);
            mCallback.onCallback(buildJson(0, "bi", "ok", params));
        }
    }

    //消息请求回调
    public void BiMsgReport(int action, int result) {
        // Action 0 reports "loading" and any other value "turnback", and result is passed through
        // unchanged. biTrackKey is read from the config, so initWithConfig must have run.
        if (mCallback != null) {
            JSONObject params = new JSONObject();
            JsonUtil.put(params, "sdkEvent", "newmsg_request");
            JsonUtil.put(params, "action", action == 0 ? "loading" : "turnback");
            JsonUtil.put(params, "origin", "");
            JsonUtil.put(params, "biTrackKey", mConfig.biTrackKey);
            JsonUtil.put(params, "result", result);
            mCallback.onCallback(buildJson(0, "bi", "ok", params));
        }
    }

    //文件上传回调
    public void BiFileUploadReport(int action, int result) {
        // Same shape and action mapping as BiMsgReport, tagged as an upload_file event.
        if (mCallback != null) {
            JSONObject params = new JSONObject();
            JsonUtil.put(params, "sdkEvent", "upload_file");
            JsonUtil.put(params, "action", action == 0 ? "loading" : "turnback");
            JsonUtil.put(params, "origin", "");
            JsonUtil.put(params, "biTrackKey", mConfig.biTrackKey);
            JsonUtil.put(params, "result", result);
            mCallback.onCallback(buildJson(0, "bi", "ok", params));
        }
    }

    /**
     * Only keys present in the message overwrite the stored login values. Absent keys keep what an
     * earlier message set.
     */
    private void updateLoginInfo(JSONObject parameters) {
        if (parameters.has("fpid")) {
            JsonUtil.put(mConfig.userInfo, "fpid", parameters.optString("fpid", "-1"));
        }
        if (parameters.has("uid")) {
            JsonUtil.put(mConfig.userInfo, "uid", parameters.optString("uid", "-1"));
        }
        if (parameters.has("gameToken")) {
            JsonUtil.put(mConfig.userInfo, "gameToken", parameters.optString("gameToken", ""));
        }
        if (parameters.has("name")) {
            mConfig.name = parameters.optString("name", "");
        }
    }

    /**
     * Anything thrown while starting the request is logged and swallowed rather than reported to
     * the host.
     */
    public void getNoticeMsg(ApiManager.OnGetNewNoticeListener listener) {
        try {
            ApiManager.getNewNotice(listener);
        } catch (Throwable throwable) {
            KGLog.w(_TAG, "getNoticeMsg error: " + throwable.getMessage());
        }
    }


    /**
     * @return KG回调， 传递 H5 内的事件
     */
    public OnKGHelpCenterCallback getCallback() {
        return mCallback;
    }

    /**
     * @return KGConfig, 初始化 KG 分发的参数
     */
    public KGConfig getConfig() {
        return mConfig;
    }

    /**
     * Envelope for every host message. The types used here are "bi" for analytics, "unread" for
     * the unread-message reply and "action" for view events.
     */
    public static JSONObject buildJson(int code, String type, String message, JSONObject data) {

        JSONObject json = new JSONObject();

        JsonUtil.put(json, "code", code);
        JsonUtil.put(json, "type", type);
        JsonUtil.put(json, "message", message);
        JsonUtil.put(json, "data", data);

        return json;
    }

    public void closeAllView(boolean notifyUnity) {
        // Walks backwards so that the indices still to visit stay valid if closing a view removes
        // it from currentWeb, as closeView does.
        for (int i = currentWeb.size() - 1; i >= 0; i--) {
            currentWeb.get(i).closeCurrentWindow();
        }
        // The list is replaced with an empty one in any case, so any view still tracked after its
        // close call is forgotten.
        currentWeb = new ArrayList<>();
        // Through this path the host hears closeView only when asked.
        if (notifyUnity) {
            notifyCloseCurrentView();
        }
    }

    public void addFaqView(String url) {
        // Shown and tracked like the openFAQ view, but without the window-open report.
        KGFAQViewImpl kgFaqView = new KGFAQViewImpl(KGTools.getActivity(), url, false);
        KGTools.showKGView(kgFaqView);
        currentWeb.add(kgFaqView);
    }

    public void closeView(KGFAQView viewImpl) {
        // Reports the close first, then drops the view. Removing the last tracked view sends
        // closeView to the host, and so does a call made while the list is already empty. Example:
        // with a FAQ view and a tickets view open, closing the tickets view leaves one tracked and
        // sends no closeView.
        if (viewImpl instanceof KGCommonViewImpl) {
            BiWindowReport(1, 1, "");
        } else {
            BiWindowReport(0, 1, "");
        }

        currentWeb.remove(viewImpl);

        if (currentWeb.size() == 0) {
            notifyCloseCurrentView();
        }
    }

    private void notifyCloseCurrentView() {
        // Goes through the shared instance's callback, so a callback must have been registered by
        // initWithConfig.
        JSONObject data = new JSONObject();
        JsonUtil.put(data, "sdkEvent", "closeView");
        KGHelpCenter.Instance().getCallback().onCallback(buildJson(0, "action", "ok", data));
    }
}
