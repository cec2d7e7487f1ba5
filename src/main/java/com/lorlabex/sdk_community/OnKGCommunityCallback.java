package com.lorlabex.sdk_community;

import org.json.JSONObject;

/** Handed in by the game: receives every result and event of the community SDK. */
public interface OnKGCommunityCallback {
    void onCallback(JSONObject json);
}
