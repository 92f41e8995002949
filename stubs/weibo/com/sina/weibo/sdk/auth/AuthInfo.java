// Stand-in for com.sina.weibo.sdk.auth AuthInfo (Weibo sign-in service, not rebuilt): the app key, redirect url and scope the app registers with.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
    }
}
