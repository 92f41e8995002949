// Stand-in for com.sina.weibo.sdk.api WeiboMultiMessage (Weibo share service, not rebuilt): what a share sends.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
}
