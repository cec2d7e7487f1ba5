/*
 * Supplies the chrome around the web page that KGFAQView manages: either a toolbar with back
 * button, title and close button, or a single corner close button. When a page fails to load, it
 * remembers the failed URL and shows a bundled offline error page that carries the toolbar height
 * and localized texts. The error page's refresh link is intercepted to reload that URL, and
 * "/page" links update the toolbar title. The back button walks the web history but will not step
 * back onto the error page; with nothing to go back to, it closes this view.
 */
package com.lorlabex.sdk.help_center;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milavia.sdk.base.log.FunLog;
import com.lorlabex.common.view.KGHintView;
import com.lorlabex.common.view.KGLoading;
import com.lorlabex.common.view.interfaces.OnKGClickListener;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.Request;
import com.lorlabex.tools.imgloader.transgorm.TransformBitmap;

public final class KGCommonViewImpl extends KGFAQView implements View.OnClickListener{

    /**
     * Matched exactly against the URL a page tries to open; it is never loaded, only intercepted
     * in overrideUrlLoading.
     */
    private static final String ERROR_PAGE_REFRESH_URL = "http://refresh-page.example/refresh";
    /**
     * Used both to build the error page URL and to recognize that page in the back history.
     */
    private static final String ERROR_PAGE_PREFIX = "file:///android_asset/common-offline/index.html";
    private ImageView ivCornerClose;

    private RelativeLayout rlToolbar;
    private TextView tvTitle;
    private ImageView ivBack;
    private ImageView ivClose;
    /**
     * Built once when the instance is created, so its time_stamp is the creation time, not the
     * time of a failure. Its head_height of realSize(61f) matches the toolbar height set in
     * initCloseView.
     */
    private final String errorHtmlPath = getErrorHtmlPath(realSize(61f), UIUtil.getString(getContext(), "kg_help__load_failed"), UIUtil.getString(getContext(), "kg_help__confirm"));
    /**
     * The URL whose load last failed. It stays null until loadLocalH5 first runs, and the refresh
     * link reloads it.
     */
    private String lastUrl;

    public KGCommonViewImpl(Activity activity, String url, boolean isToolbarMode) {
        super(activity, url, isToolbarMode);
    }

    @Override
    public float calculateScale() {
        // Scale is derived from a 1280 x 720 design size.
        return UIUtil.calculateScale(new int[]{1280, 720});
    }

    @Override
    protected void setParentContainerBackground(ImageView parentContainerBg) {
        // The decoded background is rescaled to 842 x 485 and the source bitmap recycled, since
        // only the scaled copy is handed on; a failed decode yields null.
        ImgLoader.load("android_asset://kg-common/sdk__window_bg.jpg").skipMemoryCache().transformBitmap(new TransformBitmap() {
            @Override
            public Bitmap transform(Request request, Bitmap bitmap) {
                if (bitmap != null) {
                    Bitmap transBitmap = Bitmap.createScaledBitmap(bitmap, 842, 485, true);
                    bitmap.recycle();
                    return transBitmap;
                }
                return null;
            }
        }).into(parentContainerBg);
    }

    @Override
    protected void initCloseView(Context context, int cutoutWidth, boolean showToolbar) {
        //=================================================== 关闭按钮
        ivCornerClose = new ImageView(context);
        ivCornerClose.setScaleType(ImageView.ScaleType.FIT_XY);
        // Sizes here are design units passed through realSize.
        int iconSize = realSize(80f);
        int padding = realSize(10f);
        ivCornerClose.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams ivLp = new RelativeLayout.LayoutParams(iconSize, iconSize);
        ivLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ivLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        int ivRightMargin = realSize(10f);
        // The right margin adds cutoutWidth to the base margin, moving the button further left by
        // that amount.
        ivLp.setMargins(0, 0, ivRightMargin + cutoutWidth, 0);
        addView(ivCornerClose, ivLp);

        ImgLoader.load("android_asset://kg-common-view/sdk__pop_close.png").skipMemoryCache().size(iconSize).asBitmap().into(ivCornerClose);
        ivCornerClose.setOnClickListener(this);

        rlToolbar = new RelativeLayout(context);
        // Generated ids are needed for RelativeLayout rules; the title's RIGHT_OF rule depends on
        // ivBack's id, which must be set before that rule is built.
        rlToolbar.setId(VTools.getId());
        rlToolbar.setBackgroundColor(Color.parseColor("#FF11151b"));
        // The toolbar is realSize(61) high, the same value sent as head_height to the offline
        // error page.
        RelativeLayout.LayoutParams tbLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, realSize(61));
        tbLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        addView(rlToolbar, tbLp);

        ivBack = new ImageView(context);
        ivBack.setId(VTools.getId());
        RelativeLayout.LayoutParams backLp = new RelativeLayout.LayoutParams(realSize(82), realSize(61));
        backLp.addRule(RelativeLayout.CENTER_VERTICAL);
        backLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlToolbar.addView(ivBack, backLp);
        ivBack.setOnClickListener(this);

        ImgLoader.load("android_asset://kg-common/sdk__web_back.png").skipMemoryCache().size(iconSize).asBitmap().into(ivBack);

        ivClose = new ImageView(context);
        RelativeLayout.LayoutParams ivCloseLp = new RelativeLayout.LayoutParams(realSize(79), realSize(58));
        ivCloseLp.addRule(RelativeLayout.CENTER_VERTICAL);
        ivCloseLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ivCloseLp.rightMargin = realSize(20);
        rlToolbar.addView(ivClose, ivCloseLp);
        ivClose.setOnClickListener(this);

