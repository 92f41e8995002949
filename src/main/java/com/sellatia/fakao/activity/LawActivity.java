/*
 * Searches the articles of one law title, passed in as serialized Law JSON. The keyword comes from
 * the caller and then from the edit box, and results load 10 per page into a pull-to-refresh
 * list. searchLaw is the only request path. The shared pageNum field picks the page to ask for
 * and also tells the adapter whether to clear or append. Only one search runs at a time, because
 * a new one cancels the previous call.
 */
package com.sellatia.fakao.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.Law;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.EmptyView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 法条搜索
 */

public class LawActivity extends BaseActivity {
    String TAG = "LawActivity";

    /**
     * Supplies the titleId for every request and the title used in the hint and in each row
     * heading.
     */
    Law baseLaw;

    View back;
    EditText editContent;
    View search;
    EmptyView empty;
    PullToRefreshListView listView;
    List<Law> lawList;
    Adapter adapter;
    /**
     * Holds the pending search, so a newer search or onDestroy can cancel it.
     */
    private Call<BaseResponse> searchTopic;

    /**
     * 1-based page number. Pull-up raises it before the request; a failure lowers it again.
     */
    int pageNum = 1;


    /**
     * The Law is serialized to JSON because the intent carries it as a string, and onCreate parses
     * it back into a Law.
     */
    public static void startInstanceActivity(Context context, Law law, String keyword) {
        Intent intent = new Intent();
        intent.putExtra("data", JSON.toJSONString(law));
        intent.putExtra("keyword", keyword);
        intent.setClass(context, LawActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        if (searchTopic != null) {
            searchTopic.cancel();
        }
        super.onDestroy();
    }

    /**
     * The caller's keyword at first, then the box's text once the search button is pressed. A
     * missing or empty keyword sends no "content" key.
     */
    String keyword; //搜索关键字

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_law);

        baseLaw = JSON.parseObject(getIntent().getStringExtra("data"), Law.class);
        keyword = getIntent().getStringExtra("keyword");

