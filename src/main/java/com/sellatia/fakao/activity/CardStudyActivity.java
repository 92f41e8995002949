/*
 * Runs one study-card screen: audio or video playback in two GSY players, an optional handout page
 * in a WebView, a per-second study timer, a note editor, and a study button that leads to
 * exercises, the next card or a study report. onCreate reads the card, course and chapters from
 * the Intent, finds the next card, sets up the button and restores saved progress. checkoutCache
 * then merges downloaded files and calls setPlayOption to build the players. The runnable counts
 * time and unlocks the button through changeButton. updatePlanCard or unlockCard report completion
 * to the server and broadcast ACTION_STUDY_CARD_COMPLETE.
 */
package com.sellatia.fakao.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.dialog.BaseHintDialog;
import com.sellatia.fakao.dialog.ExportDialog;
import com.sellatia.fakao.dialog.ToPDFHintDialog;
import com.sellatia.fakao.entry.CacheCardTime;
import com.sellatia.fakao.entry.Card;
import com.sellatia.fakao.entry.Chapter;
import com.sellatia.fakao.entry.Course;
import com.sellatia.fakao.entry.PlanCard;
import com.sellatia.fakao.entry.PracticeCardCache;
import com.sellatia.fakao.entry.ProjectInfo;
import com.sellatia.fakao.entry.StudyReport;
import com.sellatia.fakao.entry.Topic;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.AutoCreateNet;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.CardInfoGet;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.provider.DBManager;
import com.sellatia.fakao.receiver.MediaButtonReceiver;
import com.sellatia.fakao.service.FloatingWindowService;
import com.sellatia.fakao.util.AndroidBug5497Workaround;
import com.sellatia.fakao.util.DateUtil;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.DialogUtil;
import com.sellatia.fakao.util.DownloadUtil;
import com.sellatia.fakao.util.PermisionUtils;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.widget.AudioPlayerView;
import com.sellatia.fakao.widget.LandLayoutVideo;
import com.sellatia.fakao.widget.MenuBtn;
import com.sellatia.fakao.widget.NoAutoScrollView;
import com.sellatia.fakao.widget.RemindDialog;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;
import com.shuyu.gsyvideoplayer.model.VideoOptionModel;
import com.shuyu.gsyvideoplayer.utils.Debuger;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.zhouzhuo.zzhorizontalprogressbar.ZzHorizontalProgressBar;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The class implements the three listener interfaces itself, so the shared onClick, onLongClick
 * and onTouch below serve several views and pick their action by view id.
 */
public class CardStudyActivity extends BaseActivity implements OnLongClickListener, OnClickListener, OnTouchListener {

    /**
     * Shared by both players: each builder gets it as the seek ratio and each onPrepared applies
     * it with setSpeed. Being static it outlives one screen, which is why onCreate sets it back to
     * 1 before anything is built.
     */
    public static float playSpeed = 1f;
    private static final String TAG = "CardStudyActivity";
    public static final int typeNormal = 1;
    public static final int typeSubjective = 2;    //主观题卡片类型

    /**
     * Values of inType, read from the Intent with a default of 1. Only STUDY_TYPE shows the
     * download icon, the timer and the menu, and changeButton hides both study buttons for any
     * other value. AUDIO_TYPE and VIDEO_TYPE lock checkoutCache to the one matching player with
     * the toggles hidden. STUDY_TYPE and SUB_TYPE get the audio/video toggles.
     */
    public static final int STUDY_TYPE = 1;
    public static final int AUDIO_TYPE = 2;
    public static final int VIDEO_TYPE = 3;
    public static final int SUB_TYPE = 4;

    /**
     * Its click starts a download of whichever medium is shown. showAudioViewOrVideoView hides it
     * once a local file exists, for courseType 5, or when inType is not 1.
     */
    public ImageView download;

    ViewGroup titleLayout;

    public ZzHorizontalProgressBar progressBar;
    ZzHorizontalProgressBar progressBar2;

    AudioPlayerView audioPlayerView;
    ViewGroup root;

    public TextView title;
    public TextView downloadPercent;
    TextView downloadPercent2;

    ImageView back;

    /**
     * progressLayout, progressBar and downloadPercent belong to the video download, and the …2 set
     * belongs to the audio download. The view switch and the download callback show at most one of
     * the two rows at a time.
     */
    public View progressLayout;
    View progressLayout2;

    ImageView play;
    ImageView fastBack;
    ImageView fastForward;
    TextView changeSpeed;

    View controlLayout;
    View toggle;

    ImageView mFullscreenButton;

    TextView timeLock;

    WebView webView;

    TextView handoutHint;

    TextView startStudy;
    TextView startStudy2;

    /**
     * Clicks on these views are handled in onClick. They forward to startStudy or startStudy2 when
     * that button is enabled, and otherwise show the listen-first toast, so a tap on a disabled
     * button area still gives feedback.
     */
    View cover1;
    View cover2;

    MenuBtn menuBtn;

    TextView submitNote;
    TextView textNumNote;
    EditText editContentNote;

    NoAutoScrollView scrollView;

    ExportDialog exportDialog;
    View noteLayout;

    private Context context;
    private Course course;
    /**
     * card is the one being studied. nextCard is the light entry that follows it in chapters.
     * nextCardInfo is the full record of nextCard fetched by getNextCardInfo, and a new instance
     * of this screen is started with that record.
     */
    private Card card, nextCard, nextCardInfo;
    private List<Chapter> chapters;
    private AutoCreateNet autoCreateNet;
    private CardInfoGet cardInfoGet;

    private AudioManager mAudioManager;
    private ComponentName mComponentName;

    /**
     * True when the card already has a saved server note. It picks updateNote over addNote and the
     * blue note icon in refreshMenuBtn.
     */
    private boolean isHasNote = false;

    /**
     * Last playback position of each player in milliseconds. Progress callbacks copy it only while
     * no play error is flagged, and saveCurTime stores the one that matches the active player.
     */
    private long audioTime, videoTime;

    private int inType;
    /**
     * isAudioPlay and isVideoPlay mark which player most recently prepared or was started. Each
     * player's prepare and start callbacks set their own flag and clear the other, so through
     * those paths at most one is true. onPause, saveCurTime, reTryPlay and onConfigurationChanged
     * all read them.
     */
    private boolean isAudioPlay;
    /**
     * Resume position in milliseconds. onCreate restores it from saved data, progress callbacks
     * update it while a player is actually playing, completion resets it to 0, and every
     * onPrepared applies it with setSeekOnStart. Because of this, switching between audio and
     * video continues at the same offset.
     */
    private long lastPlayTime;
    private OrientationUtils orientationUtils;
    private boolean isVideoPlay;
    LandLayoutVideo videoPlayerView;
    private int courseType;
    /**
     * Set in onPause and cleared in onResume. runnable reads it to stop counting while the screen
     * is hidden, unless audio is still playing.
     */
    private boolean isOnPause;

    /**
     * Values of currentShowType, the view showAudioViewOrVideoView last displayed. showTypeNone
     * also means checkoutCache has not yet chosen a view, which is what makes its first call build
     * the players.
     */
    final int showTypeNone = 0;
    final int showAudio = 1;
    final int showVideo = 2;


    /**
     * Values of currentShowDownloadType. They combine like flags: an audio download added to a
     * video one, or the reverse, gives showBothDownload. For example, showVideoDownload followed
     * by an audio download becomes showBothDownload, while a second download of the same kind
     * leaves the value unchanged.
     */
    final int showNoneDownload = 0;
    final int showAudiDownload = 1;
    final int showVideoDownload = 2;
    final int showBothDownload = 3;

    private int currentShowType = showTypeNone;
    private int currentShowDownloadType = showNoneDownload;
    /**
     * Main-thread handler for the timer, play retries and delayed cache checks. onDestroy clears
     * all of its callbacks.
     */
    private Handler handler;
    /**
     * Counted in seconds, one per tick of runnable. It is sent to the server as whole minutes (at
     * least 1) and multiplied by 1000 to compare with duration, which is in milliseconds.
     */
    private long inActivityTime = 0;        //在页面中停留时间

    /**
     * Once true, changeButton may enable the study button for the ordinary course path. It is set
     * on entry for studied or unstudied cards, and by runnable when its time rule is met.
     */
    private boolean isToNext = false;
    /**
     * Milliseconds. getRingDuring seeds it from card.getStudyTime() and then from MediaPlayer, and
     * progress callbacks replace it whenever it is unset or larger than what the player reports.
     * While it is 0 the half-time test in runnable cannot pass.
     */
    private long duration = 0;          //音频文件时长


    /**
     * Three menu entries (note, export, exercises) appear when the card has a subjective paper, or
     * in the typeFashuo app a paper of either kind; otherwise only note and exercises appear.
     * Position 1 therefore means different things in the two layouts, and onMenuClick repeats this
     * condition to tell them apart.
     */
    private void refreshMenuBtn() {
        if (card.getSubjectivePaperId() > 0 || (MainActivity.getCurrentAppType() == MainActivity.typeFashuo &&
                (card.getSubjectivePaperId() > 0 || card.getPaperId() > 0))) {
            String[] s = new String[]{"笔记", "导出", "做题"};
            int[] imgId;
            if (isHasNote) {
                imgId = new int[]{R.drawable.ic_note_blue, R.drawable.export_dark, R.drawable.scroll_to_do_test};
            } else {
                imgId = new int[]{R.drawable.ic_note_dark, R.drawable.export_dark, R.drawable.scroll_to_do_test};
            }
            menuBtn.setSubMenu(imgId, s);
        } else {
            String[] s = new String[]{"笔记", "做题"};
            int[] imgId;
            if (isHasNote) {
                imgId = new int[]{R.drawable.ic_note_blue, R.drawable.scroll_to_do_test};
            } else {
                imgId = new int[]{R.drawable.ic_note_dark, R.drawable.scroll_to_do_test};
            }
            menuBtn.setSubMenu(imgId, s);
        }
    }

