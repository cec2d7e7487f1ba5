package com.lorlabex.sdk_community;

public final class KGConfigImpl extends KGConfig {

    @Override
    public String sdkVersion() {
        // Sent as sdk_version in both the init request and the H5 URL.
        return "1.12";
    }

    @Override
    public String getH5Url() {
        // The path segment is the build flavor, so "base" and "base/" both become "base/ss".
        // Values are appended as they are, so a null field appears as the text "null".
        return baseUrl
                + (baseUrl != null && baseUrl.endsWith("/") ? BuildConfig.FLAVOR : ("/" + BuildConfig.FLAVOR))
                + "?gameid=" + userInfo.gameId
                + "&sid=" + userInfo.serverId
                + "&fpid=" + userInfo.fpid
                + "&uid=" + userInfo.gameUid
                + "&os=" + os
                + "&channel=" + userInfo.pkgChannel
                + "&lang=" + userInfo.lang
                + "&game_token=" + userInfo.gameToken
                + "&sdk_version=" + sdkVersion()
                + "&track_key=" + biTrackKey
                + "&name=" + userInfo.name
                + "&avatar=" + userInfo.avatar
                + "&portrait=" + userInfo.portrait
                + "&server_time=" + userInfo.serverTime
                + "&city_lv=" + userInfo.cityLV
                + "&lord_lv=" + userInfo.lordLV
                + "&vip_lv=" + userInfo.vipLV;
    }
}
