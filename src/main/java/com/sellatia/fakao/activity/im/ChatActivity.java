/*
 * Runs one chat screen for a one-to-one or group conversation on the Tencent IM SDK. It loads
 * history and live messages into a RecyclerView and sends text, reply, image, voice, file and
 * group-action messages as custom elements. Media is first uploaded to Alibaba OSS, and the upload
 * callback picks the message kind from the object key prefix. In groups, a backend status request
 * drives the top card pager, the announcement dialog and the voice-call banner, while member data
 * from the SDK decides whether the input bar is locked by a mute. Listeners, the receiver and the
 * TimConfig observer are added in onCreate and removed in onDestroy.
 */
package com.sellatia.fakao.activity.im;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.czt.mp3recorder.Mp3Recorder;
import com.czt.mp3recorder.Mp3RecorderUtil;
import com.sellatia.fakao.ActivityCollector;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.adapter.ChatAdapter;
import com.sellatia.fakao.adapter.SimpleViewPagerAdapter;
import com.sellatia.fakao.dialog.AnnDialog;
import com.sellatia.fakao.dialog.BottomChooseDialog;
import com.sellatia.fakao.dialog.ChatItemPop;
import com.sellatia.fakao.dialog.TrianglePop;
import com.sellatia.fakao.entry.CustomMessage;
import com.sellatia.fakao.entry.DailyQuestion;
import com.sellatia.fakao.entry.DakaAndHomework;
import com.sellatia.fakao.entry.GroupMember;
import com.sellatia.fakao.entry.GroupStatus;
import com.sellatia.fakao.entry.IMGroup;
import com.sellatia.fakao.entry.NormalConversation;
import com.sellatia.fakao.fragment.im.EmojiFragment;
import com.sellatia.fakao.fragment.im.IMFragment;
import com.sellatia.fakao.image.MyMatisseGlideEngine;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.AssetsUtil;
import com.sellatia.fakao.util.BitmapUtil;
import com.sellatia.fakao.util.CommentEmojiUtil;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.FileUploadUtil;
import com.sellatia.fakao.util.PermisionUtils;
import com.sellatia.fakao.util.PinyinUtils;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.util.TimConfig;
import com.sellatia.fakao.widget.EmojiView;
import com.sellatia.fakao.widget.FastReplyView;
import com.sellatia.fakao.widget.IMMoreView;
import com.sellatia.fakao.widget.TitleView;
import com.sellatia.fakao.widget.TopActionView;
import com.leon.lfilepickerlibrary.LFilePicker;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMGroupMemberInfo;
import com.tencent.imsdk.TIMGroupMemberRoleType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.TIMMessageUpdateListener;
import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.group.TIMGroupDetailInfo;
import com.tencent.imsdk.ext.group.TIMGroupManagerExt;
import com.tencent.imsdk.ext.message.TIMConversationExt;
import com.tencent.imsdk.ext.message.TIMMessageExt;
import com.tencent.imsdk.ext.message.TIMMessageLocator;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import droidninja.filepicker.FilePickerBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * One instance serves as the listener for views, the IM manager, the adapter, the emoji panel, the
 * fast-reply panel and the item popup. onClick(View) handles button taps, while onClick(String) is
 * the emoji callback that inserts an image span into the input.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener, TIMMessageListener,
        TIMMessageUpdateListener, EmojiFragment.OnEmojiClickListener, ChatAdapter.OnItemLongClick,
        ChatItemPop.OnChatItemClick, View.OnTouchListener, FastReplyView.OnFastReplyClick, Observer {

    TitleView titleView;
    RecyclerView recyclerView;
    EditText editContent;
    TextView send;
    ImageView img;
    FrameLayout container;

    ChatAdapter adapter;
    /**
     * Shared with ChatAdapter by reference and kept in time order, oldest first. History pages are
     * inserted at index 0 and live or sent messages are appended. Because of this, adapter
     * positions of existing rows shift whenever an older page loads.
     */
    List<CustomMessage> messageList;
    LinearLayoutManager manager;
    /**
     * Holds the peer identifier in a one-to-one chat and the group id in a group. It keys the
     * conversation, the saved draft, the notification to cancel and every backend request made
     * from this screen.
     */
    String id;
    TIMConversationType type;
    String name;
    String faceUrl;

    ImageView emoji;
    EmojiView emojiView;
    LinearLayout contentLayout;
    ImageView more;
    IMMoreView moreView;
    FastReplyView fastReplyView;
    TextView replyContent;
    View root;

    View inputLayout;
    TextView voiceLayout;
    File soundFile;
    ImageView voice;
    View chatHintLayout;

    SwipeRefreshLayout refreshLayout;
    TextView jumpToTop;
    TextView voiceHint;
    View voiceHintLayout;
    ImageView voiceLevel;
    /**
     * Recording limit in seconds. It is passed to Mp3Recorder.setMaxDuration, and it is also
     * stored as the duration when that limit is reached, because onRecording may not have reported
     * the final second yet.
     */
    int maxVoice = 60;
    View cancelVoice;
    View voiceLevelLayout;
    /**
     * Becomes true once a recording has been uploaded on reaching the maximum length. The
     * finger-up and move handlers skip their send and restyle logic while it is set.
     * recordRunnable resets it to false at the start of each new recording.
     */
    boolean isVoiceSend;

    ViewPager pager;
    SimpleViewPagerAdapter viewPagerAdapter;
    List<View> topViewList;

    TextView chatCount;

    Call<BaseResponse> groupStatusCall;
    /**
     * Static, so it is one value shared across instances. It is cleared in onCreate and onDestroy
     * and replaced on each successful getGroupStatus. The group-action and daily-question
     * callbacks re-check it before adding a card, so a card only appears if its flag is still on
     * when the response arrives.
     */
    public static GroupStatus.ResultStatusBean statusBean;

    int totalUnreadNum;
    /**
     * The message being quoted. While it is non-null, the send button calls sendReplyText instead
     * of sendText. It is cleared when the placeholder itself is deleted, when the input is locked
     * by a mute, and after the reply is sent.
     */
    CustomMessage replyMsg;
    /**
     * Whole-group mute as it applies to this user. refreshGroup sets it only once me is known, and
     * forces it to false for owners and admins.
     */
    boolean isSilentALL;
    /**
     * The oldest message loaded so far, used as the cursor for the next older page. null means
     * nothing has loaded yet. getLocalMessage and getMsgPageRow treat that as the first-open case,
     * with a loading dialog, a larger page and the unread hint.
     */
    TIMMessage lastMessage;
    /**
     * IM group detail for the running voice room. It supplies the participant count and decides
     * the ownership flag passed when the user joins from the banner. It is reset to null when
     * status reports no call.
     */
    TIMGroupDetailInfo chatRoomGroup;

    TIMConversationExt conExt;

    TIMConversation currentConversation;
    /**
     * Voice room number copied from group status, 0 when no call is in progress. It is passed to
     * VoiceCallActivity when the banner is tapped.
     */
    int currentRoom;

    /**
     * Created lazily the first time the voice layout is shown. The hold-to-talk button is only
     * visible after that, so onTouch can rely on it being non-null.
     */
    Mp3Recorder recorder;

    View fastInput;
    DakaAndHomework daka;
    DakaAndHomework homework;
    DakaAndHomework ann;
    /**
     * Each pending backend call is kept so onDestroy can cancel it. Cancelled calls end in
     * onFailure with isCanceled true, and that case is kept silent there.
     */
    Call<BaseResponse> getCurrentDaka;
    Call<BaseResponse> getCurrentHomework;
    Call<BaseResponse> getAnnCall;
    Call<BaseResponse> startVoiceCall;
    Call<BaseResponse> getDaily;

    /**
     * Static member list rebuilt in place by getGroupMember. finish replaces it with an empty list
     * for groups. onLongClick reads it to find a sender's current display name.
     */
    public static List<GroupMember> groupMemberList;
    /**
     * The current user's own member entry, null until the member list arrives and always null in
     * one-to-one chats. Mute checks, the admin flag for the more panel and group draft restore all
     * wait on it.
     */
    GroupMember me;
    /**
     * Maps each display name inserted after "@" to the user id it mentions. The member picker
     * result and avatar long-press fill it. The send methods read it and clear it. The delete
     * watcher removes an entry when its whole mention is erased.
     */
    Map<String, String> atMap;
    /**
     * Adapter position of the oldest counted unread or mentioned message, computed on the first
     * load. Once the first visible row is at or above it, the scroll listener hides the jump hint.
     */
    int scrollToPosition;
    String tag = "ChatActivity";

    // 不可见的占位字符
    String zero = "\uFEFF";

    /**
     * zero is U+FEFF, and the input always holds at least that one character. This lets
     * beforeTextChanged see a backspace on an otherwise empty field as a one-character delete,
     * which cancels a pending reply. The mute banners include it so that onDestroy and
     * refreshGroup can tell these exact strings apart from typed text.
     */
    String silentAllString = "全体"+zero+"禁言中";

    /**
     * The personal-mute banner is this prefix followed by the remaining time. For that reason
     * every check on it uses startsWith rather than equals.
     */
    String silentIngString = "禁言中"+zero;

    Handler handler = new Handler();
    /**
     * Recording length in whole seconds, keyed by MP3 file name. It is written while recording and
     * at the maximum length, and read when the asynchronous upload finishes. The voice message
     * therefore gets the duration even though the recorder has been reset by then.
     */
    Map<String, Integer> durationMap;

    /**
     * Handles the local broadcasts registered in onCreate. An add-message broadcast sends
     * something into this conversation, with the int "type" extra choosing what. A member-refresh
     * broadcast reloads members. A group-list broadcast reapplies name and mute state from the
     * cached group list.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sellatia.fakao.action.ACTION_IM_ADD_NEW_MSG".equals(intent.getAction())) {
                int type = intent.getIntExtra("type", 0);
                switch (type) {
                    // Type 9 sends the given text; an empty extra falls back to the input field
                    // inside sendText. Type 11 sends a group file only when name, url and a
                    // positive size are all present. Type 5 sends a check-in message with its
                    // count.
                    case 9:
                        String content = intent.getStringExtra("content");
                        sendText(content);
                        break;

                    case 11:
                        String name = intent.getStringExtra("name");
                        String url = intent.getStringExtra("url");
                        long size = intent.getLongExtra("size", 0);
                        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(url) && size > 0) {
                            sendGroupFile(name, url, size);
                        }
                        break;

                    case 6:
                        String title = intent.getStringExtra("title");
                        sendFinishHomework(title);
                        // The qualified name is needed because the local int named type shadows
                        // the conversation type field here. A finished homework can change which
                        // top cards apply, so group status is re-fetched.
                        if (ChatActivity.this.type == TIMConversationType.Group) {
                            getGroupStatus();
                        }
                        break;

                    case 5:
                        String content2 = intent.getStringExtra("content");
                        int number = intent.getIntExtra("number", 0);
                        sendDakaMsg(content2, number);
                        break;

                    case 99:
                        String content3 = intent.getStringExtra("content");
                        sendSilentAllMsg(content3);
                        LocalBroadcastManager.getInstance(ChatActivity.this)
                                .sendBroadcast(new Intent("com.sellatia.fakao.action.ACTION_IM_FRIEND_CHANGE"));
                        break;
                }
            } else if ("com.sellatia.fakao.action.ACTION_REFRESH_GROUP_MEMBER".equals(intent.getAction())) {
                getGroupMember();
            } else if ("com.sellatia.fakao.action.ACTION_GET_GROUP_LIST_SUCCESS".equals(intent.getAction())) {
                refreshGroup();
            }
        }
    };

    /**
     * Always puts tag 1, which onCreate reads to decide whether other chat screens stay open. The
     * conversation type travels as a Serializable extra. The id goes under "gid" for both chat
     * kinds.
     */
    public static void startInstanceActivity(Context context, TIMConversationType type, String id, String name, String faceUrl) {
        Intent intent = new Intent();
        intent.setClass(context, ChatActivity.class);
        intent.putExtra("gid", id);
        intent.putExtra("type", type);
        intent.putExtra("name", name);
        intent.putExtra("faceUrl", faceUrl);
        intent.putExtra("tag", 1);
        context.startActivity(intent);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        id = getIntent().getStringExtra("gid");
        type = (TIMConversationType) getIntent().getSerializableExtra("type");
        name = getIntent().getStringExtra("name");
        faceUrl = getIntent().getStringExtra("faceUrl");
        // 不是通过startInstanceActivity启动，或是群聊时，关闭其他聊天页面
        if (getIntent().getIntExtra("tag", 0) != 1 || type == TIMConversationType.Group) {
            MyLog.d("zch", "需要清理activity");
            // Only a one-to-one chat opened through startInstanceActivity leaves other chat
            // screens running. Any group chat, and any launch without tag 1, closes them first.
            ActivityCollector.finishOtherChat();
        }
        Mp3RecorderUtil.init(this, false);
        durationMap = new HashMap<>();
        // While registered, update() redraws the one row whose message matches a locator sent by
        // TimConfig. onDestroy removes the observer.
        TimConfig.getInstance().addObserver(this);
        IMFragment.currentConversation = id;
        root = findViewById(R.id.root);
        editContent = (EditText) findViewById(R.id.edit_content);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        titleView = (TitleView) findViewById(R.id.title_view);
        send = (TextView) findViewById(R.id.send);
        img = (ImageView) findViewById(R.id.img);
        emoji = (ImageView) findViewById(R.id.emoji);
        emojiView = (EmojiView) findViewById(R.id.emoji_view);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        more = (ImageView) findViewById(R.id.more);
        moreView = (IMMoreView) findViewById(R.id.more_view);
        fastReplyView = (FastReplyView) findViewById(R.id.fast_reply);
        replyContent = (TextView) findViewById(R.id.reply_content);
        inputLayout = findViewById(R.id.input_layout);
        voiceLayout = (TextView) findViewById(R.id.voice_layout);
        voice = (ImageView) findViewById(R.id.voice);
        voiceHintLayout = findViewById(R.id.voice_hint_layout);
        voiceHint = (TextView) findViewById(R.id.voice_hint_text);
        voiceLevel = (ImageView) findViewById(R.id.voice_level);
        cancelVoice = findViewById(R.id.cancel_voice);
        voiceLevelLayout = findViewById(R.id.voice_level_layout);
        fastInput = findViewById(R.id.fast_input);
        chatCount = (TextView) findViewById(R.id.chat_count);
        chatHintLayout = findViewById(R.id.chat_hint_layout);
        jumpToTop = (TextView) findViewById(R.id.jump_to_top);
        pager = (ViewPager) findViewById(R.id.top_pager);
        container = (FrameLayout) findViewById(R.id.top_container);
        topViewList = new ArrayList<>();
        viewPagerAdapter = new SimpleViewPagerAdapter(topViewList);
        pager.setAdapter(viewPagerAdapter);
        // A tenth of the screen width sets the pager layout. The pager is nine tenths wide and the
        // container gets half a tenth of padding on each side. For example, a 1080 px screen gives
        // a 972 px pager with 54 px left and right.
        int padding = DeviceUtil.getScreenWidth(this) / 10;
        // 设置宽度
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(padding * 9, ViewGroup.LayoutParams.MATCH_PARENT);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.dimen_15dp);
        pager.setLayoutParams(params);
        container.setPadding(padding / 2, 0, padding / 2, 0);

        // pager和容器绑定
        container.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches on the padded strips of the container are forwarded to the narrower
                // pager, so a swipe that starts beside the pager still pages the cards.
                return pager.dispatchTouchEvent(event);
            }
        });

        titleView.setBackListener(this);
        titleView.setTitle(name);
        if (type == TIMConversationType.Group) {
            // Only groups get the right title button, which leads to the R.id.right1_ case in
            // onClick and opens the group detail screen.
            titleView.setRight1(R.drawable.im_group_more, this);
        }
        send.setOnClickListener(this);
        img.setOnClickListener(this);
        emoji.setOnClickListener(this);
        editContent.setOnClickListener(this);
        emojiView.setListener(this);
        fastReplyView.setReplyClick(this);
        more.setOnClickListener(this);
        voice.setOnClickListener(this);
        fastInput.setOnClickListener(this);
        chatHintLayout.setOnClickListener(this);

        messageList = new ArrayList<>();
        adapter = new ChatAdapter(messageList, this, type, this);
        manager = new LinearLayoutManager(this);
        // Stacking from the end anchors rows to the bottom, so a short history sits just above the
        // input rather than at the top.
        manager.setStackFromEnd(true);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        //初始化refresh
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull loads the page older than lastMessage. An empty result after the first
                // page shows the no-more-messages toast.
                getLocalMessage();
            }
        });
        recyclerView.setItemViewCacheSize(10);
        // Scrolling up to or past the oldest counted unread message hides the jump hint. The hint
        // also hides when it is tapped.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // 如果可见页跳到@时的页面(等于当前的页面也不显示)，就不显示提示
                if (manager.findFirstVisibleItemPosition() <= scrollToPosition) {
                    jumpToTop.setVisibility(View.GONE);
                }
            }
        });
        emojiView.connectView(editContent, contentLayout);
        moreView.connectView(editContent, contentLayout);
        fastReplyView.connectView(editContent, contentLayout);
        // 触屏语音时取消发送用的变量
        maxVoiceY = DeviceUtil.getScreenWidth(this) / 3;

        // One-to-one rows get the peer name and avatar directly. Group rows depend on the member
        // list, so it is fetched here and again on every resume.
        if (type == TIMConversationType.C2C) {
            adapter.setNameAndFaceUrl(name, faceUrl, id);
        } else {
            groupMemberList = new ArrayList<>();
            getGroupMember();
        }
        // currentConversation is used for sending, and conExt wraps it for the unread count, read
        // marks and revokes. getLocalMessage builds its own wrapper for fetching pages.
        currentConversation = TIMManager.getInstance().getConversation(type, id);
        NormalConversation normalConversation = new NormalConversation(currentConversation);
        totalUnreadNum = (int) normalConversation.getUnreadNum();
        conExt = new TIMConversationExt(currentConversation);
        statusBean = null;
        atMap = new HashMap<>();
        // This must come after conExt is assigned, because getMsgPageRow reads the unread count
        // from it to size the first page.
        getLocalMessage();
        TIMManager.getInstance().addMessageListener(this);
        TIMManager.getInstance().addMessageUpdateListener(this);
        // EditText写入一个不可显示的占位字符
        editContent.setText(zero);
        // The watcher keeps the placeholder in place, deletes @-mentions as a unit and opens the
        // member picker when "@" is typed in a group.
        editContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // A change that removes one character and inserts none counts as a backspace. If
                // the text is only the placeholder, the reply preview closes. Otherwise the name
                // between the last "@" before the cursor and the cursor is looked up in atMap, and
                // a known mention is removed whole.
                if (after == 0 && count == 1 && s.length() > 0) {
                    // 删除如果是退格键
                    if (s.toString().equalsIgnoreCase(zero)) {
                        replyContent.setVisibility(View.GONE);
                        replyMsg = null;
                    } else {
                        // 如果删除的是@XXX一个字符，就删掉整个@XXX用户
                        int index = editContent.getSelectionStart();
                        // Example: in "hi @Ann" with the cursor after "Ann", startIndex is 3 and
                        // temName is "Ann". If atMap has Ann, the text becomes "hi " plus whatever
                        // followed the cursor.
                        if (index > 0 && index <= s.length()) {
                            int startIndex = s.toString().substring(0, index).lastIndexOf("@");
                            if (startIndex >= 0) {
                                String temName = s.toString().substring(startIndex + 1, index);
                                if (!TextUtils.isEmpty(atMap.get(temName))) {
                                    atMap.remove(temName);
                                    CharSequence front = s.subSequence(0, startIndex);
                                    CharSequence end = null;
                                    if (index < s.length()) {
                                        end = s.subSequence(index, s.length());
                                    }
                                    // The text is rebuilt from inside the watcher, which re-enters
                                    // it. The cursor is set at the end of front before the tail is
                                    // appended, so it lands where the mention began.
                                    editContent.setText(front);
                                    editContent.setSelection(front.length());
                                    if (end != null) {
                                        editContent.append(end);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a single-character insertion is checked, and only in groups. If the
                // character just before the cursor is "@", the member picker opens with request
                // code 1016, and onActivityResult inserts the chosen name.
                if (count == 1 && s.toString().length() > 0) {
                    // 输入@唤醒成员列表
                    if (type == TIMConversationType.Group) {
                        // 此时，点击输入@，会立刻触发这个方法，此时光标的index刚好是@的下一位
                        int index = editContent.getSelectionStart();
                        // 之前的那个字符是@
                        if (index > 0 && index <= editContent.length() && s.toString().substring(index - 1, index).equalsIgnoreCase("@")) {
                            // 如果是@
                            GroupMemberListActivity.startInstanceActivity(ChatActivity.this, ChatActivity.this.id, 1016);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // With exactly one character, a cursor sitting before the placeholder is moved
                // past it, so typed text lands after it. For example, a lone placeholder with the
                // cursor at 0 moves the cursor to 1.
                if (s.length() == 1) {
                    int index = editContent.getSelectionStart();
                    if (index >= 0 && index < editContent.length()) {
                        String lastBeforeSelector = editContent.getText().toString().substring(index, index + 1);
                        // 如果光标后是占位字符
                        if (lastBeforeSelector.equalsIgnoreCase(zero)) {
                            // 光标向右移动
                            editContent.setSelection(index + 1);
                        }
                    }
                }
                // 多个字符全部删掉，则赋一个初始值
                if (s.toString().length() == 0) {
                    // Restores the placeholder whenever the field becomes empty, for example after
                    // sendText clears it. The resulting one-character change then passes through
                    // the cursor step above.
                    editContent.setText(zero);
                }
                editContent.requestFocus();
            }
        });

        // Hold-to-talk gestures on the voice button go to onTouch, which schedules, cancels or
        // sends recordings.
        voiceLayout.setOnTouchListener(this);

        // 设置监听
        moreView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are matched on their Chinese label stored as the view tag, so the cases
                // depend on those exact strings. The check-in and homework entries go to one
                // creation screen with mode 1 or 2.
                switch ((String) view.getTag()) {
                    case "我的收藏":
                        // The collection screen receives 1 for a group and 2 for a one-to-one
                        // chat, along with this conversation id.
                        CollectionActivity.startInstanceActivity(ChatActivity.this, ChatActivity.this.type == TIMConversationType.Group ? 1 : 2, ChatActivity.this.id);
                        break;
                    case "发送文件":
                        // Position 0 opens a document picker limited to ZIP and RAR, returning
                        // under request code 1020. Position 1 opens the general file browser,
                        // returning under 1003. Both results pass through the same size limit
                        // before upload.
                        new BottomChooseDialog(ChatActivity.this, "文档", "查看所有文件", new BottomChooseDialog.OnOKClickListener() {
                            @Override
                            public void onClick(int position) {
                                switch (position) {
                                    case 0:
                                        // Only these two extensions are offered, and at most one
                                        // file can be picked.
                                        String[] zipTypes = {".zip", ".rar"};
                                        FilePickerBuilder.getInstance().setActivityTitle("文档").addFileSupport("ZIP", zipTypes, R.drawable.file_zip)
                                                .setMaxCount(1)
                                                .setActivityTheme(R.style.fileChooseStyle)
                                                .pickFile(ChatActivity.this, 1020);
                                        break;
                                    case 1:
                                        openFileBrowser();
                                        break;
                                }
                            }
                        }).show();
                        break;

                    case "发布作业":
                        // 老师
                        CreateGroupActionActivity.startInstanceActivity(ChatActivity.this, ChatActivity.this.id, 2);
                        break;

                    case "每日一题":
                        DailyQuestionPostActivity.startInstanceActivity(ChatActivity.this, ChatActivity.this.id);
                        break;

                    case "发起群打卡":
                        // 老师
                        CreateGroupActionActivity.startInstanceActivity(ChatActivity.this, ChatActivity.this.id, 1);
                        break;
                    case "群语音通话":
                        // Both call entries check VoiceCallActivity's static state first. A call
                        // for this same conversation is resumed, and a call elsewhere is refused
                        // with a toast. Only when no call is active is a new room requested: a
                        // group room for groups, a one-to-one room otherwise.
                        if (VoiceCallActivity.isInChat) {
                            if (ChatActivity.this.id.equals(VoiceCallActivity.currentCid)) {
                                VoiceCallActivity.backToActivity(ChatActivity.this, VoiceCallActivity.backTypeNormal);
                            } else {
                                MyApplication.getMyApplication().toast("您当前还有其他正在进行的语音通话", 0);
                            }
                        } else {
                            startGroupVoice();
                        }
                        break;
                    case "语音通话":
                        if (VoiceCallActivity.isInChat) {
                            if (ChatActivity.this.id.equals(VoiceCallActivity.currentCid)) {
                                VoiceCallActivity.backToActivity(ChatActivity.this, VoiceCallActivity.backTypeNormal);
                            } else {
                                MyApplication.getMyApplication().toast("您当前还有其他正在进行的语音通话", 0);
                            }
                        } else {
                            createSingleRoom();
                        }
                        break;
                }
            }
        });
        // 取消此会话的通知
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification for this chat is cancelled using the conversation id parsed as an int.
        // If the id does not parse, the exception is printed and id 1 is cancelled instead.
        int conId = 1;
        try {
            conId = Integer.parseInt(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mNotificationManager != null) {
            mNotificationManager.cancel(conId);
        }
        // The revoke action is added to the filter alongside the three actions the receiver
        // branches on.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_IM_ADD_NEW_MSG");
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_IM_MESSAGE_REVOKE");
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_REFRESH_GROUP_MEMBER");
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_GET_GROUP_LIST_SUCCESS");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Group status, members and mute state are reloaded on every resume. Changes made in
        // screens opened from here therefore show up when the user returns.
        if (type != null && type == TIMConversationType.Group) {
            getGroupStatus();
            getGroupMember();
            refreshGroup();
        }
        if (adapter != null) {
            adapter.toggleSpeaker();
        }
        refreshEditContent();
    }

    @Override
    protected void onPause() {
        if (adapter != null) {
            adapter.stopPlayVoice();
            adapter.resetSpeaker();
        }
        super.onPause();
    }

    /**
     * Restores the draft saved for this conversation and user, but only while the input is empty.
     * In groups it also waits until me is known; getGroupMember sets it and then calls
     * refreshGroup, which calls back here.
     */
    private void refreshEditContent() {
        // 读取之前输入的内容并展示
        String s = SharedPreferencesUtil.getTempChatString(this, id,
                MyApplication.getMyApplication().getUserInfo().getIdentifier());
        if (!TextUtils.isEmpty(s)) {
            // 只有此时没有正在编辑的内容，再刷新 同时群里必须自己保存了，才可以去赋值
            if (isEditEmpty() && (type == TIMConversationType.C2C || me != null)) {
                // Emoji codes in the draft are rendered back into image spans at the input's text
                // size. The stored draft is then overwritten with an empty string, so it is
                // restored at most once.
                editContent.setText(CommentEmojiUtil.getEmojiString(this, s, editContent.getTextSize()));
                SharedPreferencesUtil.saveTempChatString(this, id,
                        MyApplication.getMyApplication().getUserInfo().getIdentifier(), "");
            }
        }
    }

    /**
     * Whitespace-only text and the lone placeholder both count as empty. String.trim only strips
     * characters up to U+0020, so the placeholder needs its own equality check.
     */
    private boolean isEditEmpty() {
        return TextUtils.isEmpty(editContent.getText().toString().trim()) || editContent.getText().toString().equals(zero);
    }

    /**
     * Undoes everything onCreate registered. It saves the current text as the draft, stops the
     * recorder, cancels every pending backend call, clears the static status and releases the
     * adapter's player.
     */
    @Override
    protected void onDestroy() {
        TimConfig.getInstance().deleteObserver(this);
        TIMManager.getInstance().removeMessageListener(this);
        TIMManager.getInstance().removeMessageUpdateListener(this);
        if (editContent != null) {
            String s = editContent.getText().toString().trim();
            // A mute banner is never saved as a draft. The full banner is compared with equals,
            // and the personal one by prefix because its tail holds the remaining time.
            if (!s.equals(silentAllString) && !s.startsWith(silentIngString)) {
                SharedPreferencesUtil.saveTempChatString(this, id,
                        MyApplication.getMyApplication().getUserInfo().getIdentifier(), s);
            }
        }
        // Dropping every queued Handler task keeps the delayed record start, the mute refresh and
        // the dialog dismissal from running after destruction.
        handler.removeCallbacksAndMessages(null);
        if (recorder != null) {
            recorder.stop(1);
            recorder.reset();
        }
        if (groupStatusCall != null) {
            groupStatusCall.cancel();
        }
        if (getCurrentDaka != null) {
            getCurrentDaka.cancel();
        }
        if (getCurrentHomework != null) {
            getCurrentHomework.cancel();
        }
        if (getAnnCall != null) {
            getAnnCall.cancel();
        }
        if (startVoiceCall != null) {
            startVoiceCall.cancel();
        }
        if (getDaily != null) {
            getDaily.cancel();
        }
        statusBean = null;
        adapter.releasePlayer();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Returns RESULT_OK with the launching intent. For groups it swaps the static member list for
     * an empty one, and it also removes a queued mute refresh.
     */
    @Override
    public void finish() {
        if (type == TIMConversationType.Group) {
            groupMemberList = new ArrayList<>();
        }
        Intent intent = getIntent();
        setResult(RESULT_OK, intent);
        if (handler != null) {
            handler.removeCallbacks(refreshSilentRunnable);
        }
        super.finish();
    }

    /**
     * Back closes whichever bottom panel is open, checked in the order emoji, more, fast reply.
     * The screen itself closes only when none is open.
     */
    @Override
    public void onBackPressed() {
        if ((emojiView.getVisibility() == View.VISIBLE)) {
            emojiView.hideEmojiView(this, false);
        } else if (moreView.getVisibility() == View.VISIBLE) {
            moreView.hideMoreView(this, false);
        } else if (fastReplyView.getVisibility() == View.VISIBLE) {
            fastReplyView.hideFastReply(this, false);
        } else {
            super.onBackPressed();
        }
    }

    private void refreshGroup() {
        // Only one mute refresh is ever queued, because each run cancels the pending one before
        // possibly posting a new one.
        handler.removeCallbacks(refreshSilentRunnable);
        // Name and mute settings come from IMFragment's cached group list, matched by id. Without
        // that list, only the personal mute from me can lock the input.
        if (IMFragment.groupList != null) {
            for (IMGroup l : IMFragment.groupList) {
                // 这里可以刷新群名，及权限
                if (id.equals(l.getId())) {
                    name = l.getName();
                    titleView.setTitle(name);
                    // 如果已经知道了成员信息，就设置全体禁言
                    if (me != null) {
                        // Whole-group mute is read only when me is known, and owners and admins
                        // are exempt. isSilentALL therefore stays at its previous value until the
                        // member list arrives.
                        isSilentALL = l.getTimGroupBaseInfo().isSilenceAll();
                        // 且是群主或则管理员的时候，全体禁言不生效
                        if (me.getMemberInfo().getRole() ==
                                TIMGroupMemberRoleType.Owner ||
                                me.getMemberInfo().getRole() ==
                                        TIMGroupMemberRoleType.Admin) {
                            isSilentALL = false;
                        }
                    }
                }
            }
        }
        // The input is locked if whole-group mute applies, or if this member's silence end time,
        // in epoch seconds, is still in the future.
        if (isSilentALL || (me != null &&
                // 到了禁言时间，就禁言
                me.getMemberInfo().getSilenceSeconds() > System.currentTimeMillis() / 1000)) {
            // Locking closes the keyboard and all panels and shows the unfocusable text row with a
            // grey centered banner. It also hides send, drops any pending reply, and removes the
            // listeners from the input-bar buttons.
            DeviceUtil.hideSoftKeyboard(this, editContent);
            emojiView.hideEmojiView(this, false);
            moreView.hideMoreView(this, false);
            fastReplyView.hideFastReply(this, false);
            showInputOrVoiceLayout(true, false);
            editContent.setFocusable(false);
            editContent.setFocusableInTouchMode(false);
            editContent.setGravity(Gravity.CENTER);
            editContent.setTextColor(getResources().getColor(R.color.gray666));
            send.setVisibility(View.GONE);
            replyContent.setVisibility(View.GONE);
            replyMsg = null;
            voice.setOnClickListener(null);
            img.setOnClickListener(null);
            emoji.setOnClickListener(null);
            more.setOnClickListener(null);
            fastInput.setOnClickListener(null);
            if (isSilentALL) {
                editContent.setText(silentAllString);
            } else {
                // The personal banner shows the minutes left, taken from the member entry.
                editContent.setText(String.format(silentIngString + ",约%s后解禁", me.getSilentMinLeft()));
                // 计算与现在的时间差值,如果大于1分钟，就60秒检查一次，否则就到点再刷新一次
                long step = me.getMemberInfo().getSilenceSeconds() - System.currentTimeMillis() / 1000;
                // While more than 60 s remain, the refresh repeats every minute; otherwise it
                // fires exactly at the end. For example, a mute ending 45 s from now posts a
                // refresh after 45000 ms, which then finds the mute over and unlocks.
                if (step > 60) {
                    handler.postDelayed(refreshSilentRunnable, 60 * 1000);
                } else {
                    handler.postDelayed(refreshSilentRunnable, step * 1000);
                }
            }
        } else {
            // Unlocking restores focus, alignment and colour. It clears a leftover banner and
            // reloads any saved draft before reattaching the button listeners.
            editContent.setFocusable(true);
            editContent.setFocusableInTouchMode(true);
            editContent.setGravity(Gravity.LEFT | Gravity.TOP);
            editContent.setTextColor(getResources().getColor(R.color.text_dark));
            if (editContent.getText().toString().equals(silentAllString)
            || editContent.getText().toString().startsWith(silentIngString)) {
                editContent.setText("");
            }
            refreshEditContent();
            send.setVisibility(View.VISIBLE);
            voice.setOnClickListener(this);
            img.setOnClickListener(this);
            emoji.setOnClickListener(this);
            more.setOnClickListener(this);
            fastInput.setOnClickListener(this);
        }
    }

    /**
     * Calls refreshGroup again. It is posted only for personal mutes and is removed at the start
     * of each refreshGroup, in finish and in onDestroy.
     */
    Runnable refreshSilentRunnable = new Runnable() {
        @Override
        public void run() {
            refreshGroup();
        }
    };

    /**
     * Appends a live or just-sent message, then marks the conversation read.
     */
    private void addMessage(CustomMessage message) {
        messageList.add(message);
        adapter.notifyDataChange(adapter.getItemCount() - 1);
        // The list scrolls only if the previous last row was visible or the message is the user's
        // own, so someone reading older history stays where they are. For example, with 50 rows
        // and a 51st added, it scrolls only when position 49 was visible.
        if (manager.findLastVisibleItemPosition() >= adapter.getItemCount() - 2
                || message.getMessage().isSelf()) {
            manager.scrollToPosition(adapter.getItemCount() - 1);
        }
        MyLog.d("zch", JSON.toJSONString(message.getNormalMessage()));
        readMsg();
    }

    /**
     * Loads one page older than lastMessage and prepends it. On the first page it also computes
     * the unread or mention hint and the adapter base time.
     */
    private void getLocalMessage() {
        // The blocking dialog appears only for the first page; later pages show the
        // pull-to-refresh spinner instead.
        if (lastMessage == null && !remindDialog.isShowing()) {
            remindDialog.show();
        }
        TIMConversation con = TIMManager.getInstance().getConversation(type, id);
        TIMConversationExt conExt = new TIMConversationExt(con);
        // The page is fetched through a fresh conversation wrapper. Its size comes from
        // getMsgPageRow, which must run before lastMessage changes.
        conExt.getMessage(getMsgPageRow(), lastMessage, new TIMValueCallBack<List<TIMMessage>>() {
            @Override
            public void onError(int code, String desc) {
                remindDialog.dismiss();
                refreshLayout.setRefreshing(false);
                MyLog.d(tag, "get message error" + desc);
            }

            @Override
            public void onSuccess(List<TIMMessage> timMessages) {
                remindDialog.dismiss();
                if (timMessages != null) {
                    MyLog.d("zch", "消息条数" + timMessages.size());
                    refreshLayout.setRefreshing(false);
                    // An empty page after a cursor means the start of history has been reached.
                    if (lastMessage != null && timMessages.size() == 0) {
                        MyApplication.getMyApplication().toast("无更多消息", 0);
                    }
                    // 第一次打开此会话时，获取到了至少一页的聊天消息
                    boolean shouldSetBaseTime = lastMessage == null;
                    // The returned list is treated as newest first. Inserting each at index 0
                    // leaves the page in time order above the rows already shown, and its last
                    // element becomes the next cursor.
                    int unreadNum = 0;
                    boolean hasAt = false;
                    for (int i = 0; i < timMessages.size(); i++) {
                        TIMMessage message = timMessages.get(i);
                        // Messages whose peer is not this conversation are skipped.
                        if (message.getConversation().getPeer().equals(id)) {
                            CustomMessage customMessage = new CustomMessage(message);
                            messageList.add(0, customMessage);
                            adapter.notifyDataChange(0);
                            // On the first page only, an unread message that mentions this user or
                            // "all" sets hasAt and moves unreadNum to its index plus one, unless
                            // it already carries the custom mark 20. Either way it is then stamped
                            // 20, so the same mention is not flagged on a later open.
                            CustomMessage.NormalMessage normalMessage = customMessage.getNormalMessage();
                            // 仅在进入此聊天第一页的时候有用
                            if (lastMessage == null
                                    && normalMessage.getAtUsers() != null && normalMessage.getAtUsers().size() > 0) {
                                // 是否已读
                                TIMMessageExt msgExt = new TIMMessageExt(message);
                                // Example: a 15-message first page, newest first, with indexes 0
                                // to 11 unread and no mentions ends with unreadNum 12. Once a
                                // mention sets hasAt, plain unread messages stop moving unreadNum.
                                if (!msgExt.isRead()) {
                                    List<String> at = normalMessage.getAtUsers();
                                    for (String atUser : at) {
                                        // A mention counts if it names this user's identifier or
                                        // the literal "all". Only the first match in a message's
                                        // list matters because of the break.
                                        if (atUser.equals(MyApplication.getMyApplication().getUserInfo().getIdentifier()) || "all".equals(atUser)) {
                                            // 如果是@全体，在当次聊天界面展示过之后，就不再@全体提示
                                            if (msgExt.getCustomInt() != 20) {
                                                hasAt = true;
                                                unreadNum = i + 1;
                                            }
                                            // 设置这批消息被提示了
                                            msgExt.setCustomInt(20);
                                            break;
                                        }
                                    }
                                }
                            }
                            // Without a mention, unreadNum ends at one past the index of the
                            // oldest unread message in the page.
                            if (!hasAt && !new TIMMessageExt(message).isRead()) {
                                unreadNum = i + 1;
                            }
                        }
                    }
                    // 第一次进入聊天界面时才需要这个判断
                    if (lastMessage == null) {
                        // 无论十条以下多少，只要存在@我的消息，就顶部提示
                        if (hasAt) {
                            // A mention anywhere in the first page takes priority over the unread
                            // count in the hint text.
                            jumpToTop.setText("有人@我");
                        } else {
                            // Counts of 100 or more display as "99+".
                            jumpToTop.setText(String.format("%s条未读消息", unreadNum >= 100 ? "99+" : unreadNum));
                        }
                        // 如果第一页的消息含有@或不读超过了10条，就顶部提示
                        if (hasAt || unreadNum > 10) {
                            MyLog.d("zch", "未读条数" + unreadNum);
                            jumpToTop.setVisibility(View.VISIBLE);
                            // The hint shows for any mention, or for more than 10 unread. Its
                            // target is the item count minus unreadNum; for example, 22 rows with
                            // unreadNum 12 gives 12 rows back to position 10.
                            scrollToPosition = adapter.getItemCount() - unreadNum;
                            jumpToTop.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    jumpToTop.setVisibility(View.GONE);
                                    recyclerView.smoothScrollToPosition(scrollToPosition);
                                }
                            });
                        }
                    }
                    // Marks the whole conversation read after each page, so opening the chat
                    // clears its unread count.
                    readMsg();
                    if (timMessages.size() > 0) {
                        // The oldest message of this page becomes the cursor. An empty page leaves
                        // the cursor unchanged.
                        lastMessage = timMessages.get(timMessages.size() - 1);
                    }
                    // The base time is set once, from the oldest message of the first page, and is
                    // not moved by later older pages.
                    if (shouldSetBaseTime && lastMessage != null) {
                        adapter.setBaseTime(lastMessage.timestamp());
                    }

                }
            }
        });
    }

    /**
     * The first page is 10 plus the unread count, capped at 500 once unread reaches 490; later
     * pages are 20. For example, 7 unread loads 17, 489 loads 499, and 600 loads 500.
     */
    private int getMsgPageRow() {
        return lastMessage == null ?
                (conExt.getUnreadMessageNum() < 490 ? (int) (10 + conExt.getUnreadMessageNum()) : 500) : 20;
    }

    /**
     * Rebuilds the group member list in two passes. The first pass takes names from group name
     * cards and finds me. It then reapplies mute state, refreshes rows and broadcasts completion.
     * The profile request then fills blank names from nicknames and refreshes and broadcasts
     * again, so listeners can get the done broadcast twice per call.
     */
    private void getGroupMember() {
        TIMGroupManagerExt.getInstance().getGroupMembers(id, new TIMValueCallBack<List<TIMGroupMemberInfo>>() {
            @Override
            public void onError(int code, String desc) {
            }

            @Override
            public void onSuccess(List<TIMGroupMemberInfo> timGroupMemberInfos) {
                // The static list is cleared in place, so every holder of this list object sees
                // the new members.
                groupMemberList.clear();
                for (TIMGroupMemberInfo i : timGroupMemberInfos) {
                    GroupMember member = new GroupMember(i);
                    String name = member.getMemberInfo().getNameCard();
                    member.setName(name);
                    // The name and its upper-cased pinyin are set from the name card here, and set
                    // again after profiles arrive when the card is blank.
                    member.setFullPinyin(PinyinUtils.getPingYin(name).toUpperCase());
                    groupMemberList.add(member);
                    // The current user is matched by IM identifier. The adapter receives the same
                    // entry for its per-row decisions.
                    if (i.getUser().equals(MyApplication.getMyApplication().getUserInfo().getIdentifier())) {
                        me = member;
                        MyLog.d("zch", "禁言时长"+me.getMemberInfo().getSilenceSeconds());

                        if (adapter != null) {
                            adapter.setMe(me);
                        }
                    }
                }
                // All member ids are collected for a single profile request.
                List<String> ids = new ArrayList<>();
                for (int j = 0; j < groupMemberList.size(); j++) {
                    ids.add(groupMemberList.get(j).getMemberInfo().getUser());
                }
                TIMFriendshipManager.getInstance().getUsersProfile(ids, new TIMValueCallBack<List<TIMUserProfile>>() {
                    @Override
                    public void onError(int code, String desc) {

                    }

                    @Override
                    public void onSuccess(List<TIMUserProfile> result) {
                        for (TIMUserProfile i : result) {
                            for (GroupMember l : groupMemberList) {
                                if (l.getMemberInfo().getUser().equals(i.getIdentifier())) {
                                    l.setUserProfile(i);
                                    String name = l.getMemberInfo().getNameCard();
                                    // A non-empty group name card wins over the profile nickname.
                                    if (TextUtils.isEmpty(name)) {
                                        name = i.getNickName();
                                    }
                                    l.setName(name);
                                    l.setFullPinyin(PinyinUtils.getPingYin(name).toUpperCase());
                                }
                            }
                        }
                        // 保存用户信息_名字/头像
                        adapter.notifyDataSetChanged();
                        // The second completion broadcast carries names filled from profiles.
                        LocalBroadcastManager.getInstance(ChatActivity.this).
                                sendBroadcast(new Intent("com.sellatia.fakao.action.ACTION_IM_GET_MEMBER_DONE"));
                    }
                });
                MyLog.d("zch", "刷新群成员");
                // This runs before profiles arrive, because me is now set. That unlocks the mute
                // check and the draft restore that wait on it.
                refreshGroup();
                adapter.notifyDataSetChanged();
                LocalBroadcastManager.getInstance(ChatActivity.this).
                        sendBroadcast(new Intent("com.sellatia.fakao.action.ACTION_IM_GET_MEMBER_DONE"));
            }
        });
    }

    /**
     * Sends a plain text message. Text from a broadcast is used as given, and empty text falls
     * back to the input with placeholders removed.
     */
    private void sendText(String content) {
        if (TextUtils.isEmpty(content)) {
            // 从输入框获取
            content = editContent.getText().toString().replace(zero, "");
        }
        // After placeholders are removed, text that is still empty is not sent, and the user gets
        // a toast.
        if (TextUtils.isEmpty(content)) {
            MyApplication.getMyApplication().toast("请输入内容", 0);
        } else {
            // Clearing the field fires the watcher, which puts the placeholder back.
            editContent.setText("");
            // 读取@列表
            List<String> atId = new ArrayList<>();
            // Only names whose "@name" still appears in the text become mention ids, so a mention
            // erased by editing drops out. For example, atMap {Ann→u1, Bob→u2} with text "@Ann hi"
            // gives [u1].
            for (String name : atMap.keySet()) {
                if (content.contains("@" + name)) {
                    atId.add(atMap.get(name));
                }
            }
            // atMap is cleared after each text send, so @ targets never carry over to the next text message.
            atMap.clear();
            // The text and the collected mention ids go into one custom text message.
            TIMMessage message = CustomMessage.createTextMessage(content, atId);
            sendCustomMessage(message);
        }
    }

    /**
     * Sends the input as a reply quoting replyMsg's content, with the same mention collection as
     * sendText.
     */
    private void sendReplyText() {
        String content = editContent.getText().toString().replace(zero, "");
        if (TextUtils.isEmpty(content)) {
            MyApplication.getMyApplication().toast("请输入内容", 0);
        } else {
            // Here the placeholder is set directly rather than relying on the empty-text watcher
            // step.
            editContent.setText(zero);
            replyContent.setVisibility(View.GONE);
            // The quoted name is the user's own nickname when quoting themselves, which stays null
            // if IMFragment has no profile yet. Otherwise it is the chat title in a one-to-one
            // chat, or the sender's profile nickname in a group.
            String name = null;
            if (replyMsg.isSelf()) {
                if (IMFragment.mySelf != null) {
                    name = IMFragment.mySelf.getNickName();
                }
            } else {
                if (type == TIMConversationType.C2C) {
                    name = this.name;
                } else {
                    name = replyMsg.getMessage().getSenderProfile().getNickName();
                }
            }
            // 读取@列表
            List<String> atId = new ArrayList<>();
            for (String na : atMap.keySet()) {
                if (content.contains("@" + na)) {
                    atId.add(atMap.get(na));
                }
            }

            atMap.clear();
            // The quoted time is the message timestamp in seconds times 1000, sent as a string.
            // For example, a timestamp of 12 becomes "12000".
            TIMMessage message = CustomMessage.createReplyTextMessage(content, name,
                    replyMsg.getNormalMessage().getContent(),
                    replyMsg.getMessage().timestamp() * 1000 + "", atId);

            sendCustomMessage(message);
            replyMsg = null;
        }
    }

    /**
     * Each send helper below builds one kind of TIMMessage through CustomMessage and hands it to
     * sendCustomMessage, which shows it and sends it.
     */
    private void sendImg(String url, int width, int height) {
        // 构建消息
        TIMMessage message = CustomMessage.createImgMessage(url, width, height);
        // A null message from the builder reaches sendCustomMessage, which shows the
        // creation-failed toast.
        sendCustomMessage(message);
    }

    private void sendVoice(String voiceUrl, int duration) {
        TIMMessage message = CustomMessage.createVoiceMessage(voiceUrl, duration);
        sendCustomMessage(message);
    }

    private void sendFile(String filePath, String name, long size) {
        TIMMessage message = CustomMessage.createFileMessage(filePath, name, size);
        sendCustomMessage(message);
    }

    private void sendGroupFile(String filePath, String name, long size) {
        TIMMessage message = CustomMessage.createGroupFileMsg(filePath, name, size);
        sendCustomMessage(message);
    }

    private void sendFinishHomework(String title) {
        TIMMessage message = CustomMessage.createFinishHomework(title);
        sendCustomMessage(message);
    }

    /**
     * The first argument becomes the message content and the second the count, both passed on as
     * given.
     */
    private void sendDakaMsg(String groupName, int homework) {
        TIMMessage message = CustomMessage.createDakaMsg(groupName, homework);
        sendCustomMessage(message);
    }

    /**
     * Builds the type 99 notice by hand, as NormalMessage JSON stored as the bytes of one custom
     * element.
     */
    private void sendSilentAllMsg(String name) {
        CustomMessage.NormalMessage message = new CustomMessage.NormalMessage(99);
        message.setContent(name);
        TIMMessage msg = new TIMMessage();
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(JSON.toJSONString(message).getBytes());
        // A non-zero result from addElement means the element was not added. The message is nulled
        // so sendCustomMessage reports a creation failure instead of sending it.
        if (msg.addElement(elem) != 0) {
            msg = null;
        }
        sendCustomMessage(msg);
    }

    // 只发送消息
    private void sendCustomMessage(TIMMessage message) {
        // Shows a message at once, sets its offline push data, tells the backend about @all
        // mentions, marks it and sends it on the current conversation. Every attempt is logged
        // with its result.
        if (message == null) {
            MyApplication.getMyApplication().toast("创建消息失败", 0);
        } else {
            // addMessage is posted to the main looper, because callers such as the OSS upload
            // callback may be on another thread. The row appears before the SDK confirms the send.
            final CustomMessage customMessage = new CustomMessage(message);
            (new Handler(getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    addMessage(customMessage);
                }
            });
            final CustomMessage.NormalMessage normalMessage = customMessage.getNormalMessage();
            // Offline push settings are built from the same NormalMessage and the conversation
            // type.
            message.setOfflinePushSettings(CustomMessage.getOffLineMsg(normalMessage, type));
            // @全体时通知服务器
            if (normalMessage.getAtUsers() != null && normalMessage.getAtUsers().size() > 0) {
                // A mention list containing "all" triggers one backend call carrying this user's
                // id. Its response is ignored.
                boolean atAll = false;
                for (String uid :normalMessage.getAtUsers()){
                    if (uid.equals("all")) {
                        atAll = true;
                    }
                }
                if (atAll) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
                    RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
                    RestClient.getImApiInterface().insertAtAll(body).enqueue(new Callback<BaseResponse>() {
                        @Override
                        public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {

                        }

                        @Override
                        public void onFailure(Call<BaseResponse> call, Throwable t) {

                        }
                    });
                }
            }
            // 把已提示标记放到消息的扩展属性里，设置为20
            TIMMessageExt messageExt = new TIMMessageExt(message);
            // Mark 20 is the value getLocalMessage treats as an already-shown mention, so the
            // user's own messages never raise the mention hint when the chat is reopened.
            messageExt.setCustomInt(20);
            // The row was already added, so success and failure both only redraw all rows.
            currentConversation.sendMessage(message, new TIMValueCallBack<TIMMessage>() {
                @Override
                public void onError(int code, String desc) {
                    log(normalMessage, id, type, String.valueOf(code));

                    MyLog.d("zch", "send message failed. code: " + code + " errmsg: " + desc);
                    // -1 is passed on failure and success alike, leaving it to the adapter to
                    // redraw the sent row.
                    adapter.notifyDataChange(-1);
                }

                @Override
                public void onSuccess(TIMMessage timMessage) {
                    log(normalMessage, id, type, "0");

                    MyLog.d("zch", "SendMsg ok");
                    adapter.notifyDataChange(-1);
                }
            });
        }
    }

    /**
     * Sends a forwarded message parsed from NormalMessage JSON to any conversation, which may be
     * another chat.
     */
    private void sendCustomMessage(TIMConversationType receiveType, String receiveId, String msg) {
        CustomMessage.NormalMessage normalMessage = JSON.parseObject(msg, CustomMessage.NormalMessage.class);
        if (normalMessage == null) {
            MyApplication.getMyApplication().toast("创建消息失败", 0);
        } else {
            // 发送前清空@列表
            normalMessage.setAtUsers(null);
            // Mentions are dropped before rebuilding, so a forwarded message never mentions anyone
            // in its new chat.
            TIMMessage imMessage = CustomMessage.createTimMessage(normalMessage);
            if (imMessage == null) {
                MyApplication.getMyApplication().toast("创建消息失败", 0);
            } else {
                imMessage.setOfflinePushSettings(CustomMessage.getOffLineMsg(normalMessage, receiveType));
                // 只有当前聊天发送消息，才立刻在聊天中显示出
                if (this.id.equals(receiveId)) {
                    // The message is shown here only when the target is this chat; otherwise the
                    // toast is the only feedback.
                    final CustomMessage customMessage = new CustomMessage(imMessage);
                    (new Handler(getMainLooper())).post(new Runnable() {
                        @Override
                        public void run() {
                            addMessage(customMessage);
                        }
                    });
                }
                // Unlike the main send path, this one toasts the outcome either way.
                TIMManager.getInstance().getConversation(receiveType, receiveId).sendMessage(imMessage, new TIMValueCallBack<TIMMessage>() {
                    @Override
                    public void onError(int code, String desc) {
                        log(normalMessage, receiveId, receiveType, String.valueOf(code));
                        MyApplication.getMyApplication().toast("发送消息失败", 0);
                        adapter.notifyDataChange(-1);
                    }

                    @Override
                    public void onSuccess(TIMMessage timMessage) {
                        log(normalMessage, receiveId, receiveType, "0");
                        MyApplication.getMyApplication().toast("发送成功", 0);

                        adapter.notifyDataChange(-1);
                    }
                });
            }
        }
    }

    /**
     * Reports each send attempt to the logging API. Groups are sent as 2 and one-to-one chats as
     * 1, and the result is "0" on success or the SDK error code. Its response and failures are
     * ignored.
     */
    private void log(CustomMessage.NormalMessage normalMessage, String receiveId, TIMConversationType receiveType, String success) {
        RestClient.getTestLogApi().log(MyApplication.getMyApplication().getUserInfo().getIdentifier(),
                receiveId,
                receiveType == TIMConversationType.Group ? 2 : 1,
                JSON.toJSONString(normalMessage),
                System.currentTimeMillis(),
                normalMessage.getType(),
                normalMessage.getContent(),
                DeviceUtil.getNetType(this),
                success
        ).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {

            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {

            }
        });
    }

    /**
     * Revokes the message at the position captured when the menu was opened. On success, that row
     * is redrawn.
     */
    private void revokeMsg(final int position) {
        conExt.revokeMessage(messageList.get(position).getMessage(), new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                // Error 6223 gets its own message; any other error shows the SDK's description and
                // code.
                if (code == 6223) {
                    MyApplication.getMyApplication().toast("撤回失败,已过撤回时效", 0);
                } else {
                    MyApplication.getMyApplication().toast("撤回失败" + desc + code, 0);
                }
            }

            @Override
            public void onSuccess() {
                adapter.notifyItemChanged(position);
            }
        });
    }

    /**
     * Passes null rather than a single message to the SDK read call. Success broadcasts an
     * unread-count refresh.
     */
    private void readMsg() {
        conExt.setReadMessage(null, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
            }

            @Override
            public void onSuccess() {
                LocalBroadcastManager.getInstance(ChatActivity.this).
                        sendBroadcast(new Intent("com.sellatia.fakao.action.ACTION_REFRESH_UNREAD_COUNT"));
            }
        });
    }


    @Override
    public void onClick(View v) {
        // Dispatches by view id. The back and right-title ids come from TitleView, which receives
        // this listener in onCreate.
        switch (v.getId()) {
            case R.id.back_:
                onBackPressed();
                break;
            case R.id.send:
                // While a quote is pending, send goes through the reply path; otherwise sendText
                // reads the input.
                if (replyMsg != null) {
                    sendReplyText();
                } else {
                    sendText(null);
                }
                break;

            case R.id.chat_hint_layout:
                // Joining from the call banner passes the room number and an ownership flag. The
                // flag is true only when the call group's owner is this user, and it is false
                // while chatRoomGroup has not loaded.
                if (chatRoomGroup != null) {
                    MyLog.d("zch", "own=" + chatRoomGroup.getGroupOwner());
                }
                VoiceCallActivity.startInstanceActivity(this, type, id, name, currentRoom,
                        chatRoomGroup != null && chatRoomGroup.getGroupOwner()
                                .equals(MyApplication.getMyApplication().getUserInfo().getIdentifier()), true);
                break;

            case R.id.img:
                // The keyboard is hidden and storage permission is requested before the permission
                // checks.
                DeviceUtil.hideSoftKeyboard(this, editContent);
                PermisionUtils.verifyStoragePermissions(this);
                int permission = ActivityCompat.checkSelfPermission(this,
                        "android.permission.READ_EXTERNAL_STORAGE");
                int permission2 = ActivityCompat.checkSelfPermission(this,
                        "android.permission.WRITE_EXTERNAL_STORAGE");
                // The chooser opens only when both storage permissions are granted. Otherwise
                // permission is requested again and a toast is shown.
                if (permission == PackageManager.PERMISSION_DENIED) {
                    PermisionUtils.verifyStoragePermissions(this);
                    MyApplication.getMyApplication().toast("请允许访问存储空间权限", 0);
                } else if (permission2 == PackageManager.PERMISSION_DENIED) {
                    PermisionUtils.verifyStoragePermissions(this);
                    MyApplication.getMyApplication().toast("请允许访问相机权限", 0);
                } else {
                    openChooseDialog();
                }
                break;

            case R.id.voice:
                // 如果在显示EditView中的普通输入，此时点了语音按钮
                if (inputLayout.getVisibility() == View.VISIBLE) {
                    // Switching from text to voice hides the keyboard and all three panels.
                    // Switching back shows the text row and opens the keyboard.
                    showInputOrVoiceLayout(false, false);
                    emojiView.hideEmojiView(this, false);
                    moreView.hideMoreView(this, false);
                    fastReplyView.hideFastReply(this, false);
                } else {
                    showInputOrVoiceLayout(true, true);
                }
                break;

            case R.id.emoji:
                // 点击显示表情输入
                if (emojiView.getVisibility() == View.VISIBLE) {
                    emojiView.hideEmojiView(this, false);
                } else {
                    // Opening any of the three panels first closes the other two, so at most one
                    // is open, and the text row is shown without the keyboard.
                    moreView.hideMoreView(this, false);
                    fastReplyView.hideFastReply(this, false);
                    emojiView.showEmojiView(this);
                    showInputOrVoiceLayout(true, false);
                }
                break;

            case R.id.edit_content:
                // 收起表情、更多和快捷回复
                emojiView.hideEmojiView(this, true);
                moreView.hideMoreView(this, true);
                fastReplyView.hideFastReply(this, true);
                break;

            case R.id.more:
                // 点击显示更多功能
                if (moreView.getVisibility() == View.VISIBLE) {
                    moreView.hideMoreView(this, false);
                } else {
                    // The more panel gets the panel type and whether me is owner or admin. That
                    // flag is false in one-to-one chats, where me stays null.
                    emojiView.hideEmojiView(this, false);
                    fastReplyView.hideFastReply(this, false);
                    moreView.showMoreView(this, type, me != null &&
                            (me.getMemberInfo().getRole() == TIMGroupMemberRoleType.Admin
                                    || me.getMemberInfo().getRole() == TIMGroupMemberRoleType.Owner));
                    showInputOrVoiceLayout(true, false);
                }
                break;

            case R.id.right1_:
                GroupDetailActivity.startInstanceActivity(this, id, name, faceUrl);
                break;

            // The fast-reply toggle follows the same close-others-then-show pattern as the emoji
            // and more buttons.
            case R.id.fast_input:
                // 点击快捷输入
                if (fastReplyView.getVisibility() == View.VISIBLE) {
                    fastReplyView.hideFastReply(this, false);
                } else {
                    emojiView.hideEmojiView(this, false);
                    moreView.hideMoreView(this, false);
                    fastReplyView.showFastReply(this);
                    showInputOrVoiceLayout(true, false);
                }
                break;
        }
    }

    /**
     * Fetches this user's status in the group and rebuilds the top area from it. Cards whose flag
     * is off are removed, enabled features are fetched (each adds its card through
     * sortListAndRefresh), and the voice-call banner is shown or hidden.
     */
    public void getGroupStatus() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("groupId", id);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        // The newest call replaces the field, so onDestroy cancels only the latest one.
        groupStatusCall = RestClient.getImApiInterface().getGroupStatus(body);
        groupStatusCall.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            // Only the first entry in the returned array is used; an empty or null
                            // result leaves the cards and banner unchanged.
                            List<GroupStatus> data = JSON.parseArray(result.getData(), GroupStatus.class);
                            if (data != null && data.size() > 0 && data.get(0).getResultStatus() != null) {
                                statusBean = data.get(0).getResultStatus();
                                // 剔除可能存在的一些按钮
                                List<View> temp = new ArrayList<>();
                                // Card types map to flags: 1 check-in and 2 homework use the sign
                                // and work flags, while 4 and 5 use the title and answer flags. A
                                // card is removed when its flag is anything but 1.
                                for (View view : topViewList) {
                                    if (((TopActionView) view).getType() == 1 && statusBean.getSignStatus() != 1) {
                                        temp.add(view);
                                    } else if (((TopActionView) view).getType() == 2 && statusBean.getWorkStatus() != 1) {
                                        temp.add(view);
                                    } else if (((TopActionView) view).getType() == 5 && statusBean.getAnswerStatus() != 1) {
                                        temp.add(view);
                                    } else if (((TopActionView) view).getType() == 4 && statusBean.getTitleStatus() != 1) {
                                        temp.add(view);
                                    }
                                }
                                // Removal is done afterwards from a separate list, because
                                // removing while iterating topViewList would fail.
                                topViewList.removeAll(temp);
                                viewPagerAdapter.notifyDataSetChanged();
                                // The container is hidden only when no cards remain. Cards fetched
                                // below show it again.
                                if (viewPagerAdapter.getCount() == 0) {
                                    container.setVisibility(View.GONE);
                                }

                                // 获取群内所有的群action
                                if (statusBean.getSignStatus() == 1 || statusBean.getWorkStatus() == 1) {
                                    // One call fetches both check-in and homework when either flag
                                    // is on, and each callback then re-checks its own flag.
                                    getCurrentGroupAction();
                                }

                                // An announcement flag of 1 fetches it and shows it in a dialog.
                                if (statusBean.getAnStatus() == 1) {
                                    getAnn();
                                }

                                // getDaily(1) and getDaily(2) become card types 4 and 5
                                // respectively.
                                if (statusBean.getTitleStatus() == 1) {
                                    getDaily(1);
                                }

                                if (statusBean.getAnswerStatus() == 1) {
                                    getDaily(2);
                                }

                                // 是否有正在进行的语音通话，有则提示并支持加入
                                if (statusBean.getChatStatus() > 0) {
                                    // A positive chat status is the voice room number, which is
                                    // also used as the IM group id for the participant count.
                                    currentRoom = statusBean.getChatStatus();
                                    chatHintLayout.setVisibility(View.VISIBLE);
                                    getVoiceGroup(statusBean.getChatStatus());
                                } else {
                                    chatHintLayout.setVisibility(View.GONE);
                                    currentRoom = 0;
                                    chatRoomGroup = null;
                                }
                            }
                            // Rows are redrawn after every successful response, including when no
                            // status came back.
                            adapter.notifyDataChange(-1);
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Calls cancelled by onDestroy or by a newer request end here silently; only
                // genuine failures print and toast.
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * Fetches the active check-in and homework with two requests that differ only in type, 1 then
     * 2, both filtered by status 2.
     */
    private void getCurrentGroupAction() {
        // 获取目前正在进行的群打卡/群作业
        if (getCurrentDaka != null) {
            // Both previous requests are cancelled before new ones start, so stale responses
            // cannot add cards.
            getCurrentDaka.cancel();
        }
        if (getCurrentHomework != null) {
            getCurrentHomework.cancel();
        }
        // The same JSONObject builds both bodies; it is serialized before type is changed for the
        // second request.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("groupId", id);
        jsonObject.put("type", 1);
        jsonObject.put("status", 2);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        getCurrentDaka = RestClient.getImApiInterface().getGroupAction(body);
        getCurrentDaka.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(tag, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            JSONObject object = JSON.parseObject(result.getData());
                            if (object != null) {
                                JSONArray array = object.getJSONArray("list");
                                if (array != null && array.size() > 0) {
                                    List<DakaAndHomework> list = JSON.parseArray(array.toString(), DakaAndHomework.class);
                                    if (list != null && list.size() > 0) {
                                        // Only the first list item becomes the card. A non-empty
                                        // customField replaces its username.
                                        daka = list.get(0);
                                        // customField不为空时用作发布者名称
                                        String customName = object.getString("customField");
                                        if (!TextUtils.isEmpty(customName)) {
                                            daka.setUsername(customName);
                                        }
                                        // The flag is re-checked at response time, because a later
                                        // getGroupStatus may have changed statusBean since the
                                        // request was sent.
                                        if (statusBean != null && statusBean.getSignStatus() == 1) {
                                            TopActionView topActionView = new TopActionView(ChatActivity.this);
                                            topActionView.setData(daka, 1);
                                            topActionView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // The card's own data is serialized for the detail
                                                    // screen, together with the card type and the group
                                                    // id.
                                                    HomeworkActivity.startInstanceActivity(ChatActivity.this,
                                                            JSON.toJSONString(((TopActionView) v).getData()),
                                                            ((TopActionView) v).getType(), id);
                                                }
                                            });
                                            sortListAndRefresh(topActionView);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        MyLog.d(tag, "getSubjectiveExam result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });

        // This overwrites type in the shared object; the check-in body already holds the earlier
        // string with type 1.
        jsonObject.put("type", 2);
        body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        getCurrentHomework = RestClient.getImApiInterface().getGroupAction(body);
        getCurrentHomework.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(tag, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            JSONObject object = JSON.parseObject(result.getData());
                            if (object != null) {
                                JSONArray array = object.getJSONArray("list");
                                if (array != null && array.size() > 0) {
                                    List<DakaAndHomework> list = JSON.parseArray(array.toString(), DakaAndHomework.class);
                                    if (list != null && list.size() > 0) {
                                        homework = list.get(0);
                                        // customField不为空时用作发布者名称
                                        String customName = object.getString("customField");
                                        if (!TextUtils.isEmpty(customName)) {
                                            homework.setUsername(customName);
                                        }
                                        if (statusBean != null && statusBean.getWorkStatus() == 1) {
                                            TopActionView topActionView = new TopActionView(ChatActivity.this);
                                            topActionView.setData(homework, 2);
                                            topActionView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    HomeworkActivity.startInstanceActivity(ChatActivity.this,
                                                            JSON.toJSONString(((TopActionView) v).getData()),
                                                            ((TopActionView) v).getType(), id);
                                                }
                                            });
                                            sortListAndRefresh(topActionView);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        MyLog.d(tag, "getSubjectiveExam result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * Fetches the group announcement and shows the first entry in a dialog, but only while the
     * screen is neither finishing nor destroyed.
     */
    public void getAnn() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("groupId", id);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        getAnnCall = RestClient.getImApiInterface().getAnn(body);
        getAnnCall.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            JSONObject object = JSON.parseObject(result.getData());
                            if (object != null) {
                                JSONArray array = object.getJSONArray("list");
                                if (array != null && array.size() > 0) {
                                    List<DakaAndHomework> list = JSON.parseArray(array.toString(), DakaAndHomework.class);
                                    if (list != null && list.size() > 0) {
                                        ann = list.get(0);
                                        // customField不为空时用作发布者名称
                                        String customName = object.getString("customField");
                                        if (!TextUtils.isEmpty(customName)) {
                                            ann.setUsername(customName);
                                        }
                                        // The screen-alive check keeps a late response from
                                        // showing a dialog on a closing screen.
                                        if (!isFinishing() && !isDestroyed()) {
                                            AnnDialog dialog = new AnnDialog(ChatActivity.this, ann);
                                            dialog.show();
                                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialogInterface) {
                                                    // Dismissing the dialog runs getGroupStatus again,
                                                    // which decides afresh whether an announcement needs
                                                    // fetching.
                                                    getGroupStatus();
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    // 只获取今天的
    public void getDaily(int type) {
        // 获取今天的每日一题
        JSONObject jsonObject = new JSONObject();
        // The type parameter shadows the conversation type field here. 1 and 2 select the two
        // daily-question kinds sent to the backend.
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("groupId", id);
        jsonObject.put("type", type);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        getDaily = RestClient.getImApiInterface().getTodayDailyQuestion(body);
        getDaily.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            // The card is added only if the matching title or answer flag is still
                            // 1 when the response arrives.
                            DailyQuestion dailyQuestion = JSON.parseObject(result.getData(), DailyQuestion.class);
                            if (statusBean != null &&
                                    ((type == 1 && statusBean.getTitleStatus() == 1)||
                                            (type == 2 && statusBean.getAnswerStatus() == 1))) {
                                TopActionView topActionView = new TopActionView(ChatActivity.this);
                                // Request type 1 becomes card type 4 and type 2 becomes card type
                                // 5, matching the removal rules in getGroupStatus.
                                topActionView.setData(dailyQuestion, type == 1 ? 4 : 5);
                                topActionView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The detail screen gets the content URL of the card that
                                        // was tapped, read from the view, along with the group id
                                        // and request type.
                                        DailyQuestionDetailActivity.startInstanceActivity(ChatActivity.this, ((TopActionView) v).getDaily().getContentUrl(),
                                                id, type);
                                    }
                                });
                                sortListAndRefresh(topActionView);
                            }
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * Puts a card into the pager, replacing any existing card of the same type. The list is then
     * sorted by each card's order value and the pager and container are shown.
     */
    private void sortListAndRefresh(TopActionView topActionView) {
        List<View> temp = new ArrayList<>();
        for (View view : topViewList) {
            if (((TopActionView) view).getType() == topActionView.getType()) {
                temp.add(view);
            }
        }
        // Removing same-type cards first keeps at most one card per type, even when responses
        // repeat after resumes.
        topViewList.removeAll(temp);
        // 刷新
        topViewList.add(topActionView);
        // 开始排序
        try {
            // Any exception thrown while sorting is printed, and the list is left in insertion
            // order.
            Collections.sort(topViewList, new Comparator<View>() {
                @Override
                public int compare(View o1, View o2) {
                    return ((TopActionView) o1).getOrder().compareTo(((TopActionView) o2).getOrder());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        viewPagerAdapter.notifyDataSetChanged();
        // Both pager and container are made visible, undoing the GONE set when the last card was
        // removed.
        pager.setVisibility(View.VISIBLE);
        container.setVisibility(View.VISIBLE);
        MyLog.d("zch", "刷新打卡" + topViewList.size());
    }

    /**
     * Asks the backend for a group voice room for this user and group, then opens the call screen
     * with the returned room number.
     */
    private void startGroupVoice() {
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        if (startVoiceCall != null) {
            startVoiceCall.cancel();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("identifier", MyApplication.getMyApplication().getUserInfo().getIdentifier());
        jsonObject.put("groupId", id);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        startVoiceCall = RestClient.getImApiInterface().startGroupVoice(body);
        startVoiceCall.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            // The response data is parsed as the integer room number. Both
                            // trailing flags are true, unlike the banner join, which computes
                            // ownership.
                            int roomNumber = Integer.parseInt(result.getData());
                            VoiceCallActivity.startInstanceActivity(ChatActivity.this, type, id, name, roomNumber, true, true);
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    remindDialog.dismiss();
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }


    /**
     * Same flow as startGroupVoice for a one-to-one chat, sending this user's identifier and the
     * peer id.
     */
    private void createSingleRoom() {
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        if (startVoiceCall != null) {
            startVoiceCall.cancel();
        }
        JSONObject jsonObject = new JSONObject();
        // The identifier, not the numeric user id, goes in the from field.
        jsonObject.put("fromRuserId", MyApplication.getMyApplication().getUserInfo().getIdentifier());
        jsonObject.put("toRuserId", id);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        startVoiceCall = RestClient.getImApiInterface().getSingleRoomId(body);
        startVoiceCall.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            int roomNumber = Integer.parseInt(result.getData());
                            VoiceCallActivity.startInstanceActivity(ChatActivity.this, type, id, name, roomNumber, true, true);
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    remindDialog.dismiss();
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * Looks up the voice room as an IM group to learn its owner and member count for the banner.
     */
    private void getVoiceGroup(int chatRoomId) {
        List<String> gids = new ArrayList<>();
        // The room number is turned into the group id string as is.
        gids.add(String.valueOf(chatRoomId));
        TIMGroupManagerExt.getInstance().getGroupDetailInfo(gids, new TIMValueCallBack<List<TIMGroupDetailInfo>>() {
            @Override
            public void onError(int code, String desc) {

            }

            @Override
            public void onSuccess(List<TIMGroupDetailInfo> timGroupDetailInfos) {
                if (timGroupDetailInfos != null && timGroupDetailInfos.size() > 0) {
                    chatRoomGroup = timGroupDetailInfos.get(0);
                    // Only the first detail returned is used. Errors leave the previous banner
                    // text unchanged.
                    chatCount.setText(String.format("%s人正在语音通话中", chatRoomGroup.getMemberNum()));
                }
            }
        });
    }

    /**
     * true shows the text row and optionally the keyboard. false shows the hold-to-talk button,
     * but only when RECORD_AUDIO is granted; otherwise the layout stays unchanged and a toast asks
     * for it.
     */
    private void showInputOrVoiceLayout(boolean showInputOrVoice, boolean showKeyboard) {
        if (showInputOrVoice) {
            inputLayout.setVisibility(View.VISIBLE);
            voiceLayout.setVisibility(View.GONE);
            // 重置底部语音图标样式
            voice.setImageResource(R.drawable.btn_voice);
            // 打开软键盘，请求焦点
            if (showKeyboard) {
                DeviceUtil.showSoftKeyboard(this);
            }
            // Focus is requested even without the keyboard, so the cursor stays in the input.
            editContent.requestFocus();
        } else {
            // 显示语音输入
            DeviceUtil.hideSoftKeyboard(this, editContent);
            // The recording permission is checked each time voice mode is entered.
            int permission3 = ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO);
            if (permission3 == PackageManager.PERMISSION_DENIED) {
                MyApplication.getMyApplication().toast("请允许语音权限", 0);
                PermisionUtils.verifyStoragePermissions(this);
            } else {
                inputLayout.setVisibility(View.GONE);
                voiceLayout.setVisibility(View.VISIBLE);
                voice.setImageResource(R.drawable.btn_kb_im);
                // 每次只有在点击才创建
                if (recorder == null) {
                    // One recorder is created and then reused for every recording until onDestroy
                    // stops it.
                    recorder = new Mp3Recorder();
                }
            }
        }
    }

    /**
     * Position 0 takes a photo and position 1 picks from the album.
     */
    public void openChooseDialog() {
        new BottomChooseDialog(this, "拍照", "相册", new BottomChooseDialog.OnOKClickListener() {
            @Override
            public void onClick(int position) {
                switch (position) {
                    case 0:
                        openCamera();
                        break;
                    case 1:
                        openPicture();
                        break;
                }
            }
        }).show();
    }

    /**
     * Output file of the last camera launch. It is set before the camera starts and read in the
     * request 1001 result.
     */
    File takePick;

    /**
     * Creates a timestamped JPEG path under external storage /temp/ and launches the camera with
     * request code 1001.
     */
    public void openCamera() {
        String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp/";
        File dir = new File(savePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The file is created only later by the camera; an empty or missing file is reported as a
        // failed pick.
        takePick = new File(dir, System.currentTimeMillis() + ".jpg");
        if (Build.VERSION.SDK_INT >= 24) {
            takePhotoBiggerThan7(takePick.getAbsolutePath());
        } else {
            try {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri mUri = Uri.fromFile(takePick);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
                startActivityForResult(takePictureIntent, 1001);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("image", e.getMessage());
                MyApplication.getMyApplication().toast("请打开摄像头的使用权限！", Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Inserts a MediaStore row whose DATA column is the takePick path and hands its content Uri to
     * the camera with read and write grants. A null insert result still launches the camera, but
     * without an output Uri.
     */
    private void takePhotoBiggerThan7(String path) {
        try {
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
            // The result handler reads takePick's length to decide whether capture succeeded.
            values.put(MediaStore.Images.Media.DATA, path);
            Uri mCameraTempUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (mCameraTempUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraTempUri);
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            }
            startActivityForResult(intent, 1001);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the album picker for up to five images with numbered selection, returning under
     * request code 1006.
     */
    public void openPicture() {
        Matisse.from(this)
                .choose(MimeType.ofImage())
                .countable(true)//true:选中后显示数字;false:选中后显示对号
                .maxSelectable(5)//最大选择数量为5
                .imageEngine(new MyMatisseGlideEngine())
                .forResult(1006);
    }

    // 文件最大长度
    public static long maxFileLength = 29360128L;


    /**
     * maxFileLength is 29360128 bytes, which is 28 × 1024 × 1024. The browser gets it as its size
     * filter, and both file result codes check it again before upload.
     */
    private void openFileBrowser() {
        //使用简单构造方法
        new LFilePicker()
                .withActivity(ChatActivity.this)
                .withRequestCode(1003)
                .withStartPath(Environment.getExternalStorageDirectory().getAbsolutePath())//指定初始显示路径
                .withTitle("音频选择")
                .withMaxNum(1)
                .withIsGreater(false)
                .withMutilyMode(false)
                .withChooseMode(true)
                .withFileSize(maxFileLength)//指定文件大小
                .start();
    }

    /**
     * Results are handled only with RESULT_OK. Request codes: 1001 camera, 1006 album, 1003 file
     * browser, 1020 document picker, 1008 and 1019 forward target, 1005 renamed peer, 1016 mention
     * pick.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The temp directory is created before any case, because compression writes its output
        // there.
        if (resultCode == RESULT_OK) {
            String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp/";
            File dir = new File(savePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            switch (requestCode) {
                case 1001:
                    // 系统相机拍照结果
                    if (takePick == null || takePick.length() <= 0) {
                        // A missing or zero-length capture file means the camera wrote nothing.
                        MyApplication.getMyApplication().toast("图片选择失败,请检查图片是否正常！", 0);
                    } else {
                        // The photo is compressed into a new temp file, which is what gets
                        // uploaded as an image.
                        File tem = new File(dir, System.currentTimeMillis() + ".jpg");
                        BitmapUtil.compressImage(takePick, tem);
                        uploadFile(tem, 2);
                    }
                    break;

                case 1006:
                    // Each chosen image is handled on its own and ends up as its own image
                    // message.
                    for (Uri uri : Matisse.obtainResult(data)) {
                        String path = BitmapUtil.getUriPath(this, uri);
                        if (TextUtils.isEmpty(path)) {
                            MyApplication.getMyApplication().toast("图片选择失败,请检查图片是否正常！", 0);
                            // One unreadable path returns at once, so images after it in the
                            // selection are not sent.
                            return;
                        } else {
                            // The loading dialog is shown for a fixed 1.5 s rather than until the
                            // uploads finish.
                            if (remindDialog != null && !remindDialog.isShowing()) {
                                remindDialog.show();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (remindDialog != null) {
                                            remindDialog.dismiss();
                                        }
                                    }
                                }, 1500);
                            }
                            final File photo = new File(path);
                            // GIF files are uploaded unchanged; other images are compressed first,
                            // with alpha kept, into the temp directory.
                            if (path.endsWith(".gif")) {
                                uploadFile(photo, 2);
                            } else {
                                Luban.with(this)
                                        .load(path)
                                        .setTargetDir(dir.getAbsolutePath())
                                        .setFocusAlpha(true)
                                        .setCompressListener(new OnCompressListener() {
                                            @Override
                                            public void onStart() {
                                            }

                                            @Override
                                            public void onSuccess(File file) {
                                                uploadFile(file, 2);
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                MyApplication.getMyApplication().toast("图片选择失败,请检查图片是否正常！", 0);
                                            }
                                        }).launch();
                            }
                        }
                    }
                    break;

                case 1003:
                    // Only the first path is used. An empty list returns without any message.
                    List<String> list = data.getStringArrayListExtra("paths");
                    if (list == null || list.size() == 0) {
                        return;
                    }
                    String path = list.get(0);
                    if (TextUtils.isEmpty(path)) {
                        MyApplication.getMyApplication().toast("文件选择异常", Toast.LENGTH_SHORT);
                    } else {
                        File file = new File(path);
                        // Files over 28 MiB are refused with a toast, and anything else is
                        // uploaded as a file message.
                        if (file.length() > maxFileLength) {
                            MyApplication.getMyApplication().toast("文件超过最大限制", Toast.LENGTH_SHORT);
                        } else {
                            uploadFile(file, 10);
                        }
                    }
                    break;

                case 1008:
                    // Both forward codes pass the target type, id and message JSON to the
                    // forwarding overload of sendCustomMessage.
                    TIMConversationType sendType = (TIMConversationType) data.getSerializableExtra("type");
                    String msg = data.getStringExtra("data");
                    String sendId = data.getStringExtra("id");
                    sendCustomMessage(sendType, sendId, msg);
                    break;

                case 1020:
                    List<String> docPaths = data.getStringArrayListExtra("SELECTED_DOCS");
                    if (docPaths != null && docPaths.size() > 0) {
                        String docPath = docPaths.get(0);
                        if (TextUtils.isEmpty(docPath)) {
                            MyApplication.getMyApplication().toast("文件选择异常", Toast.LENGTH_SHORT);
                        } else {
                            File docFile = new File(docPath);
                            if (docFile.length() > maxFileLength) {
                                MyApplication.getMyApplication().toast("文件超过最大限制", Toast.LENGTH_SHORT);
                            } else {
                                uploadFile(docFile, 10);
                            }
                        }
                    }
                    break;

                case 1019:
                    TIMConversationType receiveType = (TIMConversationType) data.getSerializableExtra("type");
                    String receiveMsg = data.getStringExtra("data");
                    String receiveId = data.getStringExtra("id");
                    sendCustomMessage(receiveType, receiveId, receiveMsg);
                    break;

                case 1005:
                    // The returned name and avatar replace the peer's, and the title is updated at
                    // once.
                    faceUrl = data.getStringExtra("faceUrl");
                    name = data.getStringExtra("name");
                    titleView.setTitle(name);
                    break;

                // 群的@提醒
                case 1016:
                    // The user already typed the "@" that opened the picker, so only the name is
                    // inserted. The map key is that bare name, which matches the "@"+name lookup
                    // at send time.
                    String atName = data.getStringExtra("name");
                    String uid = data.getStringExtra("id");
                    int index = editContent.getSelectionStart();
                    // 把@的谁插入编辑框
                    Editable edit = editContent.getEditableText();
                    // A cursor at the very end appends instead of inserting.
                    if (index >= 0 && index < edit.length()) {
                        edit.insert(index, atName);
                    } else {
                        edit.append(atName);
                    }
                    // 弹出键盘，用户继续输入
                    DeviceUtil.showSoftKeyboard(this);
                    // 源源不断的录入@的uid
                    atMap.put(atName, uid);
                    // A repeated name overwrites the earlier id in the map.
                    break;
            }
        }
    }

    /**
     * Uploads a file to OSS under a key prefix chosen by kind: 2 image, 3 voice, 10 file. Only
     * file uploads show the loading dialog.
     */
    private void uploadFile(final File file, final int type) {
        String key = null;
        // The success callback decides the message type from the object key prefix, not from this
        // argument.
        if (type == 2) {
            key = FileUploadUtil.objectKeyImg;
        } else if (type == 3) {
            key = FileUploadUtil.objectKeyVoice;
        } else if (type == 10) {
            // 走这个分支一定是发文件
            key = FileUploadUtil.objectKeyFile;
            if (!remindDialog.isShowing())
                remindDialog.show();
        }
        // Success and failure arrive through the OSS completion callback.
        FileUploadUtil.uploadFile(key, file, null, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                remindDialog.dismiss();
                MyLog.d("PutObject", "UploadSuccess");
                MyLog.d("ETag", result.getETag());
                MyLog.d("RequestId", result.getRequestId());
                File f = new File(request.getUploadFilePath());
                // The public URL of the uploaded object becomes the message payload.
                String url = MyApplication.oss.presignPublicObjectURL(FileUploadUtil.bucketName, request.getObjectKey());
                MyLog.d("zch", "url=" + url);
                // For images, width and height are read from the local file that was uploaded.
                if (request.getObjectKey().startsWith(FileUploadUtil.objectKeyImg)) {
                    int[] wh = BitmapUtil.getImgWH(request.getUploadFilePath());
                    sendImg(url, wh[0], wh[1]);
                } else if (request.getObjectKey().startsWith(FileUploadUtil.objectKeyVoice)) {
                    // The voice duration is looked up by file name. A missing entry sends nothing
                    // and asks the user to retry.
                    Integer d = durationMap.get(f.getName());
                    if (d != null) {
                        sendVoice(url, d);
                        durationMap.remove(f.getName());
                    } else {
                        MyApplication.getMyApplication().toast("语音出现异常，请重试", 0);
                    }
                    // The local MP3 is deleted once uploaded, whether or not a duration was found.
                    f.delete();
                } else if (request.getObjectKey().startsWith(FileUploadUtil.objectKeyFile)) {
                    // For files, the name and size come from the local copy.
                    sendFile(url, f.getName(), f.length());
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion,
                                  ServiceException serviceException) {
                // The failure UI runs through handler, which was created on the main thread, so
                // dismissing and toasting happen there.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            remindDialog.dismiss();
                            MyApplication.getMyApplication().toast("发送失败", Toast.LENGTH_SHORT);

                        }
                    });
                }
                if (clientExcepion != null) {
                    clientExcepion.printStackTrace();
                }
                if (serviceException != null) {
                    MyLog.d("ErrorCode", serviceException.getErrorCode());
                    MyLog.d("RequestId", serviceException.getRequestId());
                    MyLog.d("HostId", serviceException.getHostId());
                    MyLog.d("RawMessage", serviceException.getRawMessage());
                }
            }
        });
    }

    /**
     * Adds live messages for this conversation whose first element is custom or a group tip, then
     * reacts to the message type.
     */
    @Override
    public boolean onNewMessages(List<TIMMessage> list) {
        for (TIMMessage message : list) {
            if (message.getConversation().getPeer().equals(id) &&
                    (message.getElement(0).getType() == TIMElemType.Custom ||
                            message.getElement(0).getType() == TIMElemType.GroupTips)) {
                CustomMessage customMessage = new CustomMessage(message);
                addMessage(customMessage);
                // In groups, types 14, 15, 12 and 6 trigger a status re-fetch posted through the
                // handler, so the top cards and banner follow the new message.
                if ((customMessage.getNormalMessage().getType() == 14 ||
                        customMessage.getNormalMessage().getType() == 15 ||
                        customMessage.getNormalMessage().getType() == 12 ||
                        customMessage.getNormalMessage().getType() == 6) &&
                        type == TIMConversationType.Group) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getGroupStatus();
                        }
                    });
                } else if (customMessage.getNormalMessage().getType() == 99) {
                    // A type 99 notice broadcasts a friend-list change. A group tip broadcasts a
                    // member refresh, which this screen's own receiver turns into getGroupMember.
                    LocalBroadcastManager.getInstance(this).
                            sendBroadcast(new Intent("com.sellatia.fakao.action.ACTION_IM_FRIEND_CHANGE"));
                } else if (message.getElement(0).getType() == TIMElemType.GroupTips) {
                    MyLog.d("zch", "群系统消息");
                    LocalBroadcastManager.getInstance(this).
                            sendBroadcast(new Intent("com.sellatia.fakao.action.ACTION_REFRESH_GROUP_MEMBER"));
                }
            }

        }
        // Returning false leaves the messages available to other SDK listeners as well.
        return false;
    }

    @Override
    public boolean onMessagesUpdate(List<TIMMessage> list) {
        // Updates are ignored here; single-row redraws come through update() instead.
        return false;
    }


    /**
     * Inserts the emoji code "[name]" at the cursor, covered by an image span about 1.5 times the
     * text size. The text keeps the bracketed code, so sending sends the code itself.
     */
    @Override
    public void onClick(String emoji) {
        String str = "[" + emoji + "]";
        SpannableString ss = new SpannableString(str);
        //设置大小
        Drawable d = AssetsUtil.getEmojiNoblank(this, emoji, editContent.getTextSize() * 1.5f);
        // Both bounds use the intrinsic width, so the icon is drawn square. For example, 40 px
        // text gives roughly a 60 px icon.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicWidth());
        ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
        ss.setSpan(span, 0, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // A cursor at the end appends instead of inserting.
        int index = editContent.getSelectionStart();
        Editable edit = editContent.getEditableText();
        if (index >= 0 && index < edit.length()) {
            edit.insert(index, ss);
        } else {
            edit.append(ss);
        }
    }

    /**
     * Inserts the chosen quick reply at the cursor, or appends it when the cursor is at the end.
     */
    @Override
    public void onFastReplyClick(String content) {
        int index = editContent.getSelectionStart();
        Editable edit = editContent.getEditableText();
        if (index >= 0 && index < edit.length()) {
            edit.insert(index, content);
        } else {
            edit.append(content);
        }
    }

    /**
     * The panel's delete key sends a real DEL down and up, so the watcher's mention and
     * placeholder rules apply exactly as for a keyboard backspace.
     */
    @Override
    public void onDelete() {
        KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        KeyEvent keyEventUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
        editContent.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);
        editContent.onKeyUp(KeyEvent.KEYCODE_DEL, keyEventUp);
    }

    /**
     * Coordinates (-1, -1) mean a mention request for the row's sender. Any other pair opens the
     * item menu with a small pointer at the press point.
     */
    @Override
    public void onLongClick(int position, int x, int y) {
        MyLog.d("zch", "x=" + x + " y=" + y);
        // 是在@
        if (x == -1 && y == -1) {
            // 不是全体禁言状态，且自己没有被禁言
            if (!isSilentALL && me != null &&
                    me.getMemberInfo().getSilenceSeconds() <= System.currentTimeMillis() / 1000) {
                // Mentions work only when the user is not muted and me is known, which rules them
                // out in one-to-one chats.
                messageList.get(position).getMessage().getSender();
                // The row's sender name is the fallback. A non-empty name from the member list for
                // the same user takes over.
                String name = messageList.get(position).getGroupSenderName();
                // 刷新下群成员的名字并获取
                if (groupMemberList != null)
                    for (GroupMember l : groupMemberList) {
                        if (l.getMemberInfo().getUser().equals(messageList.get(position).getMessage().getSender())
                                && !TextUtils.isEmpty(l.getName())) {
                            name = l.getName();
                        }
                    }
                // The inserted text includes "@", while the map key is the bare name, as in the
                // picker path.
                String uid = messageList.get(position).getMessage().getSender();
                int index = editContent.getSelectionStart();
                // 把@的谁插入编辑框
                Editable edit = editContent.getEditableText();
                if (index >= 0 && index < edit.length()) {
                    edit.insert(index, "@" + name);
                } else {
                    edit.append("@" + name);
                }
                // 弹出键盘，用户继续输入
                DeviceUtil.showSoftKeyboard(this);
                // 源源不断的录入@的uid
                atMap.put(name, uid);
            }
        } else {
            // The pointer sits 5 dp left of and 10 dp above the touch point.
            TrianglePop pop = new TrianglePop(this);
            int triX = x - DeviceUtil.dp2px(this, 5);
            int triY = y - DeviceUtil.dp2px(this, 10);
            pop.showAtLocation(root, Gravity.LEFT | Gravity.TOP, triX, triY);
            ChatItemPop chatItemPop = new ChatItemPop(this, position, id, messageList.get(position), me, this);
            // The menu is centered horizontally on the touch and sits 10 dp plus its own height
            // above it. For example, x 500 with a 300 px wide menu gives cX 350.
            int cX = x - chatItemPop.getContentView().getMeasuredWidth() / 2;
            int cY = y - DeviceUtil.dp2px(this, 10) - chatItemPop.getContentView().getMeasuredHeight();
            chatItemPop.showAtLocation(root, Gravity.LEFT | Gravity.TOP, cX, cY);
            // Closing the menu also closes the pointer popup.
            chatItemPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    pop.dismiss();
                }
            });
        }
    }

    /**
     * Handles the menu actions by their labels: forward, reply, revoke, and the speaker and
     * earpiece modes.
     */
    @Override
    public void onChatItemClick(String s, int position, CustomMessage message) {
        switch (s) {
            case "转发":
                TransSendActivity.startInstanceActivity(this, JSON.toJSONString(message.getNormalMessage()));
                break;

            case "回复":
                // An unfocusable input means the user is muted, so a reply is refused with a
                // toast.
                if (!editContent.isFocusable()) {
                    MyApplication.getMyApplication().toast("禁言中", 0);
                } else {
                    replyContent.setText(CommentEmojiUtil.getEmojiString(this,
                            message.getNormalMessage().getContent(), replyContent.getTextSize()));
                    replyContent.setVisibility(View.VISIBLE);
                    replyMsg = message;
                }
                break;

            case "撤回":
                revokeMsg(position);
                break;

            case "使用扬声器模式":
                // 使用扬声器
                SharedPreferencesUtil.saveTingTongMode(this, false);
                // The speaker choice saves false and the earpiece choice saves true. The adapter
                // reapplies the mode either way.
                MyApplication.getMyApplication().toast("切换为使用扬声器播放", 0);
                adapter.toggleSpeaker();
                break;
            case "使用听筒模式":
                // 使用听筒
                SharedPreferencesUtil.saveTingTongMode(this, true);
                MyApplication.getMyApplication().toast("切换为使用听筒播放", 0);
                adapter.toggleSpeaker();
                break;
        }
    }

    /**
     * Runs 600 ms after the finger goes down. It creates a new MP3 in the app's podcasts
     * directory, vibrates briefly, resets the hint UI and starts the recorder.
     */
    Runnable recordRunnable = new Runnable() {
        @Override
        public void run() {
            // The nanoTime name keeps files from separate presses apart, and durationMap is keyed
            // by it.
            soundFile = new File(getExternalFilesDir(Environment.DIRECTORY_PODCASTS).getAbsolutePath()
                    + "/" + System.nanoTime() + ".mp3");
            boolean createSuccess = false;
            try {
                createSuccess = soundFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // If the file cannot be created, nothing records and a toast asks the user to retry.
            if (createSuccess) {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(100);
                // Each new recording clears the sent-at-limit flag.
                isVoiceSend = false;
                voiceHint.setText("手指上滑，取消发送");
                voiceHint.setBackgroundColor(0);
                voiceLevelLayout.setVisibility(View.VISIBLE);
                cancelVoice.setVisibility(View.GONE);
                voiceHintLayout.setVisibility(View.VISIBLE);
                voiceLevel.setImageDrawable(null);
                // The same recorder is reconfigured for each file and limited to maxVoice seconds.
                recorder.setOutputFile(soundFile.getAbsolutePath()).setMaxDuration(maxVoice).setCallback(new Mp3Recorder.Callback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onPause() {
                    }

                    @Override
                    public void onResume() {
                    }

                    @Override
                    public void onStop(int status) {
                    }

                    @Override
                    public void onReset() {
                    }

                    @Override
                    public void onRecording(double v, double voice) {
                        // The level is shown in bands of 5 from above 35 to above 80, across ten
                        // images, with none at 35 or below. For example, 62 shows level 6.
                        if (voice > 80) {
                            voiceLevel.setImageResource(R.drawable.voice_l10);
                        } else if (voice > 75) {
                            voiceLevel.setImageResource(R.drawable.voice_l9);
                        } else if (voice > 70) {
                            voiceLevel.setImageResource(R.drawable.voice_l8);
                        } else if (voice > 65) {
                            voiceLevel.setImageResource(R.drawable.voice_l7);
                        } else if (voice > 60) {
                            voiceLevel.setImageResource(R.drawable.voice_l6);
                        } else if (voice > 55) {
                            voiceLevel.setImageResource(R.drawable.voice_l5);
                        } else if (voice > 50) {
                            voiceLevel.setImageResource(R.drawable.voice_l4);
                        } else if (voice > 45) {
                            voiceLevel.setImageResource(R.drawable.voice_l3);
                        } else if (voice > 40) {
                            voiceLevel.setImageResource(R.drawable.voice_l2);
                        } else if (voice > 35) {
                            voiceLevel.setImageResource(R.drawable.voice_l1);
                        } else {
                            voiceLevel.setImageDrawable(null);
                        }
                        // Elapsed milliseconds are truncated to whole seconds. For example, 2500
                        // ms stores 2.
                        durationMap.put(soundFile.getName(), (int) (v / 1000));
                    }

                    @Override
                    public void onMaxDurationReached() {
                        // At the limit, the full 60 s is stored, the UI is reset and the file is
                        // uploaded at once. isVoiceSend stops the finger-up handler from sending
                        // or deleting it again.
                        if (!isVoiceSend) {
                            MyLog.d("zch", "满时间发送");
                            isVoiceSend = true;
                            durationMap.put(soundFile.getName(), maxVoice);
                            voiceHintLayout.setVisibility(View.GONE);
                            voiceLayout.setText("按住说话");
                            voiceLayout.setBackgroundResource(R.drawable.shape_white_round_solid_gray_border);
                            recorder.stop(1);
                            recorder.reset();
                            uploadFile(soundFile, 3);
                        }
                    }
                });
                recorder.start();
            } else {
                MyApplication.getMyApplication().toast("语音异常，请稍后重试", 0);
            }
        }
    };
    /**
     * maxVoiceY is a vertical drag distance equal to a third of the screen width, so 1080 px gives
     * 360 px. voiceY is the raw Y at finger down.
     */
    float maxVoiceY;
    float voiceY;

    /**
     * Implements hold-to-talk. Down schedules recording, moving past maxVoiceY shows the cancel
     * state, and up either sends, cancels or rejects a too-short recording.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        MyLog.d("zch", "v gid=" + v.getId() + "  event=" + event.getAction());
        if (v.getId() == voiceLayout.getId()) {
            switch (event.getAction()) {
                // Down stops any playing voice and remembers the starting Y.
                case MotionEvent.ACTION_DOWN:
                    // 录音前停止正在播放的语音
                    adapter.stopPlayVoice();
                    // 根据y的移动位置来确定是否取消录音，初始化y坐标
                    voiceY = event.getRawY();
                    // Any start still pending from a previous press is dropped before a new one is
                    // scheduled.
                    MyLog.d("zch", "初始" + voiceY);
                    // 延时0.6秒,防手抖
                    handler.removeCallbacks(recordRunnable);
                    // The button switches to its release-to-send look right away, before recording
                    // begins.
                    voiceLayout.setText("松开发送");
                    voiceLayout.setBackgroundResource(R.drawable.shape_round_gray999_solid);
                    // 防弹跳
                    recorder.stop(1);
                    // Stopping and resetting first clears any leftover recording before the
                    // delayed start.
                    recorder.reset();
                    // A press shorter than 600 ms never creates a file.
                    handler.postDelayed(recordRunnable, 600);
                    break;

                // Cancel is treated like lifting the finger, so an interrupted gesture still ends
                // the recording.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    MyLog.d("zch", "松手了1");
                    // 取消还没录音的倒计时
                    handler.removeCallbacks(recordRunnable);
                    MyLog.d("zch", "松手了2");
                    // 正在录音时才处理发送或取消
                    if (!isVoiceSend && recorder.getRecorderState() == 2) {
                        // 大于发送的距离
                        if (Math.abs(voiceY - event.getRawY()) > maxVoiceY) {
                            // A release past maxVoiceY deletes the file. A nearer release sends it
                            // only if at least one whole second was recorded; for example, 1.4 s
                            // sends and 0.9 s is rejected.
                            MyLog.d("zch", "取消发送");
                            soundFile.delete();
                        } else {
                            MyLog.d("zch", "发送");
                            // The duration comes from the last onRecording call for this file.
                            Integer d = durationMap.get(soundFile.getName());
                            if (d != null && d >= 1) {
                                uploadFile(soundFile, 3);
                            } else {
                                MyApplication.getMyApplication().toast("您的语音太短了", 0);
                                soundFile.delete();
                            }
                        }
                    }
                    // The recorder is stopped and reset and the hint closed on every release,
                    // whether the audio was sent, cancelled or never started.
                    recorder.stop(1);
                    recorder.reset();
                    MyLog.d("zch", "松手发送");
                    voiceHintLayout.setVisibility(View.GONE);
                    voiceLayout.setText("按住说话");
                    voiceLayout.setBackgroundResource(R.drawable.shape_white_round_solid_gray_border);
                    break;

                // 正在拖动
                case MotionEvent.ACTION_MOVE:
                    // After an automatic send at the limit, moves no longer change the hint.
                    if (!isVoiceSend) {
                        // 大于发送的距离
                        if (Math.abs(voiceY - event.getRawY()) > maxVoiceY) {
                            // Past the threshold the hint turns red and shows the cancel icon.
                            // Moving back inside restores the level meter.
                            voiceLayout.setText("松开取消");
                            voiceHint.setText("松开手指，取消发送");
                            voiceHint.setBackgroundColor(getResources().getColor(R.color.red34));
                            voiceLevelLayout.setVisibility(View.GONE);
                            cancelVoice.setVisibility(View.VISIBLE);
                            MyLog.d("zch", "取消发送中");
                        } else {
                            voiceLevelLayout.setVisibility(View.VISIBLE);
                            cancelVoice.setVisibility(View.GONE);
                            voiceLayout.setText("松开发送");
                            voiceHint.setText("手指上滑，取消发送");
                            voiceHint.setBackgroundColor(0);
                        }
                    }
                    break;
            }
        }
        // Every event is consumed, so the button keeps receiving the move and up events that
        // follow a down.
        return true;
    }

    /**
     * Redraws only the first row whose message matches the locator from TimConfig; other
     * observables and arguments are ignored.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (o instanceof TimConfig) {
            if (arg instanceof TIMMessageLocator) {
                TIMMessageLocator message = (TIMMessageLocator) arg;
                for (int i = 0; i < messageList.size(); i++) {
                    CustomMessage customMessage = messageList.get(i);
                    TIMMessageExt messagesExt = new TIMMessageExt(customMessage.getMessage());
                    // The comparison goes through the SDK's message extension, and the loop stops
                    // at the first match.
                    if (messagesExt.checkEquals(message)) {
                        adapter.notifyItemChanged(i);
                        return;
                    }
                }
            }
        }
    }
}
