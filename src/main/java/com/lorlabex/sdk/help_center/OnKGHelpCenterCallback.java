package com.lorlabex.sdk.help_center;

import org.json.JSONObject;

/** Handed in by the game: receives every result and event of the help center. */
public interface OnKGHelpCenterCallback {
    void onCallback(JSONObject json);
}
