// Stand-in for com.shuyu.gsyvideoplayer GSYVideoManager (the player kernel, a renderer, not rebuilt): each player has one that keeps the clip's duration, position and playing flag and serves as its media player; nothing is decoded or drawn.
package com.shuyu.gsyvideoplayer;

import android.content.Context;

import com.shuyu.gsyvideoplayer.model.VideoOptionModel;

import java.util.List;

public class GSYVideoManager {

    private static GSYVideoManager instance;

    private boolean prepared;
    private boolean playing;
    private long position;
    private long duration;

    public static synchronized GSYVideoManager instance() {
        if (instance == null) {
            instance = new GSYVideoManager();
        }
        return instance;
    }

    /** The players never open a separate full-window copy, so there is none to leave. */
    public static boolean backFromWindowFull(Context context) {
        return false;
    }

    /** ijkplayer options: there is no ijkplayer here to apply them. */
    public void setOptionModelList(List<VideoOptionModel> optionModelList) {
    }

    /** This manager while a clip is loaded, else null. */
    public GSYVideoManager getMediaPlayer() {
        return prepared ? this : null;
    }

    public void prepare(long duration) {
        this.duration = duration;
        position = 0;
        prepared = true;
        playing = true;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing && prepared;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getCurrentPosition() {
        return position;
    }

    public long getDuration() {
        return duration;
    }

    public void seekTo(long time) {
        if (prepared) {
            position = Math.max(0, Math.min(time, duration));
        }
    }

    public void releaseMediaPlayer() {
        prepared = false;
        playing = false;
        position = 0;
        duration = 0;
    }
}
