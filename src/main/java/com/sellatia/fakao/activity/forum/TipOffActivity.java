/*
 * Lets the user report either a forum post or a reply, chosen by the "type" extra set by one of
 * the two start methods. onCreate reads the target from the intent, fills the header with its
 * author, label, time and content, and calls getLabel to fetch the report reasons into
 * labelBeanList. Tapping a reason stores its index in checkPosition, and the adapter redraws with
 * a check drawable on that row. onTipOffClick handles the submit view and requires a chosen reason
 * before send posts the report. On success, a HintDialog built from server counts closes the
 * screen when confirmed.
 */
package com.sellatia.fakao.activity.forum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.dialog.HintDialog;
import com.sellatia.fakao.entry.LabelBean;
import com.sellatia.fakao.entry.MainPost;
import com.sellatia.fakao.entry.Reply;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DateUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.CustomListView;
import com.sellatia.fakao.widget.TitleView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TipOffActivity extends BaseActivity {
    TitleView titleView;
    ImageView userLog;
    TextView name;
    TextView userLabel;
    TextView date;
    TextView submit;
    EditText editContent;
    TextView title;
    TextView content;
    CustomListView listView;

    /**
     * Only one of mainPost and reply comes from the intent, matching type. getSerializableExtra
     * gives null for the other one.
     */
    MainPost mainPost;
    Reply reply;
    List<LabelBean> labelBeanList;

    Adapter adapter;
    /**
     * 1 means a post and 2 means a reply. The same value is sent as "type" in the report.
     */
    int type;
    final int typeArticle = 1;
    final int typeReply = 2;
    /**
     * -1 means no reason is chosen yet, and submit is refused until a row is tapped.
     */
    int checkPosition = -1;
    /**
     * The check mark drawn at the end of the selected reason row.
     */
    Drawable drawable;

    /**
     * Kept so onDestroy can cancel both calls. send also cancels an earlier sendTipOff before
     * starting a new one.
     */
    Call<BaseResponse> getLabel;
    Call<BaseResponse> sendTipOff;

    /**
     * The post variant sets type 1 (typeArticle); the reply variant below sets 2 (typeReply).
     */
    public static void startInstantActivity(Context context, MainPost mainPost) {
        Intent intent = new Intent(context, TipOffActivity.class);
        intent.putExtra("mainPost", mainPost);
        intent.putExtra("type", 1);
        context.startActivity(intent);
    }

    public static void startInstantActivity(Context context, Reply reply) {
        Intent intent = new Intent(context, TipOffActivity.class);
        intent.putExtra("reply", reply);
        intent.putExtra("type", 2);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tip_off);

        mainPost = (MainPost) getIntent().getSerializableExtra("mainPost");
        reply = (Reply) getIntent().getSerializableExtra("reply");
        // Falls back to typeArticle when the extra is absent, in which case mainPost is read
        // below.
        type = getIntent().getIntExtra("type", typeArticle);
        titleView = findViewById(R.id.title_view);
        userLog = findViewById(R.id.user_logo);
        name = findViewById(R.id.name);
        userLabel = findViewById(R.id.user_label);
        date = findViewById(R.id.date);
        submit = findViewById(R.id.submit);
        editContent = findViewById(R.id.edit_content);
        title = findViewById(R.id.title);
        content = findViewById(R.id.content);
        listView = findViewById(R.id.list_view);
        labelBeanList = new ArrayList<>();

        titleView.setTitle("举报");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        drawable = getResources().getDrawable(R.drawable.item_check);
        // setCompoundDrawables needs bounds already set, so the bounds are fixed once here at the
        // drawable's minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

        /**
         * 设置内容
         */
        if (type == typeReply) {
            // Reply header: avatar, name, label, formatted creation time, and content limited to
            // two lines.
            Glide.with(this).load(reply.getAvatar()).apply(GlideOption.getAvatarOpt()).into(userLog);
            name.setText(reply.getRuserName());
            userLabel.setText(reply.getLabelName());
            date.setText(DateUtil.getMDorHHmm(new Date(reply.getCreateTime())));
            content.setText(reply.getContent());
            content.setMaxLines(2);
        } else {
            Glide.with(this).load(mainPost.getAvatar()).apply(GlideOption.getAvatarOpt()).into(userLog);
            name.setText(mainPost.getRuserName());
            userLabel.setText(mainPost.getLabelName());
            date.setText(DateUtil.getMDorHHmm(new Date(mainPost.getCreateTime())));
            // The post's plant id chooses the layout. Ids 1 and 4 show content only: two lines for
            // 1, and one bold line for 4. Any other id also shows the title plus one line of
            // content, except for post id 7747, whose content is hidden.
            switch (mainPost.getPlantId()) {
                case 1:
                    content.setText(mainPost.getSubContentWithImg());
                    content.setMaxLines(2);
                    break;
                case 4:
                    content.setText(mainPost.getSubContentWithImg());
                    content.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    content.setMaxLines(1);
                    break;
                default:
                    title.setVisibility(View.VISIBLE);
                    title.setText(mainPost.getTitle());
                    if (mainPost.getId() != 7747) {
                        content.setText(mainPost.getSubContentWithImg());
                    } else {
                        content.setVisibility(View.GONE);
                    }
                    content.setMaxLines(1);
                    break;
            }
        }

        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only the index is stored. The redraw moves the check mark to the tapped row.
                checkPosition = position;
                adapter.notifyDataSetChanged();
            }
        });
        // Called after the adapter is attached, so the callback's notifyDataSetChanged reaches the
        // list.
        getLabel();
    }

    @Override
    protected void onDestroy() {
        if (getLabel != null) {
            getLabel.cancel();
        }
        if (sendTipOff != null) {
            sendTipOff.cancel();
        }
        super.onDestroy();
    }

    public void onTipOffClick(View view) {
        switch (view.getId()) {
            case R.id.submit:
                // Before any row is tapped, checkPosition is still -1, so this shows a toast
                // instead of sending.
                if (checkPosition < 0) {
                    MyApplication.getMyApplication().toast("请选择举报类型", Toast.LENGTH_SHORT);
                } else {
                    send();
                }
                break;
        }
    }

    /**
     * 提交内容
     */
    private void send() {
        // The dialog stays up during the request and is dismissed by the callbacks, though a
        // cancelled call leaves it up.
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        // Cancelling the earlier request leaves only the latest one in flight. The cancelled
        // call's onFailure skips its dismiss, so the new call's callback closes the dialog.
        if (sendTipOff != null) {
            sendTipOff.cancel();
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", type);
        jsonObject.put("tipType", labelBeanList.get(checkPosition).getLabelName());// 举报类型名称
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getForumId()); // 举报人的forumUserId
        // The optional note is sent trimmed, and only when it is not blank.
        if (!TextUtils.isEmpty(editContent.getText().toString().trim())) {
            jsonObject.put("content", editContent.getText().toString().trim());
        }
        if (type == typeArticle) {
            jsonObject.put("objectUser", mainPost.getRuserId()); // 被举报的用户的forumUserId
            jsonObject.put("objectId", mainPost.getId()); // 被举报的文章或回复的id
        } else {
            // For a reply, the reported user and object come from the reply instead of the post.
            jsonObject.put("objectUser", reply.getRuserId());
            jsonObject.put("objectId", reply.getId());
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        sendTipOff = RestClient.getBBSApi().sendTipOff(body);
        sendTipOff.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // Dismissed before any checks, so the dialog closes on every response path.
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result == null) {
                        return;
                    }
                    if (result.getCode() != 0) {
                        ResponseDeal.dealResponse(result);
                    } else {
                        JSONObject jsonObject = JSON.parseObject(result.getData());
                        if (jsonObject != null) {
                            // getIntValue yields 0 for a missing key. Both counts are handed to
                            // HintDialog.
                            int total = jsonObject.getIntValue("times");
                            int leftTimes = jsonObject.getIntValue("leftTimes");
                            new HintDialog(TipOffActivity.this, total, leftTimes, HintDialog.typeTipOff, new HintDialog.OnOkClickListener() {
                                @Override
                                public void onCLick() {
                                    // The screen closes only when the dialog's OK is pressed, not
                                    // when the report succeeds.
                                    finish();
                                }
                            }).show();
                        } else {
                            MyApplication.getMyApplication().toast("请求失败", Toast.LENGTH_SHORT);
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Calls cancelled by onDestroy or a repeat send skip the dismiss and the toast.
                if (!call.isCanceled()) {
                    remindDialog.dismiss();
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * 拉取举报类型
     */
    private void getLabel() {
        // The dialog is shown until getLabel's callback dismisses it.
        remindDialog.show();
        JSONObject jsonObject = new JSONObject();
        // Sends isDelete 1 and labelType 2 as the filter for the reasons to fetch.
        jsonObject.put("isDelete", 1);
        jsonObject.put("labelType", 2);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        getLabel = RestClient.getBBSApi().getLabel(body);
        getLabel.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result == null) {
                        return;
                    }
                    if (result.getCode() != 0) {
                        ResponseDeal.dealResponse(result);
                    } else {
                        // parseArray can return null. It is replaced by an empty list, since
                        // Adapter.getCount reads its size.
                        labelBeanList = JSON.parseArray(result.getData(), LabelBean.class);
                        if (labelBeanList == null) {
                            labelBeanList = new ArrayList<>();
                        }
                        // An empty result needs no redraw, since the list already shows no rows,
                        // so only a toast is shown.
                        if (labelBeanList.size() > 0) {
                            adapter.notifyDataSetChanged();
                        } else {
                            MyApplication.getMyApplication().toast("获取举报类型异常", Toast.LENGTH_SHORT);
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    remindDialog.dismiss();
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * One row per report reason in labelBeanList. getItem and getItemId both return the position.
     */
    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return labelBeanList.size();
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
            // Each call inflates a new row instead of reusing convertView. A row therefore never
            // carries a check mark from an earlier position, so the drawable only needs to be
            // added, never removed.
            TextView textView = (TextView) LayoutInflater.from(TipOffActivity.this).inflate(R.layout.item_tip_off, parent, false);
            textView.setText(labelBeanList.get(position).getLabelName());
            if (position == checkPosition) {
                textView.setCompoundDrawables(null, null, drawable, null);
            }
            return textView;
        }
    }
}
