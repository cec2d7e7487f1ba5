package com.lorlabex.cms.views;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.cms.utils.BiUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;

/**
 * A full-screen CMS page (activity, personalized gift, drop rates, reservoir) with a close
 * button. A failed load shows the error page, whose refresh loads the page again. Closing keeps
 * the window usable, so a preloaded one shows again with its page; finish() destroys its web view.
 */
public class KGBrowserView extends KGViewGroup {
    private KGWebView webView;
    private String eventFrom;
    private String lastUrl;
    private String pageTitle;

    public KGBrowserView(Activity activity, String url, final String type) {
        super(activity);
        webView = new KGWebView(activity.getApplicationContext());
        webView.setBackgroundColor(0);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                pageTitle = title;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // A window preloaded invisible (the gift window) shows once its page is there.
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                KGLog.w(KGCMS._TAG, "[KGBrowserView|", type, "|onReceivedError]==> ", errorCode, " ", description, " ", failingUrl);
                lastUrl = failingUrl;
                view.loadUrl(KGCMS.getInstance().getConfig().getErrorHtmlPath(view.getWidth()));
                BiUtil.get().webLoadFailed(eventFrom);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if ("http://webapp.example/refresh".equals(url)) {
                    view.loadUrl(lastUrl);
                    BiUtil.get().clickWebErrorRefresh(eventFrom);
                    return true;
                }
                return false;
            }
        });
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView ivClose = new ImageView(activity);
        Drawable drawable = UIUtil.getDrawable(activity, "kg_cms__btn_close");
        int height = UIUtil.dp2px(activity, 35.0f);
        LayoutParams lp = new LayoutParams(UIUtil.getRatioWidth(drawable, height), height);
        lp.addRule(ALIGN_PARENT_RIGHT);
        ivClose.setBackground(drawable);
        ivClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCurrentWindow();
            }
        });
        addView(ivClose, lp);
        webView.loadUrl(url);
    }

    /** Where the window was opened from ("Front": the game, "SDK": a CMS page), for its BI events. */
    public void setEventFrom(String eventFrom) {
        this.eventFrom = eventFrom;
    }

    /** Hands the page new data (JSON) through its JS "refresh". */
    public void refresh(String json) {
        webView.callJSApi("refresh", json);
    }

    /** The page's title. */
    public String getSloganText() {
        return pageTitle;
    }

    @Override
    public void finish() {
        super.finish();
        webView = KGTools.destroyWebView(this, webView);
    }
}
