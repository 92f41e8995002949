/*
 * Checks the typed phone and password, then posts them as one JSON request. The request's Call is
 * kept in a field so onDestroy can cancel it. A code 0 reply stores the parsed user, saves the
 * phone so the next visit prefills it, pushes the saved exam type into MainActivity and closes the
 * screen. Server and HTTP errors go to ResponseDeal and network failures to a toast; the progress
 * dialog is dismissed on every reply and on every failure that was not a cancel.
 */
package com.sellatia.fakao.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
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
import com.sellatia.fakao.provider.Constant;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.widget.TitleView;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Signs in with a phone number and password. The signed-in user is kept through
 * MyApplication.setUserInfo, and the other screens hear of it through ACTION_LOGIN_SUCCESS.
 */
public class LoginActivity extends BaseActivity {
    EditText phone, password;
    /**
     * The pending login request, held only so onDestroy can cancel it; it stays null until the
     * first submit.
     */
    Call<BaseResponse> login;

    public static void startInstanceActivity(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that case.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        TitleView titleView = findViewById(R.id.title_view);
        titleView.setTitle("登录");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        phone = findViewById(R.id.login_phone);
        password = findViewById(R.id.login_password);
        phone.setText(SharedPreferencesUtil.getPhone(this));
        findViewById(R.id.login_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both inputs are trimmed, so a password of only spaces counts as empty; the phone
                // is checked first, so only the first problem is shown.
                String _phone = phone.getText().toString().trim();
                String _password = password.getText().toString().trim();
                if (!DeviceUtil.isPhone(_phone)) {
                    MyApplication.getMyApplication().toast("请输入正确的手机号", Toast.LENGTH_SHORT);
                } else if (TextUtils.isEmpty(_password)) {
                    MyApplication.getMyApplication().toast("请输入密码", Toast.LENGTH_SHORT);
                } else {
                    DeviceUtil.hideSoftKeyboard(LoginActivity.this, password);
                    login(_phone, _password);
                }
            }
        });
    }

    private void login(final String _phone, String _password) {
        remindDialog.show();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("phone", _phone);
        jsonObject.put("password", _password);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        login = RestClient.getStudyApiInterface().login(body);
        login.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null && result.getCode() == 0) {
                        UserInfo userInfo = JSON.parseObject(result.getData(), UserInfo.class);
                        MyApplication.getMyApplication().setUserInfo(userInfo);
                        // The phone is saved only after a successful login, so the field is
                        // prefilled with a number that signed in.
                        SharedPreferencesUtil.savePhone(LoginActivity.this, _phone, null);
                        // getAppType gives -1 for a user who has not chosen yet. setCurrentAppType
                        // turns anything but typeFashuo into typeFakao, so MainActivity still
                        // holds a valid type until the choice screen below sets one.
                        int appType = SharedPreferencesUtil.getAppType(LoginActivity.this);
                        MainActivity.setCurrentAppType(appType);
                        LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(new Intent(Constant.ACTION_LOGIN_SUCCESS));
                        MyApplication.getMyApplication().toast("登录成功", Toast.LENGTH_SHORT);
                        // The exam type is kept per user; one who has not chosen yet is asked now.
                        if (appType == -1) {
                            ChangeTypeActivity.startInstanceActivity(LoginActivity.this, ChangeTypeActivity.typeFirst);
                        }
                        // finish runs right after ChangeTypeActivity is started, so leaving the
                        // choice screen does not return here.
                        finish();
                    } else {
                        ResponseDeal.dealResponse(result);
                    }
                } else {
                    ResponseDeal.dealHttpResponse("login", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                remindDialog.dismiss();
                // The cancel in onDestroy also ends here, and a cancelled call ends silently
                // instead of reporting a network failure.
                if (!call.isCanceled()) {
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // login is null when the user never submitted.
        if (login != null) {
            login.cancel();
        }
        super.onDestroy();
    }
}
