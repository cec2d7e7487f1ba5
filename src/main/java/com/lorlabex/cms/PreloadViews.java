package com.lorlabex.cms;

import android.view.ViewGroup;

import com.lorlabex.cms.views.KGBrowserView;
import com.lorlabex.cms.views.KGGiftView;
import com.lorlabex.cms.views.KGPopWebView;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * The windows built ahead of time (by window id), kept while closed so they show again at once,
 * and the queue of pop windows (built views in preload mode, else their ids).
 */
public class PreloadViews {
    private static final String[] ACTIVITY_IDS = {KGCMS.CMS_ACTIVITY, KGCMS.CMS_ANNIVERSARY, KGCMS.CMS_ACTIVITY_2,
            KGCMS.CMS_RESERVATION, KGCMS.CMS_LOTTERY, KGCMS.CMS_EXPANSION};

    public KGGiftView mGiftView;
    public KGBrowserView mActivityView;
    public KGBrowserView mAnniversaryView;
    public KGBrowserView mActivity2View;
    public KGBrowserView mReserveView;
    public KGBrowserView mLotteryView;
    public KGBrowserView mExpansionView;
    public KGBrowserView mPersonGiftView;

    private final LinkedList<KGPopWebView> popViews = new LinkedList<>();
    private final LinkedList<String> popViewIds = new LinkedList<>();
    private final Set<String> flagged = new HashSet<>();

    /**
     * Drops the pop queue (init calls this off the UI thread, so no view is touched); the built
     * windows are kept or swept by the next init replies.
     */
    public void reset() {
        popViews.clear();
        popViewIds.clear();
    }

    public void addPopView(KGPopWebView popView) {
        popViews.add(popView);
    }

    public void addPopViewId(String id) {
        popViewIds.add(id);
    }

    /** The next queued pop window, or null. */
    public KGPopWebView pollPopView() {
        return popViews.poll();
    }

    public String pollPopViewId() {
        return popViewIds.poll();
    }

    /** The window id of an entry type from the server. */
    public String map2ViewId(String type) {
        switch (type) {
            case "activity":
                return KGCMS.CMS_ACTIVITY;
            case "anniversary":
                return KGCMS.CMS_ANNIVERSARY;
            case "activity2":
                return KGCMS.CMS_ACTIVITY_2;
            case "reservation":
                return KGCMS.CMS_RESERVATION;
            case "lottery":
                return KGCMS.CMS_LOTTERY;
            case "personalized_gift":
                return KGCMS.CMS_PERSONAL_GIFT;
            default:
                return type;
        }
    }

    /** Builds the entry's window on the url unless one is kept for that id already. */
    public void preCreateBrowserView(KGCmsInfo cmsInfo, String viewId, String url) {
        if (get(viewId) != null) {
            return;
        }
        KGBrowserView view = new KGBrowserView(KGTools.getActivity(), url, cmsInfo.type);
        view.setWindowIdentifier(viewId);
        view.setLayoutParams(new ViewGroup.LayoutParams(UIUtil.scWidth(), UIUtil.scHeight()));
        set(viewId, view);
    }

    /** Finishes and forgets the window kept for that id. */
    public void destroyBrowserView(String viewId) {
        KGBrowserView view = get(viewId);
        if (view != null) {
            view.finish();
            set(viewId, null);
        }
    }

    /** Marks every kept activity window; those still marked after a reply are swept. */
    public void flagAllCurrentActivityView() {
        for (String id : ACTIVITY_IDS) {
            if (get(id) != null) {
                flagged.add(id);
            }
        }
    }

    public void removeActivityViewFlag(String viewId) {
        flagged.remove(viewId);
    }

    public void removeActivityViewIfFlag() {
        for (String id : flagged) {
            destroyBrowserView(id);
        }
        flagged.clear();
    }

    private KGBrowserView get(String viewId) {
        switch (viewId) {
            case KGCMS.CMS_ACTIVITY:
                return mActivityView;
            case KGCMS.CMS_ANNIVERSARY:
                return mAnniversaryView;
            case KGCMS.CMS_ACTIVITY_2:
                return mActivity2View;
            case KGCMS.CMS_RESERVATION:
                return mReserveView;
            case KGCMS.CMS_LOTTERY:
                return mLotteryView;
            case KGCMS.CMS_EXPANSION:
                return mExpansionView;
            case KGCMS.CMS_PERSONAL_GIFT:
                return mPersonGiftView;
            default:
                return null;
        }
    }

    private void set(String viewId, KGBrowserView view) {
        switch (viewId) {
            case KGCMS.CMS_ACTIVITY:
                mActivityView = view;
                break;
            case KGCMS.CMS_ANNIVERSARY:
                mAnniversaryView = view;
                break;
            case KGCMS.CMS_ACTIVITY_2:
                mActivity2View = view;
                break;
            case KGCMS.CMS_RESERVATION:
                mReserveView = view;
                break;
            case KGCMS.CMS_LOTTERY:
                mLotteryView = view;
                break;
            case KGCMS.CMS_EXPANSION:
                mExpansionView = view;
                break;
            case KGCMS.CMS_PERSONAL_GIFT:
                mPersonGiftView = view;
                break;
        }
    }
}
