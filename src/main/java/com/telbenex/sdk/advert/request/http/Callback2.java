package com.telbenex.sdk.advert.request.http;

/**
 * Told how a request ended: the reply of the ad service, or why there is none. It is called on the
 * request's own thread.
 */
public interface Callback2<T> {
    void onSuccess(T result);

    void onFailure(Exception e);
}
