/*
 * Builds a full-screen CMS window with a background image, a tab strip, a close button and a
 * WebView in a padded frame, and loads either a given URL or the first tab's URL. Pages in the
 * WebView call back into native code by navigating to special URLs. overrideUrlLoading intercepts
 * these by path to update red dots, share an image, open the browser, show activity windows or
 * report sound status. The selected tab is held in mCurrentTabIndex and mirrored into the shared
 * KGCMSConfig dot flags. The WebView is attached only after the frame has been laid out, and
 * onDetached cancels pending work, destroys the WebView and resets the CMS state.
 */
package com.lorlabex.cms.views;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.cms.KGCMSConfig;
import com.lorlabex.cms.KGCMSError;
import com.lorlabex.cms.KGCmsInfo;
import com.lorlabex.cms.OnCMSCallback;
import com.lorlabex.cms.PreloadViews;
import com.lorlabex.cms.R;
import com.lorlabex.cms.utils.BiUtil;
import com.lorlabex.cms.utils.ShareUtil;
import com.lorlabex.tools.DownloadHelper;
import com.lorlabex.tools.FileUtil;
import com.lorlabex.tools.ImgLoader;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGHttp;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGRequestBody;
import com.lorlabex.tools.http.KGResponse;
import com.lorlabex.tools.widget.KGLoading2;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;
import com.lorlabex.tools.widget.OnKGViewClosedListener;

