/*
 * Shows one user's posts, chosen by the ruserId argument, as a list that loads page by page as it
 * is scrolled. Building the view creates the list, the adapter and a scroll listener, then
 * requests page 1. Each scroll near the end calls getPost again for the current pageNum. The
 * callback appends the parsed posts to the shared list, decides from the page size whether more
 * pages remain, and passes totalCount to the host activity for its title. isLoading and isOver
 * gate the listener, so only one request runs at a time and none runs after the last page.
 */
package com.sellatia.fakao.fragment.forum;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.forum.MyQuestionActivity;
import com.sellatia.fakao.adapter.PostAdapter;
import com.sellatia.fakao.entry.MainPost;
import com.sellatia.fakao.entry.PlantBean;
import com.sellatia.fakao.fragment.BaseFragment;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.EmptyView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyQuestionFragment extends BaseFragment {
    RecyclerView recyclerView;
    int ruserId;
    List<MainPost> mainPostList;
    Call<BaseResponse> getArticle;
    PostAdapter postAdapter;
    LinearLayoutManager manager;

    int pageRow = 20;
    /**
     * 1-based page number of the next request; it advances only after a full page arrives.
     */
    int pageNum = 1;
    int total;
    EmptyView emptyView;
    boolean isOver;
    boolean isLoading;

    public static MyQuestionFragment getFragment(int ruserId) {
        MyQuestionFragment fragment = new MyQuestionFragment();
        Bundle b = new Bundle();
        b.putInt("ruserId", ruserId);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_question, container, false);
        ruserId = getArguments().getInt("ruserId", 0);
        recyclerView = v.findViewById(R.id.recycler_view);
        emptyView = v.findViewById(R.id.empty_view);
        mainPostList = new ArrayList<>();
        // The list and the page counter start over each time the view is built, so a rebuilt view
        // reloads from page 1.
        pageNum = 1;
        PlantBean plantBean = new PlantBean();
        plantBean.setId(4);
        postAdapter = new PostAdapter(getActivity(), mainPostList, plantBean, 2);
        manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(postAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Fires when the last visible row is within three of the adapter's count, e.g. row
                // 17 of 20. isLoading blocks a second request while one is pending, and isOver
                // stops paging after the final page.
                if (manager.findLastVisibleItemPosition() >= postAdapter.getItemCount() - 3 && !isOver && !isLoading) {
                    getPost();
                }
            }
        });

        getPost();
        return v;
    }

    private void getPost() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", ruserId);
        jsonObject.put("userId", MyApplication.getMyApplication().getUserInfo().getForumId());
        jsonObject.put("pageRow", pageRow);
        jsonObject.put("pageNum", pageNum);
        jsonObject.put("type", 1);
        emptyView.setLoading();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        // Set before enqueue so scroll events during the request start no other one; both
        // callbacks clear it.
        isLoading = true;
        getArticle = RestClient.getBBSApi().getMyWenda(body);
        getArticle.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                isLoading = false;
                emptyView.setEmpty();
                // Reset on every response, so after an error answer a later scroll retries the
                // same pageNum.
                isOver = false;
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        // A non-zero code is a server error: it is reported through ResponseDeal,
                        // the list stays as it was, and only the visibility is refreshed.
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
                        }
                        JSONObject object = JSON.parseObject(result.getData());
                        if (object != null) {
                            JSONArray array = object.getJSONArray("list");
                            if (array != null) {
                                List<MainPost> temp = JSON.parseArray(array.toString(), MainPost.class);
                                mainPostList.addAll(temp);
                                // A short page ends paging. With pageRow 20, a page of 20 keeps
                                // isOver false and the next request asks for page 2. A page of 7
                                // sets isOver true and pageNum stays where it is.
                                isOver = temp.size() < pageRow;
                            }
                            if (!isOver) {
                                pageNum++;
                            }
                            // getIntValue gives 0 when totalCount is absent. The host is cast to
                            // MyQuestionActivity, so this fragment must live in that activity; the
                            // null check skips the call once it is detached.
                            total = object.getIntValue("totalCount");
                            if (getActivity() != null) {
                                ((MyQuestionActivity) getActivity()).setTitleNum(total);
                            }
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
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
                isLoading = false;
                // A cancelled call only clears isLoading. Any other failure keeps the loaded posts
                // and the page counter, so the next scroll retries, and shows a network toast.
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
}
