/*
 * Lets the user edit one name and hands it back to the caller through setResult.
 * startInstanceActivity uses the type as the request code. onCreate fills the field from the JSON
 * extra. The save button checks the text and sends it either to the IM group manager or to the
 * server. Both paths end in done, which returns the name with RESULT_OK and closes the screen; on
 * failure the screen stays open with a toast. The pending server call is kept in a field so
 * onDestroy can cancel it.
 */
package com.sellatia.fakao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.UserInfo;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.TitleView;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.ext.group.TIMGroupManagerExt;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Edits one name and returns it as the "name" extra: the user's name (typeUsername, saved on the
 * server) or the user's card in the IM group "gid" (typeNameCard). data is a JSON object with the
 * current "name" and, for a card, "gid". The type is also the request code.
 */
public class ModifyActivity extends BaseActivity {
    /**
     * Also the request code the caller gets back in onActivityResult; MyDetailInfoActivity checks
     * for this value.
     */
    public static final int typeUsername = 7;
    public static final int typeNameCard = 8;
    TitleView titleView;
    EditText editContent;
    int type;
    /**
     * Never null after onCreate: a parse that yields null is replaced with an empty object.
     */
    JSONObject data;
    /**
     * Only saveUsername sets this; the group-card path keeps no handle that could be cancelled.
     */
    Call<BaseResponse> updateUserInfo;

    public static void startInstanceActivity(Activity context, int type, String data) {
        Intent intent = new Intent(context, ModifyActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("data", data);
        // Because the type doubles as the request code, one caller can start both kinds of edit
        // and tell the results apart.
        context.startActivityForResult(intent, type);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify);
        // A missing type extra falls back to the username edit.
        type = getIntent().getIntExtra("type", typeUsername);
        data = JSON.parseObject(getIntent().getStringExtra("data"));
        // With the empty object, the getString calls below return null, so the field starts blank
        // and the card's gid is null.
        if (data == null) {
            data = new JSONObject();
        }
        titleView = findViewById(R.id.title_view);
        editContent = findViewById(R.id.edit_content);
        titleView.setTitle(type == typeNameCard ? "我的群名片" : "修改昵称");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        editContent.setText(data.getString("name"));
        // Puts the cursor after the prefilled text.
        editContent.setSelection(editContent.getText().length());
        titleView.rightText1.setText("保存");
        titleView.rightText1.setTextColor(getResources().getColor(R.color.text_blue));
        titleView.rightText1.setVisibility(View.VISIBLE);
        titleView.rightText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so a name of only spaces counts as empty and the name that is
                // saved and returned has no outer spaces.
                String name = editContent.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    MyApplication.getMyApplication().toast("请输入名称", Toast.LENGTH_SHORT);
                } else if (DeviceUtil.containsEmoji(name)) {
                    MyApplication.getMyApplication().toast("名称不能包含表情字符", Toast.LENGTH_SHORT);
                } else if (type == typeNameCard) {
                    saveNameCard(name);
                } else {
                    saveUsername(name);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (updateUserInfo != null) {
            // A cancelled call reaches onFailure with isCanceled true, which suppresses the
            // network toast.
            updateUserInfo.cancel();
        }
        super.onDestroy();
    }

    /**
     * Shared end of both save paths; the caller reads the new name from the "name" extra.
     */
    private void done(String name) {
        Intent intent = new Intent();
        intent.putExtra("name", name);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void saveNameCard(final String name) {
        // Dismissed in both callbacks; on error the screen stays open so the user can retry.
        remindDialog.show();
        // The member changed is the signed-in user, by IM identifier, in the group named by data's
        // gid.
        TIMGroupManagerExt.ModifyMemberInfoParam param = new TIMGroupManagerExt.ModifyMemberInfoParam(data.getString("gid"),
                MyApplication.getMyApplication().getUserInfo().getIdentifier());
        param.setNameCard(name);
        TIMGroupManagerExt.getInstance().modifyMemberInfo(param, new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                remindDialog.dismiss();
                MyApplication.getMyApplication().toast("修改失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess() {
                remindDialog.dismiss();
                done(name);
            }
        });
    }

    private void saveUsername(final String name) {
        remindDialog.show();
        JSONObject jsonObject = new JSONObject();
        // The body is a JSON object of the user id and the new name, for example
        // {"ruserId":5,"username":"Tom"}.
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("username", name);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        updateUserInfo = RestClient.getStudyApiInterface().updateUserInfo(body);
        updateUserInfo.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        // Code 0 is success; any other code goes to ResponseDeal and the screen
                        // stays open. A null body only closes the dialog.
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            // The cached user info is updated before returning, so later reads of
                            // getUserInfo show the new name.
                            UserInfo userInfo = MyApplication.getMyApplication().getUserInfo();
                            userInfo.setUsername(name);
                            MyApplication.getMyApplication().setUserInfo(userInfo);
                            done(name);
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("updateUserInfo", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                remindDialog.dismiss();
                // Skipped when onDestroy cancelled the call, so leaving the screen shows no error.
                if (!call.isCanceled()) {
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }
}
