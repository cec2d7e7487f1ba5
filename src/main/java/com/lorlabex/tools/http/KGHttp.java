package com.lorlabex.tools.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class KGHttp {

    /** URL-encodes value as UTF-8 (a space becomes "+"). Null gives "". */
    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the raw, not decoded, value of the first "name=" parameter in the query of url,
     * "" for a bare "name" without "=", or null when url has no such parameter.
     * Example: ("a://b/c?x=1&q=a%20b#f", "q") gives "a%20b".
     */
    public static String getQueryParameter(String url, String name) {
        if (url == null || name == null) {
            return null;
        }
        int end = url.indexOf('#');
        if (end < 0) {
            end = url.length();
        }
        int start = url.indexOf('?');
        if (start < 0 || start > end) {
            return null;
        }
        String query = url.substring(start + 1, end);
        for (String part : query.split("&")) {
            if (part.equals(name)) {
                return "";
            }
            if (part.startsWith(name) && part.length() > name.length() && part.charAt(name.length()) == '=') {
                return part.substring(name.length() + 1);
            }
        }
        return null;
    }
}
