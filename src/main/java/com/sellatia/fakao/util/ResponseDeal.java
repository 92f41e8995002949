package com.sellatia.fakao.util;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.activity.LoginActivity;
import com.sellatia.fakao.entry.UserInfo;
import com.sellatia.fakao.net.BaseResponse;

/**
 * What the app does with a failed answer: shows the server's message; code 99999 means the
 * session is over (signed in elsewhere or expired), so the user is signed out and sent to sign in.
 */
public class ResponseDeal {

    public static final int codeLoginInvalid = 99999;

    public static void dealResponse(BaseResponse response) {
        if (response == null) {
            return;
        }
        MyApplication application = MyApplication.getMyApplication();
        if (response.getCode() == codeLoginInvalid) {
            UserInfo userInfo = application.getUserInfo();
            userInfo.setToken(null);
            application.setUserInfo(userInfo);
            Intent intent = new Intent(application, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            application.startActivity(intent);
        }
        if (!TextUtils.isEmpty(response.getMsg())) {
            application.toast(response.getMsg(), Toast.LENGTH_SHORT);
        }
    }

    public static void dealHttpResponse(String name, int code) {
        MyApplication.getMyApplication().toast("服务器异常(" + code + ")", Toast.LENGTH_SHORT);
    }
}
