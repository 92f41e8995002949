/*
 * Lists future-friend entries from the Tencent IM SDK, which are incoming requests, outgoing
 * requests and decided friendships, and lets the user accept incoming requests. getFutureFriend
 * fetches a page of up to 20 entries from three sequence cursors saved from the previous response,
 * then appends the results to futureItemList. The scroll listener asks for the next page when the
 * list rests at its last row. isLoading and isOver gate those requests. Adapter draws each row by
 * entry type, and accepting a request switches that entry to the decided type and redraws the
 * list.
 */
package com.sellatia.fakao.fragment.im;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.FutureFriend;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.widget.EmptyView;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.sns.TIMFriendAddResponse;
import com.tencent.imsdk.ext.sns.TIMFriendFutureItem;
import com.tencent.imsdk.ext.sns.TIMFriendFutureMeta;
import com.tencent.imsdk.ext.sns.TIMFriendResponseType;
import com.tencent.imsdk.ext.sns.TIMFriendResult;
import com.tencent.imsdk.ext.sns.TIMFriendshipManagerExt;
import com.tencent.imsdk.ext.sns.TIMFutureFriendType;
import com.tencent.imsdk.ext.sns.TIMGetFriendFutureListSucc;
import com.tencent.imsdk.ext.sns.TIMPageDirectionType;

import java.util.ArrayList;
import java.util.List;

