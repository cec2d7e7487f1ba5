package com.lorlabex.cms;

/** One tab of the CMS window: the page path on cmsBaseUrl and its red dot. */
public class TabInfo {
    public final String path;
    boolean hasRedDot;

    public TabInfo(String path) {
        this.path = path;
    }

    public boolean isHasRedDot() {
        return hasRedDot;
    }
}
