/*
 * Shows a tab strip over a ViewPager with one SquareContentFragment page per board (PlantBean).
 * The type argument picks where the boards come from. The mood type builds two fixed boards
 * locally. Any other type posts a JSON request for the board list, sorts the result by position
 * and builds the pages from it. initPage turns plantBeanList into pages and custom tab views,
 * drawing the selected tab blue and bold; tapping that tab sends a local broadcast asking the post
 * list to scroll to its top. The pending request is kept in a field so onDestroy can cancel it.
 */
package com.sellatia.fakao.fragment.forum;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.adapter.ViewPagerAdapter;
import com.sellatia.fakao.entry.PlantBean;
import com.sellatia.fakao.fragment.BaseFragment;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.EmptyView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SquareFragment extends BaseFragment {
    /**
     * Values for the type argument passed to getInstance; only typeXinqing is tested by name, and
     * any other value takes the network path.
     */
    public static final int typeSquare = 1;
    public static final int typeXinqing = 2;
    ViewPagerAdapter adapter;
    TabLayout tabLayout;
    ViewPager pager;
    EmptyView emptyView;
    int type;
    List<PlantBean> plantBeanList;
    SwipeRefreshLayout refresh;

    /**
     * Last board-list request, kept so onDestroy can cancel it and onFailure can tell a cancel
     * apart from a network error.
     */
    Call<BaseResponse> getPlant;

    /**
     * Stores type in the arguments bundle, which Android keeps across fragment recreation;
     * onCreateView reads it back with getArguments(), so the fragment is expected to be built
     * through this factory.
     */
    public static SquareFragment getInstance(int type) {
        SquareFragment fragment = new SquareFragment();
        Bundle b = new Bundle();
        b.putInt("type", type);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_square, container, false);
        type = getArguments().getInt("type");
        tabLayout = v.findViewById(R.id.tab_layout);
        pager = v.findViewById(R.id.pager);
        emptyView = v.findViewById(R.id.empty_view);
        refresh = v.findViewById(R.id.refresh);
        // Mood type: two boards with ids 1 and -1 are made locally and the pages are built at
        // once, with no request.
        if (type == typeXinqing) {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            plantBeanList = new ArrayList<>();
            PlantBean plantBean = new PlantBean(1, "心情树洞");
            PlantBean plantBean2 = new PlantBean(-1, "关注的人");
            plantBeanList.add(plantBean);
            plantBeanList.add(plantBean2);
            initPage();
        } else {
            // Scrollable mode because the server decides how many boards there are.
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            getPlant();
        }
        // Pull-to-refresh calls getPlant, which rebuilds the pages from the server list when it
        // succeeds.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getPlant();
            }
        });
        return v;
    }

    @Override
    public void onDestroy() {
        // Cancelling the pending call makes its callback land in onFailure with isCanceled() true,
        // which that callback ignores.
        if (getPlant != null) {
            getPlant.cancel();
        }
        super.onDestroy();
    }

    /**
     * Rebuilds pages and tabs from plantBeanList, which must not be empty: the width split below
     * divides by its size, and the network path only calls here when size > 0. The offscreen limit
     * of size + 1 keeps every page alive, e.g. 5 boards give a limit of 6.
     */
    private void initPage() {
        refresh.setVisibility(View.GONE);
        pager.setOffscreenPageLimit(plantBeanList.size() + 1);
        List<Fragment> fragmentList = new ArrayList<>();
        for (PlantBean plantBean : plantBeanList) {
            fragmentList.add(SquareContentFragment.getInstance(plantBean));
        }
        adapter = new ViewPagerAdapter(getChildFragmentManager(), fragmentList);
        pager.setAdapter(adapter);
        // setupWithViewPager creates default tabs from the adapter; removeAllTabs drops them so
        // the custom TextView tabs below can be added in the same page order.
        tabLayout.setupWithViewPager(pager);
        tabLayout.removeAllTabs();
        for (int i = 0; i < plantBeanList.size(); i++) {
            TextView textView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.item_tab, tabLayout, false);
            int padding = DeviceUtil.dp2px(getActivity(), 18);
            textView.setTextSize(14);
            textView.setText(plantBeanList.get(i).getName());
            // The first tab starts selected, and the selection listener is only attached after the
            // loop, so its selected look and scroll-to-top click are set by hand here.
            if (i == 0) {
                textView.setTextColor(getResources().getColor(R.color.text_blue));
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.sellatia.fakao.action.ACTION_SCROLL_TOP_POST_LIST"));
                    }
                });
            } else {
                textView.setTextColor(getResources().getColor(R.color.text_dark));
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
            TabLayout.Tab t = tabLayout.newTab();
            t.setCustomView(textView);
            ViewGroup.LayoutParams params = textView.getLayoutParams();
            // Up to four boards share the screen width equally, e.g. a 1080 px screen with 3
            // boards gives 360 px per tab with no padding; five or more keep their natural width
            // plus 18 dp of side padding and scroll.
            if (plantBeanList.size() <= 4) {
                params.width = DeviceUtil.getScreenWidth(getActivity()) / plantBeanList.size();
                textView.setPadding(0, 0, 0, 0);
            } else {
                textView.setPadding(padding, 0, padding, 0);
            }
            tabLayout.addTab(t);
        }
        // Keeps tab styling in step with the pager; reselecting a tab does nothing.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                View view = tab.getCustomView();
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(getResources().getColor(R.color.text_blue));
                    ((TextView) view).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    // The selected tab's view gets the scroll-to-top click; setOnClickListener
                    // also makes the view clickable again after onTabUnselected turned that off.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.sellatia.fakao.action.ACTION_SCROLL_TOP_POST_LIST"));
                        }
                    });
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View view = tab.getCustomView();
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(getResources().getColor(R.color.text_dark));
                    ((TextView) view).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    // The listener stays attached, but a non-clickable view does not fire it, so
                    // only the selected tab sends the broadcast.
                    view.setClickable(false);
                }
            }
        });
    }

    /**
     * Shows the spinner and loading state, then posts {"status":1,"isExcept":1} as a UTF-8 JSON
     * body.
     */
    private void getPlant() {
        refresh.setRefreshing(true);
        emptyView.setLoading();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", 1);
        jsonObject.put("isExcept", 1);
        okhttp3.RequestBody body = okhttp3.RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());

        getPlant = RestClient.getBBSApi().getPlant(body);
        getPlant.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // Stops the spinner and moves the empty view from loading to empty for every HTTP
                // response, successful or not.
                if (refresh != null) {
                    refresh.setRefreshing(false);
                    emptyView.setEmpty();
                }
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        // A non-zero code is handed to ResponseDeal; code 0 means data holds the
                        // board array.
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            // 获取成功
                            plantBeanList = JSON.parseArray(result.getData(), PlantBean.class);
                            if (plantBeanList != null && plantBeanList.size() > 0) {
                                // Sorts ascending by position, e.g. positions 3, 1, 2 become 1, 2,
                                // 3; Collections.sort is stable, so equal positions keep server
                                // order.
                                Collections.sort(plantBeanList, new Comparator<PlantBean>() {
                                    @Override
                                    public int compare(PlantBean o1, PlantBean o2) {
                                        return o1.getPosition() > o2.getPosition() ? 1 : o1.getPosition() < o2.getPosition() ? -1 : 0;
                                    }
                                });
                                initPage();
                            } else {
                                // An empty or unparsable list only shows a toast, and any pages
                                // already built stay in place.
                                MyApplication.getMyApplication().toast("获取板块异常", 0);
                            }
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A cancel from onDestroy also arrives here; it is skipped so no views are touched
                // and no toast is shown after teardown.
                if (!call.isCanceled()) {
                    if (refresh != null) {
                        refresh.setRefreshing(false);
                        emptyView.setEmpty();
                    }
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }
}
