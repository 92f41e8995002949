// Stand-in for com.czt.mp3recorder Mp3RecorderUtil: set-up of the MP3 encoder. The recorder here is a device stand-in with no native encoder, so there is nothing to load.
package com.czt.mp3recorder;

import android.content.Context;

public class Mp3RecorderUtil {
    public static void init(Context context, boolean debug) {
    }
}
