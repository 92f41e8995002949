/*
 * Lets the user name a new friend group and choose its members, then asks TIMFriendshipManagerExt
 * to create it. Friends already in a group are passed to SortFragmentFragment as forbidden
 * accounts, and that fragment's check map supplies the chosen members. The done button checks that
 * the name is non-empty and has no emoji, and that at least one friend is checked, before calling
 * createFriendGroup. The activity finishes only when the SDK reports success.
 */
package com.sellatia.fakao.activity.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.entry.IMUser;
import com.sellatia.fakao.fragment.im.IMFragment;
import com.sellatia.fakao.fragment.im.SortFragmentFragment;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.widget.TitleView;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.sns.TIMFriendResult;
import com.tencent.imsdk.ext.sns.TIMFriendshipManagerExt;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建好友分组
 */
public class CreateFriendGroupActivity extends BaseActivity implements View.OnClickListener {


    TitleView titleView;

    EditText editContent;

    SortFragmentFragment fragment;

    public static void startInstanceActivity(Context context) {
        Intent intent = new Intent(context, CreateFriendGroupActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_friend_group);
        titleView = (TitleView) findViewById(R.id.title_view);
        editContent = (EditText) findViewById(R.id.edit_content);
        titleView.setTitle("创建分组");
        titleView.setBackListener(this);
        titleView.rightText1.setText("完成");
        titleView.rightText1.setTextColor(getResources().getColor(R.color.text_blue));
        titleView.rightText1.setVisibility(View.VISIBLE);
        titleView.rightText1.setOnClickListener(this);
        // Collects the accounts of friends for whom isInGroup is true; the fragment receives them
        // with the flag true.
        ArrayList<String> forbids = new ArrayList<>();
        for (IMUser imUser : IMFragment.friendList) {
            if (imUser.isInGroup()) {
                forbids.add(imUser.getAccount());
            }
        }
        fragment = SortFragmentFragment.getInstance(forbids, true);

        // Puts the selection fragment into the layout's content container.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }

    private void createFriendGroup() {
        // The chosen accounts come from the check map's keys, and the names list holds the single
        // group name typed by the user.
        List<String> users = new ArrayList<>(fragment.getCheckMap().keySet());
        List<String> names = new ArrayList<>();
        names.add(editContent.getText().toString());
        TIMFriendshipManagerExt.getInstance().createFriendGroup(names, users, new TIMValueCallBack<List<TIMFriendResult>>() {
            @Override
            public void onError(int i, String s) {
                // Code 30001 is the only error given its own message; any other code gets the
                // generic failure toast. The activity stays open on error, so the user can edit
                // and try again.
                if (i == 30001) {
                    MyApplication.getMyApplication().toast("已有相同分组名", Toast.LENGTH_SHORT);
                } else {
                    MyApplication.getMyApplication().toast("创建失败", Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onSuccess(List<TIMFriendResult> timFriendResults) {
                MyApplication.getMyApplication().toast("创建成功", Toast.LENGTH_SHORT);
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_:
                onBackPressed();
                break;
            case R.id.right_text1_:
                // The name is checked before the members, so an empty or emoji name is reported
                // even when nobody is checked.
                if (TextUtils.isEmpty(editContent.getText().toString())) {
                    MyApplication.getMyApplication().toast("请输入分组名称", Toast.LENGTH_SHORT);
                } else if (DeviceUtil.containsEmoji(editContent.getText().toString())) {
                    MyApplication.getMyApplication().toast("名称不能包含表情字符", Toast.LENGTH_SHORT);
                } else if (fragment != null && fragment.getCheckMap().size() > 0) {
                    createFriendGroup();
                } else {
                    MyApplication.getMyApplication().toast("请选择好友", Toast.LENGTH_SHORT);
                }
                break;
        }
    }
}
