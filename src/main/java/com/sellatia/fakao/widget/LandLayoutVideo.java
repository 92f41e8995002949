/*
 * Extends the GSY standard video player with a card-study interface: its own seek-back,
 * seek-forward and speed buttons, a title bar, and a copy of the page's download progress. init
 * binds the layout views, then starts a handler loop that once a second copies the title, download
 * progress and download button from a hosting CardStudyActivity; the same handler receives
 * network-speed text from NetWorkSpeedUtils. Playback speed lives in the static
 * CardStudyActivity.playSpeed, which both speed labels and every instance share; resolveTypeUI
 * cycles it and changeUiToPlayingShow pulls it back from the player. The changeUiTo* overrides set
 * the loading indicator, thumbnail and lock button for each state, and each calls updateStartImage
 * to redraw the play icons.
 */
package com.sellatia.fakao.widget;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.CardStudyActivity;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.util.NetWorkSpeedUtils;
import com.shuyu.gsyvideoplayer.utils.NetworkUtils;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import me.zhouzhuo.zzhorizontalprogressbar.ZzHorizontalProgressBar;

/**
 * 自定义视频播放控件
 */

public class LandLayoutVideo extends StandardGSYVideoPlayer {

    /**
     * changeSpeed is supplied by setControlView and stays null until then, so it is null-checked
     * before each label update; changeSpeed2 is bound in init from this player's own layout.
     */
    private TextView changeSpeed,changeSpeed2;

    /**
     * start, back and forward are outside views handed in through setControlView; back2 and
     * forward2 are this layout's own full-screen seek buttons, wired to the same click classes.
     */
    private ImageView start, back, forward,back2, forward2;

    public View contentLayout;

    private TextView network;

    private ImageView loadingAnim;//加载动画
    private ImageView playBig;//大的暂停

