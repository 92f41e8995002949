/*
 * Fluent builder that fills a RequestParams with a URL and a JSON body. It then hands them, with a
 * callback, to a RequestTask run by a RequestExecutor. Setters must come before execute, because
 * the task is built from the params at that point.
 */
package com.telbenex.sdk.advert.request;

import com.telbenex.sdk.advert.request.http.RequestParams;
import com.telbenex.sdk.advert.request.http.Callback2;
import com.telbenex.sdk.advert.request.task.RequestExecutor;
import com.telbenex.sdk.advert.request.task.RequestTask;

public class AdvertRequest {

    private RequestParams params;

    private Callback2 callback;

    public AdvertRequest() {
        params = new RequestParams();
    }

    public static AdvertRequest create() {
        return new AdvertRequest();
    }

    public AdvertRequest setUrl(final String url) {
        params.setUrl(url);
        return this;
    }

    public AdvertRequest setJsonParam(final String jsonObject) {
        params.setJsonParam(jsonObject);
        return this;
    }

    public AdvertRequest execute(Callback2<String> callback) {
        this.callback = callback;
        // Every execute call creates and starts a fresh executor, even when called twice on one
        // builder.
        RequestExecutor requester = new RequestExecutor(new RequestTask(params, callback));
        requester.start();
        return this;
    }
}
