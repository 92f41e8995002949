/*
 * Lists the questions the user asked about practice and subjective topics. The first page arrives
 * from the my tab as the server's JSON ({list, totalPage}); pulling up loads the next page and
 * pulling down reloads page 1. Tapping a question fetches its topic with the user's questions and the teachers' answers
 * and opens it: a practice topic in ResolveActivity's question mode, a subjective one in
 * SubjectiveQuestionActivity.
 */
package com.sellatia.fakao.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.adapter.QuestionListAdapter;
import com.sellatia.fakao.entry.Topic;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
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
 * Unlike the history screen, the rows live in QuestionListAdapter as raw JSON, and this activity
 * keeps only the paging state and the two calls.
 */
public class QuestionListActivity extends BaseActivity {
    private static final String TAG = "QuestionListActivity";
    private PullToRefreshListView listView;
    private QuestionListAdapter adapter;
    /**
     * This is set from the first page in onCreate and then from every successful answer.
     */
    private int totalPage = 0;
    /**
     * This starts at 1 because the intent's data is page 1. Pulling up asks for curPage + 1.
     */
    private int curPage = 1;
    /**
     * While this is true, further pulls are dropped. Both callbacks clear it, including the one
     * that reports a cancelled call.
     */
    private boolean isLoading = false;
    /**
     * Both calls are kept only so that onDestroy can cancel them.
     */
    private Call<BaseResponse> listByUser;
    private Call<BaseResponse> getTopicByQuestion;

    /**
     * data is the first page as the server answers listByUser with type 1.
     */
    public static void startInstanceActivity(Context context, String data) {
        Intent intent = new Intent();
        intent.setClass(context, QuestionListActivity.class);
        intent.putExtra("data", data);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_list);
        TitleView titleView = (TitleView) findViewById(R.id.title_view);
        titleView.setTitle("我的提问");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The page from the intent seeds the adapter with its list and sets totalPage, with no
        // request made on open.
        JSONObject data = JSON.parseObject(getIntent().getStringExtra("data"));
        listView = (PullToRefreshListView) findViewById(R.id.recycler_view);
        EmptyView emptyView = (EmptyView) findViewById(R.id.empty_view);
        adapter = new QuestionListAdapter(data.getJSONArray("list"), this);
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        emptyView.setEmpty();
        totalPage = data.getIntValue("totalPage");
        // Worked example: totalPage 1 gives 1 >= 1 and PULL_FROM_START, so pulling up is offered
        // only when a second page exists.
        listView.setMode(curPage >= totalPage ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list's header takes row 0.
                getTopic(adapter.getItem(position - 1));
            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // This reloads page 1, and the adapter's rows are replaced only if the answer
                // succeeds.
                getQuestion(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // If this fails, curPage is unchanged and the next pull asks for the same page.
                getQuestion(curPage + 1);
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (listByUser != null) {
            listByUser.cancel();
        }
        if (getTopicByQuestion != null) {
            getTopicByQuestion.cancel();
        }
        super.onDestroy();
    }

    private void getQuestion(final int pageNum) {
        // A pull made while a request is in flight is dropped.
        if (isLoading) {
            return;
        }
        // The flag is set before the request goes out, so overlapping pulls are caught by the
        // check above.
        isLoading = true;
        JSONObject jsonObject = new JSONObject();
        // The study API's body names the user ruserId and asks for pages of 10 rows.
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("pageRow", 10);
        jsonObject.put("pageNum", pageNum);
        jsonObject.put("type", 1);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        listByUser = RestClient.getStudyApiInterface().listByUser(body);
        listByUser.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // The flag and the spinner are reset first, so every outcome allows the next pull.
                isLoading = false;
                listView.onRefreshComplete();
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            JSONObject base = JSON.parseObject(result.getData());
                            // totalPage and curPage move only on a successful answer.
                            totalPage = base.getIntValue("totalPage");
                            curPage = pageNum;
                            // Page 1 replaces the adapter's rows, and any later page appends to
                            // them.
                            if (pageNum == 1) {
                                adapter.setQuestionData(base.getJSONArray("list"));
                            } else {
                                adapter.addQuestionData(base.getJSONArray("list"));
                            }
                            // The mode is recomputed from the new page, as in onCreate.
                            listView.setMode(curPage >= totalPage ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
                        }
                    } else {
                        MyLog.d(TAG, "listByUser result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("listByUser", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                isLoading = false;
                // A call cancelled by onDestroy only clears the flag and leaves the destroyed
                // views alone.
                if (!call.isCanceled()) {
                    listView.onRefreshComplete();
                    MyLog.e(TAG, "onFailure");
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * The server answers the topic asked about, with the user's questions and the teachers'
     * answers: a practice topic (type 1) opens in ResolveActivity, a subjective one (type 2) in
     * SubjectiveQuestionActivity.
     */
    private void getTopic(final JSONObject question) {
        // remindDialog comes from BaseActivity. Every outcome below dismisses it.
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        // The list item's questId is sent as questionId. getIntValue gives 0 if the key is absent.
        jsonObject.put("questionId", question.getIntValue("questId"));
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        getTopicByQuestion = RestClient.getStudyApiInterface().getTopicByQuestion(body);
        getTopicByQuestion.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else if (question.getIntValue("type") == 2) {
                            SubjectiveQuestionActivity.startInstanceActivity(QuestionListActivity.this, result.getData());
                        } else {
                            List<Topic> topicList = new ArrayList<>();
                            // The single topic is wrapped in a one-element list because
                            // ResolveActivity takes a list of topics.
                            topicList.add(JSON.parseObject(result.getData(), Topic.class));
                            ResolveActivity.startInstanceActivity(QuestionListActivity.this, ResolveActivity.typeQuestion, topicList, null, null, false, null);
                        }
                    } else {
                        MyLog.d(TAG, "getTopicByQuestion result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getTopicByQuestion", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // The dialog is dismissed even for a cancelled call, but the toast is shown only
                // when the failure is real.
                remindDialog.dismiss();
                if (!call.isCanceled()) {
                    MyLog.e(TAG, "onFailure");
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }
}
