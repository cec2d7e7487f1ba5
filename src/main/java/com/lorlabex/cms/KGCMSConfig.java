package com.lorlabex.cms;

import android.os.Build;
import android.text.TextUtils;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.http.KGHttp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The CMS settings from the game's init config, the values the game sets later (IAP lists, gold
 * count, city level) and the state the init replies leave (tab dots, entries, preload flags).
 */
public class KGCMSConfig {
    public final String sdkVersion;
    /** Maker, model and API level, in characters a URL takes as they are. */
    public final String deviceInfo = (Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.VERSION.SDK_INT).replaceAll("[^A-Za-z0-9._-]", "_");

    public String cmsBaseUrl;
    public String activityBaseUrl;
    public String anniversaryBaseUrl;
    public String reservoirBaseUrl;
    public String reservoirSecret;
    public final List<String> supportPayChannel = new ArrayList<>();
    public final UserInfo userInfo = new UserInfo();

    /** The game's IAP lists (JSON objects holding "iapConfig"); the store's prices win when set. */
    public String defaultIapList;
    public String appStoreIapList;
    private String goldCount;

    public boolean isPreloadCms;
    public boolean isPreloadActivity;
    public boolean isPreloadPrg;
    public boolean hasShareRedDot;
    public boolean isExistGiftBag;
    public String windowBg;
    /** Entries by view id (PreloadViews.map2ViewId). */
    public final Map<String, KGCmsInfo> activityInfos = new HashMap<>();
    public final Map<String, KGCmsInfo> personalGiftInfos = new HashMap<>();
    private final List<TabInfo> tabInfos = new ArrayList<>();

    public KGCMSConfig(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    /** Forgets what an earlier init and its replies left; the game's own values stay. */
    public void reset() {
        supportPayChannel.clear();
        tabInfos.clear();
        activityInfos.clear();
        personalGiftInfos.clear();
        isPreloadCms = isPreloadActivity = isPreloadPrg = hasShareRedDot = isExistGiftBag = false;
        windowBg = null;
    }

    public List<TabInfo> getTabInfos() {
        return tabInfos;
    }

    public void setTabDot(int index, boolean hasRedDot) {
        tabInfos.get(index).hasRedDot = hasRedDot;
    }

    public String getTabUrl(int index) {
        return buildUrl(cmsBaseUrl, tabInfos.get(index).path);
    }

    public String getInitCmsUrl() {
        return buildUrl(cmsBaseUrl, "/api/cms/status", "device_info", deviceInfo);
    }

    /** The IAP list for the pages: {"iapConfig":[...], "supportPayChannel":[...]}. */
    public String getIapConfig() {
        JSONObject iap = JsonUtil.buildJSONObject(TextUtils.isEmpty(appStoreIapList) ? defaultIapList : appStoreIapList);
        JsonUtil.put(iap, "supportPayChannel", new JSONArray(supportPayChannel));
        return iap.toString();
    }

    /** The error page (an asset); its refresh button goes to http://webapp.example/refresh. */
    public String getErrorHtmlPath(int width) {
        return "file:///android_asset/kg_cms__error.html?width=" + width;
    }

    /**
     * base + path + "?" + the player's fields (encoded), then the extra key, value pairs as they
     * are: a caller encodes a value that needs it.
     */
    public String buildUrl(String base, String path, String... keyValues) {
        StringBuilder sb = new StringBuilder(base).append(path).append('?');
        sb.append("gameid=").append(KGHttp.encode(userInfo.gameId))
                .append("&king=").append(KGHttp.encode(userInfo.serverId))
                .append("&uid=").append(KGHttp.encode(userInfo.gameUid))
                .append("&fpid=").append(KGHttp.encode(userInfo.fpid))
                .append("&lang=").append(KGHttp.encode(userInfo.lang))
                .append("&pkg_channel=").append(KGHttp.encode(userInfo.pkgChannel))
                .append("&game_token=").append(KGHttp.encode(userInfo.gameToken))
                .append("&user_name=").append(KGHttp.encode(userInfo.gameUserName))
                .append("&anni_token=").append(KGHttp.encode(userInfo.anniToken))
                .append("&city_level=").append(KGHttp.encode(userInfo.cityLevel))
                .append("&platform=android&sdk=").append(sdkVersion);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            sb.append('&').append(keyValues[i]).append('=').append(keyValues[i + 1]);
        }
        return sb.toString();
    }

    public void setGameId(String gameId) {
        userInfo.gameId = gameId;
    }

    public void setServerId(String serverId) {
        userInfo.serverId = serverId;
    }

    public void setGameUid(String gameUid) {
        userInfo.gameUid = gameUid;
    }

    public void setLang(String lang) {
        userInfo.lang = lang;
    }

    public void setFpid(String fpid) {
        userInfo.fpid = fpid;
    }

    public void setPkgChannel(String pkgChannel) {
        userInfo.pkgChannel = pkgChannel;
    }

    public void setGameToken(String gameToken) {
        userInfo.gameToken = gameToken;
    }

    public void setGameUserName(String gameUserName) {
        userInfo.gameUserName = gameUserName;
    }

    public void setAnniToken(String anniToken) {
        userInfo.anniToken = anniToken;
    }

    public void setCityLevel(String cityLevel) {
        userInfo.cityLevel = cityLevel;
    }

    public void setGoldCount(String goldCount) {
        this.goldCount = goldCount;
    }

    public String getGoldCount() {
        return goldCount;
    }

    public static class UserInfo {
        public String gameId;
        public String serverId;
        public String gameUid;
        public String lang;
        public String fpid;
        public String pkgChannel;
        public String gameToken;
        public String gameUserName;
        public String anniToken;
        public String cityLevel;
    }
}
