/*
 * Shows a preview of a forum post passed in through the intent and, when the publish button is
 * tapped, asks the forum API to repost it for the current user. onCreate reads the post, fills in
 * the author, content and (for articles) title, and styles the preview by the post's plant id.
 * post() builds the JSON request and keeps the pending call in postArticle. Keeping the call lets
 * a second tap or onDestroy cancel it. On success it broadcasts a refresh for that plant, shows a
 * toast and closes the screen.
 */
package com.sellatia.fakao.activity.forum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.entry.MainPost;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.TitleView;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 转发到论坛
 */
public class TransendActivity extends BaseActivity {
    TitleView titleView;
    ImageView img;
    TextView name;
    TextView title;
    TextView content;

    /**
     * Read back in onCreate from the "mainPost" extra; every later step, including post(), assumes
     * it is non-null.
     */
    MainPost mainPost;
    /**
     * The in-flight repost request, or null before the first tap; both post() and onDestroy cancel
     * it.
     */
    Call<BaseResponse> postArticle;

    /**
     * The post travels as a Serializable extra under the key "mainPost", which onCreate casts back
     * to MainPost.
     */
    public static void startInstantActivity(Context context, MainPost mainPost) {
        Intent intent = new Intent(context, TransendActivity.class);
        intent.putExtra("mainPost", mainPost);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transend);
        mainPost = (MainPost) getIntent().getSerializableExtra("mainPost");
        titleView = (TitleView) findViewById(R.id.title_view);
        img = (ImageView) findViewById(R.id.img);
        name = (TextView) findViewById(R.id.name);
        title = (TextView) findViewById(R.id.title);
        content = (TextView) findViewById(R.id.content);

        titleView.setTitle("转发");
        titleView.rightText1.setTextColor(getResources().getColor(R.color.text_blue));
        titleView.rightText1.setText("发布");
        titleView.rightText1.setVisibility(View.VISIBLE);
        titleView.rightText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post();
            }
        });
        titleView.leftText.setTextColor(getResources().getColor(R.color.gray999999));
        titleView.leftText.setText("取消");
        titleView.leftText.setVisibility(View.VISIBLE);
        titleView.leftText.setTextSize(14);
        titleView.leftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The title starts hidden; only the default (article) branch of the switch below shows it
        // again.
        title.setVisibility(View.GONE);

        //设置顶部显示
        content.setText(mainPost.getSubContentWithImg());
        name.setText(String.format("@%s", mainPost.getRuserName()));
        // An ruser id of exactly 7747 hides the content line; every other id shows it.
        if (mainPost.getRuserId() == 7747) {
            content.setVisibility(View.GONE);
        } else {
            content.setVisibility(View.VISIBLE);
        }
        // The plant id picks the icon and text style: 1 gives the mood icon with two 12sp normal
        // lines, 4 gives the question icon with two 14sp bold lines, and any other value is
        // treated as an article that shows its title above one 12sp line.
        switch (mainPost.getPlantId()) {
            case 1://心情
                img.setImageResource(R.drawable.reply_xinqing);
                img.setBackgroundResource(R.drawable.shape_left_round_bluefd2);
                content.setMaxLines(2);
                content.setTextSize(12);
                content.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                break;
            case 4://问答
                img.setImageResource(R.drawable.reply_question);
                img.setBackgroundResource(R.drawable.shape_left_round_yellowde);
                content.setMaxLines(2);
                content.setTextSize(14);
                content.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                break;
            default://文章
                img.setImageResource(R.drawable.reply_article);
                img.setBackgroundResource(R.drawable.shape_left_round_bluefd);
                title.setVisibility(View.VISIBLE);
                title.setText(mainPost.getTitle());
                content.setMaxLines(1);
                content.setTextSize(12);
                content.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling makes Retrofit report the call through onFailure with isCanceled() true,
        // which that callback skips, so no toast or finish() runs after the screen is gone.
        if (postArticle != null) {
            postArticle.cancel();
        }
        super.onDestroy();
    }

    /**
     * Any earlier request is cancelled first, so repeated taps leave only the latest one pending.
     * The body is {"ruserId": current user's forum id, "plantId", "oldPostId": the shown post's
     * id}.
     */
    public void post() {
        if (postArticle != null) {
            postArticle.cancel();
        }
        JSONObject jsonObject = new JSONObject();
        // The dialog is shown only when one exists and is not already up, so a repeated tap does
        // not show it twice.
        if (remindDialog != null && !remindDialog.isShowing()) {
            remindDialog.show();
        }
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getForumId());
        jsonObject.put("plantId", mainPost.getPlantId());
        jsonObject.put("oldPostId", mainPost.getId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        postArticle = RestClient.getBBSApi().transend(body);
        postArticle.enqueue(new retrofit2.Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (remindDialog != null) {
                    remindDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        // A non-zero code is a server-side error handed to ResponseDeal; only code
                        // 0 counts as success. A null body does nothing beyond the dialog
                        // dismissal above.
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            // The broadcast carries the post's plant id so listeners can reload
                            // just that plant's list before this screen finishes.
                            Intent intent = new Intent("com.sellatia.fakao.action.ACTION_REFRESH_PLANT_BY_ID");
                            intent.putExtra("plantId", mainPost.getPlantId());
                            LocalBroadcastManager.getInstance(TransendActivity.this).sendBroadcast(intent);
                            MyApplication.getMyApplication().toast("发布成功", 0);
                            finish();
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Calls cancelled by post() or onDestroy also end here; skipping them avoids a
                // network-failure toast for a cancel.
                if (!call.isCanceled()) {
                    if (remindDialog != null) {
                        remindDialog.dismiss();
                    }
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }
}
