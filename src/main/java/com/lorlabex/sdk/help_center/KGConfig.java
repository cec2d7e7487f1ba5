/*
 * Holds the help center settings and user data taken from one JSON config. parseConfig fills the
 * fields, picks baseUrl and path from the FAQ version and redirect flags, and makes sure userInfo
 * is never null afterwards. getTicketsUrl and isOwnPage build on those fields, while subclasses
 * supply the FAQ URLs, the SDK version and the mapping from path type to path.
 */
package com.lorlabex.sdk.help_center;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.lorlabex.sdk.help_center.utils.DeviceData;
import com.lorlabex.tools.KGTools;

import java.util.Locale;

import org.json.JSONObject;

public abstract class KGConfig {
    /**
     * Appended to commonTicketsBaseUrl to form the tickets page address.
     */
    private static final String ROUTE_PATH  = "/tickets";

    public String appId;
    public String secretKey;
    public String name = "";
    public String baseUrl;
    public String baseUrlV2;
    public String commonTicketsBaseUrl;
    public boolean isRedirect = false;
    public int cutoutWidth;
    public String avatar;
    public String portrait;
    public String uploadUrl;
    public String serverTime;
    public String path;
    public boolean isFaqV2;
    public String os = "android";
    public String biTrackKey;
    public int payAmount;
    public JSONObject userInfo;
    public String jsonData;
    /**
     * The default -1 means unset. getTicketsUrl sends it as is, while ApiManager sends 1 for any
     * negative scene.
     */
    public int scene = -1;

    /**
     * 解析配置
     * */
    public void parseConfig(JSONObject data) {
        // optString yields "" for a missing baseUrl or appId.
        String url = data.optString("baseUrl");
        baseUrlV2 = data.optString("baseUrlV2", "");
        // isRedirect and commonTicketsBaseUrl are only overwritten when their keys are present, so
        // earlier values survive a config that omits them.
        if (data.has("is_redirect")) {
            isRedirect = data.optInt("is_redirect") == 1;
        }

        if (data.has("ticketsBaseUrl")) {
            commonTicketsBaseUrl = data.optString("ticketsBaseUrl");
        }

        // Only the value 1 enables the V2 FAQ.
        isFaqV2 = data.optInt("isFaqV2", 0) == 1;
        appId = data.optString("appId");
        secretKey = data.optString("secretKey");
        // The V2 base URL is used only when the flag is set and baseUrlV2 is non-empty.
        if(isFaqV2 && !TextUtils.isEmpty(baseUrlV2)) {
            baseUrl = baseUrlV2;
            setPath("main");
        } else {
            baseUrl = url;
            setPath("");
        }
        // This runs after setPath so that redirect mode always ends with path "history".
        if (isRedirect) {
            path = "history";
        }
        // A missing cutoutWidth reads as NaN, which the int cast turns into 0; a value of 2.7
        // becomes 2.
        cutoutWidth = (int) data.optDouble("cutoutWidth");
        uploadUrl = data.optString("uploadUrl");
        userInfo = data.optJSONObject("userInfo");
        // A missing userInfo is replaced with an empty object, so later optX calls on it never see
        // null.
        if(userInfo != null)  {
            String lang = userInfo.optString("lang", "");
            // The language is applied globally through KGTools only when it is non-empty.
            if (!TextUtils.isEmpty(lang)) {
                KGTools.setLang(lang);
            }
        } else {
            userInfo = new JSONObject();
        }
    }

    /**
     * Whether url is on the FAQ or the tickets host.
     */
    public boolean isOwnPage(String url) {
        // String.valueOf turns a null url into "null", which has no host, so the result is false.
        // Otherwise the host must equal the host of baseUrl or of commonTicketsBaseUrl.
        String host = Uri.parse(String.valueOf(url)).getHost();
        return host != null && (host.equals(Uri.parse(baseUrl).getHost()) || host.equals(Uri.parse(String.valueOf(commonTicketsBaseUrl)).getHost()));
    }

    /**
     * 生成工单页面url
     */
    public String getTicketsUrl() {
        // An empty result means no tickets base URL is configured.
        if (TextUtils.isEmpty(commonTicketsBaseUrl)) {
            return "";
        }
        long ts = System.currentTimeMillis();
        // The same channel value is sent as channel, subchannel and pkgChannel, and uid is also
        // sent as role_id.
        String channel = userInfo.optString("pkgChannel", "");
        String uid = userInfo.optString("uid", "");
        Uri.Builder builder = Uri.parse(commonTicketsBaseUrl + ROUTE_PATH).buildUpon();
        builder.appendQueryParameter("gameid", userInfo.optString("gameId", ""));
        builder.appendQueryParameter("channel", channel);
        builder.appendQueryParameter("subchannel", channel);
        builder.appendQueryParameter("pkgChannel", channel);
        builder.appendQueryParameter("lang", userInfo.optString("lang", ""));
        builder.appendQueryParameter("os", os);
        builder.appendQueryParameter("sdk_version", sdkVersion());
        builder.appendQueryParameter("app_version", DeviceData.getVersionName());
        builder.appendQueryParameter("os_version", Build.VERSION.RELEASE);
        builder.appendQueryParameter("device_type", Build.MANUFACTURER+"-"+Build.MODEL);
        builder.appendQueryParameter("rom_gb", String.valueOf(DeviceData.getRomGB()));
        builder.appendQueryParameter("remain_rom", String.valueOf(DeviceData.getRemainingStorageMB()));
        builder.appendQueryParameter("ram_mb", String.valueOf(DeviceData.getRamMB()));
        builder.appendQueryParameter("network_info", DeviceData.getNetworkType());
        builder.appendQueryParameter("country_code", Locale.getDefault().getCountry());
        builder.appendQueryParameter("device_id", DeviceData.getAndroidId());
        builder.appendQueryParameter("track_key", biTrackKey);

        builder.appendQueryParameter("role_id", uid);
        builder.appendQueryParameter("role_name", name);
        builder.appendQueryParameter("uid", uid);
        builder.appendQueryParameter("fpid", userInfo.optString("fpid", ""));
        // A missing serverId is sent as 0.
        builder.appendQueryParameter("sid", String.valueOf(userInfo.optInt("serverId")));
        builder.appendQueryParameter("ts", String.valueOf(ts));
        builder.appendQueryParameter("game_token", userInfo.optString("gameToken", ""));
        builder.appendQueryParameter("scene", String.valueOf(scene));
        builder.appendQueryParameter("pay_amount", String.valueOf(payAmount));
        builder.appendQueryParameter("json_data", jsonData);

        return builder.build().toString();
    }

    /**
     * 子类实现FAQ 页面 url
     * */
    public abstract String getFAQUrl();
    /**
     * 子类实现FAQ 页面 urlEncode 的 url
     * */
    public abstract String getEncodeFAQUrl();

    public abstract String sdkVersion();

    public abstract void setPath(String path);
}
