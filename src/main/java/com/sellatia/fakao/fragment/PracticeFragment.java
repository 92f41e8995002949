/*
 * The question bank tab: the category tree by volume, each chapter group with its sections, the
 * user's done count and mastery. A section builds a paper of its topics through AutoCreateNet and
 * opens it for practice; the title's 智能练习 builds a smart paper. The counts reload whenever the
 * tab comes back into view.
 */
package com.sellatia.fakao.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.adapter.PracticeAdapter;
import com.sellatia.fakao.entry.Category;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.AutoCreateNet;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DialogUtil;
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
 * The tree loads on every resume and each time the tab is shown again. Both practice entry points
 * first require sign-in, and the selected tab picks which volume's groups the adapter shows.
 */
public class PracticeFragment extends BaseFragment {
    public static final String TAG = "PracticeFragment";
    private EmptyView emptyView;
    private PracticeAdapter adapter;
    /**
     * The chapter groups of volume 1 and volume 2, as the adapter's volumes.
     */
    private List<List<Category>> volumeList = new ArrayList<>();
    /**
     * This is the latest tree request. Starting a new one or destroying the fragment cancels it.
     */
    private Call<BaseResponse> listTreeCategoryAndTopicNum;
    /**
     * One AutoCreateNet serves both the smart paper and the section papers. onDestroy cancels
     * whatever it still has running.
     */
    private AutoCreateNet autoCreateNet = new AutoCreateNet(null);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.practice_fragment_layout, container, false);
        TitleView titleView = (TitleView) v.findViewById(R.id.title_view);
        titleView.setTitle("题库");
        titleView.rightText1.setVisibility(View.VISIBLE);
        titleView.rightText1.setText("智能练习");
        titleView.rightText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkLogin()) {
                    autoCreateNet.getSmartPaper(getActivity());
                }
            }
        });
        emptyView = (EmptyView) v.findViewById(R.id.empty_view);
        PullToRefreshExpandableListView pullToRefresh = (PullToRefreshExpandableListView) v.findViewById(R.id.expandable_list_view);
        // Pull-to-refresh is switched off. The widget only supplies the ExpandableListView, and
        // reloading comes from resume, unhide and retry.
        pullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
        ExpandableListView listView = pullToRefresh.getRefreshableView();
        listView.setEmptyView(emptyView);
        listView.setGroupIndicator(null);
        listView.setChildDivider(new ColorDrawable(Color.TRANSPARENT));
        // The adapter keeps this same volumeList object. That is why getDataFromNet clears and
        // refills it in place rather than assigning a new list.
        adapter = new PracticeAdapter(getActivity(), volumeList, listView);
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                if (checkLogin()) {
                    // The section is found by volume, group and child index. For example, on the
                    // 卷二 tab curVolume is 1, so the group comes from the list built for volume 2.
                    autoCreateNet.autoCreate(getActivity(), volumeList.get(adapter.getCurVolume()).get(groupPosition).getChildren().get(childPosition));
                }
                // Returning true consumes the click, so the list does no default handling for it.
                return true;
            }
        });
        TabLayout tabLayout = (TabLayout) v.findViewById(R.id.tab_layout);
        // Tab positions 0 and 1 match volumeList indexes 0 and 1, which hold volumes 1 and 2.
        for (String title : new String[]{"卷一", "卷二"}) {
            tabLayout.addTab(tabLayout.newTab().setText(title));
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                adapter.setCurVolume(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        emptyView.setListener(new EmptyView.OnRefreshClickListener() {
            @Override
            public void onClick() {
                getDataFromNet();
            }
        });
        return v;
    }

    /**
     * When the user is signed out, this shows the sign-in prompt and returns false, so the caller
     * stops.
     */
    private boolean checkLogin() {
        if (!MyApplication.getMyApplication().checkIsLogin()) {
            DialogUtil.showNoLoginDialog(getActivity());
            return false;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        getDataFromNet();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Showing a hidden fragment with hide and show does not call onResume, so the tree also
        // reloads here when the tab becomes visible.
        super.onHiddenChanged(hidden);
        if (!hidden) {
            getDataFromNet();
        }
    }

    @Override
    public void onDestroy() {
        if (listTreeCategoryAndTopicNum != null) {
            listTreeCategoryAndTopicNum.cancel();
        }
        // This stops any paper-building request still running, so it cannot act for a destroyed
        // fragment.
        autoCreateNet.cancel();
        super.onDestroy();
    }

    /**
     * The category tree with the user's done counts; signed out, the list stays empty.
     */
    private void getDataFromNet() {
        // Resetting to the plain empty state first means a retry or reload no longer shows the
        // earlier network problem.
        emptyView.setEmpty();
        if (!MyApplication.getMyApplication().checkIsLogin()) {
            // When signed out, the old tree is cleared so that a previous user's counts are not
            // left on screen, and no request is made.
            volumeList.clear();
            adapter.notifyDataSetChanged();
            return;
        }
        JSONObject object = new JSONObject();
        // The exam type sent is always 1, and the counts are requested for the signed-in user's
        // id.
        object.put("examType", 1);
        object.put("userId", MyApplication.getMyApplication().getUserInfo().getId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toJSONString());
        // A request still running is cancelled, so only the newest answer fills the list. The
        // cancelled one ends silently in onFailure.
        if (listTreeCategoryAndTopicNum != null) {
            listTreeCategoryAndTopicNum.cancel();
        }
        listTreeCategoryAndTopicNum = RestClient.getManagerClient().listTreeCategoryAndTopicNum(body);
        listTreeCategoryAndTopicNum.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                // A 2xx answer with no body also takes the else branch and is reported with its
                // HTTP code.
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().getCode() != 0) {
                        ResponseDeal.dealResponse(response.body());
                    } else {
                        List<Category> total = JSON.parseArray(response.body().getData(), Category.class);
                        volumeList.clear();
                        // vol runs from 1 to 2, so volumeList[vol - 1] holds volume vol, which
                        // fits the tab positions.
                        for (int vol = 1; vol <= 2; vol++) {
                            List<Category> volume = new ArrayList<>();
                            generateList(volume, total, vol);
                            volumeList.add(volume);
                        }
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    ResponseDeal.dealHttpResponse("listTreeCategoryAndTopicNum", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Cancelled calls are ignored. A real failure shows the retry view and a toast.
                if (!call.isCanceled()) {
                    emptyView.setNetProblem();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * Adds the volume's chapter groups (type 2) that hold topics; containers (type below 2) are
     * searched.
     */
    private void generateList(List<Category> volume, List<Category> total, int vol) {
        // The search is depth-first in server order. For example, a type 0 root holds a type 1
        // part, which holds a type 2 group with volume 1 and topicNum 5; that group goes into
        // volume 1 with its children. The same group with topicNum 0 is dropped, and a type 2
        // group is never searched further, nor is any category of type above 2.
        for (Category category : total) {
            if (category.getType() == 2 && category.getVolume() == vol && category.getTopicNum() > 0) {
                volume.add(category);
            } else if (category.getType() < 2) {
                generateList(volume, category.getChildren(), vol);
            }
        }
    }
}
