// Stand-in for com.sina.weibo.sdk.share WbShareHandler (Weibo share service, not rebuilt): registerApp succeeds; a share, with no Weibo app here, comes straight back to the sharing activity (onNewIntent) and doResultIntent reports it as failed.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {

    private static final String EXTRA_RESULT = "com.sina.weibo.sdk.share.result";

    private final Activity activity;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public boolean registerApp() {
        return true;
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        Intent result = new Intent(activity, activity.getClass());
        result.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        result.putExtra(EXTRA_RESULT, "no Weibo app");
        activity.startActivity(result);
    }

    public void doResultIntent(Intent intent, WbShareCallback callback) {
        if (intent != null && intent.hasExtra(EXTRA_RESULT) && callback != null) {
            callback.onWbShareFail();
        }
    }
}
