/*
 * Builds its muted list from the static ChatActivity.groupMemberList, keeping members whose
 * silence end time in seconds is after now. It rebuilds the list whenever the
 * ACTION_IM_GET_MEMBER_DONE local broadcast arrives. Three flags come from the launching intent
 * and are not reloaded. isSilentAll sets the toggle icon, isSilent blocks the toggle, and isOwner
 * decides which rows may be opened. The toggle calls the IM SDK's modifyGroupInfo with
 * setSilenceAll. On success it updates the local flag and icon, then broadcasts
 * ACTION_IM_ADD_NEW_MSG.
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
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.entry.GroupMember;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.widget.TitleView;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMGroupMemberRoleType;
import com.tencent.imsdk.ext.group.TIMGroupManagerExt;

import java.util.ArrayList;
import java.util.List;

/**
 * 禁言, for the group's managers: the mute of all (a manager who is muted himself cannot change it;
 * the chat tells the group, ACTION_IM_ADD_NEW_MSG type 99) and the members muted now, each opening
 * SilentTimeActivity to change or lift the mute (an admin only for normal members, the owner for
 * anyone).
 */
public class ForbidSpeakActivity extends BaseActivity {
    TitleView titleView;
    ImageView silentAll;
    ListView listView;
    Adapter adapter;
    String gid;
    /**
     * All three come from the intent. Only isSilentAll changes later, after a successful toggle.
     */
    boolean isSilentAll, isOwner, isSilent;
    /**
     * Rebuilt in full by each refresh; its positions are what the row click indexes.
     */
    List<GroupMember> silentList = new ArrayList<>();

    public static void startInstanceActivity(Activity activity, String gid, boolean isSilentAll, boolean isOwner, boolean isSilent) {
        Intent intent = new Intent(activity, ForbidSpeakActivity.class);
        intent.putExtra("gid", gid);
        intent.putExtra("isSilentAll", isSilentAll);
        intent.putExtra("isOwner", isOwner);
        intent.putExtra("isSilent", isSilent);
        activity.startActivity(intent);
    }

    /**
     * Rebuilds from the shared member list on each broadcast. It is registered in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forbid_speak);
        gid = getIntent().getStringExtra("gid");
        isSilentAll = getIntent().getBooleanExtra("isSilentAll", false);
        isOwner = getIntent().getBooleanExtra("isOwner", false);
        // This extra defaults to true, so a launcher that omits it leaves the toggle blocked.
        isSilent = getIntent().getBooleanExtra("isSilent", true);
        titleView = findViewById(R.id.title_view);
        silentAll = findViewById(R.id.silent_all);
        listView = findViewById(R.id.list_view);
        titleView.setTitle("禁言");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        silentAll.setImageResource(isSilentAll ? R.drawable.silent_on : R.drawable.silent_off);
        silentAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The own-mute flag from the launcher decides this; a muted manager gets a toast
                // and no request is sent.
                if (isSilent) {
                    MyApplication.getMyApplication().toast("你正在禁言中，无法操作", Toast.LENGTH_SHORT);
                } else {
                    // Asks for the opposite of the local state; the state itself changes only once
                    // the SDK reports success.
                    setSilentAll(!isSilentAll);
                }
            }
        });
        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GroupMember member = silentList.get(position);
                // The owner may open any row. Others may open only members whose role is Normal:
                // an admin tapping another muted admin gets the toast instead.
                if (isOwner || member.getMemberInfo().getRole() == TIMGroupMemberRoleType.Normal) {
                    SilentTimeActivity.startInstanceActivity(ForbidSpeakActivity.this, member.getMemberInfo().getUser(), gid);
                } else {
                    MyApplication.getMyApplication().toast("只有群主可以操作", Toast.LENGTH_SHORT);
                }
            }
        });
        // The first build uses the member list as it is now; later updates come in through the
        // receiver registered next.
        refresh();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("com.sellatia.fakao.action.ACTION_IM_GET_MEMBER_DONE"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void refresh() {
        silentList.clear();
        // A null shared list leaves the screen with no rows.
        if (ChatActivity.groupMemberList != null) {
            for (GroupMember member : ChatActivity.groupMemberList) {
                // getSilenceSeconds is compared with epoch seconds, as an end time. If now is 1000
                // s, an end of 1600 s is kept with 600 s left, while 0 or any past value is
                // dropped.
                if (member.getMemberInfo().getSilenceSeconds() > System.currentTimeMillis() / 1000) {
                    silentList.add(member);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void setSilentAll(final boolean silent) {
        remindDialog.show();
        // The param carries only gid and the silence-all flag.
        TIMGroupManagerExt.ModifyGroupInfoParam param = new TIMGroupManagerExt.ModifyGroupInfoParam(gid).setSilenceAll(silent);
        TIMGroupManagerExt.getInstance().modifyGroupInfo(param, new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                remindDialog.dismiss();
                // The SDK error code is appended to the toast; the flag and icon stay as they
                // were.
                MyApplication.getMyApplication().toast("操作失败" + i, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess() {
                remindDialog.dismiss();
                // Storing the new state makes the next tap ask for the opposite.
                isSilentAll = silent;
                silentAll.setImageResource(silent ? R.drawable.silent_on : R.drawable.silent_off);
                // The chat says so in the group, then reloads the group lists with the new state.
                Intent intent = new Intent("com.sellatia.fakao.action.ACTION_IM_ADD_NEW_MSG");
                intent.putExtra("type", 99);
                intent.putExtra("content", silent ? "开启" : "关闭");
                LocalBroadcastManager.getInstance(ForbidSpeakActivity.this).sendBroadcast(intent);
            }
        });
    }

    class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return silentList.size();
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
            if (convertView == null) {
                // Nothing is hidden here; the avatar and button of item_future both stay visible.
                convertView = LayoutInflater.from(ForbidSpeakActivity.this).inflate(R.layout.item_future, parent, false);
            }
            GroupMember member = silentList.get(position);
            ((TextView) convertView.findViewById(R.id.name)).setText(TextUtils.isEmpty(member.getName()) ? member.getMemberInfo().getUser() : member.getName());
            ((TextView) convertView.findViewById(R.id.hint)).setText(String.format("约%s后解禁", member.getSilentMinLeft()));
            ((TextView) convertView.findViewById(R.id.btn)).setText("修改");
            convertView.findViewById(R.id.line).setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
            // A member with no profile loads null, so what shows is left to GlideOption's avatar
            // options.
            Glide.with(ForbidSpeakActivity.this).load(member.getUserProfile() == null ? null : member.getUserProfile().getFaceUrl())
                    .apply(GlideOption.getAvatarOpt()).into((ImageView) convertView.findViewById(R.id.avatar));
            return convertView;
        }
    }
}
