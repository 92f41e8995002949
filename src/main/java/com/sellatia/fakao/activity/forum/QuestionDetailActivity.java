/*
 * Shows one forum question, with its author, a collapsible web-rendered body, images, topic and a
 * paged list of replies. The post arrives as a serialized intent extra, and refreshUi redraws the
 * whole header from the mainPost field. refreshUi runs again whenever that post or its display
 * state changes: after the WebView is measured, on the expand toggle, after a reload and on a
 * follow broadcast. Replies are fetched by getReply in pages of pageRow, driven by pageNum, isOver
 * and isLoadingReply, which the scroll listener checks before asking for more. Pull-to-refresh
 * reloads the post through getPostDetail, which then restarts paging from page 1. Local broadcasts
 * and activity results patch the in-memory post and replies and notify the adapter, while
 * onDestroy cancels pending calls and unregisters the receiver.
 */
package com.sellatia.fakao.activity.forum;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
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
import com.sellatia.fakao.activity.ResolveActivity;
import com.sellatia.fakao.adapter.Img9Adapter;
import com.sellatia.fakao.dialog.BottomChooseDialog;
import com.sellatia.fakao.dialog.ShareDialog;
import com.sellatia.fakao.entry.MainPost;
import com.sellatia.fakao.entry.Reply;
import com.sellatia.fakao.entry.Topic;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.BbsTools;
import com.sellatia.fakao.util.DateUtil;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.AdvanceSwipeRefreshLayout;
import com.sellatia.fakao.widget.CustomGridView;
import com.sellatia.fakao.widget.EmptyView;
import com.sellatia.fakao.widget.TitleView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity that is also the click listener for the avatar, follow, invite and share views; onClick
 * routes those taps by view id.
 */
