/*
 * Lists the current user's friend groups in a swipe-menu RecyclerView, with a header row that
 * opens CreateFriendGroupActivity. getGroup runs on every onResume and replaces groupList with the
 * server's groups. It also recomputes the inGroup flag on IMFragment's shared friend list by
 * clearing every flag and then setting it for each member found in IMFragment.userMap. Swiping a
 * row reveals a delete item, and deleteGroup removes that group by name, then reloads through
 * getGroup on success.
 */
package com.sellatia.fakao.fragment.im;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.im.CreateFriendGroupActivity;
import com.sellatia.fakao.activity.im.FriendGroupActivity;
import com.sellatia.fakao.entry.IMUser;
import com.sellatia.fakao.fragment.BaseFragment;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.widget.SimpleItemVerticalDecoration;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.sns.TIMFriendGroup;
import com.tencent.imsdk.ext.sns.TIMFriendshipManagerExt;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class GroupContactFragment extends BaseFragment {

    /**
     * Starts empty in onCreateView and is replaced wholesale by each successful fetch.
     */
    List<TIMFriendGroup> groupList;
    SwipeMenuRecyclerView listView;

    Adapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_group_contact, container, false);
        listView = (SwipeMenuRecyclerView) root.findViewById(R.id.recycler_view);
        groupList = new ArrayList<>();
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(manager);
        adapter = new Adapter();
        // The header reuses the row layout but never goes through onBindViewHolder, so its top and
        // bottom views keep their inflated visibility and it has no count text.
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.item_friend_group, null);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CreateFriendGroupActivity.startInstanceActivity(getActivity());
            }
        });
        listView.addHeaderView(header);
        listView.addItemDecoration(new SimpleItemVerticalDecoration(getActivity(), 1, 15, 0));

        // Every row gets one right-side delete item that fills the row height.
        SwipeMenuCreator mSwipeMenuCreator = new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu,
                                     int viewType) {

                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
                deleteItem.setImage(R.drawable.cache_delete);
                deleteItem.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                // A fifth of the screen width; for example, 216 px on a 1080 px wide screen.
                deleteItem.setWidth(DeviceUtil.getScreenWidth(getActivity()) / 5);
                rightMenu.addMenuItem(deleteItem);
            }
        };
        // 设置创建器。
        listView.setSwipeMenuCreator(mSwipeMenuCreator);

        listView.setSwipeMenuItemClickListener(new SwipeMenuItemClickListener() {
            @Override
            public void onItemClick(SwipeMenuBridge menuBridge) {
                // The list only changes after the server confirms the delete and getGroup reloads
                // it.
                deleteGroup(groupList.get(menuBridge.getAdapterPosition()));

                // The menu closes at once, whether or not the delete later succeeds.
                menuBridge.closeMenu();
            }

        });

        listView.setAdapter(adapter);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up groups created or edited in the activities opened
        // from this screen.
        getGroup();
    }

    private void getGroup() {
        TIMFriendshipManagerExt.getInstance().getFriendGroups(null, new TIMValueCallBack<List<TIMFriendGroup>>() {
            @Override
            public void onError(int i, String s) {
                MyApplication.getMyApplication().toast("获取分组失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(List<TIMFriendGroup> timFriendGroups) {
                // The adapter refreshes first; the flag pass below only touches the users held by
                // IMFragment.
                groupList = timFriendGroups;
                adapter.notifyDataSetChanged();
                // Flags are reset before being set, so a friend removed from every group ends up
                // false; member ids missing from userMap are skipped.
                for (IMUser user : IMFragment.friendList) {
                    user.setInGroup(false);
                }
                for (TIMFriendGroup group : timFriendGroups) {
                    for (String uid : group.getUsers()) {
                        IMUser imUser = IMFragment.userMap.get(uid);
                        if (imUser != null)
                            imUser.setInGroup(true);
                    }
                }
            }
        });
    }

    private void deleteGroup(TIMFriendGroup group) {
        List<String> names = new ArrayList<>();
        // Deletion is keyed by group name, so the request carries a one-element name list.
        names.add(group.getGroupName());
        TIMFriendshipManagerExt.getInstance().deleteFriendGroup(names, new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                MyApplication.getMyApplication().toast("删除失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess() {
                getGroup();
            }
        });
    }



    class Adapter extends RecyclerView.Adapter<Holder> {

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_friend_group, parent, false));
        }

        @Override
        public int getItemViewType(int position) {
            // Each position gets its own view type, so a holder is only reused for the same
            // position.
            return position;
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, final int position) {
            holder.top.setVisibility(View.GONE);
            holder.bottom.setVisibility(View.GONE);
            // Renders the name followed by the member count, e.g. a group of 3 shows as
            // "name(3人)".
            holder.name.setText(String.format("%s(%s人)", groupList.get(position).getGroupName(), groupList.get(position).getCount()));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the group's detail screen by name, using the position captured when
                    // the row was bound.
                    FriendGroupActivity.startInstanceActivity(getActivity(), groupList.get(position).getGroupName());

                }
            });
        }

        @Override
        public int getItemCount() {
            return groupList.size();
        }


    }

    class Holder extends RecyclerView.ViewHolder {

        TextView name;
        View top, bottom;
        public Holder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            top = itemView.findViewById(R.id.top);
            bottom = itemView.findViewById(R.id.bottom);

        }
    }
}
