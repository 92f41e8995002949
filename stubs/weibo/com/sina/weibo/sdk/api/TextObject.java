// Stand-in for com.sina.weibo.sdk.api TextObject (Weibo share service, not rebuilt): the text of a share.
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}
