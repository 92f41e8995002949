package com.sellatia.fakao.activity.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.widget.TitleView;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A daily question (type 1) or its answer (2) posted to group gid, shown from its page; the server
 * notes that the user has read it. Under a question the user may write an answer, which the open
 * chat sends to the group (ACTION_IM_ADD_NEW_MSG type 9).
 */
public class DailyQuestionDetailActivity extends BaseActivity {
    TitleView titleView;
    WebView webView;
    EditText editContent;
    Call<BaseResponse> readCall;

    public static void startInstanceActivity(Context context, String url, String gid, int type) {
        Intent intent = new Intent(context, DailyQuestionDetailActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("gid", gid);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_question_detail);
        int type = getIntent().getIntExtra("type", 1);
        titleView = findViewById(R.id.title_view);
        webView = findViewById(R.id.web_view);
        editContent = findViewById(R.id.edit_content);
        titleView.setTitle(type == 2 ? "每日一题 · 答案" : "每日一题 · 题目");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
        findViewById(R.id.answer_layout).setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String answer = editContent.getText().toString().trim();
                if (TextUtils.isEmpty(answer)) {
                    MyApplication.getMyApplication().toast("请输入内容", Toast.LENGTH_SHORT);
                } else {
                    Intent intent = new Intent("com.sellatia.fakao.action.ACTION_IM_ADD_NEW_MSG");
                    intent.putExtra("type", 9);
                    intent.putExtra("content", answer);
                    LocalBroadcastManager.getInstance(DailyQuestionDetailActivity.this).sendBroadcast(intent);
                    finish();
                }
            }
        });
        read(getIntent().getStringExtra("gid"), type);
    }

    @Override
    protected void onDestroy() {
        if (readCall != null) {
            readCall.cancel();
        }
        super.onDestroy();
    }

    /**
     * Nothing shows whether it worked: the page is there either way.
     */
    private void read(String gid, int type) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("groupId", gid);
        jsonObject.put("type", type);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        readCall = RestClient.getImApiInterface().readDailyQuestion(body);
        readCall.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
            }
        });
    }
}
