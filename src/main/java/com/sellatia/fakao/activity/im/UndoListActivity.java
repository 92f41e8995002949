/*
 * Lists the users who have not checked in (type 1) or not finished homework (type 2) for one task,
 * both passed in as JSON, and lets the user send them all a single reminder. The task's remind
 * flag decides whether the title's right text becomes a send-reminder button or a grey
 * already-reminded label. Pressing the button opens a text dialog, and the text is posted to the
 * IM API with the group id, the task id and the whole user list. On success the activity returns
 * the task id with RESULT_OK and closes. The in-flight request is kept in sendCall so that a
 * resend or onDestroy can cancel it.
 */
package com.sellatia.fakao.activity.im;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.dialog.SendSiliaoDialog;
import com.sellatia.fakao.entry.DakaAndHomework;
import com.sellatia.fakao.entry.UndoUser;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.TitleView;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UndoListActivity extends BaseActivity {

    TitleView titleView;
    List<UndoUser> undoUsers;
    ListView listView;
    DakaAndHomework dakaAndHomework;
    int type;
    /**
     * Holds the pending reminder request so that a newer send or onDestroy can cancel it.
     */
    Call<BaseResponse> sendCall;
    /**
     * userData is a JSON array of UndoUser and dakaData is one DakaAndHomework object; type 1 or 2
     * picks the title and whether the deadline is checked. The result arrives at request code 1.
     */
    public static void startInstanceActivity(Activity context, String userData, String dakaData, int type) {
        Intent intent = new Intent(context, UndoListActivity.class);
        intent.putExtra("userData", userData);
        intent.putExtra("dakaData", dakaData);
        intent.putExtra("type", type);
        context.startActivityForResult(intent, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_undo_list);
        undoUsers = JSON.parseArray(getIntent().getStringExtra("userData"), UndoUser.class);
        dakaAndHomework = JSON.parseObject(getIntent().getStringExtra("dakaData"), DakaAndHomework.class);
        type = getIntent().getIntExtra("type", 0);
        titleView = findViewById(R.id.title_view);
        listView = findViewById(R.id.list_view);
        // Any type other than 1 or 2 leaves the title unset.
        switch (getIntent().getIntExtra("type", 0)){
            case 1:
                titleView.setTitle("未打卡");
                break;
            case 2:
                titleView.setTitle("未完成");
                break;
        }
        // Without a parsed user list no adapter is attached, so the list stays empty.
        if (undoUsers != null){
            listView.setAdapter(new Adapter());
        }
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Without task data, no right-hand action or label is shown.
        if (dakaAndHomework != null){
            if (dakaAndHomework.getIsRemind() == 1){
                titleView.rightText1.setText("一键提醒");
                titleView.rightText1.setTextColor(getResources().getColor(R.color.text_blue));
                titleView.rightText1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        long current = System.currentTimeMillis();
                        // The deadline blocks only check-in reminders. If endDate has passed and
                        // type is 1, a toast says the check-in has expired, while type 2 still
                        // sends. endDate is compared with currentTimeMillis, so it is read as
                        // epoch milliseconds.
                        if (current > dakaAndHomework.getEndDate() && type == 1){
                            MyApplication.getMyApplication().toast("打卡已过时效", 0);
                        } else {
                            new SendSiliaoDialog(UndoListActivity.this, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The dialog passes its EditText as the clicked view, and that
                                    // text becomes the reminder content.
                                    sendNotice(((EditText) v).getText().toString());
                                }
                            }).show();
                        }

                    }
                });
            } else {
                titleView.rightText1.setText("已提醒");
                titleView.rightText1.setTextColor(getResources().getColor(R.color.gray666));
            }
            titleView.rightText1.setVisibility(View.VISIBLE);
        }
    }

    class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return undoUsers.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(UndoListActivity.this).inflate(R.layout.item_contact, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            holder.name.setText(undoUsers.get(position).getNickName());
            Glide.with(UndoListActivity.this).load(undoUsers.get(position).getAvatar()).apply(GlideOption.getAvatarOpt()).into(holder.avatar);
            // The top spacer shows only on the first row and the divider hides only on the last;
            // with one user, both apply to the same row.
            holder.top.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            holder.line.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }

    class Holder {

        TextView name;
        ImageView avatar;
        View line;
        View top;

        public Holder(View root) {
            name = root.findViewById(R.id.name);
            avatar = root.findViewById(R.id.img);
            line = root.findViewById(R.id.blank);
            top = root.findViewById(R.id.top);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling here makes Retrofit report a cancelled failure, which the onFailure guard
        // ignores.
        if (sendCall != null){
            sendCall.cancel();
        }
        super.onDestroy();
    }

    /**
     * Shows the progress dialog and cancels any earlier send so only one request is in flight. It
     * then posts groupId, swgId, the whole undoUsers list as rusers, and the typed content as a
     * JSON body.
     */
    private void sendNotice(String content){
        if (!remindDialog.isShowing()){
            remindDialog.show();
        }
        if (sendCall != null){
            sendCall.cancel();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("groupId", dakaAndHomework.getGroupId());
        jsonObject.put("swgId", dakaAndHomework.getSwgId());
        jsonObject.put("rusers", undoUsers);
        jsonObject.put("content", content);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        sendCall = RestClient.getImApiInterface().sendNotice(body);
        sendCall.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                // Server code 0 means success, and any other code goes to ResponseDeal. A null
                // body only dismisses the dialog.
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            MyApplication.getMyApplication().toast("已发送提醒", 0);
                            Intent intent = new Intent();
                            // swgId is returned so the caller can tell which task was reminded.
                            intent.putExtra("swgId", dakaAndHomework.getSwgId());
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Cancelled calls, from a resend or from onDestroy, skip the dismiss and the
                // failure toast, leaving the dialog to the newer request.
                if (!call.isCanceled()) {
                    remindDialog.dismiss();
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }
}
