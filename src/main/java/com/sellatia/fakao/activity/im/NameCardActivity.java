/*
 * Shows a profile card for a user (uid only), a group (gid only) or a user inside a group (both),
 * and offers actions that depend on friendship and group roles. onCreate reads the extras and
 * starts asynchronous lookups through the IM SDK and a REST call. Each callback stores its result
 * in a field and calls refreshBtn, which rebuilds labels and visibility from whatever has arrived
 * so far, so the callbacks may complete in any order. onClick sends the buttons to the friend,
 * join, quit, remove and mute flows, and most of these finish the activity on success. The
 * activity also reads and edits the static member, friend and group lists held by ChatActivity and
 * IMFragment.
 */
package com.sellatia.fakao.activity.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.activity.ModifyActivity;
import com.sellatia.fakao.entry.GroupMember;
import com.sellatia.fakao.entry.IMGroup;
import com.sellatia.fakao.entry.IMUser;
import com.sellatia.fakao.entry.JoinedGroup;
import com.sellatia.fakao.entry.UserInfo;
import com.sellatia.fakao.fragment.im.IMFragment;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.TitleView;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMGroupManager;
import com.tencent.imsdk.TIMGroupMemberInfo;
import com.tencent.imsdk.TIMGroupMemberRoleType;
import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.group.TIMGroupDetailInfo;
import com.tencent.imsdk.ext.group.TIMGroupManagerExt;
import com.tencent.imsdk.ext.group.TIMGroupMemberResult;
import com.tencent.imsdk.ext.sns.TIMAddFriendRequest;
import com.tencent.imsdk.ext.sns.TIMDelFriendType;
import com.tencent.imsdk.ext.sns.TIMFriendResult;
import com.tencent.imsdk.ext.sns.TIMFriendshipManagerExt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

public class NameCardActivity extends BaseActivity implements View.OnClickListener {
    TitleView titleView;
    ImageView avatar;
    TextView name, number;
    TextView btn1, btn2, btn3,groupSilent;
    TextView joinedGroupName;
    View joinedGroupLayout,exLayout,exLine;
    String tag = "NameCardActivity";
    TIMUserProfile timUserProfile;
    TIMGroupDetailInfo timGroupDetailInfo;
    /**
     * Set to true after a successful add-friend or join application, so a second tap on btn2 shows
     * a toast instead of sending again; it is reset only by creating a new instance.
     */
    boolean isPosted = false;
    String uid;
    String gid;
    boolean canChat;
    UserInfo userInfo;
    /**
     * Full member list of gid, non-null only after getGroupMember succeeds; its presence selects
     * the member-card branch in refreshBtn and onClick.
     */
    List<TIMGroupMemberInfo> gMember;
    /**
     * Member entries for the signed-in user and for the viewed uid within gid; either stays null
     * until the member list loads, or if that person is not in the list.
     */
    TIMGroupMemberInfo me, other;
    /**
     * Kept so onDestroy can cancel the pending joined-group request.
     */
    Call<BaseResponse> getGroup;
    List<JoinedGroup> joinedGroupList;
    /**
     * Either id may be null or empty, and the pair decides the mode: uid only gives a user card,
     * gid only a group card, both a member card. If the extra is missing, canChat is read back as
     * false.
     */
    public static void startInstanceActivity(Context context, String uid, String gid,boolean canChat) {
        Intent intent = new Intent();
        intent.setClass(context, NameCardActivity.class);
        intent.putExtra("uid", uid);
        intent.putExtra("canChat",canChat);
        intent.putExtra("gid", gid);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name_card);
        uid = getIntent().getStringExtra("uid");
        gid =  getIntent().getStringExtra("gid");
        canChat = getIntent().getBooleanExtra("canChat",false);
        titleView = findViewById(R.id.title_view);
        avatar = findViewById(R.id.avatar);
        name = findViewById(R.id.name);
        number = findViewById(R.id.number);
        btn1 = findViewById(R.id.btn1);
        btn2 = findViewById(R.id.btn2);
        btn3 = findViewById(R.id.btn3);
        groupSilent = findViewById(R.id.group_silent);
        joinedGroupName = findViewById(R.id.class_name);
        joinedGroupLayout = findViewById(R.id.class_name_layout);
        exLine = findViewById(R.id.ex_line);
        exLayout = findViewById(R.id.ex_info_layout);
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        groupSilent.setOnClickListener(this);
        // The title depends only on uid: with no uid the group-card title is used, even when gid
        // is also empty.
        titleView.setTitle(TextUtils.isEmpty(uid) ? "群名片" : "名片");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Only the label is set here; refreshBtn makes the edit action visible and attaches its
        // listener only for the signed-in manager viewing their own card inside a group.
        titleView.rightText1.setText("编辑");
        userInfo = MyApplication.getMyApplication().getUserInfo();
        // With uid set, the profile and the server-side joined-group list are both requested; the
        // group's public info is fetched only when uid is empty, while the member list is fetched
        // for any gid, so a member card starts three requests.
        if(!TextUtils.isEmpty(uid)) {
            searchUser();
            getJoinedGroup();
        }else if(!TextUtils.isEmpty(gid))searchGroup();
        if(!TextUtils.isEmpty(gid)){
            getGroupMember();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here makes onFailure run with isCanceled true, which that callback uses to
        // skip the dialog and toast.
        if(getGroup!=null)getGroup.cancel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 8 matches the one refreshBtn passes to ModifyActivity, and the result
        // carries the new name card under "name". Every cached ChatActivity member whose user
        // equals uid gets the new name, so the chat shows it without fetching again.
        if(resultCode==RESULT_OK && requestCode==8){
            String _name = data.getStringExtra("name");
            name.setText(_name);
            if(ChatActivity.groupMemberList!=null){
                for(GroupMember groupMember : ChatActivity.groupMemberList){
                    if(groupMember.getMemberInfo().getUser().equals(uid)){
                        groupMember.setName(_name);
                    }
                }
            }
        }
    }

