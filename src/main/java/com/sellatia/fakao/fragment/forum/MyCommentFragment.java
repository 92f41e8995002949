/*
 * Shows a paged list of the signed-in user's forum comments, either received or sent depending on
 * the "type" argument, and lets the user reply to received ones. onCreateView wires the views and
 * requests the first page; getComment posts a JSON body to the BBS API and appends each parsed
 * page to myCommentList, which the inner Adapter renders through Holder rows. Scrolling near the
 * end requests the next page until a short page sets isOver. Tapping a row's reply button opens a
 * shared reply box whose unsent text is kept per comment in replyMap, and sendReply posts it. A
 * local broadcast marks deleted comments so their rows re-render.
 */
package com.sellatia.fakao.fragment.forum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.forum.UserInfoActivity;
import com.sellatia.fakao.entry.MyComment;
import com.sellatia.fakao.fragment.BaseFragment;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.BbsTools;
import com.sellatia.fakao.util.DateUtil;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.EmptyView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyCommentFragment extends BaseFragment {

    /**
     * Values for the "type" argument; the same numbers go into the request body, and the adapter
     * shows avatars, names and reply buttons only for received comments.
     */
    public static final int typeReceive = 1;
    public static final int typeSend = 2;

    ListView listView;
    List<MyComment> myCommentList;
    Adapter adapter;
    //已发送为2，收到的为1
    int type;
    /**
     * Paging state: pageNum is the next page to request and advances only after a full page
     * arrives, isOver stops further loads after a short page, and isLoading blocks the scroll
     * listener from starting a second request while one is pending.
     */
    int pageRow = 20;
    int pageNum = 1;
    boolean isOver;
    boolean isLoading;
    EmptyView emptyView;
    /**
     * Kept so onDestroy can cancel a pending page request.
     */
    Call<BaseResponse> getComment;

    View replyLayout;
    View submit; //评论
    EditText editContent;   //评论内容
    TextView count;
    /**
     * currentReply is the comment the reply box is aimed at (null when none is chosen); replyMap
     * holds unsent draft text keyed by comment id, so switching between comments restores each
     * one's text.
     */
    MyComment currentReply;
    Map<Integer, String> replyMap;
    Call<BaseResponse> replyCall;
    BbsTools bbsTools;

    /**
     * Factory that stores the list type in the arguments; onCreateView reads it back and falls
     * back to typeSend when it is absent.
     */
    public static MyCommentFragment getFragment(int type) {
        MyCommentFragment fragment = new MyCommentFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_comment, container, false);
        type = getArguments().getInt("type", typeSend);

        listView = (ListView)v.findViewById(R.id.list_view);
        emptyView = (EmptyView)v.findViewById(R.id.empty_view);
        replyLayout = v.findViewById(R.id.reply_layout);
        submit = v.findViewById(R.id.submit);
        editContent = (EditText) v.findViewById(R.id.edit_content);
        count = (TextView)v.findViewById(R.id.text_num);

        // Only updates the counter label; for 12 typed characters it shows "12/500". No length
        // limit is applied here.
        editContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                count.setText(String.format("%s/500",s.length()));
            }
        });

        // The list, map and adapter must exist before getComment runs, because its callback clears
        // and fills myCommentList and calls notifyDataSetChanged.
        replyMap = new HashMap<>();
        myCommentList = new ArrayList<>();
        pageNum = 1;
        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);

        // First load, with pageNum at 1.
        getComment();

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // State 0 is the idle scroll state, so this fires once scrolling stops. The last
                // visible position must be past count - 3; with 20 rows loaded, positions 18 and
                // 19 qualify. The two flags prevent duplicate or useless requests.
                if (scrollState == 0 && view.getLastVisiblePosition() > (view.getCount() - 3) && !isLoading && !isOver) {
                    getComment();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(editContent.getText().toString())) {
                    MyApplication.getMyApplication().toast("请输入聊天内容", 0);
                } else {
                    sendReply();
                    // Blocks repeat taps for 2 seconds; sendReply also cancels any reply call
                    // still pending, so only the latest submission is in flight.
                    submit.setClickable(false);
                    submit.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            submit.setClickable(true);
                        }
                    }, 2000);
                }
            }
        });
        bbsTools = new BbsTools(getActivity());

        //注册删除评论的广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_DELETE_REPLY");
        // Registered with the activity's local broadcast manager and removed in onDestroy, so the
        // receiver lives as long as the fragment.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
        return v;
    }

    @Override
    public void onDestroy() {
        // Canceling makes pending calls fail as canceled, and both onFailure handlers skip all UI
        // work in that case, so no views are touched after destroy.
        if (getComment != null) {
            getComment.cancel();
        }
        if (replyCall != null) {
            replyCall.cancel();
        }
        bbsTools.cancel();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Requests page pageNum with pageRow rows for the current user and list type; the empty view
     * shows its loading state until a response or failure arrives.
     */
    private void getComment() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getForumId());
        jsonObject.put("type", type);
        jsonObject.put("pageRow", pageRow);
        jsonObject.put("pageNum", pageNum);
        emptyView.setLoading();
        isLoading = true;
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        getComment = RestClient.getBBSApi().getMyComment(body);
        getComment.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                emptyView.setEmpty();
                isLoading = false;
                isOver = false;
                // A response for page 1 replaces the list rather than appending. The list is
                // cleared before the success check, so an error response on page 1 still empties
                // it.
                if (pageNum == 1) {
                    myCommentList.clear();
                }
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        // A non-zero code is passed to ResponseDeal and leaves pageNum unchanged.
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            JSONObject object = JSON.parseObject(result.getData());
                            if (object != null) {
                                JSONArray array = object.getJSONArray("list");
                                if (array != null) {
                                    // A page shorter than pageRow ends paging. With pageRow 20, a
                                    // page of 20 rows leaves isOver false and moves pageNum to 2,
                                    // while a page of 7 sets isOver and keeps pageNum.
                                    List<MyComment> temp = JSON.parseArray(array.toString(), MyComment.class);
                                    myCommentList.addAll(temp);
                                    isOver = temp.size() < pageRow;
                                }
                            }
                            // When the data has no "list" array, isOver stays false from the reset
                            // above, so pageNum still advances.
                            if (!isOver) {
                                pageNum++;
                            }
                        }
                    }
                } else {
                    // Non-2xx HTTP codes go to ResponseDeal with a fixed tag; the adapter is still
                    // refreshed below so a cleared page-1 list shows the empty view.
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
                //处理数据
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                isLoading = false;
                // Canceled calls only reset isLoading; other failures show the empty state and a
                // network toast.
                if (!call.isCanceled()) {
                    emptyView.setEmpty();
                    adapter.notifyDataSetChanged();
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * Posts a reply to currentReply's post, addressed to that comment's author and sent as the
     * current user; the trimmed box text is the content. The reply box and the 2-second button
     * block in the click handler rely on this being the only sender.
     */
    private void sendReply() {
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        if (replyCall != null) {
            replyCall.cancel();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getForumId());
        jsonObject.put("plantId", currentReply.getPost().getPlantId());
        jsonObject.put("postUser", currentReply.getRuserId());
        jsonObject.put("postId", currentReply.getPostId());
        // replyType is 2 when the post's plantId is 1 and 1 for every other plantId.
        jsonObject.put("replyType",currentReply.getPost().getPlantId() == 1 ?2 :1);
        jsonObject.put("content", editContent.getText().toString().trim());
        if (currentReply != null) {
            // parentId links the new reply to the comment being answered.
            jsonObject.put("parentId", currentReply.getId());
        }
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
                            // On success the box closes, the keyboard hides, and the draft for
                            // that comment is overwritten with an empty string so reopening it
                            // starts blank; currentReply is cleared last because the map key comes
                            // from it.
                            replyLayout.setVisibility(View.GONE);
                            DeviceUtil.hideSoftKeyboard(getActivity(), editContent);
                            MyApplication.getMyApplication().toast("提交成功", 0);
                            replyMap.put(currentReply.getId(), "");
                            currentReply = null;
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // As in getComment, canceled calls leave the dialog and views alone.
                if (!call.isCanceled()) {
                    remindDialog.dismiss();
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * Renders myCommentList in order; getItem and getItemId both return the position.
     */
    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return myCommentList.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Rows are recycled through the Holder tag, so every visibility, text and style set
            // below is set on both branches to override what the previous comment left.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_my_comment, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            final MyComment myComment = myCommentList.get(position);

            Glide.with(getActivity()).load(myComment.getAvatar()).apply(GlideOption.getAvatarOpt()).into(holder.userLogo);
            holder.name.setText(myComment.getRuserName());
            holder.userLabel.setText(myComment.getLabelName());
            // createTime is passed to Date(long), so it is read as milliseconds since the epoch.
            holder.time.setText(DateUtil.getMDorHHmm(new Date(myComment.getCreateTime())));
            // An isDelete of 1 gets the dark text color; any other value, including the 2 set by
            // the delete broadcast, gets gray.
            if (myComment.getIsDelete() != 1) {
                holder.replyContent.setTextColor(getResources().getColor(R.color.gray999999));
            } else {
                holder.replyContent.setTextColor(getResources().getColor(R.color.text_dark));
            }
            holder.replyContent.setText(myComment.getContent());
            // Title is hidden by default and made visible again only in the switch's default
            // branch.
            holder.title.setVisibility(View.GONE);
            holder.articleContent.setText(myComment.getPost().getSubContentWithImg());
            holder.articleCreator.setText(String.format("@%s", myComment.getPost().getRuserName()));
            // The post's excerpt is hidden when its author id is 7747; the same id decides the
            // guanfang label for the commenter below.
            if (myComment.getPost().getRuserId() == 7747) {
                holder.articleContent.setVisibility(View.GONE);
            } else {
                holder.articleContent.setVisibility(View.VISIBLE);
            }

            // Reset to the default label on every bind because plantId 4 overrides it and the row
            // may be recycled.
            holder.guanfang.setText("官方");
            //处理帖子类型
            switch (myComment.getPost().getPlantId()) {
                case 1:
                    holder.img.setImageResource(R.drawable.reply_xinqing);
                    holder.img.setBackgroundResource(R.drawable.shape_left_round_bluefd2);
                    holder.articleContent.setMaxLines(2);
                    holder.articleContent.setTextSize(12);
                    holder.articleContent.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    break;
                case 4:
                    holder.img.setImageResource(R.drawable.reply_question);
                    holder.img.setBackgroundResource(R.drawable.shape_left_round_yellowde);
                    holder.articleContent.setMaxLines(2);
                    holder.articleContent.setTextSize(14);
                    holder.articleContent.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    holder.guanfang.setText("老师回答");
                    break;
                default:
                    holder.img.setImageResource(R.drawable.reply_article);
                    holder.img.setBackgroundResource(R.drawable.shape_left_round_bluefd);
                    holder.title.setVisibility(View.VISIBLE);
                    holder.articleContent.setMaxLines(1);
                    holder.articleContent.setTextSize(12);
                    holder.articleContent.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    break;
            }
            //回复按钮
            holder.reply.setVisibility(View.GONE);
            // 2 is typeSend: sent comments are the user's own, so the avatar and name block are
            // hidden and no reply or profile click is set.
            if (type == 2) {
                holder.userLogo.setVisibility(View.GONE);
                holder.nameLayout.setVisibility(View.GONE);
            } else {
                holder.userLogo.setVisibility(View.VISIBLE);
                holder.nameLayout.setVisibility(View.VISIBLE);
                //如果不是问答帖子就显示回复按钮
                if (myComment.getPost().getPlantId() != 4 && (myComment.getPost().getIsDelete()* myComment.getPost().getIsVisible()*myComment.getIsDelete()*myComment.getIsVisible() == 1)) {
                    holder.reply.setVisibility(View.VISIBLE);
                    holder.reply.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Saves the draft of the comment being switched away from before
                            // loading this one's, so no typed text is lost.
                            if (currentReply != null) {
                                replyMap.put(currentReply.getId(), editContent.getText().toString());
                            }
                            String temp = replyMap.get(myComment.getId());
                            replyLayout.setVisibility(View.VISIBLE);
                            editContent.setHint("回复@" + myComment.getRuserName());
                            // temp is null the first time a comment is opened; TextView.setText
                            // treats null as empty text.
                            editContent.setText(temp);
                            currentReply = myComment;
                        }
                    });
                }
                //生成跳转
                holder.userLogo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserInfoActivity.startInstantActivity(getActivity(), myComment.getRuserId());
                    }
                });
            }
            //点击跳到文章详情
            holder.articleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Post detail loading is handed to bbsTools, which onDestroy cancels.
                    bbsTools.getPostDetail(myComment.getPostId());
                }
            });

            // The spacer appears only above the first row.
            holder.blank.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            // VIP badge appears only in the received list and only for VIP commenters.
            holder.vip.setVisibility(type == typeReceive && myComment.isVip()?View.VISIBLE:View.GONE);
            holder.guanfang.setVisibility(myComment.getRuserId() == 7747?View.VISIBLE:View.GONE);
            return convertView;
        }
    }

    /**
     * Caches row views once per inflated item so getView skips repeated findViewById calls.
     */
    class Holder {
        Holder(View v) {
            userLogo = (ImageView) v.findViewById(R.id.user_logo);
            name = (TextView) v.findViewById(R.id.name);
            time = (TextView) v.findViewById(R.id.time);
            reply = (TextView) v.findViewById(R.id.reply_button);
            title = (TextView) v.findViewById(R.id.title);
            userLabel = (TextView) v.findViewById(R.id.user_label);
            replyContent = (TextView) v.findViewById(R.id.reply_content);
            title = (TextView) v.findViewById(R.id.title);
            articleContent = (TextView) v.findViewById(R.id.article_content);
            img = (ImageView) v.findViewById(R.id.img);
            nameLayout = v.findViewById(R.id.name_label_layout);
            articleCreator = (TextView) v.findViewById(R.id.article_creator);
            blank = v.findViewById(R.id.blank);
            articleLayout = v.findViewById(R.id.article_layout);
            vip = (ImageView)v.findViewById(R.id.vip);
            guanfang = (TextView)v.findViewById(R.id.guanfang);

        }

        ImageView userLogo;
        TextView name;
        TextView time;
        TextView reply;
        TextView title;
        TextView userLabel;
        TextView replyContent;//评论或者回复的内容
        TextView articleContent;
        ImageView img;
        View nameLayout;
        TextView articleCreator;
        View blank;
        View articleLayout;
        ImageView vip;
        TextView guanfang;
    }

    /**
     * Lets the host handle back: when the reply box is open it saves the current draft, closes the
     * box and returns true to consume the press. Otherwise it returns false so normal back
     * handling continues. currentReply is kept, so the next reply tap saves to it again.
     */
    public boolean onBackClick() {
        if (replyLayout != null && replyLayout.getVisibility() == View.VISIBLE) {
            if (currentReply != null) {
                replyMap.put(currentReply.getId(), editContent.getText().toString());
            }
            replyLayout.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Finds the first loaded comment whose id matches the broadcast's "id" extra (0 when absent)
     * and sets its isDelete to 2. The refresh then grays its text and removes its reply button.
     * Comments not yet loaded are unaffected.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //删除评论的广播接收
            if ("com.sellatia.fakao.action.ACTION_DELETE_REPLY".equals(intent.getAction())) {
                int id = intent.getIntExtra("id", 0);
                for (MyComment myComment : myCommentList) {
                    if (myComment.getId() == id) {
                        myComment.setIsDelete(2);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    };
}
