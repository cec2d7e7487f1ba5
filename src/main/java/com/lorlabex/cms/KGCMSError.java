package com.lorlabex.cms;

import com.lorlabex.tools.JsonUtil;

import org.json.JSONObject;

/** The results the game is called back with: a code (0 for success) and its message. */
public enum KGCMSError {
    None(0, "success"),
    InvalidConfigData(1001, "invalid config data"),
    CmsInitFailed(1002, "cms init failed"),
    ImageDownloadFailed(1003, "image download failed");

    private final int code;
    private final String message;

    KGCMSError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public JSONObject toJSONObj() {
        return toJSONObj(new JSONObject());
    }

    /** Adds code and message to the data, next to its "type" and other keys. */
    public JSONObject toJSONObj(JSONObject data) {
        JsonUtil.put(data, "code", code);
        JsonUtil.put(data, "message", message);
        return data;
    }
}
