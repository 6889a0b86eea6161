/*
 * Holds the parts of one HTTP request in public final fields, set once by the constructor: method,
 * body, headers, URL, raw payload, tag and timeout.
 */
package io.healthy.urine.core;

import java.util.Map;

import okhttp3.RequestBody;

public final class HttpRequest {
    public enum HttpMethod { GET, POST }
    public final HttpMethod method;
    public final RequestBody body;
    public final Map<String, Object> headers;
    public final String url;
    public final byte[] payload;
    public final String tag;
    public final long timeout;

    public HttpRequest(HttpMethod method, RequestBody body, Map<String, ? extends Object> headers, String url, byte[] payload, String tag, long timeout) {
        this.method = method;
        this.body = body;
        // Unchecked cast of the same map instance, so the caller's map is stored, not copied, and
        // later changes to it show through.
        this.headers = (Map<String, Object>) headers;
        this.url = url;
        this.payload = payload;
        this.tag = tag;
        this.timeout = timeout;
    }
}
