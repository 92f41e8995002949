/*
 * Shows a month grid and, below it, the plan cards of one picked day. startInstanceActivity puts
 * the caller's Calendar object in a static field and the cards in the intent as JSON. onCreate
 * clones that Calendar into the shown month and parses the cards into the list the adapter keeps.
 * A tap on a day cell writes that day into the shared Calendar, redraws the grid and calls
 * getPlan, which refills the same list from the server. The arrow buttons move only the shown
 * month, never the picked day.
 */
package com.sellatia.fakao.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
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
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.EmptyRecyclerView;
import com.sellatia.fakao.widget.EmptyView;
import com.sellatia.fakao.widget.LinearLayoutManagerWrapper;
import com.sellatia.fakao.widget.TitleView;
import com.sellatia.fakao.widget.calendarv2.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The month view of the study plan: a day picked in the month shows that day's plan cards. It
 * starts on PlanActivity's day with the cards PlanActivity shows, and picks days on
 * PlanActivity's own calendar, so that PlanActivity's arrows step on from the day picked here.
 */
public class CalendarActivity2 extends BaseActivity implements View.OnClickListener {
    String TAG = "CalendarActivity2";
    /**
     * This is the caller's own Calendar object, not a copy, so picking a day here also changes the
     * caller's day. It stays set after this screen closes, and onCreate replaces it only when it
     * is null.
     */
    private static Calendar calendar;
    /**
     * The first day of the month shown.
     */
    Calendar month;
    /**
     * One entry per grid cell: 0 for a blank cell before the first day, otherwise the day of the
     * month.
     */
    List<Integer> days = new ArrayList<>();
    TextView monthText;
    DayAdapter dayAdapter;
    List<PlanCard> planCardList;
    PlanCardAdapter planCardAdapter;
    EmptyView emptyView;
    /**
     * The day request in flight, kept so that a newer pick or onDestroy can cancel it.
     */
    Call<BaseResponse> getPlan;

