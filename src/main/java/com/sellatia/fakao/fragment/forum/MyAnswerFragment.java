/*
 * Shows a paged list of answers for one user, fetched from the forum API twenty rows at a time
 * with type 2. getFragment stores the target user id in the arguments; onCreateView reads it, sets
 * up the list, the adapter and BbsTools, then requests page 1. A scroll listener requests the next
 * page when scrolling stops near the end, guarded by isLoading and isOver, and each response
 * appends to myCommentList, which the adapter reads directly. Tapping a row passes that answer's
 * post id to BbsTools, and onDestroy cancels the pending request and BbsTools' work.
 */
package com.sellatia.fakao.fragment.forum;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.MyComment;
import com.sellatia.fakao.fragment.BaseFragment;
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

//我的回答
public class MyAnswerFragment extends BaseFragment {
    ListView listView;
    EmptyView emptyView;
    /**
     * User whose answers are listed, sent as ruserId; the logged-in user's forum id goes
     * separately as userId.
     */
    int ruserId;
    BbsTools bbsTools;

    int pageRow = 20;
    /**
     * Next page to request; it starts at 1 and advances only after a full page arrives.
     */
    int pageNum = 1;
    int total = 0;
    /**
     * Set once a page shorter than pageRow arrives, which stops further scroll-triggered loads.
     */
    boolean isOver = false;
    boolean isLoading = false;
    List<MyComment> myCommentList;

    Adapter adapter;

    public static MyAnswerFragment getFragment(int ruserId){
        MyAnswerFragment fragment = new MyAnswerFragment();
        Bundle b = new Bundle();
        b.putInt("ruserId", ruserId);
        fragment.setArguments(b);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_answer,container,false);
        // Falls back to 0 when the arguments lack ruserId.
        ruserId = getArguments().getInt("ruserId", 0);
        listView = v.findViewById(R.id.list_view);
        emptyView = v.findViewById(R.id.empty_view);
        listView.setEmptyView(emptyView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Loads more only once scrolling stops with the last visible row among the final
                // two; with 20 rows, getCount() - 3 is 17, so last visible position 18 or 19
                // triggers it.
                if (scrollState == SCROLL_STATE_IDLE && absListView.getLastVisiblePosition() > absListView.getCount() - 3 && !isLoading && !isOver){
                    getMyAnswer();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes myCommentList directly because the list has no header rows.
                MyComment myComment = myCommentList.get(position);

                bbsTools.getPostDetail(myComment.getPostId());
            }
        });

        // Paging state is reset before the first request so a recreated view starts again from
        // page 1.
        myCommentList = new ArrayList<>();
        pageNum = 1;
        isOver = false;
        adapter = new Adapter();
        listView.setAdapter(adapter);

        bbsTools = new BbsTools(getActivity());
        getMyAnswer();

        return v;
    }

    @Override
    public void onDestroy() {
        // getArticle is still null if no request was ever made; cancelling makes onFailure see
        // isCanceled and skip touching the views.
        if (getArticle != null){
            getArticle.cancel();
        }
        bbsTools.cancel();

        super.onDestroy();
    }

    Call<BaseResponse> getArticle;
    private void getMyAnswer(){
        // Set before sending so the scroll listener cannot start a second overlapping request.
        isLoading = true;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", ruserId);
        jsonObject.put("userId", MyApplication.getMyApplication().getUserInfo().getForumId());
        jsonObject.put("pageRow", pageRow);
        jsonObject.put("pageNum", pageNum);
        jsonObject.put("type", 2);

        // The empty view shows its loading state until a response or failure switches it back to
        // empty.
        emptyView.setLoading();

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        getArticle = RestClient.getBBSApi().getMyWenda(body);
        getArticle.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                isLoading = false;
                emptyView.setEmpty();
                // Example: 20 rows returned gives isOver false and pageNum goes from 1 to 2; 7
                // rows gives isOver true and pageNum stays. If the data has no list array, isOver
                // stays false and pageNum still advances.
                isOver = false;
                if (response.isSuccessful()){
                    BaseResponse backData = response.body();
                    if (backData != null){
                        if (backData.getCode() == 0){
                            JSONObject object = JSON.parseObject(backData.getData());
                            if (object != null){
                                JSONArray array = object.getJSONArray("list");
                                if (array != null){
                                    List<MyComment> temp = JSON.parseArray(array.toString(), MyComment.class);
                                    myCommentList.addAll(temp);
                                    isOver = temp.size() < pageRow;
                                }
                                if (!isOver){
                                    pageNum++;
                                }
                                total = object.getIntValue("totalCount");
                            }
                        }else {
                            // A non-zero code is handed to ResponseDeal and the list is refreshed
                            // without changing the paging state.
                            ResponseDeal.dealResponse(backData);
                            adapter.notifyDataSetChanged();
                            return;
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A call cancelled in onDestroy returns here with isCanceled set and changes
                // nothing; any other failure clears the loading flag, refreshes the list and shows
                // a network-failure toast.
                if (!call.isCanceled()){
                    isLoading = false;
                    emptyView.setEmpty();
                    adapter.notifyDataSetChanged();
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * Reads myCommentList directly, so rows appended by getMyAnswer appear only after
     * notifyDataSetChanged.
     */
    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return myCommentList.size();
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
            // Row views are reused; the Holder stored in the tag avoids looking up the child views
            // again.
            if (convertView == null){
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_my_wenda_answer, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            MyComment myComment = myCommentList.get(position);
            // The title shows the parent post's sub-content, and the body shows the answer's own
            // text.
            holder.title.setText(myComment.getPost().getSubContent());
            holder.content.setText(myComment.getContent());
            // createTime is passed to Date(long), so it is read as epoch milliseconds.
            holder.date.setText(DateUtil.getMDorHHmm(new Date(myComment.getCreateTime())));
            holder.zan.setText(myComment.getZanString());
            holder.cai.setText(myComment.getCaiString());
            // The spacer view is shown only on the last row.
            holder.blank.setVisibility(position == getCount() - 1 ? View.VISIBLE : View.GONE);

            return convertView;
        }
    }

    /**
     * Caches the child views of one answer row; it is created once per inflated row and kept in
     * that row's tag.
     */
    class Holder{
        TextView title, content, date, zan, cai;
        View blank;

        public Holder(View root){
            title = root.findViewById(R.id.title);
            content = root.findViewById(R.id.content);
            date = root.findViewById(R.id.date);
            zan = root.findViewById(R.id.zan);
            cai = root.findViewById(R.id.cai);
            blank = root.findViewById(R.id.blank);
        }
    }
}
