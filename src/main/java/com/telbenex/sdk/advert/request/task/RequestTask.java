package com.telbenex.sdk.advert.request.task;

import com.telbenex.sdk.advert.request.AdvertConfig;
import com.telbenex.sdk.advert.request.HttpClient;
import com.telbenex.sdk.advert.request.http.Callback2;
import com.telbenex.sdk.advert.request.http.RequestParams;

import java.io.IOException;

/**
 * Posts the params' JSON to their URL within their timeout and hands the reply to the callback. A
 * request that cannot reach the service is tried once more after the retry delay before it fails.
 */
public class RequestTask implements Runnable {

    private final RequestParams params;

    private final Callback2<String> callback;

    public RequestTask(RequestParams params, Callback2<String> callback) {
        this.params = params;
        this.callback = callback;
    }

    @Override
    public void run() {
        String result;
        try {
            result = send();
        } catch (IOException first) {
            try {
                Thread.sleep(params.getRetryDelay());
                result = send();
            } catch (Exception e) {
                if (callback != null) {
                    callback.onFailure(e);
                }
                return;
            }
        }
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    private String send() throws IOException {
        return HttpClient.post(params.getUrl(), params.getJsonParam(), AdvertConfig.getDailyDomain(), params.getTimeout());
    }
}
