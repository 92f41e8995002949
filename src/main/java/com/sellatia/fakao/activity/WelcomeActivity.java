/*
 * Splash screen that shows a countdown banner from the server for a few seconds, then opens either
 * the first-run screen or the main screen. onCreate first checks free storage and stops there if
 * space is low. Otherwise it posts skipRunnable for 3.5 seconds and starts the countdown request,
 * and either the timer or the skip button leads to skip(). The response callback fills countBean,
 * loads the background when no saved image exists, passes the image URL to
 * MyApplication.downLoadWelcomeBg and renders the banner in showCountView. onDestroy cancels a
 * call that is still pending.
 */
package com.sellatia.fakao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.dialog.BaseHintDialog;
import com.sellatia.fakao.entry.CountBean;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.DialogUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WelcomeActivity extends BaseActivity {

    String TAG = "WelcomeActivity";
    View countLayout;
    TextView skip;
    TextView mainCount;
    TextView title;
    View countChildLayout;
    ImageView bg;
    TextView and;
    TextView count1[];
    TextView count2[];

    CountBean countBean;

    /**
     * The handler is created on the main thread, so skipRunnable runs there and may touch views
     * and start activities.
     */
    Handler handler = new Handler();
    Runnable skipRunnable = new Runnable() {
        @Override
        public void run() {
            skip();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        MainActivity.setCurrentAppType(SharedPreferencesUtil.getAppType(this));
        DeviceUtil.generateUrl(this);

        File root = Environment.getDataDirectory();
        // getFreeSpace returns bytes, and two integer divisions by 1024 give whole megabytes, so
        // 49.9 MB free counts as 49 and shows the dialog. Either button finishes the activity. The
        // return skips the view lookups, the timer and the request.
        if (root.getFreeSpace() / 1024 / 1024 < 50) {
            DialogUtil.showHint(this, "您的存储空间不足，请先删掉一些内容", new BaseHintDialog.onYesOnclickListener() {
                @Override
                public void onYesClick() {
                    finish();
                }
            }, new BaseHintDialog.onNoOnclickListener() {
                @Override
                public void onNoClick() {
                    finish();
                }
            });
            return;
        }
        countLayout = findViewById(R.id.count_layout);
        skip = findViewById(R.id.skip);
        mainCount = findViewById(R.id.day);
        title = findViewById(R.id.title);
        countChildLayout = findViewById(R.id.data2_layout);
        bg = findViewById(R.id.bg);
        and = findViewById(R.id.and);
        count1 = new TextView[3];
        count1[0] = findViewById(R.id.num1_1);
        count1[1] = findViewById(R.id.num1_2);
        count1[2] = findViewById(R.id.num1_3);
        count2 = new TextView[3];
        count2[0] = findViewById(R.id.num2_1);
        count2[1] = findViewById(R.id.num2_2);
        count2[2] = findViewById(R.id.num2_3);
        and.setText("&");


        // Hides the status and navigation bars and lays content out beneath them; the sticky
        // immersive flag lets the bars reappear only briefly after a swipe.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // Calls FileDownloadUtils.markConverted only when the marker file it checks does not exist
        // yet.
        File temp = FileDownloadUtils.getConvertedMarkedFile(MyApplication.getMyApplication().getApplication());
        if (!temp.exists())
            FileDownloadUtils.markConverted(MyApplication.getMyApplication().getApplication());

        // skip() runs after 3500 ms unless the skip button fires first.
        handler.postDelayed(skipRunnable, 3500);
        getCount();
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button and removing the pending runnable keep a double tap or the
                // timer from navigating a second time.
                skip.setClickable(false);
                handler.removeCallbacks(skipRunnable);
                skip();

            }
        });

        // A saved welcome image is shown at once if its file exists; otherwise the response
        // callback loads the background from the server URL.
        String url = SharedPreferencesUtil.getWelcomeUrl(this);
        File file = new File(url);
        if (file.exists()) {
            Glide.with(this).load(file)
                    .apply(RequestOptions.errorOf(R.drawable.welcome_background)
                            .placeholder(R.drawable.welcome_background))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(bg);
        }
        SharedPreferencesUtil.cleanPdf(this);
    }

    /**
     * Picks the destination from the first-run flag, replaces the default transition with a fade,
     * and finishes so that Back does not return to the splash.
     */
    private void skip() {
        if (SharedPreferencesUtil.getIsFirst(getContext())) {
            Intent intent = new Intent();
            intent.setClass(getContext(), FirstActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setClass(getContext(), MainActivity.class);
            startActivity(intent);
        }
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * Kept as a field so onDestroy can cancel the request if it is still in flight.
     */
    Call<BaseResponse> getCountDown;
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(skipRunnable);
        if (getCountDown != null)
            getCountDown.cancel();
        super.onDestroy();
    }

    private void getCount() {
        getCountDown = RestClient.getStudyApiInterface().getCountDown();
        getCountDown.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() == 0) {
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                            countBean = JSON.parseObject(result.getData(), CountBean.class);
                            // Glide must not be started with a finishing or destroyed activity, so
                            // only the image load is guarded; the download and showCountView below
                            // still run.
                            if (!isFinishing() && !isDestroyed()) {
                                String url = SharedPreferencesUtil.getWelcomeUrl(WelcomeActivity.this);
                                File file = new File(url);
                                if (!file.exists()) {
                                    Glide.with(WelcomeActivity.this).load(countBean.getUrl())
                                            .apply(RequestOptions.errorOf(R.drawable.welcome_background)
                                                    .placeholder(R.drawable.welcome_background))
                                            .transition(DrawableTransitionOptions.withCrossFade())
                                            .into(bg);
                                }
                            }
                            MyApplication.downLoadWelcomeBg(countBean.getUrl());
                            showCountView();
                        }
                    } else {
                        MyLog.d(TAG, "getNews result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getCountDown", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A call cancelled in onDestroy also arrives here. It is skipped so that no
                // network-error toast appears after the screen has closed.
                if (!call.isCanceled()) {
                    MyLog.e(TAG, "getCountDown onFailure");
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }


    /**
     * The day value takes priority over the subjective one, and each stays -1 when its string is
     * empty. With day "" and subjectiveDay "30", d1 is -1 and d2 is 30, so the title becomes
     * subjectiveHint1 + "30" + subjectiveHint2. If both are empty, the whole banner is hidden, and
     * the child layout is hidden in every branch that shows a count.
     */
    private void showCountView() {
        if (countBean != null) {
            countLayout.setVisibility(View.VISIBLE);
            int d1 = -1, d2 = -1;
            if (!TextUtils.isEmpty(countBean.getDay()))
                d1 = Integer.parseInt(countBean.getDay());
            if (!TextUtils.isEmpty(countBean.getSubjectiveDay()))
                d2 = Integer.parseInt(countBean.getSubjectiveDay());
            if (d1 > -1) {
                countChildLayout.setVisibility(View.GONE);
                mainCount.setVisibility(View.VISIBLE);
                mainCount.setText(countBean.getDay());
                title.setText(String.format("%s%s%s", countBean.getHint1(), countBean.getDay(), countBean.getHint2()));
            } else if (d2 > -1) {
                countChildLayout.setVisibility(View.GONE);
                mainCount.setVisibility(View.VISIBLE);

                mainCount.setText(countBean.getSubjectiveDay());
                title.setText(String.format("%s%s%s", countBean.getSubjectiveHint1(), countBean.getSubjectiveDay(), countBean.getSubjectiveHint2()));
            } else {
                countLayout.setVisibility(View.GONE);
            }
        }
    }
}
