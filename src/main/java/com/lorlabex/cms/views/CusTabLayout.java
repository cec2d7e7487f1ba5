/*
 * Builds a horizontal strip of tab views from the KGCMS config's tab list and keeps exactly one of
 * them styled as selected. setData must run before any click or selection call, because it creates
 * the CusTabView children, registers this layout as their click listener and resets the selection
 * to the first tab. onClick and selectedTabView walk the same list to restyle each tab and record
 * currentTabIndex. Only a click notifies the listener and logs an analytics event. A rotation
 * recomputes the tab size, rebuilds through setData and then restores the previous selection.
 */
package com.lorlabex.cms.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.cms.KGCMSConfig;
import com.lorlabex.cms.TabInfo;
import com.lorlabex.cms.utils.BiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab容器
 *
 */
public class CusTabLayout  extends LinearLayout implements View.OnClickListener {
    /**
     * Index into tabViews of the selected tab; setData resets it to 0 and both selection methods
     * update it.
     */
    private int currentTabIndex;
    private int mOrientation;
    private OnTabSelectedListener tabSelectedListener;

    /**
     * Null until the first setData; afterwards holds the children in the same order as the
     * config's tab infos.
     */
    private List<CusTabView> tabViews;


    public CusTabLayout(Context context) {
        super(context);
        mOrientation = context.getResources().getConfiguration().orientation;
    }

    public CusTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mOrientation = context.getResources().getConfiguration().orientation;
    }

    public CusTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mOrientation = context.getResources().getConfiguration().orientation;
    }

    /**
     * Only an orientation change rebuilds the tabs, recomputing their size from the new display
     * metrics and keeping the selected tab; other configuration changes keep the current views.
     */
    @Override protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int oldOrient = mOrientation;
        mOrientation = newConfig.orientation;

        if (mOrientation != oldOrient) {
            KGCMSConfig config = KGCMS.getInstance().getConfig();
            // For example, a widthPixels of 1080 with two tabs gives a half width of 540 and a
            // tabWidth of 270.
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            //半屏宽度
            int halfScreenWidth = (int) (dm.widthPixels * 0.5f);
            //单个tab的宽度
            int tabWidth = halfScreenWidth / config.getTabInfos().size();
            //获取文字的最大的高度
            Paint paint = new Paint();
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, dm));
            // The height is one 13sp text line plus 13dp of padding on each side; the +1 below
            // makes up for the int truncation.
            float textHeight = (int) (paint.descent() - paint.ascent()) + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, dm) * 2;
            //单个tab的高度
            int tabHeight = (int) (textHeight) + 1;
            // The index has to be saved first because setData resets currentTabIndex to 0;
            // selectedTabView then restyles the tab at the old index without firing the listener.
            int selectedIndex = currentTabIndex;
            setData(tabWidth, tabHeight);
            selectedTabView(tabViews.get(selectedIndex));
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener tabSelectedListener) {
        this.tabSelectedListener = tabSelectedListener;
    }

    /**
     * Replaces any existing children with fresh tabs, so the first tab is always selected
     * afterwards and earlier selection state is lost.
     */
    public void setData(int tabWidth, int tabHeight) {
        KGCMSConfig config = KGCMS.getInstance().getConfig();
        currentTabIndex = 0;
        List<TabInfo> tabInfos = config.getTabInfos();
        int tabCount = tabInfos.size();

        if (tabViews == null) {
            tabViews = new ArrayList<>(tabCount);
        } else {
            removeAllViews();
            tabViews.clear();
        }

        for (int i = 0; i < tabCount; i++) {
            TabInfo tabInfo = tabInfos.get(i);

            boolean isSelected = currentTabIndex == i;

            // Only the first tab gets the left-edge layout; every later tab is built as a right
            // tab.
            int position = (0 == i) ? CusTabView.POSITION_LEFT : CusTabView.POSITION_RIGHT;

            CusTabView cusTabView = new CusTabView(getContext(), tabInfo, tabWidth, tabHeight, isSelected, position);

            // Each tab's size comes from the fixed-size children CusTabView adds.
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            this.addView(cusTabView, lp);
            tabViews.add(cusTabView);

            cusTabView.setOnClickListener(this);
        }
    }

    /**
     * Returns null before setData has run; afterwards an out-of-range index throws, as
     * ArrayList.get does.
     */
    public CusTabView getTabView(int index) {
        return tabViews == null ? null : tabViews.get(index);
    }

    @Override
    public void onClick(View view) {
        int tabCount = tabViews.size(), prevIndex = currentTabIndex;
        CusTabView selectedTab = null;

        for (int i = 0; i < tabCount; i++) {
            CusTabView tab = tabViews.get(i);

            boolean selected = tab == view;
            tab.updateSelected(selected);

            if (selected) {
                currentTabIndex = i;
                selectedTab = tab;
            }
        }

        if (selectedTab != null && currentTabIndex != prevIndex) {
            if (tabSelectedListener != null) tabSelectedListener.onTabSelected(selectedTab, currentTabIndex);

            // Only indexes 0 and 1 log an analytics event; a click on any later tab only notifies
            // the listener.
            if (currentTabIndex == 0) {
                BiUtil.get().clickCmsTabView("news_click_event");

            } else if (currentTabIndex == 1) {
                BiUtil.get().clickCmsTabView("recommend_click_event");
            }
        }
    }

    /**
     * Restyles the tabs and updates currentTabIndex the same way onClick does, but fires neither
     * the listener nor analytics; a view not in the list leaves every tab unselected and the index
     * unchanged.
     */
    void selectedTabView(CusTabView tabView) {
        final int tabCount = tabViews.size();

        for (int i = 0; i < tabCount; i++) {
            CusTabView tab = tabViews.get(i);

            boolean selected = tab == tabView;
            tab.updateSelected(selected);

            if (selected) {
                currentTabIndex = i;
            }
        }
    }

    public interface OnTabSelectedListener {

        /**
         * 当Tab被选中时调用
         */
        void onTabSelected(CusTabView tab, int index);
    }
}