    /**
     * Linear scan of the static friend list, comparing identifiers with uid; refreshBtn and
     * onClick call it several times per pass, and the answer reflects the list at call time.
     */
    private boolean isFriend(){
        for(IMUser imUser : IMFragment.friendList){
            if(imUser.getUserProfile().getIdentifier().equals(uid)) return true;
        }
        return false;
    }

    /**
     * Same linear scan over the static group list, matching group ids against gid.
     */
    private boolean isAlreadyInGroup(){
        for(IMGroup imGroup : IMFragment.groupList){
            if(imGroup.getTimGroupBaseInfo().getGroupId().equals(gid))return true;
        }
        return false;
    }

    /**
     * Recomputes the card from the current fields and is called after every lookup. btn1, btn2 and
     * btn3 are only ever switched to VISIBLE here and never hidden again, so a button shown by an
     * earlier call stays visible.
     */
    private void refreshBtn(){
        // On one's own card the only action is editing the group name card. The listener sends
        // gid, plus the current name card once me is loaded, as JSON to ModifyActivity with
        // request code 8.
        if(userInfo.getIdentifier().equals(uid)){
            if(userInfo.isManager()&&!TextUtils.isEmpty(gid)) {
                titleView.rightText1.setVisibility(View.VISIBLE);
                titleView.rightText1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("gid",gid);
                        if(me!=null)jsonObject.put("name",me.getNameCard());
                        ModifyActivity.startInstanceActivity(NameCardActivity.this, 8,jsonObject.toJSONString());
                    }
                });
            }
        }else{
            // Mute starts hidden and is shown only when me outranks other. The owner may mute
            // anyone, but an admin may mute only normal members; for example, with me as Admin and
            // other as Admin it stays hidden. exLayout is shown here but never hidden.
            groupSilent.setVisibility(View.GONE);
            if(me!=null&&other!=null&&(!uid.equals(userInfo.getIdentifier())) && (me.getRole()== TIMGroupMemberRoleType.Owner||(me.getRole()== TIMGroupMemberRoleType.Admin&&other.getRole()== TIMGroupMemberRoleType.Normal))){
                exLayout.setVisibility(View.VISIBLE);
                groupSilent.setVisibility(View.VISIBLE);
            }
            joinedGroupLayout.setVisibility(View.GONE);
            // Group names are joined with newlines and no trailing one; for example, the names A
            // and B become "A\nB".
            if(joinedGroupList!=null&&joinedGroupList.size()>0){
                joinedGroupLayout.setVisibility(View.VISIBLE);
                exLayout.setVisibility(View.VISIBLE);
                StringBuilder name = new StringBuilder();
                for(int i=0;i<joinedGroupList.size();i++){
                    name.append(joinedGroupList.get(i).getName());
                    if(i!=joinedGroupList.size()-1)name.append("\n");
                }
                joinedGroupName.setText(name);
            }
            // The divider appears only when both the joined-group row and the mute row are
            // visible.
            if(joinedGroupLayout.getVisibility()==View.VISIBLE&&groupSilent.getVisibility()==View.VISIBLE){
                exLine.setVisibility(View.VISIBLE);
            }else exLine.setVisibility(View.GONE);
            // Checked in order: user card (profile loaded, no gid), group card (detail loaded, no
            // uid), then member card (profile and members loaded). Until the data a branch needs
            // has arrived, no branch matches and only the rows above change.
            if(timUserProfile != null && TextUtils.isEmpty(gid)){

                if(canChat){
                    btn1.setVisibility(View.VISIBLE);
                    btn1.setText(isFriend()? "发送消息" : "私聊");
                }
                if(userInfo.isManager()) {
                    btn2.setVisibility(View.VISIBLE);
                    if (isFriend()) {
                        btn2.setText("移除好友");
                        btn2.setTextColor(getResources().getColor(R.color.red3c));
                        btn2.setBackgroundResource(R.drawable.shape_round2_white);
                    } else {
                        btn2.setText("添加好友");
                        btn2.setTextColor(getResources().getColor(R.color.white));
                        btn2.setBackgroundResource(R.drawable.shape_round2_item_blue);
                    }
                }
            }else if (timGroupDetailInfo != null && TextUtils.isEmpty(uid)){
                // Outside the group the join button is offered. Inside it, quit is offered unless
                // me is the owner; while me is still null, neither is shown.
                if(!isAlreadyInGroup()) {
                    btn2.setVisibility(View.VISIBLE);
                    btn2.setText("申请入群");
                }else if(me!=null&&me.getRole()!= TIMGroupMemberRoleType.Owner){
                    btn2.setVisibility(View.VISIBLE);
                    btn2.setText("退出该群");
                }
            }else if (timUserProfile != null&&gMember!=null){
                // Chat is offered when the viewed profile's role is non-zero, or when the
                // signed-in user is a manager and canChat was passed as true.
                if(timUserProfile.getRole()!=0||(userInfo.isManager()&&canChat)) {
                    btn1.setVisibility(View.VISIBLE);
                    btn1.setText(isFriend()? "发送消息" : "私聊");
                }
                if(userInfo.isManager()) {
                    btn2.setVisibility(View.VISIBLE);
                    if (isFriend()) {
                        btn2.setText("移除好友");
                        btn2.setTextColor(getResources().getColor(R.color.red3c));
                        btn2.setBackgroundResource(R.drawable.shape_round2_white);
                    } else {
                        btn2.setText("添加好友");
                        btn2.setTextColor(getResources().getColor(R.color.white));
                        btn2.setBackgroundResource(R.drawable.shape_round2_item_blue);
                    }
                }
                // Owners and admins get the remove button for any member except the owner, so an
                // admin can remove another admin here even though the mute rule above blocks that.
                if(me!=null && (me.getRole()== TIMGroupMemberRoleType.Owner || me.getRole()== TIMGroupMemberRoleType.Admin)&& other!=null && other.getRole()!= TIMGroupMemberRoleType.Owner){
                    btn3.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The btn2 branches repeat refreshBtn's conditions so the action matches the label shown.
        // btn1 reads timUserProfile directly, and both branches that show btn1 require that
        // profile to be non-null.
        switch (v.getId()){
            case R.id.group_silent:
                SilentTimeActivity.startInstanceActivity(NameCardActivity.this,uid,gid);
                break;
            case R.id.btn1:
                ChatActivity.startInstanceActivity(NameCardActivity.this,TIMConversationType.C2C,timUserProfile.getIdentifier(),timUserProfile.getNickName(),timUserProfile.getFaceUrl());
                break;
            case R.id.btn2:
                if(timUserProfile != null && TextUtils.isEmpty(gid)){
                    if(!isFriend()){
                        if(isPosted)MyApplication.getMyApplication().toast("您已经发起过申请了", Toast.LENGTH_SHORT);
                        else addFriend();
                    }
                    else deleteFriend();
                }else if (timGroupDetailInfo != null && TextUtils.isEmpty(uid)){
                    // The group-card action is chosen by comparing btn2's label text, so these
                    // strings must stay identical to the ones refreshBtn sets.
                    if(btn2.getText().toString().equals("申请入群")){
                        if(isPosted)MyApplication.getMyApplication().toast("您已经发起过申请了", Toast.LENGTH_SHORT);
                        else applyInGroup();
                    }
                    else if(btn2.getText().toString().equals("退出该群"))quitGroup();
                }else if (timUserProfile != null&&gMember!=null){
                    // In the member card, adding a friend does not check isPosted.
                    if(isFriend())deleteFriend();
                    else addFriend();
                }
                break;
            case R.id.btn3:
                removeFromGroup();
                break;
        }
    }


    /**
     * Requests the profile for the single uid, so the loop normally runs once. The nickname is
     * used only when no group name card is known. getGroupMember also overwrites the name with a
     * non-empty card, so in either callback order the card wins.
     */
    private void searchUser() {
        List<String> users = new ArrayList<>();
        users.add(uid);
        TIMFriendshipManager.getInstance().getUsersProfile(users, new TIMValueCallBack<List<TIMUserProfile>>() {
            @Override
            public void onError(int i, String s) {
                MyLog.d(tag, "getUsersProfile failed: " + i + " desc");
            }

            @Override
            public void onSuccess(List<TIMUserProfile> timUserProfiles) {
                // Nothing is updated once the activity is finishing or destroyed.
                if (isFinishing() || isDestroyed()) return;
                for (TIMUserProfile res : timUserProfiles) {
                    timUserProfile = res;
                    if (other == null || TextUtils.isEmpty(other.getNameCard()))
                        name.setText(res.getNickName());
                    // The number line is a fixed prefix followed by the raw identifier.
                    number.setText(String.format("%s%s", "学友号：", res.getIdentifier()));
                    Glide.with(NameCardActivity.this).load(res.getFaceUrl()).apply(GlideOption.getAvatarOpt()).into(avatar);
                    refreshBtn();

                }
            }
        });
    }

    /**
     * Fetches public info for the single gid and fills the card with the group name, group number
     * and face URL.
     */
    private void searchGroup(){
        List<String> groupList = new ArrayList<>();
        groupList.add(gid);
        TIMGroupManagerExt.getInstance().getGroupPublicInfo(groupList, new TIMValueCallBack<List<TIMGroupDetailInfo>>() {
            @Override
            public void onError(int i, String s) {
                MyLog.e(tag, "get gruop list failed: " + i + " desc" + s);
            }

            @Override
            public void onSuccess(List<TIMGroupDetailInfo> timGroupDetailInfos) {
                if (isFinishing() || isDestroyed()) return;
                for (TIMGroupDetailInfo info : timGroupDetailInfos) {
                    timGroupDetailInfo = info;
                    name.setText(info.getGroupName());
                    number.setText(String.format("%s%s", "学友群号：", info.getGroupId()));
                    Glide.with(NameCardActivity.this).load(info.getFaceUrl()).apply(GlideOption.getAvatarOpt()).into(avatar);
                    refreshBtn();

                }
            }
        });
    }

    /**
     * One pass over the members finds both other (the viewed uid) and me (the signed-in user).
     * other's non-empty name card replaces the name. refreshBtn runs even when neither entry is
     * found.
     */
    private void getGroupMember(){
        // 开始从群组里面获取群成员数据
        TIMGroupManagerExt.getInstance().getGroupMembers(gid, new TIMValueCallBack<List<TIMGroupMemberInfo>>() {
            @Override
            public void onError(int i, String s) {
                MyLog.e(tag, "get gruop list failed: " + i + " desc" + s);
            }

            @Override
            public void onSuccess(List<TIMGroupMemberInfo> timGroupMemberInfos) {
                gMember = timGroupMemberInfos;
                for (TIMGroupMemberInfo info : timGroupMemberInfos) {
                    if (info.getUser().equals(uid)){
                        other = info;
                        if (!TextUtils.isEmpty(other.getNameCard()))
                            name.setText(other.getNameCard());
                        number.setText(String.format("%s%s", "学友号：", other.getUser()));
                    }
                    if (info.getUser().equals(userInfo.getIdentifier()))
                        me = info;
                }
                refreshBtn();
            }
        });
    }

    /**
     * Shows the inherited progress dialog and sends one add request for uid. On success, isPosted
     * is set, each result status is reported by toast, and the activity then finishes.
     */
    private void addFriend(){
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        List<TIMAddFriendRequest> reqList = new ArrayList<>();
        TIMAddFriendRequest req = new TIMAddFriendRequest(uid);
        reqList.add(req);
        TIMFriendshipManagerExt.getInstance().addFriend(reqList, new TIMValueCallBack<List<TIMFriendResult>>() {
            @Override
            public void onError(int i, String s) {
                remindDialog.dismiss();
                MyApplication.getMyApplication().toast("操作失败" + i, Toast.LENGTH_SHORT);
                MyLog.d(tag, "addFriend failed: " + i + s);
            }

            @Override
            public void onSuccess(List<TIMFriendResult> timFriendResults) {
                remindDialog.dismiss();
                isPosted = true;
                MyLog.d(tag, "addFriend succ");
                for (TIMFriendResult res : timFriendResults) {
                    MyLog.d(tag, "identifier: " + res.getIdentifer() + " status: " + res.getStatus());
                    // Statuses not listed fall through to default without any message.
                    switch (res.getStatus()) {
                        case TIM_FRIEND_STATUS_UNKNOWN:
                            MyApplication.getMyApplication().toast("未知错误", Toast.LENGTH_SHORT);
                            break;
                        case TIM_FRIEND_STATUS_SUCC:
                            MyApplication.getMyApplication().toast("操作成功", Toast.LENGTH_SHORT);
                            finish();
                            break;
                        case TIM_ADD_FRIEND_STATUS_PENDING:
                            MyApplication.getMyApplication().toast("等待好友审核通过", Toast.LENGTH_SHORT);
                            break;
                        case TIM_ADD_FRIEND_STATUS_ALREADY_FRIEND:
                            MyApplication.getMyApplication().toast("你们已经是好友了", Toast.LENGTH_SHORT);
                            break;
                        case TIM_ADD_FRIEND_STATUS_SELF_FRIEND_FULL:
                            MyApplication.getMyApplication().toast("您的好友数已到达上限", Toast.LENGTH_SHORT);
                            break;
                        default:
                            break;
                    }
                }
                refreshBtn();
                finish();
            }
        });

    }

    /**
     * Sends a join application for gid. On success it sets isPosted, confirms by toast and
     * finishes; on error it shows the failure code.
     */
    private void applyInGroup(){
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        TIMGroupManager.getInstance().applyJoinGroup(gid, "", new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                remindDialog.dismiss();
                MyApplication.getMyApplication().toast("操作失败" + i, Toast.LENGTH_SHORT);
                MyLog.d(tag, "disconnected");
            }

            @Override
            public void onSuccess() {
                isPosted=true;
                remindDialog.dismiss();
                MyLog.d(tag, "join group");
                MyApplication.getMyApplication().toast("申请成功", Toast.LENGTH_SHORT);
                finish();
            }
        });
    }

    /**
     * Leaves gid. refreshBtn offers this only to non-owners. Both outcomes dismiss the dialog, and
     * only success finishes the activity.
     */
    private void quitGroup(){
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        TIMGroupManager.getInstance().quitGroup(gid, new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                remindDialog.dismiss();
                MyApplication.getMyApplication().toast("操作失败" + i, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess() {
                remindDialog.dismiss();
                MyApplication.getMyApplication().toast("已退出该群",Toast.LENGTH_SHORT);
                finish();
            }
        });
    }

    /**
     * Deletes uid as a single-direction friend deletion, wrapped in a one-element list.
     */
    private void deleteFriend(){
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        TIMFriendshipManagerExt.DeleteFriendParam param = new TIMFriendshipManagerExt.DeleteFriendParam();
        param.setType(TIMDelFriendType.TIM_FRIEND_DEL_SINGLE).setUsers(Collections.singletonList(uid));
        TIMFriendshipManagerExt.getInstance().delFriend(param, new TIMValueCallBack<List<TIMFriendResult>>() {
            @Override
            public void onError(int i, String s) {
                remindDialog.dismiss();
                MyApplication.getMyApplication().toast("操作失败" + i, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(List<TIMFriendResult> timFriendResults) {
                // Like the other actions, success dismisses the progress dialog before finishing.
                remindDialog.dismiss();
                MyApplication.getMyApplication().toast("删除成功",Toast.LENGTH_SHORT);
                finish();
            }
        });

    }

    /**
     * Removes uid from gid without showing the progress dialog. On success the first matching
     * entry in the shared ChatActivity list is removed. The loop breaks right after removing,
     * because continuing a for-each loop over a list just modified would throw
     * ConcurrentModificationException.
     */
    private void removeFromGroup(){
        ArrayList<String> list = new ArrayList<>();
        list.add(uid);
        TIMGroupManagerExt.DeleteMemberParam param = new TIMGroupManagerExt.DeleteMemberParam(gid, list);
        TIMGroupManagerExt.getInstance().deleteGroupMember(param, new TIMValueCallBack<List<TIMGroupMemberResult>>() {
            @Override
            public void onError(int i, String s) {
                MyApplication.getMyApplication().toast("操作失败" + i, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(List<TIMGroupMemberResult> timGroupMemberResults) {
                if(ChatActivity.groupMemberList!=null){
                    for(GroupMember groupMember : ChatActivity.groupMemberList){
                        if(groupMember.getMemberInfo().getUser().equals(uid)){
                            ChatActivity.groupMemberList.remove(groupMember);
                            break;
                        }
                    }
                }
                MyApplication.getMyApplication().toast("删除成功",Toast.LENGTH_SHORT);
                finish();
            }
        });
    }

    /**
     * Posts {"identifier": uid} as JSON to the IM API and keeps the call so it can be cancelled.
     * The dialog is dismissed on every response, but on failure only when the call was not
     * cancelled. A null body does nothing. A code of 0 means success. Any other code is handed to
     * ResponseDeal, and HTTP errors pass a label with the status code.
     */
    public void getJoinedGroup(){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("identifier",uid);
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        getGroup = RestClient.getImApiInterface().getJoinedGroup(body);
        getGroup.enqueue(new retrofit2.Callback<BaseResponse>() {

            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            // The data string is parsed as a JSON array of JoinedGroup, then
                            // refreshBtn shows the names in the joined-group row.
                            joinedGroupList = JSON.parseArray(result.getData(), JoinedGroup.class);
                            refreshBtn();
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    remindDialog.dismiss();
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }
}
