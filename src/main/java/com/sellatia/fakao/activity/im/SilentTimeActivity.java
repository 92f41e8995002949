/*
 * Shows a fixed list of mute lengths; tapping one sends that many seconds to the IM SDK as the
 * member's silence time in the group, and on success announces the change with a local broadcast
 * before closing.
 */
package com.sellatia.fakao.activity.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.widget.TitleView;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.ext.group.TIMGroupManagerExt;

/**
 * Mutes member uid of group gid for the chosen time, or lifts the mute. The open chat then
 * reloads its members, so the chat, the group detail and the mute list show the new end.
 */
public class SilentTimeActivity extends BaseActivity {
    /**
     * names and seconds are parallel: row i shows names[i] and sends seconds[i], e.g. "1小时" sends
     * 3600. Both arrays must keep the same length and order, and the trailing 0 is the lift-mute
     * row.
     */
    static final String[] names = {"10分钟", "1小时", "12小时", "1天", "7天", "30天", "解除禁言"};
    static final long[] seconds = {600, 3600, 43200, 86400, 604800, 2592000, 0};

    TitleView titleView;
    ListView listView;
    String uid, gid;

    public static void startInstanceActivity(Context context, String uid, String gid) {
        Intent intent = new Intent(context, SilentTimeActivity.class);
        intent.putExtra("uid", uid);
        intent.putExtra("gid", gid);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_undo_list);
        uid = getIntent().getStringExtra("uid");
        gid = getIntent().getStringExtra("gid");
        titleView = findViewById(R.id.title_view);
        listView = findViewById(R.id.list_view);
        titleView.setTitle("禁言时长");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.item_dialog_choose, R.id.content, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                silence(seconds[position]);
            }
        });
    }

    private void silence(final long time) {
        // remindDialog, from the base activity, covers the screen until the SDK answers; both
        // callbacks dismiss it.
        remindDialog.show();
        TIMGroupManagerExt.ModifyMemberInfoParam param = new TIMGroupManagerExt.ModifyMemberInfoParam(gid, uid).setSilence(time);
        TIMGroupManagerExt.getInstance().modifyMemberInfo(param, new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                remindDialog.dismiss();
                // On failure the SDK error code is appended to the toast, and the screen stays
                // open so another length can be picked.
                MyApplication.getMyApplication().toast("操作失败" + i, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess() {
                remindDialog.dismiss();
                // The wording follows the value sent: any positive time reports a mute, 0 a lifted
                // one.
                MyApplication.getMyApplication().toast(time > 0 ? "已禁言" : "已解除禁言", Toast.LENGTH_SHORT);
                // Only receivers registered with LocalBroadcastManager for this exact action
                // string hear it; it is sent before finish.
                LocalBroadcastManager.getInstance(SilentTimeActivity.this)
                        .sendBroadcast(new Intent("com.sellatia.fakao.action.ACTION_REFRESH_GROUP_MEMBER"));
                finish();
            }
        });
    }
}
