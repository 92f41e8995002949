/*
 * Builds an audio-only player on the GSY StandardGSYVideoPlayer, with a custom layout, skip-back
 * and skip-forward buttons, and a playback-speed button. The speed is kept in the static field
 * CardStudyActivity.playSpeed, so every player instance and that activity read and change the same
 * value. The base class's UI state hooks are all overridden to do nothing except redraw the start
 * button, so the start icon is the main visible sign of player state. Network handling is reduced
 * to a toast when offline and a release of the media player on network error.
 */
package com.sellatia.fakao.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.CardStudyActivity;
import com.sellatia.fakao.log.MyLog;
import com.shuyu.gsyvideoplayer.utils.NetworkUtils;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

public class AudioPlayerView extends StandardGSYVideoPlayer {

    private TextView changeSpeed;
    private TextView back15s;
    private TextView forward15s;
    public View toggle;
    /**
     * Kept from init so updateStartImage has a Context for Glide.
     */
    Context context;

    public AudioPlayerView(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public AudioPlayerView(Context context) {
        super(context);
    }

    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        this.context = context;
        // These ids must exist in audio_play_layout. If one is missing, findViewById returns null
        // and the listener setup below throws.
        changeSpeed = (TextView)findViewById(R.id.change_speed);
        back15s = (TextView)findViewById(R.id.back_15s);
        forward15s = (TextView)findViewById(R.id.forward_15s);
        toggle = findViewById(R.id.toggle);

        back15s.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Seeks only while playing and while the manager and its media player exist.
                // Otherwise the tap does nothing.
                if (isInPlayingState() && getGSYVideoManager() != null && getGSYVideoManager().getMediaPlayer() != null){
                    long position = getGSYVideoManager().getMediaPlayer().getCurrentPosition();
                    // Moves back 15,000 ms, clamped at 0. For example, a tap at 9,000 ms seeks to
                    // 0.
                    position = position - 15*1000;
                    if (position < 0){
                        position = 0;
                    }
                    try {
                        getGSYVideoManager().getMediaPlayer().seekTo(position);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });

        forward15s.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isInPlayingState() && getGSYVideoManager() != null && getGSYVideoManager().getMediaPlayer() != null){
                    long position = getGSYVideoManager().getMediaPlayer().getCurrentPosition();
                    // Moves forward 10,000 ms, clamped at the media duration. For example, at
                    // 55,000 ms in a 60,000 ms clip it seeks to 60,000.
                    position = position + 10*1000;
                    if (position >= getGSYVideoManager().getMediaPlayer().getDuration()){
                        position = getGSYVideoManager().getMediaPlayer().getDuration();
                    }
                    try {
                        getGSYVideoManager().getMediaPlayer().seekTo(position);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });

