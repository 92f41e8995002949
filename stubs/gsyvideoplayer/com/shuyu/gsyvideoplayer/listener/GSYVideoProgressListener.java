// Stand-in for com.shuyu.gsyvideoplayer.listener GSYVideoProgressListener: told the played percent, buffered percent, position and duration (ms) as playback moves.
package com.shuyu.gsyvideoplayer.listener;

public interface GSYVideoProgressListener {
    void onProgress(int progress, int secProgress, int currentPosition, int duration);
}
