package com.sellatia.fakao.activity.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DateUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMGroupManager;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.group.TIMGroupDetailInfo;
import com.tencent.imsdk.ext.group.TIMGroupManagerExt;

import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The voice call screen. A call lives in a room: an IM group whose id is the room number the
 * server gave (getSingleRoomId, startGroupVoice), held by the one who started the call; whoever
 * answers joins it. The screen rings for a call coming in (accept or refuse), waits for the peer
 * of a one-to-one call it made, and once in the call counts its time and people.
 * A one-to-one call ends through the server (finishSingle), which tells the peer with an end
 * message (type 15) whose number is one of the backType codes; the chat tab hands that code back
 * here through backToActivity. A group call ends when its owner ends it (finishGroupVoice); a member
 * hanging up only leaves the room. The sound itself is the device's and is not made here.
 */
public class VoiceCallActivity extends BaseActivity implements View.OnClickListener {

    // backToActivity的类型，也是单聊结束消息的number
    public static final int backTypeNormal = 0;
    public static final int backTypeBusy = 1;
    public static final int backTypeCancel = 2;
    public static final int backTypeRefuse = 3;
    public static final int backTypeHangUp = 4;

    /**
     * A call is on from startInstanceActivity until its screen closes; currentCid is the call's
     * conversation (the peer or the group) once the screen is up.
     */
    public static boolean isInChat;
    public static String currentCid;

    private static final int stateRing = 1;
    private static final int stateWait = 2;
    private static final int stateTalk = 3;
    // 无人接听时最长响铃秒数
    private static final int maxRingSeconds = 60;

    TextView name;
    TextView hint;
    TextView accept;
    TextView hangUp;

    TIMConversationType type;
    String id;
    String roomId;
    boolean isOwner;
    int state;
    int seconds;
    long memberNum;
    Vibrator vibrator;
    Handler handler = new Handler();
    Call<BaseResponse> finishCall;

    public static void startInstanceActivity(Context context, TIMConversationType type, String id, String name,
                                             int roomId, boolean isOwner, boolean isJoin) {
        isInChat = true;
        currentCid = null;
        Intent intent = new Intent();
        intent.setClass(context, VoiceCallActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        intent.putExtra("name", name);
        intent.putExtra("roomId", roomId);
        intent.putExtra("isOwner", isOwner);
        intent.putExtra("isJoin", isJoin);
        context.startActivity(intent);
    }

    /**
     * Brings the call screen back; any type but backTypeNormal says how the other side ended the
     * call, and the screen closes.
     */
    public static void backToActivity(Context context, int backType) {
        Intent intent = new Intent();
        intent.setClass(context, VoiceCallActivity.class);
        intent.putExtra("backType", backType);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_call);
        id = getIntent().getStringExtra("id");
        // 通话页已关闭后才到的返回请求
        if (TextUtils.isEmpty(id)) {
            finish();
            return;
        }
        type = (TIMConversationType) getIntent().getSerializableExtra("type");
        roomId = String.valueOf(getIntent().getIntExtra("roomId", 0));
        isOwner = getIntent().getBooleanExtra("isOwner", false);
        currentCid = id;
        name = (TextView) findViewById(R.id.name);
        hint = (TextView) findViewById(R.id.hint);
        accept = (TextView) findViewById(R.id.accept);
        hangUp = (TextView) findViewById(R.id.hang_up);
        accept.setOnClickListener(this);
        hangUp.setOnClickListener(this);
        name.setText(getIntent().getStringExtra("name"));
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        if (!getIntent().getBooleanExtra("isJoin", false)) {
            // 来电，振动响铃
            setState(stateRing);
            vibrator.vibrate(new long[]{0, 1000, 1000}, 0);
        } else if (isOwner) {
            // 自己发起：单聊等待对方接听，群聊直接进入
            setState(type == TIMConversationType.C2C ? stateWait : stateTalk);
        } else {
            joinRoom();
        }
        handler.postDelayed(tick, 1000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        switch (intent.getIntExtra("backType", backTypeNormal)) {
            case backTypeBusy:
                close("对方忙线中");
                break;
            case backTypeCancel:
                close(type == TIMConversationType.Group ? "语音通话已结束" : "对方已取消");
                break;
            case backTypeRefuse:
                close("对方已拒绝");
                break;
            case backTypeHangUp:
                close("对方已挂断");
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // 通话不挂断，退到后台，可从聊天页回来
        moveTaskToBack(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.accept:
                vibrator.cancel();
                joinRoom();
                break;
            case R.id.hang_up:
                if (type == TIMConversationType.C2C) {
                    finishSingle(state == stateRing ? backTypeRefuse : state == stateWait ? backTypeCancel : backTypeHangUp);
                } else if (state == stateTalk && isOwner) {
                    finishGroupVoice();
                } else {
                    close(null);
                }
                break;
        }
    }

    private void setState(int state) {
        this.state = state;
        seconds = 0;
        accept.setVisibility(state == stateRing ? View.VISIBLE : View.GONE);
        hangUp.setText(state == stateRing ? "拒绝" : state == stateWait ? "取消" : "挂断");
        showHint();
    }

    private void showHint() {
        if (state == stateRing) {
            hint.setText(type == TIMConversationType.Group ? "邀请你加入群语音通话" : "邀请你语音通话");
        } else if (state == stateWait) {
            hint.setText("正在等待对方接受邀请");
        } else if (type == TIMConversationType.Group) {
            hint.setText(String.format("%s人正在语音通话中 %s", memberNum, DateUtil.formatMinutesAndSeconds(seconds * 1000L)));
        } else {
            hint.setText(String.format("通话中 %s", DateUtil.formatMinutesAndSeconds(seconds * 1000L)));
        }
    }

    /**
     * Every second: counts the time, gives up ringing after maxRingSeconds, and looks at the room:
     * a peer in it answers a call that waits, a room that is gone ends the call.
     */
    Runnable tick = new Runnable() {
        @Override
        public void run() {
            seconds++;
            if (state == stateRing && seconds >= maxRingSeconds) {
                close("未接听");
                return;
            }
            if (state == stateWait && seconds >= maxRingSeconds) {
                finishSingle(backTypeCancel);
                return;
            }
            if (state != stateRing) {
                checkRoom();
            }
            showHint();
            handler.postDelayed(this, 1000);
        }
    };

    private void checkRoom() {
        TIMGroupManagerExt.getInstance().getGroupDetailInfo(Collections.singletonList(roomId), new TIMValueCallBack<List<TIMGroupDetailInfo>>() {
            @Override
            public void onError(int code, String desc) {
            }

            @Override
            public void onSuccess(List<TIMGroupDetailInfo> timGroupDetailInfos) {
                if (isFinishing()) {
                    return;
                }
                if (timGroupDetailInfos.isEmpty()) {
                    close("通话已结束");
                    return;
                }
                memberNum = timGroupDetailInfos.get(0).getMemberNum();
                if (state == stateWait && memberNum > 1) {
                    setState(stateTalk);
                }
                showHint();
            }
        });
    }

    private void joinRoom() {
        TIMGroupManager.getInstance().applyJoinGroup(roomId, "", new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                close("通话已结束");
            }

            @Override
            public void onSuccess() {
                setState(stateTalk);
                checkRoom();
            }
        });
    }

