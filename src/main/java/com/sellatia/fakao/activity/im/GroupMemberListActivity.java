/*
 * Lists the members cached in ChatActivity.groupMemberList and lets the user open one or pick one
 * for a mention. refresh rebuilds members from that static list, sets canAtAll, sorts and redraws.
 * It runs at start and again on each ACTION_IM_GET_MEMBER_DONE broadcast; the receiver is
 * registered in onCreate and removed in onDestroy. While canAtAll is true, the adapter puts an
 * extra row at position 0 and shifts every member index by one, and the click handler follows the
 * same shift.
 */
package com.sellatia.fakao.activity.im;

import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.entry.GroupMember;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.widget.TitleView;
import com.tencent.imsdk.TIMGroupMemberRoleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The members of the open group chat (ChatActivity.groupMemberList), sorted by the pinyin of their
 * names, the owner and admins marked. Type 0 opens a member's card; type 1016 (an "@" typed in the
 * chat) picks another member, or everyone (id "all", managers only), answered as "name" and "id".
 */
public class GroupMemberListActivity extends BaseActivity {
    TitleView titleView;
    ListView listView;
    Adapter adapter;
    String gid;
    int type;
    /**
     * True only in picker mode, and only when the user's own entry was found with a role other
     * than Normal.
     */
    boolean canAtAll;
    List<GroupMember> members = new ArrayList<>();

    public static void startInstanceActivity(Activity activity, String gid, int type) {
        Intent intent = new Intent(activity, GroupMemberListActivity.class);
        intent.putExtra("gid", gid);
        intent.putExtra("type", type);
        // The type doubles as the request code, so the caller can tell a mention pick (1016) from
        // the plain list.
        activity.startActivityForResult(intent, type);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_undo_list);
        gid = getIntent().getStringExtra("gid");
        type = getIntent().getIntExtra("type", 0);
        titleView = findViewById(R.id.title_view);
        listView = findViewById(R.id.list_view);
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the everyone row only while canAtAll holds; otherwise it is the
                // first member.
                if (canAtAll && position == 0) {
                    answer("所有人", "all");
                    return;
                }
                GroupMember member = adapter.getItem(position);
                if (type == 1016) {
                    // Picker mode answers with the display name and the IM user id. The name may
                    // be empty here, unlike in the row, which falls back to the id.
                    answer(member.getName(), member.getMemberInfo().getUser());
                } else {
                    NameCardActivity.startInstanceActivity(GroupMemberListActivity.this, member.getMemberInfo().getUser(), gid, true);
                }
            }
        });
        refresh();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("com.sellatia.fakao.action.ACTION_IM_GET_MEMBER_DONE"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Both kinds of pick return the same way, with "all" as the id for everyone.
     */
    private void answer(String name, String id) {
        Intent intent = new Intent();
        intent.putExtra("name", name);
        intent.putExtra("id", id);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The picker leaves the user out, since nobody @s himself.
     */
    private void refresh() {
        members.clear();
        // canAtAll is reset first because it is set again only when the user's entry is met in
        // this pass. An empty or missing cached list leaves the screen with no rows.
        canAtAll = false;
        String self = MyApplication.getMyApplication().getUserInfo().getIdentifier();
        if (ChatActivity.groupMemberList != null) {
            for (GroupMember member : ChatActivity.groupMemberList) {
                // Only the picker drops the user. The plain list keeps them and counts them in the
                // title.
                if (type == 1016 && member.getMemberInfo().getUser().equals(self)) {
                    canAtAll = member.getMemberInfo().getRole() != TIMGroupMemberRoleType.Normal;
                } else {
                    members.add(member);
                }
            }
        }
        Collections.sort(members, new Comparator<GroupMember>() {
            @Override
            public int compare(GroupMember o1, GroupMember o2) {
                // String.valueOf turns a null pinyin into the text "null", so such members sort as
                // if named that instead of throwing.
                return String.valueOf(o1.getFullPinyin()).compareTo(String.valueOf(o2.getFullPinyin()));
            }
        });
        titleView.setTitle(type == 1016 ? "选择提醒的人" : "群成员(" + members.size() + ")");
        adapter.notifyDataSetChanged();
    }

    class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Example: three members with canAtAll give four rows.
            return members.size() + (canAtAll ? 1 : 0);
        }

        @Override
        public GroupMember getItem(int position) {
            // Example: with canAtAll, position 2 maps to members.get(1). Position 0 never reaches
            // here, because the click handler and getView both return before calling it.
            return members.get(canAtAll ? position - 1 : position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(GroupMemberListActivity.this).inflate(R.layout.item_contact, parent, false);
            }
            TextView name = convertView.findViewById(R.id.name);
            ImageView img = convertView.findViewById(R.id.img);
            // This is set before the early return so the everyone row also gets its divider right,
            // including when it is the only row.
            convertView.findViewById(R.id.blank).setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
            if (canAtAll && position == 0) {
                name.setText("所有人");
                img.setImageResource(R.drawable.default_group_ic);
                return convertView;
            }
            GroupMember member = getItem(position);
            String role = member.getMemberInfo().getRole() == TIMGroupMemberRoleType.Owner ? "（群主）"
                    : member.getMemberInfo().getRole() == TIMGroupMemberRoleType.Admin ? "（管理员）" : "";
            // The role suffix is added to the name, or to the user id when the name is empty.
            name.setText(TextUtils.isEmpty(member.getName()) ? member.getMemberInfo().getUser() + role : member.getName() + role);
            // A missing profile passes null to Glide with the avatar options. Every row sets its
            // image this way, so recycled rows do not keep an old picture.
            Glide.with(GroupMemberListActivity.this).load(member.getUserProfile() == null ? null : member.getUserProfile().getFaceUrl())
                    .apply(GlideOption.getAvatarOpt()).into(img);
            return convertView;
        }
    }
}
