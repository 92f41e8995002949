// Stand-in for com.sina.weibo.sdk.auth.sso SsoHandler (Weibo sign-in service, not rebuilt): the app only declares a field of this type.
package com.sina.weibo.sdk.auth.sso;

public class SsoHandler {
}
