package com.sellatia.fakao.util;

import android.app.Activity;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;

/**
 * Sends the download speed of this app once a second to the handler, as a text such as "12kb/s"
 * in msg.obj under the given what. It runs on that handler and stops once the activity it was
 * started from finishes, or once the handler's callbacks are removed.
 */
public class NetWorkSpeedUtils {
    private Context context;
    private Handler handler;
    private int what;
    private long lastTotalRxBytes;
    private long lastTimeStamp;

    public NetWorkSpeedUtils(Context context, Handler handler, int what) {
        this.context = context;
        this.handler = handler;
        this.what = what;
    }

    public void startShowNetSpeed() {
        lastTotalRxBytes = getTotalRxBytes();
        lastTimeStamp = System.currentTimeMillis();
        handler.postDelayed(task, 1000);
    }

    private long getTotalRxBytes() {
        long bytes = TrafficStats.getUidRxBytes(context.getApplicationInfo().uid);
        return bytes == TrafficStats.UNSUPPORTED ? 0 : bytes;
    }

    private Runnable task = new Runnable() {
        @Override
        public void run() {
            if (context instanceof Activity && ((Activity) context).isFinishing()) {
                return;
            }
            long nowTotalRxBytes = getTotalRxBytes();
            long nowTimeStamp = System.currentTimeMillis();
            long time = Math.max(1, nowTimeStamp - lastTimeStamp);
            long speed = (nowTotalRxBytes - lastTotalRxBytes) * 1000 / time / 1024;
            lastTotalRxBytes = nowTotalRxBytes;
            lastTimeStamp = nowTimeStamp;
            Message msg = handler.obtainMessage(what, speed + "kb/s");
            handler.sendMessage(msg);
            handler.postDelayed(this, 1000);
        }
    };
}
