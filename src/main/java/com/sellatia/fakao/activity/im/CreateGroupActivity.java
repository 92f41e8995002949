/*
 * Collects a group name from the text field and the checked friends from an embedded
 * SortFragmentFragment, then posts them as JSON to the IM group-creation endpoint. onClick checks
 * the name before createGroup runs. The request is kept in createCall so onDestroy can cancel it,
 * and the failure of a canceled call is ignored. On a zero result code, the reply's data is read
 * as an object whose groupId, name and faceUrl open the chat, after a local broadcast tells other
 * screens that friend data changed.
 */
package com.sellatia.fakao.activity.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.fragment.im.SortFragmentFragment;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.TitleView;
import com.tencent.imsdk.TIMConversationType;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 创建群: a name and the friends to invite. The server creates the IM group with the user as its
 * owner; the group lists reload and the new group's chat opens.
 */
public class CreateGroupActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Its rightText1 is set up as the "完成" button that starts creation.
     */
    TitleView titleView;
    EditText editContent;
    SortFragmentFragment fragment;
    /**
     * Holds the latest request only, so onDestroy can cancel it.
     */
    Call<BaseResponse> createCall;

    public static void startInstanceActivity(Context context) {
        Intent intent = new Intent(context, CreateGroupActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_friend_group);
        titleView = findViewById(R.id.title_view);
        editContent = findViewById(R.id.edit_content);
        editContent.setHint("请输入群名称");
        titleView.setTitle("创建群");
        // The back view and rightText1 both report to this activity's onClick, which tells them
        // apart by view id.
        titleView.setBackListener(this);
        titleView.rightText1.setText("完成");
        titleView.rightText1.setTextColor(getResources().getColor(R.color.text_blue));
        titleView.rightText1.setVisibility(View.VISIBLE);
        titleView.rightText1.setOnClickListener(this);
        // The fragment owns the friend list and the checked set that createGroup later reads
        // through getCheckMap.
        fragment = SortFragmentFragment.getInstance(null, true);
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }

    @Override
    protected void onDestroy() {
        if (createCall != null) {
            createCall.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_:
                onBackPressed();
                break;
            case R.id.right_text1_:
                // Trimming makes a name of only spaces count as empty: "   " becomes "" and only
                // the toast shows, with no request.
                String name = editContent.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    MyApplication.getMyApplication().toast("请输入群名称", Toast.LENGTH_SHORT);
                } else if (DeviceUtil.containsEmoji(name)) {
                    MyApplication.getMyApplication().toast("名称不能包含表情字符", Toast.LENGTH_SHORT);
                } else {
                    createGroup(name);
                }
                break;
        }
    }

    private void createGroup(String name) {
        // The dialog stays up until a response arrives or an uncanceled failure comes back.
        remindDialog.show();
        JSONObject jsonObject = new JSONObject();
        // ruserId is the app account id from getId, not the IM identifier.
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("name", name);
        // The check map's keys become the member list; with nothing checked, an empty array is
        // sent.
        jsonObject.put("members", new ArrayList<>(fragment.getCheckMap().keySet()));
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        createCall = RestClient.getImApiInterface().createGroup(body);
        createCall.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // Dismissed first, so every response branch below leaves the dialog closed.
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        // A nonzero code goes to ResponseDeal and the screen stays open, so the
                        // user can try again; a null body ends with nothing shown.
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            // data must be a JSON object string here; its fields are read for the
                            // chat launch below.
                            JSONObject group = JSON.parseObject(result.getData());
                            MyApplication.getMyApplication().toast("创建成功", Toast.LENGTH_SHORT);
                            // Only receivers registered with LocalBroadcastManager for this action
                            // get the notice.
                            LocalBroadcastManager.getInstance(CreateGroupActivity.this)
                                    .sendBroadcast(new Intent("com.sellatia.fakao.action.ACTION_IM_FRIEND_CHANGE"));
                            ChatActivity.startInstanceActivity(CreateGroupActivity.this, TIMConversationType.Group,
                                    group.getString("groupId"), group.getString("name"), group.getString("faceUrl"));
                            // Finishing removes the form, so going back from the new chat does not
                            // return here.
                            finish();
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("createGroup", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // cancel in onDestroy also ends in onFailure; this check keeps a closed screen
                // from showing a toast.
                if (!call.isCanceled()) {
                    remindDialog.dismiss();
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }
}
