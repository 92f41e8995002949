/*
 * Lists the user's submitted practice papers. The first page of 20 arrives from the my tab as the
 * server's JSON ({list, totalCount, totalPage}); pulling up asks for the next page and pulling down
 * reloads page 1. Tapping a paper fetches its topics with the answers given and its per-category
 * counts, keeps the topics in TempData under ResolveActivity.typeHistory and opens the result
 * screen in its history mode, from which the review screens read them.
 */
package com.sellatia.fakao.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.LocalDrawTopic;
import com.sellatia.fakao.entry.PracticeHistory;
import com.sellatia.fakao.entry.Topic;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.provider.TempData;
import com.sellatia.fakao.util.DateUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.EmptyView;
import com.sellatia.fakao.widget.TitleView;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The screen holds every loaded page in historyList, and the inner Adapter reads that list
 * directly. showPage and getHistory share the paging state (curPage, totalPage, isLoading), and a
 * page changes that state only when the server answers it with success.
 */
public class PracticeHistoryActivity extends BaseActivity {
    private static final String TAG = "PracticeHistoryActivity";
    private PullToRefreshListView listView;
    private EmptyView emptyView;
    private Adapter adapter;
    /**
     * Pages are appended in the order they arrive. Adapter positions index this list straight,
     * while list-view click positions are one higher because of the header row.
     */
    private List<PracticeHistory.ListBean> historyList = new ArrayList<>();
    /**
     * This stays 0 until a page with a non-null list arrives. With 0, curPage 1 >= 0 holds, so
     * pulling up stays off.
     */
    private int totalPage = 0;
    /**
     * This is the last page shown. Pulling up asks for curPage + 1, so a failed request leaves it
     * unchanged and the next pull retries the same page.
     */
    private int curPage = 1;
    /**
     * While this is true, further pulls are dropped. Both callbacks reset it, including the one
     * that reports a cancelled call.
     */
    private boolean isLoading = false;
    /**
     * Both calls are kept only so that onDestroy can cancel them.
     */
    private Call<BaseResponse> practiceHistory;
    private Call<BaseResponse> examDetail;

