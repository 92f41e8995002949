/*
 * Shows a swipe-refreshable list of the user's suggestions or complaints fetched through
 * RestClient. getFragment stores the type in the arguments. onCreateView reads the type back,
 * connects the swipe gesture and the empty-view retry to refreshData, and starts the first load.
 * refreshData cancels any call still running and posts the user id and type as JSON. On success it
 * replaces complainList, which the inner Adapter reads by position both for drawing and for the
 * click that opens the detail screen. The running call is kept in listSuggest so a new refresh or
 * onDestroy can cancel it.
 */
package com.sellatia.fakao.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.ComplainDetailActivity;
import com.sellatia.fakao.entry.ComplainBean;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DateUtil;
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
 * One page of ComplainListActivity: the user's suggestions (type 1) or complaints (type 2), newest
 * first; one opens in ComplainDetailActivity.
 */
public class ComplainFragment extends BaseFragment {
    /**
     * Either 1 or 2, read from the arguments; it falls back to 1 when the argument is missing.
     */
    int type;
    ListView listView;
    EmptyView emptyView;
    SwipeRefreshLayout refresh;
    /**
     * Replaced as a whole on each successful load rather than refilled. The adapter reads this
     * field on every call, so it sees the new list after notifyDataSetChanged.
     */
    List<ComplainBean> complainList = new ArrayList<>();
    Adapter adapter;
    Call<BaseResponse> listSuggest;

    /**
     * Passes type through a Bundle rather than a constructor, so it is still there when the system
     * recreates the fragment.
     */
    public static ComplainFragment getFragment(int type) {
        ComplainFragment fragment = new ComplainFragment();
        Bundle b = new Bundle();
        b.putInt("type", type);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_station_msg, container, false);
        type = getArguments().getInt("type", 1);
        listView = v.findViewById(R.id.list_view);
        emptyView = v.findViewById(R.id.empty_view);
        refresh = v.findViewById(R.id.refresh);
        adapter = new Adapter();
        listView.setAdapter(adapter);
        // With no items, the list shows emptyView, which the callbacks switch between its empty
        // state and its network-problem state.
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The bean reaches the detail screen serialized as a JSON string, not as the
                // object itself.
                ComplainDetailActivity.startInstanceActivity(getActivity(), JSON.toJSONString(complainList.get(position)));
            }
        });
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
        emptyView.setListener(new EmptyView.OnRefreshClickListener() {
            @Override
            public void onClick() {
                refreshData();
            }
        });
        // The first load starts each time the view is created.
        refreshData();
        return v;
    }

    @Override
    public void onDestroy() {
        // A cancelled call reports through onFailure, where the isCanceled check keeps it from
        // touching views that are going away.
        if (listSuggest != null) {
            listSuggest.cancel();
        }
        super.onDestroy();
    }

    public void refreshData() {
        // Cancelling the previous call keeps an older, slower answer from arriving after the newer
        // one.
        if (listSuggest != null) {
            listSuggest.cancel();
        }
        refresh.setRefreshing(true);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("type", type);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        listSuggest = RestClient.getStudyApiInterface().listSuggest(body);
        listSuggest.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                refresh.setRefreshing(false);
                // Any answer, good or not, stops the spinner and puts emptyView in its empty
                // state. An error answer therefore shows the empty message rather than the network
                // one.
                emptyView.setEmpty();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        // A nonzero code is an application-level error, which ResponseDeal
                        // handles; the list keeps its old contents.
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            complainList = JSON.parseArray(result.getData(), ComplainBean.class);
                            // Parsing can yield no list. The empty list keeps getCount and getItem
                            // from failing on null.
                            if (complainList == null) {
                                complainList = new ArrayList<>();
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    // For an unsuccessful HTTP status, ResponseDeal receives the call's name and
                    // the status code.
                    ResponseDeal.dealHttpResponse("listSuggest", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A cancelled call was either replaced by a newer refresh or stopped by onDestroy,
                // so its failure is not shown.
                if (!call.isCanceled()) {
                    refresh.setRefreshing(false);
                    emptyView.setNetProblem();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return complainList.size();
        }

        @Override
        public Object getItem(int position) {
            return complainList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, since nothing here looks beans up by id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when there is none to reuse. Its child views are still looked
            // up on every bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_complain, parent, false);
            }
            ComplainBean complainBean = complainList.get(position);
            TextView content = convertView.findViewById(R.id.content);
            TextView status = convertView.findViewById(R.id.status);
            TextView date = convertView.findViewById(R.id.date);
            content.setText(complainBean.getContent());
            // DateUtil turns createTime into text using a year.month.day hour:minute pattern.
            date.setText(DateUtil.getDateString(complainBean.getCreateTime(), "yyyy.MM.dd HH:mm"));
            // Status 2 has the answer, as on the detail screen.
            status.setText(complainBean.getStatus() == 2 ? "已回复" : "处理中");
            // The colour follows the same status test as the text: blue when the status is 2,
            // orange for any other value.
            status.setTextColor(getResources().getColor(complainBean.getStatus() == 2 ? R.color.text_blue : R.color.text_orange));
            return convertView;
        }
    }
}