        editContent = (EditText) findViewById(R.id.edit_content);
        search = findViewById(R.id.search);
        empty = (EmptyView) findViewById(R.id.empty_view);
        listView = (PullToRefreshListView) findViewById(R.id.list_view);
        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtil.hideSoftKeyboard(LawActivity.this, editContent);
                onBackPressed();
            }
        });
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyword = editContent.getText().toString();
                // Input with emoji is rejected with a toast and no request is sent.
                if (DeviceUtil.containsEmoji(keyword)) {
                    MyApplication.getMyApplication().toast("内容不能包含表情字符", Toast.LENGTH_SHORT);
                } else {
                    // A new keyword starts again at page 1, so the adapter clears its old rows.
                    pageNum = 1;
                    searchLaw();
                    empty.setVisibility(View.VISIBLE);
                    listView.setEmptyView(empty);
                }
            }
        });

        // Removes the font tags from the title for the hint. For example, "<font
        // color='#01C9B4'>X</font>" becomes the hint 搜索《X》.
        String hint = baseLaw.getTitle()
                .replace("<font color='#01C9B4'>", "")
                .replace("</font>", "");
        editContent.setHint("搜索《" + hint + "》");
        editContent.setText(keyword);
        // Both directions are allowed at first; each response narrows this from the real
        // totalPage.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(
                new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                        pageNum = 1;
                        searchLaw();
                    }

                    @Override
                    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                        // Example: after page 2, pull-up requests page 3, and the adapter appends
                        // because pageNum is no longer 1.
                        pageNum++;
                        searchLaw();
                    }
                });
        lawList = new ArrayList<>();
        adapter = new Adapter();
        listView.setAdapter(adapter);
        // The first load sends the caller's keyword and fills page 1.
        searchLaw();
    }

    /**
     * 根据标题id和关键字，搜索法条
     */
    private void searchLaw() {
        // Hides the keyboard and shows the progress dialog. Both stay that way until a callback
        // runs.
        DeviceUtil.hideSoftKeyboard(this, editContent);
        if (remindDialog != null && !remindDialog.isShowing()) {
            remindDialog.show();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("titleId", baseLaw.getTitleId());
        if (!TextUtils.isEmpty(keyword)) {
            jsonObject.put("content", keyword);
        }
        jsonObject.put("pageRow", 10);
        // Values of 0 or below are sent as page 1. Example: a failed page-1 request leaves pageNum
        // at 0, and the next search still asks for page 1.
        jsonObject.put("pageNum", pageNum <= 0 ? 1 : pageNum);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        // The older call is cancelled so its late reply cannot overwrite newer results. A
        // cancelled call ends in onFailure.
        if (searchTopic != null) {
            searchTopic.cancel();
        }
        searchTopic = RestClient.getStudyApiInterface().searchLaw(body);
        searchTopic.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // lawList is cleared in every response path, so each reply gives the adapter only
                // its own page or nothing.
                empty.setEmpty();
                MyLog.d(TAG, "Status Code = " + response.code());
                if (listView != null) {
                    listView.onRefreshComplete();
                }

                lawList.clear();
                if (remindDialog != null) {
                    remindDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        // On a server error code the adapter gets an empty list. On page 1 that
                        // clears the rows; on later pages the rows stay.
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                            adapter.setLawList(lawList);
                            return;
                        } else {
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                            // Empty data means no matches. A toast is shown, and the same page-1
                            // clear rule applies.
                            if (TextUtils.isEmpty(result.getData())) {
                                MyApplication.getMyApplication().toast("没有查询到对应的内容", Toast.LENGTH_SHORT);
                                adapter.setLawList(lawList);
                                return;
                            }
                            JSONObject object = JSON.parseObject(result.getData());
                            if (object != null) {
                                int totalPage = object.getIntValue("totalPage");
                                // Example: pageNum 2 with totalPage 2 leaves only pull-down;
                                // pageNum 1 with totalPage 3 keeps both.
                                if (pageNum >= totalPage) {
                                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                } else {
                                    listView.setMode(PullToRefreshBase.Mode.BOTH);
                                }

                                JSONArray array = object.getJSONArray("list");
                                // The parsed page replaces lawList. The adapter copies its items
                                // into its own list.
                                lawList = JSON.parseArray(array.toString(), Law.class);
                            } else {
                                MyApplication.getMyApplication().toast("没有查询到对应的内容", Toast.LENGTH_SHORT);
                            }

                        }
                    } else {
                        MyLog.d(TAG, "searchLaw result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("searchLaw", response.code());
                }
                // Shared exit for the paths that do not return early, including HTTP errors and a
                // null body, which pass an empty list.
                adapter.setLawList(lawList);
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                empty.setNetProblem();
                if (listView != null) {
                    listView.onRefreshComplete();
                }
                // Only a failed first page wipes the rows; a failed later page keeps what was
                // loaded.
                if (pageNum == 1) {
                    adapter.setLawList(null);
                }
                // Undoes the pull-up increment. For example, a failed request for page 3 sets
                // pageNum back to 2, so the next pull-up asks for page 3 again.
                pageNum--;

                // A cancelled call returns before dismissing the dialog, so the dialog shown by
                // the newer request stays up and no failure toast appears.
                if (call.isCanceled()) {
                    return;
                }
                if (remindDialog != null) {
                    remindDialog.dismiss();
                }
                if (call.isCanceled()) {
                    return;
                }
                MyLog.e(TAG, "search onFailure");
                t.printStackTrace();
                MyApplication.getMyApplication().toastNetFailure();

            }
        });
    }

    /**
     * Keeps its own row list apart from the activity's lawList. It reads the activity's pageNum to
     * decide between replace and append.
     */
    class Adapter extends BaseAdapter {
        List<Law> lawList = new ArrayList<>();

        public Adapter() {
        }

        @Override
        public int getCount() {
            return lawList.size();
        }

        public void setLawList(List<Law> lawList) {
            // Example: with pageNum 1 the rows are replaced; with pageNum 3 the new page is
            // appended after the earlier rows.
            if (pageNum == 1) {
                this.lawList.clear();
            }
            // A null list, passed on failure, adds nothing; only the clear on page 1 takes effect.
            if (lawList != null) {
                this.lawList.addAll(lawList);
            }
            notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_law, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else
                holder = (Holder) convertView.getTag();
            // The heading joins the law title and the article order, and the HTML is flattened to
            // plain text by toString. The content below keeps its HTML styling.
            holder.title.setText(Html.fromHtml(String.format("%s %s", baseLaw.getTitle(), lawList.get(position).getContentOrder())).toString());
            holder.content.setText(Html.fromHtml(lawList.get(position).getContent()));
            // Only the first row gets 15dp of top padding. Recycled views reset it to zero, so the
            // padding does not carry over to other rows.
            if (position == 0)
                holder.root.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.dimen_15dp
                ),0,0);
            else
                holder.root.setPadding(0, 0,0,0);
            return convertView;
        }
    }

    /**
     * Caches a row's title and content views on the row's tag, so recycled rows skip findViewById.
     */
    class Holder {
        View root;
        TextView title, content;

        Holder(View root) {
            this.root = root;
            title = (TextView) root.findViewById(R.id.title);
            content = (TextView) root.findViewById(R.id.content);
        }
    }
}
