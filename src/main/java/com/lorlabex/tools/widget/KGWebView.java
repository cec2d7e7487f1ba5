package com.lorlabex.tools.widget;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONObject;

/** The SDK's web view: JavaScript and DOM storage on, and calls into the page's JS API. */
public class KGWebView extends WebView {

    public KGWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    }

    /** Calls window[fn] in the page with the JSON argument (none when empty). */
    public void callJSApi(String fn, String json) {
        String arg = TextUtils.isEmpty(json) ? "" : JSONObject.quote(json);
        evaluateJavascript("javascript:" + fn + "(" + arg + ")", null);
    }
}
