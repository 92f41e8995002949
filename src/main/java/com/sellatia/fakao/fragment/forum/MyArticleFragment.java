/*
 * Shows one user's forum posts filtered by a review status, loading them page by page from the
 * forum API into a list. getFragment stores the status and user id as arguments, and onCreateView
 * reads them, wires the list to mainPostList through Adapter and requests the first page. A
 * near-bottom scroll requests the next page, and a local refresh broadcast restarts from page one;
 * the isLoading and isOver flags decide whether a request may start. Tapping a row opens the
 * publish screen for pending posts or the post detail for approved ones. A rejected row's re-edit
 * button first fetches the editable post through getPostDetail.
 */
package com.sellatia.fakao.fragment.forum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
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
import com.bumptech.glide.Glide;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.forum.MyArticleActivity;
import com.sellatia.fakao.activity.forum.PublishActivity;
import com.sellatia.fakao.dialog.BaseHintDialog;
import com.sellatia.fakao.entry.MainPost;
import com.sellatia.fakao.fragment.BaseFragment;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.BbsTools;
import com.sellatia.fakao.util.DateUtil;
import com.sellatia.fakao.util.DialogUtil;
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

public class MyArticleFragment extends BaseFragment {
    EmptyView emptyView;
    ListView listView;
    List<MainPost> mainPostList;
    Adapter adapter;
    /**
     * Page size sent to the server; a page shorter than this is read as the last one.
     */
    int pageRow = 20;
    /**
     * Number of the next page to request: it starts at 1 and advances only after a successful page
     * that was not the last.
     */
    int pageNum = 1;
    /**
     * isLoading is true from the moment a request starts until its response or uncancelled
     * failure; isOver marks that the last page has arrived. Both must be false for a scroll to
     * load more.
     */
    boolean isOver, isLoading;
    /**
     * Kept so that a refresh or onDestroy can cancel the request still in flight.
     */
    Call<BaseResponse> getArticle, getArticleDetail;
    BbsTools bbsTools;
    int status, userId;//类型（状态：0审核中，1审核不通过，2审核已通过）
    //消息广播
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The pending page request is cancelled before pageNum is reset, so a request for a
            // later page is dropped before the list restarts from page 1.
            if ("com.sellatia.fakao.action.ACTION_REFRESH_PLANT_BY_ID".equals(intent.getAction())) {
                intent.getIntExtra("plantId", 0);
                if (getArticle != null) {
                    getArticle.cancel();
                }
                pageNum = 1;
                getArticle();
            }
        }
    };

    /**
     * The arguments are read back in onCreateView, which uses 2 and 0 when either is missing.
     */
    public static MyArticleFragment getFragment(int status, int userId) {
        MyArticleFragment fragment = new MyArticleFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        bundle.putInt("userId", userId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_article, container, false);
        status = getArguments().getInt("status", 2);
        userId = getArguments().getInt("userId", 0);
        listView = view.findViewById(R.id.list_view);
        emptyView = view.findViewById(R.id.empty_view);
        // The list shows emptyView whenever the adapter has no rows, and getArticle switches it
        // between its loading and empty states.
        listView.setEmptyView(emptyView);
        mainPostList = new ArrayList<>();
        pageNum = 1;
        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Example with 20 rows: getCount is 20, so a load starts only once the last
                    // visible position is 18 or 19, and only while no request is running and more
                    // pages remain.
                    if (view.getLastVisiblePosition() > view.getCount() - 3 && !isLoading && !isOver) {
                        getArticle();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mainPostList directly, because the list has no header rows.
                MainPost mainPost = mainPostList.get(position);
                switch (status) {
                    case typeIng:
                        PublishActivity.startInstanceActivity(getActivity(), 1, mainPost, false);
                        break;
                    case typeAlready:
                        bbsTools.getPostDetail(mainPost.getId());
                        break;
                    // Tapping a rejected row does nothing, because those posts are reached through
                    // the re-edit button in the row.
                    case typeFail:
                        break;
                }
            }
        });
        // Created before any row can be tapped; onDestroy cancels its work.
        bbsTools = new BbsTools(getActivity());
        getArticle();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_REFRESH_PLANT_BY_ID");
        // Unregistering first means a second onCreateView on the same instance does not leave the
        // receiver registered twice.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
        return view;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        if (getArticle != null)
            getArticle.cancel();
        if (getArticleDetail != null)
            getArticleDetail.cancel();
        bbsTools.cancel();
        super.onDestroy();
    }

    /**
     * Sends the listed user as ruserId and the signed-in user's forum id as userId, together with
     * the status filter and the current pageNum and pageRow.
     */
    private void getArticle() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", userId);
        jsonObject.put("userId", MyApplication.getMyApplication().getUserInfo().getForumId());
        jsonObject.put("status", status);
        jsonObject.put("pageRow", pageRow);
        jsonObject.put("pageNum", pageNum);
        emptyView.setLoading();
        isLoading = true;
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toJSONString());
        getArticle = RestClient.getBBSApi().getMyArticle(body);
        getArticle.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                emptyView.setEmpty();
                isLoading = false;
                isOver = false;
                // The list is cleared when the response arrives rather than when the request
                // starts, so old rows stay on screen while page 1 reloads.
                if (pageNum == 1) {
                    mainPostList.clear();
                }
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        // A non-zero code hands the result to ResponseDeal and refreshes the list,
                        // which may now be empty on page 1, without advancing pageNum.
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        JSONObject object = JSON.parseObject(result.getData());
                        if (object != null) {
                            JSONArray array = object.getJSONArray("list");
                            if (array != null) {
                                List<MainPost> temp = JSON.parseArray(array.toString(), MainPost.class);
                                mainPostList.addAll(temp);
                                // Example with pageRow 20: 20 items leave isOver false and pageNum
                                // goes to 2; 7 items set isOver and pageNum stays put.
                                isOver = temp.size() >= pageRow ? false : true;
                            }
                            int total = object.getIntValue("totalCount");
                            // Only the approved list reports totalCount, through the host
                            // activity's title; the cast requires the host to be a
                            // MyArticleActivity.
                            if (getActivity() != null && status == 2)
                                ((MyArticleActivity) getActivity()).setTitleNum(total);
                        }
                        // If the data object or its list is missing, isOver is still false here,
                        // so pageNum advances anyway.
                        if (!isOver) {
                            pageNum++;
                        }
                    }
                } else {
                    // On an HTTP error pageNum is unchanged, so the next near-bottom scroll asks
                    // for the same page again.
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable throwable) {
                // onDestroy and a refresh cancel pending calls, and those calls also land here. The
                // check keeps them from touching views or showing a network-failure toast.
                if (!call.isCanceled()) {
                    // isLoading is cleared so that scrolling can retry; isOver keeps the value it
                    // had before.
                    isLoading = false;
                    emptyView.setEmpty();
                    adapter.notifyDataSetChanged();
                    throwable.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * Fetches the editable form of a rejected post; remindDialog stays up until a response or an
     * uncancelled failure arrives.
     */
    private void getPostDetail(MainPost mainPost) {
        remindDialog.show();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getForumId());
        jsonObject.put("postId", mainPost.getId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toJSONString());
        getArticleDetail = RestClient.getBBSApi().getPostDetailForEdit(body);
        getArticleDetail.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            // The post is opened with the fetched data and the flag true, while
                            // pending posts open with list data and false.
                            MainPost mainPost = JSON.parseObject(result.getData(), MainPost.class);
                            PublishActivity.startInstanceActivity(getActivity(), 1, mainPost, true);
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable throwable) {
                if (!call.isCanceled()) {
                    remindDialog.dismiss();
                    throwable.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * Every row reads the fragment-wide status, so all rows in one fragment use the same layout
     * variant.
     */
    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mainPostList.size();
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
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_my_article, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            //0是审核中，1审核失败，2审核通过
            holder.date.setVisibility(View.GONE);
            holder.reason.setVisibility(View.GONE);
            holder.reEdit.setVisibility(View.GONE);
            holder.zanCount.setVisibility(View.GONE);
            holder.commentCount.setVisibility(View.GONE);
            // The optional views are hidden just above and then shown again here by status, so a
            // recycled row never keeps views from its earlier binding.
            if (status == typeAlready) {
                holder.date.setVisibility(View.VISIBLE);
                holder.zanCount.setVisibility(View.VISIBLE);
                holder.commentCount.setVisibility(View.VISIBLE);
            } else if (status == typeFail) {
                holder.reason.setVisibility(View.VISIBLE);
                holder.reEdit.setVisibility(View.VISIBLE);
            }
            // The blank spacer appears only under the last row.
            holder.blank.setVisibility(position == getCount() - 1 ? View.VISIBLE : View.GONE);
            MainPost mainPost = mainPostList.get(position);
            holder.title.setText(mainPost.getTitle());
            holder.content.setText(mainPost.getSubContent());
            // imageUrls is comma-separated and only the first URL is shown: "a.jpg,b.jpg" loads
            // a.jpg. A value of "," splits to an empty array, and the length check then hides the
            // image.
            String[] imgs = TextUtils.isEmpty(mainPost.getImageUrls()) ? new String[0] : mainPost.getImageUrls().split(",");
            if (!TextUtils.isEmpty(mainPost.getImageUrls()) && imgs.length > 0) {
                holder.img.setVisibility(View.VISIBLE);
                Glide.with(getActivity()).load(imgs[0]).apply(GlideOption.getRoundOpt(5)).into(holder.img);
            } else {
                holder.img.setVisibility(View.GONE);
            }
            holder.label.setText(String.format("#%s", mainPost.getPlantName()));
            // createTime goes into the Date(long) constructor, so it is read as milliseconds since
            // the epoch.
            holder.date.setText(DateUtil.getMDorHHmm(new Date(mainPost.getCreateTime())));
            holder.reason.setText(String.format("未通过原因：%s", mainPost.getDealMsg()));
            holder.zanCount.setText(mainPost.getGoodCountString());
            holder.commentCount.setText(mainPost.getReplyCountString());
            // A new listener is set on every bind and captures this row's post, so a recycled row
            // never opens the post it showed earlier.
            holder.reEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog only warns; tapping its confirm button starts getPostDetail for
                    // this row's post.
                    DialogUtil.showOnlyHint(getActivity(), "注意", "未通过文章只能重新编辑提交一次\n如仍未通过，则文章会被删除", "知道了", new BaseHintDialog.onYesOnclickListener() {
                        @Override
                        public void onYesClick() {
                            getPostDetail(mainPost);
                        }
                    });
                }
            });
            return convertView;
        }
    }

    /**
     * Caches the row's view lookups so that getView does not repeat findViewById for recycled
     * rows.
     */
    class Holder {
        TextView title, content, label, reason, reEdit, date, zanCount, commentCount;
        ImageView img;
        View blank;

        Holder(View view) {
            title = view.findViewById(R.id.title);
            content = view.findViewById(R.id.content);
            label = view.findViewById(R.id.label);
            reason = view.findViewById(R.id.reason);
            reEdit = view.findViewById(R.id.redite);
            date = view.findViewById(R.id.date);
            zanCount = view.findViewById(R.id.like);
            commentCount = view.findViewById(R.id.comment);
            img = view.findViewById(R.id.article_img);
            blank = view.findViewById(R.id.blank);
        }
    }

    /**
     * These values match the status numbers sent to the server and passed in through getFragment.
     */
    public static final int typeIng = 0;
    public static final int typeFail = 1;
    public static final int typeAlready = 2;
}
