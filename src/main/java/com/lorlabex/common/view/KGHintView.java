/*
 * Builds a hint window entirely in code. A full-window dim mask holds a centred vertical panel
 * with the title, the message and a first button. A close image is pinned to the window's top
 * right corner, not to the panel. Both the button and the close image close the window by default,
 * and the listener setters replace that. Every setter returns this, so a caller can chain from
 * create() to show().
 */
package com.lorlabex.common.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.common.view.interfaces.OnKGClickListener;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.KGViewGroup;

/** A hint window over a dim mask: title, message, a first button and a close control. */
public class KGHintView extends KGViewGroup {

    protected final TextView tvTitle;
    protected final TextView tvMessage;
    protected final TextView btnFirst;
    protected final ImageView ivClose;

    /**
     * Protected, so code outside subclasses gets one through create(), which attaches it to the
     * game's activity.
     */
    protected KGHintView(Context context) {
        super(context);
        setBackgroundColor(Color.argb(160, 0, 0, 0));
        int pad = UIUtil.dp2px(context, 16);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setBackgroundColor(Color.parseColor("#FF2B2F36"));
        panel.setPadding(pad, pad, pad, pad);
        // The panel is fixed at 320dp wide and centred; its height follows the message length.
        RelativeLayout.LayoutParams panelLp = new RelativeLayout.LayoutParams(UIUtil.dp2px(context, 320), LayoutParams.WRAP_CONTENT);
        panelLp.addRule(CENTER_IN_PARENT);
        addView(panel, panelLp);

        tvTitle = text(context, 18);
        panel.addView(tvTitle);
        tvMessage = text(context, 15);
        // Vertical padding keeps the message apart from the title and the button. The message
        // spans the panel's width, so setMessageGravity has room to align its lines.
        tvMessage.setPadding(0, pad, 0, pad);
        panel.addView(tvMessage, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        btnFirst = text(context, 16);
        btnFirst.setGravity(Gravity.CENTER);
        btnFirst.setBackgroundColor(Color.parseColor("#FF2E86C1"));
        // Half padding above and below: with pad at 16dp this gives 8dp vertical against 16dp at
        // the sides.
        btnFirst.setPadding(pad, pad / 2, pad, pad / 2);
        panel.addView(btnFirst);

        ivClose = new ImageView(context);
        ivClose.setContentDescription("close");
        ImgLoader.load("android_asset://kg-common-view/sdk__pop_close.png").into(ivClose);
        int size = UIUtil.dp2px(context, 36);
        RelativeLayout.LayoutParams closeLp = new RelativeLayout.LayoutParams(size, size);
        closeLp.addRule(ALIGN_PARENT_TOP);
        closeLp.addRule(ALIGN_PARENT_RIGHT);
        addView(ivClose, closeLp);
        // One listener is shared by both controls. setFirstBtnClickListener and
        // setCloseBtnClickListener overwrite it, so a replacement that should still close must
        // call closeCurrentWindow itself.
        View.OnClickListener close = v -> closeCurrentWindow();
        btnFirst.setOnClickListener(close);
        ivClose.setOnClickListener(close);
    }

    /**
     * The sizes are in sp, so the text follows the user's font scale.
     */
    private static TextView text(Context context, float sp) {
        TextView tv = new TextView(context);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return tv;
    }

    /** A hint over the game's activity. */
    public static KGHintView create() {
        return new KGHintView(KGTools.getActivity());
    }

    public KGHintView setWindowGroupId(String group) {
        setWindowGroup(group);
        return this;
    }

    public KGHintView setWindowId(String identifier) {
        setWindowIdentifier(identifier);
        return this;
    }

    public KGHintView setTitleText(CharSequence title) {
        tvTitle.setText(title);
        return this;
    }

    public KGHintView setMessage(CharSequence message) {
        tvMessage.setText(message);
        return this;
    }

    public KGHintView setMessageGravity(int gravity) {
        tvMessage.setGravity(gravity);
        return this;
    }

    public KGHintView setFirstBtnText(CharSequence text) {
        btnFirst.setText(text);
        return this;
    }

    /** The first button's image, any source ImgLoader takes. */
    public KGHintView setFirstBtnBackground(String image) {
        ImgLoader.load(image).asDrawable().into(btnFirst);
        return this;
    }

    public KGHintView setFirstBtnClickListener(final OnKGClickListener<KGHintView> listener) {
        // The lambda hands the listener this hint along with the clicked view, so the listener can
        // close or change the hint without keeping its own reference.
        btnFirst.setOnClickListener(v -> listener.onClick(this, v));
        return this;
    }

    public KGHintView setCloseBtnClickListener(final OnKGClickListener<KGHintView> listener) {
        ivClose.setOnClickListener(v -> listener.onClick(this, v));
        return this;
    }

    public void show() {
        KGTools.showKGView(this);
    }
}
