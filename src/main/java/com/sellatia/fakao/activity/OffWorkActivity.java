/*
 * Lists the user's leave requests, fetched from the server in one request, as date range, reason,
 * creation time and a status label. getOffWork replaces offWorkList as a whole and notifies the
 * inner Adapter. The adapter reads that same field for its count, items and rows, and the item
 * click listener reads it by position. The empty view doubles as a retry button and shows a
 * network-problem state when the call fails. A RESULT_OK for request code 1000 triggers a fresh
 * load, and the pending call is cancelled in onDestroy.
 */
package com.sellatia.fakao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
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
import com.sellatia.fakao.widget.EmptyView;
import com.sellatia.fakao.widget.TitleView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The user's leave requests, newest first; one opens in OffWorkDetailActivity, and a cancelled
 * one (RESULT_OK on request 1000) reloads the list.
 */
public class OffWorkActivity extends BaseActivity {
    TitleView titleView;
    ListView listView;
    EmptyView emptyView;
    /**
     * Replaced rather than changed on each load; it starts empty, so the adapter's count is 0
     * before the first answer.
     */
    List<OffWork> offWorkList = new ArrayList<>();
    Adapter adapter;
    /**
     * Reassigned on every load; only the latest call can be cancelled in onDestroy.
     */
    Call<BaseResponse> listOffWork;

    public static void startInstantActivity(Activity context) {
        context.startActivity(new Intent(context, OffWorkActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_off_work);
        titleView = findViewById(R.id.title_view);
        listView = findViewById(R.id.list_view);
        emptyView = findViewById(R.id.empty_view);
        titleView.setTitle("我的请假");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        adapter = new Adapter();
        listView.setAdapter(adapter);
        // The ListView shows emptyView whenever the adapter's count is 0, before and after
        // loading.
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the current offWorkList, and the whole item is passed on as
                // a JSON string.
                OffWorkDetailActivity.startInstanceActivity(OffWorkActivity.this, JSON.toJSONString(offWorkList.get(position)));
            }
        });
        // Tapping the empty view retries the load, as after a network failure.
        emptyView.setListener(new EmptyView.OnRefreshClickListener() {
            @Override
            public void onClick() {
                getOffWork();
            }
        });
        getOffWork();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK on request 1000 reloads; other results leave the list as it is.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            getOffWork();
        }
    }

    @Override
    protected void onDestroy() {
        if (listOffWork != null) {
            listOffWork.cancel();
        }
        super.onDestroy();
    }

    private void getOffWork() {
        // Shown only when not already showing, so a retry during a load does not show it twice.
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        listOffWork = RestClient.getStudyApiInterface().listOffWork(body);
        listOffWork.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                // Any HTTP answer resets the empty view before the body is checked; the
                // network-problem state is set only in onFailure.
                emptyView.setEmpty();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            offWorkList = JSON.parseArray(result.getData(), OffWork.class);
                            // An empty list replaces a null parse result, so getCount and getView
                            // never dereference null.
                            if (offWorkList == null) {
                                offWorkList = new ArrayList<>();
                            }
                            // Needed because the list field was swapped; the adapter re-reads
                            // offWorkList on the next layout.
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("listOffWork", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                remindDialog.dismiss();
                // A call cancelled by onDestroy neither marks a network problem nor toasts.
                if (!call.isCanceled()) {
                    emptyView.setNetProblem();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * Has no list of its own and reads offWorkList on every call, so swapping the field and
     * notifying is enough to refresh it.
     */
    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return offWorkList.size();
        }

        @Override
        public Object getItem(int position) {
            return offWorkList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row's position serves as its id; the click listener uses the position, not this
            // id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, so every field below must be set on each call to avoid
            // showing a previous item's values.
            if (convertView == null) {
                convertView = LayoutInflater.from(OffWorkActivity.this).inflate(R.layout.item_off_work, parent, false);
            }
            OffWork offWork = offWorkList.get(position);
            TextView time = convertView.findViewById(R.id.time);
            TextView status = convertView.findViewById(R.id.status);
            TextView reason = convertView.findViewById(R.id.reason);
            TextView createTime = convertView.findViewById(R.id.create_time);
            // For a begin day X and an end day Y, this shows "X - Y".
            time.setText(String.format("%s - %s", offWork.getBeginDay(), offWork.getEndDay()));
            reason.setText(offWork.getReason());
            createTime.setText(DateUtil.getDateString(offWork.getCreateTime(), "yyyy.MM.dd HH:mm"));
            // The same labels and colours as the detail screen.
            if (offWork.getStatus() == 2) {
                status.setText("已同意");
                status.setTextColor(getResources().getColor(R.color.text_blue));
            } else if (offWork.getStatus() == 3) {
                status.setText("未同意");
                status.setTextColor(getResources().getColor(R.color.red3c));
            } else {
                // Any status other than 2 or 3, including 0 or an unknown value, shows the grey
                // pending label.
                status.setText("待同意");
                status.setTextColor(getResources().getColor(R.color.gray999999));
            }
            return convertView;
        }
    }
}
