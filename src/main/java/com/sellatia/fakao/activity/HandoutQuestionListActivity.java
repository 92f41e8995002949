/*
 * Shows the user's handout erratum questions in a pull-to-refresh list. The first page arrives as
 * a JSON string from the caller, so the screen opens without a network call. Later pages come from
 * getQuestion, which sends page 1 to onRefresh (replace) and any other page to onLoadMore
 * (append). After every page, curPage and totalPage decide whether pull-up stays on, and the
 * isRefreshing/loadMore flags stop a second request in the same direction. Tapping a row loads its
 * detail and opens the detail screen, and a successful new question reloads page 1.
 */
package com.sellatia.fakao.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.adapter.QuestionListAdapter;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.EmptyView;
import com.sellatia.fakao.widget.TitleView;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HandoutQuestionListActivity extends BaseActivity {
    private static final String TAG = "HandoutQuestionListActivity";
    private PullToRefreshListView emptyRecyclerView;
    /**
     * Parsed once in onCreate, it must carry "totalPage" and "list"; later pages are not written
     * back into it.
     */
    private JSONObject data;  //上个页面传来的问题列表数据
    /**
     * Replaced by the server's value after each successful page; when curPage reaches it, pull-up
     * loading is switched off.
     */
    private int totalPage = 0; //总页数
    /**
     * Set only from the page number of a response that arrived, so a pull-up that fails asks for
     * the same next page again.
     */
    private int curPage = 1;  //当前页数
    /**
     * Set before a page-1 request and cleared in onRefresh, so repeated pull-downs while one is
     * pending send no extra request.
     */
    private boolean isRefreshing = false; //是否是刷新
    /**
     * Set before a next-page request and cleared in onLoadMore; it plays the same role as
     * isRefreshing for pull-up.
     */
    private boolean loadMore = false; //是否是加载更多
    private QuestionListAdapter adapter;
    TitleView titleView;
    EmptyView emptyView;
    private Context context;
    /**
     * Each getQuestion call overwrites this field, so onDestroy cancels only the most recent list
     * request.
     */
    private Call<BaseResponse> listByUser;
    /**
     * Kept so onDestroy can cancel a detail request that is still pending.
     */
    private Call<BaseResponse> getQuestionDetail;
    /**
     * Request code given to the ask screen and matched again in onActivityResult.
     */
    final int codeQuestion = 100;

    /**
     * data is the JSON text of the first page, with "list" and "totalPage" keys, as onCreate
     * expects.
     */
    public static void startInstanceActivity(Context context, String data) {
        Intent intent = new Intent();
        intent.setClass(context, HandoutQuestionListActivity.class);
        intent.putExtra("data", data);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handout_question_list);
        context = this;
        titleView = (TitleView) findViewById(R.id.title_view);
        titleView.setTitle("讲义勘误问答");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView rightText = titleView.rightText1;
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ask screen opens only when MainActivity.canAddHandOutQuestion() returns
                // true. It is started for a result so that a posted question can trigger a reload.
                if (MainActivity.canAddHandOutQuestion()) {
                    HandoutQuestionActivity.startInstanceActivityForeResult(HandoutQuestionListActivity.this, codeQuestion);
                }
            }
        });
        rightText.setVisibility(View.VISIBLE);
        rightText.setText("提问");
        rightText.setTextColor(ContextCompat.getColor(this, R.color.text_dark));


        // The caller's page seeds the adapter, so curPage starts at 1 however the activity was
        // reached.
        data = JSON.parseObject(getIntent().getStringExtra("data"));
        totalPage = data.getIntValue("totalPage");
        curPage = 1;
        emptyRecyclerView = (PullToRefreshListView) findViewById(R.id.recycler_view);
        emptyView = (EmptyView) findViewById(R.id.empty_view);
        JSONArray json = data.getJSONArray("list");
        adapter = new QuestionListAdapter(json, context);
        emptyRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter index is one less than the list row position. The questId of that
                // item is the key for the detail request.
                getQuestionDetail(adapter.getItem(position-1).getIntValue("questId"));
            }
        });
        emptyRecyclerView.setAdapter(adapter);
        // The empty view shows when the adapter has no items. setEmpty puts it in its no-data
        // state rather than the network-error state.
        emptyRecyclerView.setEmptyView(emptyView);
        emptyView.setEmpty();
        emptyRecyclerView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (!isRefreshing) {
                    isRefreshing = true;
                    // Page 1 always replaces the whole list; it does not merge with what is shown.
                    getQuestion(1);
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (!loadMore) {
                    loadMore = true;
                    // Asks for the page after the last one received. For example, with curPage 2
                    // this requests page 3, and curPage becomes 3 only on success.
                    getQuestion(curPage + 1);
                }
            }
        });

        // Example: with totalPage 1, only pull-down is allowed; with totalPage 3 and curPage 1,
        // both directions are allowed.
        if (curPage >= totalPage) {
            emptyRecyclerView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            emptyRecyclerView.setMode(PullToRefreshBase.Mode.BOTH);
        }

    }

    @Override
    protected void onDestroy() {
        if (listByUser != null) {
            listByUser.cancel();
        }

        if (getQuestionDetail != null) {
            getQuestionDetail.cancel();
        }
        super.onDestroy();
    }

    /**
     * Builds a JSON body with the user id, 10 rows per page, the page number and type 2, then
     * posts it. Results reach onRefresh or onLoadMore on the callback.
     */
    public void getQuestion(final int pageNum) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("pageRow", 10);
        jsonObject.put("pageNum", pageNum);
        jsonObject.put("type", 2);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        listByUser = RestClient.getStudyApiInterface().listByUser(body);
        listByUser.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        // A non-zero code is a server-side error; it goes to ResponseDeal, and the
                        // list and page state stay unchanged.
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                            finishFailedPull(pageNum);
                        } else {
                            MyLog.d(TAG, "response = " + result.getData());
                            JSONObject base = JSON.parseObject(result.getData());
                            totalPage = base.getInteger("totalPage");
                            curPage = pageNum;
                            JSONArray json = base.getJSONArray("list");
                            // Page 1 comes both from pull-down and from the reload after a new
                            // question, and in both cases it replaces the list.
                            if (pageNum == 1) {
                                onRefresh(json);
                            } else {
                                onLoadMore(json);
                            }
                            // Re-evaluated after every page. Example: page 3 of 3 leaves only
                            // pull-down; page 2 of 3 keeps pull-up enabled.
                            if (curPage >= totalPage) {
                                emptyRecyclerView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            } else {
                                emptyRecyclerView.setMode(PullToRefreshBase.Mode.BOTH);
                            }
                        }
                    } else {
                        MyLog.d(TAG, "listByUser result == null");
                        finishFailedPull(pageNum);
                    }
                } else {
                    // A non-2xx HTTP status goes to the shared handler, tagged with the endpoint
                    // name.
                    ResponseDeal.dealHttpResponse("listByUser", response.code());
                    finishFailedPull(pageNum);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (call.isCanceled()) {
                    return;
                }
                MyLog.e(TAG, "onFailure");
                t.printStackTrace();
                // A transport failure logs, shows the app's network-failure toast and ends the pull.
                MyApplication.getMyApplication().toastNetFailure();
                finishFailedPull(pageNum);
            }
        });
    }


    /**
     * Clears the pull-down guard, stops the indicator and swaps in the new first page. The null
     * checks allow a call before the views exist.
     */
    public void onRefresh(JSONArray temp) {
        isRefreshing = false;
        if (emptyRecyclerView != null) {
            emptyRecyclerView.onRefreshComplete();
        }

        if (adapter != null) {
            adapter.setQuestionData(temp);
        }
    }


    /**
     * Clears the pull-up guard, stops the indicator and appends the page after the rows already
     * shown.
     */
    public void onLoadMore(JSONArray temp) {
        loadMore = false;
        if (emptyRecyclerView != null) {
            emptyRecyclerView.onRefreshComplete(); //刷新完成
        }

        if (adapter != null) {
            adapter.addQuestionData(temp);
        }
    }

    private void finishFailedPull(int pageNum) {
        if (pageNum == 1) {
            isRefreshing = false;
        } else {
            loadMore = false;
        }
        if (emptyRecyclerView != null) {
            emptyRecyclerView.onRefreshComplete();
        }
    }

    /**
     * Shows the progress dialog from BaseActivity, which both callbacks dismiss. If the response
     * code is 0, the raw data string goes unchanged to the detail screen.
     */
    private void getQuestionDetail(int id) {
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("questionId", id);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        getQuestionDetail = RestClient.getStudyApiInterface().getHandOutQuestionDetail(body);
        getQuestionDetail.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            HandoutQuestionDetailActivity.startInstanceActivity(HandoutQuestionListActivity.this, result.getData());
                            MyLog.d(TAG, "response = " + result.getData());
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
                if (call.isCanceled()) {
                    return;
                }
                remindDialog.dismiss();
                MyLog.e(TAG, "onFailure");
                t.printStackTrace();
                MyApplication.getMyApplication().toastNetFailure();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the ask screen reloads page 1, so the new question appears. A
        // cancelled ask screen leaves the list alone.
        if (requestCode == codeQuestion && resultCode == Activity.RESULT_OK) {
            getQuestion(1);
        }
    }



}
