/*
 * Shows a review pager of question topics, with one ResolveDetailFragment per kept topic, a hidden
 * answer-card fragment and a right-side sliding menu of follow-up actions. The launch type decides
 * where the topics come from (intent extras or TempData's history cache) and which topics survive
 * a filtering pass against the local answer records in localMap. topicList is trimmed in place so
 * that each fragment's index equals its topic's position, while originTopicList keeps every topic
 * by id and is returned through setResult on finish. The menu buttons either move within the pager
 * or start the next study step, often through CardInfoGet or AutoCreateNet, and then finish with
 * an isFinish flag. Night-mode colors are applied once the pages are built and again whenever the
 * view-mode broadcast arrives.
 */
package com.sellatia.fakao.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.adapter.ViewPagerAdapter;
import com.sellatia.fakao.dialog.BaseHintDialog;
import com.sellatia.fakao.dialog.NightSettingPop;
import com.sellatia.fakao.entry.Card;
import com.sellatia.fakao.entry.Category;
import com.sellatia.fakao.entry.Chapter;
import com.sellatia.fakao.entry.LocalDrawTopic;
import com.sellatia.fakao.entry.PracticeCardCache;
import com.sellatia.fakao.entry.StudyReport;
import com.sellatia.fakao.entry.Topic;
import com.sellatia.fakao.fragment.AnswerFragment;
import com.sellatia.fakao.fragment.ResolveDetailFragment;
import com.sellatia.fakao.net.AutoCreateNet;
import com.sellatia.fakao.net.CardInfoGet;
import com.sellatia.fakao.provider.TempData;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.DialogUtil;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.widget.TitleView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity that reads its whole setup from the launch intent in onCreate; the static
 * startInstanceActivity overloads build that intent and always use request code 1.
 */
public class ResolveActivity extends BaseActivity {
    /**
     * Launch types read from the "type" extra; they decide the topic source, the filtering in
     * onCreate, whether the sliding menu can be swiped open and what the menu's first button does.
     */
    public static final int typeErrorResolve=1;
    public static final int typeAllResolve=2;
    public static final int typeErrorBook=3;
    public static final int typeCollection=4;
    public static final int typeNote=5;
    public static final int typeTopicDetail=6;
    public static final int typeQuestion=7;
    public static final int typeHistory=8;
    public static final int typeCollectionResolve =9;
    public static final int typeErrorHistory=10;
    /**
     * Process-wide flag shared by all instances: 0 makes the error-book button first read "查看答案",
     * any other value makes it fetch a new batch. Only the first startInstanceActivity overload
     * and the first "查看答案" click set it to 1, and nothing here resets it to 0.
     */
    public static int errorBookTimes=0;
    private Context context;
    private PracticeCardCache cache;
    private ViewPagerAdapter adapter;
    private int type=typeErrorResolve;
    private int courseType;
    private boolean isToNext=false;
    private ViewPager viewPager;
    private Category category;
    /**
     * Per-topic posted flags keyed by topic id, read through checkIsPosted and written only
     * through setisPosted.
     */
    public Map<Integer,Boolean> postedMap;
    /**
     * 按题目id保存全部题目，结束时作为结果回传
     * **/
    private Map<Integer,Topic> originTopicList;
    private List<Topic> topicList;
    //所有错题的id集合
    private List<Integer> wrongBookIdList=new ArrayList<>();
    private List<Fragment> fragmentList;
    /**
     * Local answer records keyed by topic id, shared with the fragments through
     * getLocalDrawTopicMap.
     */
    private Map<Integer,LocalDrawTopic> localMap;
    private SlidingMenu slidingMenu;
    private TitleView titleView;
    public List<Topic> getTopicList() {
        return topicList;
    }
    public List<Integer> getWrongBookIdList() {
        return wrongBookIdList;
    }
    public Map<Integer,LocalDrawTopic> getLocalDrawTopicMap() {
        return localMap;
    }
    private CardInfoGet cardInfoGet;
    private AutoCreateNet autoCreateNet;
    private ImageView rightImg;
    public PracticeCardCache getCache() {
        return cache;
    }

    /**
     * 以下为静态调用方法
     * **/