        ImgLoader.load("android_asset://kg-common/sdk__web_close.png").skipMemoryCache().size(iconSize).asBitmap().into(ivClose);

        tvTitle = new TextView(context);
        tvTitle.setTextColor(Color.parseColor("#DBD7CC"));
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(28f));
        RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleLp.addRule(RelativeLayout.CENTER_VERTICAL);
        titleLp.addRule(RelativeLayout.RIGHT_OF, ivBack.getId());
        titleLp.leftMargin = realSize(32);
        rlToolbar.addView(tvTitle, titleLp);

        // 工具栏与右上角关闭按钮二选一显示
        if (showToolbar) {
            rlToolbar.setVisibility(View.VISIBLE);
            ivCornerClose.setVisibility(View.GONE);
        } else {
            rlToolbar.setVisibility(View.GONE);
            ivCornerClose.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void hideCloseView() {
        // Only the corner button is removed; the toolbar and its close button stay in place.
        removeView(ivCornerClose);
    }

    @Override
    protected void loadFailedHintView() {
        // 加载失败时弹框提示
        KGLog.i("[sdk-log-help]", "[KGFAQViewImpl|loadFailedHintView]==> show failed hint view");
        // Both the confirm and the close buttons only dismiss this hint; the web view underneath
        // stays open.
        KGHintView.create()
                .setWindowGroupId(KGHelpCenter.GROUP_VIEW_ID)
                .setWindowId(KGHintView.class.getName())
                .setTitleText(UIUtil.getString(getContext(), "kg_help__note"))
                .setFirstBtnBackground("android_asset://kg-common-view/sdk__pop_btn_3.png")
                .setFirstBtnText(UIUtil.getString(getContext(), "kg_help__confirm"))
                .setMessage(UIUtil.getString(getContext(), "kg_help__load_failed"))
                .setMessageGravity(Gravity.CENTER)
                .setFirstBtnClickListener(new OnKGClickListener<KGHintView>() {
                    @Override
                    public void onClick(KGHintView view, View target) {
                        // 关闭提示框
                        view.closeCurrentWindow();
                    }
                })
                .setCloseBtnClickListener(new OnKGClickListener<KGHintView>() {
                    @Override
                    public void onClick(KGHintView view, View target) {
                        // 关闭提示框
                        view.closeCurrentWindow();
                    }
                })
                .show();
    }


    @Override
    protected boolean loadLocalH5(final WebView view, int errCode, String desc, final String url) {
        // The failed URL is saved before anything else, so the refresh link can reload it later.
        lastUrl = url;
        // Failures while stopping or clearing are only printed, so the swap to the error page
        // still happens.
        try {
            view.stopLoading();
            view.clearView();
        } catch (Exception e) {
            e.printStackTrace();
        }
        view.loadUrl("about:blank");
        // The error page load is posted to run after the about:blank load has been issued.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.loadUrl(errorHtmlPath);
            }
        });
        // Returns true to tell the caller that the failure was handled here.
        return true;
    }

    @Override
    protected KGLoading getKGLoading() {
        return new KGCommonLoadingImpl();
    }

    /**
     * Example with toolbarHeight 61: ERROR_PAGE_PREFIX +
     * "?head_height=61&time_stamp=<ms>&text_error=<text>&text_btn=<text>". head_height comes first
     * because it is the only part without a leading "&".
     */
    private String getErrorHtmlPath(int toolbarHeight, String errorText, String btnContent) {
        String timeParam = "&time_stamp=" + System.currentTimeMillis();

        String toolbarHeightParam = "head_height=" + toolbarHeight;
        String text_error = "&text_error=" + errorText;
        String text_btn = "&text_btn=" + btnContent;

        return ERROR_PAGE_PREFIX + "?" + toolbarHeightParam + timeParam + text_error + text_btn;
    }

    @Override
    protected boolean overrideUrlLoading(WebView webView, Uri uri, String url, String path) {
        // "/page" 用于更新标题，刷新地址用于重新加载上次的页面
        if("/page".equals(path)) {
            tvTitle.setText(uri.getQueryParameter("title"));
            return true;
        }
        else if (ERROR_PAGE_REFRESH_URL.equals(url)) {
            FunLog.e("log_test", "lastUrl = " + lastUrl);
            webView.loadUrl(lastUrl);
            return true;
        }

        return false;
    }


    @Override
    public void onClick(View v) {
        // Both close buttons close every help center view, not just this one.
        if (v == ivCornerClose || v == ivClose) {
            KGHelpCenter.Instance().closeAllView(true);
        } else if (v == ivBack) {
            // 判断webView是否可以返回
            if(webView.canGoBack()) {
                WebBackForwardList backForwardList = webView.copyBackForwardList();
                int index = backForwardList.getCurrentIndex();
                if(index > 0) {
                    WebHistoryItem item = backForwardList.getItemAtIndex(index -1);
                    String url = item.getUrl();
                    // 如果前面的URL是错误页，则不返回
                    if(!url.startsWith(ERROR_PAGE_PREFIX)) {
                        webView.goBack();
                        return;
                    }
                }

            }
            // 不可返回直接关闭界面
            KGHelpCenter.Instance().closeView(KGCommonViewImpl.this);
            closeCurrentWindow();
        }
    }
}