    public View titleLayout;//标题
    public View progressLayout;//进度布局
    private TextView title;
    private ImageView download;
    ZzHorizontalProgressBar downloadProgress;//下载进度
    private TextView percent;//进度
    private ImageView backBtn;//返回按钮
    Context context;
    /**
     * Handler message codes: codeRefreshNetwork carries the speed text in msg.obj, and codeRefresh
     * triggers the once-a-second sync from CardStudyActivity.
     */
    final int codeRefreshNetwork=1001;
    final int codeRefresh=1002;
    Handler handler;
    /**
     * Set from the OrientationUtils passed to onConfigurationChanged.
     */
    OrientationUtils orientationUtils1;//用于切换横竖屏
    public LandLayoutVideo(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public LandLayoutVideo(Context context) {
        super(context);
    }

    public LandLayoutVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        this.context=context;
        changeSpeed2=(TextView)findViewById(R.id.change_speed2);
        back2=(ImageView)findViewById(R.id.back_speed2);
        forward2=(ImageView)findViewById(R.id.forward_speed2);
        contentLayout=findViewById(R.id.content_layout);
        network=(TextView)findViewById(R.id.network);
        loadingAnim=(ImageView)findViewById(R.id.anim);
        titleLayout=findViewById(R.id.title_layout);
        title=(TextView)findViewById(R.id.card_title);
        download=(ImageView)findViewById(R.id.download);
        percent=(TextView)findViewById(R.id.progress_percent);
        downloadProgress=(ZzHorizontalProgressBar)findViewById(R.id.round_rect_progress);

        download=(ImageView)findViewById(R.id.download);
        downloadProgress=(ZzHorizontalProgressBar)findViewById(R.id.round_rect_progress);
        percent=(TextView)findViewById(R.id.progress_percent);
        progressLayout=findViewById(R.id.progress_layout);
        backBtn=(ImageView)findViewById(R.id.right);
        playBig=(ImageView)findViewById(R.id.play_big);
        // Plays the loading gif in loadingAnim through Glide.
        Glide.with(context).asGif().load(R.drawable.video_cache_anim).into(loadingAnim);
        // codeRefresh re-posts itself every 1000 ms only while the context is a CardStudyActivity,
        // so under any other host the first message ends the loop.
        handler=new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what){
                    case codeRefreshNetwork:
                        // Expects whoever sends codeRefreshNetwork to set msg.obj.
                        network.setText(msg.obj.toString());
                        break;
                    case codeRefresh:
                        if(context instanceof CardStudyActivity){
                            CardStudyActivity activity=((CardStudyActivity) context);
                            // Reads the activity's public title, progress layout, progress bar,
                            // percent and download views and mirrors them into this player's own
                            // copies.
                            setData(activity.title,activity.progressLayout,activity.progressBar,activity.downloadPercent,activity.download);
                            handler.sendEmptyMessageDelayed(codeRefresh,1000);
                        }
                        break;
                }
                // Returning false also passes the message to Handler.handleMessage, which does
                // nothing for a plain Handler.
                return false;
            }
        });
        // Starts the sync at once; the loop keeps going until onDetachedFromWindow clears the
        // handler.
        handler.sendEmptyMessage(codeRefresh);
        // NetWorkSpeedUtils gets this handler and the codeRefreshNetwork code so it can post speed
        // text back to the network label.
        new NetWorkSpeedUtils(context,handler,codeRefreshNetwork).startShowNetSpeed();
        back2.setOnClickListener(new BackClick());
        forward2.setOnClickListener(new ForwardClick());
        changeSpeed2.setOnClickListener(new SpeedClick());
        // The back button forces portrait only when the host is a CardStudyActivity; under any
        // other host it does nothing.
        backBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(context instanceof CardStudyActivity){
                    ((CardStudyActivity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        });
        playBig.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickStartIcon();
            }
        });
        mBottomContainer.setClickable(false);
        if (changeSpeed != null) {
            // Labels take the float's string form, e.g. playSpeed 1.2f gives "1.2x倍速" and 1.0f
            // gives "1.0x倍速".
            changeSpeed.setText(String.format("%sx倍速",CardStudyActivity.playSpeed));
        }
        changeSpeed2.setText(String.format("%sx倍速",CardStudyActivity.playSpeed));
        // Only a full-screen instance applies the shared speed during init, so a full-screen
        // player opens at the speed last chosen.
        if(mIfCurrentIsFullscreen){
            setSpeedPlaying(CardStudyActivity.playSpeed, true);
        }
    }

    /**
     * 一些自定义的控制布局
     */
    public void setControlView(ImageView start, ImageView back, ImageView forward, TextView speed) {
        this.start = start;
        this.back = back;
        this.forward = forward;
        this.changeSpeed = speed;
        //自定义的开始按钮播放
        start.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickStartIcon();
            }
        });

        back.setOnClickListener(new BackClick());

        forward.setOnClickListener(new ForwardClick());

        speed.setOnClickListener(new SpeedClick());

    }

    public String getOriUrl() {
        return mOriginUrl;
    }

    /**
     * 隐藏全屏时的控制按钮
     */
    public void hideFullWidget() {
        back2.setVisibility(GONE);
        forward2.setVisibility(GONE);
        playBig.setVisibility(GONE);
        mStartButton.setVisibility(GONE);
        changeSpeed2.setVisibility(GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the codeRefresh polling and the speed monitor, which both run on this handler, so
        // nothing posts to a detached view and its host activity any more.
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    /**
     * 同步页面上的标题和下载状态
     */
    private void setData(TextView title, View layout, ZzHorizontalProgressBar progressBar, TextView percent, final View download) {
        if (title != null) {
            this.title.setText(title.getText());
        }
        if (progressLayout != null) {
            progressLayout.setVisibility(layout.getVisibility());
        }
        if (progressBar != null) {
            downloadProgress.setMax(progressBar.getMax());
            downloadProgress.setProgress(progressBar.getProgress());
        }
        if (percent != null) {
            this.percent.setText(percent.getText());
        }
        if (download != null && System.identityHashCode(this.download) != System.identityHashCode(download)) {
            this.download.setVisibility(download.getVisibility());
            this.download.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    download.callOnClick();
                }
            });
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.sample_video_normal;
    }

    /**
     * 根据播放状态更新开始按钮图片
     */
    @Override
    protected void updateStartImage() {
        ImageView imageView = (ImageView) mStartButton;
        //GSYBaseVideoPlayer.CURRENT_STATE_PLAYING
        if (mCurrentState == 2) {
            if(start!=null) {
                start.setImageResource(R.drawable.media_stop);
            }
            imageView.setImageResource(R.drawable.media_stop_small);
            playBig.setImageResource(R.drawable.stop_big);
        }else if(mCurrentState ==7||mCurrentState ==1||mCurrentState ==3){
            if(start!=null) {
                Glide.with(context).asGif().load(R.drawable.media_prepare).into(start);//准备中gif
            }
            imageView.setImageResource(R.drawable.media_play_small);
            playBig.setImageResource(R.drawable.play_big);
        } else {
            if(start!=null) {
                start.setImageResource(R.drawable.media_play);
            }
            imageView.setImageResource(R.drawable.media_play_small);
            playBig.setImageResource(R.drawable.play_big);
        }
    }

    /**
     * Empty override, so a double tap triggers no action from this player.
     */
    @Override
    protected void touchDoubleUp() {
    }

    @Override
    protected void showWifiDialog() {
        if (!NetworkUtils.isAvailable(mContext)) {
            MyApplication.getMyApplication().toast("网络异常，请检查网络", Toast.LENGTH_SHORT);
            return;
        }
        startPlayLogic();
    }

    @Override
    protected void clickStartIcon() {
        super.clickStartIcon();

    }

    /**
     * 设置全屏的按钮的背景
     */
    @Override
    public int getEnlargeImageRes() {
        return R.drawable.enlarge;
    }

    @Override
    public int getShrinkImageRes() {
        return R.drawable.shrink;
    }

    /**
     * 循环切换播放倍速
     */
    private void resolveTypeUI() {
        if (CardStudyActivity.playSpeed == 1) {
            CardStudyActivity.playSpeed = 1.1f;
        } else if (CardStudyActivity.playSpeed == 1.1f) {
            CardStudyActivity.playSpeed = 1.2f;
        } else if (CardStudyActivity.playSpeed == 1.2f) {
            CardStudyActivity.playSpeed = 1.3f;
        } else if (CardStudyActivity.playSpeed == 1.3f) {
            CardStudyActivity.playSpeed = 1.5f;
        }else if (CardStudyActivity.playSpeed == 1.5f) {
            CardStudyActivity.playSpeed = 1.7f;
        }else if (CardStudyActivity.playSpeed == 1.7f) {
            CardStudyActivity.playSpeed = 2.0f;
        }else if (CardStudyActivity.playSpeed == 2.0f) {
            CardStudyActivity.playSpeed = 0.7f;
        }else if (CardStudyActivity.playSpeed == 0.7f) {
            CardStudyActivity.playSpeed = 0.8f;
        }else if (CardStudyActivity.playSpeed == 0.8f) {
            CardStudyActivity.playSpeed = 0.9f;
        }else if (CardStudyActivity.playSpeed == 0.9f) {
            CardStudyActivity.playSpeed = 1.0f;
        }
        if (changeSpeed != null) {
            changeSpeed.setText(String.format("%sx倍速",CardStudyActivity.playSpeed));
        }
        changeSpeed2.setText(String.format("%sx倍速",CardStudyActivity.playSpeed));
        setSpeedPlaying(CardStudyActivity.playSpeed, true);
        // Restarts the auto-hide countdown for the controls after the tap.
        startDismissControlViewTimer();
    }

    /**
     * Shows the title bar and cancels the auto-hide timer, so the bar stays up until something
     * hides it again.
     */
    public void showTitle(){
        setViewShowState(titleLayout, View.VISIBLE);
        cancelDismissControlViewTimer();
    }

    /**
     * Reapplies the shared playSpeed to this player and to both labels, for use when the static
     * value was changed elsewhere.
     */
    public void setSpeed(){
        if (changeSpeed != null) {
            changeSpeed.setText(String.format("%sx倍速",CardStudyActivity.playSpeed));
        }
        changeSpeed2.setText(String.format("%sx倍速",CardStudyActivity.playSpeed));
        setSpeedPlaying(CardStudyActivity.playSpeed, true);
    }

    public void setProgress(int progress){
        mProgressBar.setProgress(progress);
    }

    public int getProgress(){
        return mProgressBar.getProgress();
    }

    class SpeedClick implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Taps are ignored unless the player is in a playing state.
            if (isInPlayingState()) {
                resolveTypeUI();
            }
        }
    }

    /**
     * Seeks 10 s ahead, clamped to the duration; at 95 s into a 100 s clip it seeks to 100 s. Any
     * exception from seekTo is printed and then dropped.
     */
    class ForwardClick implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (isInPlayingState()) {
                if (getGSYVideoManager() != null && getGSYVideoManager().getMediaPlayer() != null) {
                    long time = getGSYVideoManager().getMediaPlayer().getCurrentPosition() + 10 * 1000;
                    if (time >= (int) getGSYVideoManager().getMediaPlayer().getDuration()) {
                        time = (int) getGSYVideoManager().getMediaPlayer().getDuration();
                    }
                    try {
                        getGSYVideoManager().getMediaPlayer().seekTo(time);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Seeks 15 s back, clamped at zero; at 8 s it seeks to 0. Like ForwardClick, it does nothing
     * when no media player exists or when not in a playing state.
     */
    class BackClick implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (isInPlayingState()) {
                if (getGSYVideoManager() != null && getGSYVideoManager().getMediaPlayer() != null) {
                    long time = getGSYVideoManager().getMediaPlayer().getCurrentPosition() - 15 * 1000;
                    if (time < 0) {
                        time = 0;
                    }
                    try {
                        getGSYVideoManager().getMediaPlayer().seekTo(time);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig, OrientationUtils orientationUtils) {
        super.onConfigurationChanged(activity, newConfig, orientationUtils);
        orientationUtils1=orientationUtils;
        MyLog.d("zch","full="+mIfCurrentIsFullscreen);
    }

    @Override
    protected void hideAllWidget() {
        setViewShowState(titleLayout, View.INVISIBLE);
        setViewShowState(playBig, View.INVISIBLE);
        setViewShowState(mBottomContainer,View.INVISIBLE);
        setViewShowState(back2,View.INVISIBLE);
        setViewShowState(forward2,View.INVISIBLE);
    }

    @Override
    protected void onClickUiToggle() {
        if(titleLayout!=null) {
            setViewShowState(titleLayout, titleLayout.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE);
            setViewShowState(mBottomContainer, titleLayout.getVisibility());
            if(mIfCurrentIsFullscreen) {
                setViewShowState(back2, titleLayout.getVisibility());
                setViewShowState(forward2, titleLayout.getVisibility());
                setViewShowState(playBig,titleLayout.getVisibility());
            }
        }
    }

    @Override
    protected void changeUiToPlayingShow() {
        MyLog.e("LANDLAYOUTVIDEO","changeUiToPlayingShow");
        setViewShowState(mLoadingProgressBar, View.INVISIBLE);
        setViewShowState(mThumbImageViewLayout, View.INVISIBLE);
        // The lock button shows only in full screen with mNeedLockFull set; the other states below
        // use the same rule or hide it.
        setViewShowState(mLockScreen, (mIfCurrentIsFullscreen && mNeedLockFull) ?
                View.VISIBLE : View.GONE);
        if(CardStudyActivity.playSpeed!=getSpeed()){
            CardStudyActivity.playSpeed=getSpeed();
            if (changeSpeed != null) {
                changeSpeed.setText(String.format("%sx倍速",CardStudyActivity.playSpeed));
            }
            changeSpeed2.setText(String.format("%sx倍速",CardStudyActivity.playSpeed));
        }
        updateStartImage();
    }

    @Override
    protected void changeUiToPreparingShow() {
        MyLog.e("LANDLAYOUTVIDEO","changeUiToPreparingShow");
        setViewShowState(mLoadingProgressBar, View.VISIBLE);
        setViewShowState(mThumbImageViewLayout, View.INVISIBLE);
        setViewShowState(mLockScreen, View.GONE);
        updateStartImage();
    }

    @Override
    protected void changeUiToNormal() {
        MyLog.e("LANDLAYOUTVIDEO","changeUiToPlayingShow");
        setViewShowState(mLoadingProgressBar, View.INVISIBLE);
        setViewShowState(mThumbImageViewLayout, View.VISIBLE);
        setViewShowState(mLockScreen, mIfCurrentIsFullscreen && mNeedLockFull ?
                View.VISIBLE : View.GONE);
        updateStartImage();
    }

    @Override
    protected void changeUiToPauseShow() {
        MyLog.e("LANDLAYOUTVIDEO","changeUiToPauseShow");
        setViewShowState(mLoadingProgressBar, View.INVISIBLE);
        setViewShowState(mThumbImageViewLayout, View.INVISIBLE);
        setViewShowState(mLockScreen, (mIfCurrentIsFullscreen && mNeedLockFull) ?
                View.VISIBLE : View.GONE);
        updateStartImage();
        // The pause state alone also refreshes the pause cover after the icons.
        updatePauseCover();
    }

    @Override
    protected void changeUiToPlayingBufferingShow() {
        MyLog.e("LANDLAYOUTVIDEO","changeUiToPlayingBufferingShow");
        setViewShowState(mLoadingProgressBar, View.VISIBLE);
        setViewShowState(mThumbImageViewLayout, View.INVISIBLE);
        setViewShowState(mLockScreen, View.GONE);
        updateStartImage();
    }

    /**
     * 完成状态时候
     */
    @Override
    protected void changeUiToCompleteShow() {
        MyLog.e("LANDLAYOUTVIDEO","changeUiToCompleteShow");
        setViewShowState(mLoadingProgressBar, View.INVISIBLE);
        setViewShowState(mThumbImageViewLayout, View.VISIBLE);
        setViewShowState(mLockScreen, (mIfCurrentIsFullscreen && mNeedLockFull) ?
                View.VISIBLE : View.GONE);
        // Only the complete state refreshes progress and time through loopSetProgressAndTime
        // before redrawing the icons.
        loopSetProgressAndTime();
        updateStartImage();
    }

    @Override
    protected void changeUiToError() {
        MyLog.d("zch","error");
        setViewShowState(mLoadingProgressBar, View.VISIBLE);
        setViewShowState(mLockScreen, (mIfCurrentIsFullscreen && mNeedLockFull) ?
                View.VISIBLE : View.GONE);
        updateStartImage();
    }

    @Override
    protected void netWorkErrorLogic() {
        setStateAndUi(CURRENT_STATE_ERROR);
        getGSYVideoManager().releaseMediaPlayer();
    }

    /**
     * ===============播放器手势================
     */

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return super.onTouch(v, event);
    }

}
