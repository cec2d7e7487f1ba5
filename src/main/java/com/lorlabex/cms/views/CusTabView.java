/*
 * Draws one tab as stacked FrameLayout children: an edge piece whose width follows its drawable's
 * aspect ratio at the tab height, a rectangle filling the rest of tabWidth, a centred single-line
 * label and a red-dot marker. The position argument picks one of two mirrored layouts and a fixed
 * label string, while the TabInfo only decides whether the red dot shows. On and off drawables are
 * both loaded up front, so updateSelected can swap backgrounds and text colour without reloading
 * anything. Text size goes through realSizeF, which depends on SCALE already being set in the
 * constructor.
 */
package com.lorlabex.cms.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.cms.R;
import com.lorlabex.cms.TabInfo;
import com.lorlabex.tools.ICalRealScale;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;

/**
 * Tab的自定义控件
 *
 */
public class CusTabView extends FrameLayout implements ICalRealScale {
    /**
     * Position codes the constructor branches on; CusTabLayout passes LEFT only for its first tab.
     */
    public static final int POSITION_LEFT = -1;
    public static final int POSITION_RIGHT = 1;
    private TextView textView;

    private View viewEdge, viewRect, viewRedDot;

    private int selectColor;
    private int noSelectColor;

    private Drawable drawableEdgeOn, drawableEdgeOff;
    private Drawable drawableRectOn, drawableRectOff;


    /**
     * Multiplier from calculateScale, fixed at construction and used by realSize and realSizeF to
     * turn raw sizes into pixels.
     */
    private float SCALE;

    private boolean mIsSelected;

    CusTabView(Context context, TabInfo tabInfo, int tabWidth, int tabHeight, boolean selected, int pos) {
        super(context);
        mIsSelected = selected;
        selectColor = UIUtil.getColor(context, "kg_cms__tab_text_selected");
        noSelectColor = UIUtil.getColor(context, "kg_cms__tab_text_no_selected");
        // SCALE must be set before the realSizeF(28) calls below, which would otherwise multiply
        // by 0.
        SCALE = calculateScale();
        if (CusTabView.POSITION_LEFT == pos) {
            drawableEdgeOn = UIUtil.getDrawable(context, "kg_cms__tab_on_2_left");
            drawableEdgeOff = UIUtil.getDrawable(context, "kg_cms__tab_off_2_left");

            Drawable drawableEdge = selected ? drawableEdgeOn : drawableEdgeOff;

            viewEdge = new View(context);
            // The edge width comes from the drawable's proportions at tabHeight; the rectangle
            // takes what remains of tabWidth.
            int edgeWidth = UIUtil.getRatioWidth(drawableEdge, tabHeight);
            addView(viewEdge, new LayoutParams(edgeWidth, tabHeight));
            viewEdge.setBackground(drawableEdge);

            drawableRectOn = UIUtil.getDrawable(context, "kg_cms__tab_on_1_left");
            drawableRectOff = UIUtil.getDrawable(context, "kg_cms__tab_off_1_left");

            Drawable drawableRect = selected ? drawableRectOn : drawableRectOff;

            viewRect = new View(context);
            LayoutParams lp = new LayoutParams(tabWidth - edgeWidth, tabHeight);
            lp.leftMargin = edgeWidth;
            addView(viewRect, lp);
            viewRect.setBackground(drawableRect);

            textView = new TextView(context);
            textView.setSingleLine();
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(28));
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(selected ? selectColor : noSelectColor);
            textView.setBackground(null);
            textView.setIncludeFontPadding(false);
            // The label overlaps the edge by two thirds of its width: with a tabWidth of 270 and
            // an edgeWidth of 30 it starts at 20 and is 250 wide, so it ends exactly at 270.
            int tvWidth = tabWidth - (edgeWidth * 2) / 3;
            lp = new LayoutParams(tvWidth, tabHeight);
            lp.leftMargin = (edgeWidth * 2) / 3;
            addView(textView, lp);

            TvUtil.autoFitText(textView, UIUtil.getString(context, R.string.kg_cms__news), tvWidth, tabHeight);

            viewRedDot = new View(context);
            // The dot's side is two fifths of the tab height, for example 24 for a height of 60,
            // and it sits at the top, 2px in from the right edge.
            int redDotSize = tabHeight * 2 / 5;
            lp = new LayoutParams(redDotSize, redDotSize);
            lp.leftMargin = tabWidth - redDotSize - 2;
            addView(viewRedDot, lp);
            viewRedDot.setBackgroundResource(UIUtil.getDrawableId(context, "kg_cms__red_point"));

        } else if (CusTabView.POSITION_RIGHT == pos) {

            drawableEdgeOn = UIUtil.getDrawable(context, "kg_cms__tab_on_2_right");
            drawableEdgeOff = UIUtil.getDrawable(context, "kg_cms__tab_off_2_right");

            Drawable drawableEdge = selected ? drawableEdgeOn : drawableEdgeOff;

            viewEdge = new View(context);

            int edgeWidth = UIUtil.getRatioWidth(drawableEdge, tabHeight);
            LayoutParams lp = new LayoutParams(edgeWidth, tabHeight);

            // Mirror of the left layout: the rectangle runs from 0 to left and the edge fills the
            // rest up to tabWidth.
            int left = tabWidth - edgeWidth;
            lp.leftMargin = left;

            addView(viewEdge, lp);
            viewEdge.setBackground(drawableEdge);

            drawableRectOn = UIUtil.getDrawable(context, "kg_cms__tab_on_1_right");
            drawableRectOff = UIUtil.getDrawable(context, "kg_cms__tab_off_1_right");

            Drawable drawableRect = selected ? drawableRectOn : drawableRectOff;
            viewRect = new View(context);

            addView(viewRect, new LayoutParams(left, tabHeight));
            viewRect.setBackground(drawableRect);

            textView = new TextView(context);
            textView.setSingleLine();
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(28));
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(selected ? selectColor : noSelectColor);
            textView.setBackground(null);
            textView.setIncludeFontPadding(false);
            int tvWidth = tabWidth - (edgeWidth * 2) / 3;
            // The label starts at 0, so it covers the rectangle and the first third of the edge.
            addView(textView, new LayoutParams(tvWidth, tabHeight));

