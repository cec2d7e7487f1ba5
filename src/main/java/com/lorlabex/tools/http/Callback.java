package com.lorlabex.tools.http;

/**
 * Result of a {@link KGRequest}. Exactly one method is called per request.
 */
public interface Callback {

    /** The server answered, whatever the HTTP status (2xx, 3xx, 4xx or 5xx). */
    void onResponse(KGResponse response);

    /** No answer came (IO error, timeout, bad URL): code is -1 and message the exception's. */
    void onError(KGResponse response);
}
