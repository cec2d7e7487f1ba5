/*
 * Supplies the fixed SDK version string and the community page URL, which carries the whole player
 * profile plus the tracking key as query parameters so the page receives the same identity the
 * init request sends.
 */
package com.lorlabex.sdk_community;

import android.net.Uri;

/**
 * Instantiated by KGCommunity.initWithConfig as the single config the rest of the SDK reads.
 */
public final class KGConfigImpl extends KGConfig {

    @Override
    public String sdkVersion() {
        // Sent as sdk_version in both the init request and the page URL.
        return "1.12";
    }

    @Override
    public String getH5Url() {
        // The path segment is the build flavor, so "base" and "base/" both become "base/ss".
        // Values are URL-encoded; a null field still appears as the text "null".
        return baseUrl
                + (baseUrl != null && baseUrl.endsWith("/") ? BuildConfig.FLAVOR : ("/" + BuildConfig.FLAVOR))
                + "?gameid=" + Uri.encode(userInfo.gameId)
                + "&sid=" + Uri.encode(userInfo.serverId)
                + "&fpid=" + Uri.encode(userInfo.fpid)
                + "&uid=" + Uri.encode(userInfo.gameUid)
                + "&os=" + Uri.encode(os)
                + "&channel=" + Uri.encode(userInfo.pkgChannel)
                + "&lang=" + Uri.encode(userInfo.lang)
                + "&game_token=" + Uri.encode(userInfo.gameToken)
                + "&sdk_version=" + Uri.encode(sdkVersion())
                + "&track_key=" + Uri.encode(biTrackKey)
                + "&name=" + Uri.encode(userInfo.name)
                + "&avatar=" + Uri.encode(userInfo.avatar)
                + "&portrait=" + Uri.encode(userInfo.portrait)
                + "&server_time=" + Uri.encode(userInfo.serverTime)
                + "&city_lv=" + Uri.encode(userInfo.cityLV)
                + "&lord_lv=" + Uri.encode(userInfo.lordLV)
                + "&vip_lv=" + Uri.encode(userInfo.vipLV);
    }
}
