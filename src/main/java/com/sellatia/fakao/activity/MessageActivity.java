/*
 * Shows the user's station messages in two tabs, system notices and interaction messages, each a
 * StationMsgFragment in a ViewPager, and offers buttons to mark every message read or delete every
 * message. When the activity is started or re-delivered with a positive letterId, it fetches that
 * message, broadcasts locally that it was read, and routes it by type either to MessageWebActivity
 * or to a post opened through BbsTools. The bulk actions call the server first; only on a success
 * code do they update both fragments, broadcast a message-count refresh and set RESULT_OK. Pending
 * calls are kept in fields so onDestroy can cancel them, and so a new detail request can supersede
 * an older one.
 */
package com.sellatia.fakao.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.adapter.ViewPagerAdapter;
import com.sellatia.fakao.dialog.BaseHintDialog;
import com.sellatia.fakao.entry.StationMessage;
import com.sellatia.fakao.fragment.StationMsgFragment;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.BbsTools;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.DialogUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.TitleView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessageActivity extends BaseActivity {
    String TAG = "MessageActivity";
    TitleView titleView;
    TabLayout tabLayout;
    ViewPager pager;

    /**
     * Id of the message to open on arrival; it is 0 when the extra is missing, and only values
     * above 0 start a fetch.
     */
    int letterId;
    BbsTools bbsTools;
    /**
     * The system-notice fragment (category 1) and, below, the interaction fragment (category 2);
     * getMsgCount and the bulk actions null-check both.
     */
    StationMsgFragment sys;
    StationMsgFragment action;
    List<Fragment> fragmentList;

    /**
     * The NEW_TASK flag is added only for non-Activity contexts, because starting an activity from
     * such a context without it is rejected by Android.
     */
    public static void startInstanceActivity(Context context, int letterId){
        Intent intent=new Intent();
        intent.setClass(context, MessageActivity.class);
        intent.putExtra("letterId",letterId);
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Held so onDestroy can cancel them; deleteMsg holds whichever of the delete-all or read-all
     * calls was issued last.
     */
    Call<BaseResponse> getMsgById;
    Call<BaseResponse> deleteMsg;


    @Override
    protected void onDestroy() {
        // A cancelled Retrofit call reports through onFailure with isCanceled() true, which every
        // callback here ignores, so no toast or dialog work runs after the screen is gone.
        if(getMsgById!=null){
            getMsgById.cancel();
        }
        if(deleteMsg!=null){
            deleteMsg.cancel();
        }
        bbsTools.cancel();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance receives its new letterId here instead of in onCreate; the field is
        // overwritten, and an id of 0 skips the fetch.
        letterId = intent.getIntExtra("letterId",0);
        if(letterId>0){
            getMsgDetail(letterId);
        }
        MyLog.d("zch","onNewIntent letterId="+letterId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        letterId = getIntent().getIntExtra("letterId",0);
        titleView = (TitleView)findViewById(R.id.title_view);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        pager = (ViewPager)findViewById(R.id.pager);
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView.setTitle("消息");
        titleView.setRight2(R.drawable.msg_read_all, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getMsgCount counts only what the two fragments currently hold, so with nothing
                // loaded the user gets a toast instead of the confirmation dialog.
                if(getMsgCount()<=0){
                    MyApplication.getMyApplication().toast("暂无任何消息",Toast.LENGTH_SHORT);

                }else{
                    DialogUtil.showOnlyHint(MessageActivity.this, "是否标记所有消息为已读", "确定", "取消", new BaseHintDialog.onYesOnclickListener() {
                        @Override
                        public void onYesClick() {
                            readAllMessage();
                        }
                    },null);
                }

            }
        });
        titleView.setRight1(R.drawable.msg_clear, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getMsgCount()<=0){
                    MyApplication.getMyApplication().toast("暂无任何消息",Toast.LENGTH_SHORT);
                }else{
                    DialogUtil.showOnlyHint(MessageActivity.this, "是否删除所有消息", "确定", "取消", new BaseHintDialog.onYesOnclickListener() {
                        @Override
                        public void onYesClick() {
                            deleteAllMessage();
                        }
                    },null);
                }
            }
        });

        bbsTools = new BbsTools(this);
        // Skipped when the activity is recreated from saved state, so the message is not fetched
        // and opened a second time after, for example, a rotation.
        if(letterId>0&&savedInstanceState==null){
            getMsgDetail(letterId);
        }
        // The order added here must match the titles in initPage: index 0 is system notices, index
        // 1 is interaction messages.
        sys = StationMsgFragment.getFragment(1);
        action = StationMsgFragment.getFragment(2);
        fragmentList=new ArrayList<>();
        fragmentList.add(sys);
        fragmentList.add(action);
        pager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(),fragmentList));
        // setupWithViewPager builds default tabs from the adapter; initPage then replaces them
        // with custom text views.
        tabLayout.setupWithViewPager(pager);
        initPage();
    }

    /**
     * Adds up the list sizes of both fragments, treating a missing fragment or a null list as 0;
     * for example 3 system and 0 interaction messages give 3, which lets either button proceed to
     * its dialog.
     */
    private int getMsgCount(){
        int count=0;
        if(sys!=null&&sys.getStationMessageList()!=null){
            count= count+sys.getStationMessageList().size();
        }
        if(action!=null&&action.getStationMessageList()!=null){
            count= count+action.getStationMessageList().size();
        }
        return count;
    }

    private void initPage() {
        // Clears the tabs created by setupWithViewPager before adding the custom ones.
        tabLayout.removeAllTabs();
        String[] titles = {"系统通知", "互动消息"};
        for(int i = 0; i < titles.length; i++) {
            TextView tv = (TextView) LayoutInflater.from(this).inflate(R.layout.item_tab, tabLayout, false);
            int padding = DeviceUtil.dp2px(this, 16);
            tv.setPadding(padding, 0, padding, 0);
            tv.setTextSize(14);
            tv.setText(titles[i]);
            // The first tab starts in the selected style (16sp bold) and the others in the
            // unselected style (13sp normal); the listener below applies the same two styles when
            // the selection changes.
            if(i == 0){
                tv.setTextSize(16);
                tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            }else{
                tv.setTextSize(13);
                tv.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
            TabLayout.Tab t = tabLayout.newTab();
            t.setCustomView(tv);
            tabLayout.addTab(t);
            ViewGroup.LayoutParams lp = tv.getLayoutParams();
            // Gives each tab an equal share of the screen width; for example 1080 px over 2 titles
            // is 540 px per tab.
            lp.width = DeviceUtil.getScreenWidth(this) / titles.length;
        }


        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                View v = tab.getCustomView();
                if(v instanceof TextView){
                    ((TextView) v).setTextSize(16);
                    ((TextView) v).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View v = tab.getCustomView();
                if(v instanceof TextView){
                    ((TextView) v).setTextSize(13);
                    ((TextView) v).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

                }
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    /**
     * Posts the user id and letter id as JSON. Cancelling the previous call first means only the
     * response for the latest id is handled; the cancelled call's onFailure returns early, so the
     * dialog stays up for the new request.
     */
    public void getMsgDetail(final int id){
        if(!remindDialog.isShowing()){
            remindDialog.show();
        }
        if(getMsgById!=null){
            getMsgById.cancel();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("letterId", id);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        getMsgById = RestClient.getStudyApiInterface().getMsgById(requestBody);
        getMsgById.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null){
                        if (result.getCode() == 0){
                            // Broadcast before the data is parsed, so receivers learn the message
                            // was read even when the response carries no data.
                            Intent intent = new Intent("com.sellatia.fakao.action.ACTION_READ_STATION_MSG");
                            intent.putExtra("letterId",id);
                            LocalBroadcastManager.getInstance(MessageActivity.this).sendBroadcast(intent);

                            if (!TextUtils.isEmpty(result.getData())) {
                                StationMessage msg = JSON.parseObject(result.getData(), StationMessage.class);
                                // Routing by type: 4 or below opens the web page, passing the
                                // whole message as JSON; 6 opens the post with its postId; any
                                // other type only produces the read broadcast. For example type 3
                                // goes to the web page and type 5 does nothing further.
                                if(msg.getType()<=4){//外链消息，跳转webview
                                    MessageWebActivity.startWebActivity(MessageActivity.this, JSON.toJSONString(msg));
                                }else if(msg.getType()==6){//圈子详情
                                    bbsTools.getPostDetail(msg.getParams().getPostId());
                                }
                            }
                        }else{
                            ResponseDeal.dealResponse(result);
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Skipping cancelled calls avoids a network-failure toast and leaves the dialog to
                // the request that replaced this one.
                if(!call.isCanceled()){
                    remindDialog.dismiss();
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * 删除所有消息
     */
    public void deleteAllMessage(){
        // The displayed lists are cleared only after the server returns code 0, so a failed
        // request leaves both fragments unchanged.
        if(!remindDialog.isShowing()){
            remindDialog.show();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        deleteMsg = RestClient.getStudyApiInterface().deleteAllMsg(requestBody);
        deleteMsg.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null){
                        if (result.getCode() == 0){
                            if(sys!=null){
                                sys.deleteAll();
                            }
                            if(action!=null){
                                action.deleteAll();
                            }
                            // The local broadcast asks receivers to refresh the unread-message
                            // count now that the server side has changed.
                            Intent intent = new Intent("com.sellatia.fakao.action.ACTION_REFRESH_MSG_COUNT");
                            LocalBroadcastManager.getInstance(MessageActivity.this).sendBroadcast(intent);
                            // Lets a caller that started this screen for a result know that
                            // messages changed.
                            setResult(RESULT_OK);

                        }else{
                            ResponseDeal.dealResponse(result);
                        }
                    }else{
                        MyLog.d(TAG, "getSubjectiveExam result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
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
     * 全部标记为已读
     */
    public void readAllMessage(){
        if(!remindDialog.isShowing()){
            remindDialog.show();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        // Stored in deleteMsg so that onDestroy also cancels this call.
        deleteMsg = RestClient.getStudyApiInterface().readAllMsg(requestBody);
        deleteMsg.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null){
                        // Follows the same order as deleting: server success first, then both
                        // fragments, then the count broadcast and result.
                        if (result.getCode() == 0){
                            if(sys!=null){
                                sys.readAll();
                            }
                            if(action!=null){
                                action.readAll();
                            }
                            Intent intent = new Intent("com.sellatia.fakao.action.ACTION_REFRESH_MSG_COUNT");
                            LocalBroadcastManager.getInstance(MessageActivity.this).sendBroadcast(intent);
                            setResult(RESULT_OK);
                        }else{
                            ResponseDeal.dealResponse(result);
                        }
                    }else{
                        MyLog.d(TAG, "getSubjectiveExam result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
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


}