    /**
     * data is the first page as the server answers practiceHistory.
     */
    public static void startInstanceActivity(Context context, String data) {
        Intent intent = new Intent();
        intent.setClass(context, PracticeHistoryActivity.class);
        intent.putExtra("data", data);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the same layout the question list uses, with its pull-to-refresh list and empty
        // view.
        setContentView(R.layout.activity_question_list);
        TitleView titleView = (TitleView) findViewById(R.id.title_view);
        titleView.setTitle("答题历史");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        listView = (PullToRefreshListView) findViewById(R.id.recycler_view);
        emptyView = (EmptyView) findViewById(R.id.empty_view);
        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        emptyView.setEmpty();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list's header takes row 0.
                getExamDetail(historyList.get(position - 1));
            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Page 1 clears the list only once the answer succeeds, so a failed reload keeps
                // the rows already shown.
                getHistory(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                getHistory(curPage + 1);
            }
        });
        // The page handed over in the intent is shown as page 1 with no request. Pulling up
        // therefore first asks for page 2.
        showPage(JSON.parseObject(getIntent().getStringExtra("data")), 1);
    }

    @Override
    protected void onDestroy() {
        // A cancelled call ends in onFailure, and that method's isCanceled check keeps it from
        // touching this destroyed screen's views.
        if (practiceHistory != null) {
            practiceHistory.cancel();
        }
        if (examDetail != null) {
            examDetail.cancel();
        }
        super.onDestroy();
    }

    /**
     * Page 1 replaces the list and later pages append; pulling up stays on while pages remain.
     */
    private void showPage(JSONObject data, int pageNum) {
        // When history or its list is null, nothing is added and totalPage keeps its old value.
        // curPage is still set to pageNum below.
        PracticeHistory history = JSON.toJavaObject(data, PracticeHistory.class);
        // Only page 1 clears the list, so a pull-down reload replaces the rows while later pages
        // append to them.
        if (pageNum == 1) {
            historyList.clear();
        }
        if (history != null && history.list != null) {
            historyList.addAll(history.list);
            totalPage = history.totalPage;
        }
        curPage = pageNum;
        adapter.notifyDataSetChanged();
        // Worked example with totalPage 3: after page 2, mode is BOTH and pull-up is offered.
        // After page 3, 3 >= 3 gives PULL_FROM_START, so only pull-down remains.
        listView.setMode(curPage >= totalPage ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
    }

    private void getHistory(final int pageNum) {
        if (isLoading) {
            return;
        }
        // The flag is set before the request goes out, so a second pull that arrives while this
        // one is in flight returns above.
        isLoading = true;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userId", MyApplication.getMyApplication().getUserInfo().getId());
        // 20 rows per page, the same size as the first page opened from the my tab.
        jsonObject.put("pageRow", 20);
        jsonObject.put("pageNum", pageNum);
        jsonObject.put("type", 1);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        practiceHistory = RestClient.getMockApiInterface().practiceHistory(body);
        practiceHistory.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // The flag is reset before any branch, so a server error or an empty body still
                // lets the next pull through.
                isLoading = false;
                // The refresh spinner is ended on every answer, whether or not it carries a page.
                listView.onRefreshComplete();
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            // A non-zero code is left to ResponseDeal, and the list and paging
                            // state stay as they were.
                            ResponseDeal.dealResponse(result);
                        } else {
                            // pageNum is the page captured when the request was made. showPage
                            // moves curPage to it only on this success path.
                            showPage(JSON.parseObject(result.getData()), pageNum);
                        }
                    } else {
                        MyLog.d(TAG, "practiceHistory result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("practiceHistory", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                isLoading = false;
                // A call cancelled by onDestroy only resets the flag. The spinner and toast are
                // skipped because the views are being torn down.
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
     * The server answers {topicList, data, done}: the topics with yourAnswer set, and the
     * per-category counts in the form the result screen reads.
     */
    private void getExamDetail(PracticeHistory.ListBean bean) {
        // remindDialog comes from BaseActivity. It is shown only if it is not up already, and
        // every outcome below dismisses it.
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userId", MyApplication.getMyApplication().getUserInfo().getId());
        // The paper's id is sent as the examId whose detail is fetched.
        jsonObject.put("examId", bean.id);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        examDetail = RestClient.getMockApiInterface().examDetail(body);
        examDetail.enqueue(new Callback<BaseResponse>() {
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
                            JSONObject detail = JSON.parseObject(result.getData());
                            // The topics arrive as a JSON string inside data and are parsed into
                            // Topic objects, each with the answer that was given.
                            List<Topic> topicList = JSON.parseArray(detail.getString("topicList"), Topic.class);
                            // The topics have to be stored before the result screen starts,
                            // because screens opened from it look them up under this key.
                            TempData.setTopicList(ResolveActivity.typeHistory, topicList);
                            // The per-category counts pass through as the raw data string,
                            // together with the done count. An empty map is passed as the
                            // drawn-topic argument, and typeHistory selects the result screen's
                            // history mode.
                            PracticeResultActivity.startInstanceActivity(PracticeHistoryActivity.this, detail.getString("data"), topicList,
                                    new LinkedHashMap<Integer, LocalDrawTopic>(), detail.getIntValue("done"), null, null, 0, false, false,
                                    PracticeResultActivity.typeHistory);
                        }
                    } else {
                        MyLog.d(TAG, "examDetail result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("examDetail", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                remindDialog.dismiss();
                if (!call.isCanceled()) {
                    MyLog.e(TAG, "onFailure");
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * The adapter has no data of its own. Its positions are indices into historyList, which do not
     * count the header row.
     */
    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return historyList.size();
        }

        @Override
        public Object getItem(int position) {
            return historyList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every field below is set again on each call to avoid
            // showing stale text.
            if (convertView == null) {
                convertView = View.inflate(PracticeHistoryActivity.this, R.layout.item_practice_history, null);
            }
            PracticeHistory.ListBean bean = historyList.get(position);
            ((TextView) convertView.findViewById(R.id.type)).setText(bean.getTypeName());
            ((TextView) convertView.findViewById(R.id.title)).setText(bean.title);
            ((TextView) convertView.findViewById(R.id.info)).setText(String.format("%s  答题%s/%s  用时%s",
                    DateUtil.getSimpleTime(new Date(bean.createTime)), bean.doneTopic, bean.topicNum, DateUtil.min2String(bean.costTime)));
            ((TextView) convertView.findViewById(R.id.score)).setText(String.format("%s/%s分", bean.score, bean.totalCore));
            return convertView;
        }
    }
}