    public static void startInstanceActivity(Activity activity, int type, List<Topic> topicList, Map<Integer,LocalDrawTopic> localMap, PracticeCardCache cache, boolean isToNext, Category category, int courseType){
        Intent intent=new Intent();
        intent.setClass(activity,ResolveActivity.class);
        intent.putExtra("type",type);
        intent.putExtra("courseType",courseType);
        intent.putExtra("localDrawTopicMap", (Serializable) localMap);
        intent.putExtra("topicList", (Serializable) topicList);
        intent.putExtra("cache",  cache);
        intent.putExtra("isToNext",isToNext);
        intent.putExtra("category",category);
        activity.startActivityForResult(intent,1);
        errorBookTimes=1;
    }
    /**
     * Same extras as above except courseType, so onCreate falls back to 1; errorBookTimes is left
     * unchanged.
     */
    public static void startInstanceActivity(Activity activity,int type,List<Topic> topicList,Map<Integer,LocalDrawTopic> localMap,PracticeCardCache cache,boolean isToNext,Category category){
        Intent intent=new Intent();
        intent.setClass(activity,ResolveActivity.class);
        intent.putExtra("type",type);
        intent.putExtra("localDrawTopicMap", (Serializable) localMap);
        intent.putExtra("topicList", (Serializable) topicList);
        intent.putExtra("cache",  cache);
        intent.putExtra("isToNext",isToNext);
        intent.putExtra("category",category);
        activity.startActivityForResult(intent,1);
    }
    /**
     * Always opens in typeTopicDetail mode; the "editAble" extra is not read by this class.
     */
    public static void startInstanceActivity(Activity activity, List<Topic> topicList, Map<Integer,LocalDrawTopic> localMap, PracticeCardCache cache, boolean isToNext, Category category){
        Intent intent=new Intent();
        intent.setClass(activity,ResolveActivity.class);
        intent.putExtra("type",typeTopicDetail);
        intent.putExtra("editAble",false);
        intent.putExtra("localDrawTopicMap", (Serializable) localMap);
        intent.putExtra("topicList", (Serializable) topicList);
        intent.putExtra("cache",  cache);
        intent.putExtra("isToNext",isToNext);
        intent.putExtra("category",category);
        activity.startActivityForResult(intent,1);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice_layout);
        MainActivity.getQuestionTimes(1);
        postedMap=new HashMap<>();
        type=getIntent().getIntExtra("type",typeErrorResolve);
        courseType = getIntent().getIntExtra("courseType", 1);
        localMap= (Map<Integer, LocalDrawTopic>) getIntent().getSerializableExtra("localDrawTopicMap");
        // Any map passed for the other types is thrown away here, so the wrong-answer test in the
        // loop below never matches for them and every topic goes through its unanswered branch.
        if(type!=typeAllResolve&&type!=typeErrorResolve&&type!=typeCollectionResolve&&type!=typeErrorHistory){//其他情况都不启用做题记录功能
            localMap=new LinkedHashMap<>();
        }
        // The cached list may be null; the check before the loop then toasts and finishes.
        if(type==typeHistory){//如果是从答题历史进入的话单独从缓存取值
            topicList= TempData.getTopicList(typeHistory);
        }
        else if (type == typeErrorHistory) {
            List<Topic> temp = TempData.getTopicList(typeHistory);
            topicList = new ArrayList<>();
            if (temp != null) {
                for (Topic topic : temp) {
                    if (!TextUtils.isEmpty(topic.yourAnswer) && (topic.getAnswer() == null || !topic.getAnswer().trim().equals(topic.yourAnswer))) {
                        topicList.add(topic);
                    }
                }
            }
        } else {
            topicList= (List<Topic>) getIntent().getSerializableExtra("topicList");
        }
        // Filled in the loop below before any removal, so it holds every topic by id even when
        // filtering drops it from topicList.
        originTopicList=new LinkedHashMap<>();

