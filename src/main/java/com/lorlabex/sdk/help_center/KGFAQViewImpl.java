/*
 * Concrete help-center window. It scales from a 1280×720 design, draws a fixed-size background,
 * and shows either a corner close button or a toolbar with back, title and close, depending on
 * toolbar mode. "/page" links set the toolbar title. An http link opens as a new FAQ view only
 * while exactly one is open. A load error shows a failure hint. Either close button closes every
 * help-center view, while back walks the web history before closing just this view.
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
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.common.view.KGHintView;
import com.lorlabex.common.view.interfaces.OnKGClickListener;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.Request;
import com.lorlabex.tools.imgloader.transgorm.TransformBitmap;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;

public final class KGFAQViewImpl extends KGFAQView implements View.OnClickListener {

    private RelativeLayout rlToolbar;
    private ImageView ivCornerClose;
    private TextView tvTitle;
    private ImageView ivBack;
    private ImageView ivClose;

    public KGFAQViewImpl(Activity context, String url, boolean isToolbarMode) {
        super(context, url, isToolbarMode);
    }

    @Override
    public float calculateScale() {
        // Passes the design size {1280, 720} to UIUtil.calculateScale, and runs during super
        // construction, before this class's fields exist.
        return UIUtil.calculateScale(new int[]{1280, 720});
    }

    @Override
    protected void setParentContainerBackground(ImageView parentContainer) {
        ImgLoader.load("android_asset://kg-help-center/sdk__window_bg.png")
                .skipMemoryCache()
                .transformBitmap(new TransformBitmap() {
                    @Override
                    public Bitmap transform(Request request, Bitmap originBitmap) {
                        Bitmap bgMap = null;
                        if (null != originBitmap) {
                            // The asset is scaled to 842×485 pixels and the source bitmap is
                            // recycled. If the loader gave no bitmap, null is returned.
                            bgMap = Bitmap.createScaledBitmap(originBitmap, 842, 485, true);
                            originBitmap.recycle();
                        }
                        return bgMap;
                    }
                })
                .into(parentContainer);
    }

    @Override
    protected void initCloseView(Context context, int cutoutWidth, boolean isToolbarMode) {
        ivCornerClose = new ImageView(context);
        ivCornerClose.setScaleType(ImageView.ScaleType.FIT_XY);
        // The 80-unit width sizes the corner button and is also the load size for the back and
        // toolbar-close icons.
        int width = realSize(80);
        int padding = realSize(10);
        ivCornerClose.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams closeRel = new RelativeLayout.LayoutParams(width, width);
        closeRel.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        closeRel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        // The right margin adds the unscaled cutout width to 10 scaled units, keeping the button
        // clear of the web view's side margin.
        closeRel.setMargins(0, 0, realSize(10) + cutoutWidth, 0);
        addView(ivCornerClose, closeRel);
        ImgLoader.load("android_asset://kg-help-center/sdk__web_close.png")
                .skipMemoryCache()
                .size(width)
                .asBitmap()
                .into(ivCornerClose);
        ivCornerClose.setOnClickListener(this);

        rlToolbar = new RelativeLayout(context);
        // Given an id so the title can be placed relative to it.
        rlToolbar.setId(VTools.getId());
        RelativeLayout.LayoutParams toolbarRel = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, realSize(48));
        toolbarRel.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        addView(rlToolbar, toolbarRel);
        ImgLoader.load("android_asset://kg-help-center/sdk__web_toolbar_bg.png")
                .asDrawable()
                .transformDrawable(new TransformTo9Patch(SCALE) {

                    @Override
                    public int[] getDivX(int sourceWidth) {
                        // The stretch region is the single centre column. A 200-pixel-wide source
                        // gives {100, 101}, so the edges keep their shape.
                        int div = sourceWidth / 2;
                        return new int[]{div, div + 1};
                    }

                    @Override
                    public int[] getDivY(int sourceHeight) {
                        // The same single-pixel centre split applies vertically.
                        int div = sourceHeight / 2;
                        return new int[]{div, div + 1};
                    }
                }).into(rlToolbar);

        ivBack = new ImageView(context);
        // The title's RIGHT_OF rule needs this id.
        ivBack.setId(VTools.getId());
        RelativeLayout.LayoutParams backRel = new RelativeLayout.LayoutParams(realSize(156), realSize(48));
        backRel.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        backRel.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        rlToolbar.addView(ivBack, backRel);
        ivBack.setOnClickListener(this);
        ImgLoader.load("android_asset://kg-help-center/sdk__web_back.png").skipMemoryCache()
                .size(width)
                .asBitmap()
                .into(ivBack);

        ivClose = new ImageView(context);
        RelativeLayout.LayoutParams toolbarCloseRel = new RelativeLayout.LayoutParams(realSize(134), realSize(48));
        toolbarCloseRel.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        toolbarCloseRel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        rlToolbar.addView(ivClose, toolbarCloseRel);
        ivClose.setOnClickListener(this);
        ImgLoader.load("android_asset://kg-help-center/sdk__web_close.png")
                .skipMemoryCache()
                .size(width)
                .asBitmap()
                .into(ivClose);

        tvTitle = new TextView(context);
        tvTitle.setTextColor(Color.parseColor("#DBD7CC"));
        // Text size is in pixels, so it scales with SCALE: 28 units at 1.5 gives 42 pixels.
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(28));
        RelativeLayout.LayoutParams titleRel = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleRel.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        titleRel.addRule(RelativeLayout.RIGHT_OF, ivBack.getId());
        titleRel.leftMargin = realSize(32);
        rlToolbar.addView(tvTitle, titleRel);

        // Toolbar mode shows the toolbar and hides the corner button, and the other mode does the
        // reverse. Only one set of close controls is ever visible.
        if (isToolbarMode) {
            rlToolbar.setVisibility(VISIBLE);
            ivCornerClose.setVisibility(GONE);
        } else {
            rlToolbar.setVisibility(GONE);
            ivCornerClose.setVisibility(VISIBLE);
        }

    }

    @Override
    protected void hideCloseView() {
        // Called once the page finishes. In toolbar mode the button was already GONE, and the
        // toolbar stays either way.
        removeView(ivCornerClose);
    }

    @Override
    protected void loadFailedHintView() {
        KGLog.i("[sdk-log-help]", "[KGFAQViewImpl|loadFailedHintView]==> show failed hint view");
        // The hint is placed in the help center's window group, and both of its buttons only close
        // the hint itself.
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
                    public void onClick(KGHintView kgHintView, View v) {
                        kgHintView.closeCurrentWindow();
                    }
                })
                .setCloseBtnClickListener(new OnKGClickListener<KGHintView>() {
                    @Override
                    public void onClick(KGHintView kgHintView, View view) {
                        kgHintView.closeCurrentWindow();
                    }
                })
                .show();
    }

    @Override
    protected boolean overrideUrlLoading(WebView view, Uri uri, String url, String path) {
        switch (path) {
            case "/page": //可以打开二级页面
                // Sets the toolbar title from the link's title parameter, and returning true keeps
                // the web view from navigating.
                tvTitle.setText(uri.getQueryParameter("title"));
                return true;
        }
        // "http" also matches https. From the first view an external link opens a second FAQ view.
        // Once two views are open the size is 2, so false is returned and the web view loads the
        // link in place.
        if (url.startsWith("http") && KGHelpCenter.Instance().currentWeb.size() == 1) {
            KGHelpCenter.Instance().addFaqView(url);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {

        // Both close buttons close every help-center view, not just this one.
        if (v == ivCornerClose || v == ivClose) {
            KGHelpCenter.Instance().closeAllView(true);
        } else if (v == ivBack) {
            // Back first walks the web view's history and closes only this view once none is left.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                KGHelpCenter.Instance().closeView(KGFAQViewImpl.this);
                closeCurrentWindow();
            }
        }

    }
}