            TvUtil.autoFitText(textView, UIUtil.getString(context, R.string.kg_cms__recommend), tvWidth, tabHeight);

            viewRedDot = new View(context);
            int redDotSize = tabHeight * 2 / 5;
            lp = new LayoutParams(redDotSize, redDotSize);

            // The dot's offset depends on KGCMS.GAME_NAME; for any other name leftMargin stays 0
            // and the dot sits at the tab's left.
            if ("koa".equals(KGCMS.GAME_NAME)) {
                lp.leftMargin = left + redDotSize / 2;
            } else if ("gog".equals(KGCMS.GAME_NAME)) {
                lp.leftMargin = left + redDotSize / 4;
            } else if ("ss".equals(KGCMS.GAME_NAME)) {
                lp.leftMargin = tabWidth - edgeWidth / 2;
            }

            addView(viewRedDot, lp);
            viewRedDot.setBackgroundResource(UIUtil.getDrawableId(context, "kg_cms__red_point"));
        }

        boolean hasRedDot = tabInfo.isHasRedDot();
        // The left tab also shows the dot when the config's shared red-dot flag is set; right tabs
        // follow only their TabInfo.
        setHasRedDot(POSITION_LEFT == pos ? hasRedDot | KGCMS.getInstance().getConfig().hasShareRedDot : hasRedDot);
    }

    /**
     * Swaps between the preloaded on and off drawables and colours; a call with the current state
     * returns early.
     */
    void updateSelected(boolean selected) {
        if (mIsSelected == selected) return;
        mIsSelected = selected;

        Drawable drawableEdge = selected ? drawableEdgeOn : drawableEdgeOff;
        Drawable drawableRect = selected ? drawableRectOn : drawableRectOff;

        viewEdge.setBackground(drawableEdge);
        viewRect.setBackground(drawableRect);
        textView.setTextColor(selected ? selectColor : noSelectColor);
    }

    /**
     * Hiding uses INVISIBLE, so the dot keeps its layout space; the visibility checks skip
     * redundant setVisibility calls.
     */
    void setHasRedDot(boolean hasRedDot) {
        if (hasRedDot) {
            if (viewRedDot.getVisibility() != View.VISIBLE) {
                viewRedDot.setVisibility(VISIBLE);
            }
        } else {
            if (viewRedDot.getVisibility() == View.VISIBLE) {
                viewRedDot.setVisibility(INVISIBLE);
            }
        }
    }


    /**
     * Passes a fixed pair of dimensions to UIUtil.calculateScale; the constructor calls it once to
     * fill SCALE.
     */
    @Override public float calculateScale() {
        return UIUtil.calculateScale(new int[]{1136, 640});
    }


    @Override public float currentScale() {
        return SCALE;
    }


    /**
     * Truncates toward zero, so a scaled size of 27.9 becomes 27.
     */
    @Override public int realSize(float rawSize) {
        return (int) (SCALE * rawSize);
    }


    @Override public float realSizeF(float rawSize) {
        return SCALE * rawSize;
    }
}
