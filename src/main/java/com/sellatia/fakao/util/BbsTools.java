/*
 * Runs forum actions for one Activity: following or unfollowing a user, deleting a post, fetching
 * a post and opening its detail screen, and sharing a post into an IM group. Each network action
 * shows the shared RemindDialog and sends a JSON body carrying the current user's forum id. On a
 * zero result code it reports success by toast, by local broadcast or by opening a screen;
 * non-zero codes and HTTP errors go to ResponseDeal. The Call fields hold in-flight requests so
 * cancel() can abort them, and cancelled calls are ignored in onFailure.
 */
package com.sellatia.fakao.util;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.ActivityCollector;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.activity.forum.ArticleDetailActivity;
import com.sellatia.fakao.activity.forum.QuestionDetailActivity;
import com.sellatia.fakao.activity.im.ChatActivity;
import com.sellatia.fakao.dialog.BaseHintDialog;
import com.sellatia.fakao.entry.CustomMessage;
import com.sellatia.fakao.entry.IMGroup;
import com.sellatia.fakao.entry.MainPost;
import com.sellatia.fakao.fragment.im.IMFragment;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.widget.RemindDialog;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BbsTools {

    Activity context;
    private RemindDialog remindDialog;
    /**
     * Latest request of each kind; starting a new request replaces the reference, and only the
     * follow request cancels its predecessor first.
     */
    private Call<BaseResponse> follow,deleteArticle,getArticleDetail;

    public BbsTools(Activity context){
        this.context=context;
        remindDialog = new RemindDialog(context);
    }

    /**
     * Call when the Activity goes away. It dismisses the dialog so it is not left on a finishing
     * Activity, and cancels the calls, which then reach onFailure with isCanceled() true and do
     * nothing more.
     */
    public void cancel(){
        if(remindDialog!=null&&remindDialog.isShowing()){
            remindDialog.dismiss();
        }
        if(follow!=null) follow.cancel();
        if(deleteArticle!=null) deleteArticle.cancel();
        if(getArticleDetail!=null) getArticleDetail.cancel();
    }

    /**
     * type 1 means unfollow and first asks for confirmation, while any other value skips the
     * dialog; _follow then treats 0 as follow and every other value as unfollow.
     */
    public void follow(final int type, final int followId){
        if(type==1){
            DialogUtil.showOnlyHint(context, "是否取消对该用户的关注", "我要取消", "再看看", new BaseHintDialog.onYesOnclickListener() {
                @Override
                public void onYesClick() {
                    _follow(type, followId);
                }
            }, null);
        }else {
            _follow(type, followId);
        }
    }

    private void _follow(final int type, final int followId){
        remindDialog.show();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("followId", followId);
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getForumId());
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        // Cancelling an earlier follow request keeps its stale response from broadcasting an
        // outdated state; that callback sees isCanceled() and stays silent.
        if(follow!=null) follow.cancel();
        if(type==0){
            follow = RestClient.getBBSApi().follow(requestBody);
        }else {
            follow = RestClient.getBBSApi().cancelFollow(requestBody);
        }
        follow.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                if(response.isSuccessful()){
                    BaseResponse baseResponse = response.body();
                    // A successful HTTP response with an empty body only dismisses the dialog and
                    // shows no message.
                    if(baseResponse!=null){
                        if(baseResponse.getCode()!=0){
                            ResponseDeal.dealResponse(baseResponse);
                        }else {
                            MyApplication.getMyApplication().toast(type==0?"关注成功":"取消关注成功",Toast.LENGTH_SHORT);
                            Intent intent = new Intent("com.sellatia.fakao.action.ACTION_REFRESH_LIST_FOCUS");
                            intent.putExtra("userId",followId);
                            // Lists update the user's follow mark from this broadcast: focus is 1
                            // after following (type 0) and 0 after unfollowing.
                            intent.putExtra("focus",type==0?1:0);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    }
                }else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam",response.code());
                }
            }
            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if(!call.isCanceled()){
                    remindDialog.dismiss();
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * title is the confirmation text, and the deletion runs only when the user confirms.
     */
    public void deletePost(final int id,String title){
        DialogUtil.showOnlyHint(context, title, "我要删除", "还是留着", new BaseHintDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                _deletePost(id);
            }
        }, null);
    }

    public void _deletePost(final int postId){
        // This method is public and can be called directly as well as from the confirmation, so
        // the dialog is shown only if it is not already visible.
        if(!remindDialog.isShowing()) remindDialog.show();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getForumId());
        // The API takes an array of ids; here it always holds just this one post.
        int[] deleteArray = new int[]{postId};
        jsonObject.put("deleteArray", deleteArray);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        deleteArticle = RestClient.getBBSApi().deleteArticle(requestBody);
        deleteArticle.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                if(response.isSuccessful()){
                    BaseResponse baseResponse = response.body();
                    if(baseResponse!=null){
                        if(baseResponse.getCode()!=0){
                            ResponseDeal.dealResponse(baseResponse);
                        }else {
                            MyApplication.getMyApplication().toast("删除成功",Toast.LENGTH_SHORT);
                            // Listeners receive the deleted id so they can drop that post from
                            // their lists.
                            Intent intent = new Intent("com.sellatia.fakao.action.ACTION_DELETE_ARTICLE");
                            intent.putExtra("postId",postId);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    }
                }else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam",response.code());
                }
            }
            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if(!call.isCanceled()){
                    remindDialog.dismiss();
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    public void getPostDetail(final int postId){
        remindDialog.show();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getForumId());
        jsonObject.put("postId", postId);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        getArticleDetail = RestClient.getBBSApi().getPostDetail(requestBody);
        getArticleDetail.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                if(response.isSuccessful()){
                    BaseResponse baseResponse = response.body();
                    if(baseResponse!=null){
                        if(baseResponse.getCode()!=0){
                            ResponseDeal.dealResponse(baseResponse);
                        }else {
                            // plantId 4 opens the question detail screen; every other value opens
                            // the article detail screen.
                            MainPost mainPost = JSON.parseObject(baseResponse.getData(),MainPost.class);
                            if(mainPost.getPlantId()==4){
                                QuestionDetailActivity.startInstantActivity(context,mainPost);
                            }else {
                                ArticleDetailActivity.startInstantActivity(context,mainPost);
                            }
                        }
                    }
                }else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam",response.code());
                }
            }
            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if(!call.isCanceled()){
                    remindDialog.dismiss();
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * Sends a custom message built from the post into the IM group gid. No loading dialog is
     * shown, and the result arrives through the IM SDK callback rather than Retrofit.
     */
    public void share2bbs(final String gid, MainPost mainPost){
        TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.Group, gid);
        TIMMessage msg = CustomMessage.createShareBbsMessage(mainPost);

        // createShareBbsMessage may return null, in which case nothing is sent and only a toast is
        // shown.
        if(msg==null){
            MyApplication.getMyApplication().toast("创建消息失败",Toast.LENGTH_SHORT);
        }else {
            CustomMessage customMessage = new CustomMessage(msg);
            CustomMessage.NormalMessage normalMessage = customMessage.getNormalMessage();
            // Offline push settings are built from the message's own parsed content, so members
            // who are offline are still notified.
            msg.setOfflinePushSettings(CustomMessage.getOffLineMsg(normalMessage,TIMConversationType.Group));
            conversation.sendMessage(msg, new TIMValueCallBack<TIMMessage>() {
                @Override
                public void onError(int code, String desc) {
                    MyApplication.getMyApplication().toast("分享失败"+code,Toast.LENGTH_SHORT);
                }
                @Override
                public void onSuccess(TIMMessage timMessage) {
                    DialogUtil.showHint(context, "分享成功，是否进入群聊查看", new BaseHintDialog.onYesOnclickListener() {
                        @Override
                        public void onYesClick() {
                            // Opening the chat needs the group's name and face URL, taken from
                            // IMFragment's group list. If that list is null or has no group with
                            // this id, a failure toast appears instead; on a match,
                            // finishOtherActivity runs before ChatActivity starts.
                            if(IMFragment.groupList !=null){
                                for (IMGroup imGroup : IMFragment.groupList){
                                    if(imGroup.getId().equals(gid)){
                                        ActivityCollector.finishOtherActivity();
                                        ChatActivity.startInstanceActivity(context, TIMConversationType.Group,gid,imGroup.getName(),imGroup.getFaceUrl());
                                        return;
                                    }
                                }
                            }
                            MyApplication.getMyApplication().toast("进入群聊失败，请返回查看",Toast.LENGTH_SHORT);
                        }
                    },null);
                }
            });
        }
    }

}
