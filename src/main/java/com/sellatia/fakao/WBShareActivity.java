/*
 * Builds a single Weibo text share from the MainPost passed in the launching intent, then reports
 * how the share ended. startInstanceActivity serializes the post under the "mainPost" extra, and
 * onCreate reads it back. onCreate then registers the app with the WbShareHandler and sends the
 * message straight away, without setting a layout of its own. Weibo's reply comes back as a new
 * intent. The handler turns that intent into one of the three callbacks, and each callback toasts
 * and closes this screen.
 */
package com.sellatia.fakao;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.entry.MainPost;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;

/**
 * Shares a forum post to Weibo: its title (or text) and its address as one text message. Weibo
 * answers through onNewIntent; the outcome is toasted and the screen closes.
 */
public class WBShareActivity extends BaseActivity implements WbShareCallback {
    WbShareHandler shareHandler;
    MainPost mainPost;

    public static void startInstanceActivity(Context context, MainPost mainPost) {
        Intent intent = new Intent(context, WBShareActivity.class);
        intent.putExtra("mainPost", mainPost);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainPost = (MainPost) getIntent().getSerializableExtra("mainPost");
        shareHandler = new WbShareHandler(this);
        shareHandler.registerApp();

        TextObject textObject = new TextObject();
        // A post with an empty title falls back to its sub-content. For example, an empty title
        // with sub-content "abc" gives the text "abc", a space, then the shared URL.
        String title = TextUtils.isEmpty(mainPost.getTitle()) ? mainPost.getSubContent() : mainPost.getTitle();
        textObject.text = String.format("%s %s", title, mainPost.getSharedUrl());
        WeiboMultiMessage message = new WeiboMultiMessage();
        message.textObject = textObject;
        shareHandler.shareMessage(message, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Hands Weibo's returning intent to the handler, which reports the outcome through this
        // activity's WbShareCallback methods.
        shareHandler.doResultIntent(intent, this);
    }

    @Override
    public void onWbShareSuccess() {
        MyApplication.getMyApplication().toast("分享成功", Toast.LENGTH_SHORT);
        finish();
    }

    @Override
    public void onWbShareCancel() {
        MyApplication.getMyApplication().toast("取消分享", Toast.LENGTH_SHORT);
        finish();
    }

    @Override
    public void onWbShareFail() {
        MyApplication.getMyApplication().toast("分享失败", Toast.LENGTH_SHORT);
        finish();
    }
}
