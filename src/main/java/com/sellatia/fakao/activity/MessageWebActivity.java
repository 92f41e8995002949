/*
 * Displays one station message as a web page and reports it as read. The message arrives either as
 * a JSON string, from MessageActivity through startActivityForResult, or as a bare id; when it has
 * no content URL, getMsg fetches it by letter id and loads its content. onCreate always calls
 * updateStatus, which on success broadcasts a local count refresh and sets RESULT_OK. Both calls
 * are kept in fields and cancelled in onDestroy.
 */
package com.sellatia.fakao.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.StationMessage;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.TitleView;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessageWebActivity extends BaseActivity {
    /**
     * Request code used by the JSON overload when it starts this screen for a result.
     */
    public static int codeReadMsg=1001;
    TitleView titleView;//标题
    WebView webView;//web
    Call<BaseResponse> updateIsRead;
    Call<BaseResponse> getMsgById;


    int id;
    StationMessage stationMessage;
    /**
     * Opens the message by id with a plain startActivity, so no result reaches the caller; the
     * content is then fetched in onCreate.
     */
    public static void startWebActivity(Context context,int msgId){
        Intent intent=new Intent();
        intent.setClass(context,MessageWebActivity.class);
        intent.putExtra("id" ,msgId);
        context.startActivity(intent);
    }
    public static void startWebActivity(Activity context,String data){
        Intent intent=new Intent();
        intent.setClass(context,MessageWebActivity.class);
        intent.putExtra("data" ,data);
        context.startActivityForResult(intent,codeReadMsg);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_web);
        // Defaults to 0 when only the JSON extra was supplied.
        id=getIntent().getIntExtra("id",0);
        String data = getIntent().getStringExtra("data");
        if(!TextUtils.isEmpty(data)){
            stationMessage = JSON.parseObject(data,StationMessage.class);
        }
        // When there was no data, a message carrying only the id is built so that getMsg and
        // updateStatus still have a letter id to send.
        if(stationMessage==null){
            stationMessage = new StationMessage();
            stationMessage.setLetterId(id);
        }


        titleView=(TitleView)findViewById(R.id.title_view);
        webView=(WebView)findViewById(R.id.web_view);
        titleView.setTitle("消息");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Enables JavaScript and DOM storage for the loaded page, and LOAD_NO_CACHE makes it load
        // from the network rather than the cache.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // The message content is treated as a URL; only when it is empty is the message fetched
        // from the server.
        if(!TextUtils.isEmpty(stationMessage.getContent())){
            webView.loadUrl(stationMessage.getContent());//加载url
        }else{
            getMsg();
        }
        // Runs in parallel with getMsg using the letter id already known, so marking as read does
        // not wait for the content.
        updateStatus();
    }

    @Override
    protected void onDestroy() {
        if(updateIsRead!=null){
            updateIsRead.cancel();
        }
        if(getMsgById!=null){
            getMsgById.cancel();
        }
        super.onDestroy();
    }

    /**
     * Posts the user id and letter id to mark the message read; it never shows the loading dialog
     * itself.
     */
    public void updateStatus(){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("letterId", stationMessage.getLetterId());
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        updateIsRead = RestClient.getStudyApiInterface().updateStationMsg(requestBody);
        updateIsRead.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // This dismisses the loading dialog only when no getMsg fetch was started; a fetch
                // dismisses its own dialog when it finishes.
                if(getMsgById==null){
                    remindDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null){
                        if (result.getCode() == 0){
                            Intent intent=new Intent("com.sellatia.fakao.action.ACTION_REFRESH_MSG_COUNT");
                            LocalBroadcastManager.getInstance(MessageWebActivity.this).sendBroadcast(intent);
                            setResult(RESULT_OK);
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
                // Failures leave the dialog alone, since any dialog shown belongs to getMsg, whose
                // callbacks dismiss it.
                if(!call.isCanceled()){
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    public void getMsg(){
        if(!remindDialog.isShowing()){
            remindDialog.show();
        }
        // A previous fetch is cancelled so only the latest response replaces stationMessage.
        if(getMsgById!=null){
            getMsgById.cancel();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("letterId", stationMessage.getLetterId());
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
                            if (!TextUtils.isEmpty(result.getData())) {
                                // Replaces the placeholder message with the server's full version
                                // before loading its content URL.
                                stationMessage=JSON.parseObject(result.getData(),StationMessage.class);
                                webView.loadUrl(stationMessage.getContent());//加载url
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
                if(!call.isCanceled()){
                    remindDialog.dismiss();
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

}