import java.io.File;
import java.net.URLDecoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KGCmsView extends KGViewGroup implements CusTabLayout.OnTabSelectedListener {
    /**
     * Row height of each tab, computed once in the constructor from the 13sp label text plus 13dp
     * of space above and below.
     */
    private final int tabHeight;
    private KGWebView webView;
    private FrameLayout fl_webview;
    private KGLoading2 kg_loading;
    private ImageView iv_game_activity;
    private ImageView iv_game_activity_dot;
    private ImageView iv_gift;
    /**
     * Created lazily by the first share and reused by later shares; onDetached cancels any
     * download it still has running.
     */
    private DownloadHelper helper;
    private CusTabLayout cus_tablayout;
    /**
     * Gift animation handles; in this class they are only stopped in onDetached, and each is
     * skipped while null.
     */
    private Runnable giftAnimRunnable;
    private ObjectAnimator giftAnimator;
    private Activity activity;
    /**
     * URL that last failed to load, kept so the error page's refresh link can reload it.
     */
    private String lastUrl;
    /**
     * Index of the selected tab; /submit_redpoint uses it to decide which tab's dot to update.
     */
    private int mCurrentTabIndex;

    public KGCmsView(Activity activity, String openUrl, String status) {
        super(activity);
        this.activity = activity;

        // The global CMS config supplies the tab list, tab URLs and dot flags that this view reads
        // and updates.
        KGCMSConfig config = KGCMS.getInstance().getConfig();

        ImageView iv_bg = new ImageView(activity);
        iv_bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv_bg.setBackground(null);
        RelativeLayout.LayoutParams bg_param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(iv_bg, bg_param);
        // The background is added first so that every later child draws on top of it.
        ImgLoader.loadAsset("kg_cms__bg_cms.png", iv_bg);

        cus_tablayout = new CusTabLayout(activity);
        cus_tablayout.setId(R.id.kg_cms__cus_tablayout);
        cus_tablayout.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams tab_param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tab_param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(cus_tablayout, tab_param);

        fl_webview = new FrameLayout(activity);
        fl_webview.setBackground(null);
        fl_webview.setPadding(0, UIUtil.dp2px(activity, 15.0f), 0, UIUtil.dp2px(activity, 20.0f));
        RelativeLayout.LayoutParams webview_frame_param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The web frame sits below the tab strip, so the tab strip's id must be set before this
        // rule is added.
        webview_frame_param.addRule(RelativeLayout.BELOW, cus_tablayout.getId());
        addView(fl_webview, webview_frame_param);

        kg_loading = new KGLoading2(activity);
        FrameLayout.LayoutParams fl_param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fl_param.gravity = Gravity.CENTER;
        // The loading spinner lives inside the web frame, centred, and stays there until page
        // progress hides it.
        fl_webview.addView(kg_loading, fl_param);

        // Half the screen width is shared equally among the tabs; for example, a 1920px screen
        // with 2 tabs gives (int)(1920 * 0.5 / 2) = 480px per tab.
        int tabWidth = (int) (UIUtil.scWidth() * 0.5f / config.getTabInfos().size());
        Paint paint = new Paint();
        paint.setTextSize(UIUtil.sp2px(activity, 13.0f));
        // Text height (descent minus ascent) plus twice the 13dp padding, plus 1 so that the
        // truncating int cast never cuts the row short.
        tabHeight = (int) (paint.descent() - paint.ascent() + UIUtil.dp2px(activity, 13.0f) * 2) + 1;

        //close
        ImageView iv_close = new ImageView(activity);
        iv_close.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int height = UIUtil.dp2px(activity, 35.0f);
        Drawable drawable = UIUtil.getDrawable(activity, "kg_cms__btn_close");
        // The button height is fixed at 35dp, and the width comes from the drawable's aspect ratio
        // so the image is not stretched.
        int width = UIUtil.getRatioWidth(drawable, height);
        RelativeLayout.LayoutParams close_param = new RelativeLayout.LayoutParams(width, height);
        close_param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(iv_close, close_param);
        iv_close.setBackground(drawable);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KGLog.d("[sdk-log-cms]", "[KGCmsView | onClick | close] ==> close cms window");
                if (webView != null) {
                    // The page is told through its "close" JS API before the window goes away; the
                    // null check covers a WebView that is already gone.
                    webView.callJSApi("close", null);
                }
                closeCurrentWindow();
            }
        });

        // Tab 0 is the default; initWebView may move it to tab 1 when status is "2".
        mCurrentTabIndex = 0;
        cus_tablayout.setData(tabWidth, tabHeight);
        cus_tablayout.setOnTabSelectedListener(this);
        initWebView(activity, openUrl, status);
    }

    private void initWebView(Context context, String openUrl, String status) {
        // The WebView is built on the application context rather than on the activity.
        webView = new KGWebView(context.getApplicationContext());
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, new Paint());
        webView.setBackgroundColor(0);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // The spinner is hidden once progress reaches 99, which can happen before
                // onPageFinished fires.
                if (progress < 99) {
                    return;
                }
                if (kg_loading.getVisibility() == View.VISIBLE) {
                    kg_loading.setVisibility(View.GONE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                KGLog.d("[sdk-log-cms]", "[KGCmsView | initWebView | onPageStarted] ==> url: " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                KGLog.i("[sdk-log-cms]", "[KGCmsView|initWebView | onPageFinished]==> url: " + url);
                if (kg_loading.getVisibility() == View.VISIBLE) {
                    kg_loading.setVisibility(View.GONE);
                }
                // If image loading was turned off, it is turned back on once the page has finished
                // loading.
                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                KGLog.w("[sdk-log-cms]", "[KGCmsView | initWebView | onReceivedError] ==> desc: " + description + "; failingUrl: " + failingUrl + "; errorCode: " + errorCode);
                // The failing URL is stored before the error page replaces it, so the refresh link
                // can reload it.
                lastUrl = failingUrl;
                try {
                    view.stopLoading();
                    view.clearView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The view is cleared to a blank page first, and the error page load is posted so
                // that it runs after this load has been issued.
                view.loadUrl("about:blank");
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // The error page path is picked from the WebView's current width.
                        view.loadUrl(KGCMS.getInstance().getConfig().getErrorHtmlPath(view.getWidth()));
                    }
                });
                BiUtil.get().webLoadFailed("Main");//web加载失败
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                KGLog.w("[sdk-log-cms]", "[KGCmsView|onRenderProcessGone]");
                // Returning true reports the render crash as handled, so the app process is not
                // killed with it. The dead WebView must not be used again, so the window closes.
                closeCurrentWindow();
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                KGLog.d("[sdk-log-cms]", "[KGCmsView | shouldOverrideUrlLoading-1] ==> url: " + url);
                // This older callback has no Uri, so null is passed and overrideUrlLoading parses
                // the URL itself.
                if (overrideUrlLoading(view, null, url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri u = request.getUrl();
                String url = u.toString();
                KGLog.d("[sdk-log-cms]", "[KGCmsView | shouldOverrideUrlLoading-2] ==> url: " + url);
                // This request-based callback already has a parsed Uri, so it is passed on to
                // avoid parsing the URL again.
                if (overrideUrlLoading(view, u, url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        // An empty openUrl falls back to the current tab's URL, which is tab 0 at this point, and
        // an empty status falls back to "1", which selects the first tab.
        openUrl = TextUtils.isEmpty(openUrl) ? KGCMS.getInstance().getConfig().getTabUrl(mCurrentTabIndex) : openUrl;
        status = TextUtils.isEmpty(status) ? "1" : status;
        setTabStatusAndReloadUrl(openUrl, status);

        // Posting defers this until the frame has been laid out, so getWidth and getHeight return
        // real sizes rather than 0.
        fl_webview.post(new Runnable() {
            @Override
            public void run() {
                // The view may have been detached and its WebView destroyed before this posted
                // task runs.
                if (webView == null) return;
                int fl_width = fl_webview.getWidth();
                int fl_height = fl_webview.getHeight();
                // A target size is requested within 90% of the frame width and the frame height
                // less 15dp, with 1.9 passed as the ratio.
                int[] wh = UIUtil.calculateViewSize((int) (fl_width * 0.9f), fl_height - UIUtil.dp2px(activity, 15.0f), 1.9f);

                // The leftover space is split evenly on each side so the WebView is centred. For
                // example, a 1000px wide frame with a target width of 800 gives 100px of padding
                // on the left and on the right.
                int dw = (fl_width - wh[0]) / 2;
                int dh = (fl_height - wh[1]) / 2;
                fl_webview.setPadding(dw, dh, dw, dh);

                RelativeLayout.LayoutParams webview_param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                fl_webview.addView(webView, webview_param);
            }
        });
    }

    /**
     * Loads openUrl and then selects a tab according to status: "1" selects tab 0 and "2" selects
     * tab 1. Any other status loads the URL but leaves the tab selection and the dots as they
     * were.
     */
    public void setTabStatusAndReloadUrl(String openUrl, String status) {
        KGLog.d("[sdk-log-cms]", "[KGCmsView | setTabStatusAndReloadUrl] ==> openUrl: " + openUrl);
        KGCMSConfig config = KGCMS.getInstance().getConfig();
        webView.loadUrl(openUrl);
        if ("1".equals(status)) {
            mCurrentTabIndex = 0;
            // Selecting a tab clears its red dot both in the view and in the config, so the dot
            // does not come back on the next refresh.
            CusTabView tabView = cus_tablayout.getTabView(0);
            cus_tablayout.selectedTabView(tabView);
            tabView.setHasRedDot(false);
            config.setTabDot(0, false);
            // Each tab reports its own click event name to analytics.
            BiUtil.get().clickCmsTabView("news_click_event");
        } else if ("2".equals(status)) {
            mCurrentTabIndex = 1;
            CusTabView tabView = cus_tablayout.getTabView(1);
            cus_tablayout.selectedTabView(tabView);
            tabView.setHasRedDot(false);
            config.setTabDot(1, false);
            BiUtil.get().clickCmsTabView("recommend_click_event");
        }
    }

    /**
     * Routes a WebView navigation by its URL path, or, for refresh, by the whole URL. It returns
     * true when the navigation was handled natively, so the WebView does not load it, and false to
     * let the default loading go ahead.
     */
    private boolean overrideUrlLoading(WebView view, Uri uri, String url) {
        uri = uri == null ? Uri.parse(url) : uri;
        String path = uri.getPath();
        if ("/submit_redpoint".equals(path)) {// 更新红点
            String news = uri.getQueryParameter("news");
            // Only the value "1" counts as on; a missing parameter counts as off.
            boolean shareRedPoint = "1".equals(uri.getQueryParameter("share"));
            boolean newsRedPoint = "1".equals(news);
            KGCMSConfig config = KGCMS.getInstance().getConfig();
            config.hasShareRedDot = shareRedPoint;
            // The config only stores the news flag for the tab, while the tab view shows a dot if
            // either flag is set. For example, news=0 and share=1 stores false but still shows the
            // dot.
            config.setTabDot(mCurrentTabIndex, newsRedPoint);
            cus_tablayout.getTabView(mCurrentTabIndex).setHasRedDot(newsRedPoint | shareRedPoint);
            return true;
        } else if ("http://webapp.example/refresh".equals(url)) {
            view.stopLoading();
            view.loadUrl(lastUrl);
            BiUtil.get().clickWebErrorRefresh("Main");//点击刷新
            return true;
        } else if ("/submit_share".equals(path)) {
            share(uri);
            return true;
        } else if ("/redirect".equals(path)) {
            // The target comes from the url query parameter and is opened by an external browsable
            // app; if no app can handle it, the failure is only logged.
            Uri redirect = Uri.parse(uri.getQueryParameter("url"));
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(redirect);
                activity.startActivity(intent);
            } catch (Exception e) {
                KGLog.w("[sdk-log-cms]", "[KGCmsView | overrideUrlLoading] ==> open browser failed");
            }
            // The navigation is consumed whether or not the browser opened, so the CMS page itself
            // never navigates to the redirect.
            return true;
        } else if ("/openActivity".equals(path)) {
            String type = uri.getQueryParameter("type");
            // The raw query value is read through KGHttp and decoded separately below for the
            // activity path, while the anniversary path receives it undecoded.
            String query = KGHttp.getQueryParameter(url, "query");
            String eventId = uri.getQueryParameter("article_id");
            String eventName = uri.getQueryParameter("article_title");
            PreloadViews preloadViews = KGCMS.getInstance().getPreloadViews();
            String decodedQuery = null == query ? null : URLDecoder.decode(query);
            KGCMSConfig config = KGCMS.getInstance().getConfig();
            if ("anniversary".equals(type)) {//周年庆
                // With preloading on, the existing preloaded view is refreshed and shown. With
                // preloading off, a new browser window is built, but only if the activity info
                // exists and no window with the same identifier is already open.
                if (config.isPreloadActivity) {
                    if (preloadViews.mAnniversaryView != null) {
                        preloadViews.mAnniversaryView.setEventFrom("SDK");
                        preloadViews.mAnniversaryView.refresh(query);
                        KGTools.showKGView(activity, preloadViews.mAnniversaryView);
                        BiUtil.get().clickNewsLoop(eventName, eventId);
                    }
                } else {
                    KGCmsInfo cmsInfo = config.activityInfos.get("cms_anniversary");
                    if (cmsInfo != null && KGWindowManager.getNativeWindow("cms_anniversary") == null) {
                        // The window is told is_preload=0 because it is being loaded on demand
                        // rather than from a preloaded view.
                        String anniversaryUrl = config.buildUrl(config.anniversaryBaseUrl, cmsInfo.path, "is_preload", "0");
                        KGBrowserView anniversaryView = new KGBrowserView(KGTools.getActivity(), anniversaryUrl, cmsInfo.type);
                        anniversaryView.setWindowIdentifier("cms_anniversary");
                        anniversaryView.setEventFrom("SDK");
                        anniversaryView.setLayoutParams(new RelativeLayout.LayoutParams(UIUtil.scWidth(), UIUtil.scHeight()));
                        KGTools.showKGView(KGTools.getActivity(), anniversaryView);
                        BiUtil.get().clickNewsLoop(eventName, eventId);
                    } else {
                        KGLog.w("[sdk-log-cms]", "[KGCmsView|overrideUrlLoading]==> CMS_ANNIVERSARY is null");
                    }
                }
            } else if ("activity".equals(type)) {//活动
                if (config.isPreloadActivity) {
                    preloadViews.mActivityView.setEventFrom("SDK");
                    // The decoded query is parsed as JSON and the user's city level is added
                    // before it is handed to the preloaded view.
                    JSONObject obj = JsonUtil.buildJSONObject(decodedQuery);
                    JsonUtil.put(obj, "city_level", KGCMS.getInstance().getConfig().userInfo.cityLevel);
                    preloadViews.mActivityView.refresh(obj.toString());
                    KGTools.showKGView(activity, preloadViews.mActivityView);
                } else {
                    KGCmsInfo gameActivity = config.activityInfos.get("cms_activity");
                    if (gameActivity != null && KGWindowManager.getNativeWindow("cms_activity") == null) {
                        String activityUrl = config.buildUrl(config.activityBaseUrl, gameActivity.path, "is_preload", "0");
                        KGBrowserView activityView = new KGBrowserView(KGTools.getActivity(), activityUrl, gameActivity.type);
                        activityView.setWindowIdentifier("cms_activity");
                        activityView.setEventFrom("SDK");
                        activityView.setLayoutParams(new RelativeLayout.LayoutParams(UIUtil.scWidth(), UIUtil.scHeight()));
                        KGTools.showKGView(KGTools.getActivity(), activityView);
                    } else {
                        KGLog.w("[sdk-log-cms]", "[KGCmsView|overrideUrlLoading]==> CMS_ACTIVITY is null");
                    }
                }
            }
            // Paths under /openActivity are always consumed, even when the type matches neither
            // branch.
            return true;
        } else if ("/videoStatus".equals(path)) {//视频播放状态
            try {
                // parseInt throws when soundStatus is missing or not a number; the catch below
                // logs that and still consumes the navigation.
                int soundStatus = Integer.parseInt(uri.getQueryParameter("soundStatus"));
                OnCMSCallback callback = KGCMS.getInstance().getKGCMSCallback();
                if (callback != null) {
                    JSONObject obj = new JSONObject();
                    JsonUtil.put(obj, "type", "soundControl");
                    JsonUtil.put(obj, "soundStatus", soundStatus);
                    // The sound status is sent to the host app's callback as a soundControl
                    // message with no error.
                    callback.onCMSCallback(KGCMSError.None.toJSONObj(obj));
                }
            } catch (Exception e) {
                KGLog.e("[sdk-log-cms]", "[KGCmsView | videoStatus]==》", e);
            }
            return true;
        }
        return false;
    }

    /**
     * Reads the share fields from the URL, downloads the image into the app's "cms" files
     * directory, then shows the share sheet or a "no social app" hint. A successful share then
     * claims the share gift.
     */
    private void share(Uri uri) {
        String title = uri.getQueryParameter("title");
        String imgUrl = uri.getQueryParameter("image");
        String page = uri.getQueryParameter("page");
        String share_id = uri.getQueryParameter("event");
        if (helper == null) {
            helper = new DownloadHelper();
        }
        File dir = FileUtil.getAppFilesDir(activity, "cms");
        String name = FileUtil.buildFileNameFromUrl(imgUrl);
        // The file name is built from the image URL, so sharing the same image again targets the
        // same file.
        File output = new File(dir, name);
        KGLog.d("[sdk-log-cms]", "[KGCmsView | share] ==> output:" + output.getPath());
        helper.url(imgUrl).output(output).doneListener(new DownloadHelper.DownloadDoneListener() {
            @Override
            public void onThreadDownloadDone(final boolean success, final File output) {
                // Share targets are looked up here, before posting, and only while the view is
                // attached; otherwise the lookup is left for the posted task.
                final List shareTarget = isDetached() ? null : ShareUtil.getShareTargetInfo(activity, true);
                kg_loading.post(new Runnable() {
                    @Override
                    public void run() {
                        kg_loading.setVisibility(View.INVISIBLE);
                        // The spinner is hidden even if the window has closed; past that point
                        // nothing else is done for a detached view.
                        if (isDetached()) {
                            return;
                        }
                        List targetInfos = shareTarget == null ? ShareUtil.getShareTargetInfo(activity, true) : shareTarget;
                        // With no share apps installed, a one-button hint is shown instead of the
                        // share sheet.
                        if (targetInfos.isEmpty()) {
                            final KGHintView hintView = new KGHintView(activity);
                            hintView.setTitleText(R.string.kg_cms__none_social_app_title)
                                    .setMessage(R.string.kg_cms__none_social_app_content)
                                    .setOnlyOneButton()
                                    .setFirstBtnText(R.string.kg_cms__ok)
                                    .setFirstBtnBackground(UIUtil.getDrawableId(activity, "kg_cms__btn_red"))
                                    .setOnFirstBtnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            hintView.close();
                                        }
                                    })
                                    .show();
                        } else if (KGWindowManager.getNativeWindow(KGShareView.class) == null) {
                            final KGShareView kgShareView = new KGShareView(activity);
                            // The share sheet is shown even when the download failed; a failure is
                            // only logged below.
                            kgShareView.setShareData(title, page, output, shareTarget);
                            KGShareView.showShareView(activity, kgShareView);
                            kgShareView.setOnKGViewClosedListener(new OnKGViewClosedListener() {
                                @Override
                                public void onClosed(Object obj) {
                                    //分享成功领取
                                    shareSendGift(share_id);
                                    // The closed listener receives the chosen target as a String,
                                    // which is reported to analytics along with the share fields.
                                    BiUtil.get().clickCmsShare(title, imgUrl, page, share_id, (String) obj);
                                }
                            });
                        }
                        if (!success) {
                            KGLog.i("[sdk-log-cms]", "[KGCmsView | overrideUrlLoading | download] ==> " + KGCMSError.ImageDownloadFailed.getMessage());
                        }
                    }
                });
            }
        }).before(new Runnable() {
            @Override
            public void run() {
                kg_loading.setVisibility(View.VISIBLE);
            }
        }).start();
    }

    /**
     * Posts the user's identity and the share id to the CMS gift endpoint. Every result, success
     * or failure, is only logged; no UI changes.
     */
    private void shareSendGift(String shareId) {
        KGCMSConfig config = KGCMS.getInstance().getConfig();
        KGRequestBody body = new KGRequestBody()
                .add("game_id", config.userInfo.gameId)
                .add("uid", config.userInfo.gameUid)
                .add("fpid", config.userInfo.fpid)
                .add("share_id", shareId)
                .add("lang", config.userInfo.lang)
                .add("game_token", config.userInfo.gameToken);

        new KGRequest()
                .url(config.cmsBaseUrl + "/api/cms/shareSendGift")
                .post()
                .body(body)
                .callback(new Callback() {
                    @Override
                    public void onResponse(KGResponse response) {
                        KGLog.d("[sdk-log-cms]", "[KGCmsView | shareSendGift] ==> share send gift succeed: " + response.string());
                        JSONObject jsonObject = response.toJSONObject();
                        try {
                            // errCode 0 marks the first successful claim, 27 marks a repeated
                            // claim, and any other value is a failure. A response without errCode
                            // is logged as a parse failure.
                            if (jsonObject.has("errCode")) {
                                int errorCode = jsonObject.getInt("errCode");
                                switch (errorCode) {
                                    case 27://再次接口调用
                                        KGLog.i("[sdk-log-cms]", "[KGCmsView | onResponse] ==> once again send gift");
                                        break;
                                    case 0://第一次领奖成功
                                        KGLog.i("[sdk-log-cms]", "[KGCmsView | onResponse] ==> first send gift");
                                        break;
                                    default://其他失败
                                        KGLog.i("[sdk-log-cms]", "[KGCmsView | onResponse] ==> send gift other failed");
                                        break;
                                }
                            } else {
                                KGLog.w("[sdk-log-cms]", "[KGCmsView | onResponse-1] ==> share send gift response data parse failed");
                            }
                        } catch (JSONException e) {
                            KGLog.w("[sdk-log-cms]", "[KGCmsView | onResponse-2] ==> share send gift response data parse failed", e);
                        }
                    }

                    @Override
                    public void onError(KGResponse response) {
                        KGLog.w("[sdk-log-cms]", "[KGCmsView | shareSendGift | onError] ==> share send gift failed: " + response.toString());
                    }
                }).start();
    }

    @Override
    public void onTabSelected(CusTabView tabView, int position) {
        // Loading stops before the switch so a slow page from the old tab cannot finish loading
        // over the new one.
        webView.stopLoading();
        tabView.setHasRedDot(false);
        mCurrentTabIndex = position;
        KGCMSConfig config = KGCMS.getInstance().getConfig();
        // The dot is cleared both in the view and in the config, and the new tab's URL is then
        // loaded from the config by position.
        config.setTabDot(position, false);
        webView.loadUrl(config.getTabUrl(position));
    }

    @Override
    protected void onPause() {
        // Any share sheet opened from this window is closed when the window pauses.
        KGWindowManager.closeWindow(KGShareView.class);
    }

    @Override
    protected void onDetached() {
        // Pending work is stopped first, so no download callback or animation step touches views
        // after teardown.
        if (helper != null) {
            helper.cancel();
        }
        if (giftAnimRunnable != null) {
            removeCallbacks(giftAnimRunnable);
            iv_gift.clearAnimation();
        }
        if (giftAnimator != null) {
            giftAnimator.cancel();
        }
        BiUtil.get().closeCmsWindow();
        // The CMS status is reset and the activity setup is run again so the SDK no longer treats
        // this window as open.
        KGCMS.getInstance().initCmsStatus(false);
        KGCMS.getInstance().initCmsActivity();
        // The field takes the value returned by destroyWebView, so later null checks, such as the
        // one in the posted layout task, see the WebView as gone.
        webView = KGTools.destroyWebView(fl_webview, webView);
        KGLog.d("[sdk-log-cms]", "[KGCmsView | onDetached] ==> detached from cms view");
    }
}
