// Stand-in for com.shuyu.gsyvideoplayer.video.base GSYVideoPlayer (a renderer, not rebuilt): inflates the app's player layout (getLayoutId) and finds its controls by id name
// (start, layout_bottom, progress, loading, thumb, lock_screen, fullscreen); plays nothing, but keeps the clip's url, state and position: a start reads the clip's duration
// (MediaMetadataRetriever), reports onPrepared, then a main-looper tick moves the position by one second times the speed each second, reports progress and at the end onAutoComplete.
package com.shuyu.gsyvideoplayer.video.base;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;
import com.shuyu.gsyvideoplayer.utils.Debuger;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class GSYVideoPlayer extends FrameLayout implements View.OnTouchListener {

    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PLAYING_BUFFERING_START = 3;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;

    private static final int TICK = 1000;
    private static final int DISMISS_DELAY = 2500;

    protected Context mContext;
    protected int mCurrentState = CURRENT_STATE_NORMAL;
    protected String mOriginUrl;
    protected boolean mIfCurrentIsFullscreen;
    protected boolean mNeedLockFull;
    protected View mStartButton;
    protected ViewGroup mBottomContainer;
    protected SeekBar mProgressBar;
    protected View mLoadingProgressBar;
    protected ViewGroup mThumbImageViewLayout;
    protected View mLockScreen;
    private View mFullscreenButton;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Each player builds its own manager here, while the library hands every player one shared
     * GSYVideoManager instance, so players here share no position or playing state through it.
     */
    private final GSYVideoManager mManager = new GSYVideoManager();
    private Map<String, String> mMapHeadData;
    private GSYSampleCallBack mVideoAllCallBack;
    private GSYVideoProgressListener mProgressListener;
    private long mSeekOnStart;
    private float mSpeed = 1f;
    private boolean mLocked;
    private GestureDetector mGestureDetector;

    private final Runnable mPrepare = new Runnable() {
        @Override
        public void run() {
            long duration = readDuration();
            if (duration <= 0) {
                netWorkErrorLogic();
                if (mVideoAllCallBack != null) {
                    mVideoAllCallBack.onPlayError(mOriginUrl);
                }
                return;
            }
            mManager.prepare(duration);
            if (mVideoAllCallBack != null) {
                mVideoAllCallBack.onPrepared(mOriginUrl);
            }
            if (mSeekOnStart > 0) {
                mManager.seekTo(mSeekOnStart);
                mSeekOnStart = 0;
            }
            setStateAndUi(CURRENT_STATE_PLAYING);
        }
    };

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mCurrentState != CURRENT_STATE_PLAYING) {
                return;
            }
            mManager.seekTo(mManager.getCurrentPosition() + (long) (TICK * mSpeed));
            reportProgress();
            if (mManager.getCurrentPosition() >= mManager.getDuration()) {
                mManager.setPlaying(false);
                setStateAndUi(CURRENT_STATE_AUTO_COMPLETE);
                if (mVideoAllCallBack != null) {
                    mVideoAllCallBack.onAutoComplete(mOriginUrl);
                }
            } else {
                mHandler.postDelayed(this, TICK);
            }
        }
    };

    private final Runnable mDismissControl = new Runnable() {
        @Override
        public void run() {
            if (mCurrentState == CURRENT_STATE_PLAYING) {
                hideAllWidget();
            }
        }
    };

    public GSYVideoPlayer(Context context, Boolean fullFlag) {
        super(context);
        mIfCurrentIsFullscreen = fullFlag;
        init(context);
    }

    public GSYVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public GSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public abstract int getLayoutId();

    private View find(String idName) {
        int id = getResources().getIdentifier(idName, "id", getContext().getPackageName());
        return id == 0 ? null : findViewById(id);
    }

    protected void init(Context context) {
        mContext = context;
        inflate(context, getLayoutId(), this);
        mStartButton = find("start");
        mBottomContainer = (ViewGroup) find("layout_bottom");
        mProgressBar = (SeekBar) find("progress");
        mLoadingProgressBar = find("loading");
        mThumbImageViewLayout = (ViewGroup) find("thumb");
        mLockScreen = find("lock_screen");
        mFullscreenButton = find("fullscreen");
        updateFullscreenButton();
        if (mStartButton != null) {
            mStartButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickStartIcon();
                }
            });
        }
        if (mLockScreen != null) {
            mLockScreen.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLocked = !mLocked;
                    v.setSelected(mLocked);
                }
            });
        }
        if (mProgressBar != null) {
            mProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    seekTo(mManager.getDuration() * seekBar.getProgress() / Math.max(1, seekBar.getMax()));
                }
            });
        }
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onClickUiToggle();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                touchDoubleUp();
                return true;
            }
        });
        setOnTouchListener(this);
    }

    /** Called by GSYVideoOptionBuilder.build: a new clip, back in the normal state. */
    public void setUp(String url, Map<String, String> mapHeadData, boolean needLockFull,
                      GSYSampleCallBack callBack, GSYVideoProgressListener progressListener) {
        release();
        mOriginUrl = url;
        mMapHeadData = mapHeadData;
        mNeedLockFull = needLockFull;
        mVideoAllCallBack = callBack;
        mProgressListener = progressListener;
    }

    public void setThumbImageView(View view) {
        if (mThumbImageViewLayout != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            mThumbImageViewLayout.removeAllViews();
            mThumbImageViewLayout.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    private long readDuration() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (mOriginUrl.startsWith("http")) {
                retriever.setDataSource(mOriginUrl, mMapHeadData != null ? mMapHeadData : new HashMap<String, String>());
            } else {
                retriever.setDataSource(getContext(), Uri.parse(mOriginUrl));
            }
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            Debuger.printfLog("cannot read " + mOriginUrl + ": " + e);
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private void reportProgress() {
        long duration = mManager.getDuration();
        long position = mManager.getCurrentPosition();
        int percent = duration > 0 ? (int) (position * 100 / duration) : 0;
        if (mProgressBar != null && !mProgressBar.isPressed()) {
            mProgressBar.setProgress(percent * mProgressBar.getMax() / 100);
        }
        if (mProgressListener != null) {
            // The buffered percent is always 100 here, where the library passes how much the
            // player has actually buffered.
            mProgressListener.onProgress(percent, 100, (int) position, (int) duration);
        }
    }

    protected void clickStartIcon() {
        if (mOriginUrl == null || mOriginUrl.length() == 0) {
            if (mVideoAllCallBack != null) {
                mVideoAllCallBack.onClickStartError(mOriginUrl);
            }
        } else if (mCurrentState == CURRENT_STATE_NORMAL || mCurrentState == CURRENT_STATE_ERROR
                || mCurrentState == CURRENT_STATE_AUTO_COMPLETE) {
            if (mOriginUrl.startsWith("file")) {
                startPlayLogic();
            } else {
                showWifiDialog();
            }
        } else if (mCurrentState == CURRENT_STATE_PLAYING) {
            onVideoPause();
            if (mVideoAllCallBack != null) {
                mVideoAllCallBack.onClickStop(mOriginUrl);
            }
        } else if (mCurrentState == CURRENT_STATE_PAUSE) {
            onVideoResume(false);
        }
    }

    /** A stream is about to be opened; there is no data-plan warning here, so it just starts. */
    protected void showWifiDialog() {
        startPlayLogic();
    }

    protected void startPlayLogic() {
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onClickStartIcon(mOriginUrl);
        }
        mHandler.removeCallbacks(mTick);
        mManager.releaseMediaPlayer();
        setStateAndUi(CURRENT_STATE_PREPAREING);
        mHandler.post(mPrepare);
    }

    protected void netWorkErrorLogic() {
        setStateAndUi(CURRENT_STATE_ERROR);
    }

    protected void setStateAndUi(int state) {
        mCurrentState = state;
        Debuger.printfLog(getClass().getSimpleName() + " state " + state + " at " + mManager.getCurrentPosition() + " ms");
        switch (state) {
            case CURRENT_STATE_NORMAL:
                cancelDismissControlViewTimer();
                changeUiToNormal();
                break;
            case CURRENT_STATE_PREPAREING:
                changeUiToPreparingShow();
                break;
            case CURRENT_STATE_PLAYING:
                mManager.setPlaying(true);
                mHandler.removeCallbacks(mTick);
                mHandler.postDelayed(mTick, TICK);
                changeUiToPlayingShow();
                startDismissControlViewTimer();
                break;
            case CURRENT_STATE_PLAYING_BUFFERING_START:
                changeUiToPlayingBufferingShow();
                break;
            case CURRENT_STATE_PAUSE:
                mManager.setPlaying(false);
                changeUiToPauseShow();
                break;
            case CURRENT_STATE_AUTO_COMPLETE:
                cancelDismissControlViewTimer();
                changeUiToCompleteShow();
                break;
            case CURRENT_STATE_ERROR:
                changeUiToError();
                break;
            default:
                break;
        }
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    public boolean isInPlayingState() {
        return mCurrentState == CURRENT_STATE_PREPAREING || mCurrentState == CURRENT_STATE_PLAYING
                || mCurrentState == CURRENT_STATE_PLAYING_BUFFERING_START || mCurrentState == CURRENT_STATE_PAUSE;
    }

    public GSYVideoManager getGSYVideoManager() {
        return mManager;
    }

    public View getStartButton() {
        return mStartButton;
    }

    /** Full screen turns this same player to landscape: there is never a separate full-window copy. */
    public GSYVideoPlayer getFullWindowPlayer() {
        return null;
    }

    public void onVideoPause() {
        if (mCurrentState == CURRENT_STATE_PLAYING) {
            mHandler.removeCallbacks(mTick);
            setStateAndUi(CURRENT_STATE_PAUSE);
        }
    }

    public void onVideoResume(boolean seek) {
        // The seek argument is ignored here; in the library, when it is true, playback seeks back
        // to the position saved at pause before starting again.
        if (mCurrentState == CURRENT_STATE_PAUSE) {
            setStateAndUi(CURRENT_STATE_PLAYING);
        }
    }

    public void release() {
        mHandler.removeCallbacks(mPrepare);
        mHandler.removeCallbacks(mTick);
        mManager.releaseMediaPlayer();
        setStateAndUi(CURRENT_STATE_NORMAL);
    }

    public void seekTo(long position) {
        mManager.seekTo(position);
    }

    public void setSeekOnStart(long seekOnStart) {
        mSeekOnStart = seekOnStart;
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
    }

    public void setSpeedPlaying(float speed, boolean soundTouch) {
        // The soundTouch argument is ignored here, where the library uses it to keep the pitch;
        // both speed setters here only change how far each tick moves the position.
        mSpeed = speed;
    }

    public float getSpeed() {
        return mSpeed;
    }

    /** Nothing is streamed here, so nothing was cached. */
    public void clearCurrentCache() {
    }

    /** Landscape shows this player full screen, portrait back in place. */
    public void onConfigurationChanged(Activity activity, Configuration newConfig, OrientationUtils orientationUtils) {
        // The activity and orientationUtils arguments go unused here, where the library uses them
        // to move playback into a full-window player; here only the flag, the button image and the
        // enter or quit callback change.
        boolean land = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (land == mIfCurrentIsFullscreen) {
            return;
        }
        mIfCurrentIsFullscreen = land;
        updateFullscreenButton();
        if (mVideoAllCallBack != null) {
            if (land) {
                mVideoAllCallBack.onEnterFullscreen(mOriginUrl);
            } else {
                mVideoAllCallBack.onQuitFullscreen(mOriginUrl);
            }
        }
    }

    private void updateFullscreenButton() {
        int res = mIfCurrentIsFullscreen ? getShrinkImageRes() : getEnlargeImageRes();
        if (mFullscreenButton instanceof ImageView && res != 0) {
            ((ImageView) mFullscreenButton).setImageResource(res);
        }
    }

    public int getEnlargeImageRes() {
        // This returns 0 here, where the library defaults to its own enlarge drawable; with 0,
        // updateFullscreenButton leaves the button's image as the layout set it, and
        // getShrinkImageRes does the same.
        return 0;
    }

    public int getShrinkImageRes() {
        return 0;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only single and double taps are read here; the library also turns drags into seeking,
        // volume and brightness changes.
        if (!mLocked) {
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    protected void onClickUiToggle() {
        if (mBottomContainer != null) {
            boolean show = mBottomContainer.getVisibility() != VISIBLE;
            setViewShowState(mBottomContainer, show ? VISIBLE : INVISIBLE);
            if (show) {
                startDismissControlViewTimer();
            }
        }
    }

    protected void touchDoubleUp() {
        clickStartIcon();
    }

    protected void hideAllWidget() {
        // Only the bottom bar hides here; the library also hides the top bar and the start button.
        setViewShowState(mBottomContainer, INVISIBLE);
    }

    protected void startDismissControlViewTimer() {
        mHandler.removeCallbacks(mDismissControl);
        mHandler.postDelayed(mDismissControl, DISMISS_DELAY);
    }

    protected void cancelDismissControlViewTimer() {
        mHandler.removeCallbacks(mDismissControl);
    }

    protected void setViewShowState(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /** Back to the start of the progress bar. */
    protected void loopSetProgressAndTime() {
        // Only the seek bar resets here; the library also clears the buffered progress and the
        // time texts.
        if (mProgressBar != null) {
            mProgressBar.setProgress(0);
        }
    }

    /** No frame is ever drawn, so there is no paused frame to show. */
    protected void updatePauseCover() {
    }

    /** The start button is selected while playing, so a selector drawable can show the state. */
    protected void updateStartImage() {
        if (mStartButton != null) {
            mStartButton.setSelected(mCurrentState == CURRENT_STATE_PLAYING);
        }
    }

    protected void changeUiToNormal() {
        updateStartImage();
    }

    protected void changeUiToPreparingShow() {
        updateStartImage();
    }

    protected void changeUiToPlayingShow() {
        updateStartImage();
    }

    protected void changeUiToPauseShow() {
        updateStartImage();
    }

    protected void changeUiToPlayingBufferingShow() {
        updateStartImage();
    }

    protected void changeUiToCompleteShow() {
        updateStartImage();
    }

    protected void changeUiToError() {
        updateStartImage();
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeCallbacks(mTick);
        mHandler.removeCallbacks(mPrepare);
        mHandler.removeCallbacks(mDismissControl);
        super.onDetachedFromWindow();
    }
}
