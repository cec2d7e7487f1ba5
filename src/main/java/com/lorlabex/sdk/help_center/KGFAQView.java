/*
 * Shows a help-center web page in a windowed view group. The constructor adds a background, a
 * centered loading indicator and a transparent hardware-layered web view, loads the URL, then lets
 * the subclass add its close controls. The web view client removes the loader when the page
 * finishes. On a load error it falls back to loadLocalH5 or a failure hint, and it closes the
 * window if the render process dies. Link clicks go through overrideUrlLoading, which handles the
 * contact, close and file-picking paths and passes any other path to the subclass hook. Picked
 * files are uploaded, and each stage is reported to the page through callJsApi.
 */
package com.lorlabex.sdk.help_center;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.funplus.sdk.upload.FunUploadListener;
import com.funplus.sdk.upload.FunUploadSDK;
import com.funplus.sdk.upload.bean.FPUploadFile;
import com.lorlabex.common.view.KGLoading;
import com.lorlabex.sdk.help_center.utils.FileSizeUtils;
import com.lorlabex.tools.ICalRealScale;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KeyNewBoardListener;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply the background, close controls, failure hint, extra link handling and
 * calculateScale. Keyboard show and hide callbacks move the web view's bottom edge.
 */
public abstract class KGFAQView extends KGViewGroup implements ICalRealScale, KeyNewBoardListener.OnKeyBoardChangeListener {

    private KGLoading loading;
    private KeyNewBoardListener keyBoardListener;
    /**
     * Fixed once in the constructor, so realSize and realSizeF convert design units with the same
     * factor for the whole life of the view.
     */
    protected final float SCALE;
    /**
     * Stays null if creating the web view threw, and after detaching it holds destroyWebView's
     * return value. callJsApi and the keyboard callbacks check it for null before use.
     */
    public KGWebView webView;

