/*
 * Picks friends in SortFragmentFragment and applies the choice in one of three modes, chosen by
 * the request code. onCreate reads the code and the data string from the intent. For 1009 and 1010
 * it builds a list of excluded accounts from static lists held by ChatActivity and IMFragment at
 * that moment, then hands them to the fragment. In the check-box modes, the 完成 button reads the
 * fragment's check map and passes the ids to the IM SDK. In the single-pick mode, onFriendClick
 * answers with a conversation. remindDialog blocks the screen while an SDK call runs, and only
 * success sets RESULT_OK and closes it.
 */
package com.sellatia.fakao.activity.im;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.dialog.BaseHintDialog;
import com.sellatia.fakao.entry.GroupMember;
import com.sellatia.fakao.entry.IMUser;
import com.sellatia.fakao.fragment.im.IMFragment;
import com.sellatia.fakao.fragment.im.SortFragmentFragment;
import com.sellatia.fakao.util.DialogUtil;
import com.sellatia.fakao.widget.TitleView;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.group.TIMGroupManagerExt;
import com.tencent.imsdk.ext.group.TIMGroupMemberResult;
import com.tencent.imsdk.ext.sns.TIMFriendResult;
import com.tencent.imsdk.ext.sns.TIMFriendshipManagerExt;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks friends with SortFragmentFragment. The request code says what for: 1009 adds the checked
 * friends to the IM group named by data (its members are left out), 1010 puts them into the friend
 * group named by data (friends already in a group are left out), 1011 picks one friend by a tap,
 * answered as "type" C2C and "id" for forwarding.
 */
public class AddMemberActivity extends BaseActivity implements View.OnClickListener {
    TitleView titleView;
    SortFragmentFragment fragment;
    int requestCode;
    String data;

    /**
     * requestCode serves both as the extra read back in onCreate and as the startActivityForResult
     * code, so the caller's onActivityResult sees the same value that chose the mode; data is
     * passed unchanged as the first argument of the SDK call.
     */
    public static void startInstanceActivity(Activity activity, int requestCode, String data) {
        Intent intent = new Intent(activity, AddMemberActivity.class);
        intent.putExtra("requestCode", requestCode);
        intent.putExtra("data", data);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_member);
        // A missing extra gives 0, which falls to the 选择好友 branch but still gets the 完成 button and
        // check boxes, because 0 != 1011; pressing done then goes to addToFriendGroup.
        requestCode = getIntent().getIntExtra("requestCode", 0);
        data = getIntent().getStringExtra("data");
        titleView = findViewById(R.id.title_view);
        titleView.setBackListener(this);
        ArrayList<String> forbids = new ArrayList<>();
        if (requestCode == 1009) {
            titleView.setTitle("添加群成员");
            // When the static member list is null, nothing is excluded and every friend can be
            // checked.
            if (ChatActivity.groupMemberList != null) {
                for (GroupMember member : ChatActivity.groupMemberList) {
                    forbids.add(member.getMemberInfo().getUser());
                }
            }
        } else if (requestCode == 1010) {
            titleView.setTitle("添加分组成员");
            // Friends whose isInGroup is true are excluded, so only the rest can be checked into
            // the friend group.
            for (IMUser imUser : IMFragment.friendList) {
                if (imUser.isInGroup()) {
                    forbids.add(imUser.getAccount());
                }
            }
        } else {
            titleView.setTitle("选择好友");
        }
        if (requestCode != 1011) {
            titleView.rightText1.setText("完成");
            titleView.rightText1.setTextColor(getResources().getColor(R.color.text_blue));
            titleView.rightText1.setVisibility(View.VISIBLE);
            titleView.rightText1.setOnClickListener(this);
        }
        // The flag is false only for 1011, the mode without the 完成 button, which relies on row
        // taps instead.
        fragment = SortFragmentFragment.getInstance(forbids, requestCode != 1011);
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }

    /**
     * A row tap; only the single pick (1011) acts on it, the others choose with the check boxes.
     */
    public void onFriendClick(final TIMUserProfile userProfile) {
        if (requestCode != 1011) {
            return;
        }
        // The result is returned only after the hint dialog is confirmed; the null listener means
        // a refusal just closes the dialog and keeps the picker open. The answer carries the enum
        // TIMConversationType.C2C under "type" and the tapped profile's identifier under "id".
        DialogUtil.showHint(this, "确认发送到该聊天吗", new BaseHintDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                Intent intent = new Intent();
                intent.putExtra("type", TIMConversationType.C2C);
                intent.putExtra("id", userProfile.getIdentifier());
                setResult(RESULT_OK, intent);
                finish();
            }
        }, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_:
                onBackPressed();
                break;
            case R.id.right_text1_:
                // The ids are the keys of the fragment's check map, so a friend checked more than
                // once still appears once.
                List<String> ids = new ArrayList<>(fragment.getCheckMap().keySet());
                // An empty selection only shows a toast; no SDK call is made and the screen stays
                // open.
                if (ids.size() == 0) {
                    MyApplication.getMyApplication().toast("请选择好友", Toast.LENGTH_SHORT);
                } else if (requestCode == 1009) {
                    addToGroup(ids);
                } else {
                    addToFriendGroup(ids);
                }
                break;
        }
    }

    private void addToGroup(List<String> ids) {
        // remindDialog comes from BaseActivity and stays up until either SDK callback dismisses
        // it.
        remindDialog.show();
        TIMGroupManagerExt.getInstance().inviteGroupMember(data, ids, new TIMValueCallBack<List<TIMGroupMemberResult>>() {
            @Override
            public void onError(int i, String s) {
                remindDialog.dismiss();
                // The SDK error code is appended to the toast, so code 10007 shows as 添加失败10007;
                // the screen stays open for another try.
                MyApplication.getMyApplication().toast("添加失败" + i, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(List<TIMGroupMemberResult> timGroupMemberResults) {
                remindDialog.dismiss();
                MyApplication.getMyApplication().toast("添加成功", Toast.LENGTH_SHORT);
                // The open chat reloads its members, and the group detail follows it.
                LocalBroadcastManager.getInstance(AddMemberActivity.this)
                        .sendBroadcast(new Intent("com.sellatia.fakao.action.ACTION_REFRESH_GROUP_MEMBER"));
                // No extras are set; the caller learns only that the invite call succeeded.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private void addToFriendGroup(List<String> ids) {
        remindDialog.show();
        TIMFriendshipManagerExt.getInstance().addFriendsToFriendGroup(data, ids, new TIMValueCallBack<List<TIMFriendResult>>() {
            @Override
            public void onError(int i, String s) {
                remindDialog.dismiss();
                MyApplication.getMyApplication().toast("添加失败" + i, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(List<TIMFriendResult> timFriendResults) {
                remindDialog.dismiss();
                MyApplication.getMyApplication().toast("添加成功", Toast.LENGTH_SHORT);
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
