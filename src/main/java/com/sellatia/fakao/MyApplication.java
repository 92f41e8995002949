package com.sellatia.fakao;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.liulishuo.filedownloader.FileDownloader;
import com.sellatia.fakao.entry.UserInfo;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.FileUtil;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.util.TimConfig;
import com.tencent.imsdk.TIMManager;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MyApplication extends Application {

    private static MyApplication myApplication;
    /**
     * Only presigns the public URL of an uploaded object (FileUploadUtil uploads to the app's own
     * server); the endpoint comes from the settings, so it points at this machine.
     */
    public static OSS oss;
    private UserInfo userInfo;
    private Toast toast;

    public static MyApplication getMyApplication() {
        return myApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        myApplication = this;
        // The server addresses are known from the start, whichever screen Android opens first.
        DeviceUtil.generateUrl(this);
        oss = new OSSClient(this, getString(R.string.oss_endpoint), new OSSPlainTextAKSKCredentialProvider("", ""));
        FileDownloader.setup(this);
        // The IM session's listeners (forced offline, revokes) are set once, before any login.
        TimConfig timConfig = TimConfig.getInstance();
        TIMManager.getInstance().setUserConfig(timConfig.getTIMUserConfigMsgExt(timConfig.getTIMUserConfig()));
    }

    public Application getApplication() {
        return this;
    }

    /**
     * The signed-in user is kept in SharedPreferences, so it survives a restart; signed out it is
     * an empty UserInfo, never null.
     */
    public UserInfo getUserInfo() {
        if (userInfo == null) {
            userInfo = SharedPreferencesUtil.getUserId(this);
        }
        if (userInfo == null) {
            userInfo = new UserInfo();
        }
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
        getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().apply();
        if (userInfo != null) {
            SharedPreferencesUtil.saveUserInfo(this, userInfo);
        }
    }

    public boolean checkIsLogin() {
        return !TextUtils.isEmpty(getUserInfo().getToken());
    }

    public void toast(String msg, int duration) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, msg, duration);
        toast.show();
    }

    public void toast(int resId, int duration) {
        toast(getString(resId), duration);
    }

    public void toastNetFailure() {
        toast("网络异常，请检查网络", Toast.LENGTH_SHORT);
    }

    /**
     * Saves the splash image in the background and remembers its path, so the next start shows it
     * at once.
     */
    public static void downLoadWelcomeBg(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final File file = new File(myApplication.getFilesDir(), "welcome_" + Integer.toHexString(url.hashCode()));
        if (file.exists()) {
            SharedPreferencesUtil.saveWelcomeUrl(myApplication, file.getAbsolutePath());
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
                    if (response.isSuccessful() && response.body() != null) {
                        File temp = new File(file.getPath() + ".tmp");
                        if (FileUtil.copy(response.body().byteStream(), temp) && temp.renameTo(file)) {
                            SharedPreferencesUtil.saveWelcomeUrl(myApplication, file.getAbsolutePath());
                        }
                    }
                    response.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
