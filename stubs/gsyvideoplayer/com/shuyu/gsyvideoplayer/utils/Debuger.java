// Stand-in for com.shuyu.gsyvideoplayer.utils Debuger: once enabled, the players log their state changes.
package com.shuyu.gsyvideoplayer.utils;

import android.util.Log;

public class Debuger {

    private static boolean enabled;

    public static void enable() {
        enabled = true;
    }

    public static void printfLog(String message) {
        if (enabled) {
            Log.d("GSYVideoPlayer", message);
        }
    }
}
