/*
 * Runs a single HTTP GET or POST built from fluent setters and reports the outcome to a callback.
 * start() copies the builder's fields and hands a task to ThreadUtil.start. That task calls
 * execute, which builds a query or body, opens the connection, sends the payload, reads the status
 * and decoded text, and wraps them in a KGResponse. Any exception becomes an error KGResponse
 * instead of escaping. The callback is then chosen by isError and run either on the worker thread
 * or through ThreadUtil.runOnUI.
 */
package com.lorlabex.tools.http;

import com.lorlabex.tools.FileUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.ThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP call over HttpURLConnection, built fluently and run on a background thread by
 * {@link #start()}. The callback runs on the main thread unless {@link #backOnThread()} is set.
 */
public class KGRequest {

    private static final String TAG = "KGRequest";
    /**
     * Applied separately to connecting and to each read, so a slow server can take longer than 15
     * seconds in total.
     */
    private static final int TIMEOUT_MS = 15000;
    private static final String FORM_TYPE = "application/x-www-form-urlencoded; charset=utf-8";
    private static final String JSON_TYPE = "application/json; charset=utf-8";

    private String mUrl;
    private boolean mPost;
    private KGRequestBody mBody;
    private Callback mCallback;
    private boolean mBackOnThread;

    public KGRequest url(String url) {
        mUrl = url;
        return this;
    }

    /** GET, the default: the body's form fields are appended to the URL as its query. */
    public KGRequest get() {
        mPost = false;
        return this;
    }

    /** POST: sends the body's JSON string when set, else its form fields. */
    public KGRequest post() {
        mPost = true;
        return this;
    }

    public KGRequest body(KGRequestBody body) {
        mBody = body;
        return this;
    }

    public KGRequest callback(Callback callback) {
        mCallback = callback;
        return this;
    }

    /** Calls the callback on the worker thread instead of the main thread. */
    public KGRequest backOnThread() {
        mBackOnThread = true;
        return this;
    }

    /** Runs the call on a background thread and reports once to the callback, if any. */
    public void start() {
        // Copying the fields into finals means setter calls made after start() do not change the
        // call already queued, and the same builder can be started again.
        final String url = mUrl;
        final boolean post = mPost;
        final KGRequestBody body = mBody;
        final Callback callback = mCallback;
        final boolean backOnThread = mBackOnThread;
        ThreadUtil.start(new Runnable() {
            @Override
            public void run() {
                final KGResponse response = execute(url, post, body);
                // Without a callback the request is still sent; its result is just dropped.
                if (callback == null) {
                    return;
                }
                Runnable deliver = new Runnable() {
                    @Override
                    public void run() {
                        // Only an exception response counts as an error; an HTTP 404 or 500 still
                        // goes to onResponse, carrying the error body.
                        if (response.isError()) {
                            callback.onError(response);
                        } else {
                            callback.onResponse(response);
                        }
                    }
                };
                if (backOnThread) {
                    deliver.run();
                } else {
                    ThreadUtil.runOnUI(deliver);
                }
            }
        });
    }

    /**
     * Never throws an Exception; a failure at any step, including a null URL, returns an
     * exception-based KGResponse.
     */
    private static KGResponse execute(String url, boolean post, KGRequestBody body) {
        HttpURLConnection conn = null;
        try {
            if (url == null) {
                throw new IOException("url is null");
            }
            byte[] payload = null;
            String contentType = null;
            if (post) {
                // JSON wins over form fields when both are set. A POST with no body at all sends
                // an empty form payload, so a zero Content-Length is still written.
                String json = body == null ? null : body.getJson();
                if (json != null) {
                    payload = json.getBytes(StandardCharsets.UTF_8);
                    contentType = JSON_TYPE;
                } else {
                    String form = body == null ? "" : body.toFormString();
                    payload = form.getBytes(StandardCharsets.UTF_8);
                    contentType = FORM_TYPE;
                }
            } else if (body != null) {
                url = appendQuery(url, body.toFormString());
            }

            URLConnection connection = new URL(url).openConnection();
            // A file: or jar: URL opens a non-HTTP connection, which is rejected here.
            if (!(connection instanceof HttpURLConnection)) {
                throw new IOException("not an http(s) url: " + url);
            }
            conn = (HttpURLConnection) connection;
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setUseCaches(false);
            conn.setRequestMethod(post ? "POST" : "GET");
            if (payload != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                // The length is the UTF-8 byte count, not the character count, so a body such as
                // "é" declares 2 bytes; exactly that many must then be written.
                conn.setFixedLengthStreamingMode(payload.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(payload);
                } finally {
                    out.close();
                }
            }

            // Sends the request if it has not gone out yet; -1 means the reply was not valid HTTP.
            int code = conn.getResponseCode();
            if (code == -1) {
                throw new IOException("no valid HTTP answer from " + url);
            }
            String message = conn.getResponseMessage();
            // For 4xx and 5xx, getInputStream would throw, so the error stream is read. That
            // stream can be null, which read turns into "".
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = read(in, charsetOf(conn.getContentType()));
            return new KGResponse(code, message, text);
        } catch (Exception e) {
            // Also covers a bad URL, a non-http scheme and a missing network permission.
            KGLog.w(TAG, "request failed: " + url, e);
            // The logged url is the one with any GET query already appended.
            return new KGResponse(e);
        } finally {
            if (conn != null) {
                // Runs on both success and failure paths once a connection exists.
                conn.disconnect();
            }
        }
    }

    /** Appends query with "?" or "&", as needed, before any "#fragment". */
    private static String appendQuery(String url, String query) {
        // With no fields, no bare "?" is added.
        if (query.isEmpty()) {
            return url;
        }
        String fragment = "";
        int hash = url.indexOf('#');
        if (hash >= 0) {
            fragment = url.substring(hash);
            url = url.substring(0, hash);
        }
        String separator;
        if (url.indexOf('?') < 0) {
            separator = "?";
        } else if (url.endsWith("?") || url.endsWith("&")) {
            separator = "";
        } else {
            separator = "&";
        }
        return url + separator + query + fragment;
    }

    /** The charset named in a Content-Type header, UTF-8 when absent or unknown. */
    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                param = param.trim();
                // The match ignores case, so "Charset=" also matches. For "text/html;
                // charset=\"ISO-8859-1\"" the quotes are stripped and the name becomes ISO-8859-1.
                if (param.regionMatches(true, 0, "charset=", 0, 8)) {
                    String name = param.substring(8).trim().replace("\"", "");
                    try {
                        return Charset.forName(name);
                    } catch (Exception e) {
                        // Only the first charset parameter is tried; an unknown or illegal name
                        // falls back to UTF-8.
                        break;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    private static String read(InputStream in, Charset charset) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileUtil.copy(in, out);
            // The whole body is buffered before decoding, so a multibyte character split across
            // reads still decodes correctly.
            return new String(out.toByteArray(), charset);
        } finally {
            // Closes the stream even when copying fails.
            in.close();
        }
    }
}
