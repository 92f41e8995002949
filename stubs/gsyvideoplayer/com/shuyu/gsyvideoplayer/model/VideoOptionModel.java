// Stand-in for com.shuyu.gsyvideoplayer.model VideoOptionModel: one ijkplayer option; with no ijkplayer here nothing reads it.
package com.shuyu.gsyvideoplayer.model;

public class VideoOptionModel {
    public VideoOptionModel(int category, String name, int value) {
    }
}
