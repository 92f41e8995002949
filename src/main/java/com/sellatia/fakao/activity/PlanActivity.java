/*
 * Shows the study plan cards for one day and lets the user step a day back or forward, or open a
 * calendar screen. The calendar field is the selected day. The arrow buttons shift it, getPlan
 * posts it as yyyy-MM-dd with the user's id and learn time, and changeTitleDate writes it into the
 * header. Each new request cancels the call stored in getPlan before replacing it. Cancelled calls
 * skip their failure handling. Requests and day changes both require a logged-in user.
 */
package com.sellatia.fakao.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.adapter.PlanCardAdapter;
import com.sellatia.fakao.entry.PlanCard;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DateUtil;
import com.sellatia.fakao.util.DialogUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.EmptyRecyclerView;
import com.sellatia.fakao.widget.EmptyView;
import com.sellatia.fakao.widget.LinearLayoutManagerWrapper;
import com.sellatia.fakao.widget.TitleView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PlanActivity extends BaseActivity implements View.OnClickListener{
    EmptyRecyclerView listView;
    PlanCardAdapter planCardAdapter;
    List<PlanCard> planCardList;
    String TAG="PlanActivity";
    TextView foreDay,nextDay, currentDay;
    Calendar calendar;
    EmptyView emptyView;
    /**
     * Last request issued; kept so the next getPlan can cancel it.
     */
    Call<BaseResponse> getPlan;
    TitleView titleView;

    /**
     * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday, so slot 0
     * is an unused placeholder. For example, Wednesday is 4 and picks the fifth entry.
     */
    final String[] week = {"", "日", "一", "二", "三", "四", "五", "六"};


    public static void startInstanceActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, PlanActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan);
        listView=findViewById(R.id.list_view);
        foreDay=findViewById(R.id.fore_day);
        currentDay=findViewById(R.id.current_day);
        nextDay=findViewById(R.id.next_day);
        emptyView=findViewById(R.id.empty_view);
        titleView =findViewById(R.id.title_view);

        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView.setTitle("计划");
        titleView.setRight1(R.drawable.calendar_black,this);

        planCardList=new ArrayList<>();
        // The adapter is given this same list instance, so the code below clears and fills it in
        // place and then calls notifyDataSetChanged. Assigning a new list would leave the adapter
        // showing the old one.
        planCardAdapter=new PlanCardAdapter(planCardList,remindDialog);
        listView.setLayoutManager(new LinearLayoutManagerWrapper(this, RecyclerView.VERTICAL,false));
        listView.setAdapter(planCardAdapter);

        foreDay.setOnClickListener(this);
        nextDay.setOnClickListener(this);
        calendar = Calendar.getInstance();

        listView.setEmptyView(emptyView);
        emptyView.setEmpty();
        // The retry action reloads whatever day the calendar field currently holds.
        emptyView.setListener(new EmptyView.OnRefreshClickListener() {
            @Override
            public void onClick() {
                getPlan(calendar);
            }
        });


        getPlan(calendar);

    }

    /**
     * Does nothing when not logged in, leaving the empty view and list as they are.
     */
    public void getPlan(Calendar c){
        if (MyApplication.getMyApplication().checkIsLogin()) {

            emptyView.setLoading();
            // Cancels the previous day's request so its late reply cannot overwrite the new day's
            // cards.
            if (getPlan != null) {
                getPlan.cancel();
            }
            if (!remindDialog.isShowing()) {
                remindDialog.show();
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
            jsonObject.put("useTime", MyApplication.getMyApplication().getUserInfo().getLearnTime());
            // A null c resets the field to today. With a non-null c the date sent comes from c,
            // while changeTitleDate shows the field. Every call here passes the field itself, so
            // the two agree.
            if (c == null) {
                calendar = Calendar.getInstance();
                jsonObject.put("day", DateUtil.getDateString(Calendar.getInstance().getTimeInMillis(), "yyyy-MM-dd"));
            } else {
                jsonObject.put("day", DateUtil.getDateString(c.getTimeInMillis(), "yyyy-MM-dd"));
            }
            changeTitleDate();
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
            getPlan = RestClient.getStudyApiInterface().getPlanByDay(requestBody);
            getPlan.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    // The list is cleared before the result is checked, so an error or null body
                    // leaves an empty list rather than the previous day's cards.
                    emptyView.setEmpty();
                    MyLog.d(TAG, "Status Code = " + response.code());
                    remindDialog.dismiss();
                    planCardList.clear();
                    planCardAdapter.notifyDataSetChanged();
                    if (response.isSuccessful()) {
                        BaseResponse result = response.body();
                        if (result != null) {
                            // A nonzero code is handed to ResponseDeal. Code 0 means data holds a
                            // JSON array of PlanCard.
                            if (result.getCode() != 0) {
                                ResponseDeal.dealResponse(result);
                                planCardAdapter.notifyDataSetChanged();
                            } else {
                                planCardList.addAll(JSON.parseArray(result.getData(), PlanCard.class));
                                planCardAdapter.notifyDataSetChanged();
                            }
                        } else {
                            MyLog.d(TAG, "getPlan result == null");
                        }
                    } else {
                        ResponseDeal.dealHttpResponse("getPlan", response.code());
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    // A call cancelled by a newer getPlan is ignored, so the newer request keeps
                    // its loading state and dialog.
                    if (!call.isCanceled()) {
                        emptyView.setNetProblem();
                        planCardList.clear();
                        planCardAdapter.notifyDataSetChanged();
                        MyLog.e(TAG, "onFailure");
                        t.printStackTrace();
                        remindDialog.dismiss();
                        MyApplication.getMyApplication().toastNetFailure();

                    }
                }
            });
        }
    }


    private void changeTitleDate() {
        // The pattern ends with a literal prefix for the weekday, and the weekday character is
        // appended after it. For example, 5 March gives "3月5日周" followed by that day's entry from
        // week.
        SimpleDateFormat dateFormat = new SimpleDateFormat("M月d日周", Locale.CHINA);
        currentDay.setText(dateFormat.format(calendar.getTime()));
        currentDay.append(week[calendar.get(Calendar.DAY_OF_WEEK)]);
    }

    @Override
    public void onClick(View v) {
        // Day changes and the calendar screen are all blocked for logged-out users, who see a
        // login dialog instead.
        if (!MyApplication.getMyApplication().checkIsLogin()) {
            DialogUtil.showNoLoginDialog(getContext());
            return;
        }
        switch (v.getId()){
            case R.id.fore_day:
                // Calendar is lenient by default, so day 0 rolls back into the previous month. For
                // example, 1 March minus one becomes the last day of February.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 1);
                getPlan(calendar);
                break;
            case R.id.next_day:
                // Going past the month's last day rolls forward the same way. For example, 31
                // January plus one becomes 1 February.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
                getPlan(calendar);
                break;
            case R.id.right1_:
                // Hands over the selected day and the currently loaded cards.
                CalendarActivity2.startInstanceActivity(this,calendar,planCardList);
                break;
        }
    }
}
