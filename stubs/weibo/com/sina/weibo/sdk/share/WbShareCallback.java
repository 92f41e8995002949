// Stand-in for com.sina.weibo.sdk.share WbShareCallback (Weibo share service, not rebuilt): told how a share ended.
package com.sina.weibo.sdk.share;

public interface WbShareCallback {
    void onWbShareSuccess();

    void onWbShareCancel();

    void onWbShareFail();
}
