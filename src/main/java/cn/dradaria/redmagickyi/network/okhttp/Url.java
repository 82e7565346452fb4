/*
 * Describes an HTTP request through chained setters: a base URL, an optional raw query, a GET or
 * POST choice, and separate maps for GET params, POST params and headers, all exposed through
 * getters.
 */
package cn.dradaria.redmagickyi.network.okhttp;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class Url {
    /**
     * Stays 0, which matches neither METHOD_GET nor METHOD_POST, until get() or post() is called.
     */
    private int method;
    private String url;
    private String query;
    private Map<String, String> methodGetParams;
    private Map<String, String> methodPostParams;
    private Map<String, String> headers;
    public static final int METHOD_GET = 1;
    public static final int METHOD_POST = 2;

    public Url(String url) {
        this.url = url;
    }

    public Url setQuery(String query) {
       this.query = query;
        return this;
    }

    public String getQuery() {
        if (TextUtils.isEmpty(query)) return "";
        return (url.indexOf("?") >= 0 ? "&" : "?") + query;
    }

    public Url addPostParams(String key, String value) {
        // Each map is created on its first add, so its getter returns null before that. A repeated
        // key keeps the last value.
        if (methodPostParams == null) {
            methodPostParams = new HashMap<>();
        }
        methodPostParams.put(key, value);
        return this;
    }

    public Url addGetParams(String key, String value) {
        if (methodGetParams == null) {
            methodGetParams = new HashMap<>();
        }
        methodGetParams.put(key, value);
        return this;
    }

    public Url addHeader(String key, String value) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(key, value);
        return this;
    }

    public Url get() {
        this.method = METHOD_GET;
        return this;
    }

    public Url post() {
        this.method = METHOD_POST;
        return this;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getMethodGetParams() {
        return methodGetParams;
    }

    public Map<String, String> getMethodPostParams() {
        return methodPostParams;
    }

    public int getMethod() {
        return method;
    }

    public String getUrl() {
        return url + getQuery();
    }

}
