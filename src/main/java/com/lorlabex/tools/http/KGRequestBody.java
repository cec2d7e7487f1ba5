package com.lorlabex.tools.http;

import java.util.ArrayList;
import java.util.List;

/**
 * Form fields, or a JSON string, for a {@link KGRequest}. Form fields keep the order they were
 * added in; a key added twice is sent twice.
 */
public class KGRequestBody {

    private final List<String[]> mFields = new ArrayList<>();
    private String mJson;

    /** Adds a form field; a null value is sent as empty. */
    public KGRequestBody add(String key, String value) {
        mFields.add(new String[]{key, value == null ? "" : value});
        return this;
    }

    /** Sets a JSON string; a POST then sends it instead of the form fields. GET ignores it. */
    public KGRequestBody json(String json) {
        mJson = json;
        return this;
    }

    String getJson() {
        return mJson;
    }

    /** The form fields URL-encoded as "k1=v1&k2=v2", or "" when there are none. */
    String toFormString() {
        StringBuilder sb = new StringBuilder();
        for (String[] field : mFields) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(KGHttp.encode(field[0])).append('=').append(KGHttp.encode(field[1]));
        }
        return sb.toString();
    }
}
