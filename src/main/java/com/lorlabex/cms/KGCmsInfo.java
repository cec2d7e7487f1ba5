package com.lorlabex.cms;

/** One activity or personalized gift entry as the server reports it. */
public class KGCmsInfo {
    public String type;
    public boolean hasRedDot;
    public String path;
    public boolean isShowEntrance;

    @Override
    public String toString() {
        return "KGCmsInfo{type=" + type + ", path=" + path + ", isShowEntrance=" + isShowEntrance + "}";
    }
}
