/*
 * Loads one user's section 1 posts twenty at a time through getMyArticle and appends each page to
 * mainPostList, which PostAdapter draws. Scrolling near the end requests the next page. isLoading
 * and isOver keep requests from overlapping or running past the last page, and pageNum holds the
 * page to fetch next. A local broadcast receiver keeps the list in step: it drops a deleted post
 * by id, or restarts from page 1 for a section 1 refresh. BbsTools and the pending request are
 * both cancelled when the screen closes.
 */
package com.sellatia.fakao.activity.forum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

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
import com.sellatia.fakao.util.BbsTools;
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
 * A user's moods (posts of section 1), newest first and paged. On the user's own list each mood
 * can be deleted.
 */
public class MyXinqingActivity extends BaseActivity {
    TitleView titleView;
    RecyclerView recyclerView;
    EmptyView emptyView;
    LinearLayoutManager manager;
    PostAdapter adapter;
    List<MainPost> mainPostList;
    BbsTools bbsTools;

    /**
     * The user whose posts are listed; it is compared with the signed-in forum id to pick the
     * title and the adapter's owner or visitor mode.
     */
    int userId;
    int pageRow = 20;
    /**
     * 1-based page to request next; it is set back to 1 to reload from the top.
     */
    int pageNum = 1;
    /**
     * isOver is set once a page comes back short. isLoading is true from the request until its
     * response or a non-cancelled failure.
     */
    boolean isOver;
    boolean isLoading;
    /**
     * Held so it can be cancelled on destroy and before a reload.
     */
    Call<BaseResponse> getPost;

    public static void startInstantActivity(Context context, int userId) {
        Intent intent = new Intent(context, MyXinqingActivity.class);
        intent.putExtra("userId", userId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_xinqing);
        userId = getIntent().getIntExtra("userId", 0);
        boolean isMine = userId == MyApplication.getMyApplication().getUserInfo().getForumId();
        titleView = findViewById(R.id.title_view);
        recyclerView = findViewById(R.id.recycler_view);
        emptyView = findViewById(R.id.empty_view);
        titleView.setTitle(isMine ? "我的心情" : "他的心情");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        bbsTools = new BbsTools(this);
        mainPostList = new ArrayList<>();
        adapter = new PostAdapter(this, mainPostList, new PlantBean(1, "心情"), isMine ? PostAdapter.typeInMy : PostAdapter.typeInOther);
        adapter.setListener(new PostAdapter.OnPostFucClickListener() {
            @Override
            public void onPostFucClick(int type, int position) {
                // Only the delete action is handled. The row leaves mainPostList when the receiver
                // below gets ACTION_DELETE_ARTICLE with this post's id.
                if (type == PostAdapter.typeDelete) {
                    bbsTools.deletePost(mainPostList.get(position).getId(), "是否删除这篇心情?");
                }
            }
        });
        manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads when the last visible row is within three of the end, e.g. with 20 rows
                // once row 17 shows. It also needs no request running and more pages left.
                if (manager.findLastVisibleItemPosition() >= adapter.getItemCount() - 3 && !isOver && !isLoading) {
                    getPost();
                }
            }
        });

        getPost();
        // Both actions are local broadcasts, so only senders in this app reach the receiver; it is
        // unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_DELETE_ARTICLE");
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_REFRESH_PLANT_BY_ID");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        // Cancelling makes onFailure see a cancelled call, so it skips the views of a closing
        // screen.
        if (getPost != null) {
            getPost.cancel();
        }
        bbsTools.cancel();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void getPost() {
        isLoading = true;
        JSONObject jsonObject = new JSONObject();
        // ruserId is the listed user and userId the viewer; pageRow and pageNum select the slice,
        // e.g. rows 21 to 40 for page 2.
        jsonObject.put("ruserId", userId);
        jsonObject.put("userId", MyApplication.getMyApplication().getUserInfo().getForumId());
        jsonObject.put("status", 2);
        jsonObject.put("plantId", 1);
        jsonObject.put("pageRow", pageRow);
        jsonObject.put("pageNum", pageNum);
        // The empty view shows its loading state until the response sets it back to empty.
        // refreshList then decides which of it and the list is visible.
        emptyView.setLoading();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        getPost = RestClient.getBBSApi().getMyArticle(body);
        getPost.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                isLoading = false;
                emptyView.setEmpty();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            // Page 1 replaces the list, so a reload after a new post does not
                            // duplicate rows.
                            if (pageNum == 1) {
                                mainPostList.clear();
                            }
                            JSONObject object = JSON.parseObject(result.getData());
                            JSONArray array = object == null ? null : object.getJSONArray("list");
                            // Missing data or a missing list counts as an empty page, which sets
                            // isOver and ends paging.
                            List<MainPost> temp = array == null ? new ArrayList<MainPost>() : JSON.parseArray(array.toString(), MainPost.class);
                            mainPostList.addAll(temp);
                            // A short page is the last one; pageNum moves on only after a full page.
                            isOver = temp.size() < pageRow;
                            if (!isOver) {
                                pageNum++;
                            }
                        }
                    }
                } else {
                    // A failed HTTP status leaves pageNum as it was, so the next scroll asks for
                    // the same page again.
                    ResponseDeal.dealHttpResponse("getMyArticle", response.code());
                }
                refreshList();
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A cancelled call changes nothing. The screen is closing, or a new request has
                // replaced it and set isLoading itself.
                if (!call.isCanceled()) {
                    isLoading = false;
                    emptyView.setEmpty();
                    refreshList();
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    private void refreshList() {
        adapter.notifyDataSetChanged();
        // Exactly one of the empty view and the list is visible: the list whenever it has any
        // rows.
        emptyView.setVisibility(mainPostList.size() > 0 ? View.GONE : View.VISIBLE);
        recyclerView.setVisibility(mainPostList.size() > 0 ? View.VISIBLE : View.GONE);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sellatia.fakao.action.ACTION_DELETE_ARTICLE".equals(intent.getAction())) {
                int postId = intent.getIntExtra("postId", 0);
                // Stopping right after the removal keeps the for-each loop from going on over a
                // changed ArrayList, which would throw ConcurrentModificationException.
                for (MainPost mainPost : mainPostList) {
                    if (mainPost.getId() == postId) {
                        mainPostList.remove(mainPost);
                        break;
                    }
                }
                refreshList();
            } else if (intent.getIntExtra("plantId", 0) == 1) {
                // A mood was just published: read the list again from the top.
                if (getPost != null) {
                    // Cancelling first drops a page still in flight, so its rows cannot be
                    // appended after the reset.
                    getPost.cancel();
                }
                pageNum = 1;
                getPost();
            }
        }
    };
}