public class QuestionDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Helper for follow, delete and share actions. It is created in onCreate after the first reply
     * request has been started, and cancelled in onDestroy.
     */
    BbsTools bbsTools;

    TitleView titleView;
    /**
     * The post being shown. It is read from the intent, replaced as a whole by getPostDetail, and
     * changed in place by collection, activity results and the broadcast receiver.
     */
    MainPost mainPost;

    AppBarLayout appBarLayout;
    RecyclerView recyclerView;

    List<Reply> replyList;
    Adapter adapter;
    LinearLayoutManager manager;

    AdvanceSwipeRefreshLayout refresh;
    WebView webView;
    TextView replyCount;
    TextView label;
    CustomGridView gridView;
    TextView exp;
    View blank;
    /**
     * True when the question body is expanded to full height. The exp view flips it and refreshUi
     * reads it. It starts false, so the body first opens collapsed.
     */
    boolean isExp;
    /**
     * Set when a reply page comes back with fewer than pageRow new rows. While set, the scroll
     * listener stops requesting pages until getReply clears it.
     */
    boolean isOver;
    /**
     * True from the start of getReply until its response or a non-cancelled failure arrives.
     */
    boolean isLoadingReply;
    TextView topicContent;
    TextView topicId;
    View topicLayout;

    View invite2answer, share;

    TextView guanfang;
    ImageView userLogo, vip;
    TextView name, userLabel, date, focus;

    ValueAnimator animator;
    /**
     * Records whether the collapsed title currently shows the question text, so showName can skip
     * a repeat animation for the same state.
     */
    boolean showSubTitle;

    /**
     * Measured height of the WebView content in pixels. Zero means it has not been measured yet,
     * which makes refreshUi install the measuring client and fall back to the default collapsed
     * height.
     */
    int webViewHeight;
    NestedScrollView scrollView;
    EmptyView emptyView;

    /**
     * Puts the post under the key "mainPost", which onCreate reads back with getSerializableExtra.
     * The key must match on both sides, and MainPost has to be Serializable for putExtra to pick
     * this overload.
     */
    public static void startInstantActivity(Context c, MainPost mainPost) {
        Intent intent = new Intent(c, QuestionDetailActivity.class);
        intent.putExtra("mainPost", mainPost);
        c.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_detail);

        // Taken from the extra written by startInstantActivity. Later code such as getReply reads
        // its id directly.
        mainPost = (MainPost) getIntent().getSerializableExtra("mainPost");

        titleView = (TitleView) findViewById(R.id.title_view);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        refresh = (AdvanceSwipeRefreshLayout) findViewById(R.id.refresh);

        webView = (WebView) findViewById(R.id.web_view);
        replyCount = (TextView) findViewById(R.id.reply_count);
        label = (TextView) findViewById(R.id.label);
        exp = (TextView) findViewById(R.id.exp);
        blank = findViewById(R.id.blank);

        gridView = (CustomGridView) findViewById(R.id.grid_view);
        invite2answer = findViewById(R.id.invite2answer);
        share = findViewById(R.id.share_question);

        topicLayout = findViewById(R.id.topic_layout);
        topicContent = (TextView) findViewById(R.id.topic_content);
        topicId = (TextView) findViewById(R.id.topic_id);

        userLogo = (ImageView) findViewById(R.id.user_logo);
        vip = (ImageView) findViewById(R.id.vip);
        name = (TextView) findViewById(R.id.name);
        userLabel = (TextView) findViewById(R.id.user_label);
        date = (TextView) findViewById(R.id.date);
        focus = (TextView) findViewById(R.id.focus);
        scrollView = (NestedScrollView) findViewById(R.id.scroll_view);
        emptyView = (EmptyView) findViewById(R.id.empty_view);
        guanfang = (TextView) findViewById(R.id.guanfang);

        // These four views share this activity's onClick, which tells them apart by view id.
        invite2answer.setOnClickListener(this);
        share.setOnClickListener(this);
        focus.setOnClickListener(this);
        userLogo.setOnClickListener(this);

        titleView.setTitle("问答详情");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView.rightText1.setText("写回答");
        titleView.rightText1.setTextColor(getResources().getColor(R.color.text_blue));
        titleView.rightText1.setVisibility(View.VISIBLE);
        titleView.rightText1.setTextSize(13);
        // The right-hand title text opens the answer editor for the current post. It does nothing
        // while mainPost is null.
        titleView.rightText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainPost != null) {
                    AddQuestionReplyActivity.startInstantActivity(QuestionDetailActivity.this, mainPost);
                }
            }
        });
        titleView.leftText.setTypeface(Typeface.DEFAULT);
        titleView.leftText.setTextSize(16);

        replyList = new ArrayList<>();
        adapter = new Adapter();
        manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // More replies load once the last visible row is within 3 of the end. Loading is
                // skipped while a refresh runs, while a page is loading, or after the last page. For
                // example, with 20 items, stopping with row 17 visible triggers the load.
                if ((newState == RecyclerView.SCROLL_STATE_IDLE) && (manager.findLastVisibleItemPosition() >= adapter.getItemCount() - 3)
                        && !refresh.isRefreshing() && !isOver && !isLoadingReply) {
                    getReply();
                }
            }
        });

        // This listener also toggles pull-to-refresh on every offset change. The title swaps
        // to the question text only once the app bar is fully collapsed.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Pull-to-refresh is enabled only at offset 0, when the app bar is fully expanded,
                // so a downward drag inside a collapsed header scrolls instead of refreshing.
                refresh.setCanScroll(verticalOffset == 0);
                // For example, with a total scroll range of 300 px, an offset of -300 shows the
                // question text and an offset of -299 keeps the plain title.
                showName(Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange());
            }
        });

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The page is reset before the post reloads, because getPostDetail calls getReply
                // on success and page 1 makes getReply clear the old replies.
                pageNum = 1;
                getPostDetail();
            }
        });

        // The header is drawn from the intent data right away, while the first reply page loads in
        // parallel.
        refreshUi();
        getReply();

        bbsTools = new BbsTools(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_REFRESH_LIST_FOCUS");
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_DELETE_ARTICLE");
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_DELETE_REPLY");
        // The receiver field is set where it is declared, so it is ready here. It is unregistered
        // in onDestroy.
        LocalBroadcastManager.getInstance(QuestionDetailActivity.this).registerReceiver(receiver, intentFilter);
    }

    /**
     * pageRow is the number of replies asked for per request. pageNum is the next page to request;
     * it starts at 1 and advances only after a successful page.
     */
    int pageRow = 20, pageNum = 1;
    /**
     * The handles of in-flight requests are kept so onDestroy can cancel them. Each onFailure
     * returns early for a cancelled call, so cancelled requests touch no views.
     */
    Call<BaseResponse> getReply, likeCall, collectionCall, getArticleDetail;

    @Override
    protected void onDestroy() {
        if (getArticleDetail != null)
            getArticleDetail.cancel();
        if (getReply != null)
            getReply.cancel();
        if (likeCall != null)
            likeCall.cancel();
        if (collectionCall != null)
            collectionCall.cancel();
        // The helper's own pending requests are cancelled along with this activity's calls.
        bbsTools.cancel();
        LocalBroadcastManager.getInstance(QuestionDetailActivity.this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are handled. Each of the three request codes carries its data in
        // the returned intent.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1023) {
                Reply reply = (Reply) data.getSerializableExtra("reply");
                // The new reply goes to the top of the list and the count is raised locally,
                // without refetching. For example, a count of 4 becomes 5.
                replyList.add(0, reply);
                mainPost.setReplyCount(mainPost.getReplyCount() + 1);
                replyCount.setText(String.format("%s回答", mainPost.getReplyCountString()));
                adapter.notifyDataSetChanged();
            } else if (requestCode == 1024) {
                Reply r = (Reply) data.getSerializableExtra("reply");
                if (r != null) {
                    for (Reply p : replyList) {
                        // Entries are matched by id, and refreshGood copies the returned like and
                        // dislike state into the local reply. Each matching entry triggers a
                        // redraw.
                        if (p.getId() == r.getId()) {
                            p.refreshGood(r);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (requestCode == 1012) {
                String gid = data.getStringExtra("id");
                // The id returned by the picker is passed, together with the current post, to the
                // helper's share method.
                bbsTools.share2bbs(gid, mainPost);
            }
        }
    }

    private void refreshUi() {
        if (mainPost != null) {
            titleView.leftText.setText(mainPost.getSubContent());
            // The overflow menu depends on the author. The current user's own post gets delete
            // only; author id 7747 gets the collection toggle only; any other author gets the
            // collection toggle at position 0 and tip-off at position 1.
            titleView.setRight1(R.drawable.more_dark, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mainPost.getRuserId() == MyApplication.getMyApplication().getUserInfo().getForumId()) {
                        new BottomChooseDialog(QuestionDetailActivity.this, "删除", new BottomChooseDialog.OnOKClickListener() {
                            @Override
                            public void onClick(int position) {
                                bbsTools.deletePost(mainPost.getId(), "是否删除这篇问答?");
                            }
                        }).show();
                    } else if (mainPost.getRuserId() != 7747) {
                        new BottomChooseDialog(QuestionDetailActivity.this, mainPost.getAlreadyCollection() == 1 ? "取消收藏" : "收藏", "举报", new BottomChooseDialog.OnOKClickListener() {
                            @Override
                            public void onClick(int position) {
                                switch (position) {
                                    case 0:
                                        // The argument is the inverse of the current flag: 1 means
                                        // collected, so the call removes it; any other value adds
                                        // it.
                                        collection(mainPost.getAlreadyCollection() == 1 ? false : true);
                                        break;
                                    case 1:
                                        TipOffActivity.startInstantActivity(QuestionDetailActivity.this, mainPost);
                                        break;
                                }
                            }
                        }).show();
                    } else {
                        new BottomChooseDialog(QuestionDetailActivity.this, mainPost.getAlreadyCollection() == 1 ? "取消收藏" : "收藏", new BottomChooseDialog.OnOKClickListener() {
                            @Override
                            public void onClick(int position) {
                                collection(mainPost.getAlreadyCollection() == 1 ? false : true);
                            }
                        }).show();
                    }
                }
            });

            // The measuring client is installed only while the height is unknown. When the page
            // finishes, it converts the content height with dp2px, stores it and runs refreshUi
            // once more. The inner check stops it from measuring again on later loads, because
            // every refreshUi call reloads the URL.
            if (webViewHeight <= 0) {
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(final WebView view, String url) {
                        super.onPageFinished(view, url);
                        if (webViewHeight <= 0) {
                            webViewHeight = DeviceUtil.dp2px(QuestionDetailActivity.this, view.getContentHeight());
                            MyLog.d("zch", "初始化web height =" + webViewHeight);

                            refreshUi();
                        }
                    }
                });
            }
            Glide.with(this).load(mainPost.getAvatar()).apply(GlideOption.getAvatarOpt()).into(userLogo);
            guanfang.setVisibility(mainPost.getRuserId() == 7747 ? View.VISIBLE : View.GONE);
            userLabel.setVisibility(TextUtils.isEmpty(mainPost.getLabelName()) ? View.GONE : View.VISIBLE);
            vip.setVisibility(mainPost.isVip() ? View.VISIBLE : View.GONE);
            name.setText(mainPost.getRuserName());
            userLabel.setText(mainPost.getLabelName());
            date.setText(DateUtil.getMDorHHmm(new Date(mainPost.getCreateTime())));

            // The post's content field holds a URL that the WebView loads. Since this runs on
            // every refreshUi, each expand toggle or follow update reloads the page.
            webView.loadUrl(mainPost.getContent());
            replyCount.setText(String.format("%s回答", mainPost.getReplyCountString()));
            label.setText(String.format("#%s", mainPost.getSubjectLabel()));

            // The follow button is hidden when the author is the current user.
            if (mainPost.getRuserId() == MyApplication.getMyApplication().getUserInfo().getForumId()) {
                focus.setVisibility(View.GONE);
            } else {
                focus.setVisibility(View.VISIBLE);
            }
            // A follow value of 0 shows the blue follow style; any other value shows the grey
            // followed style.
            if (mainPost.getAlreadyFollow() == 0) {
                focus.setText("+关注");
                focus.setTextColor(getResources().getColor(R.color.text_blue));
                focus.setBackgroundResource(R.drawable.shape_border_text_blue);
            } else {
                focus.setText("已关注");
                focus.setTextColor(getResources().getColor(R.color.gray999999));
                focus.setBackgroundResource(R.drawable.shape_border_round2_gray999);
            }

            // The topic row appears only when the topic id is positive and its detail is present.
            // The collapsed branch below hides it again regardless.
            if (mainPost.getTopicId() > 0 && mainPost.getTopicDetail() != null) {
                topicLayout.setVisibility(View.VISIBLE);

                topicId.setText(String.valueOf(mainPost.getTopicDetail().getId()));
                topicContent.setText(mainPost.getTopicDetail().getTitle());
                topicLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The topic screen takes a list, so the single topic is wrapped in a new
                        // one-element list.
                        List<Topic> tem = new ArrayList<>();
                        tem.add(mainPost.getTopicDetail());
                        ResolveActivity.startInstanceActivity(QuestionDetailActivity.this, tem, null, null, false, null);
                    }
                });
            } else {
                topicLayout.setVisibility(View.GONE);
            }

            // This cast depends on the WebView's parent in the layout being a FrameLayout.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();

            Drawable drawable;
            if (isExp) {
                // Image URLs are stored as one comma-separated string. For example,
                // "a.jpg,b.jpg,c.jpg" gives three grid tiles; the grid is filled only in the
                // expanded state.
                if (!TextUtils.isEmpty(mainPost.getImageUrls())) {
                    String[] urls = mainPost.getImageUrls().split(",");
                    if (urls.length > 0) {
                        gridView.setVisibility(View.VISIBLE);

                        initImg(gridView, urls);
                    }
                }

                if (mainPost.getTopicId() > 0 && mainPost.getTopicDetail() != null) {
                    topicLayout.setVisibility(View.VISIBLE);
                }

                drawable = getResources().getDrawable(R.drawable.arrow_up);
                exp.setText("隐藏问题");
                params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            } else {
                drawable = getResources().getDrawable(R.drawable.arrow_down);
                exp.setText("展开问题");

                topicLayout.setVisibility(View.GONE);
                blank.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);

                // In the collapsed state the height is the measured content height if it is below
                // 180 dp, otherwise 180 dp. At density 3, 180 dp is 540 px, so a 300 px page stays
                // 300 px, a 900 px page is cut to 540 px, and an unmeasured page (0) gets 540 px.
                int defaultHeight = DeviceUtil.dp2px(this, 180);
                params.height = webViewHeight > 0 && webViewHeight < defaultHeight ? webViewHeight : defaultHeight;
                MyLog.d("zch", "设置web height webViewHeight=" + webViewHeight + "  defaultHeight=" + defaultHeight + "  params.height=" + params.height);
            }

            webView.setLayoutParams(params);
            // setCompoundDrawables draws with the drawable's bounds as they are, so the bounds
            // must be set first or the arrow would not show.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            exp.setCompoundDrawables(drawable, null, null, null);
            // The listener is set again on every refresh. Each tap flips isExp and rebuilds the
            // header in the other state.
            exp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isExp = !isExp;
                    refreshUi();
                }
            });
        }
    }

    /**
     * Adds the post to the user's collection when addCollection is true, otherwise removes it. The
     * local flag and count change only after the server answers with code 0.
     */
    private void collection(final boolean addCollection) {
        remindDialog.show();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getForumId());
        jsonObject.put("postId", mainPost.getId());

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        // Any earlier collection request is cancelled so that only the latest one can update the
        // post. The cancelled one's onFailure returns early and leaves the dialog to the newer
        // call.
        if (collectionCall != null)
            collectionCall.cancel();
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
                            // The collection count moves by one in the same direction as the flag.
                            // For example, 10 becomes 11 on add and 9 on removal.
                            if (addCollection) {
                                mainPost.setAlreadyCollection(1);
                                mainPost.setCollectionCount(mainPost.getCollectionCount() + 1);
                            } else {
                                mainPost.setAlreadyCollection(0);
                                mainPost.setCollectionCount(mainPost.getCollectionCount() - 1);
                            }

                            MyApplication.getMyApplication().toast(addCollection ? "收藏成功" : "取消收藏成功", Toast.LENGTH_SHORT);
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A cancelled call comes from onDestroy or from a newer collection request, so it
                // skips the dialog and the failure toast.
                if (call.isCanceled()) return;

                remindDialog.dismiss();
                t.printStackTrace();
                MyApplication.getMyApplication().toastNetFailure();
            }
        });
    }

    /**
     * Cross-fades the plain title and the question text whenever the collapsed state changes. Any
     * running fade is cancelled before a new one starts.
     */
    private void showName(final boolean show) {
        if (show != showSubTitle && mainPost != null) {
            showSubTitle = show;
            if (animator != null) {
                animator.cancel();
            }
            animator = ValueAnimator.ofFloat(1, 0);
            animator.setDuration(800);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The animator goes from 1 to 0, so showAlpha grows from 0 to 1 and hideAlpha
                    // falls from 0 to -1. Each frame adds the running value to the current alpha
                    // and clamps it. For example, frames at 0.9 and 0.7 raise an alpha of 0 to 0.1
                    // and then to 0.4.
                    float showAlpha = 1 - (float) animation.getAnimatedValue();
                    float hideAlpha = (float) animation.getAnimatedValue() - 1;

                    if (show) {
                        // Only the shown side is made visible. The hidden side is faded to alpha 0
                        // but keeps its visibility.
                        titleView.leftText.setVisibility(View.VISIBLE);
                        titleView.leftText.setAlpha(titleView.leftText.getAlpha() + showAlpha > 1 ? 1 : (titleView.leftText.getAlpha() + showAlpha));

                        titleView.title.setAlpha(titleView.title.getAlpha() + hideAlpha < 0 ? 0 : (titleView.title.getAlpha() + hideAlpha));
                    } else {
                        titleView.leftText.setAlpha(titleView.leftText.getAlpha() + hideAlpha < 0 ? 0 : (titleView.leftText.getAlpha() + hideAlpha));

                        titleView.title.setAlpha(titleView.title.getAlpha() + showAlpha > 1 ? 1 : (titleView.title.getAlpha() + showAlpha));
                    }
                }
            });
            animator.start();
        }
    }

    /**
     * Reloads the post and, on success, replaces mainPost, redraws the header and restarts the
     * replies. The refresh spinner and the dialog are cleared on both response and failure.
     */
    private void getPostDetail() {
        // The dialog is shown only if it is not already up, because a refresh may start while
        // another request holds it.
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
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
                            // The whole post object is swapped for the parsed data. Because
                            // onRefresh set pageNum to 1 first, the getReply below reloads the
                            // replies from the first page.
                            mainPost = JSON.parseObject(result.getData(), MainPost.class);
                            adapter.notifyDataSetChanged();

                            refreshUi();
                            getReply();
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (call.isCanceled()) return;

                refresh.setRefreshing(false);
                remindDialog.dismiss();
                t.printStackTrace();
                MyApplication.getMyApplication().toastNetFailure();
            }
        });
    }

    private void getReply() {
        // The flag is cleared up front and set again only by a successful response. While this
        // request is in flight, the scroll listener does not start another.
        isOver = false;
        isLoadingReply = true;

        JSONObject jsonObject = new JSONObject();
        // The current user's forum id, the post id and its plantId are sent with the paging
        // values. orderType is fixed at 1.
        jsonObject.put("userId", MyApplication.getMyApplication().getUserInfo().getForumId());
        jsonObject.put("postId", mainPost.getId());
        jsonObject.put("orderType", 1);
        jsonObject.put("pageRow", pageRow);
        jsonObject.put("pageNum", pageNum);
        jsonObject.put("plantId", mainPost.getPlantId());

        emptyView.setLoading();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        getReply = RestClient.getBBSApi().getReply(body);
        getReply.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                isLoadingReply = false;
                remindDialog.dismiss();
                emptyView.setEmpty();

                // A first-page response clears the list before success is checked. A failed first
                // page therefore leaves an empty list, and getItemCount then shows the scroll
                // view.
                if (pageNum == 1) {
                    replyList.clear();
                    adapter.notifyDataSetChanged();
                }
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            // The size before appending is saved so that only the rows from this
                            // response count toward isOver.
                            int before = replyList.size();
                            JSONObject object = JSON.parseObject(result.getData());
                            if (object != null) {
                                JSONArray array = object.getJSONArray("list");
                                if (array != null && array.size() > 0) {
                                    replyList.addAll(JSON.parseArray(array.toString(), Reply.class));
                                }
                            }
                            // This is checked after the new page is appended but before pageNum
                            // advances. With pageRow 20, a page that added 20 replies means more may
                            // follow; 15 marks the list as over. Only this page's rows are counted,
                            // so a reply inserted locally via request 1023 does not shift the count.
                            isOver = replyList.size() - before == pageRow ? false : true;
                            // The page advances only on a code-0 response, so a failed page is
                            // asked for again on the next scroll.
                            pageNum++;
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A cancelled request leaves isLoadingReply set, but the only cancel happens in
                // onDestroy.
                if (call.isCanceled()) return;

                isLoadingReply = false;
                emptyView.setEmpty();
                // This mirrors the response path: a failed first page also empties the list.
                if (pageNum == 1) {
                    replyList.clear();
                    adapter.notifyDataSetChanged();
                }
                remindDialog.dismiss();
                t.printStackTrace();
                MyApplication.getMyApplication().toastNetFailure();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each case uses mainPost directly, so these taps rely on the post having been delivered
        // in the intent.
        switch (v.getId()) {
            case R.id.user_logo:
                UserInfoActivity.startInstantActivity(this, mainPost.getRuserId());
                break;
            case R.id.focus:
                // Passes the current follow value and the author id to the helper, which decides
                // whether to follow or unfollow.
                bbsTools.follow(mainPost.getAlreadyFollow(), mainPost.getRuserId());
                break;
            case R.id.invite2answer:
                // Opens the invite screen for this post with mode 3.
                FocusActivity.startInstanceActivity(this, mainPost.getId(), 3);
                break;
            case R.id.share_question:
                new ShareDialog(this, mainPost).show();
                break;
        }
    }

    /**
     * Fills the image grid and opens the photo viewer at the tapped tile.
     */
    private void initImg(GridView gridView, final String[] urls) {
        gridView.setVisibility(View.VISIBLE);
        gridView.setAdapter(new Img9Adapter(this, urls, gridView));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Arrays.asList returns a fixed-size view, so it is copied into the ArrayList that
                // the photo viewer's starter takes.
                List<String> img = Arrays.asList(urls);
                ArrayList<String> arrayList = new ArrayList<String>(img);
                PhotosActivity.startInstanceActivity(QuestionDetailActivity.this, arrayList, position);
            }
        });
    }

    /**
     * Receives local broadcasts about follow changes, deleted posts and deleted replies, and
     * patches the in-memory state to match.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sellatia.fakao.action.ACTION_REFRESH_LIST_FOCUS".equals(intent.getAction())) {
                // Missing extras read as 0 for both the user id and the follow value.
                int userId = intent.getIntExtra("userId", 0);
                int focus = intent.getIntExtra("focus", 0);
                if (replyList != null && adapter != null) {
                    for (Reply readMoreReply : replyList) {
                        if (readMoreReply.getRuserId() == userId) {
                            readMoreReply.setAlreadyFollow(focus);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
                // The author's follow state is updated too, and refreshUi redraws the follow
                // button from it.
                if (mainPost.getRuserId() == userId) {
                    mainPost.setAlreadyFollow(focus);
                }
                refreshUi();
            } else if ("com.sellatia.fakao.action.ACTION_DELETE_ARTICLE".equals(intent.getAction())) {
                int id = intent.getIntExtra("postId", 0);
                if (mainPost.getId() == id) {
                    // The screen closes when the post it shows has been deleted elsewhere.
                    finish();
                }
            } else if ("com.sellatia.fakao.action.ACTION_DELETE_REPLY".equals(intent.getAction())) {
                int id = intent.getIntExtra("id", 0);
                for (Reply r : replyList) {
                    if (r.getId() == id) {
                        // Setting the value to 2 shows the reply as deleted, because the adapter
                        // treats any value other than 1 as deleted.
                        r.setIsDelete(2);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Binds each reply row from replyList. It also switches the scroll view between shown and
     * hidden depending on whether there are rows.
     */
    class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ContentHolder(LayoutInflater.from(QuestionDetailActivity.this).inflate(R.layout.item_question_reply, parent, false));
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position gives every row its own view type, so a holder is reused only
            // for the same position.
            return position;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final ContentHolder contentHolder = (ContentHolder) holder;
            final Reply reply = replyList.get(position);

            Glide.with(QuestionDetailActivity.this).load(reply.getAvatar()).apply(GlideOption.getAvatarOpt()).into(contentHolder.userLogo);
            contentHolder.content.setText(reply.getContent());
            contentHolder.name.setText(reply.getRuserName());
            contentHolder.date.setText(DateUtil.getMDorHHmm(new Date(reply.getCreateTime())));
            contentHolder.zan.setText(reply.getZanString());
            contentHolder.cai.setText(reply.getCaiString());
            contentHolder.guanfang.setVisibility(reply.getRuserId() == 7747 ? View.VISIBLE : View.GONE);

            // Like and dislike use the pressed icon and blue text when the user's flag is 1, and
            // the grey style otherwise.
            Drawable zan = getResources().getDrawable(reply.getAlreadyGood() == 1 ? R.drawable.zan_p : R.drawable.zan_n);
            Drawable cai = getResources().getDrawable(reply.getAlreadyBad() == 1 ? R.drawable.cai_p : R.drawable.cai_n);
            zan.setBounds(0, 0, zan.getMinimumWidth(), zan.getMinimumHeight());
            cai.setBounds(0, 0, cai.getMinimumWidth(), cai.getMinimumHeight());
            contentHolder.zan.setCompoundDrawables(zan, null, null, null);
            contentHolder.cai.setCompoundDrawables(cai, null, null, null);
            contentHolder.zan.setTextColor(getResources().getColor(reply.getAlreadyGood() == 1 ? R.color.text_blue : R.color.gray999999));
            contentHolder.cai.setTextColor(getResources().getColor(reply.getAlreadyBad() == 1 ? R.color.text_blue : R.color.gray999999));
            // The divider is hidden on the last row only.
            contentHolder.line.setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);
            contentHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap opens the reply detail only when the post is loaded and the reply's
                    // delete value is 1.
                    if (mainPost == null) {
                        MyApplication.getMyApplication().toast("获取问题失败，请刷新重试", Toast.LENGTH_SHORT);
                    } else if (reply.getIsDelete() == 1) {
                        QuestionReplyDetailActivity.startInstantActivity(QuestionDetailActivity.this, mainPost, reply);
                    }
                }
            });

            // Any delete value other than 1 replaces the content with grey placeholder text and
            // hides the vote row.
            if (reply.getIsDelete() != 1) {
                contentHolder.zanLayout.setVisibility(View.GONE);
                contentHolder.content.setTextColor(getResources().getColor(R.color.gray999999));
                contentHolder.content.setText("该回复已被删除");
            } else {
                contentHolder.zanLayout.setVisibility(View.VISIBLE);
                contentHolder.content.setTextColor(getResources().getColor(R.color.text_dark));
            }
            // This check runs last, so for author 7747 it hides the vote row, and for any other
            // author it shows it.
            if (reply.getRuserId() == 7747) {
                contentHolder.zanLayout.setVisibility(View.GONE);
            } else {
                contentHolder.zanLayout.setVisibility(View.VISIBLE);
            }
            // Once any row binds, the scroll view is hidden. The change is posted, so it runs
            // after the bind call returns.
            if (scrollView.getVisibility() != View.GONE) {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.setVisibility(View.GONE);
                    }
                });
            }
            contentHolder.userLabel.setVisibility(TextUtils.isEmpty(reply.getLabelName()) ? View.GONE : View.VISIBLE);
            contentHolder.userLabel.setText(reply.getLabelName());
        }

        @Override
        public int getItemCount() {
            // When the list is empty, the scroll view is made visible by a posted runnable. It is
            // the counterpart of the hide in onBindViewHolder.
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
     * Holds the views of one reply row, looked up once when the row is created.
     */
    class ContentHolder extends RecyclerView.ViewHolder {
        ImageView userLogo;
        TextView name, date, content, zan, cai, userLabel;
        View guanfang, line, zanLayout;

        public ContentHolder(View itemView) {
            super(itemView);

            userLogo = (ImageView) itemView.findViewById(R.id.user_logo);
            name = (TextView) itemView.findViewById(R.id.name);
            date = (TextView) itemView.findViewById(R.id.date);
            content = (TextView) itemView.findViewById(R.id.content);
            zan = (TextView) itemView.findViewById(R.id.zan);
            cai = (TextView) itemView.findViewById(R.id.cai);
            guanfang = itemView.findViewById(R.id.guanfang);
            line = itemView.findViewById(R.id.line);
            zanLayout = itemView.findViewById(R.id.zan_layout);
            userLabel = (TextView) itemView.findViewById(R.id.user_label);
        }
    }
}
