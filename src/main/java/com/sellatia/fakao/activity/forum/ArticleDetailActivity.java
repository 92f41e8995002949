/*
 * Shows one forum post with its author header, images, web content and a paged list of replies,
 * and lets the user follow the author, like, collect, share, report, delete and reply. onCreate
 * binds the views and wires the listeners. refreshUi and refreshFocus then render the MainPost
 * passed in the Intent, while getReply loads the first page into replyList for the inner Adapter.
 * Pull-to-refresh runs getPostDetail, whose response replaces mainPost, redraws and reloads the
 * replies. mainPost, replyList, currentReply and replyCache are shared by the click handlers, the
 * network callbacks and a local broadcast receiver; going back returns the possibly changed
 * mainPost to the caller.
 */
package com.sellatia.fakao.activity.forum;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.activity.PhotosActivity;
import com.sellatia.fakao.adapter.Img9Adapter;
import com.sellatia.fakao.dialog.BaseHintDialog;
import com.sellatia.fakao.dialog.BottomChooseDialog;
import com.sellatia.fakao.dialog.ShareDialog;
import com.sellatia.fakao.entry.MainPost;
import com.sellatia.fakao.entry.Reply;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.BbsTools;
import com.sellatia.fakao.util.DateUtil;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.DialogUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.AdvanceSwipeRefreshLayout;
import com.sellatia.fakao.widget.CustomGridView;
import com.sellatia.fakao.widget.EmptyView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ArticleDetailActivity extends BaseActivity {

    /**
     * The post being shown. It comes from the Intent and is replaced by each successful
     * getPostDetail response. Like, collect and reply actions also change its counters and flags
     * in place, so onBackPressed hands the latest state back. onArticleDetailClick checks it for
     * null before any action except back.
     */
    MainPost mainPost;

    ImageView back;
    AppBarLayout appBarLayout;
    View nameLayout;
    TextView title;
    ImageView userLogo;
    TextView name;
    ImageView more;
    TextView focus;
    TextView focus2;
    ImageView userLogo2;
    TextView name2;
    TextView userLabel;
    TextView time;
    CustomGridView gridView;
    WebView webView;
    TextView articleTitle;
    TextView commentCount;
    TextView collectionCount;
    TextView likeCount;
    TextView comment;
    TextView collection;
    TextView like;
    TextView order;
    RecyclerView recyclerView;
    /**
     * replyLayout (the editor) and collectionLayout (the action bar) are shown one at a time;
     * every path that opens one hides the other.
     */
    View replyLayout;
    View collectionLayout;
    EditText editContent;
    TextView submit;
    TextView count;
    AdvanceSwipeRefreshLayout refresh;
    NestedScrollView scrollView;
    EmptyView emptyView;
    BbsTools bbsTools;
    ImageView vip;
    View blank, blank2;
    View guanfang;

    Adapter adapter;
    LinearLayoutManager manager;
    List<Reply> replyList;
    /**
     * Last state passed to showName, so repeated offset callbacks with the same collapsed or
     * expanded state start no new animation.
     */
    boolean showNameLayout;
    /**
     * With value 1 getReply pages by pageNum; with value 3 it pages by the nextTime cursor
     * instead.
     */
    int orderType = 1;//1按热度排序 3按时间排序
    int pageRow = 10;// 每页行数
    /**
     * Next page to request while orderType is 1. getReply increments it after every full page, and
     * pull-to-refresh or a sort change puts it back to 1.
     */
    int pageNum = 1;// 当前页面
    /**
     * Creation time of the last reply in replyList, sent as the cursor while orderType is 3. A
     * value of 0 means start from the top; together with pageNum 1, it makes getReply clear the
     * list before adding rows.
     */
    long nextTime;
    long preTime;
    ValueAnimator animator;
    /**
     * getReply sets this to false when a load starts and to true when the response arrives, and
     * sets it back to false only if the page came back full. The scroll listener loads more only
     * while it is false.
     */
    boolean isOver;
    /**
     * Reply the editor is answering; null means the text is a top-level comment on the post.
     * sendReply adds its id as parentId.
     */
    Reply currentReply;
    /**
     * Unsent drafts. The key -1 holds the top-level comment draft. Drafts are saved when the
     * editor is closed with back or switched to another reply, and set to an empty string after a
     * successful send.
     */
    Map<Integer, String> replyCache;//Reply id  replyString

    //请求
    Call<BaseResponse> getArticleDetail;
    /**
     * Latest call of each kind, kept so a new request or onDestroy can cancel it. The onFailure
     * callbacks check isCanceled, so a cancelled call shows no error toast.
     */
    Call<BaseResponse> getReply;
    Call<BaseResponse> follow;
    Call<BaseResponse> likeCall;
    Call<BaseResponse> collectionCall;
    Call<BaseResponse> replyCall;
    Call<BaseResponse> deleteReply;

    public static final int typeArticle = 2;
    public static final int typeXiqing = 1;

    /**
     * Registered in onCreate and removed in onDestroy. A focus change is applied to every reply by
     * that user and to the post author. A deleted reply is marked with isDelete 2, so the Adapter
     * greys it out. A deleted post whose id matches closes this screen.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.sellatia.fakao.action.ACTION_REFRESH_LIST_FOCUS".equals(intent.getAction())) {
                int userId = intent.getIntExtra("userId", 0);
                int focus = intent.getIntExtra("focus", 0);
                //取消关注之后刷新列表
                if (replyList != null && adapter != null) {
                    for (Reply reply : replyList) {
                        if (reply.getRuserId() == userId) {
                            reply.setAlreadyFollow(focus);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }

                if (mainPost.getRuserId() == userId) {
                    mainPost.setAlreadyFollow(focus);
                    refreshFocus();
                }
            } else if ("com.sellatia.fakao.action.ACTION_DELETE_REPLY".equals(intent.getAction())) {
                // This branch also runs for deletions made on this screen, because deleteReply
                // broadcasts the same action on success.
                int id = intent.getIntExtra("id", 0);
                for (Reply reply : replyList) {
                    if (reply.getId() == id) {
                        reply.setIsDelete(2);
                    }
                }
                adapter.notifyDataSetChanged();
            } else if ("com.sellatia.fakao.action.ACTION_DELETE_ARTICLE".equals(intent.getAction())) {
                int id = intent.getIntExtra("postId", 0);
                if (mainPost.getId() == id) {
                    //此页面文章被删除
                    ArticleDetailActivity.this.finish();
                }
            }
        }
    };

    /**
     * Opens this screen for the given post with request code 1026; the caller gets the updated
     * post from the result that onBackPressed sets.
     */
    public static void startInstantActivity(Activity context, MainPost mainPost) {
        Intent intent = new Intent(context, ArticleDetailActivity.class);
        intent.putExtra("mainPost", mainPost);
        context.startActivityForResult(intent, 1026);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_detail);
        // refreshUi and refreshFocus skip all rendering when this extra is missing.
        mainPost = (MainPost) getIntent().getSerializableExtra("mainPost");
        appBarLayout = findViewById(R.id.appbar);
        nameLayout = findViewById(R.id.name_layout);
        title = findViewById(R.id.title);
        focus = findViewById(R.id.focus);
        focus2 = findViewById(R.id.focus2);
        back = findViewById(R.id.back);
        more = findViewById(R.id.more);
        name = findViewById(R.id.name);
        name2 = findViewById(R.id.name2);
        userLabel = findViewById(R.id.user_label);
        time = findViewById(R.id.time);
        gridView = findViewById(R.id.grid);
        webView = findViewById(R.id.web_view);
        userLogo = findViewById(R.id.user_logo);
        userLogo2 = findViewById(R.id.user_logo2);
        articleTitle = findViewById(R.id.article_title);
        commentCount = findViewById(R.id.comment_count);
        collectionCount = findViewById(R.id.collection_count);
        likeCount = findViewById(R.id.like_count);
        blank = findViewById(R.id.blank);
        blank2 = findViewById(R.id.blank2);
        comment = findViewById(R.id.comment);
        collection = findViewById(R.id.collection);
        like = findViewById(R.id.like);
        order = findViewById(R.id.order);
        recyclerView = findViewById(R.id.recycler_view);
        replyLayout = findViewById(R.id.reply_layout);
        collectionLayout = findViewById(R.id.collection_layout);
        editContent = findViewById(R.id.edit_content);
        count = findViewById(R.id.text_num);
        refresh = findViewById(R.id.refresh);
        vip = findViewById(R.id.vip);
        submit = findViewById(R.id.submit);
        scrollView = findViewById(R.id.scroll_view);
        emptyView = findViewById(R.id.empty_view);
        guanfang = findViewById(R.id.guanfang);

        // Hidden until refreshUi decides, from the post and the current user, whether the menu
        // applies.
        more.setVisibility(View.GONE);
        bbsTools = new BbsTools(this);

        // Once the app bar has scrolled up by at least 62 dp, the author row fades in over the
        // title, and it fades back when the bar comes down. The listener also passes to
        // refresh.setCanScroll whether the bar is fully expanded, that is, whether the offset is
        // 0.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffset) {
                refresh.setCanScroll(verticalOffset == 0);

                // Example: where 62 dp is 186 px, an offset of -190 gives 190 >= 186 and shows the
                // name row, while -100 hides it.
                showName(Math.abs(verticalOffset) >= DeviceUtil.dp2px(ArticleDetailActivity.this, 62));
            }
        });

        // The list and adapter must exist before getReply fills and notifies them and before the
        // receiver iterates them.
        replyList = new ArrayList<>();
        adapter = new Adapter();
        manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);

        editContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the typed length against 500; for example, 37 characters give "37/500".
                ArticleDetailActivity.this.count.setText(String.format("%s/500", s.length()));
            }
        });

        replyCache = new HashMap<>();

        // Pull-to-refresh reloads the post. The paging reset runs right after the enqueue and
        // still comes before the reload of replies, because getReply is only called from the
        // detail response callback, which runs later on the main thread.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getPostDetail();

                pageNum = 1;
                nextTime = 0;
            }
        });

        // Loads the next page when a scroll state change happens within three rows of the end;
        // with 10 rows, reaching position 7 triggers it. getReply turns the refresh spinner on
        // until its answer, so the isRefreshing check keeps two page loads from overlapping, and
        // isOver stops loading after a short page.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (manager.findLastVisibleItemPosition() >= adapter.getItemCount() - 3) {
                    //加载更多
                    if (!refresh.isRefreshing() && !isOver) {
                        getReply();
                    }
                }
            }
        });

        // The passed-in post is drawn at once, so the screen is filled before any server answer;
        // then the first reply page is fetched.
        refreshUi();
        refreshFocus();
        getReply();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_REFRESH_LIST_FOCUS");
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_DELETE_REPLY");
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_DELETE_ARTICLE");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1025) {
                //获得的结果
                MainPost serializableExtra = (MainPost) data.getSerializableExtra("mainPost");
                Reply reply = (Reply) data.getSerializableExtra("reply");
                if (reply != null) {
                    //次回复的点赞、踩
                    for (Reply tem : replyList) {
                        if (reply.getId() == tem.getId()) {
                            tem.refreshGood(reply);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            } else if (requestCode == 1012) {
                String gid = data.getStringExtra("id");
                bbsTools.share2bbs(gid, mainPost);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (getArticleDetail != null) {
            getArticleDetail.cancel();
        }
        if (follow != null) {
            follow.cancel();
        }
        if (likeCall != null) {
            likeCall.cancel();
        }
        if (getReply != null) {
            getReply.cancel();
        }
        if (collectionCall != null) {
            collectionCall.cancel();
        }
        if (replyCall != null) {
            replyCall.cancel();
        }
        if (deleteReply != null) {
            deleteReply.cancel();
        }
        webView.destroy();
        bbsTools.cancel();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        if (replyLayout.getVisibility() == View.VISIBLE) {
            replyLayout.setVisibility(View.GONE);
            collectionLayout.setVisibility(View.VISIBLE);
            if (currentReply != null) {
                replyCache.put(currentReply.getId(), editContent.getText().toString());
            } else {
                replyCache.put(-1, editContent.getText().toString());
            }
        } else {
            if (mainPost == null) {
                mainPost = new MainPost();
            }
            Intent intent = new Intent();
            intent.putExtra("mainPost", mainPost);
            setResult(RESULT_OK, intent);

            super.onBackPressed();
        }
    }

    /**
     * Draws the author header, time, body and images from mainPost and picks the toolbar items by
     * plantId. For plantId 1 the article title is hidden, while the sort and collect controls keep
     * whatever visibility the layout gives them. Any other plantId shows sort, collect and their
     * counters. Counters and button states are left to refreshFocus.
     */
    private void refreshUi() {
        if (mainPost != null) {
            Glide.with(this).load(mainPost.getAvatar()).apply(GlideOption.getAvatarOpt()).into(userLogo);
            Glide.with(this).load(mainPost.getAvatar()).apply(GlideOption.getAvatarOpt()).into(userLogo2);

            guanfang.setVisibility(mainPost.getRuserId() == 7747 ? View.VISIBLE : View.GONE);
            userLabel.setVisibility(TextUtils.isEmpty(mainPost.getLabelName()) ? View.GONE : View.VISIBLE);
            vip.setVisibility(mainPost.isVip() ? View.VISIBLE : View.GONE);
            // The more menu is hidden for plantId 1 posts by user id 7747, unless the logged-in
            // forum id is that same author; in every other case it shows.
            if (mainPost.getPlantId() == 1 && mainPost.getRuserId() == 7747) {
                if (mainPost.getRuserId() != MyApplication.getMyApplication().getUserInfo().getForumId())
                    more.setVisibility(View.GONE);
                else more.setVisibility(View.VISIBLE);
            } else more.setVisibility(View.VISIBLE);//常态是可见的
            name.setText(mainPost.getRuserName());
            name2.setText(mainPost.getRuserName());
            userLabel.setText(mainPost.getLabelName());
            time.setText(DateUtil.getMDorHHmm(new Date(mainPost.getCreateTime())));
            // The WebView loads the content URL only when the sub content is non-empty.
            if (!TextUtils.isEmpty(mainPost.getSubContent()))
                webView.loadUrl(mainPost.getContent());

            if (mainPost.getPlantId() == 1) {
                articleTitle.setVisibility(View.GONE);
                likeCount.setVisibility(View.VISIBLE);
                comment.setVisibility(View.VISIBLE);
                like.setVisibility(View.VISIBLE);
                blank2.setVisibility(View.GONE);
            } else {
                likeCount.setVisibility(View.VISIBLE);
                order.setVisibility(View.VISIBLE);
                blank.setVisibility(View.VISIBLE);
                collectionCount.setVisibility(View.VISIBLE);
                comment.setVisibility(View.VISIBLE);
                collection.setVisibility(View.VISIBLE);
                like.setVisibility(View.VISIBLE);
            }

            articleTitle.setText(mainPost.getTitle());
            loadImg();
        }
    }

    /**
     * Despite its name, this redraws all per-user state of the post: the follow buttons, the
     * comment, collect and like counters, and the like and collect icons and colours. Call it
     * after any change to those mainPost fields so that the views match.
     */
    private void refreshFocus() {
        if (mainPost != null) {
            // On the user's own post both follow buttons are hidden; their text is still set
            // below.
            if (mainPost.getRuserId() == MyApplication.getMyApplication().getUserInfo().getForumId()) {
                focus.setVisibility(View.GONE);
                focus2.setVisibility(View.GONE);
            }

            if (mainPost.getAlreadyFollow() == 0) {
                focus.setText("+关注");
                focus.setTextColor(getResources().getColor(R.color.text_blue));
                focus.setBackgroundResource(R.drawable.shape_border_text_blue);
                focus2.setText("+关注");
                focus2.setTextColor(getResources().getColor(R.color.text_blue));
                focus2.setBackgroundResource(R.drawable.shape_border_text_blue);
            } else {
                focus.setText("已关注");
                focus.setTextColor(getResources().getColor(R.color.gray999999));
                focus.setBackgroundResource(R.drawable.shape_border_round2_gray999);
                focus2.setText("已关注");
                focus2.setTextColor(getResources().getColor(R.color.gray999999));
                focus2.setBackgroundResource(R.drawable.shape_border_round2_gray999);
            }

            commentCount.setText(String.format("评论%s", mainPost.getReplyCountString()));
            collectionCount.setText(String.format("收藏%s", mainPost.getCollectionCountString()));
            likeCount.setText(String.format("喜欢%s", mainPost.getGoodCountString()));

            Drawable drawable;
            if (mainPost.getAlreadyGood() == 0) {
                drawable = getResources().getDrawable(R.drawable.detail_like_n);
            } else {
                drawable = getResources().getDrawable(R.drawable.detail_like_p);
            }
            // setCompoundDrawables draws the drawable with the bounds it already has, so they are
            // set to its minimum size first.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            like.setCompoundDrawables(drawable, null, null, null);
            like.setTextColor(getResources().getColor(mainPost.getAlreadyGood() == 1 ? R.color.text_blue : R.color.gray999999));

            if (mainPost.getAlreadyCollection() == 0) {
                drawable = getResources().getDrawable(R.drawable.detail_collection_n);
            } else {
                drawable = getResources().getDrawable(R.drawable.detail_collection_p);
            }
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            collection.setCompoundDrawables(drawable, null, null, null);
            collection.setTextColor(getResources().getColor(mainPost.getAlreadyCollection() == 1 ? R.color.text_blue : R.color.gray999999));
        }
    }

    /**
     * imageUrls is a comma-separated list, and the grid shows one cell per entry. A tap opens
     * PhotosActivity on a copy of the full list at the tapped index; for example, "a,b,c" tapped
     * on the second cell opens at index 1. A null or empty string leaves the grid hidden.
     */
    private void loadImg() {//gridview
        gridView.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(mainPost.getImageUrls())) {
            final String[] imgs = mainPost.getImageUrls().split(",");
            if (imgs.length > 0) {
                gridView.setVisibility(View.VISIBLE);
                gridView.setAdapter(new Img9Adapter(this, imgs, gridView));
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        List<String> img = Arrays.asList(imgs);
                        ArrayList<String> arrayList = new ArrayList<>(img);
                        PhotosActivity.startInstanceActivity(ArticleDetailActivity.this, arrayList, position);
                    }
                });
            }
        }
    }


    /**
     * Fetches the post again for the current forum user. On code 0 the data replaces mainPost, the
     * header and counters are redrawn and the replies reload; this is how pull-to-refresh reaches
     * getReply. Any other code goes to ResponseDeal, and a failure that was not caused by a cancel
     * shows the network toast.
     */
    private void getPostDetail() {
        remindDialog.show();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getForumId());
        jsonObject.put("postId", mainPost.getId());

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        getArticleDetail = RestClient.getBBSApi().getPostDetail(body);
        getArticleDetail.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                refresh.setRefreshing(false);
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            mainPost = JSON.parseObject(result.getData(), MainPost.class);
                            refreshUi();
                            refreshFocus();

                            getReply();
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
                    refresh.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Loads one page of replies. Sort 1 sends pageNum. Sort 3 sends nextTime, the creation time of
     * the last loaded reply, and leaves it out while it is 0, so the first page is asked for with
     * no cursor. The response clears the list for a first page, appends the new rows and records
     * whether more may follow.
     */
    private void getReply() {
        isOver = false;
        refresh.setRefreshing(true);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userId", MyApplication.getMyApplication().getUserInfo().getForumId());
        jsonObject.put("postId", mainPost.getId());
        jsonObject.put("orderType", orderType);
        jsonObject.put("pageRow", pageRow);
        if (orderType == 1) {
            jsonObject.put("pageNum", pageNum);
        } else {
            if (nextTime > 0) {
                jsonObject.put("nextTime", nextTime);
            }
        }
        emptyView.setLoading();
        jsonObject.put("plantId", mainPost.getPlantId());

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        if (getReply != null) {
            getReply.cancel();
        }
        getReply = RestClient.getBBSApi().getReply(body);
        getReply.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // The dialog is dismissed here because the sort button shows it before calling
                // getReply.
                remindDialog.dismiss();
                refresh.setRefreshing(false);
                emptyView.setEmpty();
                isOver = true;
                // The old rows are dropped before the body is checked, so a first-page load that
                // comes back with an error code leaves the list empty.
                if (pageNum == 1 || nextTime == 0) {
                    replyList.clear();
                    adapter.notifyDataSetChanged();
                }

                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            JSONObject obj = JSON.parseObject(result.getData());
                            if (obj != null) {
                                JSONArray list = obj.getJSONArray("list");
                                if (list != null && list.size() > 0) {
                                    replyList.addAll(JSON.parseArray(list.toString(), Reply.class));
                                    // A full page means more may follow. With pageRow 10, 10 rows
                                    // keep isOver false and move pageNum to 2. 7 rows set isOver
                                    // to true and leave pageNum as it was, so scrolling stops
                                    // loading.
                                    isOver = !(list.size() >= pageRow);
                                }
                            }
                            if (!isOver) {
                                pageNum++;
                            }

                            // The cursor is updated after every successful load, whichever sort is
                            // active; the sort button and pull-to-refresh reset it to 0.
                            if (replyList.size() > 0) {
                                nextTime = replyList.get(replyList.size() - 1).getCreateTime();
                            }

                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    emptyView.setEmpty();
                    // A first-page failure also clears the stale rows so the empty view shows,
                    // while a later-page failure keeps the loaded rows. isOver stays false, so
                    // scrolling near the end tries again.
                    if (pageNum == 1 || nextTime == 0) {
                        replyList.clear();
                        adapter.notifyDataSetChanged();
                    }
                    refresh.setRefreshing(false);
                    remindDialog.dismiss();
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * Click handler for the header and bottom-bar views, dispatched by view id. Every action but
     * back needs mainPost, so when it is missing only a wait toast appears.
     */
    public void onArticleDetailClick(View v) {

        if (v.getId() != R.id.back && mainPost == null) {
            MyApplication.getMyApplication().toast("等待数据加载", Toast.LENGTH_SHORT);
            return;
        }
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.submit:
                sendReply();

                // The submit button ignores taps for two seconds after each press, so quick taps
                // do not send the same text twice; sendReply also cancels any earlier pending
                // send.
                submit.setClickable(false);
                submit.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        submit.setClickable(true);
                    }
                }, 2000);
                break;
            case R.id.user_logo:
                if (mainPost != null)
                    UserInfoActivity.startInstantActivity(this, mainPost.getRuserId());
                break;
            case R.id.more:
                // The user's own post offers delete. A plantId 1 post offers report unless its
                // author is 7747, in which case nothing opens. For other plantId values, author
                // 7747 gets share only and everyone else gets share and report.
                if (mainPost.getRuserId() == MyApplication.getMyApplication().getUserInfo().getForumId()) {
                    new BottomChooseDialog(this, "删除", new BottomChooseDialog.OnOKClickListener() {
                        @Override
                        public void onClick(int position) {
                            bbsTools.deletePost(mainPost.getId(), mainPost.getPlantId()==1?"是否删除这篇心情?":"是否删除这篇文章?");
                        }
                    }).show();
                } else if (mainPost.getPlantId() == 1) {
                    if (mainPost.getRuserId() != 7747) {
                        new BottomChooseDialog(this, "举报", new BottomChooseDialog.OnOKClickListener() {
                            @Override
                            public void onClick(int position) {
                                TipOffActivity.startInstantActivity(ArticleDetailActivity.this, mainPost);
                            }
                        }).show();
                    }
                } else if (mainPost.getRuserId() == 7747) {
                    new BottomChooseDialog(this, "分享", new BottomChooseDialog.OnOKClickListener() {
                        @Override
                        public void onClick(int position) {
                            new ShareDialog(ArticleDetailActivity.this, mainPost).show();
                        }
                    }).show();
                } else {
                    new BottomChooseDialog(this, "分享", "举报", new BottomChooseDialog.OnOKClickListener() {
                        @Override
                        public void onClick(int position) {
                            switch (position) {
                                case 0:
                                    new ShareDialog(ArticleDetailActivity.this, mainPost).show();
                                    break;
                                case 1:
                                    TipOffActivity.startInstantActivity(ArticleDetailActivity.this, mainPost);
                                    break;
                            }
                        }
                    }).show();
                }
                break;
            case R.id.focus:
            case R.id.focus2:
                focus();
                break;
            case R.id.user_logo2:
                if (mainPost != null)
                    UserInfoActivity.startInstantActivity(this, mainPost.getRuserId());
                break;
            // Switches between the two sorts and reloads from the first page; both cursors are
            // reset, so getReply clears the list.
            case R.id.order:
                if (orderType == 1) {
                    orderType = 3;
                    order.setText("按时间排序");
                } else {
                    orderType = 1;
                    order.setText("按热度排序");
                }
                remindDialog.show();
                pageNum = 1;
                nextTime = 0;
                getReply();
                break;
            // Opens the editor for a top-level comment and restores the draft kept under key -1.
            // With no draft, get returns null and setText(null) leaves the field empty.
            case R.id.comment:
                currentReply = null;
                collectionLayout.setVisibility(View.GONE);
                replyLayout.setVisibility(View.VISIBLE);
                editContent.requestFocus();
                editContent.setHint("请输入内容");
                DeviceUtil.showSoftKeyboard(this);
                editContent.setText(replyCache.get(-1));
                submit.setText("评论");
                break;
            // Collect and like each pass the opposite of the current flag, so every tap toggles.
            case R.id.collection:
                collection(mainPost.getAlreadyCollection() == 0);
                break;
            case R.id.like:
                likeArticle(mainPost.getAlreadyGood() == 0);
                break;
            default:
                break;
        }
    }

    /**
     * Passes the current follow flag and the author's id to bbsTools.follow. This screen changes
     * its follow buttons only when the receiver gets an ACTION_REFRESH_LIST_FOCUS broadcast.
     */
    private void focus() {
        bbsTools.follow(mainPost.getAlreadyFollow(), mainPost.getRuserId());
    }

    /**
     * Changes the post's like count and flag before any request, so the screen updates at once;
     * like() then redraws with refreshFocus and sends type 1 with no postId. Example: a post with
     * 5 likes, not yet liked by the user, becomes 6 likes with alreadyGood 1.
     */
    private void likeArticle(boolean add) {
        if (add) {//添加点赞
            mainPost.setGoodCount(mainPost.getGoodCount() + 1);
            mainPost.setAlreadyGood(1);
        } else {
            mainPost.setGoodCount(mainPost.getGoodCount() - 1);
            mainPost.setAlreadyGood(0);
        }
        like(add, 1, mainPost.getId(), 0);
    }


    /**
     * A reply like is sent as type 2 and the other case as type 3, both with the post id as
     * postId.
     */
    private void likeComment(boolean add, boolean zanOrCai, int commentId) {
        if (zanOrCai) {
            like(add, 2, commentId, mainPost.getId());
        } else {
            like(add, 3, commentId, mainPost.getId());
        }
    }

    /**
     * @param objectId ：评论或主文章Id
     * @param postId   ：主文章Id 子评论时须写
     */
    private void like(boolean add, int type, int objectId, int postId) {
        // refreshFocus runs first, so a change that likeArticle made to mainPost shows before the
        // request. The toast appears without waiting for an answer, and the callbacks do nothing,
        // so the shown state stays whatever the caller set.
        refreshFocus();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getForumId());
        jsonObject.put("objectId", objectId);
        jsonObject.put("type", type);
        if (postId > 0) {
            jsonObject.put("postId", postId);
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        // Only the latest like call is kept; an earlier one is left to finish.
        if (add) {
            likeCall = RestClient.getBBSApi().addZan(body);
        } else {
            likeCall = RestClient.getBBSApi().deleteZan(body);
        }

        MyApplication.getMyApplication().toast(add ? "点赞成功" : "取消点赞成功", Toast.LENGTH_SHORT);

        likeCall.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
            }
        });
    }


    /**
     * Unlike liking, the collect flag and count change only after the server answers with code 0;
     * then refreshFocus redraws them. A new request cancels the previous one. Example: a count of
     * 3, not collected, becomes 4 with alreadyCollection 1 on success.
     */
    private void collection(final boolean addCollection) {
        remindDialog.show();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getForumId());
        jsonObject.put("postId", mainPost.getId());

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        if (collectionCall != null) {
            collectionCall.cancel();
        }
        if (addCollection) {
            collectionCall = RestClient.getBBSApi().addColecction(body);
        } else {
            collectionCall = RestClient.getBBSApi().deleteCollection(body);
        }
        collectionCall.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            if (addCollection) {
                                mainPost.setAlreadyCollection(1);
                                mainPost.setCollectionCount(mainPost.getCollectionCount() + 1);
                            } else {
                                mainPost.setAlreadyCollection(0);
                                mainPost.setCollectionCount(mainPost.getCollectionCount() - 1);
                            }

                            MyApplication.getMyApplication().toast(addCollection ? "收藏成功" : "取消收藏成功", Toast.LENGTH_SHORT);
                            refreshFocus();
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
     * 发送回复
     */
    private void sendReply() {
        // Blank or whitespace-only text is refused with a toast before any request. The text is
        // sent trimmed. replyType is 2 for plantId 1 and 1 otherwise.
        if (TextUtils.isEmpty(editContent.getText().toString().trim())) {
            MyApplication.getMyApplication().toast("请输入内容", Toast.LENGTH_SHORT);
            return;
        }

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
        jsonObject.put("postId", mainPost.getId());//帖子Id
        jsonObject.put("replyType", mainPost.getPlantId() == 1 ? 2 : 1);// 回复类型
        jsonObject.put("content", editContent.getText().toString().trim());
        if (currentReply != null) {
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
                            replyLayout.setVisibility(View.GONE);
                            collectionLayout.setVisibility(View.VISIBLE);
                            DeviceUtil.hideSoftKeyboard(ArticleDetailActivity.this, editContent);
                            MyApplication.getMyApplication().toast("提交成功", Toast.LENGTH_SHORT);

                            // A top-level comment is parsed from the response and inserted at
                            // index 0, so it shows first whatever the sort, and the post's reply
                            // count goes up. A reply to a reply only raises that reply's
                            // subReplyCount and is not added to this list.
                            if (currentReply == null) {
                                Reply temp = JSON.parseObject(result.getData(), Reply.class);
                                replyList.add(0, temp);
                                replyCache.put(-1, "");

                                mainPost.setReplyCount(mainPost.getReplyCount() + 1);
                                refreshFocus();
                            } else {
                                replyCache.put(currentReply.getId(), "");
                                for (Reply reply : replyList) {
                                    if (reply.getId() == currentReply.getId()) {
                                        reply.setSubReplyCount(reply.getSubReplyCount() + 1);
                                    }
                                }
                                // Clearing it makes the next send a top-level comment again,
                                // unless the user picks another reply.
                                currentReply = null;
                            }

                            adapter.notifyDataSetChanged();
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
     * The reply is marked with isDelete 2 before the request and sent as a one-element replyArray.
     * On code 0 the ACTION_DELETE_REPLY broadcast makes the receiver mark every matching row and
     * refresh the list.
     */
    private void deleteReply(final Reply reply) {
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        if (deleteReply != null) {
            deleteReply.cancel();
        }

        JSONObject jsonObject = new JSONObject();
        final int isDelete = reply.getIsDelete();
        reply.setIsDelete(2);
        List<Reply> replies = new ArrayList<>();
        replies.add(reply);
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
                            reply.setIsDelete(isDelete);
                            ResponseDeal.dealResponse(result);
                        } else {
                            MyApplication.getMyApplication().toast("已删除", Toast.LENGTH_SHORT);
                            Intent intent = new Intent("com.sellatia.fakao.action.ACTION_DELETE_REPLY");
                            intent.putExtra("id", reply.getId());
                            LocalBroadcastManager.getInstance(ArticleDetailActivity.this).sendBroadcast(intent);
                        }
                    }
                } else {
                    reply.setIsDelete(isDelete);
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                reply.setIsDelete(isDelete);
                if (!call.isCanceled()) {
                    remindDialog.dismiss();
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }


    /**
     * Cross-fades the author row and follow button against the title over 800 ms. Each frame adds
     * the step to the view's current alpha, clamped to 0 and 1, instead of setting it outright, so
     * a half-finished fade carries on from where it is. Example: in values 0.1, 0.3 and 0.6 take
     * the alpha from 0 to 0.1, then 0.4, then 1 after clamping.
     */
    private void showName(final boolean show) {
        if (show == showNameLayout || mainPost == null) {
            return;
        }
        // The follow button takes clicks only while the name row is being shown.
        focus.setClickable(show);
        showNameLayout = show;
        if (animator != null) {
            animator.cancel();
        }

        // The value runs from 1 to 0, so in grows from 0 to 1 and out falls from 0 to -1.
        animator = ValueAnimator.ofFloat(1, 0);
        animator.setDuration(800);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float in = 1 - (float) animation.getAnimatedValue();
                float out = (float) animation.getAnimatedValue() - 1;
                if (show) {
                    nameLayout.setAlpha(nameLayout.getAlpha() + in > 1 ? 1 : nameLayout.getAlpha() + in);
                    title.setAlpha(title.getAlpha() + out < 0 ? 0 : title.getAlpha() + out);

                    // On the user's own post the follow button's alpha is left unchanged.
                    if (mainPost.getRuserId() != MyApplication.getMyApplication().getUserInfo().getForumId()) {
                        focus.setAlpha(focus.getAlpha() + in > 1 ? 1 : focus.getAlpha() + in);
                    }
                } else {
                    nameLayout.setAlpha(nameLayout.getAlpha() + out < 0 ? 0 : nameLayout.getAlpha() + out);
                    title.setAlpha(title.getAlpha() + in > 1 ? 1 : title.getAlpha() + in);

                    if (mainPost.getRuserId() != MyApplication.getMyApplication().getUserInfo().getForumId()) {
                        focus.setAlpha(focus.getAlpha() + out < 0 ? 0 : focus.getAlpha() + out);
                    }
                }
            }
        });
        animator.start();
    }

    /**
     * Binds replyList to item_comment rows. It also swaps the empty-state scroll view:
     * getItemCount shows it when the list is empty, and binding any row hides it.
     */
    class Adapter extends RecyclerView.Adapter<Holder> {
        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(ArticleDetailActivity.this).inflate(R.layout.item_comment, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            final Reply reply = replyList.get(position);

            // Names longer than 15 characters are cut to their first 12 plus "..."; a 20-character
            // name shows 12 characters and the dots, while names of 13 to 15 characters are shown
            // whole.
            if(!TextUtils.isEmpty(reply.getRuserName()) && reply.getRuserName().length() > 15) {
                holder.name.setText(String.format("%s...", reply.getRuserName().substring(0, 12)));
            }else {
                holder.name.setText(reply.getRuserName());
            }
            Glide.with(ArticleDetailActivity.this).load(reply.getAvatar()).apply(GlideOption.getAvatarOpt()).into(holder.userLogo);
            holder.guanfang.setVisibility(reply.getRuserId() == 7747 ? View.VISIBLE : View.GONE);
            holder.content.setText(reply.getContent());
            holder.commentCount.setVisibility(reply.getSubReplyCount() > 0 ? View.VISIBLE : View.GONE);
            holder.commentCount.setText(String.format("共%s条回复", reply.getSubReplyCount()));
            holder.zan.setText(reply.getZanString());
            holder.date.setText(DateUtil.getMDorHHmm(new Date(reply.getCreateTime())));
            // Only the last row has no divider.
            holder.line.setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);

            Drawable drawable;
            if (reply.getAlreadyGood() == 1) {
                drawable = getResources().getDrawable(R.drawable.comment_zan_p);
            } else {
                drawable = getResources().getDrawable(R.drawable.comment_zan_n);
            }
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            holder.zan.setCompoundDrawables(drawable, null, null, null);
            holder.zan.setTextColor(getResources().getColor(reply.getAlreadyGood() == 1 ? R.color.text_blue : R.color.gray999999));

            // Sends the like or unlike for this reply, then flips its flag and count locally at
            // once without waiting for an answer; every entry with the same id changes. Example: 2
            // likes, not liked, becomes 3 with alreadyGood 1.
            holder.zan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    likeComment(reply.getAlreadyGood() == 0, true, reply.getId());

                    for (Reply tem : replyList) {
                        if (tem.getId() == reply.getId()) {
                            if (tem.getAlreadyGood() == 0) {
                                tem.setAlreadyGood(1);
                                tem.setGoodCount(tem.getGoodCount() + 1);
                            } else {
                                tem.setAlreadyGood(0);
                                tem.setGoodCount(tem.getGoodCount() - 1);
                            }
                        }
                    }
                    notifyDataSetChanged();
                }
            });
            // Before the editor switches to this reply, any open editor's text is saved under its
            // own key, so the top-level draft and the drafts for other replies survive the switch.
            // Then the draft saved for this reply, if any, is restored.
            holder.comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (replyLayout.getVisibility() == View.VISIBLE) {
                        if (currentReply != null) {
                            replyCache.put(currentReply.getId(), editContent.getText().toString());
                        } else {
                            replyCache.put(-1, editContent.getText().toString());
                        }
                    }
                    collectionLayout.setVisibility(View.GONE);
                    replyLayout.setVisibility(View.VISIBLE);
                    editContent.requestFocus();
                    editContent.setHint("回复@" + reply.getRuserName());
                    DeviceUtil.showSoftKeyboard(ArticleDetailActivity.this);
                    editContent.setText(replyCache.get(reply.getId()));
                    currentReply = reply;
                    submit.setText("回复");
                }
            });
            // The user's own reply gets delete, after a confirmation dialog. Author id 7747 gets
            // only a follow toggle, and other authors get a follow toggle or report. The follow
            // label follows the reply's current follow flag.
            holder.more.setOnClickListener(new View.OnClickListener() {//点赞 的旁边的更多（举报、关注）
                @Override
                public void onClick(View v) {
                    if (reply.getRuserId() == MyApplication.getMyApplication().getUserInfo().getForumId()) {
                        new BottomChooseDialog(ArticleDetailActivity.this, "删除", new BottomChooseDialog.OnOKClickListener() {
                            @Override
                            public void onClick(int position) {
                                DialogUtil.showOnlyHint(ArticleDetailActivity.this, "是否删除此条回复", "删除", "取消", new BaseHintDialog.onYesOnclickListener() {
                                    @Override
                                    public void onYesClick() {
                                        deleteReply(reply);
                                    }
                                }, null);
                            }
                        }).show();
                    } else if (reply.getRuserId() == 7747) {//官方
                        new BottomChooseDialog(ArticleDetailActivity.this, reply.getAlreadyFollow() == 1 ? "取消关注" : "关注", new BottomChooseDialog.OnOKClickListener() {
                            @Override
                            public void onClick(int position) {
                                bbsTools.follow(reply.getAlreadyFollow(), reply.getRuserId());
                            }
                        }).show();
                    } else {
                        new BottomChooseDialog(ArticleDetailActivity.this, reply.getAlreadyFollow() == 1 ? "取消关注" : "关注", "举报", new BottomChooseDialog.OnOKClickListener() {
                            @Override
                            public void onClick(int position) {
                                switch (position) {
                                    case 0:
                                        bbsTools.follow(reply.getAlreadyFollow(), reply.getRuserId());
                                        break;
                                    case 1:
                                        TipOffActivity.startInstantActivity(ArticleDetailActivity.this, reply);
                                        break;
                                }
                            }
                        }).show();
                    }
                }
            });
            holder.vip.setVisibility(reply.isVip() ? View.VISIBLE : View.GONE);

            // Only rows with isDelete 1 open SecondReplyActivity; rows in any other state,
            // including the 2 that deleteReply sets, do nothing.
            holder.itemView.setOnClickListener(new View.OnClickListener() {//item列表
                @Override
                public void onClick(View v) {
                    if (reply.getIsDelete() == 1) {
                        SecondReplyActivity.startInstantActivity(ArticleDetailActivity.this, mainPost, reply);
                    }
                }
            });
            holder.userLogo.setOnClickListener(new View.OnClickListener() {//用户头像
                @Override
                public void onClick(View v) {
                    UserInfoActivity.startInstantActivity(ArticleDetailActivity.this, reply.getRuserId());
                }
            });

            // Rows whose isDelete is not 1 lose the like, reply, more and count controls and get
            // grey text, and rows with 1 get them back, because reused holders may carry the other
            // state. The count keeps the visibility set earlier from subReplyCount.
            if (reply.getIsDelete() != 1) {
                holder.zan.setVisibility(View.GONE);
                holder.comment.setVisibility(View.GONE);
                holder.more.setVisibility(View.GONE);
                holder.commentCount.setVisibility(View.GONE);
                holder.content.setTextColor(getResources().getColor(R.color.gray999999));
            } else {
                holder.zan.setVisibility(View.VISIBLE);
                holder.comment.setVisibility(View.VISIBLE);
                holder.more.setVisibility(View.VISIBLE);
                holder.content.setTextColor(getResources().getColor(R.color.text_dark));
            }
            // Binding a row means the list has content, so the empty-state scroll view is hidden.
            // The change is posted rather than made inline because binding runs inside the
            // RecyclerView layout pass.
            if (scrollView.getVisibility() != View.GONE) {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.setVisibility(View.GONE);
                    }
                });
            }

            holder.userLabel.setVisibility(TextUtils.isEmpty(reply.getLabelName()) ? View.GONE : View.VISIBLE);
            holder.userLabel.setText(reply.getLabelName());
        }

        @Override
        public int getItemCount() {
            // Shows the empty-state scroll view whenever the list is empty. It is posted for the
            // same reason as in onBindViewHolder, since RecyclerView calls this method during
            // layout.
            if (replyList.size() == 0 && scrollView.getVisibility() != View.VISIBLE) {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.setVisibility(View.VISIBLE);
                    }
                });
            }
            return replyList.size();
        }
    }

    /**
     * Looks up the item_comment views once per holder, so onBindViewHolder can reuse them for
     * every row bound to it.
     */
    class Holder extends RecyclerView.ViewHolder {

        TextView name;
        TextView guanfang;
        TextView date;
        TextView content;
        TextView commentCount;
        TextView zan;
        ImageView userLogo;
        ImageView more;
        ImageView comment;
        View line;
        ImageView vip;
        TextView userLabel;

        public Holder(View itemView) {
            super(itemView);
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
}
