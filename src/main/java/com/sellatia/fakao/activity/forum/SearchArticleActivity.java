/*
 * Lets the user search forum posts by keyword, showing a saved history list until a search runs
 * and then a paged result list. A search starts from the keyboard's search action or a tap on a
 * history row, and both go through addHistory. addHistory moves the keyword to the top of the
 * history, saves the history, resets to page one and calls getPost. getPost posts the keyword and
 * page to the forum API, and its callback appends results, advances pageNum and sets isOver when a
 * short page arrives. The scroll listener calls getPost again near the end of the list, guarded by
 * isLoading and isOver.
 */
package com.sellatia.fakao.activity.forum;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.adapter.PostAdapter;
import com.sellatia.fakao.entry.MainPost;
import com.sellatia.fakao.entry.PlantBean;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.widget.EmptyView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchArticleActivity extends BaseActivity {
    ImageView back;
    ImageView delete;
    EditText editContent;
    RecyclerView recyclerView;
    EmptyView emptyView;
    ListView listView;

    /**
     * Results shown by postAdapter. getPost's callback clears this list when a page-one response
     * arrives and appends to it for later pages.
     */
    List<MainPost> mainPostList;
    PostAdapter postAdapter;
    LinearLayoutManager manager;

    /**
     * Shows historyList plus one clear row. historyList is loaded from shared preferences in
     * onCreate and saved again after each change.
     */
    HistoryAdapter adapter;
    List<String> historyList;

    /**
     * The latest search request. Callbacks from an earlier request compare unequal to it and are
     * ignored, and onDestroy cancels it.
     */
    Call<BaseResponse> searchArticle;

    /**
     * Page size sent to the server and also the end test: a page with fewer than 20 items sets
     * isOver.
     */
    int pageRow = 20;
    /**
     * Next page to request. addHistory resets it to 1, and it rises only after a code-0 response.
     */
    int pageNum = 1;
    String keyword;

    /**
     * isLoading is true from sending a request until that request's callback runs. isOver stops
     * scroll loading once a short page has arrived.
     */
    boolean isLoading;
    boolean isOver;

    public static void startInstanceActivity(Context context) {
        Intent intent = new Intent(context, SearchArticleActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_article);
        back = findViewById(R.id.back);
        delete = findViewById(R.id.delete);
        editContent = findViewById(R.id.edit_content);
        recyclerView = findViewById(R.id.recycler_view);
        emptyView = findViewById(R.id.empty_view);
        listView = findViewById(R.id.list_view);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editContent.setText("");
            }
        });
        editContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only the search action is handled. Returning false leaves the action unconsumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The emptiness check uses the trimmed text, so a keyword of only spaces
                    // is rejected here.
                    if (TextUtils.isEmpty(editContent.getText().toString().trim())) {
                        MyApplication.getMyApplication().toast("请输入关键字", Toast.LENGTH_SHORT);
                    } else if (DeviceUtil.containsEmoji(editContent.getText().toString().trim())) {
                        MyApplication.getMyApplication().toast("内容不能包含表情字符", Toast.LENGTH_SHORT);
                    } else {
                        // The untrimmed text is stored and searched, so spaces around a valid
                        // keyword stay part of it.
                        addHistory(editContent.getText().toString());
                    }
                }
                return false;
            }
        });
        editContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button is visible only while the field holds text.
                delete.setVisibility(editable.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        historyList = SharedPreferencesUtil.getSearchHistory(this);
        adapter = new HistoryAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row after the last entry is the clear row added by getCount. For example,
                // with 3 entries, position 3 empties the list and saves it.
                if (position == historyList.size()) {
                    historyList.clear();
                    SharedPreferencesUtil.saveSearchHistory(SearchArticleActivity.this, historyList);
                    adapter.notifyDataSetChanged();
                } else {
                    // Putting the tapped entry into the field keeps the field in step with the
                    // keyword being searched.
                    editContent.setText(historyList.get(position));
                    addHistory(historyList.get(position));
                }
            }
        });

        mainPostList = new ArrayList<>();
        PlantBean plant = new PlantBean();
        plant.setId(2);
        postAdapter = new PostAdapter(this, mainPostList, plant, 1);
        manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(postAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads the next page once the last visible row is within the final three items.
                // For example, with 20 items this happens at position 17 or later. isLoading stops
                // a repeat call on each scroll event during a request, and isOver stops calls
                // after the last page.
                if (manager.findLastVisibleItemPosition() >= postAdapter.getItemCount() - 3 && !isOver && !isLoading) {
                    getPost();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancelling prevents the callbacks from updating views after destroy, because onFailure
        // skips its UI work for cancelled calls.
        if (searchArticle != null) {
            searchArticle.cancel();
        }
        super.onDestroy();
    }

    /**
     * 添加历史搜索
     */
    private void addHistory(String history) {
        // Removes an equal entry first so each keyword appears once, then inserts at the front.
        // The break leaves the for-each right after the removal, which avoids a
        // ConcurrentModificationException.
        for (String s : historyList) {
            if (history.equals(s)) {
                historyList.remove(s);
                break;
            }
        }
        historyList.add(0, history);
        adapter.notifyDataSetChanged();
        SharedPreferencesUtil.saveSearchHistory(this, historyList);
        // Setting keyword and pageNum before getPost makes the request a fresh first page. Its
        // callback then clears the old results.
        keyword = history;
        pageNum = 1;
        getPost();
        // The history list is hidden as soon as a search starts, leaving the result area in view.
        listView.setVisibility(View.GONE);
        DeviceUtil.hideSoftKeyboard(this,editContent);
    }


    /**
     * 拉取帖子
     */
    private void getPost() {
        // Sends the user's forum id, keyword, page size and page number as a JSON body.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getForumId());
        jsonObject.put("content", keyword);
        jsonObject.put("pageRow", pageRow);
        jsonObject.put("pageNum", pageNum);
        // The empty view enters its loading state for every page request, scroll loads included.
        emptyView.setLoading();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        // Set before enqueue, so scroll events during the request don't start another one.
        isLoading = true;
        searchArticle = RestClient.getBBSApi().searchArticle(body);
        searchArticle.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // A newer search replaces searchArticle, so a late response from an older keyword
                // is dropped here.
                if (call != searchArticle) {
                    return;
                }
                isLoading = false;
                // Old results are cleared only when a page-one response arrives, so they stay on
                // screen until then. isOver is reset for the new keyword.
                if (pageNum == 1) {
                    isOver = false;
                    mainPostList.clear();
                }
                emptyView.setEmpty();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        // A non-zero code is passed to ResponseDeal. The view is refreshed and the
                        // method returns without advancing pageNum, so the same page is asked for
                        // again.
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                            postAdapter.notifyDataSetChanged();
                            if (mainPostList.size() > 0) {
                                emptyView.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            } else {
                                emptyView.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            }
                            return;
                        } else {
                            // The data is a JSON string holding a "list" array. For example, a
                            // full page of 20 keeps isOver false, while a page of 7 sets it true.
                            // If the object or array is missing, nothing is added but pageNum
                            // still advances.
                            JSONObject jb = JSON.parseObject(result.getData());
                            if (jb != null) {
                                JSONArray array = jb.getJSONArray("list");
                                if (array != null) {
                                    List<MainPost> temp = JSON.parseArray(array.toString(), MainPost.class);
                                    mainPostList.addAll(temp);
                                    isOver = temp.size() < pageRow;
                                }
                            }
                            pageNum++;
                        }
                    }
                } else {
                    // On an HTTP error status, pageNum stays unchanged.
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
                // The recycler is shown when there are results; otherwise the empty view is shown.
                postAdapter.notifyDataSetChanged();
                if (mainPostList.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (call != searchArticle) {
                    return;
                }
                isLoading = false;
                // Cancelled calls, such as those cancelled in onDestroy, skip all view updates and
                // the toast.
                if (!call.isCanceled()) {
                    emptyView.setEmpty();
                    if (mainPostList.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                    postAdapter.notifyDataSetChanged();
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * With an empty history it shows no rows, not even the clear row. getItem and getItemId return
     * the position, and the click handler reads historyList directly.
     */
    class HistoryAdapter extends BaseAdapter {

        // one extra row for the "clear history" entry
        @Override
        public int getCount() {
            return historyList.size() > 0 ? historyList.size() + 1 : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // A new row is inflated only when no recycled view is given. The Holder stored in its
            // tag avoids repeated findViewById calls.
            if (convertView == null) {
                convertView = LayoutInflater.from(SearchArticleActivity.this).inflate(R.layout.item_search_history, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }


            // Only the first row shows the blank spacer; every later row shows the divider line
            // instead.
            if (position == 0) {
                holder.blank.setVisibility(View.VISIBLE);
                holder.line.setVisibility(View.GONE);
            } else {
                holder.blank.setVisibility(View.GONE);
                holder.line.setVisibility(View.VISIBLE);
            }

            // The position equal to the list size is the clear row, drawn centred in grey. For
            // example, with 2 entries it is position 2.
            if (position == historyList.size()) {
                holder.text.setText("清除搜索记录");
                holder.text.setTextColor(getResources().getColor(R.color.gray999999));
                holder.text.setGravity(Gravity.CENTER);
            } else {
                holder.text.setText(historyList.get(position));
                holder.text.setTextColor(getResources().getColor(R.color.text_dark));
                holder.text.setGravity(Gravity.CENTER_VERTICAL);
            }

            return convertView;
        }
    }

    /**
     * Caches a history row's text, spacer and divider views.
     */
    class Holder {
        TextView text;
        View blank;
        View line;

        public Holder(View view) {
            text = view.findViewById(R.id.text);
            blank = view.findViewById(R.id.blank);
            line = view.findViewById(R.id.line);
        }
    }
}