    private void finishSingle(int backType) {
        String me = MyApplication.getMyApplication().getUserInfo().getIdentifier();
        JSONObject jsonObject = new JSONObject();
        // 主叫为from，被叫为to
        jsonObject.put("fromRuserId", isOwner ? me : id);
        jsonObject.put("toRuserId", isOwner ? id : me);
        jsonObject.put("type", backType);
        jsonObject.put("roomId", roomId);
        jsonObject.put("duration", state == stateTalk ? seconds : 0);
        jsonObject.put("ruserId", me);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        endCall(RestClient.getImApiInterface().finishSingle(body));
    }

    private void finishGroupVoice() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("identifier", MyApplication.getMyApplication().getUserInfo().getIdentifier());
        jsonObject.put("groupId", id);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        endCall(RestClient.getImApiInterface().finishGroupVoice(body));
    }

    /**
     * Ends the call on the server, then closes the screen whatever it answers.
     */
    private void endCall(Call<BaseResponse> call) {
        if (finishCall != null) {
            return;
        }
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        finishCall = call;
        finishCall.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                BaseResponse result = response.body();
                if (!response.isSuccessful()) {
                    ResponseDeal.dealHttpResponse("finishCall", response.code());
                } else if (result != null && result.getCode() != 0) {
                    ResponseDeal.dealResponse(result);
                }
                close(null);
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                t.printStackTrace();
                MyApplication.getMyApplication().toastNetFailure();
                close(null);
            }
        });
    }

    /**
     * Closes the screen without asking the server; a group member leaves the room.
     */
    private void close(String toast) {
        if (isFinishing()) {
            return;
        }
        if (type == TIMConversationType.Group && !isOwner && state == stateTalk) {
            TIMGroupManager.getInstance().quitGroup(roomId, null);
        }
        if (toast != null) {
            MyApplication.getMyApplication().toast(toast, 0);
        }
        isInChat = false;
        currentCid = null;
        remindDialog.dismiss();
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (vibrator != null) {
            vibrator.cancel();
        }
        // 未经close关闭（如被系统回收）时，也结束通话状态
        if (id != null && id.equals(currentCid)) {
            isInChat = false;
            currentCid = null;
        }
        super.onDestroy();
    }
}
