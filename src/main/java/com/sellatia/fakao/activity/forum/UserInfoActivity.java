/*
 * Shows a forum user's profile card for the user id passed in the intent, and, on the viewer's own
 * card, lets them pick an identity label. onCreate decides whether the card is the viewer's own by
 * comparing that id with the logged-in forum id. It hides own-only entries for others and
 * prefetches the label list for the owner, then loads the profile with getUser_2. Loaded data
 * lands in forumUser and labelBeanList, which refreshUi, the click handler, onActivityResult and
 * the follow-change receiver all read. A label chosen in ChooseCategoryActivity comes back through
 * onActivityResult and is saved with setUserLabel. All three network calls and the receiver are
 * released in onDestroy.
 */
package com.sellatia.fakao.activity.forum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.entry.ForumUser;
import com.sellatia.fakao.entry.LabelBean;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.BbsTools;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.TitleView;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 用户名片
 */
public class UserInfoActivity extends BaseActivity {
    TitleView titleView;
    ImageView userLogo;
    ImageView vip;
    /**
     * Built with this activity in onCreate and used only by the follow button.
     */
    BbsTools bbsTools;
    TextView name;
    TextView label;
    TextView focus;
    TextView fans;
    TextView article;
    TextView question;
    TextView xinqing;
    TextView reply;
    TextView collection;
    /**
     * Stays hidden until a profile loads whose id differs from the logged-in user.
     */
    TextView follow;//关注或取消关注
    View line1;
    View line2;

    /**
     * The three pending requests, kept so onDestroy can cancel them; each field is replaced by the
     * latest call of its method.
     */
    Call<BaseResponse> getUser;
    Call<BaseResponse> getLabel;
    Call<BaseResponse> setUserLabel;

    /**
     * Null until getUser_2 succeeds; refreshUi and the receiver both do nothing while it is null.
     */
    ForumUser forumUser;
    /**
     * Filled by getLabel and null until then; onUserInfoClick refetches it when it is null or
     * empty.
     */
    List<LabelBean> labelBeanList;

    /**
     * The card owner's forum id from the "userId" extra, 0 when absent.
     */
    int userId;

