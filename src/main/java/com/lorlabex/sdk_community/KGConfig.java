/*
 * Holds SDK settings and the player profile parsed from the host's init JSON, and builds the init
 * endpoint URL from the base URL; subclasses supply the SDK version and the web page URL.
 */
package com.lorlabex.sdk_community;

import org.json.JSONObject;

public abstract class KGConfig {
    public String baseUrl;
    public String biTrackKey;
    public int cutoutWidth;
    public String os = "android";
    public UserInfo userInfo = new UserInfo();

    public abstract String sdkVersion();

    public abstract String getH5Url();

    public String getInitApi() {
        // Adds exactly one slash: "base" and "base/" both give "base/api/init", and a null base
        // URL gives "null/api/init".
        return baseUrl + (baseUrl != null && baseUrl.endsWith("/") ? "api/init" : "/api/init");
    }

    public void parseConfig(JSONObject jsonObject) {
        baseUrl = jsonObject.optString("baseUrl");
        // Read as a double then truncated, so 12.7 becomes 12; a missing key gives NaN, which
        // casts to 0.
        cutoutWidth = (int) jsonObject.optDouble("cutoutWidth");
        JSONObject info = jsonObject.optJSONObject("userInfo");
        // Without a userInfo object every profile field keeps its previous value, which is null on
        // a fresh config.
        if (info != null) {
            userInfo.gameId = info.optString("gameId");
            userInfo.serverId = info.optString("serverId");
            userInfo.gameUid = info.optString("gameUid");
            userInfo.fpid = info.optString("fpid");
            userInfo.lang = info.optString("lang");
            userInfo.gameToken = info.optString("gameToken");
            userInfo.pkgChannel = info.optString("pkgChannel");

            userInfo.name = info.optString("name");
            userInfo.avatar = info.optString("avatar");
            userInfo.portrait = info.optString("portrait");
            userInfo.serverTime = info.optString("serverTime");
            userInfo.cityLV = info.optString("cityLV");
            userInfo.lordLV = info.optString("lordLV");
            userInfo.vipLV = info.optString("vipLV");
        }
    }

    protected static class UserInfo {
        public String gameId;
        public String serverId;
        public String gameUid;
        public String fpid;
        public String lang;
        public String gameToken;
        public String pkgChannel;

        public String name;
        public String avatar;
        public String portrait;
        public String serverTime;
        public String cityLV;
        public String lordLV;
        public String vipLV;
    }
}
