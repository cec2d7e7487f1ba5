package com.lorlabex.cms;

import org.json.JSONObject;

/** The game's callback: each CMS result and BI event as a JSON object. */
public interface OnCMSCallback {
    void onCMSCallback(JSONObject result);
}