    /**
     * The calendar goes through a static field rather than the intent, so it stays the caller's
     * object. The cards travel as a JSON string and are parsed back in onCreate.
     */
    public static void startInstanceActivity(Context context, Calendar calendar, List<PlanCard> planCardList) {
        CalendarActivity2.calendar = calendar;
        Intent intent = new Intent();
        intent.putExtra("planCardList", JSON.toJSONString(planCardList));
        intent.setClass(context, CalendarActivity2.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar2);
        // Opened without startInstanceActivity, the screen starts on today.
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        TitleView titleView = findViewById(R.id.title_view);
        titleView.setTitle("学习日历");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        monthText = findViewById(R.id.month);
        emptyView = findViewById(R.id.empty_view);
        findViewById(R.id.fore_month).setOnClickListener(this);
        findViewById(R.id.next_month).setOnClickListener(this);

        // Cloned so that paging months never moves the picked day. For example, a picked 15th
        // gives the 1st of that same month here.
        month = (Calendar) calendar.clone();
        month.set(Calendar.DAY_OF_MONTH, 1);
        dayAdapter = new DayAdapter();
        GridView grid = findViewById(R.id.grid);
        grid.setAdapter(dayAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Blank cells hold 0 and are ignored. A real cell sets the picked day to that day
                // of the shown month, which after paging can be a different month than before.
                if (days.get(position) > 0) {
                    calendar.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), days.get(position));
                    // Redraws the grid so the blue mark moves to the new day before the cards
                    // arrive.
                    dayAdapter.notifyDataSetChanged();
                    getPlan();
                }
            }
        });
        showMonth();

        // A null parse result falls back to an empty list. The adapter keeps this exact list
        // object, so later loads clear and refill it rather than replace it.
        planCardList = JSON.parseArray(getIntent().getStringExtra("planCardList"), PlanCard.class);
        if (planCardList == null) {
            planCardList = new ArrayList<>();
        }
        planCardAdapter = new PlanCardAdapter(planCardList, remindDialog);
        EmptyRecyclerView listView = findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManagerWrapper(this, RecyclerView.VERTICAL, false));
        listView.setAdapter(planCardAdapter);
        listView.setEmptyView(emptyView);
        emptyView.setEmpty("当天没有学习计划");
        // The empty view's refresh button reloads the picked day.
        emptyView.setListener(new EmptyView.OnRefreshClickListener() {
            @Override
            public void onClick() {
                getPlan();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancelling keeps the callback from updating this screen's views after it is gone.
        // onFailure then sees a cancelled call and does nothing.
        if (getPlan != null) {
            getPlan.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Both arrows share this listener: fore_month steps back one month and any other id steps
        // forward. Only the grid is rebuilt; the picked day and the card list stay as they are.
        month.add(Calendar.MONTH, v.getId() == R.id.fore_month ? -1 : 1);
        showMonth();
    }

    /**
     * Blank cells (0) fill the week before the first day, e.g. three for a month starting on a
     * Wednesday.
     */
    private void showMonth() {
        // Calendar.MONTH counts from 0, hence the +1 in the shown text.
        monthText.setText(String.format("%s年%s月", month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1));
        days.clear();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so a month starting on a Sunday gets no blanks
        // and one starting on a Saturday gets six.
        for (int i = 1; i < month.get(Calendar.DAY_OF_WEEK); i++) {
            days.add(0);
        }
        // getActualMaximum gives this month's real length, for example 28 or 29 for February, so
        // the grid never shows a day the month lacks.
        for (int i = 1; i <= month.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
            days.add(i);
        }
        // days is rebuilt in place, so the adapter, which reads it directly, only needs this
        // notify.
        dayAdapter.notifyDataSetChanged();
    }

    private void getPlan() {
        // Cancels the previous day's request, so that a slow answer for an earlier pick cannot
        // overwrite the cards of the latest one.
        if (getPlan != null) {
            getPlan.cancel();
        }
        emptyView.setLoading();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("useTime", MyApplication.getMyApplication().getUserInfo().getLearnTime());
        // The day sent is the picked calendar day, formatted as year-month-day.
        jsonObject.put("day", DateUtil.getDateString(calendar.getTimeInMillis(), "yyyy-MM-dd"));
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        getPlan = RestClient.getStudyApiInterface().getPlanByDay(requestBody);
        getPlan.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                // Every answer, good or not, ends the loading state and empties the list. Only
                // code 0 refills it, so an error leaves the day showing no cards.
                emptyView.setEmpty("当天没有学习计划");
                planCardList.clear();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            // The server's data string is parsed into cards and added to the list
                            // the adapter already holds.
                            planCardList.addAll(JSON.parseArray(result.getData(), PlanCard.class));
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getPlanByDay", response.code());
                }
                planCardAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A call cancelled by a newer pick or by onDestroy also ends here. It is ignored
                // so that the newer request's loading state is left alone.
                if (!call.isCanceled()) {
                    MyLog.e(TAG, "getPlanByDay onFailure");
                    t.printStackTrace();
                    emptyView.setNetProblem();
                    planCardList.clear();
                    planCardAdapter.notifyDataSetChanged();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * The picked day is white on blue, today blue.
     */
    class DayAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return days.size();
        }

        @Override
        public Object getItem(int position) {
            return days.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cells are plain TextViews created below, so a recycled view can be cast directly and
            // only its text and colours need resetting.
            TextView day = (TextView) convertView;
            if (day == null) {
                day = new TextView(CalendarActivity2.this);
                day.setGravity(Gravity.CENTER);
                day.setPadding(0, Utils.dpi2px(CalendarActivity2.this, 8), 0, Utils.dpi2px(CalendarActivity2.this, 8));
            }
            int d = days.get(position);
            day.setText(d > 0 ? String.valueOf(d) : "");
            Calendar today = Calendar.getInstance();
            // The day number alone would mark that day in every month. The shown month must also
            // match the picked day's month, so after paging away no cell is marked.
            boolean picked = d == calendar.get(Calendar.DAY_OF_MONTH) && sameMonth(calendar);
            day.setBackgroundResource(picked ? R.drawable.shape_round_blue : 0);
            // Today's blue applies only when the cell is not the picked one. Blank cells (0) never
            // match, because days start at 1.
            day.setTextColor(ContextCompat.getColor(CalendarActivity2.this, picked ? R.color.white
                    : d == today.get(Calendar.DAY_OF_MONTH) && sameMonth(today) ? R.color.text_blue : R.color.text_dark));
            return day;
        }

        /**
         * True when the given calendar falls in the same year and month as the shown month.
         */
        private boolean sameMonth(Calendar c) {
            return c.get(Calendar.YEAR) == month.get(Calendar.YEAR) && c.get(Calendar.MONTH) == month.get(Calendar.MONTH);
        }
    }
}
