/*
 * Mutable holder for one request's URL, JSON body, timeout and retry delay; its setters return
 * this so calls can be chained.
 */
package com.telbenex.sdk.advert.request.http;

import java.util.HashMap;
import java.util.Map;

public class RequestParams {

    private int timeout;

    private int retryDelay;

    private String url;

    private String jsonParam;

    private Map<String, Object> extraParams;

    public RequestParams() {
        // Default values are 30000 for the timeout and 5000 for the retry delay; the class has no
        // setter for either, so every instance keeps them.
        this.timeout = 30 * 1000;
        this.retryDelay = 5 * 1000;
        this.extraParams = new HashMap<String, Object>();
    }

    public int getTimeout() {
        return timeout;
    }

    public int getRetryDelay() {
        return retryDelay;
    }

    public String getUrl() {
        return url;
    }

    public RequestParams setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getJsonParam() {
        return jsonParam;
    }

    public RequestParams setJsonParam(String jsonParam) {
        this.jsonParam = jsonParam;
        return this;
    }
}