        changeSpeed.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isInPlayingState()) {
                    resolveTypeUI();
                }
            }
        });
        // Shows and applies the shared speed as soon as the view is initialized, so a new player
        // continues at the speed last chosen anywhere.
        changeSpeed.setText(CardStudyActivity.playSpeed + "x倍速");
        setSpeedPlaying(CardStudyActivity.playSpeed, true);
    }

    /**
     * Returns the base class's mOriginUrl field unchanged.
     */
    public String getOrUrl(){
        return mOriginUrl;
    }

    public View getPlayButton(){
        return mStartButton;
    }

    @Override
    public int getLayoutId() {
        return R.layout.audio_play_layout;
    }

    @Override
    protected void showWifiDialog() {
        // Replaces the Wi-Fi confirmation with a network check. When offline it only toasts.
        // Otherwise it starts playback directly, even on a mobile connection.
        if (!NetworkUtils.isAvailable(mContext)) {
            MyApplication.getMyApplication().toast("网络异常，请检查网络", 0);
            return;
        }
        startPlayLogic();
    }

    @Override
    protected void updateStartImage() {
        ImageView imageView = (ImageView) mStartButton;
        // Playing shows the stop icon. Error, preparing and buffering-start play an animated GIF
        // through Glide. Every other state shows the play icon.
        if (mCurrentState == CURRENT_STATE_PLAYING) {
            imageView.setImageResource(R.drawable.media_stop);
        } else if (mCurrentState != CURRENT_STATE_ERROR && mCurrentState != CURRENT_STATE_PREPAREING && mCurrentState != CURRENT_STATE_PLAYING_BUFFERING_START) {
            imageView.setImageResource(R.drawable.media_play);
        } else {
            Glide.with(context)
                    .asGif()
                    .load(R.drawable.media_prepare)
                    .into(imageView);
        }

    }

    private void resolveTypeUI() {

        // Steps the speed through 1.0 → 1.1 → 1.2 → 1.3 → 1.5 → 1.7 → 2.0 → 0.7 → 0.8 → 0.9 → 1.0.
        // A value not exactly equal to one of these floats matches no branch and stays unchanged.
        if (CardStudyActivity.playSpeed == 1.0f){
            CardStudyActivity.playSpeed = 1.1f;
        }else if (CardStudyActivity.playSpeed == 1.1f){
            CardStudyActivity.playSpeed = 1.2f;
        }else if (CardStudyActivity.playSpeed == 1.2f){
            CardStudyActivity.playSpeed = 1.3f;
        }
        else if (CardStudyActivity.playSpeed == 1.3f){
            CardStudyActivity.playSpeed = 1.5f;
        }
        else if (CardStudyActivity.playSpeed == 1.5f){
            CardStudyActivity.playSpeed = 1.7f;
        }
        else if (CardStudyActivity.playSpeed == 1.7f){
            CardStudyActivity.playSpeed = 2.0f;
        }
        else if (CardStudyActivity.playSpeed == 2.0f){
            CardStudyActivity.playSpeed = 0.7f;
        }
        else if ( CardStudyActivity.playSpeed == 0.7f){
            CardStudyActivity.playSpeed = 0.8f;
        }
        else if (CardStudyActivity.playSpeed == 0.8f){
            CardStudyActivity.playSpeed = 0.9f;
        }
        else if (CardStudyActivity.playSpeed == 0.9f){
            CardStudyActivity.playSpeed = 1.0f;
        }

        changeSpeed.setText(CardStudyActivity.playSpeed + "x倍速");
        setSpeedPlaying(CardStudyActivity.playSpeed, true);
        //开始自动消失的计时
        startDismissControlViewTimer();
    }

    /**
     * Re-applies the shared speed, for use after another view has changed
     * CardStudyActivity.playSpeed.
     */
    public void setSpeed(){
        changeSpeed.setText(CardStudyActivity.playSpeed + "x倍速");
        setSpeedPlaying(CardStudyActivity.playSpeed, true);
    }

    public void setProgress(int progress){
        mProgressBar.setProgress(progress);
    }

    public int getProgress(){
        return mProgressBar.getProgress();
    }

    @Override
    protected void hideAllWidget() {
        updateStartImage();
    }

    @Override
    protected void changeUiToPlayingShow() {
        updateStartImage();
    }

    @Override
    protected void changeUiToPreparingShow() {
        updateStartImage();
    }

    @Override
    protected void changeUiToNormal() {
        updateStartImage();
    }

    @Override
    protected void changeUiToError() {
        updateStartImage();
    }

    @Override
    protected void netWorkErrorLogic() {
        // Marks the player as errored before releasing the media player, so the error state and
        // its start image are set first.
        setStateAndUi(CURRENT_STATE_ERROR);
        getGSYVideoManager().releaseMediaPlayer();
    }

    @Override
    protected void changeUiToPauseShow() {
        updateStartImage();
    }

    @Override
    protected void changeUiToPlayingBufferingShow() {
        updateStartImage();
    }

    @Override
    protected void changeUiToCompleteShow() {
        // Refreshes the start image as the other UI hooks do, then calls the base class's
        // loopSetProgressAndTime.
        updateStartImage();
        loopSetProgressAndTime();
        MyLog.d("zch","changeUiToCompleteShow");
    }
}
