/*
 * Shows the day's practice figures from the StudyReport passed in the launch intent, and on a tap
 * fetches the user's data report from the study API. openDataReport shows the wait dialog, posts
 * the user id, enqueues the request and returns the call. The activity keeps that call in a field
 * so onDestroy can cancel it. A reply with code 0 opens DataReportActivity with the returned data;
 * other outcomes go to ResponseDeal, the log or a network failure toast.
 */
package com.sellatia.fakao.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.StudyReport;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DateUtil;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.RemindDialog;
import com.sellatia.fakao.widget.TitleView;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the day's study report, and leads on to the data report with its score forecast.
 */
public class StudyReportActivity extends BaseActivity {
    public static final String TAG = "StudyReportActivity";
    /**
     * Latest data report request started from this screen, kept only so onDestroy can cancel it.
     */
    private Call<BaseResponse> getDataReport;

    /**
     * The report travels as a Serializable extra under "report", the key that onCreate reads back.
     */
    public static void startInstanceActivity(Context context, StudyReport report) {
        Intent intent = new Intent();
        intent.setClass(context, StudyReportActivity.class);
        intent.putExtra("report", report);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_report);
        StudyReport report = (StudyReport) getIntent().getSerializableExtra("report");
        // A missing extra falls back to a fresh report, so the getters below run on an object
        // rather than on null.
        if (report == null) {
            report = new StudyReport();
        }
        TitleView titleView = (TitleView) findViewById(R.id.title_view);
        titleView.setTitle("学习报告");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.times)).setText(String.format("今日练习：%s次", report.getTimes()));
        ((TextView) findViewById(R.id.done)).setText(String.format("今日答题：%s题，答对%s题", report.getDone(), report.getCorrectNum()));
        ((TextView) findViewById(R.id.correct_rate)).setText(String.format("今日正确率：%s", DeviceUtil.float2Percent(report.getCorrectRate())));
        ((TextView) findViewById(R.id.cos_time)).setText(String.format("今日用时：%s", DateUtil.min2String(report.getCosTime())));
        ((TextView) findViewById(R.id.day_count)).setText(String.format("累计练习%s天，共答题%s道", report.getDayCount(), report.getTotalDone()));
        findViewById(R.id.data_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap overwrites the stored call, so onDestroy cancels the most recent
                // request.
                getDataReport = openDataReport(StudyReportActivity.this, remindDialog);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stays null until the data report button is first tapped.
        if (getDataReport != null) {
            // Retrofit reports a cancelled call through onFailure, and the isCanceled check there
            // keeps the network failure toast from showing after the screen is gone.
            getDataReport.cancel();
        }
        super.onDestroy();
    }

    /**
     * Fetches the user's data report and opens it.
     */
    public static Call<BaseResponse> openDataReport(final Context context, final RemindDialog remindDialog) {
        // The dialog is shown only if it is not already up, and every branch of the callback
        // dismisses it.
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        JSONObject jsonObject = new JSONObject();
        // The request body is a single JSON field: the current user's id under "ruserId".
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        Call<BaseResponse> getDataReport = RestClient.getStudyApiInterface().getDataReport(body);
        getDataReport.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                MyLog.d(TAG, "Status Code = " + response.code());
                // An HTTP error goes to dealHttpResponse under the request name. A body with a
                // non-zero code goes to dealResponse, and code 0 opens the data report. An empty
                // body is only logged.
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            DataReportActivity.startInstanceActivity(context, result.getData());
                        }
                    } else {
                        MyLog.d(TAG, "getDataReport result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getDataReport", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                remindDialog.dismiss();
                // Failures caused by cancelling the call stay silent; real network failures are
                // logged and toasted.
                if (!call.isCanceled()) {
                    MyLog.e(TAG, "onFailure");
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
        // Returned so the caller can cancel it when its screen is destroyed.
        return getDataReport;
    }
}
