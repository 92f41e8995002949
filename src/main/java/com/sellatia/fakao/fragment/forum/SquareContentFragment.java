/*
 * Shows the posts of one plant, given as a PlantBean argument, as a list that reloads on
 * pull-to-refresh and loads more when scrolled near its end. getPost builds the request from login
 * state, plant id and the paging cursor. Its callback either replaces the list (when lastPost is
 * null) or appends to it, then updates lastPost, lastPostMap and isEnd for the next page. The
 * refresh spinner also serves as the in-flight flag that the scroll listener checks. A local
 * broadcast receiver, registered with the view and unregistered in onDestroy, lets other screens
 * scroll the list to the top, update follow state, force a reload or drop a deleted post.
 */
package com.sellatia.fakao.fragment.forum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.adapter.PostAdapter;
import com.sellatia.fakao.entry.MainPost;
import com.sellatia.fakao.entry.PlantBean;
import com.sellatia.fakao.fragment.BaseFragment;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.EmptyView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SquareContentFragment extends BaseFragment {
    PlantBean plantBean;
    SwipeRefreshLayout refresh;
    RecyclerView recyclerView;
    Call<BaseResponse> getPost;
    PostAdapter adapter;
    LinearLayoutManager manager;
    List<MainPost> mainPostList;
    EmptyView emptyView;

    /**
     * Set when a load-more returns no posts, which stops further scroll loads; cleared only when a
     * first page arrives.
     */
    boolean isEnd;
    // last loaded post per plant id, used as paging cursors for plant 2
    Map<Integer, MainPost> lastPostMap;
    /**
     * Paging cursor holding the last post in the list. Null means the next response is a first
     * page that replaces the list and all cursors.
     */
    MainPost lastPost;
    public static SquareContentFragment getInstance(PlantBean plantBean) {
        SquareContentFragment fragment = new SquareContentFragment();
        Bundle b = new Bundle();
        b.putSerializable("plantBean", plantBean);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_square_content, container, false);
        plantBean = (PlantBean) getArguments().getSerializable("plantBean");
        refresh = v.findViewById(R.id.refresh);
        recyclerView = v.findViewById(R.id.recycler_view);
        emptyView = v.findViewById(R.id.empty_view);
        manager = new LinearLayoutManager(getActivity());
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the cursor makes the next response replace the list instead of
                // appending to it. The emptied list is handed to the adapter at once, so a scroll
                // before the answer binds no stale row.
                lastPost = null;
                mainPostList.clear();
                adapter.notifyDataSetChanged();
                getPost();
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Runs on scroll state changes. A load starts only when all of these hold: the
                // last visible row is within three of the end (e.g. row 17 of 20), no request is
                // pending (getPost turns the spinner on), the end has not been reached, and more
                // than 10 posts are shown. A list of 10 or fewer never loads more.
                if (manager.findLastVisibleItemPosition() >= mainPostList.size() - 3 && !refresh.isRefreshing()) {
                    if (!isEnd && mainPostList.size() > 10) {
                        getPost();
                    }
                }
            }
        });
        // Created before the first getPost, which reads and fills them, and before any listener
        // can fire.
        lastPostMap = new HashMap<>();
        mainPostList = new ArrayList<>();
        adapter = new PostAdapter(getActivity(), mainPostList, plantBean, 1);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);

        getPost();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_SCROLL_TOP_POST_LIST");
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_REFRESH_LIST_FOCUS");
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_REFRESH_PLANT_BY_ID");
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_DELETE_ARTICLE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
        return v;
    }

    @Override
    public void onDestroy() {
        // A cancelled call makes onFailure return without touching the views.
        if (getPost != null) {
            getPost.cancel();
        }
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void getPost() {
        JSONObject jsonObject = new JSONObject();
        // The forum id goes out as ruserId only when logged in; otherwise the field is left out.
        if(MyApplication.getMyApplication().checkIsLogin()){
            jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getForumId());
        }
        // A positive id is sent as plantId, and -1 asks for plant 1 with isFollowing set. 0 or any
        // other negative id sends no plant filter.
        if (plantBean.getId() > 0) {
            jsonObject.put("plantId", plantBean.getId());
        } else if (plantBean.getId() == -1) {
            jsonObject.put("plantId", 1);
            jsonObject.put("isFollowing", 1);
        }
        if (lastPost != null) {
            // Plant 2 sends one cursor per plant in the map instead of a single one. Posts from
            // plants 3 and 5 produce lastPostId3 and lastPostId5, each holding the id of that
            // plant's last post.
            if (plantBean.getId() == 2) {
                if (lastPostMap != null) {
                    for (int key : lastPostMap.keySet()) {
                        jsonObject.put("lastPostId" + key, lastPostMap.get(key).getId());
                    }
                }
            } else {
                jsonObject.put("lastPostId", lastPost.getId());
            }
        }
        emptyView.setLoading();
        // Turning the spinner on here also blocks the scroll listener until a callback turns it
        // off.
        if (!refresh.isRefreshing()) {
            refresh.setRefreshing(true);
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        getPost = RestClient.getBBSApi().getPost(body);
        getPost.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                refresh.setRefreshing(false);
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        // A non-zero code is a server error: it is reported, the list and cursors
                        // stay as they were, and the empty view is refreshed.
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                            setEmptyViewVisible();
                            return;
                        }
                        // First page: the list, the per-plant cursors and the end flag are reset
                        // only now. A reload from the broadcast therefore keeps the old rows on
                        // screen until the answer arrives.
                        if (lastPost == null) {
                            isEnd = false;
                            mainPostList.clear();
                            lastPostMap.clear();
                        }
                        List<MainPost> temp = null;
                        JSONObject object = JSON.parseObject(result.getData());
                        if (object != null) {
                            JSONArray array = object.getJSONArray("list");
                            if (array != null) {
                                temp = JSON.parseArray(array.toString(), MainPost.class);
                            }
                        }
                        if (temp != null && temp.size() != 0) {
                            mainPostList.addAll(temp);
                        } else if (lastPost != null) {
                            MyApplication.getMyApplication().toast("没有更多内容了", Toast.LENGTH_SHORT);
                            isEnd = true;
                        }

                        if (mainPostList.size() > 0) {
                            // The walk covers the whole list in order, so each plant's map entry
                            // ends as its latest post, and lastPost is the final row.
                            lastPost = mainPostList.get(mainPostList.size() - 1);
                            for (MainPost post : mainPostList) {
                                lastPostMap.put(post.getPlantId(), post);
                            }
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
                setEmptyViewVisible();
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Cancelled calls are ignored entirely, spinner included. They are cancelled
                // either in onDestroy or just before another getPost turns the spinner on again.
                if (!call.isCanceled()) {
                    refresh.setRefreshing(false);
                    // Only a failed first load or refresh empties the list; a failed load-more
                    // keeps the posts and their cursor, so the next scroll asks for that page again.
                    if (lastPost == null) {
                        mainPostList.clear();
                    }
                    setEmptyViewVisible();
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * Refreshes the adapter and shows the empty view only when the list is empty; the
     * RecyclerView's own visibility is left as it is.
     */
    private void setEmptyViewVisible() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (emptyView != null) {
            emptyView.setEmpty();
            emptyView.setVisibility(mainPostList.size() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sellatia.fakao.action.ACTION_SCROLL_TOP_POST_LIST".equals(intent.getAction())) {
                // Only a fragment whose user-visible hint is set scrolls, so one broadcast moves
                // just that list.
                if (manager != null && getUserVisibleHint()) {
                    manager.scrollToPosition(0);
                }
            } else if ("com.sellatia.fakao.action.ACTION_REFRESH_LIST_FOCUS".equals(intent.getAction())) {
                // Every post by that author gets the new follow state; both extras default to 0.
                int userId = intent.getIntExtra("userId", 0);
                int focus = intent.getIntExtra("focus", 0);
                if (mainPostList == null || adapter == null) {
                    return;
                }
                for (MainPost post : mainPostList) {
                    if (post.getRuserId() == userId) {
                        post.setAlreadyFollow(focus);
                    }
                }
                adapter.notifyDataSetChanged();
            }else if("com.sellatia.fakao.action.ACTION_REFRESH_PLANT_BY_ID".equals(intent.getAction())){
                int plantId = intent.getIntExtra("plantId",0);
                // Plant 2 reloads for any plant id; other plants reload only for their own id.
                if(plantBean != null && (plantBean.getId() == plantId || plantBean.getId() == 2)){
                    // After 1000 ms the pending request is cancelled and lastPost is cleared, so
                    // the new answer replaces the list. The isDetached check skips the reload if
                    // the fragment was detached in the meantime.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(!isDetached()) {
                                if (getPost != null) {
                                    getPost.cancel();
                                }
                                lastPost = null;
                                getPost();
                            }
                        }
                    },1000);
                }
            } else if ("com.sellatia.fakao.action.ACTION_DELETE_ARTICLE".equals(intent.getAction())) {
                int id = intent.getIntExtra("postId", 0);
                // Removes the first post with that id. The break is required because continuing a
                // for-each after remove would throw ConcurrentModificationException.
                for (MainPost post : mainPostList) {
                    if (post.getId() == id) {
                        mainPostList.remove(post);
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    };
}
