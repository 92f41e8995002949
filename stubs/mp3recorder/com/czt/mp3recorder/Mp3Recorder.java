// Stand-in for com.czt.mp3recorder Mp3Recorder, a device (the microphone): start() writes a small placeholder file at the output path and reports the elapsed time every 100 ms (volume 0: nothing is heard), up to the maximum duration.
package com.czt.mp3recorder;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Unlike the real recorder, which encodes microphone audio into the output file, this stub
 * captures nothing. A main-looper tick only times the run, and once the maximum duration passes it
 * calls onMaxDurationReached and then stops with status 1.
 */
public class Mp3Recorder {

    public interface Callback {
        void onStart();

        void onPause();

        void onResume();

        void onStop(int status);

        void onReset();

        void onRecording(double duration, double volume);

        void onMaxDurationReached();
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_RECORDING = 2;
    private static final int STATE_STOPPED = 3;
    /** An empty ID3v2.3 tag: the placeholder recording. */
    private static final byte[] PLACEHOLDER = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String outputFile;
    private int maxDuration;
    private Callback callback;
    private int state = STATE_IDLE;
    private long startTime;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (state != STATE_RECORDING) {
                return;
            }
            long elapsed = SystemClock.uptimeMillis() - startTime;
            if (maxDuration > 0 && elapsed >= maxDuration * 1000L) {
                if (callback != null) {
                    callback.onMaxDurationReached();
                }
                stop(1);
                return;
            }
            if (callback != null) {
                callback.onRecording(elapsed, 0);
            }
            handler.postDelayed(this, 100);
        }
    };

    public Mp3Recorder setOutputFile(String outputFile) {
        this.outputFile = outputFile;
        return this;
    }

    /** In seconds. */
    public Mp3Recorder setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
        return this;
    }

    public Mp3Recorder setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public void start() {
        if (state == STATE_RECORDING || outputFile == null) {
            return;
        }
        try {
            FileOutputStream out = new FileOutputStream(outputFile);
            out.write(PLACEHOLDER);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        state = STATE_RECORDING;
        startTime = SystemClock.uptimeMillis();
        if (callback != null) {
            callback.onStart();
        }
        handler.postDelayed(tick, 100);
    }

    public void stop(int status) {
        if (state != STATE_RECORDING) {
            return;
        }
        state = STATE_STOPPED;
        handler.removeCallbacks(tick);
        if (callback != null) {
            callback.onStop(status);
        }
    }

    public void reset() {
        stop(1);
        state = STATE_IDLE;
        if (callback != null) {
            callback.onReset();
        }
    }

    /** 2 while recording. */
    public int getRecorderState() {
        return state;
    }
}
