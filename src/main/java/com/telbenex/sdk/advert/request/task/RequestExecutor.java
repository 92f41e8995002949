package com.telbenex.sdk.advert.request.task;

/**
 * Runs one request task off the caller's thread; start() begins it.
 */
public class RequestExecutor extends Thread {

    public RequestExecutor(RequestTask task) {
        super(task, "advert-request");
    }
}