    /**
     * 显示音频或视频界面
     *
     * @param showType
     */
    private void showAudioViewOrVideoView(int showType) {
        // isFromCache is true when the requested view is already shown. Together with the none
        // check further down, it limits setSpeed to real switches and the first display, so
        // repeated calls from checkoutCache leave the running speed alone.
        boolean isFromCache = (showType == currentShowType);
        switch (showType) {
            case showTypeNone:
                audioPlayerView.setVisibility(View.GONE);
                videoPlayerView.contentLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.VISIBLE);
                download.setVisibility(View.GONE);
                break;

            case showAudio:
                audioPlayerView.setVisibility(View.VISIBLE);
                videoPlayerView.contentLayout.setVisibility(View.GONE);

                // Hands playback over: an active video is released and the audio play button is
                // clicked, so listening goes on in the audio player, which seeks to lastPlayTime
                // when it prepares.
                boolean isPlaying2 = isVideoPlaying();
                if (isPlaying2) {
                    videoPlayerView.release();
                    audioPlayerView.getPlayButton().callOnClick();
                }


                titleLayout.setVisibility(View.VISIBLE);
                // The icon shows only when there is no local audio file yet, courseType is not 5
                // and the screen came in on inType 1.
                if ((!TextUtils.isEmpty(card.getLocalAudioUrl()) || courseType == 5 || inType != 1))
                    download.setVisibility(View.GONE);
                else
                    download.setVisibility(View.VISIBLE);


                progressLayout.setVisibility(View.GONE);
                // The audio progress row appears only if an audio download was started or found;
                // the video row is always hidden in the audio view.
                if (currentShowDownloadType == showAudiDownload || currentShowDownloadType == showBothDownload) {
                    progressLayout2.setVisibility(View.VISIBLE);
                } else {
                    progressLayout2.setVisibility(View.GONE);
                }

                if (!isFromCache || currentShowType == showTypeNone){
                    audioPlayerView.setSpeed();
                }
                break;

            case showVideo:
                audioPlayerView.setVisibility(View.GONE);
                videoPlayerView.contentLayout.setVisibility(View.VISIBLE);

                // Same handover in the other direction: running audio is released and the video
                // start button is clicked, so playback continues in the video player from
                // lastPlayTime.
                boolean isPlaying = isAudioPlaying();
                if (isPlaying){
                    audioPlayerView.release();
                    videoPlayerView.getStartButton().callOnClick();
                }

                if ((!TextUtils.isEmpty(card.getLocalVideoUrl()) || courseType == 5 || inType != 1))
                    download.setVisibility(View.GONE);
                else
                    download.setVisibility(View.VISIBLE);

                progressLayout2.setVisibility(View.GONE);
                if (currentShowDownloadType == showVideoDownload || currentShowDownloadType == showBothDownload) {
                    progressLayout.setVisibility(View.VISIBLE);
                } else {
                    progressLayout.setVisibility(View.GONE);
                }

                if (!isFromCache || currentShowType == showTypeNone)
                    videoPlayerView.setSpeed();
                break;
        }
        currentShowType = showType;

        videoPlayerView.showTitle();

        // The external play, seek and speed controls bound in onCreate follow the video area's
        // visibility, so they appear only in the video view.
        controlLayout.setVisibility(videoPlayerView.contentLayout.getVisibility());

        // Video mode uses white icons, a gray top bar and a transparent status bar over the
        // player; every other mode goes back to dark icons on white.
        if (showType == showVideo) {
            back.setImageResource(R.drawable.ic_back_white);
            title.setTextColor(0xffffffff);
            download.setImageResource(R.drawable.download_white);
            setStatusBarFullTransparent(true);
            titleLayout.setBackgroundResource(R.drawable.top_gray);
        } else {
            back.setImageResource(R.drawable.ic_back_day);
            title.setTextColor(ContextCompat.getColor(this, R.color.text_dark));
            download.setImageResource(R.drawable.download_dark);
            setStatusBarFullTransparent(false);
            titleLayout.setBackgroundColor(0xffffffff);
        }

