/*
 * Keeps the user's settings in step between the local preferences and the server. onCreate reads
 * each stored value into its checkbox or label before any listener is attached. After that, every
 * change writes its own preference and then calls saveSetting, which posts the whole set again
 * rather than only the field that changed. Night mode and text size also broadcast
 * ACTION_VIEW_MODE_CHANGE inside the app. The year and exam-type rows open their own screens.
 * Signing out clears the token, the local drawn topics and the IM session, and then returns to the
 * main screen.
 */
package com.sellatia.fakao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.ActivityCollector;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.dialog.BaseHintDialog;
import com.sellatia.fakao.dialog.SingleChooseDialog;
import com.sellatia.fakao.entry.UserInfo;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.provider.DBManager;
import com.sellatia.fakao.util.DialogUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.widget.TitleView;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The user's settings: night mode and text size, the practice options (answer shown at once, auto
 * page, right answers leave the error book, questions per paper), the question years, the exam
 * type, and sign-out. Each change is kept locally and on the server, in the form that the my tab
 * reads back at start (getGlobalSetting: 0 unset, 1 on, 2 off, sizes from 1).
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * The position of each count in this array is the position of its option in the dialog, and
     * position + 1 is what the server receives. For example, 20 is at index 1 and is sent as
     * modeDrawTopicNum 2.
     */
    static final int[] topicNums = {10, 20, 40};
    TitleView titleView;
    CheckBox nightMode, autoAnswer, autoPage, autoRemove;
    TextView textSize, topicNum;
    /**
     * Only the latest save is kept, so that saveSetting can cancel the previous one.
     */
    Call<BaseResponse> updateSetting;

    public static void startInstanceActivity(Activity context) {
        context.startActivity(new Intent(context, SettingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        titleView = findViewById(R.id.title_view);
        nightMode = findViewById(R.id.night_mode);
        autoAnswer = findViewById(R.id.auto_answer);
        autoPage = findViewById(R.id.auto_page);
        autoRemove = findViewById(R.id.auto_remove);
        textSize = findViewById(R.id.text_size);
        topicNum = findViewById(R.id.topic_num);
        titleView.setTitle("设置");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The stored values are loaded before the listeners are attached, so setChecked here does
        // not fire onCheckedChanged or post a save.
        nightMode.setChecked(SharedPreferencesUtil.isNightMode(this));
        autoAnswer.setChecked(SharedPreferencesUtil.isAutoCheckAnswer(this));
        autoPage.setChecked(SharedPreferencesUtil.isAutoPage(this));
        autoRemove.setChecked(SharedPreferencesUtil.isAutoRemoveError(this));
        showValues();
        nightMode.setOnCheckedChangeListener(this);
        autoAnswer.setOnCheckedChangeListener(this);
        autoPage.setOnCheckedChangeListener(this);
        autoRemove.setOnCheckedChangeListener(this);
        findViewById(R.id.text_size_layout).setOnClickListener(this);
        findViewById(R.id.topic_num_layout).setOnClickListener(this);
        findViewById(R.id.year_layout).setOnClickListener(this);
        findViewById(R.id.change_type).setOnClickListener(this);
        findViewById(R.id.logout).setOnClickListener(this);
    }

    private void showValues() {
        // The stored text size is an index from 0 to 2 into the labels small, medium and large.
        textSize.setText(new String[]{"小", "中", "大"}[SharedPreferencesUtil.getTextSize(this)]);
        topicNum.setText(String.format("%s题", SharedPreferencesUtil.getTopicNum(this)));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.night_mode:
                SharedPreferencesUtil.setNightMode(this, isChecked);
                // The local broadcast tells screens in this process to redraw for the new mode.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.sellatia.fakao.action.ACTION_VIEW_MODE_CHANGE"));
                break;
            case R.id.auto_answer:
                SharedPreferencesUtil.saveAutoCheckAnswer(this, isChecked);
                break;
            case R.id.auto_page:
                SharedPreferencesUtil.saveAutoPage(this, isChecked);
                break;
            case R.id.auto_remove:
                SharedPreferencesUtil.saveAutoRemoveError(this, isChecked);
                break;
        }
        // This runs for every checkbox and posts all the settings, with each checkbox's preference
        // already written above.
        saveSetting();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_size_layout:
                SingleChooseDialog sizeDialog = new SingleChooseDialog(this, "字体大小", new String[]{"小", "中", "大"}, new SingleChooseDialog.OnOKClickListener() {
                    @Override
                    public void onClick(int position) {
                        // A negative position means nothing was chosen, and the stored size is
                        // left as it is.
                        if (position >= 0) {
                            SharedPreferencesUtil.setTextSize(SettingActivity.this, position);
                            LocalBroadcastManager.getInstance(SettingActivity.this).sendBroadcast(new Intent("com.sellatia.fakao.action.ACTION_VIEW_MODE_CHANGE"));
                            showValues();
                            saveSetting();
                        }
                    }
                });
                // The dialog opens on the stored size, which uses the same 0–2 index as its
                // labels.
                sizeDialog.setChoosePosition(SharedPreferencesUtil.getTextSize(this));
                sizeDialog.show();
                break;
            case R.id.topic_num_layout:
                SingleChooseDialog numDialog = new SingleChooseDialog(this, "每次抽题数量", new String[]{"10题", "20题", "40题"}, new SingleChooseDialog.OnOKClickListener() {
                    @Override
                    public void onClick(int position) {
                        if (position >= 0) {
                            // The chosen position picks the count from topicNums, for example
                            // position 2 gives 40.
                            SharedPreferencesUtil.saveTopicNum(SettingActivity.this, topicNums[position]);
                            showValues();
                            saveSetting();
                        }
                    }
                });
                // This is -1 when the stored count is not one of 10, 20 or 40.
                numDialog.setChoosePosition(topicNumIndex());
                numDialog.show();
                break;
            case R.id.year_layout:
                YearInfoActivity.startInstanceActivity(this);
                break;
            case R.id.change_type:
                ChangeTypeActivity.startInstanceActivity(this, ChangeTypeActivity.typeSetting);
                break;
            case R.id.logout:
                BaseHintDialog.onYesOnclickListener yes = new BaseHintDialog.onYesOnclickListener() {
                    @Override
                    public void onYesClick() {
                        logout();
                    }
                };
                // A user signed in without a phone cannot sign in again the same way: say so.
                if (TextUtils.isEmpty(MyApplication.getMyApplication().getUserInfo().getPhone())) {
                    // A user with no phone gets the no-bind dialog, which still leads to logout
                    // through yes.
                    DialogUtil.showNoBindDialog(this, yes);
                } else {
                    DialogUtil.showHint(this, "确定退出登录吗？", yes, null);
                }
                break;
        }
    }

    /**
     * This is a linear search for the stored count. It returns -1 when no entry matches, and
     * saveSetting then sends 0.
     */
    private int topicNumIndex() {
        for (int i = 0; i < topicNums.length; i++) {
            if (topicNums[i] == SharedPreferencesUtil.getTopicNum(this)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Signs out as the exam-type chooser does: the token goes, the locally drawn questions and the
     * IM session too, and a fresh main screen shows the signed-out state.
     */
    private void logout() {
        UserInfo userInfo = MyApplication.getMyApplication().getUserInfo();
        // Only the token is cleared. The rest of the user info is saved back as it was.
        userInfo.setToken(null);
        MyApplication.getMyApplication().setUserInfo(userInfo);
        // The questions drawn and kept locally are deleted.
        DBManager.getInstance().deleteLocalDrawTopic(this);
        // The IM sign-out result is ignored. The code goes on at once, without waiting for either
        // callback.
        TIMManager.getInstance().logout(new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
            }

            @Override
            public void onSuccess() {
            }
        });
        // A fresh main screen is started so that it shows the signed-out state.
        ActivityCollector.toMainActivity(this);
    }

    private void saveSetting() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        // Night mode is sent as 2 when on and 1 when off, while the three options below send 1
        // when on and 2 when off.
        jsonObject.put("modeNight", SharedPreferencesUtil.isNightMode(this) ? 2 : 1);
        // The stored 0–2 index goes up by one, so large (2) is sent as 3.
        jsonObject.put("modeFontSize", SharedPreferencesUtil.getTextSize(this) + 1);
        jsonObject.put("modeSeeAnswer", SharedPreferencesUtil.isAutoCheckAnswer(this) ? 1 : 2);
        jsonObject.put("modeAutoPage", SharedPreferencesUtil.isAutoPage(this) ? 1 : 2);
        jsonObject.put("modeRemoveWrong", SharedPreferencesUtil.isAutoRemoveError(this) ? 1 : 2);
        // Worked example: a stored count of 40 is found at index 2 and sent as 3. A count that is
        // not in topicNums gives -1 + 1 = 0.
        jsonObject.put("modeDrawTopicNum", topicNumIndex() + 1);
        // Cancelling the previous save leaves only the latest set in flight. A cancelled call's
        // onFailure stays silent.
        if (updateSetting != null) {
            updateSetting.cancel();
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        updateSetting = RestClient.getStudyApiInterface().updateGlobalSetting(body);
        updateSetting.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // An answer with code 0, or with no body, needs nothing further, because the
                // preferences were already written locally.
                if (response.isSuccessful()) {
                    if (response.body() != null && response.body().getCode() != 0) {
                        ResponseDeal.dealResponse(response.body());
                    }
                } else {
                    ResponseDeal.dealHttpResponse("updateGlobalSetting", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A save cancelled by a newer one raises no toast. Only real network failures are
                // reported.
                if (!call.isCanceled()) {
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }
}
