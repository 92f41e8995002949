/*
 * Renders a list of chat messages as RecyclerView rows. Each message gets a row layout from its
 * numeric type, or -1 when it has been revoked. Binding fills the shared parts of a row (sender
 * name, role badge, avatars, alignment, time label) and then the parts for that type. One
 * MediaPlayer serves every voice row: currentPlayVoiceId and currentUrl record what is playing,
 * and each play change calls notifyDataSetChanged so the playing row shows its animation. Call
 * notifyDataChange before any binding, because it builds the showTime map that onBindViewHolder
 * reads. Long presses go to OnItemLongClick with the last touch-down point, and a failed send can
 * be retried from its status icon, with each retry reported through RestClient.
 */
package com.sellatia.fakao.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.PhotosActivity;
import com.sellatia.fakao.activity.WebActivity;
import com.sellatia.fakao.activity.im.ChatActivity;
import com.sellatia.fakao.activity.im.DailyQuestionDetailActivity;
import com.sellatia.fakao.activity.im.GroupFileActivity;
import com.sellatia.fakao.activity.im.NameCardActivity;
import com.sellatia.fakao.entry.CustomMessage;
import com.sellatia.fakao.entry.CustomMessage.NormalMessage;
import com.sellatia.fakao.entry.GroupMember;
import com.sellatia.fakao.entry.MainPost;
import com.sellatia.fakao.fragment.im.IMFragment;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.BbsTools;
import com.sellatia.fakao.util.CommentEmojiUtil;
import com.sellatia.fakao.util.DateUtil;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.FileUtil;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.util.TopicPropertiesUtil;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMGroupMemberRoleType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageStatus;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.message.TIMMessageExt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.Holder> {
    /**
     * Held by reference. Adapter positions index straight into this list, so after changing it
     * call notifyDataChange to rebuild the time labels and refresh the rows.
     */
    List<CustomMessage> messagelist;
    Activity context;
    TIMConversationType type;
    OnItemLongClick longClick;
    /**
     * Raw screen coordinates of the last ACTION_DOWN on any message body. All rows share them, and
     * content long-press handlers pass them to the callback.
     */
    int popX = 0;
    int popY = 0;
    /**
     * The one player shared by all voice rows. toggleSpeaker replaces it with a new instance, and
     * releasePlayer ends it.
     */
    MediaPlayer mediaPlayer;
    /**
     * Unique id of the voice message being prepared or played. 0 means none. The bind code
     * compares it with each row's message id to pick the animated icon.
     */
    long currentPlayVoiceId;
    /**
     * URL of the last voice message started. toggleSpeaker uses it to restart playback on the new
     * player.
     */
    String currentUrl;
    /**
     * Gap in seconds (message timestamps are seconds, see the * 1000 in onBindViewHolder) that
     * must pass before another time label is shown.
     */
    final long step = 300;
    private long baseTime;
    /**
     * Maps a position to true when that row shows its time. It stays null until notifyDataChange
     * has run.
     */
    SparseBooleanArray showTime;
    GroupMember me;
    /**
     * For the other party in a one-to-one chat. A non-empty name is used as the sender name of
     * every message not sent by me, ahead of the group member lookup.
     */
    private String name;
    private String faceUrl;
    private String uid;
    /**
     * Routes voice playback between earpiece and loudspeaker.
     */
    AudioManager manager;
    /**
     * Opens post details when a shared post (type 18) is tapped.
     */
    BbsTools bbsTools;

    /** Redraws the rows when a voice message ends, so the playing row stops animating. */
    private final MediaPlayer.OnCompletionListener redrawOnCompletion = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            notifyDataSetChanged();
        }
    };

    /**
     * Creates a MediaPlayer right away, so the voice code can use it without creating one. Stable
     * ids are switched on, with getItemId returning the message's unique id.
     */
    public ChatAdapter(List<CustomMessage> messagelist, Activity context, TIMConversationType type, OnItemLongClick longClick) {
        // Direct assignment, so later changes the caller makes to messagelist show up here after a
        // notify call.
        this.messagelist = messagelist;
        this.context = context;
        this.type = type;
        this.longClick = longClick;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(redrawOnCompletion);
        setHasStableIds(true);
        // May be null, and the speaker methods check for that before routing audio.
        manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        bbsTools = new BbsTools(context);
    }

    public void setMe(GroupMember me) {
        this.me = me;
    }

    /**
     * faceUrl sets the other party's avatar in one-to-one chats, and uid is what that avatar's
     * click opens. A non-empty name replaces the per-message sender lookup.
     */
    public void setNameAndFaceUrl(String name, String faceUrl, String uid) {
        this.name = name;
        this.faceUrl = faceUrl;
        this.uid = uid;
    }

    /**
     * Once released, the shared player cannot be used again. Only toggleSpeaker creates a new one,
     * so call this when the adapter is finished with.
     */
    public void releasePlayer() {
        mediaPlayer.stop();
        mediaPlayer.release();
    }

    /**
     * Makes a new player so the stream type can be set before any data source, then routes audio
     * by the earpiece preference. If a voice was playing it restarts the same URL from the
     * beginning. The old player is released whether or not it was playing.
     */
    public void toggleSpeaker() {
        boolean isTT = SharedPreferencesUtil.isTingTongMode(context);
        boolean isPlaying = false;
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            isPlaying = true;
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // The completion listener has to be attached again because this is a new instance. Without
        // it the playing row would keep animating after the clip ends.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(redrawOnCompletion);
        // With no AudioManager the new player is left unconfigured and nothing is restarted, even
        // if a voice was playing.
        if (manager != null) {
            // Earpiece mode: speakerphone off, communication mode, voice-call stream. Otherwise:
            // normal mode, speakerphone on, music stream.
            if (isTT) {
                manager.setSpeakerphoneOn(false);
                manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                if (mediaPlayer != null) {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                }
            } else {
                manager.setMode(AudioManager.MODE_NORMAL);
                manager.setSpeakerphoneOn(true);
                if (mediaPlayer != null) {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
            }

            // prepare() is synchronous here, so no prepared listener is needed. currentPlayVoiceId
            // is left as it is, so the same row keeps animating.
            if (isPlaying) {
                try {
                    mediaPlayer.setDataSource(currentUrl);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    mediaPlayer.reset();
                    // On failure, clearing the id and redrawing stops the row from showing an
                    // animation for audio that never started.
                    currentPlayVoiceId = 0;
                    notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Puts the device back in normal mode with the loudspeaker on. The player itself is not
     * touched.
     */
    public void resetSpeaker() {
        if (manager != null) {
            manager.setMode(AudioManager.MODE_NORMAL);
            manager.setSpeakerphoneOn(true);
        }
    }

    /**
     * currentPlayVoiceId is kept, but the redraw still drops the animation because the bind check
     * also requires isPlaying().
     */
    public void stopPlayVoice() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            notifyDataSetChanged();
        }
    }

    public void setBaseTime(long baseTime) {
        this.baseTime = baseTime;
    }

    /**
     * Recomputes the time labels for the whole list, then notifies. A row shows its time when it
     * is more than step seconds after the last row that showed one. For example, timestamps 1000,
     * 1200, 1350 give shown, hidden (200 after 1000), shown (350 after 1000). The first message
     * shows its time for any real epoch timestamp, because the baseline starts at 0.
     */
    public void notifyDataChange(int position) {
        showTime = new SparseBooleanArray();
        long afterLastTime = 0;
        for (int i = 0; i < messagelist.size(); i++) {
            long now = messagelist.get(i).getMessage().timestamp();
            if (now - afterLastTime > step) {
                showTime.put(i, true);
                afterLastTime = now;
            }
        }
        // A negative position asks for a full refresh. Any other position is reported as one
        // inserted row.
        if (position < 0) {
            notifyDataSetChanged();
        } else if (position == 0) {
            notifyItemInserted(position);
        } else {
            notifyItemInserted(position);
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Maps type codes to row layouts. 8 and 9 share the daily-question layout, and 17 and 18
        // share the share layout. Revoked (-1), group-system (-2) and types 7, 12 to 15 and 99 use
        // the system layout, whose avatars are hidden. Unknown types get the text layout, but the
        // bind switch has no case for them, so only the shared row fields are filled.
        switch (viewType) {
            case 1:
                return new TextHolder(LayoutInflater.from(context).inflate(R.layout.item_chat_text, parent, false));
            case 2:
                return new ImgHolder(LayoutInflater.from(context).inflate(R.layout.item_chat_img, parent, false));
            case 3:
                return new VoiceHolder(LayoutInflater.from(context).inflate(R.layout.item_chat_voice, parent, false));
            case 4:
                return new ReplyHolder(LayoutInflater.from(context).inflate(R.layout.item_chat_reply, parent, false));
            case 5:
                return new DakaHolder(LayoutInflater.from(context).inflate(R.layout.item_chat_daka, parent, false));
            case 6:
                return new FinishHomeworkHolder(LayoutInflater.from(context).inflate(R.layout.item_chat_finish_homework, parent, false));
            case 8:
            case 9:
                return new DaylyHolder(LayoutInflater.from(context).inflate(R.layout.item_chat_dayly_question, parent, false));
            case 10:
                return new FileHolder(LayoutInflater.from(context).inflate(R.layout.item_chat_file, parent, false));
            case 11:
                return new GroupFileHolder(LayoutInflater.from(context).inflate(R.layout.item_chat_group_file, parent, false));
            case 17:
            case 18:
                return new ShareBBsHolder(LayoutInflater.from(context).inflate(R.layout.item_chat_share_bbs, parent, false));
            case -2:
            case -1:
            case 7:
            case 12:
            case 13:
            case 14:
            case 15:
            case 99:
                return new SystemMsgHolder(LayoutInflater.from(context).inflate(R.layout.item_chat_system, parent, false));
            default:
                return new TextHolder(LayoutInflater.from(context).inflate(R.layout.item_chat_text, parent, false));
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull final Holder holder, final int position) {
        // Binds in three stages: the shared header (sender, avatars, time), the content for the
        // view type, then the send-status icon for text and reply rows. Holders are recycled, so
        // every visibility and listener that can change is set again here.
        final NormalMessage message = getMsg(position);
        final CustomMessage customMessage = messagelist.get(position);
        final TIMMessage timMessage = messagelist.get(position).getMessage();
        // Hidden first because holders are recycled. It is shown again below only for a group
        // owner or admin.
        if (holder.groupRole != null) {
            holder.groupRole.setVisibility(View.GONE);
        }
        String senderName = "";
        // Own messages show my avatar on the right and use a fixed self label as the sender name.
        // Revoke and announcement texts use that label.
        if (timMessage.isSelf()) {
            if (IMFragment.mySelf != null) {
                Glide.with(context).load(IMFragment.mySelf.getAvatar()).apply(GlideOption.getAvatarOpt()).into(holder.avatar2);
            }
            senderName = "你";
        } else {
            // Sender name order: the one-to-one name field, then the last group member whose user
            // id matches the sender, then the nickname from the sender profile.
            if (!TextUtils.isEmpty(name)) {
                senderName = name;
            } else if (ChatActivity.groupMemberList != null) {
                for (GroupMember groupMember : ChatActivity.groupMemberList) {
                    if (groupMember.getMemberInfo().getUser().equals(timMessage.getSender())) {
                        senderName = groupMember.getName();
                    }
                }
            }
            if (TextUtils.isEmpty(senderName)) {
                senderName = timMessage.getSenderProfile().getNickName();
            }

            if (holder.name != null) {
                holder.name.setText(senderName);
                // Looks the sender up again to pick the role badge. Only Owner and Admin get one;
                // other roles keep the hidden state set above.
                if (ChatActivity.groupMemberList != null) {
                    for (GroupMember groupMember : ChatActivity.groupMemberList) {
                        if (groupMember.getMemberInfo().getUser().equals(timMessage.getSender())) {

                            if (groupMember.getMemberInfo().getRole() == TIMGroupMemberRoleType.Owner) {
                                holder.groupRole.setBackgroundResource(R.drawable.banzhuren_name_bg);
                                holder.groupRole.setText("班主任");
                                holder.groupRole.setVisibility(View.VISIBLE);
                            } else if (groupMember.getMemberInfo().getRole() == TIMGroupMemberRoleType.Admin) {
                                holder.groupRole.setBackgroundResource(R.drawable.guanliyuan_name_bg);
                                holder.groupRole.setText("管理员");
                                holder.groupRole.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }

            // In one-to-one chats the avatar comes from setNameAndFaceUrl. In groups it comes from
            // the message's sender profile.
            if (type == TIMConversationType.C2C) {
                Glide.with(context).load(faceUrl).apply(GlideOption.getAvatarOpt()).into(holder.avatar1);
            } else {
                Glide.with(context).load(timMessage.getSenderProfile().getFaceUrl()).apply(GlideOption.getAvatarOpt()).into(holder.avatar1);
            }
        }
        // Opens the other party's name card: by uid in one-to-one chats, or by the sender's id
        // together with the group peer in groups.
        holder.avatar1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == TIMConversationType.C2C) {
                    NameCardActivity.startInstanceActivity(context, uid, null, false);
                } else {
                    NameCardActivity.startInstanceActivity(context, timMessage.getSenderProfile().getIdentifier(), timMessage.getConversation().getPeer(), true);
                }
            }
        });
        holder.avatar1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Passes -1, -1 in place of touch coordinates, which separates an avatar long
                // press from a long press on the message body.
                longClick.onLongClick(holder.getAdapterPosition(), -1, -1);
                return true;
            }
        });


        // My own avatar always opens my own card, with the group peer included in group chats.
        holder.avatar2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == TIMConversationType.C2C) {
                    NameCardActivity.startInstanceActivity(context, MyApplication.getMyApplication().getUserInfo().getIdentifier(), null, false);
                } else {
                    NameCardActivity.startInstanceActivity(context, MyApplication.getMyApplication().getUserInfo().getIdentifier(), timMessage.getConversation().getPeer(), true);
                }
            }
        });

        // The spacer appears only above the first row.
        if (position == 0) {
            holder.blank.setVisibility(View.VISIBLE);
        } else {
            holder.blank.setVisibility(View.GONE);
        }

        holder.linearLayout.setGravity(timMessage.isSelf() ? Gravity.RIGHT : Gravity.LEFT);
        if (holder.name != null) {
            holder.name.setVisibility(timMessage.isSelf() ? View.GONE : View.VISIBLE);
        }

        // INVISIBLE rather than GONE keeps the hidden avatar's space, so bubbles stay indented on
        // both sides.
        holder.avatar1.setVisibility(timMessage.isSelf() ? View.INVISIBLE : View.VISIBLE);
        holder.avatar2.setVisibility(timMessage.isSelf() ? View.VISIBLE : View.INVISIBLE);

        // Timestamps are in seconds, so they are scaled to milliseconds for Date. Positions never
        // put in showTime read as false.
        String time = DateUtil.getDayHHmm(new Date(timMessage.timestamp() * 1000));
        if (showTime.get(position)) {
            holder.time.setVisibility(View.VISIBLE);
            holder.time.setText(time);
        } else {
            holder.time.setVisibility(View.GONE);
        }

        //普通消息状态
        ImageView statusView = null;

        switch (getItemViewType(position)) {
            case 1:
                TextHolder textHolder = (TextHolder) holder;
                // Emoji images are drawn at 1.5 times the resized text size. LinkMovementMethod
                // makes links in the text clickable.
                TopicPropertiesUtil.resizeText(context, textHolder.textView);
                textHolder.textView.setText(CommentEmojiUtil.getEmojiString(context, message.getContent(), textHolder.textView.getTextSize() * 1.5f));
                textHolder.textView.setMovementMethod(LinkMovementMethod.getInstance());
                // Own messages get the "mine" bubble with white text and links. Others get the
                // "other" bubble with dark text and blue links.
                if (timMessage.isSelf()) {
                    textHolder.textView.setBackgroundResource(R.drawable.chat_my_bg);
                    textHolder.textView.setTextColor(context.getResources().getColor(R.color.white));
                    textHolder.textView.setLinkTextColor(context.getResources().getColor(R.color.white));
                } else {
                    textHolder.textView.setBackgroundResource(R.drawable.chat_other_bg);
                    textHolder.textView.setTextColor(context.getResources().getColor(R.color.text_dark));
                    textHolder.textView.setLinkTextColor(context.getResources().getColor(R.color.text_blue));
                }
                // Returning false reports the long press as not consumed. The coordinates come
                // from the ACTION_DOWN stored just before.
                textHolder.textView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        longClick.onLongClick(holder.getAdapterPosition(), popX, popY);
                        return false;
                    }
                });
                // Records where the finger went down and returns false, so click and long-press
                // handling still go ahead. The long press fires after this, so popX/popY hold this
                // touch.
                textHolder.textView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            popX = (int) event.getRawX();
                            popY = (int) event.getRawY();
                            MyLog.d("chat", "item touch down");
                        }
                        return false;
                    }
                });
                statusView = textHolder.status;
                break;
            case 2:
                final ImgHolder imgHolder = (ImgHolder) holder;
                // Fits the image between a minimum side (dp60, one third of contentWidth) and a
                // maximum side (dp80, three quarters of it), keeping the aspect ratio where it
                // can. GIFs use a 38dp minimum and half the width as maximum.
                ViewGroup.LayoutParams params = imgHolder.img.getLayoutParams();
                int dp80 = imgHolder.contentWidth * 3 / 4;
                int dp60 = imgHolder.contentWidth / 3;
                if (message.getUrl() != null && (message.getUrl().endsWith(".gif") || message.getUrl().endsWith(".GIF"))) {
                    dp60 = DeviceUtil.dp2px(context, 38);
                    dp80 = imgHolder.contentWidth / 2;
                }
                // Both dimensions are needed for sizing. Otherwise a dp80 square is used.
                if (message.getWidth() * message.getHeight() > 0) {
                    // Landscape, e.g. contentWidth 600, image 1200x300: width = min(1200, 450) =
                    // 450, height = 450*300/1200 = 112. That is below dp60 = 200, so height = 200
                    // and width = 1200*200/300 = 800, capped to 450. Result: 450x200.
                    if (message.getWidth() > message.getHeight()) {
                        params.width = message.getWidth() > dp80 ? dp80 : (int) message.getWidth();
                        //高要按比例缩放
                        params.height = (int) (params.width * message.getHeight() / message.getWidth());
                        //当高小于dp60时，宽要按比例缩放
                        if (params.height < dp60) {
                            params.height = dp60;
                            params.width = (int) (message.getWidth() * dp60 / message.getHeight());
                            if (params.width > dp80) {
                                params.width = dp80;
                            }
                        }
                    } else {
                        // Portrait mirror of the branch above: cap the height at dp80, scale the
                        // width, raise a too-narrow width to dp60 and rescale the height, capped
                        // at dp80.
                        params.height = message.getHeight() > dp80 ? dp80 : (int) message.getHeight();
                        params.width = (int) (params.height * message.getWidth() / message.getHeight());
                        if (params.width < dp60) {
                            params.width = dp60;
                            params.height = (int) (message.getHeight() * dp60 / message.getWidth());
                            if (params.height > dp80) {
                                params.height = dp80;
                            }
                        }
                    }
                } else {
                    params.width = dp80;
                    params.height = dp80;
                }
                imgHolder.img.setLayoutParams(params);
                // Skips the reload when the recycled holder already shows this URL.
                // currentShowingImg is set only when a load succeeds, so a failed load is tried
                // again on the next bind.
                imgHolder.loadingImg = message.getUrl();
                if (imgHolder.currentShowingImg == null || !imgHolder.currentShowingImg.equals(imgHolder.loadingImg)) {
                    Glide.with(context).load(message.getUrl()).apply(GlideOption.getRoundGrayWithSizeOpt(5, params.width, params.height)).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            imgHolder.currentShowingImg = imgHolder.loadingImg;
                            return false;
                        }
                    }).into(((ImgHolder) holder).img);
                }
                ((ImgHolder) holder).img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayList<String> imgs = new ArrayList<>();
                        int currentPosition = 0;
                        for (int i = 0; i < getItemCount(); i++) {
                            NormalMessage normalMessage = messagelist.get(i).getNormalMessage();
                            if (normalMessage.getType() == 2) {
                                imgs.add(normalMessage.getUrl());
                                if(holder.getAdapterPosition() == i){
                                    currentPosition = imgs.size() - 1;
                                }
                            }
                        }
                        PhotosActivity.startInstanceActivity(context, imgs, currentPosition);
                    }
                });
                ((ImgHolder) holder).img.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        longClick.onLongClick(holder.getAdapterPosition(), popX, popY);
                        return false;
                    }
                });
                ((ImgHolder) holder).img.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            popX = (int) event.getRawX();
                            popY = (int) event.getRawY();
                            MyLog.d("chat", "item touch down");
                        }
                        return false;
                    }
                });
                break;
            case 3:
                final VoiceHolder voiceHolder = (VoiceHolder) holder;
                // Own voice messages show the right-hand bubble. Others show the left one plus an
                // unread dot, until the message's custom int is 2, which the click handler sets.
                if (timMessage.isSelf()) {
                    voiceHolder.myVoice.setVisibility(View.VISIBLE);
                    voiceHolder.otherVoice.setVisibility(View.GONE);
                    voiceHolder.myTime.setText(String.format("%s\"", message.getAudioDuration()));
                } else {
                    voiceHolder.otherVoice.setVisibility(View.VISIBLE);
                    voiceHolder.myVoice.setVisibility(View.GONE);
                    voiceHolder.otherTime.setText(String.format("%s\"", message.getAudioDuration()));
                    if (new TIMMessageExt(timMessage).getCustomInt() == 2) {
                        voiceHolder.isRead.setVisibility(View.GONE);
                    } else {
                        voiceHolder.isRead.setVisibility(View.VISIBLE);
                    }

                }
                // The animated icons show only while this message is current and the player is
                // actually playing. needSetImg then makes the next idle bind load the static
                // icons.
                if (currentPlayVoiceId == timMessage.getMsgUniqueId() && mediaPlayer != null && mediaPlayer.isPlaying()) {
                    voiceHolder.needSetImg = true;
                    Glide.with(context).asGif().load(R.drawable.my_voice_anim).into(voiceHolder.myImg);
                    Glide.with(context).asGif().load(R.drawable.other_voice_anim).into(voiceHolder.otherImg);
                } else {
                    // Static icons are loaded only after an animation was shown (or on the
                    // holder's first bind). needSetImg is cleared once either one is ready.
                    if (voiceHolder.needSetImg) {
                        Glide.with(context).load(R.drawable.my_voice).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                voiceHolder.needSetImg = false;
                                return false;
                            }
                        }).into(((VoiceHolder) holder).myImg);
                        Glide.with(context).load(R.drawable.other_voice).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                voiceHolder.needSetImg = false;
                                return false;
                            }
                        }).into(voiceHolder.otherImg);
                    }
                }
                // The bubble grows linearly with duration: 50dp at 0 seconds and contentWidth at
                // 60 seconds. For example, contentWidth 600px, a 150px minimum and 20s give
                // 450*20/60 + 150 = 300px. Integer division, and durations over 60 are not capped
                // here.
                int minVoiceWidth = DeviceUtil.dp2px(context, 50);
                int maxVoiceWidth = (holder.contentWidth - minVoiceWidth) * message.getAudioDuration() / 60 + minVoiceWidth;
                ViewGroup.LayoutParams lp = voiceHolder.voiceLayout.getLayoutParams();
                lp.width = maxVoiceWidth;
                voiceHolder.voiceLayout.setLayoutParams(lp);
                voiceHolder.voiceLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the voice that is playing stops it and returns, so a second tap
                        // acts as stop. Any other tap stops whatever is playing, clears the
                        // current id and goes on to start this message.
                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying() && currentPlayVoiceId == timMessage.getMsgUniqueId()) {
                                mediaPlayer.stop();
                                mediaPlayer.reset();
                                notifyDataSetChanged();
                                return;
                            } else {
                                mediaPlayer.stop();
                                mediaPlayer.reset();
                                currentPlayVoiceId = 0;
                                notifyDataSetChanged();
                            }
                        }
                        try {
                            currentUrl = message.getUrl();
                            mediaPlayer.setDataSource(message.getUrl());
                            // Preparation is asynchronous. onPrepared starts playback only if this
                            // message is still current, so a tap on another voice in the meantime
                            // wins.
                            mediaPlayer.prepareAsync();
                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    if (currentPlayVoiceId == timMessage.getMsgUniqueId()) {
                                        mp.start();
                                        notifyDataSetChanged();
                                    }
                                }
                            });
                            // Set after prepareAsync but in the same click handler, so it is in
                            // place before the prepared callback runs on the main thread.
                            currentPlayVoiceId = timMessage.getMsgUniqueId();
                            TIMMessageExt timMessageExt = new TIMMessageExt(timMessage);
                            // Marks the message as listened, which hides its unread dot when the
                            // redraw below rebinds the row.
                            timMessageExt.setCustomInt(2);
                            notifyDataSetChanged();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                voiceHolder.voiceLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        longClick.onLongClick(holder.getAdapterPosition(), popX, popY);
                        return false;
                    }
                });
                voiceHolder.voiceLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            popX = (int) event.getRawX();
                            popY = (int) event.getRawY();
                            MyLog.d("chat", "item touch down");
                        }
                        return false;
                    }
                });
                break;
            case 4:
                ReplyHolder replyHolder = (ReplyHolder) holder;
                statusView = replyHolder.status;
                // The quoted header is the replied-to sender plus its time. That time is passed to
                // Date as is, with no * 1000, unlike the row timestamp.
                TopicPropertiesUtil.resizeText(context, replyHolder.originText, replyHolder.textView, replyHolder.originName);
                replyHolder.textView.setText(CommentEmojiUtil.getEmojiString(context, message.getContent(), replyHolder.textView.getTextSize() * 1.5f));
                replyHolder.textView.setMovementMethod(LinkMovementMethod.getInstance());
                replyHolder.originName.setText(String.format("%s %s", message.getResponseName(), DateUtil.getDayHHmm(new Date(message.getResponseTime()))));

                replyHolder.originText.setText(CommentEmojiUtil.getEmojiString(context, message.getResponseContent(), replyHolder.originText.getTextSize() * 1.5f));
                // Own replies use the "mine" bubble with blue quote text and divider and white
                // body. Others use grey quote text and divider with dark body and blue links.
                if (timMessage.isSelf()) {
                    replyHolder.replyContent.setBackgroundResource(R.drawable.chat_my_bg);
                    replyHolder.originName.setTextColor(context.getResources().getColor(R.color.bluefb));
                    replyHolder.originText.setTextColor(context.getResources().getColor(R.color.bluefb));
                    replyHolder.line.setBackgroundColor(context.getResources().getColor(R.color.bluefb));
                    replyHolder.textView.setTextColor(context.getResources().getColor(R.color.white));
                    replyHolder.textView.setLinkTextColor(context.getResources().getColor(R.color.white));
                } else {
                    replyHolder.replyContent.setBackgroundResource(R.drawable.chat_other_bg);
                    replyHolder.originName.setTextColor(context.getResources().getColor(R.color.gray999999));
                    replyHolder.originText.setTextColor(context.getResources().getColor(R.color.gray999999));
                    replyHolder.line.setBackgroundColor(context.getResources().getColor(R.color.gray_line));
                    replyHolder.textView.setTextColor(context.getResources().getColor(R.color.text_dark));
                    replyHolder.textView.setLinkTextColor(context.getResources().getColor(R.color.text_blue));
                }
                replyHolder.replyContent.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        longClick.onLongClick(holder.getAdapterPosition(), popX, popY);
                        return false;
                    }
                });
                replyHolder.replyContent.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            popX = (int) event.getRawX();
                            popY = (int) event.getRawY();
                            MyLog.d("chat", "item touch down");
                        }
                        return false;
                    }
                });
                break;
            case 5:
                DakaHolder dakaHolder = (DakaHolder) holder;
                // Emoji in the check-in name are drawn at 1.2 times the text size. The count comes
                // from the message's number field.
                dakaHolder.dakaName.setText(CommentEmojiUtil.getEmojiString(context, message.getContent(), dakaHolder.dakaName.getTextSize() * 1.2f));
                dakaHolder.dakaNum.setText(String.format("打卡%s", message.getNumber()));
                break;
            case 6:
                FinishHomeworkHolder homeworkHolder = (FinishHomeworkHolder) holder;
                homeworkHolder.homeworkName.setText(String.format("完成了%s", message.getContent()));
                break;
            case -2:
                // Several types share the system layout, so hint2 is cleared to drop text left by
                // an earlier binding.
                SystemMsgHolder systemMsgHolder = (SystemMsgHolder) holder;
                systemMsgHolder.hint2.setText("");
                systemMsgHolder.hint1.setText(customMessage.getGroupSystemString());
                break;
            case -1:
                SystemMsgHolder revokeHolder = (SystemMsgHolder) holder;
                // When the voice that is playing gets revoked, playback is stopped and the current
                // id cleared, so no row stays animated.
                if (currentPlayVoiceId == timMessage.getMsgUniqueId()) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    currentPlayVoiceId = 0;
                }
                String _name;
                if (timMessage.isSelf()) {
                    _name = "你";
                } else {
                    _name = senderName;
                }
                // The line is the sender (or the self label) followed by the message's revoke
                // summary.
                revokeHolder.hint1.setText(String.format("%s%s", _name, messagelist.get(position).getRevokeSummary()));
                revokeHolder.hint2.setText("");
                break;
            case 14:
                systemMsgHolder = (SystemMsgHolder) holder;
                // The opening phrase depends on the conversation type: groups name an
                // administrator as the starter, other chats do not.
                if (type == TIMConversationType.Group) {
                    systemMsgHolder.hint1.setText("管理员发起了");
                } else {
                    systemMsgHolder.hint1.setText("发起了");
                }
                systemMsgHolder.hint2.setTextColor(context.getResources().getColor(R.color.text_blue));
                systemMsgHolder.hint2.setText("语音");
                break;
            case 15:
                systemMsgHolder = (SystemMsgHolder) holder;
                if (type == TIMConversationType.Group) {
                    systemMsgHolder.hint1.setText("管理员结束了");
                } else {
                    systemMsgHolder.hint1.setText("结束了");
                }
                systemMsgHolder.hint2.setTextColor(context.getResources().getColor(R.color.text_blue));
                systemMsgHolder.hint2.setText("语音");
                break;
            case 17:
                final ShareBBsHolder shareHolder = (ShareBBsHolder) holder;
                shareHolder.img1.setVisibility(View.GONE);
                shareHolder.img2.setVisibility(View.GONE);
                shareHolder.title.setText(message.getContent());
                shareHolder.subtitle.setText(message.getUrl());
                shareHolder.shareContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebActivity.startWebActivity(context, message.getUrl(), "");
                    }
                });
                shareHolder.shareType.setText(TextUtils.isEmpty(message.getTitle()) ? "分享" : message.getTitle());
                break;
            case 18:
                final ShareBBsHolder shareHolderV2 = (ShareBBsHolder) holder;
                shareHolderV2.img1.setVisibility(View.GONE);
                shareHolderV2.img2.setVisibility(View.GONE);
                shareHolderV2.subtitle.setVisibility(View.GONE);
                // The post summary travels as extension JSON on the message and is parsed back
                // into a MainPost for each bind.
                final MainPost mainPostSimple = JSON.parseObject(message.getExtJson().toJSONString(), MainPost.class);
                // plantId 4 posts show their sub-content as the title and one wide image under it.
                // Other posts show title, optional sub-content line and a thumbnail. Title lines
                // drop to 1 when extra content is shown, otherwise 3.
                if (mainPostSimple.getPlantId() == 4) {
                    shareHolderV2.title.setText(mainPostSimple.getSubContent());
                    if (!TextUtils.isEmpty(mainPostSimple.getImageUrls())) {
                        shareHolderV2.title.setMaxLines(1);
                        shareHolderV2.img2.setVisibility(View.VISIBLE);
                        ViewGroup.LayoutParams params1 = shareHolderV2.img2.getLayoutParams();
                        // The wide image fills the content width minus 10dp at a 219:157 ratio.
                        // For example, width 590 gives height 590*157/219 = 422. The params object
                        // is changed in place.
                        params1.width = holder.contentWidth - DeviceUtil.dp2px(context, 10);
                        params1.height = params1.width * 157 / 219;
                        Glide.with(context).load(mainPostSimple.getImageUrls()).apply(GlideOption.getRoundOpt(5)).into(shareHolderV2.img2);
                    } else {
                        shareHolderV2.title.setMaxLines(3);
                    }
                } else {
                    shareHolderV2.title.setText(mainPostSimple.getTitle());
                    if (!TextUtils.isEmpty(mainPostSimple.getSubContent())) {
                        shareHolderV2.title.setMaxLines(1);
                        shareHolderV2.subtitle.setText(mainPostSimple.getSubContent());
                        shareHolderV2.subtitle.setVisibility(View.VISIBLE);
                    } else {
                        shareHolderV2.title.setMaxLines(3);
                    }
                    if (!TextUtils.isEmpty(mainPostSimple.getImageUrls())) {
                        shareHolderV2.img1.setVisibility(View.VISIBLE);
                        Glide.with(context).load(mainPostSimple.getImageUrls()).apply(GlideOption.getRoundOpt(5)).into(shareHolderV2.img1);
                    }
                }

                shareHolderV2.shareType.setText(message.getContent());
                shareHolderV2.shareContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The post id from the parsed JSON is what bbsTools looks up.
                        bbsTools.getPostDetail(mainPostSimple.getId());
                    }
                });
                break;
            case 8:
                DaylyHolder daylyHolder = (DaylyHolder) holder;
                daylyHolder.title.setText("每日一题 · 题目");
                daylyHolder.question.setText(message.getContent());
                // The question and answer rows open the same detail screen with the message URL
                // and conversation peer. The last argument is 1 for the question (type 8) and 2
                // for the answer (type 9).
                daylyHolder.questionContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DailyQuestionDetailActivity.startInstanceActivity(context, message.getUrl(), timMessage.getConversation().getPeer(), 1);
                    }
                });
                break;
            case 9:
                DaylyHolder daylyAnswerHolder = (DaylyHolder) holder;
                daylyAnswerHolder.title.setText("每日一题 · 答案");
                daylyAnswerHolder.question.setText(message.getContent());
                daylyAnswerHolder.questionContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DailyQuestionDetailActivity.startInstanceActivity(context, message.getUrl(), timMessage.getConversation().getPeer(), 2);
                    }
                });
                break;
            case 10:
                FileHolder fileHolder = (FileHolder) holder;
                fileHolder.name.setText(message.getContent());
                // Size text comes from the byte count. The icon is chosen from the file URL.
                fileHolder.size.setText(FileUtil.formatFileSize(message.getContentBytes()));
                fileHolder.ic.setImageResource(FileUtil.getFileImg(message.getUrl()));
                fileHolder.fileContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a file opens its URL outside the app rather than downloading it
                        // here.
                        DeviceUtil.openInBrowser(context, message.getUrl());
                    }
                });

                fileHolder.fileContent.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        longClick.onLongClick(holder.getAdapterPosition(), popX, popY);
                        return false;
                    }
                });
                fileHolder.fileContent.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            popX = (int) event.getRawX();
                            popY = (int) event.getRawY();
                            MyLog.d("chat", "item touch down");
                        }
                        return false;
                    }
                });
                break;
            case 7:
                systemMsgHolder = (SystemMsgHolder) holder;
                // Types 7, 12 and 13 show who published or started the item (the self label or
                // senderName) and an orange item name.
                systemMsgHolder.hint1.setText(String.format("%s发布了", timMessage.isSelf() ? "我" : senderName));
                systemMsgHolder.hint2.setText("群公告");
                systemMsgHolder.hint2.setTextColor(context.getResources().getColor(R.color.text_orange));
                break;
            case 11:
                GroupFileHolder groupFileHolder = (GroupFileHolder) holder;
                groupFileHolder.fileNmae.setText(String.format("上传文件《%s》", message.getContent()));
                groupFileHolder.fileContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the group's file list for this conversation, not the single file.
                        GroupFileActivity.startInstanceActivity(context, timMessage.getConversation().getPeer());
                    }
                });
                break;
            case 12:
                systemMsgHolder = (SystemMsgHolder) holder;
                systemMsgHolder.hint1.setText(String.format("%s发起了", timMessage.isSelf() ? "我" : senderName));
                systemMsgHolder.hint2.setText("群打卡");
                systemMsgHolder.hint2.setTextColor(context.getResources().getColor(R.color.text_orange));
                break;
            case 13:
                systemMsgHolder = (SystemMsgHolder) holder;
                systemMsgHolder.hint1.setText(String.format("%s发布了", timMessage.isSelf() ? "我" : senderName));
                systemMsgHolder.hint2.setText("群作业");
                systemMsgHolder.hint2.setTextColor(context.getResources().getColor(R.color.text_orange));
                break;
            case 99:
                systemMsgHolder = (SystemMsgHolder) holder;
                // Other members' mute messages get an administrator prefix. hint2 adds the message
                // content in front of a fixed suffix.
                systemMsgHolder.hint1.setText(senderName);
                if (!timMessage.isSelf()) {
                    systemMsgHolder.hint1.setText(String.format("管理员%s", senderName));
                }
                systemMsgHolder.hint2.setText(message.getContent() + "了全员禁言");
                systemMsgHolder.hint2.setTextColor(context.getResources().getColor(R.color.text_blue));
                break;
        }
        // Reset first because holders are recycled: no click listener, hidden, no image. Only
        // Sending and SendFail make the icon visible, so any other status leaves it hidden.
        if (statusView != null) {
            statusView.setOnClickListener(null);
            statusView.setVisibility(View.INVISIBLE);
            statusView.setImageDrawable(null);
            switch (timMessage.status()) {
                case Sending: {
                    statusView.setVisibility(View.VISIBLE);
                    Glide.with(context).asGif().load(R.drawable.sending_msg).into(statusView);
                    break;
                }
                case SendFail: {
                    statusView.setVisibility(View.VISIBLE);
                    Glide.with(context).load(R.drawable.send_msg_fail).into(statusView);
                    // Tapping the failure icon sends the same TIMMessage again through its own
                    // conversation.
                    statusView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            timMessage.getConversation().sendMessage(timMessage, new TIMValueCallBack<TIMMessage>() {
                                @Override
                                public void onError(int i, String s) {
                                    // Both outcomes are reported to the log endpoint, with the
                                    // error code on failure and "0" on success, then the list is
                                    // redrawn to show the new status.
                                    log(new CustomMessage(timMessage).getNormalMessage(), timMessage.getConversation().getPeer(), type, String.valueOf(i));
                                    MyLog.d("chat", "send message failed. code: " + i + " errmsg: " + s);
                                    notifyDataSetChanged();
                                }

                                @Override
                                public void onSuccess(TIMMessage timMessage) {
                                    log(new CustomMessage(timMessage).getNormalMessage(), timMessage.getConversation().getPeer(), type, "0");
                                    MyLog.d("chat", "send success");
                                    notifyDataSetChanged();
                                }
                            });
                            // Redraws right away so the row rebinds with whatever status the SDK
                            // now reports, before the callback arrives.
                            notifyDataSetChanged();
                        }
                    });
                    break;
                }
                case SendSucc:
                    break;
            }
        }
    }

    /**
     * Reports one send attempt: my id, the peer, 2 for group or 1 otherwise, the message as JSON,
     * the current time, its type and content, the network type and the result code. Both callbacks
     * are empty, so the request's own outcome is ignored.
     */
    private void log(NormalMessage normalMessage, String id, TIMConversationType type, String success) {
        RestClient.getTestLogApi().log(MyApplication.getMyApplication().getUserInfo().getIdentifier(),
                id, type == TIMConversationType.Group ? 2 : 1, JSON.toJSONString(normalMessage),
                System.currentTimeMillis(), normalMessage.getType(),
                normalMessage.getContent(), DeviceUtil.getNetType(context), success)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {

                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {

                    }
                });
    }

    @Override
    public int getItemCount() {
        return messagelist.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the message's unique id, so it follows the message when rows shift.
        return messagelist.get(position).getMessage().getMsgUniqueId();
    }

    /**
     * The revoked check comes first, so a revoked message shows as a system line whatever its
     * original type was.
     */
    @Override
    public int getItemViewType(final int position) {
        // -1 marks a revoked message
        return messagelist.get(position).getMessage().status() == TIMMessageStatus.HasRevoked ? -1 : getMsg(position).getType();
    }

    /**
     * x and y are raw screen coordinates from the last touch-down, or -1, -1 when the avatar was
     * long-pressed.
     */
    public interface OnItemLongClick {
        void onLongClick(int position, int x, int y);
    }

    /**
     * Payload of the message at position i. Positions come straight from the adapter.
     */
    private NormalMessage getMsg(int i) {
        return messagelist.get(i).getNormalMessage();
    }

    /**
     * Finds the views every row layout may contain. A layout may lack some of them, which is why
     * name and groupRole are null-checked before use.
     */
    abstract class Holder extends RecyclerView.ViewHolder {
        LinearLayout linearLayout;
        TextView time;
        ImageView avatar1;
        ImageView avatar2;
        TextView name;
        View blank;
        TextView groupRole;
        View avatarLayout;

        int contentWidth;

        private Holder(View itemView) {
            super(itemView);
            linearLayout = (LinearLayout) itemView.findViewById(R.id.content);
            time = (TextView) itemView.findViewById(R.id.time);
            avatar1 = (ImageView) itemView.findViewById(R.id.avatar1);
            avatar2 = (ImageView) itemView.findViewById(R.id.avatar2);
            name = (TextView) itemView.findViewById(R.id.name);
            blank = itemView.findViewById(R.id.blank);
            groupRole = (TextView) itemView.findViewById(R.id.group_role);
            avatarLayout = itemView.findViewById(R.id.avatar_layout);
            // Width budget for message content: screen width minus 120dp for avatars and margins.
            // Image, voice and share sizing are all worked out from it.
            contentWidth = DeviceUtil.getScreenWidth(context) - DeviceUtil.dp2px(context, 120);
        }
    }

    class TextHolder extends Holder {
        TextView textView;
        ImageView status;

        public TextHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.text);
            status = (ImageView) itemView.findViewById(R.id.status);
            // Keeps the text size from the layout on the view's tag, captured before any bind
            // changes it.
            textView.setTag(textView.getTextSize());
        }
    }

    class ImgHolder extends Holder {
        ImageView img;
        /**
         * URL the view shows after a successful load. Compared with loadingImg to skip reloading
         * the same image.
         */
        String currentShowingImg;
        String loadingImg;


        public ImgHolder(View itemView) {
            super(itemView);
            img = (ImageView) itemView.findViewById(R.id.img);
        }
    }

    class VoiceHolder extends Holder {
        View myVoice;
        View otherVoice;
        View voiceLayout;
        ImageView otherImg;
        ImageView myImg;
        TextView otherTime;
        TextView myTime;
        ImageView isRead;
        /**
         * Starts true so the first idle bind loads the static voice icons.
         */
        boolean needSetImg = true;

        private VoiceHolder(View itemView) {
            super(itemView);
            myVoice = itemView.findViewById(R.id.my_voice);
            otherVoice = itemView.findViewById(R.id.other_voice);
            voiceLayout = itemView.findViewById(R.id.voice_layout);
            otherImg = (ImageView) itemView.findViewById(R.id.other_voice_img);
            myImg = (ImageView) itemView.findViewById(R.id.voice_my_img);
            otherTime = (TextView) itemView.findViewById(R.id.other_time);
            myTime = (TextView) itemView.findViewById(R.id.my_time);
            isRead = (ImageView) itemView.findViewById(R.id.is_read);
        }
    }

    class ReplyHolder extends TextHolder {
        TextView originName;
        TextView originText;
        TextView line;
        View replyContent;
        /**
         * Looked up by the same id in the same row as the inherited status field, so both point at
         * the same view.
         */
        ImageView status;

        public ReplyHolder(View itemView) {
            super(itemView);
            originName = (TextView) itemView.findViewById(R.id.text_origin_name);
            originText = (TextView) itemView.findViewById(R.id.text_origin);
            line = (TextView) itemView.findViewById(R.id.line);
            replyContent = itemView.findViewById(R.id.reply_content);
            status = (ImageView) itemView.findViewById(R.id.status);
            originName.setTag(originName.getTextSize());
            originText.setTag(originName.getTextSize());
        }
    }

    class DakaHolder extends Holder {
        TextView dakaNum;
        TextView dakaName;

        private DakaHolder(View itemView) {
            super(itemView);
            dakaNum = (TextView) itemView.findViewById(R.id.daka_num);
            dakaName = (TextView) itemView.findViewById(R.id.daka_name);
        }
    }

    class FinishHomeworkHolder extends Holder {
        TextView homeworkName;

        private FinishHomeworkHolder(View itemView) {
            super(itemView);
            homeworkName = (TextView) itemView.findViewById(R.id.homework_name);
        }
    }

    class SystemMsgHolder extends Holder {
        TextView hint1;
        TextView hint2;

        private SystemMsgHolder(View itemView) {
            super(itemView);
            hint1 = (TextView) itemView.findViewById(R.id.hint1);
            hint2 = (TextView) itemView.findViewById(R.id.hint2);
            // System rows never show avatars, so the avatar area is hidden once, at creation.
            avatarLayout.setVisibility(View.GONE);
        }
    }

    class ShareBBsHolder extends Holder {
        TextView title;
        TextView subtitle;
        TextView shareType;
        View shareContent;
        ImageView img1;
        ImageView img2;

        public ShareBBsHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.text_title);
            subtitle = (TextView) itemView.findViewById(R.id.text_sub_title);
            shareType = (TextView) itemView.findViewById(R.id.share_type);
            shareContent = itemView.findViewById(R.id.share_content);
            img1 = (ImageView) itemView.findViewById(R.id.img1);
            img2 = (ImageView) itemView.findViewById(R.id.img2);
        }
    }

    class DaylyHolder extends Holder {
        TextView title;
        TextView question;
        View questionContent;

        private DaylyHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            question = (TextView) itemView.findViewById(R.id.question_name);
            questionContent = itemView.findViewById(R.id.question_content);
        }
    }

    class FileHolder extends Holder {
        TextView name;
        TextView size;
        ImageView ic;
        View fileContent;

        private FileHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.file_name);
            size = (TextView) itemView.findViewById(R.id.file_size);
            ic = (ImageView) itemView.findViewById(R.id.file_ic);
            fileContent = itemView.findViewById(R.id.file_content);
        }
    }

    class GroupFileHolder extends Holder {
        TextView fileNmae;
        View fileContent;

        private GroupFileHolder(View itemView) {
            super(itemView);
            // The group-file row reuses the file_content id as its tappable area.
            fileNmae = (TextView) itemView.findViewById(R.id.group_file_name);
            fileContent = itemView.findViewById(R.id.file_content);
        }
    }

}
