/*
 * A form for a group check-in, a homework, or an announcement, chosen by the type extra. onCreate
 * sets the title by type and sets the default deadline seven days ahead at 23:59. It also hides
 * the date row for an announcement. The date picker changes the shared end calendar through
 * setEnd. The 发布 button checks the title and, except for an announcement, that the deadline lies
 * in the future, then create posts everything, including endDate, as one JSON body. Only a code-0
 * reply closes the screen; a server error or a network failure leaves the form filled in.
 */
package com.sellatia.fakao.activity.im;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DateUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.TitleView;

import java.util.Calendar;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A manager starts a group check-in (type 1) or homework (2), or posts an announcement (3): a title,
 * the content and, but for an announcement, the last day (it ends at that day's 23:59). The server
 * keeps it and tells the group; the chat's cards follow from the group status.
 */
public class CreateGroupActionActivity extends BaseActivity implements View.OnClickListener {
    TitleView titleView;
    EditText editTitle, editContent;
    TextView endDate;
    String gid;
    int type;
    /**
     * The deadline, shared by onCreate, the picker and create. setEnd fixes it at 23:59:00 of the
     * chosen day, and the milliseconds are left as they were, because set does not touch them.
     */
    Calendar end = Calendar.getInstance();
    Call<BaseResponse> createCall;

    /**
     * The screen is started with startActivity, so the caller gets no result and learns nothing of
     * the outcome.
     */
    public static void startInstanceActivity(Activity activity, String gid, int type) {
        Intent intent = new Intent(activity, CreateGroupActionActivity.class);
        intent.putExtra("gid", gid);
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group_action);
        gid = getIntent().getStringExtra("gid");
        // A missing type extra defaults to 1, a check-in.
        type = getIntent().getIntExtra("type", 1);
        titleView = findViewById(R.id.title_view);
        editTitle = findViewById(R.id.edit_title);
        editContent = findViewById(R.id.edit_content);
        endDate = findViewById(R.id.end_date);
        // Type 1 is a check-in and type 2 a homework; any other value gets the announcement title.
        titleView.setTitle(type == 1 ? "发起群打卡" : type == 2 ? "发布作业" : "发布群公告");
        titleView.setBackListener(this);
        titleView.rightText1.setText("发布");
        titleView.rightText1.setTextColor(getResources().getColor(R.color.text_blue));
        titleView.rightText1.setVisibility(View.VISIBLE);
        titleView.rightText1.setOnClickListener(this);
        // The seven days roll across months. For example, opened on day 28 of a 30-day month, the
        // default deadline becomes day 5 of the next month at 23:59.
        end.add(Calendar.DAY_OF_MONTH, 7);
        setEnd(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
        // For an announcement the row is hidden, but end keeps its default and is still sent as
        // endDate.
        endDate.setVisibility(type == 3 ? View.GONE : View.VISIBLE);
        endDate.setOnClickListener(this);
    }

    private void setEnd(int year, int month, int day) {
        // The month is zero-based, the same as DatePickerDialog reports it, so the picker's values
        // pass straight in.
        end.set(year, month, day, 23, 59, 0);
        endDate.setText(String.format("截止时间：%s", DateUtil.getDateString(end.getTimeInMillis(), "yyyy年M月d日 HH:mm")));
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
            case R.id.end_date:
                new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        setEnd(year, month, dayOfMonth);
                    }
                }, end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH)).show();
                break;
            case R.id.right_text1_:
                // Only the title is required, checked after trimming; an empty content is allowed.
                if (TextUtils.isEmpty(editTitle.getText().toString().trim())) {
                    MyApplication.getMyApplication().toast("请输入标题", Toast.LENGTH_SHORT);
                } else if (type != 3 && end.getTimeInMillis() <= System.currentTimeMillis()) {
                    MyApplication.getMyApplication().toast("截止时间须晚于现在", Toast.LENGTH_SHORT);
                } else {
                    create();
                }
                break;
        }
    }

    private void create() {
        // The dialog is dismissed on any response, and on a failure that was not cancelled.
        remindDialog.show();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("groupId", gid);
        jsonObject.put("type", type);
        jsonObject.put("title", editTitle.getText().toString().trim());
        jsonObject.put("content", editContent.getText().toString());
        // The deadline is sent in epoch milliseconds.
        jsonObject.put("endDate", end.getTimeInMillis());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        createCall = RestClient.getImApiInterface().createGroupAction(body);
        createCall.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            MyApplication.getMyApplication().toast("发布成功", Toast.LENGTH_SHORT);
                            // Only a zero code closes the screen; any other code is shown by
                            // ResponseDeal and the typed text stays.
                            finish();
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("createGroupAction", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A call cancelled in onDestroy skips the dismiss and the toast, because the
                // screen is already going away.
                if (!call.isCanceled()) {
                    remindDialog.dismiss();
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }
}
