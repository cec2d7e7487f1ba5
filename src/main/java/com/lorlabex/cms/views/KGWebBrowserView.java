package com.lorlabex.cms.views;

import android.app.Activity;
import android.webkit.WebViewClient;

import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;

/** A web window the game places over part of the screen (pixels), closed by the game again. */
public class KGWebBrowserView extends KGViewGroup {
    private KGWebView webView;

    public KGWebBrowserView(Activity activity, String url, float x, float y, int width, int height) {
        super(activity);
        setX(x);
        setY(y);
        webView = new KGWebView(activity.getApplicationContext());
        webView.setBackgroundColor(0);
        // links open in the window, not in the browser
        webView.setWebViewClient(new WebViewClient());
        addView(webView, new LayoutParams(width, height));
        webView.loadUrl(url);
    }

    @Override
    protected void onDetached() {
        webView = KGTools.destroyWebView(this, webView);
    }
}
