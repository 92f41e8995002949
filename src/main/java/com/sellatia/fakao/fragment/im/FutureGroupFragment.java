/*
 * Shows a paged list of group pendency items, meaning requests to join a group and invitations
 * into one, fetched from the Tencent IM group manager and each wrapped in a FutureGroup.
 * getGroupManageMessage requests one page of up to PAGE_SIZE items starting at timeStamp, appends
 * them to futureItemList and moves timeStamp forward for the next call. The scroll listener calls
 * it again when the list comes to rest on its last row. After each page, getUserAndGroupData looks
 * up profiles and group names not yet cached, fills faceUrlMap, nameMap and gNameMap, and
 * refreshes the adapter. The adapter reads those maps at bind time, so rows show raw ids until the
 * names arrive.
 */
package com.sellatia.fakao.fragment.im;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.FutureGroup;
import com.sellatia.fakao.entry.UserInfo;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.widget.EmptyView;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.group.TIMGroupDetailInfo;
import com.tencent.imsdk.ext.group.TIMGroupManagerExt;
import com.tencent.imsdk.ext.group.TIMGroupPendencyGetParam;
import com.tencent.imsdk.ext.group.TIMGroupPendencyHandledStatus;
import com.tencent.imsdk.ext.group.TIMGroupPendencyItem;
import com.tencent.imsdk.ext.group.TIMGroupPendencyListGetSucc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FutureGroupFragment extends Fragment {

    /**
     * Holds every loaded page in arrival order and backs the adapter; it is only ever appended to,
     * never cleared.
     */
    List<FutureGroup> futureItemList = new ArrayList<>();

    /**
     * True while a page request is in flight and cleared in both callbacks, so the scroll listener
     * cannot start a second request for the same timestamp.
     */
    boolean isLoading;
    /**
     * Set once a page comes back null or empty; from then on the scroll listener stops asking for
     * more.
     */
    boolean isOver;

    ListView listView;
    EmptyView emptyView;
    Adapter adapter;

    /**
     * Serves as the page size sent to the server and as the scroll listener's minimum list size
     * for paging.
     */
    private final int PAGE_SIZE = 20;
    
    /**
     * Start timestamp of the next page: 0 for the first request, then replaced by the next-start
     * timestamp of each successful response.
     */
    private long timeStamp = 0;

    /**
     * Caches keyed by user identifier (faceUrlMap, nameMap) and by group id (gNameMap), written by
     * getUserAndGroupData and read by the adapter.
     */
    Map<String, String> faceUrlMap = new HashMap<>();
    Map<String, String> nameMap = new HashMap<>();
    Map<String, String> gNameMap = new HashMap<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_future_group, container, false);
        listView = (ListView) v.findViewById(R.id.list_view);
        emptyView = (EmptyView) v.findViewById(R.id.empty_view); 
        emptyView.setEmpty();
        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Pages only when scrolling stops with the last row visible, no request is
                // pending, the end has not been reached and at least one full page is held. A list
                // under 20 items can only come from a short first page, so there is nothing more
                // to fetch.
                if (scrollState == SCROLL_STATE_IDLE
                        && view.getLastVisiblePosition() == view.getCount() - 1
                        && !isLoading
                        && !isOver
                        && futureItemList.size() >= PAGE_SIZE) {
                    getGroupManageMessage();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // First page load, with timeStamp still 0.
        getGroupManageMessage();
        return v;
    }

    public void getGroupManageMessage() {
        isLoading = true;
        TIMGroupPendencyGetParam param = new TIMGroupPendencyGetParam();
        param.setNumPerPage(PAGE_SIZE);
    
        param.setTimestamp(timeStamp);
 
        TIMGroupManagerExt.getInstance().getGroupPendencyList(param, new TIMValueCallBack<TIMGroupPendencyListGetSucc>() {
            @Override
            public void onError(int i, String s) {
                listView.setEmptyView(emptyView);
                isLoading = false;
            }

            @Override
            public void onSuccess(TIMGroupPendencyListGetSucc timGroupPendencyListGetSucc) {
                // The empty view is attached only once a response arrives, so it stays hidden
                // during the first load; later calls just attach the same view again.
                listView.setEmptyView(emptyView); 
                MyLog.d("zch", "群消息size=" + (timGroupPendencyListGetSucc.getPendencies() == null ? 0 : timGroupPendencyListGetSucc.getPendencies().size()));
                isLoading = false;
                // Advancing the cursor before the items are processed means the next scroll
                // request starts after this page.
                timeStamp = timGroupPendencyListGetSucc.getPendencyMeta().getNextStartTimestamp();
                // Only an empty page ends paging. For example, a page of 7 items leaves isOver
                // false, so one more request is made, and its empty result then sets isOver.
                if (timGroupPendencyListGetSucc.getPendencies() == null || timGroupPendencyListGetSucc.getPendencies().size() == 0) {
                    isOver = true;
                }
                List<String> uids = new ArrayList<>();
                List<String> gids = new ArrayList<>();
                if (timGroupPendencyListGetSucc.getPendencies() != null) {
                    for (TIMGroupPendencyItem item : timGroupPendencyListGetSucc.getPendencies()) {
                        futureItemList.add(new FutureGroup(item));
                        // A user id is queued only if it has no cached name, is not empty and is
                        // not the logged-in user; the adapter draws that user as 我 with their own
                        // avatar instead.
                        if (TextUtils.isEmpty(nameMap.get(item.getFromUser())) && !TextUtils.isEmpty(item.getFromUser()) && !MyApplication.getMyApplication().getUserInfo().getIdentifier().equals(item.getFromUser()))
                            uids.add(item.getFromUser());

                        if (TextUtils.isEmpty(nameMap.get(item.getToUser())) && !TextUtils.isEmpty(item.getToUser()) && !MyApplication.getMyApplication().getUserInfo().getIdentifier().equals(item.getToUser()))
                            uids.add(item.getToUser());

                        // Group ids are queued whenever their name is not cached yet.
                        if (TextUtils.isEmpty(gNameMap.get(item.getGroupId())))
                            gids.add(item.getGroupId());

                    }
                }
                // The lookups run even when both lists are empty.
                getUserAndGroupData(uids, gids);
                // Refreshes right away so the new rows appear with raw ids before any lookup
                // returns.
                adapter.notifyDataSetChanged();

            }
        });
    }

    /**
     * Starts two independent lookups, one for user profiles and one for group public info. Each
     * callback fills its own maps and redraws, so they can finish in either order. Errors are
     * ignored, which leaves those rows showing ids.
     */
    public void getUserAndGroupData(final List<String> uids, final List<String> gids) {
        TIMFriendshipManager.getInstance().getUsersProfile(uids, new TIMValueCallBack<List<TIMUserProfile>>() {

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onSuccess(List<TIMUserProfile> timUserProfiles) {
                for (TIMUserProfile profile : timUserProfiles) {
                    // An empty nickname is stored as is; the adapter's isEmpty check then falls
                    // back to the identifier.
                    nameMap.put(profile.getIdentifier(), profile.getNickName());
                    faceUrlMap.put(profile.getIdentifier(), profile.getFaceUrl());
                }
                adapter.notifyDataSetChanged();
            }
        });

        TIMGroupManagerExt.getInstance().getGroupPublicInfo(gids, new TIMValueCallBack<List<TIMGroupDetailInfo>>() {
            @Override
            public void onError(int i, String s) {
                
            }

            @Override
            public void onSuccess(List<TIMGroupDetailInfo> timGroupDetailInfos) {
                for (TIMGroupDetailInfo info : timGroupDetailInfos) {
                    gNameMap.put(info.getGroupId(), info.getGroupName());
                }
                adapter.notifyDataSetChanged();
            }
        });
    }


    class Holder {

        ImageView avatar;
        TextView name;
        TextView hint;
        TextView btn;
        View line;

        public Holder(View root) {
            name = (TextView) root.findViewById(R.id.name);
            hint = (TextView) root.findViewById(R.id.hint);
            btn = (TextView) root.findViewById(R.id.btn);
            avatar = (ImageView) root.findViewById(R.id.avatar);
            line = root.findViewById(R.id.line);
        }

    }


    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return futureItemList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the FutureGroup; getView reads futureItemList directly.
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
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_future, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // Hides the divider under the last row only.
            holder.line.setVisibility(position == futureItemList.size() - 1 ? View.GONE : View.VISIBLE);
            final FutureGroup futureGroup = futureItemList.get(position);
            final TIMGroupPendencyItem item = futureItemList.get(position).getItem();
            // Recycled rows keep the previous row's button state and click listener, so both are
            // reset here and only NOT_HANDLED sets a new listener.
            holder.btn.setVisibility(View.VISIBLE);
            holder.btn.setOnClickListener(null);

            UserInfo userInfo = MyApplication.getMyApplication().getUserInfo();

            // For APPLY_BY_SELF the row shows the applicant (from user). For INVITED_BY_OTHER it
            // shows the invitee (to user) and names the inviter in the hint.
            switch (item.getPendencyType()) {
                case APPLY_BY_SELF:
                    if (userInfo.getIdentifier().equals(item.getFromUser())) {
                        holder.name.setText("我");
                        Glide.with(getActivity())
                                .load(userInfo.getAvatar())
                                .apply(GlideOption.getAvatarOpt())
                                .into(holder.avatar);
                    } else {
                        holder.name.setText(TextUtils.isEmpty(nameMap.get(item.getFromUser())) ? item.getFromUser() : nameMap.get(item.getFromUser()));
                        Glide.with(getActivity())
                                .load(faceUrlMap.get(item.getFromUser()))
                                .apply(GlideOption.getAvatarOpt())
                                .into(holder.avatar);
                    }
                    // Hint reads "applied to join" plus the group name, or the group id when the
                    // name is not cached.
                    holder.hint.setText(String.format("申请加入%s", TextUtils.isEmpty(gNameMap.get(item.getGroupId())) ? item.getGroupId() : gNameMap.get(item.getGroupId())));
                    break;
                case INVITED_BY_OTHER:
                    if (userInfo.getIdentifier().equals(item.getToUser())) {
                        holder.name.setText("我");
                        Glide.with(getActivity())
                                .load(userInfo.getAvatar())
                                .apply(GlideOption.getAvatarOpt())
                                .into(holder.avatar);
                    } else {
                        holder.name.setText(TextUtils.isEmpty(nameMap.get(item.getToUser())) ? item.getToUser() : nameMap.get(item.getToUser()));
                        Glide.with(getActivity())
                                .load(faceUrlMap.get(item.getToUser()))
                                .apply(GlideOption.getAvatarOpt())
                                .into(holder.avatar);
                    }
                    // Inviter name follows the same rules: 我 for the logged-in user, otherwise the
                    // cached nickname or the raw id.
                    String from;
                    if (userInfo.getIdentifier().equals(item.getFromUser())) {
                        from = "我";
                    } else {
                        from = TextUtils.isEmpty(nameMap.get(item.getFromUser())) ? item.getFromUser() : nameMap.get(item.getFromUser());
                    }
                    // Hint reads "invited by" the inviter "into" the group, with the same
                    // name-or-id fallback for the group.
                    holder.hint.setText(String.format("受%s邀请进%s", from, TextUtils.isEmpty(gNameMap.get(item.getGroupId())) ? item.getGroupId() : gNameMap.get(item.getGroupId())));
                    break;
            }

            switch (futureGroup.getStatus()) {
                case NOT_HANDLED:
                    holder.btn.setBackgroundResource(R.drawable.shape_border_blue);
                    holder.btn.setTextColor(getResources().getColor(R.color.text_blue));
                    holder.btn.setText("同意");
                    holder.btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Accepts with a null message. On success only the local wrapper's
                            // status becomes HANDLED_BY_SELF and the list redraws, which turns the
                            // button into the joined label without reloading. On error the row
                            // stays unchanged.
                            item.accept(null, new TIMCallBack() {
                                @Override
                                public void onError(int i, String s) {

                                }

                                @Override
                                public void onSuccess() {
                                    futureGroup.setStatus(TIMGroupPendencyHandledStatus.HANDLED_BY_SELF);
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    });
                    break;
                // Both handled states render the same way: a plain gray 已加入 ("joined") label with
                // no background and no click action.
                case HANDLED_BY_SELF:
                case HANDLED_BY_OTHER:
                    holder.btn.setText("已加入");
                    holder.btn.setBackground(null);
                    holder.btn.setTextColor(getResources().getColor(R.color.gray999999));
                    break;
            }

            return convertView;
        }
    }
}
