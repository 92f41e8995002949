/*
 * Shows a paged list of station messages of one type for the current user, fetched as JSON from a
 * REST endpoint and drawn by an inner BaseAdapter with a view holder. Pull-to-refresh, scrolling
 * near the end and the empty view's retry all go through getMessage. getMessage posts pageNum and
 * pageRow and fills stationMessageList. The shared fields pageNum and isOver decide whether
 * another page may be requested. Tapping a row, or receiving a local read broadcast carrying a
 * letterId, marks messages read through updateStatus. A successful read, or deleting an unread
 * row, sends ACTION_REFRESH_MSG_COUNT. onDestroy cancels pending calls and unregisters the
 * receiver.
 */
package com.sellatia.fakao.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.MessageWebActivity;
import com.sellatia.fakao.entry.StationMessage;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.BbsTools;
import com.sellatia.fakao.util.DateUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.EmptyView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StationMsgFragment extends BaseFragment {

    EmptyView emptyView;
    ListView listView;
    Adapter adapter;
    /**
     * Backing list for the adapter, created in onCreateView; a ListView position is used directly
     * as an index into it. It is cleared when a page-1 response arrives and appended to for later
     * pages.
     */
    List<StationMessage> stationMessageList;
    /**
     * Next page to request, starting at 1 and reset to 1 for a reload; it only advances when a
     * full page arrives. Example with 45 messages and pageRow 20: page 1 gives 20 rows and pageNum
     * becomes 2, page 2 gives 20 and it becomes 3, page 3 gives 5 so it stays 3 and isOver becomes
     * true.
     */
    int pageNum = 1;
    int pageRow = 20;
    SwipeRefreshLayout refresh;
    /**
     * True when the last response ended paging; it blocks scroll-triggered loads until a refresh
     * or retry starts a new request.
     */
    boolean isOver;
    /**
     * Filter sent to the server as "type"; read from the arguments in onCreateView.
     */
    int type;
    BbsTools bbsTools;
    public static final int typeSys = 1;
    public static final int typeAction = 2;


    /**
     * Retrofit call handles kept in fields so they can be cancelled; getAllMessage is also
     * cancelled before each new page request.
     */
    Call<BaseResponse> getArticleDetail;
    Call<BaseResponse> getMsgById;
    Call<BaseResponse> getAllMessage;
    Call<BaseResponse> deleteMsg;
    Call<BaseResponse> updateIsRead;

    /**
     * Stores the type in the arguments bundle so it survives fragment recreation; onCreateView
     * reads it back, falling back to typeSys.
     */
    public static StationMsgFragment getFragment(int type) {
        StationMsgFragment fragment = new StationMsgFragment();
        Bundle b = new Bundle();
        b.putInt("type", type);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The adapter is null before onCreateView runs. Redrawing on show or hide picks up list
        // changes made meanwhile by readAll or deleteAll.
        if (adapter != null) {
            adapter.notifyDataSetChanged();

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_station_msg, container, false);
        type = getArguments().getInt("type", typeSys);
        listView = (ListView) v.findViewById(R.id.list_view);
        emptyView = (EmptyView) v.findViewById(R.id.empty_view);
        refresh = (SwipeRefreshLayout) v.findViewById(R.id.refresh);

        // The ListView shows emptyView whenever the adapter's count is zero.
        listView.setEmptyView(emptyView);
        stationMessageList = new ArrayList<>();
        pageNum = 1;
        adapter = new Adapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StationMessage msg = stationMessageList.get(position);
                // The message is marked read on the server before any navigation, whatever its
                // type.
                updateStatus(msg.getLetterId());
                // Types up to 4 open MessageWebActivity with the whole message serialized as JSON,
                // and type 6 opens a forum post through BbsTools. Type 5 and any other type are
                // only marked read.
                if (msg.getType() <= 4) {
                    MessageWebActivity.startWebActivity(getActivity(), JSON.toJSONString(msg));
                } else if (msg.getType() == 6) {
                    bbsTools.getPostDetail(msg.getParams().getPostId());
                }
            }
        });

        emptyView.setListener(new EmptyView.OnRefreshClickListener() {
            @Override
            public void onClick() {
                getMessage();
            }
        });
        // Created before any click can reach the item listener, and needed in onDestroy, which
        // calls bbsTools.cancel() without a null check.
        bbsTools = new BbsTools(getActivity());
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // load the next page when close to the end of the list
                if (view.getLastVisiblePosition() >= (view.getCount() - 3) &&
                        !refresh.isRefreshing() && !isOver) {
                    // While a request is in flight, getMessage keeps refresh in its refreshing
                    // state, so this check stops duplicate page requests. Example: with 20 rows, a
                    // last visible position of 17 or more triggers a load.
                    getMessage();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting to page 1 makes the response clear the list before adding rows, so a
                // refresh replaces the data rather than appending to it.
                pageNum = 1;
                getMessage();
            }
        });
        getMessage();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_READ_STATION_MSG");
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
        return v;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sellatia.fakao.action.ACTION_READ_STATION_MSG".equals(intent.getAction())) {
                // A missing extra defaults to 0, and non-positive ids are ignored.
                int letterId = intent.getIntExtra("letterId", 0);
                if (letterId > 0) {
                    updateStatus(letterId);
                }
            }
        }
    };

    /**
     * Reads stationMessageList directly, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return stationMessageList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the message; the click and delete handlers
            // read stationMessageList instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            // Inflates a row and its Holder only when no recycled view is offered; otherwise the
            // Holder comes from the view's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_station_message, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            StationMessage stationMessage = stationMessageList.get(position);
            // Titles of types 5 and 6 are templates. When params are present, each placeholder is
            // replaced by the quoted param text, e.g. "Reply to #{postSubContent}" with subContent
            // Hi becomes Reply to "Hi". Otherwise the raw title is shown.
            if ((stationMessage.getType() == 5
                    || stationMessage.getType() == 6)
                    && !TextUtils.isEmpty(stationMessage.getTitle())
                    && stationMessage.getParams() != null) {
                String s = stationMessage.getTitle().replace("#{postSubContent}", "\"" + stationMessage.getParams().getSubContent() + "\"").
                        replace("#{replyContent}", "\"" + stationMessage.getParams().getReplyContent() + "\"");
                holder.title.setText(s);
            } else {
                holder.title.setText(stationMessage.getTitle());
            }

            // updateTime is treated as epoch milliseconds and formatted by DateUtil.
            holder.date.setText(DateUtil.getMDorHHmm(new Date(stationMessage.getUpdateTime())));
            // Any isRead value other than 2 is drawn as read: the red dot is hidden and the title
            // is gray.
            if (stationMessage.getIsRead() == 2) { //未读
                holder.redPoint.setVisibility(View.VISIBLE);
                holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_dark));
            } else {
                holder.redPoint.setVisibility(View.GONE);
                holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray999999));
            }
            // Rebound on every getView because rows are recycled. The captured position is
            // resolved to a message id only when the button is clicked.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteMessage(stationMessageList.get(position).getId());
                }
            });
            return convertView;
        }
    }

    class Holder {
        TextView title;
        TextView date;
        TextView redPoint; //是否有未读小红点
        ImageView delete;

        public Holder(View root) {
            title = (TextView) root.findViewById(R.id.title);
            date = (TextView) root.findViewById(R.id.date);
            redPoint = (TextView) root.findViewById(R.id.red_point);
            delete = (ImageView) root.findViewById(R.id.delete);
        }
    }

    /**
     * Empties the list locally only and sends no request.
     */
    public void deleteAll() {
        if (stationMessageList != null && adapter != null) {
            stationMessageList.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets every loaded message to read (isRead 1) locally, without a request.
     */
    public void readAll() {
        if (stationMessageList != null && adapter != null) {
            for (StationMessage message : stationMessageList)
                message.setIsRead(1);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the live list, so callers' changes show up after the next adapter refresh.
     */
    public List<StationMessage> getStationMessageList() {
        return stationMessageList;
    }

    @Override
    public void onDestroy() {
        // After a cancel, each onFailure checks isCanceled and returns, so destroyed views are not
        // touched.
        if (getAllMessage != null)
            getAllMessage.cancel();
        if (deleteMsg != null)
            deleteMsg.cancel();
        if (getArticleDetail != null)
            getArticleDetail.cancel();
        if (getMsgById != null)
            getMsgById.cancel();
        bbsTools.cancel();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Requests page pageNum of the current type; callers wanting a full reload set pageNum to 1
     * first.
     */
    public void getMessage() {
        if (!remindDialog.isShowing())
            remindDialog.show();
        // Cancels an earlier page request so two responses cannot both append; the cancelled
        // call's onFailure does nothing.
        if (getAllMessage != null)
            getAllMessage.cancel();
        refresh.setRefreshing(true);
        // isOver stays false while loading; the response sets it true and only a full page sets it
        // back to false.
        isOver = false;

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("type", type);
        jsonObject.put("pageNum", pageNum);
        jsonObject.put("pageRow", pageRow);
        // Body is a JSON object with ruserId, type, pageNum and pageRow, sent as UTF-8 JSON.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());

        getAllMessage = RestClient.getStudyApiInterface().getAllMessage(body);
        getAllMessage.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // Paging stops by default, so a server error, an empty body or a short page all
                // end scroll loading.
                isOver = true;
                emptyView.setEmpty();
                remindDialog.dismiss();
                refresh.setRefreshing(false);
                // Page 1 is cleared before success is checked, so a failed first load leaves the
                // list empty and the empty view visible.
                if (pageNum == 1)
                    stationMessageList.clear();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() == 0) {
                            // data holds a JSON string whose "list" array maps to StationMessage
                            // objects.
                            JSONObject object = JSON.parseObject(result.getData());
                            if (object != null) {
                                JSONArray array = object.getJSONArray("list");
                                if (array != null) {
                                    List<StationMessage> temp = JSON.parseArray(array.toString(), StationMessage.class);
                                    stationMessageList.addAll(temp);
                                    // a full page means there may be more to load
                                    if (temp.size() == pageRow) {
                                        isOver = false;
                                        pageNum++;
                                    }
                                }
                            }
                        } else
                            ResponseDeal.dealResponse(result);


                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
                // Runs for every response path, so the view reflects any clear or append above.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Skips cancelled calls, such as those superseded by a newer getMessage or
                // cancelled in onDestroy.
                if (!call.isCanceled()) {
                    // Switches the empty view to its network-problem state; its retry listener
                    // calls getMessage again.
                    emptyView.setNetProblem();
                    remindDialog.dismiss();
                    refresh.setRefreshing(false);
                    if (pageNum == 1)
                        stationMessageList.clear();
                    adapter.notifyDataSetChanged();
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * Deletes by the message's id field (not letterId) and removes the row locally only after the
     * server returns code 0.
     */
    public void deleteMessage(final int id) {
        if (!remindDialog.isShowing())
            remindDialog.show();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("id", id);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        deleteMsg = RestClient.getStudyApiInterface().deleteMsgById(body);
        deleteMsg.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() == 0) {
                            // The loop breaks right after removing the matched message, so the
                            // list is never iterated after being changed.
                            for (StationMessage stationMessage : stationMessageList) {
                                if (stationMessage.getId() == id) {
                                    if (stationMessage.getIsRead() == 2) { //如果是未读，则刷新消息界面未读数量
                                        Intent intent = new Intent("com.sellatia.fakao.action.ACTION_REFRESH_MSG_COUNT");
                                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                    }
                                    stationMessageList.remove(stationMessage);
                                    adapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        } else {
                            ResponseDeal.dealResponse(result);
                            adapter.notifyDataSetChanged();

                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    remindDialog.dismiss();
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * The id here is a letterId; every loaded message with that letterId is set to read after a
     * code-0 response.
     */
    public void updateStatus(final int id) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("letterId", id);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        updateIsRead = RestClient.getStudyApiInterface().updateStationMsg(body);
        updateIsRead.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() == 0) {

                            // With nothing loaded, e.g. a read broadcast arriving before the first
                            // page, the first page is reloaded instead of patching rows.
                            if (stationMessageList != null && stationMessageList.size() > 0) {
                                for (StationMessage stationMessage : stationMessageList) {
                                    if (stationMessage.getLetterId() == id)
                                        stationMessage.setIsRead(1);
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                pageNum = 1;
                                getMessage();
                            }

                            // Sent after every successful update so other screens can refresh
                            // unread counts.
                            Intent intent = new Intent("com.sellatia.fakao.action.ACTION_REFRESH_MSG_COUNT");
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        } else
                            ResponseDeal.dealResponse(result);

                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Failures are only logged and toasted; the row keeps its unread look.
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }
}
