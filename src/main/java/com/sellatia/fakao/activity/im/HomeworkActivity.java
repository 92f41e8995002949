/*
 * Shows one check-in or homework task and completes it for the current user. onCreate parses the
 * data extra into DakaAndHomework and fills in the title, the publisher and deadline line, and the
 * content. The button calls finishAction, which posts the user, group and swgId to the server; on
 * a zero code it broadcasts the chat message, shows a toast and closes. finishCall is kept so that
 * onDestroy can cancel a request that is still running.
 */
package com.sellatia.fakao.activity.im;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.entry.DakaAndHomework;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DateUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.TitleView;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A running check-in (type 1) or homework (2) of group gid, given as JSON: what it asks, who
 * published it and until when. The button checks in (once a day) or hands the homework in (once);
 * the chat then tells the group (ACTION_IM_ADD_NEW_MSG type 5 with the title and the user's number
 * of check-ins, or 6 with the title).
 */
public class HomeworkActivity extends BaseActivity {
    TitleView titleView;
    TextView title, info, content, btn;
    DakaAndHomework data;
    int type;
    String gid;
    Call<BaseResponse> finishCall;

    public static void startInstanceActivity(Activity activity, String data, int type, String gid) {
        Intent intent = new Intent(activity, HomeworkActivity.class);
        intent.putExtra("data", data);
        intent.putExtra("type", type);
        intent.putExtra("gid", gid);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework);
        data = JSON.parseObject(getIntent().getStringExtra("data"), DakaAndHomework.class);
        // Any type other than 1 is treated as homework throughout, and a missing extra defaults to
        // a check-in.
        type = getIntent().getIntExtra("type", 1);
        gid = getIntent().getStringExtra("gid");
        titleView = findViewById(R.id.title_view);
        title = findViewById(R.id.title);
        info = findViewById(R.id.info);
        content = findViewById(R.id.content);
        btn = findViewById(R.id.btn);
        titleView.setTitle(type == 1 ? "群打卡" : "群作业");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        title.setText(data.getTitle());
        // DateUtil formats the end date as month, day and time, placed after the publisher's name.
        info.setText(String.format("%s 发布，%s截止", data.getUsername(), DateUtil.getDateString(data.getEndDate(), "M月d日 HH:mm")));
        content.setText(data.getContent());
        btn.setText(type == 1 ? "打卡" : "完成作业");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAction();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (finishCall != null) {
            finishCall.cancel();
        }
        super.onDestroy();
    }

    private void finishAction() {
        // The dialog stays up until the request answers. A cancelled call leaves it to the closing
        // activity.
        remindDialog.show();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("groupId", gid);
        // swgId identifies the task being completed. A refusal comes back as a nonzero code and is
        // handled by ResponseDeal.
        jsonObject.put("swgId", data.getSwgId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        finishCall = RestClient.getImApiInterface().finishGroupAction(body);
        finishCall.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            // The response data is parsed only on success. For check-ins its
                            // number field is the count sent with the message, and getIntValue
                            // gives 0 when the field is absent.
                            JSONObject object = JSON.parseObject(result.getData());
                            Intent intent = new Intent("com.sellatia.fakao.action.ACTION_IM_ADD_NEW_MSG");
                            if (type == 1) {
                                intent.putExtra("type", 5);
                                intent.putExtra("content", data.getTitle());
                                // The two message types use different keys for the task title:
                                // content for check-ins and title for homework. A receiver must
                                // read them by these keys.
                                intent.putExtra("number", object.getIntValue("number"));
                            } else {
                                intent.putExtra("type", 6);
                                intent.putExtra("title", data.getTitle());
                            }
                            LocalBroadcastManager.getInstance(HomeworkActivity.this).sendBroadcast(intent);
                            MyApplication.getMyApplication().toast(type == 1 ? "打卡成功" : "作业已完成", Toast.LENGTH_SHORT);
                            // The screen closes only after success. On an error code or an HTTP
                            // failure it stays open so the user can try again.
                            finish();
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("finishGroupAction", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Here cancellation comes only from onDestroy, so no toast is shown for a screen
                // that is closing.
                if (!call.isCanceled()) {
                    remindDialog.dismiss();
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }
}
