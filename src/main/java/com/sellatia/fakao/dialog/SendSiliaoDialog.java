/*
 * Collects a text in a centered dialog and either hands it to a caller-supplied click listener or
 * sends it as a one-to-one IM message to every id in a list. In list mode a reminder dialog stays
 * up while the ok handler schedules one send per id. Each send reports back through the callback
 * in sendCustomMessage, and the shared successCount decides when both dialogs close. Every send
 * outcome is also posted to a log API through log, and the dismiss override ties keyboard hiding
 * and the reminder dialog to any close of this dialog.
 */
package com.sellatia.fakao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.CustomMessage;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.widget.RemindDialog;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SendSiliaoDialog extends Dialog {
    String TAG = "RatingDialog";
    private TextView cancel, ok;
    EditText editContent;
    TextView title;
    Context context;
    View.OnClickListener listener;

    /**
     * Recipient ids, set only by the list constructor; the listener constructor leaves it null,
     * and its ok click takes the listener branch instead.
     */
    List<String> uid;

    /**
     * Reminder dialog shown while messages go out; it is created only by the list constructor,
     * which is why dismiss and the callbacks check it for null.
     */
    RemindDialog remindDialog;

    /**
     * Listener mode: the ok click passes the EditText to this listener, and onCreate retitles the
     * dialog and caps input at 200 characters.
     */
    public SendSiliaoDialog(@NonNull Context context, View.OnClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    /**
     * List mode: each id in uid receives the entered text as its own C2C message.
     */
    public SendSiliaoDialog(@NonNull Context context, List<String> uid) {
        super(context);
        this.context = context;
        this.uid = uid;
        remindDialog = new RemindDialog(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_send_siliao);

        WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
        // Width is 90% of the screen width, truncated to int; a 1080 px wide screen gives 972 px.
        p.width = (int) (DeviceUtil.getScreenWidth(context) * 0.9);    //宽度为屏幕宽度的90%
        getWindow().setAttributes(p);     //设置生效

        // Outside touches are ignored, so the dialog closes through cancel, the back key, send
        // completion or a caller's dismiss.
        setCanceledOnTouchOutside(false);

        editContent = (EditText) findViewById(R.id.edit_content);
        cancel = (TextView) findViewById(R.id.cancel);
        ok = (TextView) findViewById(R.id.ok);
        title = (TextView) findViewById(R.id.title);
        if (listener != null) {
            title.setText("一键提醒");
            editContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        }

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks use the trimmed text, so whitespace-only input counts as empty and
                // stops here with a toast; the text sent later is the untrimmed one.
                if (TextUtils.isEmpty(editContent.getText().toString().trim())) {
                    MyApplication.getMyApplication().toast("请输入内容", Toast.LENGTH_SHORT);
                    return;
                }
                if (DeviceUtil.containsEmoji(editContent.getText().toString().trim())) {
                    MyApplication.getMyApplication().toast("内容不能包含表情字符", Toast.LENGTH_SHORT);
                    return;
                }

                // With a listener the dialog stays open, so closing it is up to the listener.
                if (listener != null) {
                    listener.onClick(editContent);
                } else {
                    remindDialog.show();
                    // Sends are spread out: id i is posted i*20 ms after the click, so three ids
                    // go out at 0, 20 and 40 ms, all on the thread that handled the click.
                    for (int i = 0; i < uid.size(); i++) {
                        String id = uid.get(i);
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                // The text is read when the Runnable runs, not at click time, so
                                // edits made during the delay change later messages.
                                TIMMessage timMessage = CustomMessage.createTextMessage(editContent.getText().toString(), null);
                                sendCustomMessage(timMessage, id);

                            }
                        }, i * 20);

                    }
                }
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

    /**
     * Counts send callbacks received so far, errors included; it starts at zero and is compared
     * with uid.size() to tell when every send has reported back.
     */
    int successCount;

    /**
     * Sends one message to the C2C conversation for id; a null message only shows a toast and
     * returns before anything is sent or counted.
     */
    private void sendCustomMessage(TIMMessage timMessage, String id) {
        if (null == timMessage) {
            MyApplication.getMyApplication().toast("创建消息失败", Toast.LENGTH_SHORT);
            return;
        }
        // The wrapper supplies the NormalMessage that feeds both the offline push settings and the
        // log records for this send.
        CustomMessage customMessage = new CustomMessage(timMessage);



        CustomMessage.NormalMessage normalMessage = customMessage.getNormalMessage();

        timMessage.setOfflinePushSettings(CustomMessage.getOffLineMsg(normalMessage, TIMConversationType.C2C));


        // Both callbacks log the outcome, with the error code or "0" as the result code, and bump
        // the shared count. The callback that makes the count equal to the list size closes the
        // reminder and this dialog.
        TIMManager.getInstance().getConversation(TIMConversationType.C2C, id).sendMessage(timMessage, new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onError(int i, String s) {
                log(normalMessage, id, TIMConversationType.C2C, String.valueOf(i));
                successCount++;
                if (successCount == uid.size()) {
                    if (remindDialog != null) {
                        remindDialog.dismiss();
                    }
                    dismiss();
                }
            }

            @Override
            public void onSuccess(TIMMessage timMessage) {
                log(normalMessage, id, TIMConversationType.C2C, "0");
                successCount++;
                if (successCount == uid.size()) {
                    if (remindDialog != null) {
                        remindDialog.dismiss();
                    }
                    dismiss();
                }
            }
        });

    }

    /**
     * Posts one send record to the log API: the sender identifier, the receiver id, 2 for a group
     * conversation or 1 otherwise, the message as JSON, the current time in ms, the type, the
     * content, the network type and the result code. Both response callbacks are empty, so logging
     * never affects the dialog.
     */
    private void log(CustomMessage.NormalMessage normalMessage, String id, TIMConversationType conversation, String code) {
        RestClient.getTestLogApi().log(
                MyApplication.getMyApplication().getUserInfo().getIdentifier(),
                id,
                conversation == TIMConversationType.Group ? 2 : 1,
                JSON.toJSONString(normalMessage),
                System.currentTimeMillis(),
                normalMessage.getType(),
                normalMessage.getContent(),
                DeviceUtil.getNetType(context),
                code).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {

            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Every close path runs through here, so the soft keyboard opened in onCreate is hidden and
     * the reminder dialog closes with this one.
     */
    @Override
    public void dismiss() {
        DeviceUtil.hideSoftKeyboard(context, editContent);
        if (remindDialog != null)
            remindDialog.dismiss();
        super.dismiss();
    }
}
