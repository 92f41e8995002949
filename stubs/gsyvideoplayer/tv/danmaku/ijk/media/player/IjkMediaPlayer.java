// Stand-in for tv.danmaku.ijk.media.player IjkMediaPlayer (a renderer, not rebuilt): only the option category the app names in its player options.
package tv.danmaku.ijk.media.player;

public class IjkMediaPlayer {
    public static final int OPT_CATEGORY_PLAYER = 4;
}