        ((ViewGroup) titleLayout.getParent()).setVisibility(View.VISIBLE);
    }

    /**
     * The chapter list travels as a Serializable extra, so the List passed in must be
     * serializable. This overload sends no courseType, so onCreate falls back to 1.
     */
    public static void startInstanceActivity(Context context, Course course, Card card, int inType, List<Chapter> chapters) {
        Intent intent = new Intent();
        intent.setClass(context, CardStudyActivity.class);
        intent.putExtra("course", course);
        intent.putExtra("card", card);
        intent.putExtra("inType", inType);
        intent.putExtra("chapters", (Serializable) chapters);
        context.startActivity(intent);
    }

    /**
     * Used when moving to the next card, so the new screen keeps the same courseType;
     * getNextCardInfo always passes inType 1.
     */
    public static void startInstanceActivity(Context context, Course course, Card card, int inType, List<Chapter> chapters, int courseType) {
        Intent intent = new Intent();
        intent.setClass(context, CardStudyActivity.class);
        intent.putExtra("course", course);
        intent.putExtra("card", card);
        intent.putExtra("inType", inType);
        intent.putExtra("courseType", courseType);
        intent.putExtra("chapters", (Serializable) chapters);
        context.startActivity(intent);

    }

    /**
     * Sets up the views, then in order: note draft, menu, next-card search, study button, an early
     * completion report, cache check (which builds the players), saved progress, the timer and the
     * headset receiver. Changing this order affects which click listener ends up on startStudy.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_study_activity);
        AndroidBug5497Workaround.assistActivity(this);
        Debuger.enable();
        // Resets the static speed so a speed chosen on an earlier screen does not carry over.
        playSpeed = 1f;

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Registers MediaButtonReceiver for hardware media keys; onDestroy unregisters the same
        // component.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mComponentName = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
        mAudioManager.registerMediaButtonEventReceiver(mComponentName);

        download = (ImageView) findViewById(R.id.download);

        titleLayout = (ViewGroup) findViewById(R.id.title_layout);

        progressBar = (ZzHorizontalProgressBar) findViewById(R.id.round_rect_progress);

        progressBar2 = (ZzHorizontalProgressBar) findViewById(R.id.round_rect_progress2);

        audioPlayerView = (AudioPlayerView) findViewById(R.id.audio_player);

        videoPlayerView = (LandLayoutVideo) findViewById(R.id.detail_player);
        root = (ViewGroup) findViewById(R.id.root);

        title = (TextView) findViewById(R.id.card_title);
        back = (ImageView) findViewById(R.id.right);
        download = (ImageView) findViewById(R.id.download);

        downloadPercent = (TextView) findViewById(R.id.progress_percent);
        downloadPercent2 = (TextView) findViewById(R.id.progress_percent2);


        progressLayout = findViewById(R.id.progress_layout);
        progressLayout2 = findViewById(R.id.progress_layout2);


        play = (ImageView) findViewById(R.id.start_btn);
        fastBack = (ImageView) findViewById(R.id.back_speed);
        fastForward = (ImageView) findViewById(R.id.forward_speed);

        changeSpeed = (TextView) findViewById(R.id.change_speed);

        controlLayout = findViewById(R.id.bottom_layout);

        toggle = findViewById(R.id.toggle);

        webView = (WebView) findViewById(R.id.web_view);

        mFullscreenButton = (ImageView) findViewById(R.id.fullscreen);

        timeLock = (TextView) findViewById(R.id.lock);

        handoutHint = (TextView) findViewById(R.id.web_hint);

        startStudy = (TextView) findViewById(R.id.start_study1);

        startStudy2 = (TextView) findViewById(R.id.start_study2);

        cover1 = findViewById(R.id.cover1);
        cover2 = findViewById(R.id.cover2);

        menuBtn = (MenuBtn) findViewById(R.id.menu);

        submitNote = (TextView) findViewById(R.id.submit_note);
        textNumNote = (TextView) findViewById(R.id.text_num_note);
        editContentNote = (EditText) findViewById(R.id.edit_content_note);

        scrollView = (NoAutoScrollView) findViewById(R.id.scroll_view);

        // Binds the external play, fast-back, fast-forward and speed widgets to the video player
        // before any player is built.
        videoPlayerView.setControlView(play, fastBack, fastForward, changeSpeed);
        videoPlayerView.hideFullWidget();


        back.setOnClickListener(this);
        mFullscreenButton.setOnClickListener(this);
        timeLock.setOnLongClickListener(this);
        cover1.setOnClickListener(this);
        cover2.setOnClickListener(this);
        startStudy.setOnTouchListener(this);

        context = this;
        course = (Course) getIntent().getSerializableExtra("course");
        chapters = (List<Chapter>) getIntent().getSerializableExtra("chapters");

        card = (Card) getIntent().getSerializableExtra("card");

        videoPlayerView.contentLayout.setVisibility(View.GONE);

        webView.setVisibility(View.GONE);


        if (Build.VERSION.SDK_INT >= 23) {
            titleLayout.setPadding(0, DeviceUtil.getStatusHeight(this), 0, 0);
        }

        // Without a card nothing below can work, so the screen toasts and closes straight away.
        if (card == null) {
            MyApplication.getMyApplication().toast("获取课程失败,请重试", Toast.LENGTH_SHORT);
            finish();
        } else {
            title.setText(card.getName());

            if (!TextUtils.isEmpty(card.getCardHint())) {
                DialogUtil.showCardHintDialog(this, card.getCardHint());
            }

            //如果真实笔记有内容，就用旧笔记，否则用暂存的笔记
            isHasNote = !TextUtils.isEmpty(card.getNote());
            // The stored draft is used only when the card has no real note, so a submitted note is
            // never hidden by an older draft.
            if (isHasNote) {
                editContentNote.setText(card.getNote());
            } else {
                editContentNote.setText(SharedPreferencesUtil.getTempNote(this));
            }

            // The counter shows the current length against 1000; for example, a 120-character
            // draft shows 120/1000.
            textNumNote.setText(String.format("%s/%s", editContentNote.getText().length(), 1000));

            // The watcher is attached only after the initial text is set, so loading the note or
            // draft does not set hasEditedNote; any later change, including the setText in
            // addNote, does.
            editContentNote.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    hasEditedNote = true;

                    textNumNote.setText(String.format("%s/%s", s.toString().length(), 1000));
                }
            });

            refreshMenuBtn();

            menuBtn.setOnMenuClick(onMenuClick);
            menuBtn.setParentView(root);

            // Both values default to 1 when the caller did not send them, which is the case with
            // the first startInstanceActivity overload for courseType.
            int inType = getIntent().getIntExtra("inType", 1);
            this.inType = inType;

            int courseType = getIntent().getIntExtra("courseType", 1);
            this.courseType = courseType;


            handler = new Handler(getMainLooper());


            //获得下张卡片的简单信息
            nextCard = null;
            // Walks all chapters in order with one running index i, recording the current card's
            // flat position and taking the first card after it as nextCard. Example: chapters [c1,
            // c2] and [c3] with current c2 give c2 position 1 and nextCard c3 position 2, because
            // the break comes before i++. If the current card is last, nextCard stays null.
            boolean isNext = false;
            int i = 0;
            if (chapters != null) {
                for (Chapter chapter : chapters) {
                    for (Card card : chapter.getCardList()) {
                        if (card.getId() == this.card.getId()) {
                            isNext = true;
                            this.card.setPosition(i);
                        } else if (isNext && nextCard == null) {
                            nextCard = card;
                            nextCard.setPosition(i);
                            break;
                        }
                        i++;
                    }

                    if (nextCard != null)
                        break;
                }

            }

            // When CourseDetailActivity.canStudy is false, a next card whose locked value is not 2
            // is dropped. The buttons then behave as if this were the last card.
            if (nextCard != null && !CourseDetailActivity.canStudy && nextCard.getLocked() != 2) {
                nextCard = null;
            }

            download.setOnClickListener(this);
            noteLayout = findViewById(R.id.note_layout);


            // Runs after layout so the screen width is known. It sizes the video area to 9/16 of
            // the width; for example, 1080 px wide gives 1080 * 9 / 16 = 607 px high under integer
            // division.
            videoPlayerView.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams layoutParams = videoPlayerView.contentLayout.getLayoutParams();

                    layoutParams.height = DeviceUtil.getScreenWidth(context) * 9 / 16;

                    videoPlayerView.contentLayout.setLayoutParams(layoutParams);
                }
            });


            // On the main path (inType 1), cards already studied or not yet started may move on at
            // once; courseType 3 is left out because it gets its own button below.
            if ((card.getStatus() == Card.doneStudy || card.getStatus() == Card.unStudy) && inType == 1 && courseType != 3) {
                isToNext = true;
                changeButton();
            }

            // Exercises win over next-card navigation, and the courseType 3 block below then
            // overrides both. With both paper ids, the first button opens the subjective paper
            // (type 2) and the second the objective one (type 1).
            if (card.getPaperId() > 0 || card.getSubjectivePaperId() > 0) {
                if (card.getPaperId() > 0 && card.getSubjectivePaperId() > 0) {
                    startStudy.setText("做主观题");
                    startStudy2.setText("做客观题");
                    startStudy2.setVisibility(View.VISIBLE);
                    startStudy.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //主观题
                            saveExam(card.getSubjectivePaperId(), 2);
                        }
                    });
                    startStudy2.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //客观题
                            saveExam(card.getPaperId(), 1);
                        }
                    });
                } else {
                    startStudy2.setVisibility(View.GONE);
                    startStudy.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (card.getPaperId() > 0) {
                                //客观题
                                saveExam(card.getPaperId(), 1);
                            } else if (card.getSubjectivePaperId() > 0) {
                                //主观题
                                saveExam(card.getSubjectivePaperId(), 2);
                            }
                        }
                    });
                }
            } else {
                // With no next card, or one for which isSpCard() is true, the chain ends here: the
                // button only closes the screen and is enabled at once only for courseType 2.
                if (nextCard == null || nextCard.isSpCard()) {
                    startStudy.setText("学习完成");
                    if (courseType == 2)
                        startStudy.setEnabled(true);
                    else
                        startStudy.setEnabled(false);
                    startStudy.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                } else {
                    startStudy.setText("下一节");
                    startStudy.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // getNextCardInfo(true) uses the prefetched record if there is one;
                            // otherwise it fetches it with remindDialog shown, then restarts the
                            // screen with it.
                            getNextCardInfo(true);
                        }
                    });
                }

            }


            // courseType 3 always gets an enabled button: a card not yet done reports completion
            // and closes on success, and a done card just closes.
            if (courseType == 3) {
                startStudy.setEnabled(true);
                if (card.getStatus() != Card.doneStudy) {
                    startStudy.setText("完成");

                    startStudy.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updatePlanCard(false, true);
                        }
                    });
                } else {
                    startStudy.setText("已完成");
                    startStudy.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                }
            }


            // For these course kinds, an in-progress card without any paper is reported complete
            // right away, without a report screen; courseType 3 is excluded since its button does
            // the reporting.
            if ((courseType == 2
                    || MainActivity.getCurrentAppType() == MainActivity.typeFashuo || course.getIsSubjective() == 1)
                    && card.getStatus() == Card.studying && card.getPaperId() == 0 && card.getSubjectivePaperId() == 0 && courseType != 3) {
                updatePlanCard(false, false);
            }

            // First call: currentShowType is still none, so besides merging downloaded files it
            // builds the players and picks the view.
            checkoutCache();


            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PermisionUtils.verifyStoragePermissions(CardStudyActivity.this);
                }
            }, 300);


            // Receives progress for every download; the callback filters by this card's URLs.
            // onDestroy removes it.
            DownloadUtil.addCallBack(callBack);

            if (courseType != 3)
                changeButton();


            // SharedPreferences keeps one last-study record, and it applies only when its card id
            // matches. A positive drawTopicTimes marks a repeat visit, which lets runnable skip
            // the half-time rule for ordinary courses.
            CacheCardTime temp = SharedPreferencesUtil.getLastStudyTime(context, card.getId());

            if (temp.getCardId() == card.getId() && temp.getDrawTopicTimes() > 0) {
                isSecond = true;
            }

            // A downloaded record, loaded by checkoutCache just above, takes precedence over
            // SharedPreferences. The saved position goes to each player that has a URL, since
            // either may be shown first.
            if (localCard != null) {
                inActivityTime = localCard.getLocalStudyTime();

                lastPlayTime = localCard.getLocalPlayTime();


                if (!TextUtils.isEmpty(card.getVideoUrl())) {
                    videoPlayerView.setSeekOnStart(localCard.getLocalPlayTime());
                }

                if (!TextUtils.isEmpty(card.getAudioUrl())) {
                    audioPlayerView.setSeekOnStart(localCard.getLocalPlayTime());
                }

            } else if (card.getStatus() == Card.studying) {
                if (temp.getCardId() == card.getId()) {
                    inActivityTime = temp.getStudyTime();
                    lastPlayTime = temp.getPlayTime();

                    if (!TextUtils.isEmpty(card.getVideoUrl())) {
                        videoPlayerView.setSeekOnStart(temp.getPlayTime());
                    }

                    if (!TextUtils.isEmpty(card.getAudioUrl())) {
                        audioPlayerView.setSeekOnStart(temp.getPlayTime());
                    }
                }
            }


            // Starts the one-second timer; runnable reposts itself until onDestroy removes it.
            handler.postDelayed(runnable, 1000);


            // Registered here and removed only in onDestroy, unlike the cache receiver, so headset
            // presses keep working while the screen is paused.
            IntentFilter intentFilter = new IntentFilter("com.sellatia.fakao.action.ACTION_MEDIA_BUTTON");
            LocalBroadcastManager.getInstance(context).registerReceiver(mediaReceiver, intentFilter);
        }
    }


    /**
     * isSecond lets runnable unlock without the half-time rule. isOverHalfTime records that the
     * rule was met and is passed to PracticeActivity when objective exercises start.
     */
    private boolean isSecond = false;
    private boolean isOverHalfTime = false;

    /**
     * Once-a-second tick. It counts time, unlocks the study button for courseType 1, updates the
     * timer text, saves periodically and reposts itself.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // && binds tighter than ||, so time counts while the screen is in front, and also in
            // the background while audio is active.
            if (!isOnPause || audioPlayerView != null && isAudioPlaying()) {
                inActivityTime++;
            }

            // For cards with media, the half-time rule applies to courseType 2, subjective courses
            // and first visits. For example, duration 600000 ms is passed at 301 s, since 301 *
            // 1000 > 300000. Repeat visits on other courses, and cards without media, unlock on
            // the first tick.
            if (!TextUtils.isEmpty(card.getVideoUrl()) || !TextUtils.isEmpty(card.getAudioUrl())) {
                if (courseType == 2 || course.getIsSubjective() == 1 || !isSecond) {
                    if (duration > 0 && inActivityTime * 1000 > duration / 2) {
                        isOverHalfTime = true;
                        if (courseType == 1) {
                            isToNext = true;
                            changeButton();
                        }
                    }
                } else {
                    if (courseType == 1) {
                        isToNext = true;
                        changeButton();
                    }
                }
            } else {
                if (courseType == 1) {
                    isToNext = true;
                    changeButton();
                }
            }


            // The timer is shown only on the main path and never for courseType 3; the value is
            // converted to milliseconds for formatting.
            if (inType == 1 && courseType != 3) {
                timeLock.setVisibility(View.VISIBLE);
                timeLock.setText(DateUtil.formatMinutesAndSeconds(inActivityTime * 1000));
            } else {
                timeLock.setVisibility(View.GONE);
            }

            // Saves every 60 counted seconds. While the counter is frozen on a multiple of 60,
            // including 0 when paused without audio, the save repeats on each tick.
            if (inActivityTime % 60 == 0)
                saveCurTime();

            // Reposting keeps the tick alive; onDestroy removes all handler callbacks to stop it.
            if (handler != null)
                handler.postDelayed(runnable, 1000);

            // The long-press forced unlock on the timer is offered only while the card is being
            // studied, and never for special cards.
            timeLock.setEnabled(card.getStatus() == Card.studying ? true : false);

            if (card != null && card.isSpCard()) {
                timeLock.setEnabled(false);
            }
        }
    };

    /**
     * For request 1001, nextStep 3 changes nothing. Any other value resets the timer and marks the
     * card done; then 1 opens the study report and finishes, 2 moves to the next card, and 4
     * closes the screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 1001) {

            int nextStep = data.getIntExtra("nextStep", 0);

            if (nextStep != 3) {
                inActivityTime = 0;
                card.setStatus(Card.doneStudy);

                if (nextStep == 1) {
                    if (cardInfoGet == null) {
                        cardInfoGet = new CardInfoGet();
                    }

                    cardInfoGet.getStudyReport(remindDialog, new CardInfoGet.CallBack() {
                        @Override
                        public void callBack(JSONObject card) {
                            StudyReport studyReport = JSON.toJavaObject(card, StudyReport.class);

                            StudyReportActivity.startInstanceActivity(context, studyReport);
                            finish();
                        }

                        @Override
                        public void failed() {

                        }
                    });
                } else if (nextStep == 2) {
                    getNextCardInfo(true);
                } else if (nextStep == 4) {
                    finish();
                }
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back first closes the note panel. Otherwise it returns the video to portrait, and if the
     * player was in full-window mode, backFromWindowFull consumes the press so the screen stays
     * open.
     */
    @Override
    public void onBackPressed() {
        if (noteLayout.getVisibility() == View.VISIBLE) {
            noteLayout.setVisibility(View.GONE);
        } else {
            if (orientationUtils != null) {
                orientationUtils.backToProtVideo();
            }

            if (GSYVideoManager.backFromWindowFull(this)) {
                return;
            }
            super.onBackPressed();
        }
    }

    /**
     * 生命周期记得设置对应的面
     */
    @Override
    protected void onPause() {
        // Only video is paused here; audio keeps playing, and runnable keeps counting it. The
        // cache receiver registered in onResume is removed and progress is saved.
        isOnPause = true;
        if (isVideoPlay) {
            getVideoPlay().onVideoPause();
        } else if (isAudioPlay && (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context))) {
            startService(new Intent(context, FloatingWindowService.class));
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);

        saveCurTime();

        super.onPause();
    }

    /**
     * 生命周期记得设置对应的面
     */
    @Override
    protected void onResume() {
        // Registers the cache-change receiver paired with onPause. Downloaded files are rechecked
        // only when neither player is active, because a recheck may rebuild the players through
        // setPlayOption.
        isOnPause = false;

        if (isVideoPlay) {
            getVideoPlay().onVideoResume(false);
        } else if (isAudioPlay) {
            stopService(new Intent(context, FloatingWindowService.class));
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onResume();

        IntentFilter intentFilter = new IntentFilter("com.sellatia.fakao.action.ACTION_CACHE_CHANGE");

        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);

        if (!isAudioPlaying() && !isVideoPlaying()) {
            checkoutCache();
        }
    }

    /**
     * 生命周期记得设置对应的面
     */
    @Override
    protected void onDestroy() {
        stopService(new Intent(context, FloatingWindowService.class));
        // A player's streaming cache is dropped only if that player was started and no local file
        // backs it.
        if (videoPlayerView != null && isVideoPlayed && TextUtils.isEmpty(card.getLocalVideoUrl())) {
            videoPlayerView.clearCurrentCache();
        }

        if (audioPlayerView != null && isAudioPlayed && TextUtils.isEmpty(card.getLocalAudioUrl())) {
            audioPlayerView.clearCurrentCache();
        }

        // Stops the timer, pending retries and any delayed cache checks before the state they
        // touch is torn down.
        if (handler != null) {
            handler.removeCallbacks(runnable);
            handler.removeCallbacks(reTryPlay);
            handler.removeCallbacksAndMessages(null);
        }

        // Saves before the players are released, while the positions are still current. The draft
        // is kept only if the text changed after loading.
        saveCurTime();

        //保存暂存笔记
        if (editContentNote != null && hasEditedNote) {
            SharedPreferencesUtil.setTempNote(this, editContentNote.getText().toString());
        }

        // Cancels every outstanding request so no callback touches the closing screen.
        if (cardInfoGet != null) {
            cardInfoGet.cancel();
        }

        if (autoCreateNet != null) {
            autoCreateNet.cancel();
        }

        if (unlockCard != null) {
            unlockCard.cancel();
        }

        if (downloadPdf != null) {
            downloadPdf.cancel();
        }

        if (getSubjectiveCall != null) {
            getSubjectiveCall.cancel();
        }

        if (getSts != null) {
            getSts.cancel();
        }

        if (getVideoPlay() != null) {
            getVideoPlay().release();
        }

        if (getAudioPlay() != null) {
            getAudioPlay().release();
        }

        // A studied or unstarted card without any paper reports its time once more; the
        // no-argument updatePlanCard ignores the reply.
        if (card != null && (card.getStatus() == Card.doneStudy || card.getStatus() == Card.unStudy) && card.getPaperId() <= 0 && card.getSubjectivePaperId() <= 0) {
            updatePlanCard();
        }

        if (orientationUtils != null) {
            orientationUtils.releaseListener();
        }

        DownloadUtil.removeCallBack(callBack);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mediaReceiver);
        mAudioManager.unregisterMediaButtonEventReceiver(mComponentName);

        super.onDestroy();
    }

    /**
     * Speed is reapplied on every configuration change, and the change reaches the player only
     * when video is active.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        videoPlayerView.setSpeed();

        if (isVideoPlay) {
            videoPlayerView.onConfigurationChanged(this, newConfig, orientationUtils);
            MyLog.d("playerDebug", "activity切换横竖屏");
        }
    }

    private void resolveNormalVideoUI() {

    }

    /**
     * Returns the full-window copy when one exists, because in full-window mode a different player
     * instance does the playing.
     */
    private GSYVideoPlayer getAudioPlay() {
        return (audioPlayerView != null && audioPlayerView.getFullWindowPlayer() != null) ?
                audioPlayerView.getFullWindowPlayer() : audioPlayerView;
    }

    private GSYVideoPlayer getVideoPlay() {
        return (videoPlayerView != null && videoPlayerView.getFullWindowPlayer() != null) ?
                videoPlayerView.getFullWindowPlayer() : videoPlayerView;
    }

    /**
     * Every state other than normal, auto-complete, pause and -1 counts as active, so preparing
     * and buffering count too. The log line prints only the narrower playing test.
     */
    boolean isAudioPlaying(){
        MyLog.d("playerDebug", "isAudioPlaying=" + (audioPlayerView.getCurrentState() == GSYVideoPlayer.CURRENT_STATE_PLAYING));
        return audioPlayerView.getCurrentState() != GSYVideoPlayer.CURRENT_STATE_NORMAL &&
                audioPlayerView.getCurrentState() != GSYVideoPlayer.CURRENT_STATE_AUTO_COMPLETE &&
                audioPlayerView.getCurrentState() != GSYVideoPlayer.CURRENT_STATE_PAUSE &&
                audioPlayerView.getCurrentState() != -1;
    }

    boolean isVideoPlaying(){
        MyLog.d("playerDebug", "isVideoPlaying=" + (getVideoPlay().getCurrentState() == GSYVideoPlayer.CURRENT_STATE_PLAYING));

        return getVideoPlay().getCurrentState() != GSYVideoPlayer.CURRENT_STATE_NORMAL &&
                getVideoPlay().getCurrentState() != GSYVideoPlayer.CURRENT_STATE_AUTO_COMPLETE &&
                getVideoPlay().getCurrentState() != GSYVideoPlayer.CURRENT_STATE_PAUSE &&
                getVideoPlay().getCurrentState() != -1;
    }

    public void setPlayOption() {
        boolean isAudioPlaying = isAudioPlaying();
        boolean isVideoPlaying = isVideoPlaying();

        MyLog.d("audioUrl", "audioUrl:" + card.getAudioUrl());
        MyLog.d("videoUrl", "videoUrl:" + card.getVideoUrl());


        String videoUrl = card.getVideoUrl();
        String audioUrl = card.getAudioUrl();

        if (!TextUtils.isEmpty(card.getLocalVideoUrl())) {
            videoUrl = "file://" + card.getLocalVideoUrl();
        }

        if (!TextUtils.isEmpty(card.getLocalAudioUrl())) {
            audioUrl = "file://" + card.getLocalAudioUrl();
        }


        if (TextUtils.isEmpty(card.getVideoUrl()) && TextUtils.isEmpty(card.getAudioUrl())) {
            download.setVisibility(View.GONE);
        }

        resolveNormalVideoUI();

        // Runs only while no length is known; audio is preferred over video as the source.
        if (duration <= 0) {

            if (!TextUtils.isEmpty(audioUrl)) {
                getRingDuring(audioUrl);

            } else if (!TextUtils.isEmpty(videoUrl)) {
                getRingDuring(videoUrl);
            }
        }


        // Both players and getRingDuring send the same Referer header with their media requests.
        Map<String, String> head = new HashMap<>();
        //防盗链
        if (!TextUtils.isEmpty(videoUrl)) {
            head.put("Referer", "www.media-referer.example");

            // On the study and subjective paths the audio view gets a toggle to video; the
            // opposite toggle is set in the audio block below.
            if (inType == STUDY_TYPE || inType == SUB_TYPE) {
                audioPlayerView.toggle.setVisibility(View.VISIBLE);
                audioPlayerView.toggle.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAudioViewOrVideoView(showVideo);
                    }
                });
            }


            // The course cover loads first. Then the card's own image, or if it has none a frame
            // Glide takes at 1,000,000 microseconds (one second) into the video, is loaded into
            // the same ImageView.
            ImageView imageView = new ImageView(this);

            Glide.with(context).load(course.getCover()).into(imageView);

            if (TextUtils.isEmpty(card.getVideoImg())) {
                Glide.with(getApplicationContext())
                        .load(videoUrl)
                        .apply(new RequestOptions().frame(1000000).centerCrop())
                        .into(imageView);
            } else {
                Glide.with(context).load(card.getVideoImg()).into(imageView);
            }

            videoPlayerView.setThumbImageView(imageView);

            // Rotation stays off until onPrepared, so full screen cannot start before the video
            // has started.
            if (orientationUtils != null) {
                orientationUtils.releaseListener();
            }
            orientationUtils = new OrientationUtils(this, videoPlayerView);
            //设置旋转
            orientationUtils.setEnable(false);

            // The options go to the GSYVideoManager singleton, so they apply to whichever player
            // it prepares next.
            VideoOptionModel videoOptionModel = new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 5);
            VideoOptionModel videoOptionModel1 = new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", 1);
            VideoOptionModel videoOptionModel2 = new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1);
            List<VideoOptionModel> list = new ArrayList<>();
            list.add(videoOptionModel);
            list.add(videoOptionModel1);
            list.add(videoOptionModel2);
            GSYVideoManager.instance().setOptionModelList(list);

            GSYVideoOptionBuilder gsyVideoOption = new GSYVideoOptionBuilder();
            gsyVideoOption.setThumbImageView(imageView)
                    .setIsTouchWiget(false)
                    .setRotateViewAuto(false)
                    .setLockLand(false)
                    .setShowFullAnimation(false)
                    .setNeedLockFull(true)
                    .setSeekRatio(playSpeed)
                    .setUrl(videoUrl)
                    .setMapHeadData(head)
                    .setCacheWithPlay(true)
                    .setVideoAllCallBack(new GSYSampleCallBack() {
                        // On prepare the video takes over: rotation is enabled, it seeks to
                        // lastPlayTime, playSpeed is applied, and the audio player is released if
                        // it was active, so the two never play together.
                        @Override
                        public void onPrepared(String url, Object... objects) {
                            super.onPrepared(url, objects);
                            //开始播放了才能旋转和全屏
                            orientationUtils.setEnable(true);
                            isVideoPlay = true;

                            videoPlayerView.setSeekOnStart(lastPlayTime);
                            videoPlayerView.setSpeed(playSpeed);
                            if (isAudioPlay) {
                                audioPlayerView.release();
                                isAudioPlay = false;
                            }

                            isPlayError = false;

                            MyLog.d("playerDebug", "video prepare");
                        }

                        @Override
                        public void onClickStop(String url, Object... objects) {
                            super.onClickStop(url, objects);
                        }

                        // Rewinds and clears lastPlayTime, so the next start and any saved
                        // position begin from 0.
                        @Override
                        public void onAutoComplete(String url, Object... objects) {
                            super.onAutoComplete(url, objects);
                            videoPlayerView.seekTo(0);
                            lastPlayTime = 0;
                            MyLog.d("playerDebug", "onAutoComplete");
                        }

                        // isVideoPlayed is what lets onDestroy clear this player's streaming
                        // cache.
                        @Override
                        public void onClickStartIcon(String url, Object... objects) {
                            super.onClickStartIcon(url, objects);
                            isVideoPlayed = true;
                            isVideoPlay = true;

                            if (isAudioPlay) {
                                isAudioPlay = false;
                            }
                        }

                        // Flags the error and schedules reTryPlay in 5 s; removing first keeps
                        // only one retry pending.
                        @Override
                        public void onPlayError(String url, Object... objects) {
                            super.onPlayError(url, objects);
                            isPlayError = true;
                            MyApplication.getMyApplication().toast("网络异常，请检查网络", Toast.LENGTH_SHORT);

                            handler.removeCallbacks(reTryPlay);
                            handler.postDelayed(reTryPlay, 5000);
                        }

                        @Override
                        public void onEnterFullscreen(String url, Object... objects) {
                            super.onEnterFullscreen(url, objects);
                        }

                        @Override
                        public void onClickStartError(String url, Object... objects) {
                            super.onClickStartError(url, objects);
                        }

                        // Leaving full screen always returns to portrait.
                        @Override
                        public void onQuitFullscreen(String url, Object... objects) {
                            super.onQuitFullscreen(url, objects);
                            if (orientationUtils != null) {
                                orientationUtils.backToProtVideo();
                            }
                        }
                    }).setGSYVideoProgressListener(new GSYVideoProgressListener() {
                // duration takes the player's length when it is unset or larger; for example, a
                // seeded 3,600,000 ms becomes 1,800,000 ms when the player reports that. Any
                // position above 0 clears the error flag, which ends reTryPlay's retries.
                @Override
                public void onProgress(int progress, int secProgress, int currentPosition, int duration) {
                    if (CardStudyActivity.this.duration <= 0 || CardStudyActivity.this.duration > duration) {
                        CardStudyActivity.this.duration = duration;
                    }

                    if (currentPosition > 0)
                        isPlayError = false;

                    if (!isPlayError)
                        videoTime = currentPosition;

                    // lastPlayTime follows only real playback, so a paused or buffering player
                    // does not move the resume point.
                    if (getVideoPlay().getCurrentState() == GSYVideoPlayer.CURRENT_STATE_PLAYING) {
                        lastPlayTime = currentPosition;
                    }
                }
            }).build(videoPlayerView);

            if (isVideoPlaying) {
                getVideoPlay().getStartButton().callOnClick();
            }
        } else {
            // With no video, the audio view's toggle is invisible but still takes its space.
            audioPlayerView.toggle.setVisibility(View.INVISIBLE);
        }


        if (!TextUtils.isEmpty(audioUrl)) {

            Map<String, String> head1 = new HashMap<>();
            head1.put("Referer", "www.media-referer.example");


            if (inType == STUDY_TYPE || inType == SUB_TYPE) {
                toggle.setVisibility(View.VISIBLE);
                toggle.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAudioViewOrVideoView(showAudio);
                    }
                });
            }


            VideoOptionModel videoOptionModel = new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 5);
            VideoOptionModel videoOptionModel1 = new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", 1);
            VideoOptionModel videoOptionModel2 = new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1);
            List<VideoOptionModel> list = new ArrayList<>();
            list.add(videoOptionModel);
            list.add(videoOptionModel1);
            list.add(videoOptionModel2);
            GSYVideoManager.instance().setOptionModelList(list);

            GSYVideoOptionBuilder gsyVideoOption = new GSYVideoOptionBuilder();
            gsyVideoOption.setIsTouchWiget(false)
                    .setRotateViewAuto(false)
                    .setLockLand(false)
                    .setShowFullAnimation(false)
                    .setNeedLockFull(true)
                    .setSeekRatio(playSpeed)
                    .setUrl(audioUrl)
                    .setMapHeadData(head1)
                    .setCacheWithPlay(true)
                    .setVideoAllCallBack(new GSYSampleCallBack() {
                        // Mirror of the video prepare: audio takes over, seeks to lastPlayTime,
                        // applies the speed, and releases the video with rotation off.
                        @Override
                        public void onPrepared(String url, Object... objects) {
                            super.onPrepared(url, objects);

                            isAudioPlay = true;

                            audioPlayerView.setSeekOnStart(lastPlayTime);
                            audioPlayerView.setSpeed(playSpeed);

                            MyLog.d("playerDebug", "last time=" + lastPlayTime);


                            if (isVideoPlay) {
                                videoPlayerView.release();
                                orientationUtils.setEnable(false);
                                isVideoPlay = false;
                            }

                            isPlayError = false;
                        }

                        @Override
                        public void onClickStartIcon(String url, Object... objects) {
                            super.onClickStartIcon(url, objects);
                            // isAudioPlayed is what lets onDestroy clear this player's streaming
                            // cache.
                            isAudioPlayed = true;
                            isAudioPlay = true;

                            if (isVideoPlay) {
                                videoPlayerView.release();
                                orientationUtils.setEnable(false);
                                isVideoPlay = false;
                            }
                        }

                        @Override
                        public void onClickStop(String url, Object... objects) {
                            super.onClickStop(url, objects);
                        }

                        @Override
                        public void onAutoComplete(String url, Object... objects) {
                            super.onAutoComplete(url, objects);
                            // Rewinds and clears lastPlayTime, as in the video player.
                            audioPlayerView.seekTo(0);
                            lastPlayTime = 0;
                            MyLog.d("playerDebug", "onAutoComplete");
                        }

                        @Override
                        public void onPlayError(String url, Object... objects) {
                            super.onPlayError(url, objects);

                            // Same 5-second retry scheme as the video player, sharing the single
                            // reTryPlay runnable.
                            isPlayError = true;
                            MyApplication.getMyApplication().toast("网络异常，请检查网络", Toast.LENGTH_SHORT);

                            handler.removeCallbacks(reTryPlay);
                            handler.postDelayed(reTryPlay, 5000);
                        }

                        @Override
                        public void onEnterFullscreen(String url, Object... objects) {
                            super.onEnterFullscreen(url, objects);
                        }

                        @Override
                        public void onClickStartError(String url, Object... objects) {
                            super.onClickStartError(url, objects);
                        }

                        @Override
                        public void onQuitFullscreen(String url, Object... objects) {
                            super.onQuitFullscreen(url, objects);
                        }
                    }).setGSYVideoProgressListener(new GSYVideoProgressListener() {
                @Override
                public void onProgress(int progress, int secProgress, int currentPosition, int duration) {
                    // Same duration and position rules as the video listener, but the position
                    // goes to audioTime.
                    if (CardStudyActivity.this.duration <= 0 || CardStudyActivity.this.duration > duration) {
                        CardStudyActivity.this.duration = duration;
                    }

                    if (currentPosition > 0)
                        isPlayError = false;

                    if (!isPlayError)
                        CardStudyActivity.this.audioTime = currentPosition;

                    if (getAudioPlay().getCurrentState() == GSYVideoPlayer.CURRENT_STATE_PLAYING) {
                        lastPlayTime = currentPosition;
                    }

                }
            }).build(audioPlayerView);

            //音频
            if (isAudioPlaying) {
                audioPlayerView.getStartButton().callOnClick();
            }
        } else {
            toggle.setVisibility(View.INVISIBLE);
        }


        // Uses the states captured at the top, before build() set the players up again.
        if (isAudioPlaying) {
            audioPlayerView.getStartButton().callOnClick();
        } else if (isVideoPlaying) {
            getVideoPlay().getStartButton().callOnClick();
        }

    }

    public static class JavaScriptInterface {

        private Context context;

        public JavaScriptInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void openImage(String img) {
            MyLog.d(TAG, "响应点击事件!");
            PhotoActivity.startInstanceActivity(context, img);
        }

    }

    /**
     * The text is passed to loadUrl, so it must be a URL. JavaScript is enabled for the image
     * scripts injected after each page load, and long presses are swallowed by returning true.
     */
    public void setRichText(String text) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setJavaScriptEnabled(true);
        // 设置可以支持缩放
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        // 屏蔽长按
        webView.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webView.setWebViewClient(new MyWebViewClient());
        webView.addJavascriptInterface(new JavaScriptInterface(this), "imagelistner");

        webView.loadUrl(text);
    }

    /**
     * Keeps all navigation inside this WebView. After each page finishes it runs imgReset and then
     * addImageClickListner, so images fit the width and open in PhotoActivity when tapped.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            //添加点击图片放大支持
            super.onPageFinished(view, url);
            imgReset();
            addImageClickListner();

        }
    }

    /**
     * Runs a script on the loaded page that caps every image at the page width and keeps its
     * aspect ratio with height auto.
     */
    private void imgReset() {
        webView.loadUrl("javascript:(function(){" +
                "var objs = document.getElementsByTagName('img'); " +
                "for(var i=0;i<objs.length;i++)  " +
                "{" +
                "var img = objs[i];   " +
                "    img.style.maxWidth = '100%'; img.style.height = 'auto';  " +
                "}" +
                "})()");
    }

    // 注入js函数监听
    private void addImageClickListner() {
        // 这段js函数的功能就是，遍历所有的img几点，并添加onclick函数，函数的功能是在图片点击的时候调用本地java接口并传递url过去
        webView.loadUrl("javascript:(function(){" +
                "var objs = document.getElementsByTagName(\"img\"); " +
                "for(var i=0;i<objs.length;i++)  " +
                "{" +
                "    objs[i].onclick=function()  " +
                "    {  " +
                "        window.imagelistner.openImage(this.src);  " +
                "    }  " +
                "}" +
                "})()");
    }

    /**
     * Downloaded record for this card from DBManager, refreshed by checkoutCache. When it is
     * non-null, progress is saved to the database instead of SharedPreferences.
     */
    private Card localCard;
    /**
     * Cache-change receiver, active between onResume and onPause. A broadcast carrying a url
     * reruns checkoutCache after one second; one without a url is ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MyLog.e(TAG, "onReceive:" + intent.getAction());
            String url = intent.getStringExtra("url");

            if (!TextUtils.isEmpty(url)) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkoutCache();
                    }
                }, 1000);
            }
        }
    };

    /**
     * Acts only on headset-hook key-down. A playing video is toggled through its start button.
     * Otherwise, for a card with audio, the audio view is brought up (leaving full-window video
     * first) and its play button is clicked in a post, so the click runs after the view switch.
     */
    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (KeyEvent.KEYCODE_HEADSETHOOK == ((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).
                    getKeyCode() && ((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getAction()
                    == KeyEvent.ACTION_DOWN) {

                if (isVideoPlay && videoPlayerView.getGSYVideoManager() != null && videoPlayerView.getGSYVideoManager().getMediaPlayer() != null
                        && videoPlayerView.getGSYVideoManager().getMediaPlayer().isPlaying()) {

                    MyLog.d("playerDebug", "media button stop video");
                    videoPlayerView.getStartButton().performClick();

                } else if (card != null && (!TextUtils.isEmpty(card.getAudioUrl()) || !TextUtils.isEmpty(card.getLocalAudioUrl()))) {
                    //音频播放
                    if (audioPlayerView.getVisibility() != View.VISIBLE) {
                        //需要退出全屏
                        if (videoPlayerView.getFullWindowPlayer() != null) {
                            onBackPressed();
                        }
                        showAudioViewOrVideoView(showAudio);

                        MyLog.d("playerDebug", "media button click audio");
                    }

                    audioPlayerView.post(new Runnable() {
                        @Override
                        public void run() {
                            audioPlayerView.getPlayButton().performClick();
                        }
                    });
                }
            }
        }
    };

    /**
     * Acts only on the main path with a known total, and only for the URL of the medium currently
     * shown. The long multiply keeps large files from overflowing int: 25,000,000 of 100,000,000
     * bytes gives 25%, whereas 25,000,000 * 100 in int would exceed 2,147,483,647. type 1 shows
     * the percentage; any other type shows the failure text.
     */
    DownloadUtil.CallBack callBack = new DownloadUtil.CallBack() {
        @Override
        public void callBack(String url, int type, int soFarBytes, int totalBytes) {
            if (totalBytes != 0 && inType == STUDY_TYPE) {
                if (!TextUtils.isEmpty(card.getVideoUrl()) && card.getVideoUrl().equals(url)
                        && currentShowType == showVideo) {
                    progressBar.setMax(totalBytes);
                    progressBar.setProgress(soFarBytes);
                    progressLayout.setVisibility(View.VISIBLE);
                    progressLayout2.setVisibility(View.GONE);

                    if (currentShowDownloadType == showAudiDownload || currentShowDownloadType == showBothDownload) {
                        currentShowDownloadType = showBothDownload;
                    } else {
                        currentShowDownloadType = showVideoDownload;
                    }

                    if (type == 1) {
                        downloadPercent.setText(String.format("%s%%", soFarBytes * 100L / totalBytes));
                    } else {
                        downloadPercent.setText("下载失败");
                    }
                } else if (!TextUtils.isEmpty(card.getAudioUrl()) && card.getAudioUrl().equals(url)
                        && currentShowType == showAudio) {
                    progressBar2.setMax(totalBytes);
                    progressBar2.setProgress(soFarBytes);
                    progressLayout2.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);

                    if (currentShowDownloadType == showVideoDownload || currentShowDownloadType == showBothDownload) {
                        currentShowDownloadType = showBothDownload;
                    } else {
                        currentShowDownloadType = showAudiDownload;
                    }

                    if (type == 1) {
                        downloadPercent2.setText(String.format("%s%%", soFarBytes * 100L / totalBytes));
                    } else {
                        downloadPercent2.setText("下载失败");
                    }
                }
            }
        }
    };

    /**
     * A long press on the timer offers a forced unlock for a card being studied on the main path.
     * It returns true either way, so no click follows.
     */
    @Override
    public boolean onLongClick(View v) {
        if (card.getStatus() == Card.studying && inType == 1) {
            DialogUtil.showForceUnLockDialog(context, new BaseHintDialog.onYesOnclickListener() {
                @Override
                public void onYesClick() {
                    unlockCard();
                }
            });
        }
        return true;
    }

    /**
     * The back arrow goes through onBackPressed so the note-panel and full-screen rules apply.
     * Full screen works only when isVideoPlay is set, which happens only in callbacks of a video
     * player built together with orientationUtils.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right:
                onBackPressed();
                break;

            case R.id.fullscreen:
                if (isVideoPlay)
                    orientationUtils.resolveByClick();
                break;

            case R.id.cover2:
                if (!startStudy2.isEnabled()) {
                    MyApplication.getMyApplication().toast("请先听课", Toast.LENGTH_SHORT);
                } else {
                    startStudy2.callOnClick();
                }
                break;

            case R.id.cover1:
                if (!startStudy.isEnabled()) {
                    MyApplication.getMyApplication().toast("请先听课", Toast.LENGTH_SHORT);
                } else {
                    startStudy.callOnClick();

                    MyLog.d("playerDebug", "点击study");
                }
                MyLog.d("playerDebug", "点击cover1");
                break;

            // Downloads the medium of the current view (0 for audio, 1 for video, as passed to
            // DownloadUtil) and records it in currentShowDownloadType; nothing happens while the
            // view is none.
            case R.id.download: {
                PermisionUtils.verifyStoragePermissions(this);

                if (currentShowType == showAudio) {
                    DownloadUtil.download(course, card, 0);

                    if (currentShowDownloadType == showVideoDownload || currentShowDownloadType == showBothDownload) {
                        currentShowDownloadType = showBothDownload;
                    } else {
                        currentShowDownloadType = showAudiDownload;
                    }
                } else if (currentShowType == showVideo) {
                    DownloadUtil.download(course, card, 1);

                    if (currentShowDownloadType == showAudiDownload || currentShowDownloadType == showBothDownload) {
                        currentShowDownloadType = showBothDownload;
                    } else {
                        currentShowDownloadType = showVideoDownload;
                    }
                }
            }
            break;

        }
    }


    /**
     * Shows the listen-first toast when a disabled study button is pressed, and returns false so
     * the event still reaches normal click handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if ((v.getId() == R.id.start_study1 ||
                v.getId() == R.id.start_study2) && event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!startStudy.isEnabled()) {
                MyApplication.getMyApplication().toast("请先听课", Toast.LENGTH_SHORT);
            }
        }


        return false;
    }


    /**
     * Set by play-error callbacks and cleared by a prepare or by any position above 0; reTryPlay
     * keeps retrying only while it is true.
     */
    private boolean isPlayError;

    /**
     * 播放异常，5秒进行一次重试
     */
    private Runnable reTryPlay = new Runnable() {
        // Clicks the active player's start button every 5 s until isPlayError is cleared or the
        // screen is closing. It reposts itself, so onDestroy must remove it.
        @Override
        public void run() {
            if (isPlayError && !isDestroyed() && !isFinishing()) {
                if (isVideoPlay)
                    getVideoPlay().getStartButton().callOnClick();
                else if (isAudioPlay)
                    audioPlayerView.getPlayButton().callOnClick();

                if (handler != null)
                    handler.postDelayed(this, 5000);
            }
        }
    };


    /**
     * 检测该卡片的缓存
     */
    public void checkoutCache() {
        // A stored path counts only if the file still exists; otherwise the card's local URL is
        // cleared and playback falls back to the stream.
        localCard = DBManager.getInstance().queryByCardId(context, card.getId());

        if (localCard != null) {
            if (!TextUtils.isEmpty(localCard.getLocalVideoUrl()) && new File(localCard.getLocalVideoUrl()).exists()) {
                card.setLocalVideoUrl(localCard.getLocalVideoUrl());

                progressBar.setProgress(progressBar.getMax());
                downloadPercent.setText("已下载");

                currentShowDownloadType = showVideoDownload;
            } else {
                card.setLocalVideoUrl("");
            }


            if (!TextUtils.isEmpty(localCard.getLocalAudioUrl()) && new File(localCard.getLocalAudioUrl()).exists()) {

                card.setLocalAudioUrl(localCard.getLocalAudioUrl());
                progressBar2.setProgress(progressBar2.getMax());

                downloadPercent2.setText("已下载");

                // Both files present gives showBothDownload, and audio alone gives
                // showAudiDownload. The video branch above sets showVideoDownload outright,
                // replacing any earlier value.
                if (currentShowDownloadType == showVideoDownload) {
                    currentShowDownloadType = showBothDownload;
                } else {
                    currentShowDownloadType = showAudiDownload;
                }

            } else {
                card.setLocalAudioUrl("");
            }

            //已经有本地文件了就播放本地的
            if (!TextUtils.isEmpty(card.getLocalVideoUrl()) || !TextUtils.isEmpty(card.getLocalAudioUrl())) {
                // Before the players are rebuilt to use the local file, the video is forced back
                // to portrait if it was turned.
                if (orientationUtils != null) {
                    if (orientationUtils.getScreenType() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        orientationUtils.backToProtVideo();
                    }
                }

                setPlayOption();
            }
        }
        //讲义
        handoutHint.setVisibility(View.GONE);

        // First call only. AUDIO_TYPE and VIDEO_TYPE lock to one player with the toggles hidden.
        // Otherwise audio is preferred, then video, else no player, and the handout page is loaded
        // when richText is set.
        if (currentShowType == showTypeNone) {
            setPlayOption();

            menuBtn.setVisibility(View.GONE);

            //纯音频播放
            if (inType == AUDIO_TYPE) {
                showAudioViewOrVideoView(showAudio);
                menuBtn.setVisibility(View.GONE);
                audioPlayerView.toggle.setVisibility(View.INVISIBLE);
                toggle.setVisibility(View.INVISIBLE);
            } else if (inType == VIDEO_TYPE) {
                showAudioViewOrVideoView(showVideo);
                audioPlayerView.toggle.setVisibility(View.INVISIBLE);
                toggle.setVisibility(View.INVISIBLE);
            } else {
                if (TextUtils.isEmpty(card.getLocalAudioUrl()) && TextUtils.isEmpty(card.getAudioUrl())) {
                    if (TextUtils.isEmpty(card.getLocalVideoUrl()) && TextUtils.isEmpty(card.getVideoUrl())) {
                        showAudioViewOrVideoView(showTypeNone);
                    } else {
                        showAudioViewOrVideoView(showVideo);
                    }
                } else {
                    showAudioViewOrVideoView(showAudio);
                }

                if (!TextUtils.isEmpty(card.getRichText())) {
                    webView.setVisibility(View.VISIBLE);
                    setRichText(card.getRichText());

                    if (!TextUtils.isEmpty(card.getRichText())) {
                        handoutHint.setVisibility(View.VISIBLE);
                    }
                }

                if (inType == STUDY_TYPE) {
                    menuBtn.setVisibility(View.VISIBLE);
                }
            }

        } else if (currentShowType != showTypeNone) {
            // Later calls just reapply the current view, so the download icon and progress rows
            // reflect any new files.
            showAudioViewOrVideoView(currentShowType);

        }
    }

    /**
     * Decides whether the study buttons can be used. Off the main path they are hidden. courseType
     * 5 and 2, the typeFashuo app and subjective courses always enable them and may report
     * completion. Other cases wait for isToNext, then report completion, enable, or show a
     * finished state, and prefetch the next card.
     */
    public void changeButton() {
        if (inType != 1) {
            startStudy.setEnabled(false);
            startStudy2.setEnabled(false);

            startStudy.setVisibility(View.GONE);
            startStudy2.setVisibility(View.GONE);
            return;
        }


        if (courseType == 5 || courseType == 2 || MainActivity.getCurrentAppType() == MainActivity.typeFashuo ||
                course.getIsSubjective() == 1) {
            if (nextCardInfo == null && card.getStatus() == Card.doneStudy) {
                getNextCardInfo(false);
            }

            if (courseType == 5) {
                startStudy.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            }


            if (card.getPaperId() == 0 && card.getSubjectivePaperId() == 0) {
                if ((nextCard != null && nextCard.isSpCard())) {
                    startStudy.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });
                }


                // Checking that the button is still disabled means the report goes out on the
                // switch from disabled, not on every tick that calls this.
                if (!startStudy.isEnabled() && (card.getStatus() == Card.studying || card.getStatus() == Card.unStudy) &&
                        card.getPaperId() == 0 && card.getSubjectivePaperId() == 0) {
                    updatePlanCard(false);
                }
            }

            startStudy.setEnabled(true);
            startStudy2.setEnabled(true);
        } else {

            if (isToNext) {
                if (!startStudy.isEnabled() && (card.getStatus() == Card.studying || card.getStatus() == Card.unStudy) &&
                        card.getPaperId() == 0 && card.getSubjectivePaperId() == 0 && courseType != 3) {
                    updatePlanCard(false);
                } else if (card.getStatus() == Card.unStudy) {
                    startStudy.setEnabled(true);
                    startStudy2.setEnabled(true);
                } else {
                    // Unless a report is being offered (showReport), a card with no paper and no
                    // usable next card reads as finished; it can be clicked only once the card is
                    // done.
                    if (card.getPaperId() == 0 && card.getSubjectivePaperId() == 0
                            && (nextCard == null || nextCard.isSpCard()) && !showReport) {
                        startStudy.setText("学习完成");

                        if (card.getStatus() == Card.doneStudy) {
                            startStudy.setEnabled(true);
                            startStudy.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    finish();
                                }
                            });
                        } else {
                            startStudy.setEnabled(false);
                        }

                    } else {
                        startStudy.setEnabled(true);
                        startStudy2.setEnabled(true);
                    }
                    if (nextCardInfo == null)
                        getNextCardInfo(false);
                }
            } else {
                startStudy.setEnabled(false);
                startStudy2.setEnabled(false);
            }
        }
    }

    /**
     * 获得下一个卡片的详细数据
     */
    public void getNextCardInfo(boolean isToNewActivity) {
        // Navigation (true) reuses a cached record, or fetches with remindDialog shown even if a
        // prefetch is in flight. A prefetch (false) is skipped while another fetch runs. With no
        // next card the cached record is cleared.
        if (nextCard == null) {
            nextCardInfo = null;
            return;
        }

        if (nextCardInfo != null && isToNewActivity) {
            startInstanceActivity(context, course, nextCardInfo, 1, chapters, courseType);
            finish();
            return;
        }

        if (cardInfoGet == null) {
            cardInfoGet = new CardInfoGet();
        }

        RemindDialog remindDialog = null;

        if (isToNewActivity) {
            remindDialog = this.remindDialog;
        } else {
            if (isGettingNextCard)
                return;
        }
        isGettingNextCard = true;

        cardInfoGet.getNextCardInfo(card, nextCard, remindDialog, new CardInfoGet.CallBack() {
            @Override
            public void callBack(JSONObject object) {
                isGettingNextCard = false;

                nextCardInfo = JSON.toJavaObject(object, Card.class);
                // The chapter entry's specialType is copied onto the fetched record.
                nextCardInfo.setSpecialType(nextCard.getSpecialType());

                if (isToNewActivity) {
                    if (nextCardInfo != null) {
                        startInstanceActivity(context, course, nextCardInfo, 1, chapters, courseType);
                        finish();
                    } else {
                        MyApplication.getMyApplication().toast("获取课程失败,请重试", Toast.LENGTH_SHORT);
                    }
                }
            }

            @Override
            public void failed() {
                isGettingNextCard = false;
            }
        });
    }

    /**
     * type 2 goes on to getSubjectiveExam with the new examId. type 1 packs the card, chapters,
     * next-card data and study seconds into a PracticeCardCache, opens PracticeActivity and closes
     * this screen. A single AutoCreateNet is kept and only its callback is swapped.
     */
    public void saveExam(int paperId, int type) {
        AutoCreateNet.CallBack callBack = new AutoCreateNet.CallBack() {
            @Override
            public void callBack(JSONObject object) {
                if (type == 2) {
                    getSubjectiveExam(object.getIntValue("examId"));
                } else {
                    List<Topic> topicList = JSON.parseArray(object.getString("topicListData"), Topic.class);

                    PracticeCardCache temp = new PracticeCardCache();
                    temp.setExamId(object.getInteger("examId"));
                    temp.setCard(card);
                    temp.setCourse(course);
                    temp.setChapters(chapters);
                    temp.setNextCard(nextCardInfo);
                    temp.setNextSimpleCard(nextCard);
                    temp.setInActivityTime(inActivityTime);

                    PracticeActivity.startInstanceActivity(context, temp, topicList, courseType, isOverHalfTime);
                    finish();
                }
            }
        };

        if (autoCreateNet == null) {
            autoCreateNet = new AutoCreateNet(callBack);
        } else {
            autoCreateNet.setCallBack(callBack);
        }
        autoCreateNet.saveExam(context, paperId, null, type);
    }


    /**
     * Default variant that never closes the screen after a plain completion report.
     */
    public void updatePlanCard(boolean isShowReport) {
        updatePlanCard(isShowReport, false);
    }
    /**
     * isGettingNextCard blocks duplicate prefetches. isUpdatePlanCard blocks a second completion
     * report while one is in flight, but a report request (isShowReport true) always goes through.
     */
    private boolean isGettingNextCard = false;
    private boolean isUpdatePlanCard = false;

    /**
     * Reports the card as studied. With isShowReport it opens StudyReportActivity and finishes.
     * Otherwise it checks whether this card ends the day's plan, switches the button to a report
     * or finished state, marks the card done, resets the timer and broadcasts
     * ACTION_STUDY_CARD_COMPLETE.
     */
    public void updatePlanCard(boolean isShowReport, boolean finishActivity) {
        if (isUpdatePlanCard && !isShowReport)
            return;

        isUpdatePlanCard = true;
        if (cardInfoGet == null) {
            cardInfoGet = new CardInfoGet();
        }

        RemindDialog remindDialog = null;
        if (isShowReport) {
            remindDialog = this.remindDialog;
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("cardId", card.getId());
        jsonObject.put("courseId", course.getId());
        jsonObject.put("isLock", 2);
        if (courseType == 5)
            jsonObject.put("isRecommend", 1);
        // Whole minutes, at least 1: 45 s sends 1, and 150 s sends 150 / 60 = 2.
        if (inActivityTime / 60 < 1) {
            jsonObject.put("useTime", 1);
        } else {
            jsonObject.put("useTime", inActivityTime / 60);
        }

        jsonObject.put("correctRate", 0.8);

        MyLog.e("errorTest", jsonObject.toJSONString());

        cardInfoGet.updatePlanCard(jsonObject, isShowReport, remindDialog, new CardInfoGet.CallBack() {
            @Override
            public void callBack(JSONObject object) {
                isUpdatePlanCard = false;
                if (isShowReport) {
                    StudyReport studyReport = JSON.toJavaObject(object, StudyReport.class);

                    StudyReportActivity.startInstanceActivity(context, studyReport);
                    finish();
                } else {
                    //判断计划中是否是最后提升的卡片,这里需要判断这章是不是最后一节了，最后一节才显示学习报告。
                    ProjectInfo projectInfo = SharedPreferencesUtil.getTheDayPlan(context);
                    // Looks at the last PlanCard in the list under key 0. && binds tighter than
                    // ||, so the branch runs when nextCard is special, or when this card is that
                    // last card and still being studied. The report button then replaces the
                    // normal one, except for courseType 3.
                    if (projectInfo != null && projectInfo.getCardListMap().get(0) != null &&
                            projectInfo.getCardListMap().get(0).size() > 0) {

                        PlanCard planCard = projectInfo.getCardListMap().get(0).get(projectInfo.getCardListMap().
                                        get(0).size() - 1);

                        if (nextCard != null && nextCard.isSpCard() ||
                                (card.getId() == planCard.getCardId() && planCard.getStatus() == Card.studying)) {
                            inActivityTime = 0;

                            //当章最后一节题学习完成发广播，计划列表中更新卡片状态和章节状态
                            LocalBroadcastManager.getInstance(context).sendBroadcast(
                                    new Intent("com.sellatia.fakao.action.ACTION_STUDY_CARD_COMPLETE").
                                            putExtra("id", card.getId()));
                            card.setStatus(Card.doneStudy);

                            if (courseType != 3) {
                                showReport = true;
                                showStudyButton();
                                return;
                            }
                        }
                    }


                    if (card.getPaperId() == 0 && card.getSubjectivePaperId() == 0
                            && (nextCard == null || nextCard.isSpCard())) {
                        startStudy.setText("学习完成");

                        startStudy.setEnabled(true);
                        startStudy.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                finish();
                            }
                        });
                    }

                    // A prefetch is started here if needed, so a later next-card click can skip
                    // the wait.
                    if (nextCardInfo == null)
                        getNextCardInfo(false);
                    startStudy.setEnabled(true);
                    startStudy2.setEnabled(true);

                    card.setStatus(Card.doneStudy);


                    inActivityTime = 0;

                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                            new Intent("com.sellatia.fakao.action.ACTION_STUDY_CARD_COMPLETE").
                                    putExtra("id", card.getId()));

                    isUpdatePlanCard = false;

                    // Only the courseType 3 button passes true, closing the screen after a
                    // successful report.
                    if (finishActivity) {
                        finish();
                    }
                }
            }

            @Override
            public void failed() {
                // Clearing the guard lets a later call report again after a failure.
                isUpdatePlanCard = false;
            }
        });
    }

    /**
     * Fire-and-forget variant used by onDestroy: same payload, no dialog, empty callbacks, and it
     * ignores the isUpdatePlanCard guard.
     */
    public void updatePlanCard() {
        if (cardInfoGet == null) {
            cardInfoGet = new CardInfoGet();
        }

        RemindDialog remindDialog = null;

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("cardId", card.getId());
        jsonObject.put("courseId", course.getId());
        jsonObject.put("isLock", 2);
        if (courseType == 5)
            jsonObject.put("isRecommend", 1);
        if (inActivityTime / 60 < 1) {
            jsonObject.put("useTime", 1);
        } else {
            jsonObject.put("useTime", inActivityTime / 60);
        }

        jsonObject.put("correctRate", 0.8);
        cardInfoGet.updatePlanCard(jsonObject, false, remindDialog, new CardInfoGet.CallBack() {
            @Override
            public void callBack(JSONObject object) {
            }

            @Override
            public void failed() {
            }
        });
    }

    /**
     * Turns the button into the report entry. A click reports again with isShowReport true, which
     * passes the in-flight guard and opens StudyReportActivity.
     */
    public void showStudyButton() {
        startStudy.setText("学习报告");
        startStudy.setEnabled(true);
        startStudy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePlanCard(true);
            }
        });
    }


    /**
     * 传入String类型的音频文件地址就可以得到音频时长
     */
    public void getRingDuring(final String mUri) {
        // Seeds duration from getStudyTime() treated as hours, for example 1 gives 3,600,000 ms. A
        // background thread then prepares a MediaPlayer with the Referer header and replaces the
        // seed with the real length. prepare() blocks, hence the thread. On any exception the seed
        // remains. The shared field is written from that thread.
        duration = card.getStudyTime() * 60 * 60 * 1000;
        new Thread(new Runnable() {
            @Override
            public void run() {
                long begin = SystemClock.elapsedRealtime();
                MediaPlayer player = new MediaPlayer();
                try {
                    Uri uri = Uri.parse(mUri);

                    Map<String, String> head = new HashMap<>();
                    //防盗链
                    head.put("Referer", "www.media-referer.example");
                    player.setDataSource(CardStudyActivity.this, uri, head);
                    player.prepare();
                    duration = player.getDuration();

                    Thread.sleep(1000);

                    player.stop();
                    player.reset();
                    player.release();
                } catch (Exception e) {
                    e.printStackTrace();
                    player.release();
                }
                MyLog.d(TAG, "end Time: " + (SystemClock.elapsedRealtime() - begin));
                MyLog.d(TAG, "duration " + duration);
            }
        }).start();
    }

    /**
     * Once true, changeButton no longer overwrites the report button with the finished text.
     */
    private boolean showReport = false;
    private Call<BaseResponse> unlockCard;

    /**
     * Forced unlock from the timer long press. It sends the card, course, isLock and useTime
     * fields straight to the study API. On code 0 it applies the same outcome as updatePlanCard:
     * report button at the end of the plan, otherwise a finished or next state, card marked done,
     * timer reset and completion broadcast. Other codes go to ResponseDeal.
     */
    public void unlockCard() {
        if (remindDialog != null && !remindDialog.isShowing())
            remindDialog.show();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("cardId", card.getId());
        jsonObject.put("courseId", course.getId());
        jsonObject.put("isLock", 2);
        if (courseType == 5)
            jsonObject.put("isRecommend", 1);
        if (inActivityTime / 60 < 1) {
            jsonObject.put("useTime", 1);
        } else {
            jsonObject.put("useTime", inActivityTime / 60);
        }

        MyLog.e(TAG, "unlockCard:" + jsonObject);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        unlockCard = RestClient.getStudyApiInterface().unlockCard(body);
        unlockCard.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();

                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() == 0) {
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));

                            ProjectInfo projectInfo = SharedPreferencesUtil.getTheDayPlan(context);
                            if (projectInfo != null && projectInfo.getCardListMap().get(0) != null &&
                                    projectInfo.getCardListMap().get(0).size() > 0) {

                                PlanCard planCard = projectInfo.getCardListMap().get(0).get(projectInfo.getCardListMap().
                                        get(0).size() - 1);

                                // Same plan-end test as in updatePlanCard, with && again binding
                                // tighter than ||.
                                if (nextCard != null && nextCard.isSpCard() ||
                                        (card.getId() == planCard.getCardId() && planCard.getStatus() == Card.studying)) {
                                    inActivityTime = 0;

                                    //当章最后一节题学习完成发广播，计划列表中更新卡片状态和章节状态
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                                            new Intent("com.sellatia.fakao.action.ACTION_STUDY_CARD_COMPLETE").
                                                    putExtra("id", card.getId()));
                                    card.setStatus(Card.doneStudy);

                                    if (courseType != 3) {
                                        showReport = true;
                                        showStudyButton();
                                        return;
                                    }
                                }
                            }


                            if (card.getPaperId() == 0 && card.getSubjectivePaperId() == 0
                                    && (nextCard == null || nextCard.isSpCard())) {
                                startStudy.setText("学习完成");
                                startStudy.setEnabled(true);
                                startStudy.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        finish();
                                    }
                                });
                            }

                            startStudy.setEnabled(true);
                            startStudy2.setEnabled(true);

                            if (nextCardInfo == null)
                                getNextCardInfo(false);

                            card.setStatus(Card.doneStudy);

                            inActivityTime = 0;

                            LocalBroadcastManager.getInstance(context).sendBroadcast(
                                    new Intent("com.sellatia.fakao.action.ACTION_STUDY_CARD_COMPLETE").
                                            putExtra("id", card.getId()));
                        } else {
                            ResponseDeal.dealResponse(result);
                        }
                    } else {
                        MyLog.d(TAG, "unlockCard result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("unlockCard", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (call.isCanceled()) {
                    return;
                }
                MyLog.e(TAG, "onFailure");
                t.printStackTrace();
                remindDialog.dismiss();

                MyApplication.getMyApplication().toastNetFailure();
            }
        });
    }


    /**
     * Set only when the user starts a player; onDestroy clears a stream cache only for a player
     * that was started.
     */
    private boolean isAudioPlayed = false;
    private boolean isVideoPlayed = false;

    /**
     * Saves study seconds and the active player's position. A downloaded card goes to the database
     * with the course id. Otherwise only a card being studied is saved to SharedPreferences,
     * tagged 1 for video or 2 for audio, or without a position when neither is active. Done or
     * unstarted cards without a local record are not saved.
     */
    public void saveCurTime() {
        if (localCard != null) {
            localCard.setLocalStudyTime(inActivityTime);

            if (isVideoPlay) {
                localCard.setLocalPlayTime(videoTime);
            } else if (isAudioPlay) {
                localCard.setLocalPlayTime(audioTime);
            }


            DBManager.getInstance().saveCardTime(context, localCard, course.getId());
        } else if (card != null && card.getStatus() == Card.studying) {
            if (isVideoPlay) {
                SharedPreferencesUtil.saveLastStudyTime(context, card.getId(), inActivityTime,
                        videoTime, 1);
            } else if (isAudioPlay) {
                SharedPreferencesUtil.saveLastStudyTime(context, card.getId(), inActivityTime,
                        audioTime, 2);
            } else {
                SharedPreferencesUtil.saveLastStudyTime(context, card.getId(), inActivityTime);
            }
        }
    }


    /**
     * Sends the note text, using updateNote when a note already exists and addNote otherwise. On
     * success the note becomes the card's, the menu icon refreshes and the draft is cleared. A
     * non-zero code keeps the panel open; success or an empty body closes it.
     */
    public void addNote() {
        if (!remindDialog.isShowing())
            remindDialog.show();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("tcid", card.getId());
        jsonObject.put("note", editContentNote.getText().toString());
        jsonObject.put("type", 1);
        jsonObject.put("status", 1);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());

        if (isHasNote) {
            addNote = RestClient.getStudyApiInterface().updateNote(body);
        } else {
            addNote = RestClient.getStudyApiInterface().addNote(body);
        }

        addNote.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() == 0) {
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));

                            card.setNote(editContentNote.getText().toString());
                            isHasNote = !TextUtils.isEmpty(card.getNote());
                            editContentNote.setText(card.getNote());

                            refreshMenuBtn();


                            // Must come after the setText above: that call fires the TextWatcher,
                            // which sets the flag back to true, and a true flag would make
                            // onDestroy save the submitted text as a draft again.
                            hasEditedNote = false;
                            //清空暂存笔记
                            SharedPreferencesUtil.setTempNote(CardStudyActivity.this, "");
                            MyApplication.getMyApplication().toast("提交成功", Toast.LENGTH_SHORT);
                        } else {
                            ResponseDeal.dealResponse(result);
                            return;
                        }
                    } else {
                        MyLog.d(TAG, "addNote result == null");
                    }

                    if (!isFinishing() && noteLayout.getVisibility() == View.VISIBLE) {
                        noteLayout.setVisibility(View.GONE);
                    }
                } else {
                    ResponseDeal.dealHttpResponse("addNote", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                MyLog.e(TAG, "onFailure");
                t.printStackTrace();
                remindDialog.dismiss();

                MyApplication.getMyApplication().toastNetFailure();
            }
        });
    }


    /**
     * True after any change to the note text since loading or since the last successful submit;
     * onDestroy saves a draft only when it is set.
     */
    private boolean hasEditedNote;
    private Call<BaseResponse> addNote;
    private Call<BaseResponse> downloadPdf;
    private Call<BaseResponse> getSubjectiveCall;
    private Call<BaseResponse> getSts;

    /**
     * Asks the server for a PDF of the card, cancelling any earlier request, and shows the
     * returned link in ToPDFHintDialog. onFailure skips cancelled calls, so a cancel neither
     * dismisses the dialog nor toasts a network error.
     */
    public void downloadPdf(int type) {
        if (!remindDialog.isShowing())
            remindDialog.show();

        if (downloadPdf != null) {
            downloadPdf.cancel();
        }

        downloadPdf = RestClient.getStudyApiInterface().cardToPdf(card.getName(), card.getId(), type);
        downloadPdf.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();

                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() == 0) {
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));

                            String url = result.getData();

                            ToPDFHintDialog toPDFHintDialog = new ToPDFHintDialog(getContext(), null, url);
                            toPDFHintDialog.show();

                            if (exportDialog != null)
                                exportDialog.dismiss();
                        } else {
                            ResponseDeal.dealResponse(result);
                        }
                    } else {
                        MyLog.d(TAG, "downloadPdf result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("downloadPdf", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    remindDialog.dismiss();
                    MyLog.e(TAG, "downloadPdf onFailure");
                    t.printStackTrace();

                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }


    /**
     * Position -1 or 0 toggles the note panel and rebinds the submit button, which rejects blank
     * text and emoji. Position 1 is export in the three-entry menu, so the refreshMenuBtn
     * condition is repeated; in the two-entry menu it is the exercises entry, which scrolls to the
     * bottom like position 2.
     */
    MenuBtn.OnMenuClick onMenuClick = new MenuBtn.OnMenuClick() {
        @Override
        public void onClick(int position) {
            if (position == -1 || position == 0) {
                if (noteLayout.getVisibility() == View.GONE) {
                    noteLayout.setVisibility(View.VISIBLE);

                    submitNote.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (TextUtils.isEmpty(editContentNote.getText().toString().trim())) {
                                MyApplication.getMyApplication().toast("请输入内容", Toast.LENGTH_SHORT);
                                return;
                            }

                            if (DeviceUtil.containsEmoji(editContentNote.getText().toString().trim())) {
                                MyApplication.getMyApplication().toast("内容不能包含表情字符", Toast.LENGTH_SHORT);
                                return;
                            }

                            DeviceUtil.hideSoftKeyboard(CardStudyActivity.this, editContentNote);

                            addNote();
                        }
                    });
                } else {
                    DeviceUtil.hideSoftKeyboard(CardStudyActivity.this, editContentNote);
                    noteLayout.setVisibility(View.GONE);
                }
            } else if (position == 1) {
                if (card.getSubjectivePaperId() > 0 || (MainActivity.getCurrentAppType() == MainActivity.typeFashuo &&
                        (card.getSubjectivePaperId() > 0 || card.getPaperId() > 0))) {
                    downloadPdf(0);
                } else {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            } else if (position == 2) {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        }
    };


    /**
     * Loads the subjective questions for this card. A non-empty list pauses audio and opens
     * SubjectiveListByCardActivity with the exam, paper, course, card, next card and study
     * seconds. An empty list or missing data leaves the screen unchanged, and cancelled calls are
     * ignored in onFailure.
     */
    public void getSubjectiveExam(final int examId) {
        if (!remindDialog.isShowing())
            remindDialog.show();


        if (getSubjectiveCall != null) {
            getSubjectiveCall.cancel();
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("cardId", card.getId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toJSONString());

        getSubjectiveCall = RestClient.getManagerClient().getSubjectiveExam(body);

        getSubjectiveCall.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();

                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() == 0) {
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));

                            JSONObject jsonObject1 = JSON.parseObject(result.getData());
                            if (jsonObject1 != null) {
                                JSONArray array = jsonObject1.getJSONArray("list");
                                if (array != null && array.size() > 0) {

                                    if (isAudioPlay) {
                                        getAudioPlay().onVideoPause();
                                    }

                                    SubjectiveListByCardActivity.startInstanceActivity(CardStudyActivity.this, array.toString()
                                            , examId, card.getSubjectivePaperId(), course.getId(), card, nextCard,1, (int) inActivityTime);
                                }
                            }
                        } else {
                            ResponseDeal.dealResponse(result);
                        }
                    } else {
                        MyLog.d(TAG, "getSubjectiveExam result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    remindDialog.dismiss();

                    MyLog.e(TAG, "getSubjectiveExam onFailure");
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

}
