/*
 * Shows one comment (reply) of a post (mainPost) at the top and its replies below. bind draws both
 * through Holder. onCreate reads both objects from the intent, inflates layout(), points the
 * editor at the comment, draws the head and requests page 1. layout and refreshHead are the points
 * a subclass overrides, as QuestionReplyDetailActivity does. getReply pages replies into
 * replyList, and sendReply posts the editor text under the comment or under currentReply. vote
 * flips votes locally and sends them, and deleteReply broadcasts the removed id so the receiver
 * greys the row. reply is changed in place and handed back on back.
 */
package com.sellatia.fakao.activity.forum;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.dialog.BaseHintDialog;
import com.sellatia.fakao.dialog.BottomChooseDialog;
import com.sellatia.fakao.entry.MainPost;
import com.sellatia.fakao.entry.Reply;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DateUtil;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.DialogUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.TitleView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One comment of a post with the replies under it, oldest first and paged, and an editor that
 * answers the comment or one of its replies. Likes change at once and are sent without waiting;
 * going back hands the comment (with its like state) and the post to ArticleDetailActivity.
 */
public class SecondReplyActivity extends BaseActivity {
    /**
     * Both come from the intent and must be present, because the title, the head and every request
     * read them. reply is updated in place and returned to the caller.
     */
    MainPost mainPost;
    Reply reply;
    /**
     * The reply the editor answers; null answers the comment itself.
     */
    Reply currentReply;
    /**
     * Backing list of Adapter; page 1 replaces it and later pages append to it.
     */
    List<Reply> replyList;

    TitleView titleView;
    /**
     * Wraps the R.id.reply_head view and is drawn by bind as the head. Holder looks up the same
     * ids as an item_comment row, and bind writes to all of them.
     */
    Holder head;
    ListView listView;
    Adapter adapter;
    EditText editContent;
    TextView count;
    TextView submit;

    /**
     * pageNum is the 1-based page to fetch next. isLoading blocks overlapping scroll loads, and
     * isOver stops paging after a short page.
     */
    int pageRow = 20;
    int pageNum = 1;
    boolean isLoading;
    boolean isOver;

    /**
     * Held so they can be cancelled. getReply, replyCall and deleteReply are cancelled in
     * onDestroy; getReply and replyCall are also cancelled before a new one of the same kind
     * starts.
     */
    Call<BaseResponse> getReply, replyCall, likeCall, deleteReply;

