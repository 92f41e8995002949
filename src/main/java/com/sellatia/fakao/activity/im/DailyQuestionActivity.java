/*
 * Fetches group gid's daily questions once in onCreate by posting the user id and group id as
 * JSON. On a zero result code it replaces the shared list with the parsed array, and the inner
 * Adapter renders it. Each row shows the title, a question-or-answer label and the time the item
 * was created. A tap passes that row's content URL, gid and type to DailyQuestionDetailActivity.
 * listCall is kept so onDestroy can cancel it, and the failure of a canceled call is not reported.
 */
package com.sellatia.fakao.activity.im;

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
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.entry.DailyQuestion;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DateUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.TitleView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 每日一题: the questions and answers posted to group gid, newest first; a tap shows the page.
 */
public class DailyQuestionActivity extends BaseActivity {
    TitleView titleView;
    ListView listView;
    Adapter adapter;
    String gid;
    /**
     * Backs both the adapter and the click handler, which index it by list position; a successful
     * load replaces its whole content.
     */
    List<DailyQuestion> list = new ArrayList<>();
    Call<BaseResponse> listCall;

    public static void startInstanceActivity(Activity activity, String gid) {
        Intent intent = new Intent(activity, DailyQuestionActivity.class);
        intent.putExtra("gid", gid);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses a layout that supplies title_view and list_view.
        setContentView(R.layout.activity_undo_list);
        gid = getIntent().getStringExtra("gid");
        titleView = findViewById(R.id.title_view);
        listView = findViewById(R.id.list_view);
        titleView.setTitle("每日一题");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into list because getCount returns list.size() and
                // the list only changes right before notifyDataSetChanged.
                DailyQuestionDetailActivity.startInstanceActivity(DailyQuestionActivity.this, list.get(position).getContentUrl(),
                        gid, list.get(position).getType());
            }
        });
        // Loaded once; the list does not reload when the screen resumes.
        getList();
    }

    @Override
    protected void onDestroy() {
        if (listCall != null) {
            listCall.cancel();
        }
        super.onDestroy();
    }

    private void getList() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("groupId", gid);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        listCall = RestClient.getImApiInterface().getDailyQuestionList(body);
        listCall.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            // Cleared before parsing, so a reply whose data yields null still
                            // empties the rows and shows the empty toast.
                            list.clear();
                            List<DailyQuestion> data = JSON.parseArray(result.getData(), DailyQuestion.class);
                            if (data != null) {
                                list.addAll(data);
                            }
                            if (list.isEmpty()) {
                                // A duration of 0 is Toast.LENGTH_SHORT.
                                MyApplication.getMyApplication().toast("暂无每日一题", 0);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getDailyQuestionList", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // onDestroy's cancel arrives here too; the check keeps it silent.
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the question; the click handler reads list directly
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // avatar and btn are hidden once when the row is inflated; recycled rows come only
                // from this adapter, so they stay hidden.
                convertView = LayoutInflater.from(DailyQuestionActivity.this).inflate(R.layout.item_future, parent, false);
                convertView.findViewById(R.id.avatar).setVisibility(View.GONE);
                convertView.findViewById(R.id.btn).setVisibility(View.GONE);
            }
            DailyQuestion question = list.get(position);
            ((TextView) convertView.findViewById(R.id.name)).setText(question.getTitle());
            ((TextView) convertView.findViewById(R.id.hint)).setText(String.format("%s  %s", question.getType() == 2 ? "每日一题 · 答案" : "每日一题 · 题目",
                    DateUtil.getDateString(question.getCreateDate(), "M月d日 HH:mm")));
            // The divider is set on every bind because a recycled row can move to or from the last
            // position; with 3 items, rows 0 and 1 show it and row 2 hides it.
            convertView.findViewById(R.id.line).setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }
}
