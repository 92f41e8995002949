/*
 * Shows the members of one named friend group from the Tencent IM SDK. Each row can be swiped to
 * remove the member, tapped to open a chat, or its avatar tapped to open a name card. Managers can
 * switch to a multi-select mode to send a private message to chosen members. onResume fetches the
 * group and keeps only members found in IMFragment.friendList. The adapter's notifyDataSetChanged
 * re-applies the title button and swipe menu state before redrawing. showSiliao and checkMap are
 * shared by the adapter, the click handler and back handling, and checkMap is cleared each time
 * the mode is toggled or the message dialog is dismissed.
 */
package com.sellatia.fakao.activity.im;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.bumptech.glide.Glide;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.dialog.SendSiliaoDialog;
import com.sellatia.fakao.entry.IMUser;
import com.sellatia.fakao.fragment.im.IMFragment;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.widget.TitleView;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.sns.TIMFriendGroup;
import com.tencent.imsdk.ext.sns.TIMFriendResult;
import com.tencent.imsdk.ext.sns.TIMFriendshipManagerExt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FriendGroupActivity extends BaseActivity implements View.OnClickListener {
    TitleView titleView;
    TextView addMember;
    String gName;
    SwipeMenuListView listView;
    SwipeMenuCreator creator;
    List<TIMUserProfile> userProfileList = new ArrayList<>();
    TIMFriendGroup friendGroup;
    View siliaoLayout, startSiliao;
    TextView chooseAll;
    /**
     * True while in selection mode: rows show check icons, the swipe menu is removed, and tapping
     * a row or avatar does nothing.
     */
    boolean showSiliao;
    Adapter adapter;
    /**
     * Selected members, keyed by identifier with the identifier as value; a member counts as
     * checked when its lookup returns a non-empty string.
     */
    Map<String, String> checkMap = new HashMap<>();

    /**
     * The extra stored here is read in onCreate as gName, which serves both as the title and as
     * the group name for SDK calls.
     */
    public static void startInstanceActivity(Context context, String name) {
        Intent intent = new Intent(context, FriendGroupActivity.class);
        intent.putExtra("name", name);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_group);
        gName = getIntent().getStringExtra("name");
        titleView = (TitleView) findViewById(R.id.title_view);
        addMember = (TextView) findViewById(R.id.add_member);
        listView = (SwipeMenuListView) findViewById(R.id.list_view);
        siliaoLayout = findViewById(R.id.siliao_layout);
        startSiliao = findViewById(R.id.start_siliao);
        chooseAll = (TextView) findViewById(R.id.choose_all);
        startSiliao.setOnClickListener(this);
        chooseAll.setOnClickListener(this);
        titleView.setBackListener(this);
        titleView.setTitle(gName);
        addMember.setOnClickListener(this);
        adapter = new Adapter();
        listView.setAdapter(adapter);

        // Builds a single delete item at menu index 0; notifyDataSetChanged swaps this creator out
        // while selection mode is on.
        creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(FriendGroupActivity.this);
                deleteItem.setIcon(R.drawable.cache_delete);
                deleteItem.setWidth(FriendGroupActivity.this.getResources().getDimensionPixelOffset(R.dimen.left_sliding_item));
                menu.addMenuItem(deleteItem);
            }
        };
        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Position maps straight into userProfileList because the adapter shows that list
                // in order with no headers.
                switch (index) {
                    case 0:
                        TIMUserProfile userProfile = userProfileList.get(position);
                        delete(userProfile);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In selection mode, members are toggled only through their check icon, so row
                // taps are ignored.
                if(!showSiliao){
                    TIMUserProfile userProfile = userProfileList.get(position);
                    ChatActivity.startInstanceActivity(FriendGroupActivity.this, TIMConversationType.C2C, userProfile.getIdentifier(), userProfile.getNickName(), userProfile.getFaceUrl());
                }
            }
        });
        listView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
    }

    /**
     * The button is shown only to a manager when the group has at least one listed member;
     * otherwise the selection bar is hidden as well.
     */
    private void refreshSiliaoBtn() {
        if (MyApplication.getMyApplication().getUserInfo().isManager() && userProfileList.size() > 0) {
            titleView.rightText1.setText("私聊");
            titleView.rightText1.setTextColor(getResources().getColor(R.color.text_blue));
            titleView.rightText1.setVisibility(View.VISIBLE);
            titleView.rightText1.setOnClickListener(this);
        } else {
            titleView.rightText1.setVisibility(View.GONE);
            siliaoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches on every resume, so members added in AddMemberActivity appear after returning.
        getGroup();
    }

    private void getGroup() {
        List<String> names = new ArrayList<>();
        names.add(gName);
        // Requests a single group by name; only the first returned group is used.
        TIMFriendshipManagerExt.getInstance().getFriendGroups(names, new TIMValueCallBack<List<TIMFriendGroup>>() {
            @Override
            public void onError(int i, String s) {
                MyApplication.getMyApplication().toast(s + i, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(List<TIMFriendGroup> timFriendGroups) {
                // The list is cleared before the size check, so an empty result leaves the screen
                // empty. Members keep friendList order, and group users missing from friendList
                // are dropped. For example, group users {a, c} with friendList [a, b, c] give [a,
                // c].
                userProfileList.clear();
                if (timFriendGroups.size() > 0) {
                    friendGroup = timFriendGroups.get(0);
                    ArrayList<String> ids = new ArrayList<>(friendGroup.getUsers());
                    for (IMUser imUser : IMFragment.friendList) {
                        if (ids.contains(imUser.getAccount())) {
                            userProfileList.add(imUser.getUserProfile());
                        }
                    }
                }
                // Notifies even when the list is empty, so refreshSiliaoBtn can hide the title
                // button.
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void delete(final TIMUserProfile userProfile) {
        List<String> ids = new ArrayList<>();
        ids.add(userProfile.getIdentifier());
        // Sends one identifier, so the first result refers to the member being removed.
        TIMFriendshipManagerExt.getInstance().delFriendsFromFriendGroup(gName, ids, new TIMValueCallBack<List<TIMFriendResult>>() {
            @Override
            public void onError(int i, String s) {
                MyApplication.getMyApplication().toast("删除失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(List<TIMFriendResult> timFriendResults) {
                if (timFriendResults.size() > 0) {
                    // The loop breaks right after the removal, so the list is not iterated again
                    // after being modified.
                    for (TIMUserProfile user : userProfileList) {
                        if (user.getIdentifier().equals(timFriendResults.get(0).getIdentifer())) {
                            userProfileList.remove(user);
                            adapter.notifyDataSetChanged();
                            // Clears the cached user's in-group flag so views built from
                            // IMFragment.userMap reflect the removal.
                            IMUser imUser = IMFragment.userMap.get(user.getIdentifier());
                            if (imUser != null) {
                                imUser.setInGroup(false);
                            }
                            break;
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode instead of closing the screen. checkMap is not cleared
        // here; it is cleared on the next toggle.
        if (siliaoLayout.getVisibility() == View.VISIBLE) {
            showSiliao = false;
            siliaoLayout.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

    class Adapter extends BaseAdapter {
        @Override
        public void notifyDataSetChanged() {
            refreshSiliaoBtn();
            listView.setMenuCreator(showSiliao ? null : creator);
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return userProfileList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position index, not the profile; callers read userProfileList directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Reuses recycled rows through the Holder stored as the view tag, so findViewById runs
            // only once per inflated row.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            final TIMUserProfile userProfile = userProfileList.get(position);
            holder.name.setText(userProfile.getNickName());

            Glide.with(parent.getContext()).load(userProfile.getFaceUrl()).apply(GlideOption.getAvatarOpt()).into(holder.avatar);
            holder.check.setVisibility(showSiliao ? View.VISIBLE : View.GONE);
            if (!TextUtils.isEmpty(checkMap.get(userProfile.getIdentifier()))) {
                holder.check.setImageResource(R.drawable.check_ic_p);
            } else {
                holder.check.setImageResource(R.drawable.check_ic_n);
            }

            // Listeners are rebound on each getView call so they capture the profile for the
            // current position, not the one the recycled view last showed.
            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.isEmpty(checkMap.get(userProfile.getIdentifier()))) {
                        checkMap.put(userProfile.getIdentifier(), userProfile.getIdentifier());
                    } else {
                        checkMap.remove(userProfile.getIdentifier());
                    }
                    adapter.notifyDataSetChanged();
                    // Runs after the redraw to update the choose-all icon from the new selection.
                    refreshAll();
                }
            });
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!showSiliao){
                        NameCardActivity.startInstanceActivity(FriendGroupActivity.this, userProfile.getIdentifier(),null,true);
                    }
                }
            });
            return convertView;
        }
    }

    class Holder {
        TextView name;
        ImageView avatar, check;

        public Holder(View v) {
            name = (TextView) v.findViewById(R.id.name);
            avatar = (ImageView) v.findViewById(R.id.img);
            check = (ImageView) v.findViewById(R.id.check);
        }
    }

    /**
     * Choose-all shows as checked only when the list is non-empty and every listed member is
     * selected. With three members and two selected, it stays unchecked; with an empty list, it is
     * unchecked.
     */
    public void refreshAll() {
        boolean isCheckALL = userProfileList.size() != 0;
        for (TIMUserProfile userProfile : userProfileList) {
            if (TextUtils.isEmpty(checkMap.get(userProfile.getIdentifier()))) {
                isCheckALL = false;
                break;
            }
        }

        Drawable drawable;
        if (isCheckALL) {
            drawable = getResources().getDrawable(R.drawable.check_ic_p);
        } else {
            drawable = getResources().getDrawable(R.drawable.check_ic_n);
        }
        // setCompoundDrawables draws using the drawable's bounds, so the bounds must be set to the
        // intrinsic minimum size first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        chooseAll.setCompoundDrawables(drawable, null, null, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choose_all:
                // Decides by counts alone: if the number selected equals the number listed (and is
                // nonzero), it clears everything; otherwise it selects every listed member. For
                // example, with 2 of 3 selected, a tap selects all 3.
                if (checkMap.size() == userProfileList.size() && checkMap.size() > 0) {
                    checkMap.clear();
                } else {
                    for (TIMUserProfile userProfile : userProfileList) {
                        checkMap.put(userProfile.getIdentifier(), userProfile.getIdentifier());
                    }
                }
                adapter.notifyDataSetChanged();
                refreshAll();
                break;
            case R.id.start_siliao:
                if (checkMap != null && checkMap.size() != 0) {
                    // The selected identifiers become the dialog's recipient list.
                    List<String> ids = new ArrayList<>(checkMap.keySet());
                    SendSiliaoDialog dialog = new SendSiliaoDialog(this, ids);
                    dialog.show();
                    // Whether or not a message was sent, closing the dialog ends selection mode
                    // and discards the selection.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            showSiliao = false;
                            checkMap.clear();
                            siliaoLayout.setVisibility(View.GONE);
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    MyApplication.getMyApplication().toast("请选择私聊对象", Toast.LENGTH_SHORT);
                }
                break;
            case R.id.add_member:
                // Passes the group name so the add screen targets this group.
                AddMemberActivity.startInstanceActivity(this, 1010, gName);
                break;
            case R.id.back_:
                onBackPressed();
                break;
            case R.id.right_text1_:
                // Toggles selection mode and always starts with an empty selection, so the
                // choose-all icon is refreshed too.
                if (showSiliao) {
                    siliaoLayout.setVisibility(View.GONE);
                } else {
                    siliaoLayout.setVisibility(View.VISIBLE);
                }
                checkMap.clear();
                showSiliao = !showSiliao;
                adapter.notifyDataSetChanged();
                refreshAll();
                break;
        }
    }
}
