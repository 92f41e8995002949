/*
 * Runs a flashcard-style memorisation session over a list of topics passed in as JSON, one
 * MemoryTopicFragment page per topic in a ViewPager. Each tap on the bottom buttons records a
 * per-topic answer state in answerMap, reports known/unknown to the server through doTest, and
 * then refreshes the mastery degree through getDegree. The fragments call back into getTopic,
 * getAnswer, setAnswer and showCollectionAnim, so answerMap and topicList are the shared state
 * between activity and pages. When the last page is shown and the degree is above zero, a
 * right-side SlidingMenu swipe is enabled; opening it jumps to MemoryDegreeActivity and closes
 * this screen.
 */
package com.sellatia.fakao.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.adapter.StateViewPagerAdapter;
import com.sellatia.fakao.entry.Category;
import com.sellatia.fakao.entry.Topic;
import com.sellatia.fakao.fragment.MemoryTopicFragment;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.widget.TitleView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MemoryTestActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The session kind is chosen by these two values: practice sessions take their title from the
     * category name and request the degree by category, while paper sessions use the category
     * title and request the paper record instead.
     */
    public static int typePractive = 1;
    public static int typePaper = 2;
    String TAG = "MemoryTestActivity";
    int type; //typePractive or typePaper
    TitleView titleView;
    View container;
    ViewPager pager;
    ImageView dont;
    ImageView know;
    View checkDegreeHint;
    List<Topic> topicList;
    Category category;
    /**
     * Maps topic id to one of the answer constants; SparseIntArray.get returns 0 for a missing
     * key, so a topic never answered reads as answerNull without being stored.
     */
    SparseIntArray answerMap;
    private List<Fragment> fragmentList;
    StateViewPagerAdapter adapter;
    TextView answer, checkAnswer, tiankongCheck;
    ImageView collectionAnim;
    GifDrawable gifImg;
    int imgDelay;
    /**
     * These states are written by onClick and onActivityResult and read by updateView and the
     * fragments; the "All" pair is used only for type-6 topics in the typeFashuo app, the others
     * for the remaining topic types.
     */
    public static int answerNull = 0;
    public static int answerKnow = 1;
    public static int answerDont = 2;
    public static int answerDontFinal = 3;
    public static int answerShow = 4;
    public static int answerAllDont = 5;
    public static int answerAllKnow = 6;
    View bottomLayout, checkAnswerLayout;
    /**
     * Every doTest call is kept here so onDestroy can cancel in-flight requests; cancelled calls
     * reach onFailure, which stays silent when isCanceled is true.
     */
    List<Call<BaseResponse>> doTestCallList;
    /**
     * Holds only the latest degree request; getDegree cancels it before issuing a new one, so an
     * older response cannot overwrite a newer degree.
     */
    Call<BaseResponse> getDegree;
    /**
     * Starts as the category's stored degree and is replaced by each successful getDegree
     * response; a value above zero is one of the two conditions for enabling the swipe to the
     * degree screen.
     */
    float currentDegree;
    SlidingMenu slidingMenu;
    boolean isNight;
    ImageView navAnim;
    /**
     * Progress counter for the guide animation, persisted through SharedPreferencesUtil so the
     * guide continues across launches; see initNavAnim for how values map to frames.
     */
    int step;
    View root;
    /**
     * True only while the pager is in SCROLL_STATE_IDLE, updated by the page change listener.
     */
    boolean stable = true;

    /**
     * The data extra must be a JSON array of Topic and category a JSON Category object; onCreate
     * parses both with fastjson and leaves if the topic list is null or empty.
     */
    public static void startInstanceActivity(Context context, String data, String category, int type) {
        Intent intent = new Intent();
        intent.putExtra("data", data);
        intent.putExtra("category", category);
        intent.putExtra("type", type);
        intent.setClass(context, MemoryTestActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // The null check covers the case where onCreate called finish before the call list was
        // created.
        if (doTestCallList != null && doTestCallList.size() > 0) {
            for (int i = 0; i < doTestCallList.size(); i++) {
                doTestCallList.get(i).cancel();
            }
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Reacts to the local view-mode broadcast by re-reading the stored night flag and restyling
     * the title bar, background and bottom buttons.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sellatia.fakao.action.ACTION_VIEW_MODE_CHANGE".equals(intent.getAction())) {
                isNight = SharedPreferencesUtil.isNightMode(MemoryTestActivity.this);
                initNightMode();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memory_test);
        // Parsing happens before any view lookup so an empty or unparsable topic list can end the
        // activity before the layout is wired up.
        topicList = JSON.parseArray(getIntent().getStringExtra("data"), Topic.class);
        category = JSON.parseObject(getIntent().getStringExtra("category"), Category.class);
        type = getIntent().getIntExtra("type", typePractive);
        if (topicList == null || topicList.size() == 0) {
            MyApplication.getMyApplication().toast("未找到相关题目", 0);
            finish();
            return;
        }
        isNight = SharedPreferencesUtil.isNightMode(this);
        answerMap = new SparseIntArray();
        titleView = findViewById(R.id.title_view);
        pager = findViewById(R.id.pager);
        container = findViewById(R.id.container);
        dont = findViewById(R.id.dont_know_layout);
        know = findViewById(R.id.know_layout);
        checkDegreeHint = findViewById(R.id.check_degree_hint);
        collectionAnim = findViewById(R.id.collection_anim);
        navAnim = findViewById(R.id.nav_anim);
        bottomLayout = findViewById(R.id.bottom_layout);
        root = findViewById(R.id.root);
        checkAnswerLayout = findViewById(R.id.bottom_layout_check);
        answer = findViewById(R.id.answer);
        checkAnswer = findViewById(R.id.check_answer);
        tiankongCheck = findViewById(R.id.tiankong_check);
        // The first page is always index 0, so the counter starts at 1; onPageSelected rewrites it
        // for later pages, e.g. position 4 of 10 shows "(5/10)".
        titleView.setTitle((type == typePractive ? category.getName() : category.getTitle()) + "(1/" + topicList.size() + ")");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        fragmentList = new ArrayList<>();
        for (int i = 0; i < topicList.size(); i++) {
            MemoryTopicFragment memoryTopicFragment = MemoryTopicFragment.newInstance(i);
            fragmentList.add(memoryTopicFragment);
        }
        adapter = new StateViewPagerAdapter(getSupportFragmentManager(), fragmentList);
        // Keeps two pages on each side alive, so neighbouring fragments are already built when the
        // user swipes.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                titleView.setTitle((type == typePractive ? category.getName() : category.getTitle()) + "(" + (position + 1) + "/" + fragmentList.size() + ")");
                updateView();
                // Only the final page may open the degree menu, and only once some degree exists;
                // every other page disables the sliding touch mode and hides the hint.
                if (position == topicList.size() - 1 && currentDegree > 0) {
                    slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                    checkDegreeHint.setVisibility(View.VISIBLE);
                } else {
                    slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
                    checkDegreeHint.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                stable = state == ViewPager.SCROLL_STATE_IDLE;
            }
        });
        dont.setOnClickListener(this);
        know.setOnClickListener(this);
        navAnim.setOnClickListener(this);
        checkAnswer.setOnClickListener(this);
        answer.setOnClickListener(this);
        tiankongCheck.setOnClickListener(this);
        doTestCallList = new ArrayList<>();
        // Seeding from the category lets the last-page check work before any getDegree response
        // arrives.
        currentDegree = category.getDegree();
        step = SharedPreferencesUtil.getMemoryStep(this);
        // initSlideMenu must run before updateView and any page change, because both the page
        // listener and getDegree call slidingMenu methods.
        initNavAnim();
        initSlideMenu();
        updateView();
        initNightMode();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_VIEW_MODE_CHANGE");
        // Registered last, after all views exist, because the receiver's handler restyles those
        // views.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }


    public int getType() {
        return type;
    }

    /**
     * Marks every topic with this id as collected, hides the bottom button when the current page
     * already counts as known, then plays the collection GIF once and hides it after its full
     * length.
     */
    public void showCollectionAnim(int topicId) {
        for (Topic topic : topicList) {
            if (topic.getId() == topicId) {
                topic.setCollection(1);
                // A known topic that is now collected no longer needs its bottom button, so it is
                // hidden immediately without waiting for the next updateView.
                if (topicId == topicList.get(pager.getCurrentItem()).getId() && answerMap.get(topicId) == answerKnow) {
                    tiankongCheck.setVisibility(View.GONE);
                }
            }
        }
        // After the first load the decoded GIF and its total duration are cached, so later calls
        // just restart it from the first frame and reschedule the hide; imgDelay stays 0 if the
        // first load failed, which sends the next call back to Glide.
        if (gifImg != null && imgDelay > 0) {
            collectionAnim.setImageDrawable(gifImg);
            collectionAnim.setVisibility(View.VISIBLE);
            collectionAnim.removeCallbacks(dismissRunnable);
            collectionAnim.postDelayed(dismissRunnable, imgDelay);
            if (gifImg.isRunning()) {
                gifImg.stop();
            }
            if (!gifImg.isRunning()) {
                gifImg.startFromFirstFrame();
            }
        } else {
            // The night or day asset is chosen when first loaded; once cached, the same drawable
            // is reused even if the mode changes later.
            Glide.with(this)
                    .asGif()
                    .load(isNight ? R.drawable.collection_anim_night : R.drawable.collection_anim)
                    .into(new SimpleTarget<GifDrawable>() {
                        @Override
                        public void onResourceReady(final GifDrawable resource, Transition<? super GifDrawable> transition) {
                            try {
                                // Walks GifDrawable.state, then GifState.frameLoader, then
                                // GifFrameLoader.gifDecoder by reflection to reach
                                // GifDecoder.getDelay(int), which gives each frame's display time
                                // in milliseconds.
                                Field gidField = GifDrawable.class.getDeclaredField("state");
                                gidField.setAccessible(true);
                                Field gifStateField = Class.forName("com.bumptech.glide.load.resource.gif.GifDrawable$GifState").getDeclaredField("frameLoader");
                                gifStateField.setAccessible(true);
                                Field gifFrameLoaderField = Class.forName("com.bumptech.glide.load.resource.gif.GifFrameLoader").getDeclaredField("gifDecoder");
                                gifFrameLoaderField.setAccessible(true);
                                Class gifDecoderClass = Class.forName("com.bumptech.glide.gifdecoder.GifDecoder");
                                Object gifDecoder = gifFrameLoaderField.get(gifStateField.get(gidField.get(resource)));
                                Method getDelayMethod = gifDecoderClass.getDeclaredMethod("getDelay", int.class);
                                getDelayMethod.setAccessible(true);
                                // One loop only, so the summed frame delays equal the visible play
                                // time and the hide runs just as the animation ends.
                                resource.setLoopCount(1);
                                int count = resource.getFrameCount();
                                int delay = 0;
                                // Total duration is the sum of all frame delays, e.g. three frames
                                // of 100, 100 and 200 ms give imgDelay = 400.
                                for (int i = 0; i < count; i++) {
                                    int delayTmp = (int) getDelayMethod.invoke(gifDecoder, i);
                                    delay += delayTmp;
                                }
                                imgDelay = delay;
                                collectionAnim.setVisibility(View.VISIBLE);
                                collectionAnim.removeCallbacks(dismissRunnable);
                                // Removing any pending hide first means a fast second collection
                                // restarts the full countdown instead of hiding the new animation
                                // early.
                                collectionAnim.postDelayed(dismissRunnable, imgDelay);
                                if (resource.isRunning()) {
                                    resource.stop();
                                }
                                if (!resource.isRunning()) {
                                    resource.startFromFirstFrame();
                                }
                                // Caching happens only after every reflective lookup succeeded;
                                // any exception in the chain leaves gifImg null and the view
                                // untouched.
                                gifImg = resource;
                                collectionAnim.setImageDrawable(gifImg);
                            } catch (NoSuchFieldException | ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }


    /**
     * Hides the animation view and clears its image so the GIF stops drawing until it is shown
     * again.
     */
    Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            collectionAnim.setVisibility(View.GONE);
            collectionAnim.setImageBitmap(null);
        }
    };

    /**
     * The sliding menu holds only an empty TextView; its role is the swipe gesture whose
     * completion opens MemoryDegreeActivity.
     */
    private void initSlideMenu() {
        slidingMenu = findViewById(R.id.sliding);
        slidingMenu.setMode(SlidingMenu.RIGHT);// 设置菜单的位置
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The menu stops at two thirds of the screen width from the edge, e.g. 720 px on a 1080 px
        // wide display.
        slidingMenu.setBehindOffset(dm.widthPixels * 2 / 3);
        slidingMenu.setFadeDegree(0.0f);
        slidingMenu.setMenu(new TextView(this));
        // Opening the menu passes the category and the latest currentDegree along, then finishes
        // this activity so back navigation does not return to the finished session.
        slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                MemoryDegreeActivity.startInstanceActivity(MemoryTestActivity.this, JSON.toJSONString(category), currentDegree, type);
                finish();
            }
        });
        // onPageSelected does not fire for the initial page, so the last-page rule is applied here
        // for a one-topic session, where page 0 is also the last page.
        if (topicList.size() == 1 && currentDegree > 0) {
            checkDegreeHint.setVisibility(View.VISIBLE);
            slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        } else {
            checkDegreeHint.setVisibility(View.GONE);
            slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        }
    }

    /**
     * Steps 0, 4 and 8 show the first guide frame, 1, 5 and 9 the second, and 2, 6 and 10 the
     * third; any other step is advanced by one, saved and the guide hidden, e.g. a stored 3
     * becomes 4 and the next launch shows the first frame again.
     */
    private void initNavAnim() {
        if (step == 0 || step == 4 || step == 8) {
            Glide.with(this).asGif().load(R.drawable.memory_step1).into(navAnim);
            navAnim.setVisibility(View.VISIBLE);
        } else if (step == 1 || step == 5 || step == 9) {
            Glide.with(this).asGif().load(R.drawable.memory_step2).into(navAnim);
            navAnim.setVisibility(View.VISIBLE);
        } else if (step == 2 || step == 6 || step == 10) {
            Glide.with(this).asGif().load(R.drawable.memory_step3).into(navAnim);
            navAnim.setVisibility(View.VISIBLE);
        } else {
            step++;
            SharedPreferencesUtil.saveMemoryStep(this, step);
            navAnim.setVisibility(View.GONE);
        }
    }

    /**
     * Called by the page fragments with their index; the index must be within topicList.
     */
    public Topic getTopic(int num) {
        return topicList.get(num);
    }

    public int getAnswer(int id) {
        return answerMap.get(id);
    }

    public void setAnswer(int id, int answer) {
        answerMap.put(id, answer);
    }

    /**
     * Rebuilds the bottom area for the current topic by hiding all three bottom controls first and
     * then showing exactly one of them, chosen by topic type and the stored answer state.
     */
    public void updateView() {
        Topic topic = topicList.get(pager.getCurrentItem());
        int answer = getAnswer(topic.getId());
        // Reads the night flag from preferences rather than the field, so icons match the stored
        // mode even when called before the receiver updates isNight.
        boolean isNight = SharedPreferencesUtil.isNightMode(this);
        bottomLayout.setVisibility(View.GONE);
        checkAnswerLayout.setVisibility(View.GONE);
        tiankongCheck.setVisibility(View.GONE);
        // Type-6 topics in the typeFashuo app first show the check-answer layout; after the answer
        // is checked they switch to the all-know and all-don't-know buttons, with the chosen one
        // drawn pressed.
        if (topic.getType() == 6 && MainActivity.getCurrentAppType() == MainActivity.typeFashuo) {
            if (answer == answerNull) {
                checkAnswerLayout.setVisibility(View.VISIBLE);
            } else {
                //底部背记区
                bottomLayout.setVisibility(View.VISIBLE);
                if (answer == answerAllKnow) {
                    know.setImageResource(isNight ? R.drawable.know_allnight_p : R.drawable.know_allday_p);
                    dont.setImageResource(isNight ? R.drawable.dont_allnight_n : R.drawable.dont_allday_n);
                } else if (answer == answerAllDont) {
                    know.setImageResource(isNight ? R.drawable.know_allnight_n : R.drawable.know_allday_n);
                    dont.setImageResource(isNight ? R.drawable.dont_allnight_p : R.drawable.dont_allday_p);
                } else {
                    know.setImageResource(isNight ? R.drawable.know_allnight_n : R.drawable.know_allday_n);
                    dont.setImageResource(isNight ? R.drawable.dont_allnight_n : R.drawable.dont_allday_n);
                }
            }
        } else if (topic.getType() == 4) {
            //底部背记区
            bottomLayout.setVisibility(View.VISIBLE);
            if (answer == answerKnow) {
                know.setImageResource(isNight ? R.drawable.know_night_p : R.drawable.know_day_p);
                dont.setImageResource(isNight ? R.drawable.dont_night_n : R.drawable.dont_day_n);
            } else if (answer == answerDont | answer == answerDontFinal) {
                know.setImageResource(isNight ? R.drawable.know_night_n : R.drawable.know_day_n);
                dont.setImageResource(isNight ? R.drawable.dont_night_p : R.drawable.dont_day_p);
            } else {
                know.setImageResource(isNight ? R.drawable.know_night_n : R.drawable.know_day_n);
                dont.setImageResource(isNight ? R.drawable.dont_night_n : R.drawable.dont_day_n);
            }
        } else {
            //底部加入错题本区
            tiankongCheck.setVisibility(View.VISIBLE);
            // This local type is the first entry of the stored memory setting, not the activity's
            // practice/paper field, and typeDone there hides the button once answered.
            int[] typeAndNum = SharedPreferencesUtil.getMemorySetting(this);
            int type = typeAndNum[0];
            if (answer == answerNull) {
                tiankongCheck.setText("查看答案");
            } else {
                // Before an answer the button offers to reveal it; afterwards it offers to add the
                // topic to the collection, unless the topic is already collected or the list mode
                // is typeDone.
                if (topic.getCollection() == 1 || type == MemoryListActivity.typeDone) {
                    tiankongCheck.setVisibility(View.GONE);
                } else {
                    tiankongCheck.setText("加入错题本");
                }
            }
        }
    }

    /**
     * Reads the topic from the pager's current item at call time, so it must be called before the
     * pager moves; the known flag is the server-side result for that topic.
     */
    public void doTest(boolean know) {
        JSONObject object = new JSONObject();
        object.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        object.put("topicId", topicList.get(pager.getCurrentItem()).getId());
        object.put("categoryId", topicList.get(pager.getCurrentItem()).getCategoryId());
        object.put("known", know);
        RequestBody body =
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toString());
        // Uses the mock API client; a successful response is followed by getDegree so the mastery
        // figure reflects this answer.
        Call<BaseResponse> doTestCall = RestClient.getMockApiInterface().memoryKnow(body);
        doTestCall.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        // A non-zero business code is passed to ResponseDeal and returns early, so
                        // getDegree is skipped; HTTP errors and empty bodies are only logged and
                        // still refresh the degree.
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                            return;
                        } else {
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                        }
                    } else {
                        MyLog.d(TAG, "getMemoryList result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getMemoryList", response.code());
                }
                getDegree();
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Cancellation from onDestroy also lands here; only real network failures show the
                // toast.
                if (!call.isCanceled()) {
                    MyLog.e(TAG, "getMemoryList onFailure");
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
        doTestCallList.add(doTestCall);
    }

    /**
     * Fetches the current mastery degree for the session, stores it in currentDegree, re-applies
     * the last-page swipe rule and broadcasts the new degree with the category id so other screens
     * can update.
     */
    public void getDegree() {
        if (getDegree != null) {
            getDegree.cancel();
        }
        if (type == typePractive) {
            JSONObject object = new JSONObject();
            object.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
            object.put("categoryId", category.getId());
            int[] typeAndNum = SharedPreferencesUtil.getMemorySetting(this);
            // Entries 2 and 3 of the stored memory setting are sent as the law-mode and short-only
            // filters, so the degree is computed for the same filter the list was built with.
            int faxueType = typeAndNum[2];
            int tixingType = typeAndNum[3];
            object.put("modeIsLaw", faxueType);
            object.put("modeOnlyShort", tixingType);
            RequestBody body =
                    RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toString());
            // Practice degree comes from the manager client; the data field must be a JSON object
            // carrying a degree value.
            getDegree = RestClient.getManagerClient().getMemoryDegree(body);
            getDegree.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    MyLog.d(TAG, "Status Code = " + response.code());
                    if (response.isSuccessful()) {
                        BaseResponse result = response.body();
                        if (result != null) {
                            if (result.getCode() != 0) {
                                ResponseDeal.dealResponse(result);
                            } else {
                                JSONObject jsonObject = JSON.parseObject(result.getData());
                                currentDegree = jsonObject.getFloatValue("degree");
                                // Repeats the onPageSelected rule because the degree can become
                                // positive while the user is already on the last page.
                                if (pager.getCurrentItem() == topicList.size() - 1 && currentDegree > 0) {
                                    slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                                    checkDegreeHint.setVisibility(View.VISIBLE);
                                } else {
                                    slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
                                    checkDegreeHint.setVisibility(View.GONE);
                                }
                                Intent intent = new Intent("com.sellatia.fakao.action.ACTION_MEMORY_DEGREE_CHANGE");
                                intent.putExtra("degree", currentDegree);
                                intent.putExtra("id", category.getId());
                                LocalBroadcastManager.getInstance(MemoryTestActivity.this).sendBroadcast(intent);
                                MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                            }
                        } else {
                            MyLog.d(TAG, "getMemoryList result == null");
                        }
                    } else {
                        ResponseDeal.dealHttpResponse("getMemoryList", response.code());
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    if (!call.isCanceled()) {
                        MyLog.e(TAG, "getMemoryList onFailure");
                        t.printStackTrace();
                        MyApplication.getMyApplication().toastNetFailure();
                    }
                }
            });
        } else {
            JSONObject object = new JSONObject();
            object.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
            // Paper sessions query the paper record by category id with status 2 and take the
            // degree from the first entry of the returned list.
            object.put("status", 2);
            object.put("id", category.getId());
            RequestBody body =
                    RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toString());
            getDegree = RestClient.getManagerClient().getMemoryPaper(body);
            getDegree.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    MyLog.d(TAG, "Status Code = " + response.code());
                    if (response.isSuccessful()) {
                        BaseResponse result = response.body();
                        if (result != null) {
                            if (result.getCode() != 0) {
                                ResponseDeal.dealResponse(result);
                            } else {
                                MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                                // Empty data, a missing or empty list, or an empty parse result
                                // each leave currentDegree unchanged and send no broadcast.
                                if (!TextUtils.isEmpty(result.getData())) {
                                    JSONArray array = JSON.parseObject(result.getData()).getJSONArray("list");
                                    if (array != null && array.size() > 0) {
                                        List<Category> tem = JSON.parseArray(array.toString(), Category.class);
                                        if (tem != null && tem.size() > 0) {
                                            currentDegree = tem.get(0).getDegree();
                                            if (pager.getCurrentItem() == topicList.size() - 1 && currentDegree > 0) {
                                                slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                                                checkDegreeHint.setVisibility(View.VISIBLE);
                                            } else {
                                                slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
                                                checkDegreeHint.setVisibility(View.GONE);
                                            }
                                            Intent intent = new Intent("com.sellatia.fakao.action.ACTION_MEMORY_DEGREE_CHANGE");
                                            intent.putExtra("degree", currentDegree);
                                            intent.putExtra("id", category.getId());
                                            LocalBroadcastManager.getInstance(MemoryTestActivity.this).sendBroadcast(intent);
                                        }
                                    }
                                }
                            }
                        } else {
                            MyLog.d(TAG, "getMemoryList result == null");
                        }
                    } else {
                        ResponseDeal.dealHttpResponse("getMemoryList", response.code());
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    if (!call.isCanceled()) {
                        MyLog.e(TAG, "getMemoryList onFailure");
                        t.printStackTrace();
                        MyApplication.getMyApplication().toastNetFailure();
                    }
                }
            });
        }
    }

    /**
     * Every button works on the topic at the pager's current position; after the switch both the
     * activity bottom bar and the current page fragment are redrawn, whatever branch ran.
     */
    @Override
    public void onClick(View v) {
        Topic topic = topicList.get(pager.getCurrentItem());
        int answer = getAnswer(topic.getId());
        switch (v.getId()) {
            case R.id.answer:
                // Opens the answer screen with the current title; its result comes back through
                // onActivityResult with MemoryAnswerActivity.answerCode.
                MemoryAnswerActivity.startInstanceActivity(this, JSON.toJSONString(topic), titleView.title.getText().toString());
                break;
            case R.id.dont_know_layout:
                // For type-6 topics in the typeFashuo app a repeated tap on the already chosen
                // button does nothing; switching to the other choice reports again.
                if (topic.getType() == 6 && MainActivity.getCurrentAppType() == MainActivity.typeFashuo) {
                    if (answer != answerAllDont) {
                        doTest(false);
                        setAnswer(topic.getId(), answerAllDont);
                    }
                    break;
                }
                // Other types accept only the first tap; later taps change nothing because the
                // state is no longer answerNull.
                if (answer == answerNull) {
                    // The don't-know button counts as a correct pick when the topic's stored
                    // answer equals this literal; otherwise the result is reported as unknown and
                    // the topic is collected if it is not yet.
                    if ("错误".equals(topic.getAnswer())) {
                        doTest(true);
                    } else {
                        doTest(false);
                        if (topic.getCollection() != 1) {
                            ((MemoryTopicFragment) fragmentList.get(pager.getCurrentItem())).collection();
                        }
                    }
                    // The state is written after doTest so the request uses the current item, and
                    // the final variant keeps the button drawn pressed.
                    setAnswer(topic.getId(), answerDontFinal);
                }
                break;
            case R.id.know_layout:
                if (topic.getType() == 6 && MainActivity.getCurrentAppType() == MainActivity.typeFashuo) {
                    if (answer != answerAllKnow) {
                        doTest(true);
                        setAnswer(topic.getId(), answerAllKnow);
                    }
                    break;
                }
                if (answer == answerNull) {
                    if ("正确".equals(topic.getAnswer())) {
                        doTest(true);
                    } else {
                        doTest(false);
                        if (topic.getCollection() != 1) {
                            ((MemoryTopicFragment) fragmentList.get(pager.getCurrentItem())).collection();
                        }
                    }
                    setAnswer(topic.getId(), answerKnow);
                }
                break;
            case R.id.check_answer:
                // Only records that the answer was revealed; the common refresh after the switch
                // then swaps in the type-6 choice buttons.
                setAnswer(topic.getId(), answerShow);
                break;
            case R.id.tiankong_check:
                // Again the local type is entry 0 of the memory setting, shadowing the activity's
                // type field inside this case.
                int[] typeAndNum = SharedPreferencesUtil.getMemorySetting(this);
                int type = typeAndNum[0];
                // The first tap reveals the answer and reports the topic as known; a later tap
                // collects the topic and reports it unknown, unless it is already collected or the
                // list mode is typeDone.
                if (getAnswer(topic.getId()) == answerNull) {
                    setAnswer(topic.getId(), answerKnow);
                    doTest(true);
                } else {
                    if (topic.getCollection() != 1 && type != MemoryListActivity.typeDone) {
                        doTest(false);
                        ((MemoryTopicFragment) fragmentList.get(pager.getCurrentItem())).collection();
                    }
                }
                break;
            case R.id.nav_anim:
                // initNavAnim may advance step a second time on a hidden value, e.g. 2 becomes 3
                // here and 4 inside initNavAnim, so saving afterwards stores the final value.
                step++;
                initNavAnim();
                SharedPreferencesUtil.saveMemoryStep(this, step);
                break;
            default:
                break;
        }
        updateView();
        ((MemoryTopicFragment) fragmentList.get(pager.getCurrentItem())).updateView();
    }

    /**
     * Applies per-item results returned by the answer screen to the current topic, marks it
     * revealed, redraws and refreshes the degree.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is read without a null check, so this path expects the answer screen to always
        // return an intent with RESULT_OK.
        if (resultCode == RESULT_OK && requestCode == MemoryAnswerActivity.answerCode) {
            JSONObject jsonObject = JSON.parseObject(data.getStringExtra("data"));
            if (jsonObject != null) {
                JSONArray array = jsonObject.getJSONArray("numberArray");
                if (array != null && array.size() > 0) {
                    for (int i = 0; i < array.size(); i++) {
                        // Each entry's number indexes the current topic's resolve items; e.g.
                        // number 2 with only two items is out of range and skipped.
                        int num = array.getJSONObject(i).getIntValue("number");
                        if (topicList.get(pager.getCurrentItem()).getResolveItem() != null && topicList.get(pager.getCurrentItem()).getResolveItem().size() > num) {
                            topicList.get(pager.getCurrentItem()).getResolveItem().get(num).setItemBoolean(array.getJSONObject(i).getBooleanValue("know"));
                        }
                    }
                }
            }
            // The revealed state is set even when no numberArray was returned, so the page always
            // leaves the unanswered state.
            setAnswer(topicList.get(pager.getCurrentItem()).getId(), answerShow);
            updateView();
            ((MemoryTopicFragment) fragmentList.get(pager.getCurrentItem())).updateView();
            getDegree();
        }
    }

    /**
     * Switches title bar, status bar, root background and bottom button between night and day
     * styles, then calls updateView so the know/don't-know icons follow the same mode.
     */
    private void initNightMode() {
        if (SharedPreferencesUtil.isNightMode(this)) {
            titleView.setBackgroundColor(ContextCompat.getColor(this, R.color.night_card_bg));
            titleView.right1.setImageResource(R.drawable.night_setting_light);
            titleView.title.setTextColor(ContextCompat.getColor(this, R.color.night_text_title));
            titleView.back.setImageResource(R.drawable.ic_back_night);
            root.setBackgroundColor(ContextCompat.getColor(this, R.color.night_bg));
            setStatusBar(ContextCompat.getColor(this, R.color.night_card_bg));
            tiankongCheck.setBackgroundResource(R.drawable.shape_round2_item_blue_night);
        } else {
            titleView.setBackgroundColor(Color.WHITE);
            titleView.right1.setImageResource(R.drawable.night_setting);
            titleView.title.setTextColor(ContextCompat.getColor(this, R.color.text_dark));
            titleView.back.setImageResource(R.drawable.ic_back_day);
            root.setBackgroundColor(getResources().getColor(R.color.white));
            tiankongCheck.setBackgroundResource(R.drawable.shape_round2_text_blue);
            setStatusBar(Color.WHITE);
        }
        updateView();
    }


    /**
     * Page transformer that shrinks pages toward the bottom centre as they move away from the
     * middle: scale 1.0 at position 0 down to 0.94 horizontally and 0.92 vertically at one page
     * away.
     */
    public static class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.94f;//X轴缩放最小值
        private static final float MIN_SCALEY = 0.92f;//Y轴缩放最小值
        private static final float MAX_SCALE = 1.0f;//缩放最大值

        @Override
        public void transformPage(View view, float position) {
            view.setPivotX(view.getWidth() / 2);//X轴以宽度一半为中心
            view.setPivotY(view.getHeight());//y轴以高为中心
            // Pages more than one page to the left keep the minimum scale so they are already
            // shrunk when they come back into view.
            if (position < -1) { // [-Infinity,-1)
                view.setScaleX(MIN_SCALE);
                view.setScaleY(MIN_SCALEY);
            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = MIN_SCALE + (MAX_SCALE - MIN_SCALE) * (1 - Math.abs(position));
                // Linear blend by distance from the centre, e.g. position 0.5 gives scaleX 0.94 +
                // 0.06 × 0.5 = 0.97 and scaleY 0.92 + 0.08 × 0.5 = 0.96.
                float scaleFactorY = MIN_SCALEY + (MAX_SCALE - MIN_SCALEY) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                // Side pages are nudged about two pixels toward the centre, e.g. position 0.5 gets
                // translationX -1.94; at exactly 0 no translation is set.
                if (position > 0) {
                    view.setTranslationX(-scaleFactor * 2);
                } else if (position < 0) {
                    view.setTranslationX(scaleFactor * 2);
                }
                view.setScaleY(scaleFactorY);
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setScaleX(MIN_SCALE);
                view.setScaleY(MIN_SCALEY);
            }
        }
    }
}
