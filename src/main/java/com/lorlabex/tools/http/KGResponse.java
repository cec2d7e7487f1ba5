package com.lorlabex.tools.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer to a {@link KGRequest}: status, status message and body, or, when no answer came,
 * code -1 with the exception.
 */
public class KGResponse {

    private final int mCode;
    private final String mMessage;
    private final String mBody;
    private final Exception mException;

    KGResponse(int code, String message, String body) {
        mCode = code;
        mMessage = message == null ? "" : message;
        mBody = body == null ? "" : body;
        mException = null;
    }

    KGResponse(Exception exception) {
        mCode = -1;
        String message = exception.getMessage();
        mMessage = message == null ? exception.toString() : message;
        mBody = "";
        mException = exception;
    }

    /** True when no answer came; the callback then gets onError. */
    boolean isError() {
        return mException != null;
    }

    /** The HTTP status, or -1 when no answer came. */
    public int code() {
        return mCode;
    }

    /** The HTTP status message, or the exception's message when no answer came. Never null. */
    public String message() {
        return mMessage;
    }

    /** The body (the error body for 4xx/5xx); "" when there is none. Never null. */
    public String string() {
        return mBody;
    }

    /** The body parsed as a JSON object; an empty object when it is not one. Never null. */
    public JSONObject toJSONObject() {
        try {
            return new JSONObject(mBody);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    @Override
    public String toString() {
        if (mException != null) {
            return "KGResponse{code=" + mCode + ", error=" + mException + "}";
        }
        return "KGResponse{code=" + mCode + ", message=" + mMessage + ", body=" + mBody + "}";
    }
}
