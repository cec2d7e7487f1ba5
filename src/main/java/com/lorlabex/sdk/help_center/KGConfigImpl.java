/*
 * Concrete config that maps path types to page paths and builds the FAQ page URL in two forms.
 * getFAQUrl appends its values unencoded, while getEncodeFAQUrl passes text values through
 * KGHttp.encode. Both start with the user part from getUserData or getEncodeUserData and then add
 * the same OS, device and SDK fields.
 */
package com.lorlabex.sdk.help_center;

import android.os.Build;
import android.text.TextUtils;

import com.lorlabex.sdk.help_center.utils.DeviceData;
import com.lorlabex.tools.http.KGHttp;

import java.util.Locale;

public final class KGConfigImpl extends KGConfig {

    /**
     * 设置页面路径
     */
    @Override
    public void setPath(String pathType) {
        // "main" keeps "main"; any other value, including "", maps to "koa/home".
        if(pathType.equals("main"))
            path ="main";
        else
            path = "koa/home";
    }

    /**
     * 生成url
     */
    @Override
    public String getFAQUrl() {

        // path is recomputed from the current flags and written back into the field, overwriting
        // whatever setPath left there; redirect mode then forces "history".
        if(isFaqV2 && !TextUtils.isEmpty(baseUrlV2))
            path ="main";
        else path = "koa/home";

        if (isRedirect) {
            path = "history";
        }

        StringBuilder builder = new StringBuilder();
        builder.append(baseUrl);
        // A single slash joins base and path. With a base ending in "/" and path "main", only
        // "main" is appended; without the slash, "/main" is appended.
        builder.append(baseUrl != null && baseUrl.endsWith("/") ? path : "/" + path);
        // In V2 mode is_redirect appears twice, once in the user part and once here, with the same
        // true or false value.
        builder.append("?").append(getUserData());
        builder.append("&os=").append(os);
        builder.append("&sdk_version=").append(sdkVersion());
        builder.append("&track_key=").append(biTrackKey);
        builder.append("&is_redirect=").append(isRedirect);
        builder.append("&country_code=").append(Locale.getDefault().getCountry());
        builder.append("&device_type=").append(Build.MANUFACTURER).append("-").append(Build.MODEL);
        builder.append("&os_version=").append(Build.VERSION.RELEASE);
        builder.append("&app_version=").append(DeviceData.getVersionName());
        builder.append("&rom_gb=").append(DeviceData.getRomGB());
        builder.append("&remain_rom=").append(DeviceData.getRemainingStorageMB());
        builder.append("&ram_mb=").append(DeviceData.getRamMB());
        builder.append("&network_info=").append(DeviceData.getNetworkType());
        builder.append("&json_data=").append(jsonData);
        builder.append("&ts=").append(System.currentTimeMillis());
        return builder.toString();
    }

    /**
     * 生成url，并进行encode处理
     */
    @Override
    public String getEncodeFAQUrl() {

        if(isFaqV2 && !TextUtils.isEmpty(baseUrlV2))
            path ="main";
        else path = "koa/home";

        if (isRedirect) {
            path = "history";
        }

        StringBuilder builder = new StringBuilder();
        builder.append(baseUrl);
        // The same join as getFAQUrl; only the way values are appended differs.
        builder.append(baseUrl != null && baseUrl.endsWith("/") ? path : "/" + path);
        builder.append("?").append(getEncodeUserData());
        builder.append("&os=").append(KGHttp.encode(os));
        builder.append("&sdk_version=").append(KGHttp.encode(sdkVersion()));
        builder.append("&track_key=").append(KGHttp.encode(biTrackKey));
        builder.append("&is_redirect=").append(isRedirect);
        builder.append("&country_code=").append(KGHttp.encode(Locale.getDefault().getCountry()));
        builder.append("&device_type=").append(KGHttp.encode(Build.MANUFACTURER+"-"+Build.MODEL));
        builder.append("&os_version=").append(KGHttp.encode(Build.VERSION.RELEASE));
        builder.append("&app_version=").append(KGHttp.encode(DeviceData.getVersionName()));
        // Numeric values such as rom_gb, remain_rom, ram_mb and ts are appended without encoding.
        builder.append("&rom_gb=").append(DeviceData.getRomGB());
        builder.append("&remain_rom=").append(DeviceData.getRemainingStorageMB());
        builder.append("&ram_mb=").append(DeviceData.getRamMB());
        builder.append("&network_info=").append(KGHttp.encode(DeviceData.getNetworkType()));
        builder.append("&json_data=").append(KGHttp.encode(jsonData));
        builder.append("&ts=").append(System.currentTimeMillis());
        return builder.toString();
    }

    private String getUserData() {
        // V2 sends each user field as its own query parameter, and a missing serverId becomes
        // sid=0.
        if (isFaqV2) {
            StringBuilder sb = new StringBuilder();
            sb.append("gameid=").append(userInfo.optString("gameId", ""));
            sb.append("&sid=").append(userInfo.optInt("serverId"));
            sb.append("&fpid=").append(userInfo.optString("fpid", ""));
            sb.append("&uid=").append(userInfo.optString("uid", ""));
            sb.append("&game_token=").append(userInfo.optString("gameToken", ""));
            sb.append("&channel=").append(userInfo.optString("pkgChannel", ""));
            sb.append("&lang=").append(userInfo.optString("lang", ""));
            sb.append("&name=").append(name);
            sb.append("&avatar=").append(avatar);
            sb.append("&portrait=").append(portrait);
            sb.append("&is_redirect=").append(isRedirect ? "true" : "false");
            sb.append("&server_time=").append(serverTime);
            return sb.toString();
        }
        // Outside V2, the user part is the whole userInfo JSON, URL-encoded under game_data even
        // in the unencoded URL.
        return "game_data=" + KGHttp.encode(userInfo.toString());
    }

    private String getEncodeUserData() {
        if (isFaqV2) {
            StringBuilder sb = new StringBuilder();
            sb.append("gameid=").append(KGHttp.encode(userInfo.optString("gameId", "")));
            // sid and server_time are appended without encoding; every other text value here is
            // encoded.
            sb.append("&sid=").append(userInfo.optInt("serverId"));
            sb.append("&fpid=").append(KGHttp.encode(userInfo.optString("fpid", "")));
            sb.append("&uid=").append(KGHttp.encode(userInfo.optString("uid", "")));
            sb.append("&game_token=").append(KGHttp.encode(userInfo.optString("gameToken", "")));
            sb.append("&channel=").append(KGHttp.encode(userInfo.optString("pkgChannel", "")));
            sb.append("&lang=").append(KGHttp.encode(userInfo.optString("lang", "")));
            sb.append("&name=").append(KGHttp.encode(name));
            sb.append("&avatar=").append(KGHttp.encode(avatar));
            sb.append("&portrait=").append(KGHttp.encode(portrait));
            sb.append("&is_redirect=").append(KGHttp.encode(isRedirect ? "true" : "false"));
            sb.append("&server_time=").append(serverTime);
            return sb.toString();
        }
        return "game_data=" + KGHttp.encode(userInfo.toString());
    }

    @Override
    public String sdkVersion() {
        // This constant is sent as sdk_version in both the FAQ and the tickets URLs.
        return "1.0.0";
    }

}
