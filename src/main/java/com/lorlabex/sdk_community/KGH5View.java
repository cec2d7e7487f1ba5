/*
 * Full-window container that shows a loading indicator under a transparent web view, loads the
 * community page and routes the page's navigation back into the SDK. The loading view is removed
 * once the first page finishes, while a load error or a crashed renderer closes the window. Links
 * whose path is /close or /share are handled here, with /share forwarded to the host as a
 * share_url action; every other link goes to the subclass hook. When the window detaches, the web
 * view is destroyed, init is requested again and the host gets a close_community_view action.
 */
package com.lorlabex.sdk_community;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.lorlabex.common.view.KGLoading;
import com.lorlabex.tools.ICalRealScale;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;

import org.json.JSONObject;

public abstract class KGH5View extends KGViewGroup implements ICalRealScale {
    /**
     * Fixed at construction by calculateScale; realSize multiplies by it and truncates, so with a
     * scale of 1.5 a size of 11 gives 16.
     */
    protected final float SCALE;
    private KGWebView webView;
    private KGLoading loading;

    public KGH5View(Activity activity, final String url) {
        super(activity);

        // The identifier is the base class name, so every subclass registers under the same
        // identifier.
        setWindowGroup(KGCommunity.GROUP_VIEW_ID);
        setWindowIdentifier(KGH5View.class.getName());

        // Set before the subclass hooks below run, so they can already use realSize and
        // currentScale.
        SCALE = calculateScale();

        setParentContainerBackground();

        loading = KGLoading.create(0.0F);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        final KGConfig config = KGCommunity.Instance().getConfig();
        addView(loading, lp);

        webView = new KGWebView(activity);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // A fully transparent background lets the loading indicator, added earlier and so drawn
        // beneath, show through until the page paints.
        webView.setBackgroundColor(0);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // keep the page clear of the display cutout on both sides
        params.leftMargin = params.rightMargin = config.cutoutWidth;
        addView(webView, params);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // the query carries the game token, so only the part before it is logged
                String logUrl = url == null ? null : url.split("\\?", 2)[0];
                KGLog.i(KGCommunity._TAG, "[KGH5View|onPageStarted]==> url: ", logUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                KGLog.i(KGCommunity._TAG, "[KGH5View|onPageFinished]");
                // Turns automatic image loading back on if it was off, so a page loaded with
                // images disabled gets them once it finishes.
                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }
                removeLoadingViewAndCloseView();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                KGLog.w_F(KGCommunity._TAG, "[KGH5View|onReceivedError] errCode:{0}, desc:{1}, failingUrl:{2}", errorCode, description, failingUrl);
                // Closes the page, reports the load failure as a bi event, then lets the subclass
                // show its failure hint.
                closeCurrentWindow();
                BiUtil.loadFailed();
                loadFailedHintView();
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                KGLog.w(KGCommunity._TAG, "[KGH5View|onRenderProcessGone]");
                // Returning true tells WebView the crash was handled, so the app process is not
                // killed. This WebView instance must not be used afterwards, so the window closes.
                closeCurrentWindow();
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // This overload has no Uri, so null makes the helper parse the URL string itself.
                if (overrideUrlLoading(view, null, url)) return true;
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (overrideUrlLoading(view, uri, uri.toString())) return true;
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        webView.loadUrl(url);
        initCloseView(activity, config.cutoutWidth);
    }

    private void removeLoadingViewAndCloseView() {
        // loading is null after the first finished page, so later pages and redirects skip both
        // the removal and hideCloseView.
        if (loading == null) return;
        removeView(loading);
        loading = null;
        hideCloseView();
    }

    @Override
    public float currentScale() {
        return SCALE;
    }

    @Override
    public int realSize(float size) {
        return (int) (SCALE * size);
    }

    protected abstract void setParentContainerBackground();

    protected abstract void loadFailedHintView();

    protected abstract void initCloseView(Context context, int cutoutWidth);

    protected abstract boolean overrideUrlLoading(WebView view, Uri uri, String url, String path);

    protected abstract void hideCloseView();

    @Override
    protected void onDetached() {
        webView = KGTools.destroyWebView(this, webView);

        // Produces a new init message for the host, with fresh show and notice values, once the
        // page is gone.
        KGApi.initApi();

        JSONObject data = new JSONObject();
        JsonUtil.put(data, "sdkEvent", "close_community_view");
        KGCommunity.Instance().getCallback().onCallback(KGCommunity.buildJson(0, "action", "ok", data));
    }

    /**
     * Handles /close and /share itself and returns true so the web view does not navigate; for
     * other paths the subclass's result decides.
     */
    private boolean overrideUrlLoading(WebView view, Uri uri, String url) {
        KGLog.i(KGCommunity._TAG, "[KGH5View|overrideUrlLoading]==> url: ", url);
        if (uri == null) {
            uri = Uri.parse(url);
        }
        String path = uri.getPath();
        if ("/close".equals(path)) {
            closeCurrentWindow();
            return true;
        } else if ("/share".equals(path)) {
            // A missing url or loginfo parameter comes back as null.
            String linkAddress = uri.getQueryParameter("url");
            String logInfo = uri.getQueryParameter("loginfo");
            JSONObject data = new JSONObject();
            JsonUtil.put(data, "sdkEvent", "share_url");
            JsonUtil.put(data, "linkAddress", linkAddress);
            JsonUtil.put(data, "logInfo", logInfo);
            KGCommunity.Instance().getCallback().onCallback(KGCommunity.buildJson(0, "action", "ok", data));
            return true;
        }

        return overrideUrlLoading(view, uri, url, path);
    }
}
