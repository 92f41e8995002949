/*
 * Handles broadcasts from the JPush SDK, branching on the intent action. Registration events and
 * custom messages are only logged. A received notification makes the app refresh its unread
 * message count through a local broadcast. An opened notification reads a letterId from the JSON
 * extras and opens MessageActivity for it, and any other action is logged as unhandled.
 */
package com.sellatia.fakao.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.sellatia.fakao.activity.MessageActivity;
import com.sellatia.fakao.log.MyLog;

import org.json.JSONObject;

public class MyJpushReceiver extends BroadcastReceiver {

    private static final String TAG = "MyReceiver";
    private NotificationManager nm;


    @Override
    public void onReceive(Context context, Intent intent) {

        // The NotificationManager is looked up once per receiver instance and cached in nm.
        if (null == nm) {
            nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        Bundle bundle = intent.getExtras();
        MyLog.d(TAG, "onReceive - " + intent.getAction() + ", extras: " + bundle.toString());


        if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
            MyLog.d(TAG, "JPush 用户注册成功");
        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
            MyLog.d(TAG, "接受到推送下来的自定义消息");
        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
            MyLog.d(TAG, "接受到推送下来的通知");
            // Only notifications that are actually displayed reach receivingNotification; custom
            // messages above do not trigger the unread-count refresh.
            receivingNotification(context, bundle);
        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
            MyLog.d(TAG, "用户点击打开了通知");
            openNotification(context, bundle);
        } else {
            MyLog.d(TAG, "Unhandled intent - " + intent.getAction());
        }
    }

    /**
     * 接受通知回调
     * @param context   上下文
     * @param bundle    推送数据。
     */
    private void receivingNotification(Context context, Bundle bundle) {
        String title = bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
        MyLog.d(TAG, "receivingNotification title : " + title);
        String message = bundle.getString("cn.jpush.android.ALERT");
        MyLog.d(TAG, "receivingNotification message : " + message);
        String extras = bundle.getString("cn.jpush.android.EXTRA");
        MyLog.d(TAG, "receivingNotification extras : " + extras);

        // 刷新未读消息
        Intent i = new Intent("com.sellatia.fakao.action.ACTION_REFRESH_MSG_COUNT");
        // The local broadcast is the only effect other code sees; the title, alert text and extras
        // read above are only logged.
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    /**
     * 打开通知回调
     * @param context   上下文
     * @param bundle    推送数据
     */
    private void openNotification(Context context, Bundle bundle) {
        String extras = bundle.getString("cn.jpush.android.EXTRA");
        MyLog.d(TAG, "openNotification : " + extras);
        // Absent or malformed extras, or JSON without a usable letterId, throw inside the try and
        // are logged, so tapping such a notification opens no screen.
        try {
            JSONObject json = new JSONObject(extras);
            int id = json.getInt("letterId");
            MessageActivity.startInstanceActivity(context, id);
        } catch (Exception e){
            MyLog.d(TAG, "Unexpected: extras is not a valid json" + e.getMessage());
        }
    }
}