public class FutureFriendFragment extends Fragment {
    ListView listView;
    Adapter adapter;
    EmptyView emptyView;
    List<FutureFriend> futureItemList = new ArrayList<>();
    /**
     * Paging cursors taken from the last response and sent back with the next request; all three
     * start at 0 for the first page.
     */
    private long pendSeq;
    private long decideSeq;
    private long recommendSeq;
    /**
     * True from the request until either callback, so repeated scroll events cannot start
     * overlapping loads.
     */
    boolean isLoading;
    private final int PAGE_SIZE = 20;
    /**
     * Set once a page comes back null or empty; it is never cleared, so paging stops for the life
     * of this fragment.
     */
    boolean isOver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_future_friend, container, false);

        listView = v.findViewById(R.id.list_view);
        emptyView = v.findViewById(R.id.empty_view);
        // The empty view is only attached to the list in the callbacks, so the list does not
        // switch to it before the first answer.
        emptyView.setEmpty();
        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads more only when scrolling has stopped (state 0 is idle), the last row is
                // visible, no load is running, the end has not been hit and at least one full page
                // is held, e.g. a first page of 12 entries never triggers another request.
                if (scrollState == 0 && view.getLastVisiblePosition() == view.getCount() - 1 && !isLoading && !isOver && futureItemList.size() >= PAGE_SIZE) {
                    getFutureFriend();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        getFutureFriend();
        return v;
    }

    private void getFutureFriend() {
        TIMFriendFutureMeta meta = new TIMFriendFutureMeta();
        meta.setReqNum(PAGE_SIZE);
        meta.setPendencySeq(pendSeq);
        meta.setDecideSeq(decideSeq);
        meta.setRecommendSeq(recommendSeq);
        // Each page continues downward from the saved cursors.
        meta.setDirectionType(TIMPageDirectionType.TIM_PAGE_DIRECTION_DOWN_TYPE);
        // profile fields and future-friend kinds requested, as SDK bit flags
        long reqFlag = 0x0;
        reqFlag = reqFlag | 1L | 8L | 2L | 4L;
        long futureFlags = 11L;
        isLoading = true;
        TIMFriendshipManagerExt.getInstance().getFutureFriends(reqFlag, futureFlags, null, meta, new TIMValueCallBack<TIMGetFriendFutureListSucc>() {
            @Override
            public void onError(int arg0, String arg1) {
                isLoading = false;
                listView.setEmptyView(emptyView);
                if (getActivity() != null) {
                    MyApplication.getMyApplication().toast("加载失败", Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onSuccess(TIMGetFriendFutureListSucc arg0) {
                // Both callbacks run the UI updates directly, so they rely on the SDK calling back
                // on the main thread.
                listView.setEmptyView(emptyView);
                isLoading = false;
                // A null or empty page marks the end, but any items in a non-empty page are still
                // appended below.
                if (arg0 == null || arg0.getItems() == null || arg0.getItems().size() == 0) {
                    isOver = true;
                }
                if (arg0 == null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                // Cursors advance so the next call continues after this page.
                pendSeq = arg0.getMeta().getPendencySeq();
                decideSeq = arg0.getMeta().getDecideSeq();
                recommendSeq = arg0.getMeta().getRecommendSeq();
                if (arg0.getItems() != null) {
                    for (TIMFriendFutureItem item : arg0.getItems()) {
                        futureItemList.add(new FutureFriend(item));
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Reads futureItemList directly; getItem and getItemId both return the position itself, not
     * the entry.
     */
    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return futureItemList.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_future, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // The divider is hidden under the last row only.
            holder.line.setVisibility(position == futureItemList.size() - 1 ? View.GONE : View.VISIBLE);
            final FutureFriend futureFriend = futureItemList.get(position);
            final TIMFriendFutureItem item = futureItemList.get(position).getItem();
            // Falls back to the identifier when the nickname is empty.
            holder.name.setText(item.getProfile().getNickName().equals("") ? item.getIdentifier() : item.getProfile().getNickName());
            Glide.with(getActivity()).load(item.getProfile().getFaceUrl())
                    .apply(GlideOption.getAvatarOpt())
                    .into(holder.avatar);

            // Rows are recycled, so visibility and click listener are reset first; only the
            // incoming-request case sets a new listener.
            holder.btn.setVisibility(View.VISIBLE);
            holder.btn.setOnClickListener(null);
            switch (futureFriend.getType()) {
                case TIM_FUTURE_FRIEND_DECIDE_TYPE:
                    holder.hint.setText("与你已经成为好友");
                    holder.btn.setBackground(null);
                    holder.btn.setTextColor(getResources().getColor(R.color.gray999999));
                    holder.btn.setText("已添加");
                    break;
                case TIM_FUTURE_FRIEND_PENDENCY_IN_TYPE:
                    holder.hint.setText("请求和你成为好友");
                    holder.btn.setBackgroundResource(R.drawable.shape_border_blue);
                    holder.btn.setTextColor(getResources().getColor(R.color.text_blue));
                    holder.btn.setText("同意");
                    holder.btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 发送回应信息，这里直接同意添加
                            TIMFriendAddResponse response = new TIMFriendAddResponse(item.getIdentifier());
                            // AgreeAndAdd accepts the request and adds the friend in a single
                            // call.
                            response.setType(TIMFriendResponseType.AgreeAndAdd);
                            TIMFriendshipManagerExt.getInstance().addFriendResponse(response, new TIMValueCallBack<TIMFriendResult>() {
                                @Override
                                public void onError(int i, String s) {
                                    // 同意添加失败，错误可在这里处理
                                    if (getActivity() != null) {
                                        MyApplication.getMyApplication().toast("操作失败，请重试", Toast.LENGTH_SHORT);
                                    }

                                }

                                @Override
                                public void onSuccess(TIMFriendResult timFriendResult) {
                                    // 添加请求成功，可以刷新界面
                                    futureFriend.setType(TIMFutureFriendType.TIM_FUTURE_FRIEND_DECIDE_TYPE);
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    });
                    break;
                case TIM_FUTURE_FRIEND_PENDENCY_OUT_TYPE:
                    holder.hint.setText("等待对方同意");
                    holder.btn.setVisibility(View.GONE);
                    break;
            }
            return convertView;
        }
    }

    class Holder {
        ImageView avatar;
        TextView name;
        TextView hint;
        TextView btn;
        View line;

        public Holder(View root) {
            name = root.findViewById(R.id.name);
            hint = root.findViewById(R.id.hint);
            btn = root.findViewById(R.id.btn);
            avatar = root.findViewById(R.id.avatar);
            line = root.findViewById(R.id.line);
        }
    }
}
