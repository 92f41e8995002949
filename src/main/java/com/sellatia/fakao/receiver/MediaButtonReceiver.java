/*
 * Re-sends every intent it receives through LocalBroadcastManager under one app-specific action,
 * keeping its extras, so only receivers inside this process see it.
 */
package com.sellatia.fakao.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class MediaButtonReceiver extends BroadcastReceiver {

    private static String TAG=MediaButtonReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
           intent.setAction("com.sellatia.fakao.action.ACTION_MEDIA_BUTTON");
           LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
