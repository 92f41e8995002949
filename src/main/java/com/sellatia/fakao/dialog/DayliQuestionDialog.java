/*
 * Shows a dialog for one daily question, in one of two modes chosen by checkType. When checkType
 * is 1, OK opens a web page; otherwise OK posts the question to the group over Retrofit. Two
 * toggle buttons set type to 1 or 2, which picks the question or answer URL to view, or the type
 * value to send. onPostSuccess fires only when the server returns code 0, and every completed
 * response closes the dialog.
 */
package com.sellatia.fakao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.WebActivity;
import com.sellatia.fakao.entry.PostDailyQuestion;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.RemindDialog;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DayliQuestionDialog extends Dialog implements View.OnClickListener {
    String TAG = "RatingDialog";
    Context context;
    TextView sendQuestion,sendAnswer,title;
    private TextView cancel,ok;
    RemindDialog remindDialog;
    String gid;
    /**
     * Either 1 or 2 and set by the toggle buttons; it starts at 1, matching the question button.
     */
    int type = 1;
    PostDailyQuestion dailyQuestion;
    int checkType;
    /**
     * The pending send request, cancelled when a new send starts or the dialog is dismissed.
     */
    Call<BaseResponse> addCollection;
    OnPostSuccess onPostSuccess;

    public DayliQuestionDialog(@NonNull Context context,String gid,PostDailyQuestion dailyQuestion,int checkType,OnPostSuccess onPostSuccess) {
        super(context);
        this.context = context;
        this.gid = gid;
        this.dailyQuestion = dailyQuestion;
        this.checkType = checkType;
        this.onPostSuccess = onPostSuccess;
        remindDialog = new RemindDialog(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dayli_question);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // The dialog is 90% of the screen width, e.g. a 1080px screen gives 972px.
        layoutParams.width = (int) (DeviceUtil.getScreenWidth(context)*0.9);
        getWindow().setAttributes(layoutParams);
        setCanceledOnTouchOutside(false);

        sendQuestion = (TextView) findViewById(R.id.send_question);
        sendAnswer = (TextView) findViewById(R.id.send_answer);
        cancel = (TextView) findViewById(R.id.cancel);
        ok = (TextView) findViewById(R.id.ok);
        title = (TextView) findViewById(R.id.title);
        // checkType 1 puts the dialog in view mode; any other value means publish mode.
        title.setText(checkType==1?"查看":"发布");
        ok.setOnClickListener(this);
        cancel.setOnClickListener(this);
        sendQuestion.setOnClickListener(this);
        sendAnswer.setOnClickListener(this);
    }

    /**
     * Builds the JSON body from the logged-in user's id, the group id, the current type and the
     * question's id and title. It then shows the loading dialog, cancels any earlier send and
     * enqueues a new one.
     */
    private void submit(){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("groupId",gid);
        jsonObject.put("type",type);
        jsonObject.put("ppdtId",dailyQuestion.getPpdtId());
        jsonObject.put("title",dailyQuestion.getTitle());
        if (!remindDialog.isShowing()){
            remindDialog.show();
        }
        if (addCollection!=null) addCollection.cancel();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),jsonObject.toJSONString());
        addCollection = RestClient.getImApiInterface().sendDayliQuestion(body);
        addCollection.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                if (response.isSuccessful()){
                    BaseResponse result = response.body();
                    if (result!=null){
                        // An error code is passed to ResponseDeal and the dialog closes without
                        // calling onPostSuccess.
                        if (result.getCode()!=0){
                            ResponseDeal.dealResponse(result);
                            dismiss();
                            return;
                        }else{
                            onPostSuccess.onSuccess();
                            MyApplication.getMyApplication().toast("发送成功",Toast.LENGTH_SHORT);
                        }
                    }
                }else ResponseDeal.dealHttpResponse("getSubjectiveExam",response.code());

                // Reached after a success, after an HTTP error, and after a successful response
                // with a null body, so each of these closes the dialog.
                dismiss();
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A cancelled call returns quietly; any other failure keeps the dialog open so the
                // user can try again.
                if(call.isCanceled()){
                    return;
                }
                remindDialog.dismiss();
                t.printStackTrace();
                MyApplication.getMyApplication().toastNetFailure();
            }
        });
    }

    @Override
    public void dismiss() {
        if (addCollection!=null) addCollection.cancel();
        remindDialog.dismiss();
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ok:
                // In view mode OK opens the question or answer URL, depending on type, in
                // WebActivity and leaves this dialog open.
                if (checkType==1) WebActivity.startWebActivity(context,type==1?dailyQuestion.getQuestionUrl():dailyQuestion.getAnswerUrl(),dailyQuestion.getTitle());
                else submit();
                break;
            case R.id.cancel:
                dismiss();
                break;
            case R.id.send_question:
                // Swaps the highlight so that only the question button looks active; the answer
                // case below mirrors it.
                type=1;
                sendQuestion.setBackgroundResource(R.drawable.shape_round2_item_blue);
                sendQuestion.setTextColor(context.getResources().getColor(R.color.white));
                sendAnswer.setBackgroundResource(R.drawable.shape_round2_grayf4);
                sendAnswer.setTextColor(context.getResources().getColor(R.color.text_dark));
                break;
            case R.id.send_answer:
                type=2;
                sendAnswer.setBackgroundResource(R.drawable.shape_round2_item_blue);
                sendAnswer.setTextColor(context.getResources().getColor(R.color.white));
                sendQuestion.setBackgroundResource(R.drawable.shape_round2_grayf4);
                sendQuestion.setTextColor(context.getResources().getColor(R.color.text_dark));
                break;
        }


    }

    public interface OnPostSuccess{
        void onSuccess();
    }
}