    public KGFAQView(Activity act, String url, boolean isToolbarMode) {
        super(act);
        setWindowGroup(KGHelpCenter.GROUP_VIEW_ID);
        setWindowIdentifier(KGFAQView.class.getName());
        // Computed before any child is sized. calculateScale runs during super construction, so an
        // override must not read subclass fields, which are not yet set.
        SCALE = calculateScale();
        keyBoardListener = new KeyNewBoardListener(act);
        // Unregistered in onDetached, so the listener does not outlive the view.
        keyBoardListener.registerKeyBoardChangeListener(this);
        ImageView bg = new ImageView(getContext());
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Added first, so every later child draws above the background.
        addView(bg, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setParentContainerBackground(bg);
        loading = getKGLoading();
        RelativeLayout.LayoutParams loadParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(loading, loadParams);

        KGConfig config = KGHelpCenter.Instance().getConfig();


        try {
            webView = new KGWebView(act);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            webView.setBackgroundColor(Color.TRANSPARENT);
            RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Both side margins equal config.cutoutWidth, in raw pixels rather than scaled units.
            webParams.leftMargin = webParams.rightMargin = config.cutoutWidth;
            addView(webView, webParams);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    KGLog.i("[sdk-log-help]", "[KGFAQView|onPageStarted]==> url: ", url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    KGLog.i("[sdk-log-help]", "[KGFAQView|onPageFinished]");
                    // If automatic image loading was off while the page loaded, it is switched on
                    // once the page finishes.
                    if (!view.getSettings().getLoadsImagesAutomatically()) {
                        view.getSettings().setLoadsImagesAutomatically(true);
                    }
                    // Runs on every page finish, but only the first call does work, because the
                    // loader field is nulled there.
                    removeLoadingViewAndCloseView();
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    KGLog.w_F("[sdk-log-help]", "[KGFAQView|onReceivedError] errCode:{0}, desc:{1}, failingUrl:{2}", errorCode, description, failingUrl);
                    // The subclass gets the first chance to recover. With the default loadLocalH5,
                    // which returns false, every help-center view closes and the failure hint
                    // appears.
                    if (!loadLocalH5(view, errorCode, description, failingUrl)) {
                        KGHelpCenter.Instance().closeAllView(false);
                        loadFailedHintView();
                    }
                }

                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    KGLog.w("[sdk-log-help]", "[KGFAQView|onRenderProcessGone]");
                    // The dead web view must not be used again, so the window closes.
                    KGHelpCenter.Instance().closeView(KGFAQView.this);
                    closeCurrentWindow();
                    // Returning true tells WebView the crash was handled, so the app process is
                    // not killed along with the renderer.
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The older string-only overload has no Uri, so null is passed and the helper
                    // parses the URL itself.
                    if (overrideUrlLoading(view, null, url)) {
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Uri uri = request.getUrl();
                    if (overrideUrlLoading(view, uri, uri.toString())) {
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, request);
                }


            });

            // The head-height parameter is added only when both config.isFaqV2 and the
            // constructor's toolbar flag are true.
            loadUrl(url, config.isFaqV2 && isToolbarMode);

        } catch (Throwable tr) {
            // Any failure while building or loading the web view is reported to the host callback
            // as a webViewCrash event with its stack trace, instead of propagating.
            tr.printStackTrace();
            JSONObject msgJson = new JSONObject();
            JsonUtil.put(msgJson, "sdkEvent", "webViewCrash");
            JsonUtil.put(msgJson, "errorStack", Log.getStackTraceString(tr));
            KGHelpCenter.Instance().getCallback().onCallback(KGHelpCenter.buildJson(0, "action", "ok", msgJson));
        }
        // Runs after the try block, so the close controls are added even when the web view failed.
        // The toolbar flag here is config.isFaqV2 alone.
        initCloseView(act, config.cutoutWidth, config.isFaqV2);
    }

    public void loadUrl(String url, boolean isToolbarMode) {
        String loadUrl = url;
        if (isToolbarMode) {
            // Appended with "&", so the URL is expected to carry a query string already. With
            // SCALE 1.5, realSize(61) is 91, giving "&head_height=91".
            loadUrl += "&head_height=" + realSize(61);
        }
        webView.loadUrl(loadUrl);
    }

    /**
     * Called once from the constructor, and subclasses may override it to supply another loader.
     */
    protected KGLoading getKGLoading() {
        return KGLoading.create(0);
    }

    protected abstract void setParentContainerBackground(ImageView parentContainer);

    protected abstract void initCloseView(Context context, int cutoutWidth, boolean isToolbarMode);

    /**
     * Receives the parsed uri, the raw url, and the path, which is "" when the uri has none.
     */
    protected abstract boolean overrideUrlLoading(WebView view, Uri uri, String url, String path);

    private void removeLoadingViewAndCloseView() {
        if (null == loading) {
            return;
        }

        loading.setVisibility(View.GONE);
        removeView(loading);
        loading = null;
        // The corner close button is removed only once a page has finished.
        hideCloseView();
    }

    protected abstract void hideCloseView();

    protected abstract void loadFailedHintView();

    /**
     * The default does no local fallback.
     */
    protected boolean loadLocalH5(WebView view, int errCode, String desc, String failingUrl) {
        return false;
    }

    @Override
    public float currentScale() {
        return SCALE;
    }

    @Override
    public int realSize(float dp) {
        // The cast truncates toward zero: 61 × 1.5 = 91.5 gives 91.
        return (int) (SCALE * dp);
    }

    @Override
    public float realSizeF(float dp) {
        return SCALE * dp;
    }

    @Override
    protected void onDetached() {
        keyBoardListener.unRegisterKeyBoardChangeListener();
        // The web view is destroyed here, and the field takes whatever destroyWebView returns.
        webView = KGTools.destroyWebView(this, webView);
    }

    private boolean overrideUrlLoading(WebView view, Uri uri, String url) {
        KGLog.i("[sdk-log-help]", "[KGFAQView|overrideUrlLoading]==> url: ", url);
        if (null == uri) {
            uri = Uri.parse(url);
        }

        // An opaque link such as mailto: has no path.
        String path = null == uri.getPath() ? "" : uri.getPath();
        // An empty path matches no case and falls through to the subclass hook.
        switch (path) {
            case "/concat": // 联系客服
                concat(uri);
                return true;
            case "/close": // 关闭当前页面
                // Closes this view both in the help center and as a window, the same pair used
                // when the render process dies.
                KGHelpCenter.Instance().closeView(this);
                closeCurrentWindow();
                return true;
            case "/openFile": // 选择图片
                // Only the help center's own pages may pick files and name the upload server.
                if (KGHelpCenter.Instance().getConfig().isOwnPage(view.getUrl())) {
                    clickOpenPhotoAlbum(uri);
                }
                // The link is consumed even when the page is not the help center's own, so it
                // never navigates.
                return true;
        }
        // Only paths not handled above reach the subclass.
        return overrideUrlLoading(view, uri, url, path);
    }

    private void concat(Uri uri) {
        String source = uri.getQueryParameter("source");
        JSONObject msgJson = new JSONObject();
        JsonUtil.put(msgJson, "sdkEvent", "openConversation");
        JsonUtil.put(msgJson, "source", source);
        JSONObject json = KGHelpCenter.buildJson(0, "action", "ok", msgJson);
        // The host app receives an openConversation event carrying the link's source, and the page
        // stays open.
        KGHelpCenter.Instance().getCallback().onCallback(json);
    }

    /**
     * Logs and returns without initializing the upload SDK when config, url or storage is missing.
     * The caller still opens the album afterwards.
     */
    private void initUploadSDK(String url, String fpId, String storage) {
        KGConfig config = KGHelpCenter.Instance().getConfig();
        if (null == config) {
            KGLog.e("HelpCenter", "KGFAQView | initUploadSDK error: config == null");
            return;
        }
        if (url == null || url.isEmpty()) {
            KGLog.e("HelpCenter", "KGFAQView | initUploadSDK error: url == null || url.isEmpty");
            return;
        }
        String g_id = "YOUR_APP_ID";
        String api_key = "YOUR_API_KEY";
        // Falls back to "-1" when user info has no uid.
        String userId = config.userInfo.optString("uid", "-1");
        if (storage == null || storage.isEmpty()) {
            KGLog.e("HelpCenter", "KGFAQView | initUploadSDK error: storage == null || storage.isEmpty");
            return;
        }
        // An empty fpId or userId becomes "-1". Server, game, channel and language default to ""
        // when absent from user info.
        FunUploadSDK.Builder builder = new FunUploadSDK.Builder()
                .setAppId(g_id)
                .setApiKey(api_key)
                .setServerUrl(url)
                .setFpId(TextUtils.isEmpty(fpId) ? "-1" : fpId)
                .setStorage(storage)
                .setUserId(!TextUtils.isEmpty(userId) ? userId : "-1")
                .setServerId(config.userInfo.optString("serverId", ""))
                .setGameId(config.userInfo.optString("gameId", ""))
                .setChannel(config.userInfo.optString("pkgChannel", ""))
                .setLang(config.userInfo.optString("lang", ""));
        FunUploadSDK.getInstance().init(KGTools.getActivity(), builder);
    }

    private void clickOpenPhotoAlbum(Uri uri) {
        // All upload and picker settings come from the clicked link's query string.
        String count = uri.getQueryParameter("count");
        String actionId = uri.getQueryParameter("actionId");
        String albumType = uri.getQueryParameter("albumType");
        String uploadUrl = uri.getQueryParameter("fileUploadUrl");
        String storage = uri.getQueryParameter("storage");
        KGConfig config = KGHelpCenter.Instance().getConfig();
        // optString with no fallback yields "" when there is no fpid, which initUploadSDK then
        // turns into "-1".
        String fpId = config.userInfo.optString("fpid");
        initUploadSDK(uploadUrl, fpId, storage);

        // count and albumType are parsed as integers for the picker.
        KGPictureSelectorHelper.openAlbum(Integer.parseInt(count), Integer.parseInt(albumType), new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> result) {
                if (null != result) {
                    List<String> filePaths = new ArrayList<>();
                    boolean isChooseSuccess = true;
                    for (LocalMedia media : result) {
                        // The picker path is what gets uploaded. The real path is used only for
                        // the size check below.
                        filePaths.add(media.getPath());
                        // album type "2" rejects files of 50 or more (size unit 3)
                        if (albumType.equals("2")) {
                            String realPath = media.getRealPath();
                            double size = FileSizeUtils.getFileOrFilesSize(realPath, 3);
                            if (size >= 50) {
                                isChooseSuccess = false;
                            }
                        }
                    }
                    // For example, three chosen files with one at 60 give code 11000 and count 3,
                    // and nothing is uploaded.
                    int code = isChooseSuccess ? 0 : 11000;
                    // The page is told how many files were chosen before any upload begins,
                    // including when the choice is rejected.
                    callJsStartUploadPicture(code, actionId, result.size());
                    if (!isChooseSuccess) {
                        return;
                    }
                    //计算次数
                    KGHelpCenter.Instance().BiFileUploadReport(0, 0);

                    KGPictureSelectorHelper.uploadFile(filePaths, new FunUploadListener() {
                        @Override
                        public void process(double progress) {

                        }

                        @Override
                        public void onComplete(List<FPUploadFile> funUploadFiles) {
                            // A null file list still gives an empty array, so the page receives
                            // code 0 with no URLs.
                            JSONArray urlJson = new JSONArray();
                            if (null != funUploadFiles) {
                                for (FPUploadFile uplFile : funUploadFiles) {
                                    JSONObject json = new JSONObject();
                                    JsonUtil.put(json, "file_type", uplFile.getType());
                                    JsonUtil.put(json, "url", uplFile.getUrl());
                                    JsonUtil.put(json, "file_name", uplFile.getName());
                                    urlJson.put(json);
                                }
                            }
                            callJsUploadPictureEnd(actionId, urlJson);
                            KGHelpCenter.Instance().BiFileUploadReport(1, 1);
                        }

                        @Override
                        public void onFail(String errorMsg) {
                            // A null array makes callJsUploadPictureEnd send code 1.
                            callJsUploadPictureEnd(actionId, null);
                            KGHelpCenter.Instance().BiFileUploadReport(1, 0);
                        }
                    });
                } else {
                    // A null picker result is reported as success with zero files.
                    callJsStartUploadPicture(0, actionId, 0);
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    public void keyBoardShow(int oldBottom) {
        if (null != webView) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            // The bottom margin takes the value the keyboard listener passes in.
            layoutParams.bottomMargin = oldBottom;
            webView.setLayoutParams(layoutParams);
        }

    }

    @Override
    public void keyBoardHide(int oldBottom) {
        if (null != webView) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            // The margin is reset to 0, so the web view fills the window again.
            layoutParams.bottomMargin = 0;
            webView.setLayoutParams(layoutParams);
        }

    }

    /**
     * @param code     错误码
     * @param actionId 当前动作id
     * @param sucCount 选择图片成功数量
     */
    private void callJsStartUploadPicture(int code, String actionId, int sucCount) {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "code", code);
        JsonUtil.put(json, "actionId", actionId);
        JsonUtil.put(json, "count", sucCount);
        // Posted to the UI thread because WebView must be driven from it, and this runs from
        // picker callbacks.
        ThreadUtil.runOnUI(() -> callJsApi("chooseFinish", json.toString()));
    }

    /**
     * 上传文件结束
     *
     * @param actionId    当前动作id
     * @param fileUrlJson 文件url数组
     */
    private void callJsUploadPictureEnd(String actionId, JSONArray fileUrlJson) {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "actionId", actionId);
        // The code is derived from the array alone: non-null gives 0 and null gives 1.
        JsonUtil.put(json, "code", null != fileUrlJson ? 0 : 1);
        JsonUtil.put(json, "data", fileUrlJson);
        // Upload callbacks can arrive off the UI thread, so the call is posted to it.
        ThreadUtil.runOnUI(() -> callJsApi("backImgUrl", json.toString()));
    }

    /**
     * Does nothing once the web view is gone or was never created.
     */
    protected void callJsApi(String jsApi, String jsonStr) {
        if (null == webView) {
            return;
        }
        webView.callJSApi(jsApi, jsonStr);
    }
}
