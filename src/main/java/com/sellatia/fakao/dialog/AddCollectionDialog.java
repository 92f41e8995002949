/*
 * Dialog that lets the user type a phrase and save it to the server through the IM API's
 * addCollection call. The OK button checks that the trimmed text is not empty and contains no
 * emoji; submit then builds a JSON body and enqueues the request, with a RemindDialog shown while
 * it runs. On a zero result code the listener receives the content and the dialog closes. dismiss
 * cancels any request still in flight, which is why onFailure ignores canceled calls.
 */
package com.sellatia.fakao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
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
import com.sellatia.fakao.widget.RemindDialog;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddCollectionDialog extends Dialog {

    String TAG = "RatingDialog";

    Context context;
    OnOkClickListener listener;

    EditText editContent;

    private TextView cancel;
    private TextView ok;

    /**
     * Holds the last request sent, so that dismiss can cancel it.
     */
    Call<BaseResponse> addCollection;
    RemindDialog remindDialog;

    public AddCollectionDialog(@NonNull Context context, OnOkClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        remindDialog = new RemindDialog(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_add_collection);
        WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
        // The dialog width is set to 90% of the screen width, for example 972 px on a 1080 px
        // screen after the int cast.
        p.width = (int) (DeviceUtil.getScreenWidth(context) * 0.9);
        getWindow().setAttributes(p);
        // Outside taps do not close the dialog, so only the buttons end it.
        setCanceledOnTouchOutside(false);

        editContent = findViewById(R.id.edit_content);

        cancel = findViewById(R.id.cancel);
        ok = findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks run on the trimmed text, so input of only spaces is rejected; submit
                // still sends the text as typed, surrounding spaces included.
                if(TextUtils.isEmpty(editContent.getText().toString().trim())){
                    MyApplication.getMyApplication().toast("请输入常用语", Toast.LENGTH_SHORT);
                    return;
                } else if (DeviceUtil.containsEmoji(editContent.getText().toString().trim())) {
                    MyApplication.getMyApplication().toast("内容不能包含表情字符", Toast.LENGTH_SHORT);
                    return;
                }
                submit();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        DeviceUtil.showSoftKeyboard(context);
    }


    private void submit(){
        final JSONObject jsonObject = new JSONObject();
        // The body carries the current user's id, the content and type 3.
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("content", editContent.getText().toString());
        jsonObject.put("type", 3);

        // The progress dialog is shown only if it is not already visible.
        if(!remindDialog.isShowing()){
            remindDialog.show();
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),jsonObject.toJSONString());
        addCollection = RestClient.getImApiInterface().addCollection(requestBody);
        addCollection.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if(result != null){
                        // A non-zero code is handed to ResponseDeal and the dialog stays open; a
                        // null body does nothing beyond the progress dialog already being hidden.
                        if(result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        }else{
                            MyApplication.getMyApplication().toast("提交成功", Toast.LENGTH_SHORT);
                            // The content is read back from the JSON that was sent, so the
                            // listener gets exactly that text; the listener must be non-null by
                            // this point.
                            listener.onCollectionOk(jsonObject.getString("content"));
                            dismiss();
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }
            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A canceled call comes from dismiss, which has already hidden the progress
                // dialog, so nothing is shown.
                if(!call.isCanceled()) {
                    remindDialog.dismiss();
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    @Override
    public void dismiss() {
        // Cancels any pending request so its callback does not act on a closed dialog, then closes
        // the keyboard and the progress dialog before the base dismiss.
        if(addCollection != null){
            addCollection.cancel();
        }
        DeviceUtil.hideSoftKeyboard(context, editContent);
        remindDialog.dismiss();
        super.dismiss();
    }

    /**
     * Receives the saved text after the server accepts it.
     */
    public interface OnOkClickListener {
        void onCollectionOk(String content);
    }
}