        cache= (PracticeCardCache) getIntent().getSerializableExtra("cache");
        isToNext=getIntent().getBooleanExtra("isToNext",false);
        category= (Category) getIntent().getSerializableExtra("category");
        titleView= (TitleView) findViewById(R.id.title_view);
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResolveActivity.this.onBackPressed();
            }
        });
        rightImg = titleView.right1;
        rightImg.setImageResource(R.drawable.night_setting);
        rightImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NightSettingPop nightSettingPop = new NightSettingPop(ResolveActivity.this);
                nightSettingPop.showAsDropDown(v);
            }
        });
        context=this;
        // Must run after type, cache and isToNext are read, because the menu's button labels are
        // chosen from them.
        initSlidingMenu();
        // The answer card is added once and hidden; showAnswerFragment, showNextPage and
        // onBackPressed only toggle its visibility.
        answerFragment=new AnswerFragment();
        FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
        ft.add(R.id.container,answerFragment);
        ft.hide(answerFragment);
        ft.commit();
        viewPager= (ViewPager) findViewById(R.id.vp_pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                showTitle(fragmentList.get(position));
                if(position==fragmentList.size()-1&&type!=typeTopicDetail&&type!=typeQuestion&&type!=typeHistory&&type!=typeErrorHistory){
                    slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                }
                else{
                    slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setOffscreenPageLimit(2);

        fragmentList=new ArrayList<>();

        wrongBookIdList.clear();

        // The loop advances i only when it adds a fragment; a removal leaves i in place so the
        // next topic shifts into that slot. This keeps the fragment index equal to the topic
        // index: with [A wrong, B right, C wrong] in typeErrorResolve, A gets 0, B is removed and
        // C becomes 1.
        if(topicList != null && topicList.size() != 0){
            for (int i=0;i<topicList.size();){
                Topic topic=topicList.get(i);
                originTopicList.put(topic.getId(),topic);
                // A topic counts as answered wrong when its local record has a non-empty answer
                // that differs from the correct answer after both are trimmed.
                if(localMap.get(topic.getId())!=null&&!TextUtils.isEmpty(localMap.get(topic.getId()).getAnswer())&&(topic.getAnswer()==null||!topic.getAnswer().trim().equals((localMap.get(topic.getId()).getAnswer()).trim()))) {
                    if(type==typeCollectionResolve) {//如果type是重做收藏题库类型的，除本地做题记录功能正常启动，还要判断是否收藏
                        if(topic.getCollection()==1) {
                            fragmentList.add(ResolveDetailFragment.newInstance(i,type));
                            i++;
                        }else {
                            topicList.remove(i);
                        }
                    }else {
                        // In the plain resolve types a wrong topic is shown and its id is recorded
                        // as wrong.
                        fragmentList.add(ResolveDetailFragment.newInstance(i,type));
                        i++;
                        wrongBookIdList.add(topic.getId());
                    }
                }
                else {
                    if (type==typeErrorResolve) {//如果type是错题解析类型的，没有做错的题移出列表
                        topicList.remove(i);
                    }
                    else if(type==typeErrorBook){
                        fragmentList.add(ResolveDetailFragment.newInstance(i,type));
                        i++;
                        wrongBookIdList.add(topic.getId());
                    }
                    else if(type==typeCollectionResolve) {//如果type是重做收藏题库类型的，除本地做题记录功能正常启动，还要判断是否收藏
                        if(topic.getCollection()==1) {
                            fragmentList.add(ResolveDetailFragment.newInstance(i,type));
                            i++;
                        }else {
                            topicList.remove(i);
                        }
                    }
                    else {//其他情况全部显示
                        fragmentList.add(ResolveDetailFragment.newInstance(i,type));
                        i++;
                    }
                }
            }
            // If filtering removed every topic, the activity toasts and finishes, and the adapter,
            // night mode and receiver are never set up.
            if(fragmentList.size()==0){
                MyApplication.getMyApplication().toast("未找到相关题目", Toast.LENGTH_SHORT);
                finish();
            }
            else {
                adapter = new ViewPagerAdapter(getSupportFragmentManager(), fragmentList);
                viewPager.setAdapter(adapter);
                // onPageSelected does not fire for the first page, so its touch mode is set here;
                // a lone page is also the last page.
                if (fragmentList.size() < 2 && type != typeTopicDetail && type != typeQuestion && type != typeHistory && type != typeErrorHistory) {
                    slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                } else {
                    slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
                }
                showTitle(fragmentList.get(0));
                initNightMode();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.sellatia.fakao.action.ACTION_VIEW_MODE_CHANGE");
                // Registered only when pages exist; from then on each view-mode broadcast
                // re-applies the night-mode colors.
                LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);

                //发送学习卡片完成的广播
                Intent intent = new Intent("com.sellatia.fakao.action.ACTION_STUDY_CARD_COMPLETE");
                intent.putExtra("id", 0);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
        else {
            MyApplication.getMyApplication().toast("未找到题目", Toast.LENGTH_SHORT);
            finish();
        }
    }

    /**
     * Returns false when the map is missing or has no entry for the id; otherwise it returns the
     * stored flag.
     */
    public boolean checkIsPosted(int topicId) {
        return postedMap == null || postedMap.get(topicId) == null ? false : postedMap.get(topicId);
    }

    /**
     * Creates the map lazily. Flags are only ever set to true, never cleared.
     */
    public void setisPosted(int topicId) {
        if (postedMap == null) {
            postedMap = new HashMap<>();
        }
        postedMap.put(topicId, true);
    }

    AnswerFragment answerFragment;
    boolean isShowAnswer=false;
    /**
     * Hiding or showing a fragment does not run its lifecycle callbacks, so onResume is called
     * directly each time the card is shown.
     */
    public void showAnswerFragment(){
        FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
        answerFragment.onResume();
        ft.show(answerFragment);
        ft.commit();
        isShowAnswer=true;
        showTitle(answerFragment);
    }

    @Override
    public void finish() {

        // Always returns RESULT_OK. Surviving topics are put again by id, and re-putting an
        // existing key keeps LinkedHashMap order, so the result lists every original topic in its
        // first order, including those filtered out.
        Intent intent=new Intent();
        if(topicList!=null&&topicList.size()>0){
            for (Topic topic : topicList) {
                originTopicList.put(topic.getId(),topic);
            }
        }
        if(originTopicList!=null&&originTopicList.size()>0){
            intent.putExtra("topicList",new ArrayList<>(originTopicList.values()));
        }
        // isFinish is set only by the menu actions that leave this screen for another step.
        if (isFinishResult) {
            intent.putExtra("isFinish", true);
        }
        setResult(RESULT_OK,intent);
        DeviceUtil.hideSoftKeyboard(ResolveActivity.this, titleView);
        super.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Both network helpers are created lazily in the menu click handler, so either may be null
        // here.
        if(cardInfoGet!=null){
            cardInfoGet.cancel();
        }
        if(autoCreateNet!=null){
            autoCreateNet.cancel();
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * currentCount is used as the target page index, after the answer card is hidden. An index at
     * or past the page count leaves the pager where it is; for example, 3 with three pages does
     * not move.
     */
    public void showNextPage(int currentCount) {
        if(isShowAnswer){
            FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
            ft.hide(answerFragment);
            ft.commit();
            isShowAnswer=false;
        }
        if(adapter.getCount()>currentCount){
            viewPager.setCurrentItem(currentCount);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the answer card and restores the page title; it finishes only when the
        // card is already hidden.
        if(isShowAnswer){
            FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
            ft.hide(answerFragment);
            ft.commit();
            isShowAnswer=false;
            showTitle(fragmentList.get(viewPager.getCurrentItem()));
        }
        else {
            finish();
        }
    }

    /**
     * On the third of five pages, for example, the title reads "题目详情  3/5". The total comes from
     * topicList, which after filtering has one topic per fragment; a single page or typeQuestion
     * shows no counter.
     */
    public void showTitle(Fragment currentFragment) {
        if(currentFragment instanceof AnswerFragment){
            titleView.setTitle("题号卡");
        }
        else {
            if(fragmentList.size()!=1&&type!= typeQuestion) {
                titleView.setTitle("题目详情  " + (viewPager.getCurrentItem() + 1) + "/" + getTopicList().size());
            }
            else {
                titleView.setTitle("题目详情");
            }
        }
    }

    /**
     * Set to true just before a menu action finishes, so finish() adds isFinish to the result.
     */
    private boolean isFinishResult = false;

    private void initSlidingMenu() {
        // The menu slides in from the right, and its behind offset is half the screen width, so it
        // covers the other half; on a 1080-pixel-wide screen the offset is 540. Touch mode starts
        // fullscreen, and onCreate narrows it once the pages are built.
        slidingMenu=new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.RIGHT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        DisplayMetrics dm=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        slidingMenu.setBehindOffset(dm.widthPixels/2);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.attachToActivity(ResolveActivity.this, SlidingMenu.SLIDING_CONTENT);
        slidingMenu.setMenu(R.layout.sliding_menu_in_resolve);
        Button button1= (Button) slidingMenu.findViewById(R.id.button1);
        Button button2= (Button) slidingMenu.findViewById(R.id.button2);

        // The second button always finishes with isFinish set.
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFinishResult = true;
                ResolveActivity.this.finish();
            }
        });
        // The label is chosen in the same branch order the click handler uses below, so the two
        // must be changed together.
        if(cache!=null&&isToNext){
            if(cache.isShowReport()){
                button1.setText("学习报告");
            }
            else {
                // No next step is offered after the last card, or when the next simple card is an
                // sp card.
                if(cache.isLastOne()||(cache.getNextSimpleCard()!=null&&cache.getNextSimpleCard().isSpCard())){
                    button1.setVisibility(View.GONE);
                }
                else {
                    button1.setText("下一节");
                }
            }
        }
        else if(cache!=null){
            button1.setText("重新学习");
        }
        else if(type==typeCollection||type==typeNote){
            button1.setText("从头开始");
        }
        else if(type==typeErrorBook){
            // Before the first switch, and without auto-check, the button first reveals answers;
            // afterwards it fetches a new batch.
            boolean autoCheck=SharedPreferencesUtil.isAutoCheckAnswer(this);
            if(errorBookTimes!=0||autoCheck){
                button1.setText("换一批");
            }
            else {
                button1.setText("查看答案");
            }
        }
        else {
            button1.setText("继续练习");
        }
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cache!=null&&isToNext){
                    if(cache.isShowReport()){
                        // On success the report screen opens and this activity finishes; on
                        // failure nothing happens and the activity stays open.
                        if(cardInfoGet==null){
                            cardInfoGet=new CardInfoGet();
                        }
                        cardInfoGet.getStudyReport(remindDialog, new CardInfoGet.CallBack() {
                            @Override
                            public void callBack(JSONObject object) {
                                StudyReport report=JSON.toJavaObject(object,StudyReport.class);
                                StudyReportActivity.startInstanceActivity(ResolveActivity.this.context,report);
                                isFinishResult = true;
                                ResolveActivity.this.finish();
                            }

                            @Override
                            public void failed() {

                            }
                        });
                    }
                    else {
                        if (cache.getNextCard()==null) {//缓存中没有下一张卡片时，从章节列表中查找并请求其数据
                            if(cardInfoGet==null){
                                cardInfoGet=new CardInfoGet();
                            }
                            Card nextCard=null;
                            boolean isNext=false;
                            // Chapters are walked in order, and isNext stays true across chapter
                            // boundaries, so the card after the current one can be the first card
                            // of the next chapter. If the current card is the last one overall,
                            // nextCard stays null and the click does nothing.
                            for (Chapter chapter : cache.getChapters()) {
                                for (Card card : chapter.getCardList()) {
                                    if(card.getId()==cache.getCard().getId()){
                                        isNext=true;
                                        continue;
                                    }
                                    if(isNext&&nextCard==null){//找到下一张卡片即退出循环
                                        nextCard=card;
                                        break;
                                    }
                                }
                                if(nextCard!=null){
                                    break;
                                }
                            }
                            if(nextCard!=null) {
                                // A locked next card, while CourseDetailActivity.canStudy is
                                // false, shows a hint instead; confirming it finishes with
                                // isFinish set.
                                if (nextCard.getStatus() == Card.locked && !CourseDetailActivity.canStudy) {
                                    DialogUtil.showFinishPlanFirstHint(ResolveActivity.this, new BaseHintDialog.onYesOnclickListener() {
                                        @Override
                                        public void onYesClick() {
                                            isFinishResult = true;
                                            finish();
                                        }
                                    });
                                    return;
                                }
                                // Fetches the next card's data and opens it in CardStudyActivity;
                                // a failed request leaves this screen as it is.
                                cardInfoGet.getNextCardInfo(cache.getCard(),nextCard ,remindDialog, new CardInfoGet.CallBack() {
                                    @Override
                                    public void callBack(JSONObject object) {
                                        CardStudyActivity.startInstanceActivity(context, cache.getCourse()
                                                , JSON.toJavaObject(object, Card.class), 1, cache.getChapters(),
                                                courseType);
                                        isFinishResult = true;
                                        finish();
                                    }

                                    @Override
                                    public void failed() {

                                    }
                                });
                            }
                        }
                        else {
                            CardStudyActivity.startInstanceActivity(context,cache.getCourse(),cache.getNextCard(),1,cache.getChapters(),
                                    courseType);
                            isFinishResult = true;
                            finish();
                        }
                    }
                }
                else if(cache!=null){
                    // With a cache but no next step, the current card is studied again.
                    CardStudyActivity.startInstanceActivity(context,cache.getCourse(),cache.getCard(),1,cache.getChapters(),
                            courseType);
                    isFinishResult = true;
                    finish();
                }
                else {
                    // Created once and reused; its callback finishes with isFinish set, whichever
                    // request triggered it.
                    if (autoCreateNet == null) {
                        autoCreateNet = new AutoCreateNet(new AutoCreateNet.CallBack() {
                            @Override
                            public void callBack(JSONObject object) {
                                isFinishResult = true;
                                ResolveActivity.this.finish();
                            }
                        });
                    }
                    // Collection and note reviews just return to the first page and close the
                    // menu, without any request.
                    if (type == typeCollection || type == typeNote) {
                        viewPager.setCurrentItem(0);
                        slidingMenu.toggle();
                    } else if (type == typeErrorBook) {
                        boolean autoCheck = SharedPreferencesUtil.isAutoCheckAnswer(ResolveActivity.this);
                        // On a later click, or with auto-check on, a new batch is built from wrong
                        // topics for the category.
                        if (errorBookTimes != 0 || autoCheck) {
                            autoCreateNet.autoCreateByWrong(ResolveActivity.this, category);
                        } else {
                            // The first click without auto-check relabels the button, sets
                            // errorBookTimes so later clicks fetch a batch, attaches a new adapter
                            // over the same fragment list at page 0 and closes the menu.
                            button1.setText("换一批");
                            errorBookTimes = 1;
                            viewPager.setCurrentItem(0);
                            adapter = new ViewPagerAdapter(getSupportFragmentManager(), fragmentList);
                            viewPager.setAdapter(adapter);
                            slidingMenu.toggle();
                        }
                    } else {
                        // A category with an id gets a category paper; otherwise a smart paper is
                        // requested.
                        if (category != null && category.getId() != null) {
                            autoCreateNet.autoCreate(context, category);
                        } else {
                            autoCreateNet.getSmartPaper(context);
                        }
                    }
                }
            }
        });
    }


    /**夜间模式**/
    private BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.sellatia.fakao.action.ACTION_VIEW_MODE_CHANGE".equals(intent.getAction())){
               initNightMode();
            }
        }
    };

    /**
     * Reads the night-mode preference on every call and recolors the title bar, back icon, pager,
     * menu and status bar to match.
     */
    private void initNightMode() {
        if(SharedPreferencesUtil.isNightMode(context)){
            titleView.setBackgroundColor(ContextCompat.getColor(ResolveActivity.this,R.color.night_card_bg));
            rightImg.setImageResource(R.drawable.night_setting_light);
            titleView.title.setTextColor(ContextCompat.getColor(ResolveActivity.this,R.color.night_text_title));
            titleView.back.setImageResource(R.drawable.ic_back_night);
            viewPager.setBackgroundColor(ContextCompat.getColor(ResolveActivity.this,R.color.night_card_bg));
            slidingMenu.setBackgroundColor(ContextCompat.getColor(ResolveActivity.this,R.color.night_card_bg));
            setStatusBar(ContextCompat.getColor(ResolveActivity.this,R.color.night_card_bg));
        }
        else {
            // -1 is the ARGB int for opaque white.
            titleView.setBackgroundColor(-1);
            rightImg.setImageResource(R.drawable.night_setting);
            titleView.title.setTextColor(ContextCompat.getColor(ResolveActivity.this,R.color.text_dark));
            titleView.back.setImageResource(R.drawable.ic_back_day);
            viewPager.setBackgroundColor(ContextCompat.getColor(ResolveActivity.this,R.color.background_gray));
            slidingMenu.setBackgroundColor(ContextCompat.getColor(ResolveActivity.this,R.color.background_gray));
            setStatusBar(-1);
        }
    }
}
