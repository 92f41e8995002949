/*
 * Collects the text of a question or follow-up and posts it to addHandOutQuestion. A caller starts
 * this screen for a result with a parentId, where 0 means a new question and a positive id means a
 * follow-up to that question. For a new question, onCreate calls MainActivity.getQuestionTimes(3).
 * The submit button trims the text and rejects empty or emoji content before any request is made.
 * A code-0 answer calls MainActivity.addQuestionTimes (new questions only), toasts, sets RESULT_OK
 * and finishes.
 */
package com.sellatia.fakao.activity;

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

import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.TitleView;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Asks a handout erratum question, or a follow-up to one (parentId). RESULT_OK once the server
 * has it; a new question uses one of today's handout questions.
 */
public class HandoutQuestionActivity extends BaseActivity {
    TitleView titleView;
    EditText editContent;
    TextView count;
    /**
     * 0 for a new question. A positive id marks this as a follow-up to that question and changes
     * the title, the toast and the request.
     */
    int parentId;
    /**
     * The submit request in flight, kept so that a second submit or onDestroy can cancel it.
     */
    Call<BaseResponse> addQuestion;

    /**
     * A new question is started with parentId 0.
     */
    public static void startInstanceActivityForeResult(Activity context, int code) {
        startInstanceActivityForeResult(context, code, 0);
    }

    public static void startInstanceActivityForeResult(Activity context, int code, int parentId) {
        Intent intent = new Intent(context, HandoutQuestionActivity.class);
        intent.putExtra("parentId", parentId);
        context.startActivityForResult(intent, code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handout_question);
        parentId = getIntent().getIntExtra("parentId", 0);
        titleView = findViewById(R.id.title_view);
        editContent = findViewById(R.id.edit_content);
        count = findViewById(R.id.count);
        titleView.setTitle(parentId > 0 ? "追问" : "讲义勘误提问");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView.rightText1.setText("提交");
        titleView.rightText1.setTextColor(getResources().getColor(R.color.text_blue));
        titleView.rightText1.setVisibility(View.VISIBLE);
        titleView.rightText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed first, so input made only of spaces counts as empty and is
                // refused.
                String content = editContent.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    MyApplication.getMyApplication().toast("请输入问题", Toast.LENGTH_SHORT);
                } else if (DeviceUtil.containsEmoji(content)) {
                    MyApplication.getMyApplication().toast("内容不能包含表情字符", Toast.LENGTH_SHORT);
                } else {
                    addQuestion(content);
                }
            }
        });
        editContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the current length against 300; for example, 12 characters show as
                // "12/300".
                HandoutQuestionActivity.this.count.setText(String.format("%s/300", s.length()));
            }
        });
        if (parentId == 0) {
            // The counter the new question uses is the handout one.
            MainActivity.getQuestionTimes(3);
        }
    }

    @Override
    protected void onDestroy() {
        if (addQuestion != null) {
            addQuestion.cancel();
        }
        super.onDestroy();
    }

    private void addQuestion(String content) {
        // Shown until either callback dismisses it.
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        // A repeated submit cancels the earlier request, whose onFailure then sees the cancel and
        // stays silent.
        if (addQuestion != null) {
            addQuestion.cancel();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("content", content);
        // parentId 0 is sent as is for a new question.
        jsonObject.put("parentId", parentId);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        addQuestion = RestClient.getStudyApiInterface().addHandOutQuestion(body);
        addQuestion.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // Dismissed on every answer, so on an error the screen stays open with the text
                // kept for another try.
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            // Only a new question calls addQuestionTimes, matching the
                            // getQuestionTimes call made in onCreate only for parentId 0.
                            if (parentId == 0) {
                                MainActivity.addQuestionTimes();
                            }
                            MyApplication.getMyApplication().toast(parentId > 0 ? "你的追问已经提交" : "你的疑问已经提交", Toast.LENGTH_SHORT);
                            // RESULT_OK tells the caller that the question was stored. For
                            // example, the detail screen reloads on it.
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                } else {
                    // HTTP errors go to ResponseDeal with the endpoint name and the status code.
                    ResponseDeal.dealHttpResponse("addHandOutQuestion", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                remindDialog.dismiss();
                // A call cancelled by a newer submit or by onDestroy ends here too, and it gets no
                // toast.
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }
}