    /**
     * Started for a result with request code 1025; the result carries "mainPost" and "reply".
     */
    public static void startInstantActivity(Activity context, MainPost mainPost, Reply reply) {
        Intent intent = new Intent(context, SecondReplyActivity.class);
        intent.putExtra("mainPost", mainPost);
        intent.putExtra("reply", reply);
        context.startActivityForResult(intent, 1025);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // layout() comes first because every findViewById below searches the view it inflates, so
        // a subclass layout must hold these ids.
        setContentView(layout());
        // Both extras are Serializable. The casts expect a MainPost and a Reply under these keys,
        // as startInstantActivity puts them.
        mainPost = (MainPost) getIntent().getSerializableExtra("mainPost");
        reply = (Reply) getIntent().getSerializableExtra("reply");
        titleView = findViewById(R.id.title_view);
        head = new Holder(findViewById(R.id.reply_head));
        listView = findViewById(R.id.list_view);
        editContent = findViewById(R.id.edit_content);
        count = findViewById(R.id.text_num);
        submit = findViewById(R.id.submit);

        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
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
                // Shows the current length against 500, e.g. "12/500" after twelve characters.
                count.setText(String.format("%s/500", s.length()));
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReply();
                // Taps are ignored for two seconds so the same text is not sent twice.
                submit.setClickable(false);
                submit.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        submit.setClickable(true);
                    }
                }, 2000);
            }
        });

        replyList = new ArrayList<>();
        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires only when scrolling stops with the last visible row past count minus
                // three, e.g. with 20 rows once row 18 shows. It also needs no load running and
                // pages left.
                if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() > view.getCount() - 3 && !isLoading && !isOver) {
                    getReply();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // answer(null) sets the hint from reply first, refreshHead then draws the head from the
        // intent data, and getReply fetches page 1. That page's totalCount then updates the reply
        // count.
        answer(null);
        refreshHead();
        getReply();

        IntentFilter intentFilter = new IntentFilter();
        // deleteReply sends this same action, so this screen hears its own deletions through the
        // receiver.
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_DELETE_REPLY");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        if (getReply != null) {
            getReply.cancel();
        }
        if (replyCall != null) {
            replyCall.cancel();
        }
        if (deleteReply != null) {
            deleteReply.cancel();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // setResult has to come before super.onBackPressed finishes the activity, or the caller
        // would not get the updated mainPost and reply.
        Intent intent = new Intent();
        intent.putExtra("mainPost", mainPost);
        intent.putExtra("reply", reply);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    /**
     * Default layout; a subclass may return its own, which must contain the views looked up in
     * onCreate.
     */
    protected int layout() {
        return R.layout.activity_second_reply;
    }

    protected void refreshHead() {
        // The title counts the comment's replies, e.g. "3条回复". It is redrawn whenever the count or
        // the votes change.
        titleView.setTitle(String.format("%s条回复", reply.getSubReplyCount()));
        bind(head, reply, true);
    }

    /**
     * Points the editor at a reply, or at the comment itself for null.
     */
    private void answer(Reply target) {
        currentReply = target;
        // The hint names the author being answered. sendReply picks parentId from currentReply the
        // same way.
        editContent.setHint("回复@" + (target == null ? reply : target).getRuserName());
    }

    private void getReply() {
        isLoading = true;
        JSONObject jsonObject = new JSONObject();
        // parentId selects the replies under this comment, pageRow and pageNum pick the slice, and
        // plantId is the post's section.
        jsonObject.put("userId", MyApplication.getMyApplication().getUserInfo().getForumId());
        jsonObject.put("postId", mainPost.getId());
        jsonObject.put("parentId", reply.getId());
        jsonObject.put("orderType", 2);
        jsonObject.put("pageRow", pageRow);
        jsonObject.put("pageNum", pageNum);
        jsonObject.put("plantId", mainPost.getPlantId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        // Cancelling the earlier request keeps a stale page from landing after a reset, e.g. when
        // sendReply restarts at page 1 while a later page is still loading.
        if (getReply != null) {
            getReply.cancel();
        }
        getReply = RestClient.getBBSApi().getReply(body);
        getReply.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                isLoading = false;
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            // Page 1 replaces the list, so a reload after sending shows each reply
                            // once.
                            if (pageNum == 1) {
                                replyList.clear();
                            }
                            JSONObject object = JSON.parseObject(result.getData());
                            JSONArray array = object == null ? null : object.getJSONArray("list");
                            List<Reply> temp = array == null ? new ArrayList<Reply>() : JSON.parseArray(array.toString(), Reply.class);
                            replyList.addAll(temp);
                            // A short page is the last one; pageNum moves on only after a full page.
                            isOver = temp.size() < pageRow;
                            if (!isOver) {
                                pageNum++;
                            }
                            if (object != null) {
                                // totalCount replaces the count held in reply, which is also what
                                // the caller receives on back.
                                reply.setSubReplyCount(object.getIntValue("totalCount"));
                                refreshHead();
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getReply", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                isLoading = false;
                // A cancel comes from onDestroy or from a newer getReply, so it gets no error
                // toast.
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    private void sendReply() {
        // Blank or whitespace-only text is refused before any request, and the content sent is
        // trimmed the same way.
        if (TextUtils.isEmpty(editContent.getText().toString().trim())) {
            MyApplication.getMyApplication().toast("请输入内容", Toast.LENGTH_SHORT);
            return;
        }
        // remindDialog stays up until the response, or a non-cancelled failure, dismisses it.
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        if (replyCall != null) {
            replyCall.cancel();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getForumId());
        jsonObject.put("plantId", mainPost.getPlantId());
        jsonObject.put("postUser", mainPost.getRuserId());
        jsonObject.put("postId", mainPost.getId());
        jsonObject.put("replyType", mainPost.getPlantId() == 1 ? 2 : 1);
        jsonObject.put("content", editContent.getText().toString().trim());
        // The new reply goes under the chosen reply if one was picked, and otherwise under the
        // comment itself.
        jsonObject.put("parentId", (currentReply == null ? reply : currentReply).getId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        replyCall = RestClient.getBBSApi().sendReply(body);
        replyCall.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            MyApplication.getMyApplication().toast("提交成功", Toast.LENGTH_SHORT);
                            // On success the editor is cleared, the keyboard hidden and the target
                            // reset to the comment before the reload.
                            editContent.setText("");
                            DeviceUtil.hideSoftKeyboard(SecondReplyActivity.this, editContent);
                            answer(null);
                            // The list is read again from the top, so the new reply shows in its place.
                            pageNum = 1;
                            getReply();
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("sendReply", response.code());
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
     * Flips the user's like (type 2) or dislike (type 3) of the reply at once, dropping the other
     * one, then sends it without waiting.
     */
    protected void vote(Reply target, int type) {
        // add is true when the chosen vote is not set yet. Example: liking a reply the user had
        // disliked (good 0, bad 1) adds 1 to the like count and sets it. Because bad was 1, the
        // second block then takes 1 off the dislike count and clears it. Pressing like again (good
        // 1) only takes the like back.
        boolean add = (type == 2 ? target.getAlreadyGood() : target.getAlreadyBad()) == 0;
        if (type == 2 || target.getAlreadyGood() == 1) {
            target.setGoodCount(target.getGoodCount() + (type == 2 && add ? 1 : -1));
            target.setAlreadyGood(type == 2 && add ? 1 : 0);
        }
        if (type == 3 || target.getAlreadyBad() == 1) {
            target.setBadCount(target.getBadCount() + (type == 3 && add ? 1 : -1));
            target.setAlreadyBad(type == 3 && add ? 1 : 0);
        }
        // Both the head and the list are redrawn because target may be the comment itself or one
        // of the rows.
        refreshHead();
        adapter.notifyDataSetChanged();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getForumId());
        jsonObject.put("objectId", target.getId());
        jsonObject.put("type", type);
        jsonObject.put("postId", mainPost.getId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        // add picks addZan, otherwise deleteZan. The success toast shows before any answer arrives
        // and both callbacks are empty, so the local counts stand whatever the server returns.
        likeCall = add ? RestClient.getBBSApi().addZan(body) : RestClient.getBBSApi().deleteZan(body);
        MyApplication.getMyApplication().toast(add ? (type == 2 ? "点赞成功" : "点踩成功") : (type == 2 ? "取消点赞成功" : "取消点踩成功"), Toast.LENGTH_SHORT);
        likeCall.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
            }
        });
    }

    private void deleteReply(final Reply target) {
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        // The request takes an array of replies; here it holds only the one being deleted,
        // serialized whole by fastjson.
        List<Reply> replies = new ArrayList<>();
        replies.add(target);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("replyArray", replies);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        deleteReply = RestClient.getBBSApi().deleteReply(body);
        deleteReply.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            MyApplication.getMyApplication().toast("已删除", Toast.LENGTH_SHORT);
                            // The reply stays in replyList. Only the count drops, e.g. from 3 to
                            // 2, and the head is redrawn.
                            reply.setSubReplyCount(reply.getSubReplyCount() - 1);
                            refreshHead();
                            // The receiver below greys the row out, here and on the other screens.
                            Intent intent = new Intent("com.sellatia.fakao.action.ACTION_DELETE_REPLY");
                            intent.putExtra("id", target.getId());
                            LocalBroadcastManager.getInstance(SecondReplyActivity.this).sendBroadcast(intent);
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("deleteReply", response.code());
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
     * Draws a reply into an item_comment row: the comment on top (with its reply count) or a reply
     * under it, which names whom it answers when that is not the comment's author.
     */
    private void bind(Holder holder, final Reply r, final boolean isHead) {
        Glide.with(this).load(r.getAvatar()).apply(GlideOption.getAvatarOpt()).into(holder.userLogo);
        holder.name.setText(r.getRuserName());
        // The badge shows for one fixed user id only.
        holder.guanfang.setVisibility(r.getRuserId() == 7747 ? View.VISIBLE : View.GONE);
        holder.vip.setVisibility(r.isVip() ? View.VISIBLE : View.GONE);
        holder.userLabel.setVisibility(TextUtils.isEmpty(r.getLabelName()) ? View.GONE : View.VISIBLE);
        holder.userLabel.setText(r.getLabelName());
        // createTime is passed to Date as epoch milliseconds.
        holder.date.setText(DateUtil.getMDorHHmm(new Date(r.getCreateTime())));
        // Only live list rows (isDelete 1) that answer someone other than the comment's author get
        // the prefix. E.g. if the comment is by user 5, a reply to user 9 reads "回复@name：text",
        // while a reply to user 5 shows just the text.
        boolean answersOther = !isHead && r.getIsDelete() == 1 && r.getReplyUserId() > 0 && r.getReplyUserId() != reply.getRuserId();
        holder.content.setText(answersOther ? String.format("回复@%s：%s", r.getReplyUserName(), r.getContent()) : r.getContent());
        // isDelete 1 marks a live reply. The receiver sets 2 after a deletion, which turns the
        // text grey.
        holder.content.setTextColor(getResources().getColor(r.getIsDelete() == 1 ? R.color.text_dark : R.color.gray999999));
        holder.commentCount.setVisibility(isHead ? View.VISIBLE : View.GONE);
        // Only the head shows the reply total.
        holder.commentCount.setText(String.format("共%s条回复", r.getSubReplyCount()));
        holder.zan.setText(r.getZanString());
        Drawable drawable = getResources().getDrawable(r.getAlreadyGood() == 1 ? R.drawable.comment_zan_p : R.drawable.comment_zan_n);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        holder.zan.setCompoundDrawables(drawable, null, null, null);
        holder.zan.setTextColor(getResources().getColor(r.getAlreadyGood() == 1 ? R.color.text_blue : R.color.gray999999));
        // A deleted reply keeps its row but loses its controls.
        int controls = r.getIsDelete() == 1 ? View.VISIBLE : View.GONE;
        holder.zan.setVisibility(controls);
        holder.comment.setVisibility(controls);
        // The head never gets the more button, so the comment itself cannot be deleted or reported
        // here.
        holder.more.setVisibility(isHead ? View.GONE : controls);

        holder.zan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vote(r, 2);
            }
        });
        holder.comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the head the editor answers the comment; on a row it answers that reply.
                answer(isHead ? null : r);
                editContent.requestFocus();
                DeviceUtil.showSoftKeyboard(SecondReplyActivity.this);
            }
        });
        holder.userLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfoActivity.startInstantActivity(SecondReplyActivity.this, r.getRuserId());
            }
        });
        // The user's own reply can be deleted after a confirmation; anyone else's can be reported.
        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ownership is decided by comparing the reply's author with the signed-in forum
                // id.
                if (r.getRuserId() == MyApplication.getMyApplication().getUserInfo().getForumId()) {
                    new BottomChooseDialog(SecondReplyActivity.this, "删除", new BottomChooseDialog.OnOKClickListener() {
                        @Override
                        public void onClick(int position) {
                            // deleteReply runs only from the confirming button; the cancel button
                            // has no listener.
                            DialogUtil.showOnlyHint(SecondReplyActivity.this, "是否删除此条回复", "删除", "取消", new BaseHintDialog.onYesOnclickListener() {
                                @Override
                                public void onYesClick() {
                                    deleteReply(r);
                                }
                            }, null);
                        }
                    }).show();
                } else {
                    new BottomChooseDialog(SecondReplyActivity.this, "举报", new BottomChooseDialog.OnOKClickListener() {
                        @Override
                        public void onClick(int position) {
                            TipOffActivity.startInstantActivity(SecondReplyActivity.this, r);
                        }
                    }).show();
                }
            }
        });
    }

    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return replyList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the Reply; getView reads rows from replyList directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Rows are reused through the Holder kept in the view tag. bind therefore sets every
            // field, visibility included, so no state carries over from a previous row.
            if (convertView == null) {
                convertView = LayoutInflater.from(SecondReplyActivity.this).inflate(R.layout.item_comment, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            bind(holder, replyList.get(position), false);
            // The divider is hidden under the last row only.
            holder.line.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }

    /**
     * Looks up the views of one item_comment row; used for both list rows and the head.
     */
    class Holder {
        TextView name, guanfang, date, content, commentCount, zan, userLabel;
        ImageView userLogo, more, comment, vip;
        View line;

        Holder(View itemView) {
            name = itemView.findViewById(R.id.name);
            guanfang = itemView.findViewById(R.id.guanfang);
            date = itemView.findViewById(R.id.date);
            content = itemView.findViewById(R.id.content);
            commentCount = itemView.findViewById(R.id.comment_count);
            zan = itemView.findViewById(R.id.zan);
            userLogo = itemView.findViewById(R.id.user_logo);
            more = itemView.findViewById(R.id.more);
            comment = itemView.findViewById(R.id.comment);
            line = itemView.findViewById(R.id.line);
            vip = itemView.findViewById(R.id.vip);
            userLabel = itemView.findViewById(R.id.user_label);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sellatia.fakao.action.ACTION_DELETE_REPLY".equals(intent.getAction())) {
                int id = intent.getIntExtra("id", 0);
                // Every matching row is marked rather than removed, so it stays in place, greyed
                // with its controls hidden, and the loaded pages keep their positions.
                for (Reply r : replyList) {
                    if (r.getId() == id) {
                        r.setIsDelete(2);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    };
}
