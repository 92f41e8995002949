// Stand-in for com.sina.weibo.sdk WbSdk (Weibo sign-in and share service, not rebuilt): install succeeds, as there is no Weibo service here to register with.
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {
    public static void install(Context context, AuthInfo authInfo) {
    }
}
