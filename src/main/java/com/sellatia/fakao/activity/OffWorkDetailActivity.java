/*
 * Shows one leave request, parsed from the JSON string in the "data" extra into an OffWork: date
 * range, submit time, reason, day count and status label. Only a pending request, status 1, shows
 * the cancel button, which sends the request id through deleteOffWork. On code 0 the activity
 * returns RESULT_OK to the caller that started it for a result, then finishes. A pending call is
 * cancelled in onDestroy.
 */
package com.sellatia.fakao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.OffWork;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DateUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.TitleView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OffWorkDetailActivity extends BaseActivity {

    TitleView titleView;
    TextView time,createTime,reason,daysCount;
    OffWork offWork;
    TextView cancel,status;
    /**
     * Started for a result with request code 1000, so the caller receives RESULT_OK in
     * onActivityResult after a successful cancel.
     */
    public static void startInstanceActivity(Activity context,String data){
        Intent intent = new Intent(context,OffWorkDetailActivity.class);
        intent.putExtra("data",data);
        context.startActivityForResult(intent,1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_off_work_detail);
        // The extra must be JSON that fastjson can map onto OffWork, since every later line reads
        // fields from this object.
        offWork= JSON.parseObject(getIntent().getStringExtra("data"),OffWork.class);
        titleView = findViewById(R.id.title_view);
        time = findViewById(R.id.time);
        createTime = findViewById(R.id.create_time);
        reason = findViewById(R.id.reason);
        daysCount = findViewById(R.id.days_count);
        cancel = findViewById(R.id.cancel);
        status = findViewById(R.id.status);
        titleView.setTitle("请假详情");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        time.setText(String.format("请假时间：%s - %s", offWork.getBeginDay(), offWork.getEndDay()));
        createTime.setText(DateUtil.getDateString(offWork.getCreateTime(), "yyyy.MM.dd HH:mm发起申请"));
        reason.setText(offWork.getReason());
        daysCount.setText(getDaysCount(offWork.getBeginDay(),offWork.getEndDay()));
        // The cancel button is visible only while the request is pending; other statuses cannot
        // reach deleteOffWork from this screen.
        cancel.setVisibility(offWork.getStatus() == 1 ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteOffWork(offWork);
            }
        });
        // A status other than 1, 2 or 3 leaves the status view with its layout text and colour.
        switch (offWork.getStatus()) {
            case 1:
                status.setText("待同意");
                status.setTextColor(getResources().getColor(R.color.gray999999));
                break;
            case 2:
                status.setText("已同意");
                status.setTextColor(getResources().getColor(R.color.text_blue));
                break;
            case 3:
                status.setText("未同意");
                status.setTextColor(getResources().getColor(R.color.red3c));
                break;
        }
    }
    /**
     * Kept so onDestroy can cancel an in-flight delete. onFailure ignores cancelled calls.
     */
    Call<BaseResponse> delete;

    @Override
    protected void onDestroy() {
        if (delete != null)
            delete.cancel();
        super.onDestroy();
    }

    public void deleteOffWork(OffWork offWork) {
        // The progress dialog is shown only if not already showing, so a repeated tap reuses it.
        if (!remindDialog.isShowing())
            remindDialog.show();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("id",offWork.getId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        delete = RestClient.getStudyApiInterface().deleteOffWork(body);

        delete.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            // RESULT_OK tells the caller the request was removed, and finishing
                            // returns there at once.
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                } else {
                    // A non-success HTTP status goes to ResponseDeal with a label and the status
                    // code.
                    ResponseDeal.dealHttpResponse("selectPersonNoteCourse", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    remindDialog.dismiss();
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * Counts calendar days inclusively. Both strings must be yyyy-MM-dd. The millisecond
     * difference is converted to days, rounded up, then 1 is added. For example, equal begin and
     * end give 0 and so "请假：1天", and an end three days after the begin gives 3 and "请假：4天".
     * Rounding up counts a gap a few hours short of a full day as one day. Unparseable input falls
     * through to "请假：0天".
     */
    private String getDaysCount(String start,String end) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        Date day1 = null;
        try {
            day1 = sdf.parse(start);
            Date day = sdf.parse(end);
            long temp = day.getTime()-day1.getTime();
            int days = (int) Math.ceil(temp/1000f/60f/60f/24f);
            return "请假："+(days+1)+"天";
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "请假：0天";
    }
}
