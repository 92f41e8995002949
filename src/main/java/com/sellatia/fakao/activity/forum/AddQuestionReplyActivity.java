/*
 * Composes an answer to a forum post that the caller passes in the intent, then returns the
 * created reply. A watcher updates a character counter as the user types. The publish button
 * rejects blank input, locks itself for two seconds and sends the reply. On a zero result code the
 * reply parsed from the response goes back to the caller with RESULT_OK and the screen closes.
 */
package com.sellatia.fakao.activity.forum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.entry.MainPost;
import com.sellatia.fakao.entry.Reply;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.TitleView;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddQuestionReplyActivity extends BaseActivity{
    MainPost mainPost;
    TitleView titleView;
    EditText editContent;
    TextView count;

    Call<BaseResponse> replyCall;

    /**
     * Started for a result with request code 1023; the caller reads the new Reply from the "reply"
     * extra.
     */
    public static void startInstantActivity(Activity context, MainPost mainPost){
        Intent intent = new Intent(context,AddQuestionReplyActivity.class);
        intent.putExtra("mainPost",mainPost);
        context.startActivityForResult(intent,1023);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_question_reply);
        // The post must be in the intent, because the title and every request field read from it
        // without a null check.
        mainPost = (MainPost) getIntent().getSerializableExtra("mainPost");
        titleView = (TitleView) findViewById(R.id.title_view);
        editContent = (EditText) findViewById(R.id.edit_content);
        count = (TextView) findViewById(R.id.count);
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView.leftText.setText(mainPost.getSubContent());
        titleView.leftText.setTextSize(16);
        titleView.leftText.setVisibility(View.VISIBLE);

        titleView.rightText1.setText("发布");
        titleView.rightText1.setTextSize(14);
        titleView.rightText1.setTextColor(getResources().getColor(R.color.text_blue));
        titleView.rightText1.setVisibility(View.VISIBLE);
        editContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Displays the current length against 2000 on each edit, for example 37/2000.
                AddQuestionReplyActivity.this.count.setText(String.format("%s/2000",s.length()));
            }
        });
        titleView.rightText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means input made only of whitespace is treated as empty and nothing is
                // sent.
                if (TextUtils.isEmpty(editContent.getText().toString().trim())){
                    MyApplication.getMyApplication().toast("请输入回答内容", Toast.LENGTH_SHORT);
                }else {
                    // The button stays unclickable for 2000 ms to absorb repeated taps. It is
                    // re-enabled by the timer, whether or not the request has finished.
                    titleView.rightText1.setClickable(false);
                    sendReply();
                    titleView.rightText1.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (titleView != null) {
                                titleView.rightText1.setClickable(true);
                            }
                        }
                    }, 2000);
                }
            }
        });
    }

    private void sendReply(){
        if (!remindDialog.isShowing()){
            remindDialog.show();
        }
        // A reply still in flight is cancelled, so only one request is ever outstanding. The
        // cancelled call's onFailure sees isCanceled and stays quiet.
        if (replyCall != null){
            replyCall.cancel();
        }
        JSONObject jsonObject = new JSONObject();
        // ruserId is the current user's forum id, while postUser is the author id of the post
        // being answered.
        jsonObject.put("ruserId",MyApplication.getMyApplication().getUserInfo().getForumId());
        jsonObject.put("plantId",mainPost.getPlantId());
        jsonObject.put("postUser",mainPost.getRuserId());
        jsonObject.put("postId",mainPost.getId());
        jsonObject.put("replyType",3);
        // The trimmed text is sent, matching what the emptiness check tested.
        jsonObject.put("content",editContent.getText().toString().trim());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        replyCall = RestClient.getBBSApi().sendReply(body);
        replyCall.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // The dialog is dismissed before the result is examined, so it closes on success,
                // on a rejection code and on an HTTP error alike.
                remindDialog.dismiss();
                if (response.isSuccessful()){
                    BaseResponse result = response.body();
                    if (result != null){
                        if (result.getCode() != 0){
                            ResponseDeal.dealResponse(result);
                        }else {
                            MyApplication.getMyApplication().toast("提交成功", Toast.LENGTH_SHORT);
                            // The response data is parsed into a Reply and handed back in the
                            // result intent for the calling screen to use.
                            Reply reply = JSON.parseObject(result.getData(),Reply.class);
                            Intent intent = new Intent();
                            intent.putExtra("reply",reply);
                            setResult(RESULT_OK,intent);
                            finish();
                        }
                    }
                }else {
                    // HTTP errors are reported under the label "getSubjectiveExam".
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A cancelled call skips dismissing the dialog and the failure toast, because the
                // request that replaced it now owns the dialog.
                if (!call.isCanceled()){
                    remindDialog.dismiss();
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });

    }

}