    /**
     * The target user's id travels as an int extra under "userId".
     */
    public static void startInstantActivity(Context context, int userId) {
        Intent intent = new Intent(context, UserInfoActivity.class);
        intent.putExtra("userId", userId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        userId = getIntent().getIntExtra("userId", 0);
        titleView = (TitleView) findViewById(R.id.title_view);
        userLogo = (ImageView) findViewById(R.id.user_logo);
        name = (TextView) findViewById(R.id.name);
        label = (TextView) findViewById(R.id.label);
        focus = (TextView) findViewById(R.id.focus);
        fans = (TextView) findViewById(R.id.fans);
        article = (TextView) findViewById(R.id.article);
        question = (TextView) findViewById(R.id.question);
        xinqing = (TextView) findViewById(R.id.xinqing);
        reply = (TextView) findViewById(R.id.reply);
        collection = (TextView) findViewById(R.id.collection);
        follow = (TextView) findViewById(R.id.follow);
        line1 = findViewById(R.id.line1);
        line2 = findViewById(R.id.line2);
        vip = (ImageView) findViewById(R.id.vip);

        bbsTools = new BbsTools(this);

        titleView.setTitle("名片");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        follow.setVisibility(View.GONE);

        // For another user's card, own-only entries (replies, collection and their separators) are
        // hidden, the list entries are reworded to "his", and the label, following and fans rows
        // stop responding to clicks. On the viewer's own card the label list is prefetched
        // silently so a label tap can open the chooser without waiting.
        if (userId != MyApplication.getMyApplication().getUserInfo().getForumId()) {
            reply.setVisibility(View.GONE);
            collection.setVisibility(View.GONE);
            line1.setVisibility(View.GONE);
            line2.setVisibility(View.GONE);
            article.setText("他的文章");
            question.setText("他的问答");
            xinqing.setText("他的心情");
            label.setClickable(false);
            focus.setClickable(false);
            fans.setClickable(false);
        } else {
            getLabel(false);
        }
        // The profile loads in both cases, after the branch above.
        getUser_2();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_REFRESH_LIST_FOCUS");
        // The receiver is unregistered in onDestroy, so register and unregister stay paired.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        // The profile and label calls are cancelled here so none finishes after the screen is
        // gone.
        if (getUser != null) {
            getUser.cancel();
        }
        if (getLabel != null) {
            getLabel.cancel();
        }
        if (setUserLabel != null) {
            setUserLabel.cancel();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK result for request code 1022 is handled. Its "id" extra (0 when absent)
        // is matched against labelBeanList, and the first matching label is saved. If nothing
        // matches, nothing is sent.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1022:
                    int id = data.getIntExtra("id", 0);
                    for (LabelBean labelBean : labelBeanList) {
                        if (labelBean.getId() == id) {
                            setUserLabel(labelBean);
                            break;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Copies forumUser into the views and does nothing while it is null. It runs after the profile
     * loads and again when a follow broadcast updates the user.
     */
    private void refreshUi() {
        if (forumUser != null) {
            Glide.with(this).load(forumUser.getAvatar()).apply(GlideOption.getAvatarOpt()).into(userLogo);
            vip.setVisibility(forumUser.isVip() ? View.VISIBLE : View.GONE);
            name.setText(forumUser.getUsername());
            focus.setText(String.format("关注   %s", forumUser.getFollowCount()));
            fans.setText(String.format("粉丝   %s", forumUser.getFollowMeCount()));
            // With no label, the owner sees a dark "set identity label" prompt and other viewers
            // see no label at all. With a label, its name is shown in blue.
            if (TextUtils.isEmpty(forumUser.getLabelName())) {
                label.setTextColor(getResources().getColor(R.color.text_dark));
                if (userId != MyApplication.getMyApplication().getUserInfo().getForumId()) {
                    label.setVisibility(View.GONE);
                } else {
                    label.setText("设置身份标签");
                }
            } else {
                label.setTextColor(getResources().getColor(R.color.item_blue));
                label.setText(forumUser.getLabelName());
            }
            // This check uses the loaded profile's own id rather than the intent's userId.
            if (forumUser.getId() != MyApplication.getMyApplication().getUserInfo().getForumId()) {
                follow.setVisibility(View.VISIBLE);
                // Only the value 1 counts as already followed; any other value shows the follow
                // button.
                if (forumUser.getAlreadyFollow() == 1) {
                    follow.setText("已关注");
                    follow.setBackgroundResource(R.drawable.shape_round2_graybbb);
                } else {
                    follow.setText("关注");
                    follow.setBackgroundResource(R.drawable.shape_round2_text_blue);
                }
                follow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click passes the current follow state and target id to BbsTools and
                        // changes nothing on screen itself. The button is redrawn only when the
                        // focus broadcast handled by the receiver below updates forumUser.
                        bbsTools.follow(forumUser.getAlreadyFollow(), forumUser.getId());
                    }
                });
            }
        }
    }

    /**
     * Sends {"ruserId": the card owner, "userId": the logged-in forum id}. On code 0 it parses the
     * data into forumUser and redraws; error codes and HTTP failures go to ResponseDeal.
     */
    private void getUser_2() {
        remindDialog.show();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", userId);
        jsonObject.put("userId", MyApplication.getMyApplication().getUserInfo().getForumId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        getUser = RestClient.getBBSApi().getUserInfo(body);
        getUser.enqueue(new retrofit2.Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (remindDialog != null) {
                    remindDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            forumUser = JSON.parseObject(result.getData(), ForumUser.class);
                            refreshUi();
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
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

    /**
     * With jumpToList false it is a silent prefetch with no dialog. With true it shows the dialog
     * and opens the chooser once labels arrive. Either way an empty or null list shows an error
     * toast.
     */
    private void getLabel(final boolean jumpToList) {
        if (jumpToList) {
            remindDialog.show();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("isDelete", 1);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        getLabel = RestClient.getBBSApi().getUserLabel(body);
        getLabel.enqueue(new retrofit2.Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (jumpToList) {
                    remindDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            // fastjson's parseArray returns null for null data, which the check
                            // below treats like an empty list.
                            labelBeanList = JSON.parseArray(result.getData(), LabelBean.class);
                            if (labelBeanList != null && labelBeanList.size() > 0) {
                                if (jumpToList) {
                                    // The chooser gets mode 2, the label list as a JSON string, a
                                    // title, and the label text currently on screen.
                                    ChooseCategoryActivity.startInstanceActivity(UserInfoActivity.this, 2, JSON.toJSONString(labelBeanList), "选择身份和标签", label.getText().toString());
                                }
                            } else {
                                MyApplication.getMyApplication().toast("获取标签异常", 0);
                            }
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    if (jumpToList) {
                        remindDialog.dismiss();
                    }
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }


    /**
     * Sends {"id": the logged-in forum id, "userLabel": the chosen label's id}. On success only
     * the label's text is updated; forumUser and the label's colour are left as they were.
     */
    private void setUserLabel(final LabelBean labelBean) {
        remindDialog.show();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", MyApplication.getMyApplication().getUserInfo().getForumId());
        jsonObject.put("userLabel", labelBean.getId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        setUserLabel = RestClient.getBBSApi().setUserLabel(body);
        setUserLabel.enqueue(new retrofit2.Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            label.setText(labelBean.getLabelName());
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
     * Dispatches by view id. Article, question and mood entries pass userId, so they list the card
     * owner's posts, while following (1) and fans (2) open FocusActivity without it.
     */
    public void onUserInfoClick(View v) {
        switch (v.getId()) {
            case R.id.focus:
                FocusActivity.startInstanceActivity(this, 1);
                break;
            case R.id.collection:
                ForumCollectionActivity.startInstantActivity(this);
                break;
            case R.id.label://设置身份标签
                // If the prefetch has not finished, failed or returned nothing, the list is
                // fetched again and the chooser opens on arrival; otherwise the chooser opens at
                // once with the cached list.
                if (labelBeanList == null || labelBeanList.size() == 0) {
                    getLabel(true);
                } else {
                    ChooseCategoryActivity.startInstanceActivity(this, 2, JSON.toJSONString(labelBeanList), "选择身份和标签", label.getText().toString());
                }
                break;
            case R.id.reply:
                MyCommentActivity.startInstanceActivity(this);
                break;
            case R.id.question:
                MyQuestionActivity.startInstanceActivity(this, userId);
                break;
            case R.id.fans:
                FocusActivity.startInstanceActivity(this, 2);
                break;
            case R.id.article:
                MyArticleActivity.startInstanceActivity(this, userId);
                break;
            case R.id.xinqing:
                MyXinqingActivity.startInstantActivity(this, userId);
                break;
        }
    }

    /**
     * Handles follow changes broadcast elsewhere; both extras default to 0 when absent. The change
     * is applied only when a profile is loaded and its id matches the broadcast's userId, and
     * redrawing then flips the follow button.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sellatia.fakao.action.ACTION_REFRESH_LIST_FOCUS".equals(intent.getAction())) {
                int userId = intent.getIntExtra("userId", 0);
                int focus = intent.getIntExtra("focus", 0);
                if (forumUser != null) {
                    if (forumUser.getId() == userId) {
                        forumUser.setAlreadyFollow(focus);
                        refreshUi();
                    }
                }
            }
        }
    };
}
