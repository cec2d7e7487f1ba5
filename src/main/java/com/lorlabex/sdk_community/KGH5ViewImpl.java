/*
 * Community web page window that fills in the base view's hooks: the layout scale, a dark
 * background, a top-right close control and a load-failure dialog. The base class decides when
 * each hook runs, and this class only builds or removes views and reports layout numbers. The
 * iv_close field links initCloseView, which creates the control, to hideCloseView, which removes
 * it.
 */
package com.lorlabex.sdk_community;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorlabex.common.view.KGHintView;
import com.lorlabex.common.view.interfaces.OnKGClickListener;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.imgloader.ImgLoader;

/**
 * The community page laid out for 1280x720: a dark background and a corner close control shown
 * until the page has loaded.
 */
public final class KGH5ViewImpl extends KGH5View {

    private ImageView iv_close;

    public KGH5ViewImpl(Activity activity, String url) {
        super(activity, url);
    }

    @Override
    public float calculateScale() {
        // Smaller of the screen-to-design ratios on the long and short sides: a 2400x1080 screen
        // gives min(1.875, 1.5) = 1.5.
        return UIUtil.calculateScale(new int[]{1280, 720});
    }

    @Override
    protected void setParentContainerBackground() {
        setBackgroundColor(Color.parseColor("#FF11151B"));
    }

    @Override
    protected void initCloseView(Context context, int cutoutWidth) {
        iv_close = new ImageView(context);
        iv_close.setScaleType(ImageView.ScaleType.FIT_XY);
        // Both sizes are design pixels turned into screen pixels by realSize, so the control grows
        // with the scale.
        int width = realSize(80);
        int padding = realSize(10);
        iv_close.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams closeRel = new RelativeLayout.LayoutParams(width, width);
        closeRel.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        closeRel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        // The right margin adds the cutout width so the control is not hidden under a display
        // cutout on that edge.
        closeRel.setMargins(0, 0, realSize(10) + cutoutWidth, 0);
        addView(iv_close, closeRel);
        // The asset is decoded at the control's own size.
        ImgLoader.load("android_asset://kg-community/sdk__web_close.png").size(width).asBitmap().into(iv_close);
        iv_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCurrentWindow();
            }
        });
    }

    @Override
    protected void hideCloseView() {
        removeView(iv_close);
    }

    @Override
    protected void loadFailedHintView() {
        KGLog.i(KGCommunity._TAG, "[KGH5ViewImpl|loadFailedHintView]==> show failed hint view");
        // One listener serves both the confirm and the close button, and it closes only the hint
        // window, not this page.
        OnKGClickListener<KGHintView> close = new OnKGClickListener<KGHintView>() {
            @Override
            public void onClick(KGHintView kgHintView, View v) {
                kgHintView.closeCurrentWindow();
            }
        };
        // Texts are looked up by resource name, so a missing name shows as an empty string.
        KGHintView.create()
                .setWindowGroupId(KGCommunity.GROUP_VIEW_ID)
                .setWindowId(KGHintView.class.getName())
                .setTitleText(UIUtil.getString(getContext(), "kg_community__note"))
                .setFirstBtnText(UIUtil.getString(getContext(), "kg_community__confirm"))
                .setMessage(UIUtil.getString(getContext(), "kg_community__load_failed"))
                .setMessageGravity(Gravity.CENTER)
                .setFirstBtnClickListener(close)
                .setCloseBtnClickListener(close)
                .show();
    }

    @Override
    protected boolean overrideUrlLoading(WebView view, Uri uri, String url, String path) {
        // Other pages load in the web view itself.
        return false;
    }
}
