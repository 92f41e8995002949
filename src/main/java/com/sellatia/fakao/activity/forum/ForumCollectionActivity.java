/*
 * Requests the user's collected posts 20 at a time and appends each page to mainPostList, the list
 * PostAdapter shows. Scrolling near the end loads the next page unless a load is running or the
 * last page has come. Posts leave the list through remove, reached from the detail screen's result
 * or from a local ACTION_DELETE_ARTICLE broadcast carrying postId. refreshList redraws and
 * switches between the list and the empty view. The receiver is registered in onCreate and
 * unregistered in onDestroy, where the pending request is also cancelled.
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
 * The posts the current user collected, latest collected first and paged, each tagged with its
 * section. A post uncollected in its detail or deleted leaves the list.
 */
public class ForumCollectionActivity extends BaseActivity {
    TitleView titleView;
    RecyclerView recyclerView;
    EmptyView emptyView;
    LinearLayoutManager manager;
    PostAdapter adapter;
    /**
     * Shared with PostAdapter; each change here is shown through refreshList.
     */
    List<MainPost> mainPostList;

    /**
     * pageNum is the page to request next; it starts at 1.
     */
    int pageRow = 20;
    int pageNum = 1;
    /**
     * isOver stops further loads after a short page; isLoading stops the scroll listener from
     * sending a second request while one is pending.
     */
    boolean isOver;
    boolean isLoading;
    Call<BaseResponse> getCollection;

    public static void startInstantActivity(Context context) {
        context.startActivity(new Intent(context, ForumCollectionActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_collection);
        titleView = findViewById(R.id.title_view);
        recyclerView = findViewById(R.id.recycler_view);
        emptyView = findViewById(R.id.empty_view);
        titleView.setTitle("我的收藏");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mainPostList = new ArrayList<>();
        // Section 0 is none of the real ones, so every post shows its section's name.
        adapter = new PostAdapter(this, mainPostList, new PlantBean(0, ""), PostAdapter.typeInOther);
        manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads once the last visible row is among the final three: with 20 posts loaded,
                // reaching position 17 triggers the next page.
                if (manager.findLastVisibleItemPosition() >= adapter.getItemCount() - 3 && !isOver && !isLoading) {
                    getCollection();
                }
            }
        });

        // The first page loads here, and from then on more pages load only from scrolling.
        getCollection();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_DELETE_ARTICLE");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        if (getCollection != null) {
            getCollection.cancel();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * ArticleDetailActivity (1026) hands back the post as it left it; one no longer collected goes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 1026) {
            // data carries the post as the detail screen left it.
            MainPost mainPost = (MainPost) data.getSerializableExtra("mainPost");
            if (mainPost != null && mainPost.getAlreadyCollection() == 0) {
                remove(mainPost.getId());
            }
        }
    }

    private void remove(int postId) {
        // Only the first post with this id is removed. The loop stops right after the removal, so
        // iteration never continues on the changed list.
        for (MainPost mainPost : mainPostList) {
            if (mainPost.getId() == postId) {
                mainPostList.remove(mainPost);
                break;
            }
        }
        // Redraws even when no post matched.
        refreshList();
    }

    private void getCollection() {
        isLoading = true;
        JSONObject jsonObject = new JSONObject();
        // The collection is looked up by the user's forum id rather than getId.
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getForumId());
        jsonObject.put("pageRow", pageRow);
        jsonObject.put("pageNum", pageNum);
        // The empty view shows loading until the response switches it back; refreshList decides
        // whether it is visible.
        emptyView.setLoading();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        getCollection = RestClient.getBBSApi().getMyCollection(body);
        getCollection.enqueue(new Callback<BaseResponse>() {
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
                            JSONObject object = JSON.parseObject(result.getData());
                            // A missing data object or list counts as an empty page, which ends
                            // paging because 0 is less than pageRow.
                            JSONArray array = object == null ? null : object.getJSONArray("list");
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
                    ResponseDeal.dealHttpResponse("getMyCollection", response.code());
                }
                // Runs after every response, error codes included, so the empty view shows when
                // nothing is loaded.
                refreshList();
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // isLoading is reset even for a cancelled call; a cancelled call from onDestroy
                // leaves the views untouched.
                isLoading = false;
                if (!call.isCanceled()) {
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
        emptyView.setVisibility(mainPostList.size() > 0 ? View.GONE : View.VISIBLE);
        recyclerView.setVisibility(mainPostList.size() > 0 ? View.VISIBLE : View.GONE);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without a postId extra the id is 0; if no post has id 0, the list is only redrawn.
            remove(intent.getIntExtra("postId", 0));
        }
    };
}
