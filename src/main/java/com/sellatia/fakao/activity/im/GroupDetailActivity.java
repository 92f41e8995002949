/*
 * Shows the details screen of one IM group: its name and id, a grid of member avatars, a local
 * mute toggle, and extra controls for owners and admins. The member data comes from the static
 * ChatActivity.groupMemberList, filled outside this class. When a local ACTION_IM_GET_MEMBER_DONE
 * broadcast arrives, the activity fetches user profiles through the Tencent IM SDK and redraws.
 * isManger finds the current user in that list and caches the entry in groupMember, which the
 * click handlers and refreshUi then read. Edits returned by child screens are applied in place,
 * and group name or face changes are passed back to the caller with setResult.
 */
package com.sellatia.fakao.activity.im;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.activity.ModifyActivity;
import com.sellatia.fakao.entry.GroupMember;
import com.sellatia.fakao.entry.IMGroup;
import com.sellatia.fakao.fragment.im.IMFragment;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.PinyinUtils;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMGroupMemberRoleType;
import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.TIMValueCallBack;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class GroupDetailActivity extends BaseActivity {
    String TAG = "GroupDetailActivity";
    /**
     * The current user's own entry in ChatActivity.groupMemberList. It stays null until isManger
     * or isOwner runs and finds a member whose id matches the logged-in user.
     */
    GroupMember groupMember;
    String gid, faceUrl, groupName;
    /**
     * Holds the launching intent, which is reused as the result intent so the caller gets back the
     * updated name and faceUrl extras.
     */
    Intent intent;
    View line1, line2, annSpot, homeworkSpot, myNameLayout, line3,
            dakaLayout, forbidSpeakLayout;
    TextView name, num, count, myName;
    ImageView silent;
    GridView gridView;
    Adapter adapter;

    Call<BaseResponse> normalCall;

    /**
     * Opens the screen with request code 1005, so the caller's onActivityResult sees this
     * activity's setResult data under that code.
     */
    public static void startInstanceActivity(Activity activity, String gid, String name, String faceUrl) {
        Intent i = new Intent();
        i.setClass(activity, GroupDetailActivity.class);
        i.putExtra("gid", gid);
        i.putExtra("name", name);
        i.putExtra("faceUrl", faceUrl);
        activity.startActivityForResult(i, 1005);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_detail);
        setStatusBar(getResources().getColor(R.color.blue7f));

        intent = getIntent();
        gid = getIntent().getStringExtra("gid");
        groupName = getIntent().getStringExtra("name");
        faceUrl = getIntent().getStringExtra("faceUrl");
        line1 = findViewById(R.id.line1);
        line2 = findViewById(R.id.line2);
        annSpot = findViewById(R.id.group_ann_read);
        homeworkSpot = findViewById(R.id.homework_read);
        myNameLayout = findViewById(R.id.my_card_layout);
        dakaLayout = findViewById(R.id.daka_layout);
        name = findViewById(R.id.name);
        num = findViewById(R.id.group_num);
        count = findViewById(R.id.group_number);
        myName = findViewById(R.id.my_group_name);
        silent = findViewById(R.id.silent_ic);
        gridView = findViewById(R.id.grid);
        forbidSpeakLayout = findViewById(R.id.forbid_speak_layout);
        line3 = findViewById(R.id.line3);

        // The group name and id are drawn from the intent extras right away, before any member
        // data exists; the member count is only filled in by getGroupMember.
        name.setText(groupName);
        num.setText("书山群号：" + gid);
        adapter = new Adapter();
        gridView.setAdapter(adapter);
        // The mute state is stored locally per gid in shared preferences, so the icon shows this
        // device's choice rather than a server setting.
        silent.setImageResource(SharedPreferencesUtil.isGroupSilent(GroupDetailActivity.this,
                gid) ? R.drawable.silent_on : R.drawable.silent_off);

        // When the current user is an owner or admin, the last grid cell is the add-member button;
        // any other position indexes straight into ChatActivity.groupMemberList.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
//                添加群成员
                if (position == adapter.getCount() - 1 && groupMember != null
                        && groupMember.getMemberInfo().getRole() !=
                        TIMGroupMemberRoleType.Normal) {
                    // Request code 1009 is passed to the add-member screen; no branch of
                    // onActivityResult here handles it.
                    AddMemberActivity.startInstanceActivity(GroupDetailActivity.this,
                            1009, gid);
                } else {
                    //显示群成员名片
                    GroupMember member = ChatActivity.groupMemberList.get(position);
                    NameCardActivity.startInstanceActivity(GroupDetailActivity.this,
                            member.getMemberInfo().getUser(), gid, true);
                }
            }
        });

        // When the shared list is already populated, profiles are loaded now; otherwise the
        // activity waits for the broadcast registered below.
        if (ChatActivity.groupMemberList != null && ChatActivity.groupMemberList.size() > 0) {
            getGroupMember();
        }

        // The receiver is registered with LocalBroadcastManager, so only broadcasts sent inside
        // this app process reach it; it is unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_IM_GET_MEMBER_DONE");
        LocalBroadcastManager.getInstance(GroupDetailActivity.this).registerReceiver(receiver, intentFilter);

    }

    /**
     * Shows the red dots for unread announcements and homework from ChatActivity.statusBean, where
     * a status of 1 means show and any other value means hide; if the bean is null, the dots keep
     * their current state.
     */
    private void refreshSpot() {
        if (ChatActivity.statusBean != null) {
            //群公告
            annSpot.setVisibility(ChatActivity.statusBean.getAnStatus() == 1 ? View.VISIBLE : View.GONE);
            //作业
            homeworkSpot.setVisibility(ChatActivity.statusBean.getWorkStatus() == 1 ? View.VISIBLE : View.GONE);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws on every return to the screen, because child screens such as the member list or
        // a name card may have changed the shared member list or the status flags.
        if (adapter != null) {
            adapter.notifyDataSetChanged();

            refreshSpot();
            refreshUi();

        }

        if (ChatActivity.groupMemberList != null) {
            MyLog.d("imlog", "ChatActivity.groupMemberList=" + ChatActivity.groupMemberList.size());
        } else {
            MyLog.d("imlog", "ChatActivity.groupMemberList=null");
        }
    }

    /**
     * Each time members finish loading elsewhere, the profiles are fetched again and the UI is
     * redrawn.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sellatia.fakao.action.ACTION_IM_GET_MEMBER_DONE".equals(intent.getAction())) {
                getGroupMember();
            }
        }
    };

    @Override
    protected void onDestroy() {
            LocalBroadcastManager.getInstance(GroupDetailActivity.this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Request code 8 comes back from ModifyActivity with the user's new group nickname, and 1004
     * comes back with a new group name and face URL.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 8) {
            if (resultCode == RESULT_OK){
               // The new nickname is written both to the cached groupMember and to the matching
               // entry in the shared list, so the grid and other screens that read the list show
               // it.
               String newName = data.getStringExtra("name");
                myName.setText(newName);
                groupMember.setName(newName);

                if (ChatActivity.groupMemberList != null){
                    for (GroupMember member : ChatActivity.groupMemberList){
                        if (member.getMemberInfo().getUser().equals(MyApplication.getMyApplication().
                                getUserInfo().getIdentifier())){
                            member.setName(newName);
                        }
                    }
                }
                refreshUi();
                adapter.notifyDataSetChanged();
            }
        }

        // Request code 1004 matches no launch in this class, so these results come from the
        // group-management screen opened from the name click.
        if (requestCode == 1004){
            if (resultCode == RESULT_OK){
                faceUrl = data.getStringExtra("faceUrl");
                groupName = data.getStringExtra("name");

                // Updating the stored launch intent and calling setResult lets the screen that
                // opened this one with code 1005 refresh its own view of the group.
                intent.putExtra("faceUrl", faceUrl);
                intent.putExtra("name", groupName);

                name.setText(groupName);
                setResult(RESULT_OK, intent);
            }
        }
    }

    /**
     * Relies on isManger both for the role test and for the side effect of filling groupMember,
     * which the nickname line at the end then reads.
     */
    private void refreshUi() {
        adapter.notifyDataSetChanged();

        // Owners and admins get the nickname row, an edit icon with a click handler on the group
        // name, and the mute-members row. Other users have these hidden again, so a demoted user
        // loses them on the next refresh.
        if (isManger()) {
            line1.setVisibility(View.VISIBLE);
            myNameLayout.setVisibility(View.VISIBLE);
            Drawable rightDrawable = getResources().getDrawable(R.drawable.edit_white);
            // setCompoundDrawables draws nothing unless the drawable has bounds, so they are set
            // to its own minimum size first.
            rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(),
                    rightDrawable.getMinimumHeight());
            name.setCompoundDrawables(null, null, rightDrawable, null);
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //点击修改群名称
                    GroupManageActivity.startInstanceActivity(GroupDetailActivity.this,
                            gid, groupName, faceUrl);
                }
            });

            //禁言
            line3.setVisibility(View.VISIBLE);
            forbidSpeakLayout.setVisibility(View.VISIBLE);

        } else {
            line1.setVisibility(View.GONE);
            myNameLayout.setVisibility(View.GONE);
            line3.setVisibility(View.GONE);
            forbidSpeakLayout.setVisibility(View.GONE);
        }

        // groupMember can still be null here if the current user is not in the list yet, for
        // example before members have loaded.
        if (groupMember != null) {
            myName.setText(groupMember.getName());
        }
    }

    /**
     * Click handler shared by the views in the layout; it dispatches on the view id. The numbers
     * passed to GroupActionListActivity (1 check-in, 2 homework, 3 announcements) select which
     * kind of list it shows.
     */
    public void onGroupDetailClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;

            case R.id.silent_ic:
                // Toggles the local per-group mute flag and swaps the icon to match; nothing is
                // sent to the server.
                if (SharedPreferencesUtil.isGroupSilent(GroupDetailActivity.this, gid)) {
                    SharedPreferencesUtil.saveSilentGroup(GroupDetailActivity.this, gid, false);
                    silent.setImageResource(R.drawable.silent_off);
                } else {
                    SharedPreferencesUtil.saveSilentGroup(GroupDetailActivity.this, gid, true);
                    silent.setImageResource(R.drawable.silent_on);
                }
                break;

            case R.id.group_number:
                GroupMemberListActivity.startInstanceActivity(GroupDetailActivity.this,
                        gid, 0);
                break;

            case R.id.dayly_question:
                DailyQuestionActivity.startInstanceActivity(GroupDetailActivity.this,
                        gid);
                break;

            case R.id.group_ann:
                GroupActionListActivity.startInstanceActivity(GroupDetailActivity.this,
                        gid, 3);
                break;

            case R.id.homework:
                GroupActionListActivity.startInstanceActivity(GroupDetailActivity.this,
                        gid, 2);
                break;

            case R.id.file:
                GroupFileActivity.startInstanceActivity(GroupDetailActivity.this, gid);
                break;

            case R.id.my_card_layout:
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("gid", gid);

                // The current nickname is passed only when the user's entry is known;
                // ModifyActivity gets a JSON string with gid and an optional name, and its result
                // arrives under request code 8.
                if (groupMember != null)
                    jsonObject.put("name", groupMember.getName());
                ModifyActivity.startInstanceActivity(GroupDetailActivity.this,
                        8, jsonObject.toJSONString());
                break;

            case R.id.daka_layout:
                GroupActionListActivity.startInstanceActivity(GroupDetailActivity.this,
                        gid, 1);
                break;

            case R.id.forbid_speak_layout:
                //禁言
                boolean isSilentALL = false;
                // Reads the whole-group mute flag from IMFragment's static group list; if the list
                // is null or holds no group with this gid, false is passed.
                if (IMFragment.groupList != null){
                    for (IMGroup group : IMFragment.groupList){
                        if (gid.equals(group.getId())){
                            isSilentALL = group.getTimGroupBaseInfo().isSilenceAll();
                        }
                    }
                }

                // The third argument is true only when the current user is the owner. The fourth
                // is true when the user's entry is unknown, or when its silence end time, compared
                // in seconds with the current time, is still in the future.
                ForbidSpeakActivity.startInstanceActivity(GroupDetailActivity.this,
                        gid, isSilentALL,
                        groupMember != null && groupMember.getMemberInfo().getRole() == TIMGroupMemberRoleType.Owner,
                        groupMember == null || groupMember.getMemberInfo().getSilenceSeconds()
                                > System.currentTimeMillis() / 1000);
                break;
        }
    }

    /**
     * Builds the avatar grid from the shared member list, showing at most ten cells, with the last
     * cell used as the add button for managers.
     */
    class Adapter extends BaseAdapter {
        int imgWidth;

        /**
         * Cell width splits the screen, minus 60dp of spacing, into five columns: on a
         * 1080-pixel-wide screen where 60dp comes to 180 pixels, each avatar is (1080 - 180) / 5 =
         * 180 pixels square.
         */
        public Adapter() {
            imgWidth = (DeviceUtil.getScreenWidth(GroupDetailActivity.this) -
                    DeviceUtil.dp2px(GroupDetailActivity.this, 60)) / 5;
        }

        @Override
        public int getCount() {
            if (ChatActivity.groupMemberList == null) {
                return 0;
            }

            // For managers, the add button takes one extra cell: 4 members give 5 cells, while 12
            // members give 10 cells, so only 9 avatars appear next to the button. Non-managers see
            // min(size, 10) avatars.
            if (isManger()) {
                return ChatActivity.groupMemberList.size() < 10 ? ChatActivity.groupMemberList.size() + 1 : 10;
            } else {
                return ChatActivity.groupMemberList.size() < 10 ? ChatActivity.groupMemberList.size() : 10;
            }
        }

        /**
         * Items are identified only by position; the data itself is read from
         * ChatActivity.groupMemberList inside getView.
         */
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
            // A new view is inflated for every call instead of reusing convertView, so the size
            // and content set below always start from a fresh layout.
            convertView = LayoutInflater.from(GroupDetailActivity.this).
                    inflate(R.layout.item_group_detail_item, parent, false);

            ImageView img = convertView.findViewById(R.id.img);
            TextView name = convertView.findViewById(R.id.name);

            ViewGroup.LayoutParams lp = img.getLayoutParams();
            lp.height = imgWidth;
            lp.width = imgWidth;
            img.setLayoutParams(lp);

            // The test matches the one in the grid click listener, so the cell drawn as the add
            // icon is the one that opens the add-member screen.
            if (position == getCount() - 1 && isManger()) {
                name.setText(" ");
                img.setImageResource(R.drawable.add_group_member);
            } else {
                // A member's profile is null until getUserInfos has matched it; Glide then gets a
                // null URL and the avatar options decide what is shown.
                TIMUserProfile profile = ChatActivity.groupMemberList.get(position).getUserProfile();
                String faceUrl = null;
                if (profile != null) {
                    faceUrl = profile.getFaceUrl();
                }
                name.setText(ChatActivity.groupMemberList.get(position).getName());
                Glide.with(GroupDetailActivity.this).load(faceUrl).apply(GlideOption.getAvatarOpt()).into(img);
            }

            return convertView;
        }
    }

    /**
     * Finds the logged-in user in the shared list by identifier and caches that entry in
     * groupMember as a side effect, even when the role is Normal. It returns true only for Owner
     * or Admin, and false when the list is null or the user is not in it.
     */
    private boolean isManger() {
        boolean isManager = false;

        if (ChatActivity.groupMemberList != null) {
            for (GroupMember groupMember : ChatActivity.groupMemberList) {
                if (groupMember.getMemberInfo().getUser().
                        equals(MyApplication.getMyApplication().getUserInfo().getIdentifier())) {

                    this.groupMember = groupMember;

                    if (groupMember.getMemberInfo().getRole() == TIMGroupMemberRoleType.Owner
                            || groupMember.getMemberInfo().getRole() == TIMGroupMemberRoleType.Admin) {
                        isManager = true;
                    }

                    break;
                }
            }
        }

        return isManager;
    }

    /**
     * Works like isManger, including caching groupMember, but returns true only for the Owner
     * role.
     */
    private boolean isOwner() {
        boolean isOwner = false;

        if (ChatActivity.groupMemberList != null) {
            for (GroupMember groupMember : ChatActivity.groupMemberList) {
                if (groupMember.getMemberInfo().getUser().
                        equals(MyApplication.getMyApplication().getUserInfo().getIdentifier())) {

                    this.groupMember = groupMember;

                    if (groupMember.getMemberInfo().getRole() == TIMGroupMemberRoleType.Owner) {
                        isOwner = true;
                    }

                    break;
                }
            }
        }

        return isOwner;
    }

    /**
     * Starts the asynchronous profile fetch, then updates the member count and redraws at once
     * with the data already present; the fetch callback redraws again when profiles arrive.
     */
    private void getGroupMember() {
        //从网络获取头像和昵称
        getUserInfos();
        // Requires a non-null shared list; the two callers reach this only after the list is
        // populated or after the members-done broadcast.
        count.setText(String.valueOf(ChatActivity.groupMemberList.size()));

        refreshUi();
    }

    private void getUserInfos() {
        List<String> ids = new ArrayList<>();
        // Collects every member's user id so that all profiles are requested in one SDK call.
        for (int i = 0; i < ChatActivity.groupMemberList.size(); i++) {
            ids.add(ChatActivity.groupMemberList.get(i).getMemberInfo().getUser());
        }

        // The result is delivered through a TIMValueCallBack. On error, only a log line is written
        // and members keep their previous names and profiles.
        TIMFriendshipManager.getInstance().getUsersProfile(ids, new TIMValueCallBack<List<TIMUserProfile>>() {
            @Override
            public void onError(int i, String s) {
                MyLog.d(TAG, "getUsersProfile failed: " + i + " desc");
            }

            @Override
            public void onSuccess(List<TIMUserProfile> timUserProfiles) {
                // Matches each returned profile to members by identifier; each matched member gets
                // the profile, a display name, and an uppercase pinyin form of that name, which
                // can be used for sorting or search.
                for (TIMUserProfile timUserProfile : timUserProfiles) {
                    for (GroupMember member : ChatActivity.groupMemberList) {
                        if (member.getMemberInfo().getUser().equals(timUserProfile.getIdentifier())) {
                            member.setUserProfile(timUserProfile);
                            // The group name card has priority; the nickname from the profile is
                            // used only when the card is null or empty.
                            String name = member.getMemberInfo().getNameCard();
                            if (TextUtils.isEmpty(name)) {
                                name = timUserProfile.getNickName();
                            }
                            member.setName(name);
                            member.setFullPinyin(PinyinUtils.getPingYin(name).toUpperCase());
                            MyLog.d("imlog", "name=" + name + " " + timUserProfile.getFaceUrl());
                        }
                    }
                }

                // Redraws after the names and avatars are attached, so the grid and the user's own
                // nickname show the fetched values.
                refreshUi();
            }
        });
    }
}
