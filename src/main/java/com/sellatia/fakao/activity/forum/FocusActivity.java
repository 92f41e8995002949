/*
 * Shows a paged list of forum users in one of four modes chosen by the "type" extra: people the
 * current user follows, their followers, candidates to invite to answer a post, or candidates to
 * @-mention. onCreate sets the title and search bar for the mode. loadUserList then posts a JSON
 * request and appends the parsed rows to forumUserList, which the inner Adapter draws, and
 * scrolling near the end asks for the next page. Row taps go to BbsTools.follow, to invite(), or
 * toggle entries in atForumUserList, which the @ mode returns as its result. A local broadcast
 * keeps follow flags current, and onDestroy cancels pending calls and unregisters the receiver.
 */
package com.sellatia.fakao.activity.forum;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.entry.ForumUser;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.BbsTools;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.EmptyView;
import com.sellatia.fakao.widget.TitleView;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FocusActivity extends BaseActivity {

    TitleView titleView;
    ListView listView;
    Adapter adapter;
    View searchLayout;  //搜索
    View delete;
    EditText editContent;


    EmptyView emptyView;

    /**
     * Rows the adapter draws. A page-1 response replaces them, later pages append to them, and in
     * the followed mode the refresh receiver may remove entries.
     */
    ArrayList<ForumUser> forumUserList;

    public static final int typeFocus = 1;    //type == 1  我关注的
    public static final int typeFans = 2;     //type == 2  我的关注者
    public static final int typeInviteAnswer = 3;    //type == 3  邀请回答
    public static final int typeAt = 4;

    /**
     * Mode read from the intent, defaulting to typeFocus (1) when the extra is absent. Loading,
     * rendering and every click handler branch on it.
     */
    int type;

    /**
     * Sent as the page size and also used to decide when paging ends: a response with fewer rows
     * than this marks the list as complete.
     */
    int pageRow = 20;
    /**
     * Next page to request. It is reset to 1 by a new search and advanced only after a full page
     * arrives.
     */
    int pageNum = 1;
    /**
     * Both flags gate the scroll-triggered load, so a page is not requested while one is in flight
     * or after the last page.
     */
    boolean isLoading;
    boolean isOver;
    /**
     * Stays null until a search is submitted, and is sent as "param" with every list request.
     */
    String keyword;
    /**
     * Defaults to 0 when the launcher gave no post. It is sent in invite mode and by invite().
     */
    int postId;

    /**
     * Users picked in @ mode, matched by followId. It is seeded from the "userArrayList" extra so
     * earlier picks show as checked again.
     */
    ArrayList<ForumUser> atForumUserList;


    BbsTools bbsTools;

    /**
     * One slot per request kind. Starting a new list or invite request cancels the previous call
     * in its slot, so only the latest response updates the screen.
     */
    Call<BaseResponse> getUserList;
    Call<BaseResponse> follow;
    Call<BaseResponse> inviteCall;

    /**
     * Opens the screen in the given mode without waiting for a result.
     */
    public static void startInstanceActivity(Activity activity, int type) {
        Intent intent = new Intent(activity, FocusActivity.class);
        intent.putExtra("type", type);

        activity.startActivity(intent);
    }

    /**
     * Opens @ mode with request code 1016. When the user taps done, the caller receives the
     * selected users under "atMap" with RESULT_OK.
     */
    public static void startInstanceActivity(Activity activity, ArrayList<ForumUser> atForumUserList) {    //at
        Intent intent = new Intent(activity, FocusActivity.class);
        intent.putExtra("type", 4);
        intent.putExtra("userArrayList", atForumUserList);

        activity.startActivityForResult(intent, 1016);
    }

    /**
     * Opens a mode tied to a post, used for inviting answers, from any Context.
     */
    public static void startInstanceActivity(Context context, int postId, int type) {  //invite answer
        Intent intent = new Intent(context, FocusActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("postId", postId);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_focus);

        type = getIntent().getIntExtra("type", 1);
        postId = getIntent().getIntExtra("postId", 0);

        titleView = (TitleView) findViewById(R.id.title_view);
        listView = (ListView) findViewById(R.id.list_view);
        searchLayout = findViewById(R.id.search_layout);
        delete = findViewById(R.id.delete);
        editContent = (EditText) findViewById(R.id.edit_content);
        emptyView = (EmptyView) findViewById(R.id.empty_view);

        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Only the invite and @ modes show the search bar. The @ mode also turns the title's right
        // text into a done button.
        if (type == typeInviteAnswer) {
            titleView.setTitle("邀请回答");
            searchLayout.setVisibility(View.VISIBLE);
        } else if (type == typeFocus) {
            titleView.setTitle("关注了");
            searchLayout.setVisibility(View.GONE);
        } else if (type == typeFans) {
            titleView.setTitle("关注者");
            searchLayout.setVisibility(View.GONE);
        } else if (type == typeAt) {
            searchLayout.setVisibility(View.VISIBLE);
            titleView.setTitle("选择@的人");
            titleView.rightText1.setText("完成");
            titleView.rightText1.setTextColor(getResources().getColor(R.color.text_blue));
            titleView.rightText1.setVisibility(View.VISIBLE);
            titleView.rightText1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Done requires at least one pick; with an empty selection it only shows a
                    // toast and the screen stays open.
                    if (atForumUserList.size() > 0) {
                        Intent intent = new Intent();
                        intent.putExtra("atMap", atForumUserList);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        MyApplication.getMyApplication().toast("请选择要@的人", 0);
                    }
                }
            });
        }

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editContent.setText("");
            }
        });

        // Submitting a search takes the typed keyword, restarts at page 1 and reloads, so the
        // first response clears the old rows. The listener returns false in every case.
        editContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    keyword = editContent.getText().toString();

                    pageNum = 1;
                    loadUserList();

                    DeviceUtil.hideSoftKeyboard(FocusActivity.this, editContent);
                }
                return false;
            }
        });

        // The extra is null for every launcher except the @ one, so an empty list is used and
        // later code never has to null-check it.
        atForumUserList = (ArrayList<ForumUser>) getIntent().getSerializableExtra("userArrayList");
        if (atForumUserList == null) {
            atForumUserList = new ArrayList<>();
        }

        forumUserList = new ArrayList<>();
        adapter = new Adapter();
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads when the scroll state changes and the last visible row is within two of
                // the end. For example, with 20 rows loaded, last visible index 18 is at least 20
                // - 2, so the next page is fetched.
                if (view.getLastVisiblePosition() >= view.getCount() - 2 && !isLoading && !isOver) {
                    loadUserList();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // The list shows emptyView while it has no rows; loadUserList and its callbacks switch
        // that view between loading and empty states.
        listView.setEmptyView(emptyView);

        bbsTools = new BbsTools(this);

        loadUserList();

        // Lets other screens report follow changes so the rows here can update; it is unregistered
        // in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_REFRESH_LIST_FOCUS");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        // Cancelling makes Retrofit deliver onFailure with isCanceled() true, and those callbacks
        // skip their UI work, so nothing touches this activity after it is destroyed.
        if (getUserList != null) {
            getUserList.cancel();
        }

        if (follow != null) {
            follow.cancel();
        }

        if (inviteCall != null) {
            inviteCall.cancel();
        }

        if (bbsTools != null) {
            bbsTools.cancel();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        super.onDestroy();
    }

    private void loadUserList() {

        // isOver is cleared here and recomputed from the response, so a new search can page again
        // after an earlier list ran out.
        remindDialog.show();
        isLoading = true;
        isOver = false;
        emptyView.setLoading();

        JSONObject jsonObject = new JSONObject();

        // The current user's forum id goes in every request. postId is added only in the invite
        // and @ modes: the real post for invite, 0 for @.
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getForumId());
        jsonObject.put("param", keyword);
        if (type == typeInviteAnswer) {
            jsonObject.put("postId", postId);
        } else if (type == typeAt) {
            jsonObject.put("postId", 0);
        }
        // In the followed mode, the focus time of the last loaded row is also sent as "preTime",
        // next to pageNum, once there are rows.
        if (type == typeFocus && forumUserList.size() > 0) {
            jsonObject.put("preTime", forumUserList.get(forumUserList.size() - 1).getFocusTime());
        }
        jsonObject.put("pageRow", pageRow);
        jsonObject.put("pageNum", pageNum);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());

        if (getUserList != null) {
            getUserList.cancel();
        }
        // The @ mode, the invite mode and any other unknown type all use getInviteUser; only the
        // followed and fans modes have their own endpoints.
        if (type == typeAt) {
            getUserList = RestClient.getBBSApi().getInviteUser(requestBody);
        } else if (type == typeFocus) {
            getUserList = RestClient.getBBSApi().getFocus(requestBody);
        } else if (type == typeFans) {
            getUserList = RestClient.getBBSApi().getFans(requestBody);
        } else {
            getUserList = RestClient.getBBSApi().getInviteUser(requestBody);
        }
        getUserList.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {

                remindDialog.dismiss();
                emptyView.setEmpty();
                isLoading = false;

                // Page 1 clears the rows before the result is checked, so a failed or error
                // response for the first page leaves an empty list.
                if (pageNum == 1) {
                    forumUserList.clear();
                }

                if (response.isSuccessful()) {
                    BaseResponse body = response.body();
                    if (body != null) {
                        if (body.getCode() == 0) {
                            int received = 0;
                            // The payload is a JSON string whose "list" array is parsed into
                            // ForumUser rows. received stays 0 when data or list is missing, which
                            // ends paging.
                            JSONObject jsonObject = JSONObject.parseObject(body.getData());
                            if (jsonObject != null) {
                                JSONArray jsonArray = jsonObject.getJSONArray("list");
                                if (jsonArray != null) {
                                    received = jsonArray.size();
                                    forumUserList.addAll(JSONObject.parseArray(jsonArray.toString(), ForumUser.class));
                                }
                            }

                            //关注列表中的用户都标记为已关注
                            if (type == typeFocus) {
                                for (ForumUser forumUser : forumUserList) {
                                    forumUser.setAlreadyFollow(1);
                                }
                            }

                            // Paging is complete when this response holds fewer rows than
                            // pageRow, e.g. pageRow 20 and 15 rows received ends paging. pageNum
                            // advances only after a full page, so a short page is never re-requested.
                            isOver = received < pageRow;
                            if (!isOver) {
                                pageNum++;
                            }
                        } else {
                            // A non-zero code is passed to ResponseDeal, and pageNum and isOver
                            // are left unchanged.
                            ResponseDeal.dealResponse(body);
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                isLoading = false;
                emptyView.setEmpty();

                // Canceled calls were replaced by a newer request or stopped by onDestroy, so they
                // change neither the rows nor the dialog.
                if (!call.isCanceled()) {
                    if (pageNum == 1) {
                        forumUserList.clear();
                    }
                    adapter.notifyDataSetChanged();

                    remindDialog.dismiss();
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });

    }

    /**
     * Invites the user with this id to answer postId, sending the current user's forum id and
     * display name. On success, each row with that followId is marked as invited.
     */
    public void invite(final int inviteId) {
        // Shows the dialog only if it is not already up, for example when a list load is still
        // running.
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("postId", postId);
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getForumId());
        jsonObject.put("ruserName", MyApplication.getMyApplication().getUserInfo().getShowName());
        jsonObject.put("inviteId", inviteId);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());

        if (inviteCall != null) {
            inviteCall.cancel();
        }
        inviteCall = RestClient.getBBSApi().inviteUser(requestBody);
        inviteCall.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();

                if (response.isSuccessful()) {
                    BaseResponse body = response.body();
                    if (body != null) {
                        if (body.getCode() == 0) {
                            // Rows match on followId, the same id the invite button passes in, so
                            // the button turns into "已邀请" and further taps are ignored.
                            for (ForumUser forumUser : forumUserList) {
                                if (forumUser.getFollowId() == inviteId) {
                                    forumUser.setAlreadyInvite(1);
                                }
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            ResponseDeal.dealResponse(body);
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

    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return forumUserList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the user; code that needs the row reads forumUserList
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Holder holder;

            // Standard view-holder reuse: a new row is inflated only when there is no recycled
            // view, and its Holder is kept in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(FocusActivity.this).inflate(R.layout.item_focus, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            final ForumUser user = forumUserList.get(position);

            holder.name.setText(user.getUsername());
            Glide.with(FocusActivity.this).load(user.getAvatar()).apply(GlideOption.getAvatarOpt()).into(holder.userLogo);

            // The followed and fans modes show a follow button, the invite mode shows an invite
            // button, and every other mode, the @ mode here, hides the button and shows a
            // checkbox.
            if (type == typeFocus || type == typeFans) {

                if (user.getAlreadyFollow() == 0) {
                    holder.button.setText("关注");
                    holder.button.setTextColor(getResources().getColor(R.color.text_blue));
                    holder.button.setBackgroundResource(R.drawable.shape_border_round2_blue);
                } else {
                    holder.button.setText("已关注");
                    holder.button.setTextColor(getResources().getColor(R.color.gray999999));
                    holder.button.setBackgroundResource(R.drawable.shape_border_round2_gray999);
                }
            } else if (type == typeInviteAnswer) {
                if (user.getAlreadyInvite() == 1) {    //已邀请
                    holder.button.setText("已邀请");
                    holder.button.setTextColor(getResources().getColor(R.color.gray999999));
                    holder.button.setBackground(null);
                } else {
                    holder.button.setText("邀请");
                    holder.button.setTextColor(getResources().getColor(R.color.text_blue));
                    holder.button.setBackgroundResource(R.drawable.shape_border_round2_blue);
                }
            } else {
                holder.button.setVisibility(View.GONE);
                holder.check.setVisibility(View.VISIBLE);
                // The checkbox state comes from atForumUserList by followId, so users chosen
                // before the screen opened appear checked.
                if (containUser(user.getFollowId())) {
                    holder.check.setImageResource(R.drawable.check_ic_p);
                } else {
                    holder.check.setImageResource(R.drawable.check_ic_n);
                }

                holder.check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (containUser(user.getFollowId())) {
                            removeUser(user.getFollowId());
                        } else {
                            // The selection is capped at five. With five chosen, tapping a sixth
                            // user only shows a toast; unchecking a user always works.
                            if (atForumUserList.size() >= 5) {
                                MyApplication.getMyApplication().toast("最多只能选择5位好友", 0);
                            } else {
                                atForumUserList.add(user);
                            }
                        }
                        // Redraws the list so the check icon shows the new selection.
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (type == typeFocus || type == typeFans) {//关注或取消关注
                        // Passes the row's current follow flag and the other user's id: followId
                        // in the followed list, ruserId in the fans list. The row updates when the
                        // refresh broadcast comes back, not here.
                        bbsTools.follow(user.getAlreadyFollow(), type == typeFocus ? user.getFollowId() : user.getRuserId());
                    } else if (type == typeInviteAnswer) {
                        // Rows already invited are ignored, so a second invite is never sent from
                        // the list.
                        if (user.getAlreadyInvite() == 0) {
                            invite(user.getFollowId());
                        }
                    }
                }
            });

            holder.vip.setVisibility(user.isVip() ? View.VISIBLE : View.GONE);

            // Only the followed and fans modes open a profile on tap, using the same id choice as
            // the follow button.
            holder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (type == typeFocus || type == typeFans) {
                        UserInfoActivity.startInstantActivity(FocusActivity.this, type == typeFocus ? user.getFollowId() : user.getRuserId());
                    }
                }
            });

            // The @ mode uses the line2 divider and the others use line; neither is shown under
            // the last row.
            holder.line.setVisibility((position == getCount() - 1 || type == typeAt) ? View.GONE : View.VISIBLE);
            holder.line2.setVisibility((position == getCount() - 1 || type != typeAt) ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }

    /**
     * Linear search of the selection by followId. It returns false when the selection is null or
     * empty.
     */
    private boolean containUser(int id) {
        if (atForumUserList == null || atForumUserList.size() == 0) {
            return false;
        } else {
            for (ForumUser forumUser : atForumUserList) {
                if (forumUser.getFollowId() == id) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Removes only the first match. The break stops the for-each loop right after remove, because
     * going on would make its iterator throw ConcurrentModificationException.
     */
    private void removeUser(int id) {
        for (ForumUser forumUser : atForumUserList) {
            if (forumUser.getFollowId() == id) {
                atForumUserList.remove(forumUser);
                break;
            }
        }
    }

    class Holder {
        TextView name;
        TextView button;
        ImageView userLogo;
        View line, line2;
        ImageView check, vip;
        View contentView;


        /**
         * Looks up the row's views once so getView can rebind a recycled row without searching
         * again.
         */
        Holder(View convertView) {
            name = (TextView) convertView.findViewById(R.id.name);
            button = (TextView) convertView.findViewById(R.id.focus);
            userLogo = (ImageView) convertView.findViewById(R.id.user_logo);
            line = convertView.findViewById(R.id.line);
            check = (ImageView) convertView.findViewById(R.id.check);
            line2 = convertView.findViewById(R.id.line2);
            vip = (ImageView) convertView.findViewById(R.id.vip);
            contentView = convertView.findViewById(R.id.content_view);
        }

    }

    /**
     * Takes a user id and a follow flag. It matches rows by followId in the followed mode and by
     * ruserId in the others, then sets their follow flag.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sellatia.fakao.action.ACTION_REFRESH_LIST_FOCUS".equals(action)) {
                int userId = intent.getIntExtra("userId", 0);
                int focus = intent.getIntExtra("focus", 0);

                for (ForumUser forumUser : forumUserList) {
                    if (userId == (type == typeFocus ? forumUser.getFollowId() : forumUser.getRuserId())) {
                        forumUser.setAlreadyFollow(focus);

                        // In the followed mode an unfollow (focus not 1) removes the row. The loop
                        // must break right after, since continuing the for-each after remove would
                        // throw ConcurrentModificationException.
                        if (type == typeFocus && focus != 1) {
                            forumUserList.remove(forumUser);
                            break;
                        }
                    }
                }


                adapter.notifyDataSetChanged();
            }
        }
    };
}
