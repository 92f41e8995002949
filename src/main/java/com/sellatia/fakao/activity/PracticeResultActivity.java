/*
 * Shows the graded result of a practice session: per-category correct counts arrive as a JSON
 * string and fill an expandable category list, while the answered topics fill a grid. For a card
 * being studied it also updates the saved study count for that card and sets flags on the
 * PracticeCardCache (showReport, lastOne). The same cache object is later handed to
 * ResolveActivity by the three review buttons. The button listeners read the fields type,
 * topicList and unlock only when clicked, so later changes in onCreate or onActivityResult are
 * what get passed on. In history mode the topic list comes from TempData instead of the intent.
 */
package com.sellatia.fakao.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.R;
import com.sellatia.fakao.adapter.AnswerNumByCategoryAdapter;
import com.sellatia.fakao.adapter.AnswerResultAdapter;
import com.sellatia.fakao.entry.CacheCardTime;
import com.sellatia.fakao.entry.Card;
import com.sellatia.fakao.entry.Category;
import com.sellatia.fakao.entry.Chapter;
import com.sellatia.fakao.entry.LocalDrawTopic;
import com.sellatia.fakao.entry.PlanCard;
import com.sellatia.fakao.entry.PracticeCardCache;
import com.sellatia.fakao.entry.ProjectInfo;
import com.sellatia.fakao.entry.Topic;
import com.sellatia.fakao.entry.TopicNumByCategory;
import com.sellatia.fakao.provider.TempData;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.widget.CustomExpandableListView;
import com.sellatia.fakao.widget.CustomGridView;
import com.sellatia.fakao.widget.TitleView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PracticeResultActivity extends BaseActivity {

    /**
     * Holds this activity so the SharedPreferencesUtil calls can take a context.
     */
    private Context context;
    Button error;
    Button all;
    Button collection;

    private TitleView titleView;
    private TextView correctNum;
    private CustomGridView gridView;
    private CustomExpandableListView expandableListView;
    /**
     * Passed unchanged to the grid adapter and to every ResolveActivity launch.
     */
    private Map<Integer, LocalDrawTopic> localMap;
    private List<Topic> topicList;
    /**
     * Top-level category rows, in the order they are read from the JSON.
     */
    private List<TopicNumByCategory> groupList = new ArrayList<>();
    /**
     * Child rows keyed by the parent's category id; a LinkedHashMap keeps the JSON order, and
     * parents without children get no entry.
     */
    private Map<Integer, List<TopicNumByCategory>> childMap = new LinkedHashMap<>();
    private AnswerResultAdapter adapter;
    private AnswerNumByCategoryAdapter expandableAdapter;

    private PracticeCardCache cache;
    private Category category;
    int courseType;

    private boolean isOverHalfTime = false;

    View root;

    /**
     * Forwarded to ResolveActivity; onCreate also forces it to true when the cached card is not in
     * studying status.
     */
    private boolean unlock = false;

    public static final int typePractice = 1;
    public static final int typeHistory = 2;
    /**
     * Either typePractice or typeHistory; defaults to typePractice when the extra is absent.
     */
    int type;

    TextView testHint;

    /**
     * The map and topicList are cast to Serializable before they are put as extras, so passing
     * collections that are not serializable throws ClassCastException here. The data string must
     * be a JSON object whose values are category objects.
     */
    public static void startInstanceActivity(Context context, String data, List<Topic> topicList, Map<Integer, LocalDrawTopic> map, int done, PracticeCardCache cache, Category category, int courseType, boolean isOverHalfTime, boolean unlock, int type) {
        Intent intent = new Intent();
        intent.setClass(context, PracticeResultActivity.class);
        intent.putExtra("data", data);
        intent.putExtra("map", (Serializable) map);
        intent.putExtra("topicList", (Serializable) topicList);
        intent.putExtra("done", done);
        intent.putExtra("cache", cache);
        intent.putExtra("category", category);
        intent.putExtra("courseType", courseType);
        intent.putExtra("isOverHalfTime", isOverHalfTime);
        intent.putExtra("unlock", unlock);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_practice_layout);

        this.context = this;
        // Null or missing data leaves this null, and the counting block below is then skipped, so
        // the total stays 0.
        JSONObject categoryAndTopicNum = JSON.parseObject(getIntent().getStringExtra("data"));
        topicList = (List<Topic>) getIntent().getSerializableExtra("topicList");
        localMap = (Map<Integer, LocalDrawTopic>) getIntent().getSerializableExtra("map");
        cache = (PracticeCardCache) getIntent().getSerializableExtra("cache");
        category = (Category) getIntent().getSerializableExtra("category");
        courseType = getIntent().getIntExtra("courseType", 1);

        isOverHalfTime = getIntent().getBooleanExtra("isOverHalfTime", false);

        unlock = getIntent().getBooleanExtra("unlock", false);
        type = getIntent().getIntExtra("type", typePractice);

        // History mode discards the topicList extra and loads the list stored in TempData under 8.
        if (type == typeHistory) {
            topicList = TempData.getTopicList(8);
        }

        titleView = findViewById(R.id.title_view);
        correctNum = findViewById(R.id.correct_num);
        gridView = findViewById(R.id.grid_view);
        expandableListView = findViewById(R.id.expandable_list_view);

        this.error = findViewById(R.id.error_resolve);
        this.all = findViewById(R.id.all_resolve);
        this.collection = findViewById(R.id.collection_resolve);
        root = findViewById(R.id.root);
        testHint = findViewById(R.id.test_hint);

        error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Practice mode passes 1 with its topic list; history mode passes 10 and null.
                ResolveActivity.startInstanceActivity(PracticeResultActivity.this, type == typePractice ? 1 : 10, type == typePractice ? topicList : null, localMap, cache, unlock, category, courseType);
            }
        });

        all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the error button, with 2 for practice and 8 for history.
                ResolveActivity.startInstanceActivity(PracticeResultActivity.this, type == typePractice ? 2 : 8, type == typePractice ? topicList : null, localMap, cache, unlock, category, courseType);
            }
        });

        collection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always passes 9 and the current topicList, whatever the type.
                ResolveActivity.startInstanceActivity(PracticeResultActivity.this, 9, topicList, localMap, cache, unlock, category, courseType);
            }
        });

        titleView.setTitle("批改结果");

        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Summed from each top-level category's correctNum; children are not added. For example,
        // categories with 3 and 4 correct give 7.
        int correctTotal = 0;
        groupList.clear();
        childMap.clear();
        if (categoryAndTopicNum != null && categoryAndTopicNum.values().size() > 0) {
            for (Object temp : categoryAndTopicNum.values()) {
                // Each value is cast to JSONObject, so a non-object value throws
                // ClassCastException.
                JSONObject item = (JSONObject) temp;
                TopicNumByCategory object = JSON.toJavaObject(item, TopicNumByCategory.class);
                groupList.add(object);
                // The nested key is read exactly as spelled in the payload.
                JSONObject childCategory = item.getJSONObject("childCategroy");
                if (childCategory != null && !childCategory.isEmpty()) {
                    List<TopicNumByCategory> tempList = new ArrayList<>();
                    for (Object child : childCategory.values()) {
                        JSONObject childObject = (JSONObject) child;
                        TopicNumByCategory childItem = JSON.toJavaObject(childObject, TopicNumByCategory.class);
                        tempList.add(childItem);
                    }
                    childMap.put(object.getCategoryId(), tempList);
                }
                correctTotal += object.getCorrectNum();
            }
        }
        String correct = String.valueOf(correctTotal);

        //判断卡片是否完成
        if (cache != null) {
            //读取当前卡片上一次的学习记录
            CacheCardTime cacheCardTime = SharedPreferencesUtil.getLastStudyTime(context, cache.getCard().getId());

            // Only a card in studying status updates its count and may get a report; any other
            // status just unlocks.
            if (cache.getCard() != null && cache.getCard().getStatus() == Card.studying) {
                //比较缓存，卡片一致，次数+1
                if (cacheCardTime.getCardId() == cache.getCard().getId()) {
                    SharedPreferencesUtil.saveLastStudyTime(context, cacheCardTime.getCardId(), cacheCardTime.getDrawTopicTimes() + 1);
                }

                if (unlock) {
                    //特殊卡片或今日计划最后一张卡时显示报告
                    ProjectInfo projectInfo = SharedPreferencesUtil.getTheDayPlan(context);
                    // Looks at the list under key 0 of the day plan and takes its last entry.
                    if (projectInfo != null && projectInfo.getCardListMap().get(0) != null && projectInfo.getCardListMap().get(0).size() > 0) {
                        PlanCard planCard = projectInfo.getCardListMap().get(0).get(projectInfo.getCardListMap().get(0).size() - 1);//取今日计划的最后一张卡
                        // The report is shown when the next card is a special card. It is also
                        // shown when this card is the plan's last card and that plan card is still
                        // studying.
                        if ((cache.getNextSimpleCard() != null && cache.getNextSimpleCard().isSpCard()) || (cache.getCard().getId() == planCard.getCardId() && planCard.getStatus() == Card.studying)) {
                            cache.setShowReport(true);
                        }

                    }
                }
            } else {
                unlock = true;
            }

            // Without a report, the code checks whether this card is the last card of the last
            // chapter. For example, with chapters [A, B] and B holding cards [x, y], studying y
            // sets lastOne.
            if (!cache.isShowReport()) {
                List<Chapter> chapterList = cache.getChapters();
                if (chapterList != null && chapterList.size() > 0) {
                    List<Card> cardList = chapterList.get(chapterList.size() - 1).getCardList();
                    if (cardList != null && cardList.size() > 0) {
                        Card lastCard = cardList.get(cardList.size() - 1);
                        if (cache.getCard().getId() == lastCard.getId()) {
                            cache.setLastOne(true);
                        }
                    }
                }
            }
        }

        correctNum.setText(correct);

        // With no topic list, neither adapter is set and the error button keeps its layout
        // visibility.
        if (topicList != null) {
            adapter = new AnswerResultAdapter(this, topicList, localMap);
            gridView.setAdapter(adapter);
            expandableAdapter = new AnswerNumByCategoryAdapter(this, groupList, childMap, expandableListView);
            expandableListView.setAdapter(expandableAdapter);
            expandableListView.setGroupIndicator(null);
            expandableListView.setChildDivider(new ColorDrawable(Color.TRANSPARENT));
            // In history mode the error button stays hidden unless some topic has a non-empty
            // answer that differs from the correct one. For example, answer "A" against correct
            // answer "B" shows it, while a blank answer does not count.
            if (type != 1) {
                error.setVisibility(View.GONE);
                for (Topic topic : topicList) {
                    if (!TextUtils.isEmpty(topic.yourAnswer) && !topic.yourAnswer.equals(topic.getAnswer())) {
                        error.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            } else {
                // In practice mode, if the done count equals the correct total (for example 10 and
                // 10), nothing is wrong, so the error button is hidden.
                if (getIntent().getIntExtra("done", 0) == correctTotal) {//全对 隐藏掉查看解析
                    error.setVisibility(View.GONE);
                }
            }
        }

        initNightMode();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. The new list affects later button clicks, but the grid
        // adapter keeps the list it was built with.
        if (resultCode == RESULT_OK) {
            topicList = (List<Topic>) data.getSerializableExtra("topicList");
            // Lets the resolve screen close this result screen as well.
            if (data.getBooleanExtra("isFinish", false)) {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Chooses the night or day palette for the title bar, root background, hint text, back icon
     * and status bar from the saved night-mode preference.
     */
    private void initNightMode() {
        if (SharedPreferencesUtil.isNightMode(this)) {
            titleView.setBackgroundColor(ContextCompat.getColor(this, R.color.night_card_bg));
            root.setBackgroundColor(ContextCompat.getColor(this, R.color.night_bg));
            titleView.title.setTextColor(ContextCompat.getColor(this, R.color.night_text_title));
            testHint.setTextColor(ContextCompat.getColor(this, R.color.night_text_title));
            titleView.back.setImageResource(R.drawable.ic_back_night);
            setStatusBar(ContextCompat.getColor(this, R.color.night_card_bg));
        } else {
            titleView.setBackgroundColor(Color.WHITE);
            root.setBackgroundColor(ContextCompat.getColor(this, R.color.background_gray2));
            titleView.title.setTextColor(ContextCompat.getColor(this, R.color.text_dark));
            testHint.setTextColor(ContextCompat.getColor(this, R.color.text_dark));
            titleView.back.setImageResource(R.drawable.ic_back_day);
            setStatusBar(Color.WHITE);
        }
    }
}
