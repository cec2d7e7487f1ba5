/*
 * Resolves two channel codes and caches each in FunSPref under a fixed key, so later calls skip
 * the lookup. The sub-channel comes from WalleChannelReader; the other comes from an optional
 * third-party SDK, called by reflection only when its class is present.
 */
package com.milavia.sdk.base.utils;

import android.content.Context;
import android.text.TextUtils;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.walle.WalleChannelReader;

public class FunChannelReader {

    public static final String SUB_CHANNEL_CODE = "fpx_sub_channel_code";
    public static final String TT_CHANNEL_CODE = "fpx_toutiao_channel_code";

    public static String getSubChannelCode() {
        String subChannelCode = FunSPref.getStr(FunSdk.getAppContext(), SUB_CHANNEL_CODE);
        // An empty cached value triggers a fresh read; only a non-empty result is cached, so an
        // empty one is retried on every call.
        if (TextUtils.isEmpty(subChannelCode)) {
            subChannelCode = WalleChannelReader.getChannel(FunSdk.getAppContext());
            if (!TextUtils.isEmpty(subChannelCode)) {
                FunSPref.putStr(FunSdk.getAppContext(), SUB_CHANNEL_CODE, subChannelCode);
            }
        }
        return subChannelCode;
    }

    public static String getTTChannelCode() {
        String channelCode = FunSPref.getStr(FunSdk.getAppContext(), TT_CHANNEL_CODE);
        if (!TextUtils.isEmpty(channelCode)) {
            return channelCode;
        }

        try {
            //检查头条sdk是否存在
            Class.forName("com.bytedance.hume.readapk.HumeSDK");
        } catch (ClassNotFoundException e) {
            // When the class is absent, the empty cached value is returned without any reflection
            // call.
            return channelCode;
        }

        //调用sdk的获取渠道号接口
        channelCode = (String) FunReflect.callStatic("com.bytedance.hume.readapk.HumeSDK", "getChannel",
                new Class[]{Context.class}, new Object[]{FunSdk.getAppContext()});

        if (!TextUtils.isEmpty(channelCode)) {
            FunSPref.putStr(FunSdk.getAppContext(), TT_CHANNEL_CODE, channelCode);
        }

        return channelCode;
    }
}
