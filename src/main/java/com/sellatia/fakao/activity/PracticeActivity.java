/*
 * Hosts a practice paper: one TopicDetailFragment page per topic and the answer card
 * (AnswerFragment), which submits the paper. The answers and marks live in localDrawTopicMap,
 * keyed by topic id, which the fragments read and write. A one-second timer counts the time spent
 * in this screen and shows it on every page. Until the paper is submitted, the records are kept in
 * the local draw-topic table when the screen pauses: a category paper as the card_id = 0 rows (with
 * the exam's own row, topic id 0), a card's exercises under that card. The exam id finds them again
 * when the same paper is opened.
 */
package com.sellatia.fakao.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.adapter.ViewPagerAdapter;
import com.sellatia.fakao.dialog.BaseHintDialog;
import com.sellatia.fakao.dialog.NightSettingPop;
import com.sellatia.fakao.entry.Category;
import com.sellatia.fakao.entry.LocalDrawTopic;
import com.sellatia.fakao.entry.PracticeCardCache;
import com.sellatia.fakao.entry.Topic;
import com.sellatia.fakao.fragment.AnswerFragment;
import com.sellatia.fakao.fragment.TopicDetailFragment;
import com.sellatia.fakao.provider.DBManager;
import com.sellatia.fakao.util.DateUtil;
import com.sellatia.fakao.util.DialogUtil;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.widget.TitleView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PracticeActivity extends BaseActivity {
    private Context context;
    private TitleView titleView;
    private ViewPager viewPager;
    private ViewPagerAdapter adapter;
    private List<Fragment> fragmentList;
    private AnswerFragment answerFragment;
    private boolean isShowAnswer = false;

    private List<Topic> topicList;
    private Map<Integer, LocalDrawTopic> localDrawTopicMap;
    private Category category;
    private PracticeCardCache practiceCardCache;
    private int examId;
    private int paperId;
    private int courseType;
    private boolean isOverHalfTime;
    /**
     * Set once the paper is submitted; the local records are then dropped instead of kept.
     */
    private boolean isCommit = false;
    /**
     * Cleared when the user leaves without keeping the records.
     */
    private boolean isSave = true;
    /**
     * Seconds spent in this screen, counted while it is in front.
     */
    private long inActivityTime;
    private Handler handler = new Handler();
    private Runnable timer = new Runnable() {
        @Override
        public void run() {
            inActivityTime++;
            updateTime();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * A category, smart or wrong-topic paper; the exam id finds its saved records.
     */
    public static void startInstanceActivity(Context context, int examId, int paperId, Category category, List<Topic> topicList) {
        Intent intent = new Intent();
        intent.setClass(context, PracticeActivity.class);
        intent.putExtra("examId", examId);
        intent.putExtra("paperId", paperId);
        intent.putExtra("category", category);
        intent.putExtra("topicList", (Serializable) topicList);
        context.startActivity(intent);
    }

    /**
     * A card's exercises; the cache carries the exam id, the card and what follows it.
     */
    public static void startInstanceActivity(Context context, PracticeCardCache cache, List<Topic> topicList, int courseType, boolean isOverHalfTime) {
        Intent intent = new Intent();
        intent.setClass(context, PracticeActivity.class);
        intent.putExtra("examId", cache.getExamId());
        intent.putExtra("cache", cache);
        intent.putExtra("topicList", (Serializable) topicList);
        intent.putExtra("courseType", courseType);
        intent.putExtra("isOverHalfTime", isOverHalfTime);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice_layout);
        context = this;
        examId = getIntent().getIntExtra("examId", 0);
        paperId = getIntent().getIntExtra("paperId", 0);
        courseType = getIntent().getIntExtra("courseType", 0);
        isOverHalfTime = getIntent().getBooleanExtra("isOverHalfTime", false);
        category = (Category) getIntent().getSerializableExtra("category");
        practiceCardCache = (PracticeCardCache) getIntent().getSerializableExtra("cache");
        topicList = (List<Topic>) getIntent().getSerializableExtra("topicList");

        titleView = (TitleView) findViewById(R.id.title_view);
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView.setRight1(R.drawable.night_setting, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new NightSettingPop(PracticeActivity.this).showAsDropDown(v);
            }
        });
        titleView.setRight2(R.drawable.detail_collection_n, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = fragmentList.get(viewPager.getCurrentItem());
                if (fragment instanceof TopicDetailFragment) {
                    ((TopicDetailFragment) fragment).collectionTopic();
                }
            }
        });

        if (topicList == null || topicList.size() == 0) {
            MyApplication.getMyApplication().toast("未找到题目", Toast.LENGTH_SHORT);
            finish();
            return;
        }

        // A card's records are kept under the card, a paper's under its exam id; the paper's time
        // goes on from what was saved (AutoCreateNet sets it to 0 for a new exam).
        if (practiceCardCache != null) {
            localDrawTopicMap = DBManager.getInstance().queryLocalDrawTopicMapByCardId(this, practiceCardCache.getCard().getId());
        } else {
            localDrawTopicMap = DBManager.getInstance().queryLocalDrawTopicMapByExamId(this, examId);
            inActivityTime = SharedPreferencesUtil.getLastCostTime(this);
        }

        // The answer card is added once and hidden; showing it only toggles its visibility.
        answerFragment = new AnswerFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.container, answerFragment);
        ft.hide(answerFragment);
        ft.commit();

        fragmentList = new ArrayList<>();
        for (int i = 0; i < topicList.size(); i++) {
            fragmentList.add(TopicDetailFragment.newInstance(i));
        }
        viewPager = (ViewPager) findViewById(R.id.vp_pager);
        viewPager.setOffscreenPageLimit(2);
        adapter = new ViewPagerAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle();
                updateCollection();
            }
        });
        showTitle();
        updateCollection();
        initNightMode();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_VIEW_MODE_CHANGE");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    public List<Topic> getTopicList() {
        return topicList;
    }

    public Map<Integer, LocalDrawTopic> getLocalDrawTopicMap() {
        return localDrawTopicMap;
    }

    /**
     * A blank record of this paper; the page sets its topic id and number.
     */
    public LocalDrawTopic createLocalDrawTopic() {
        LocalDrawTopic localDrawTopic = new LocalDrawTopic();
        localDrawTopic.setExamId(examId);
        localDrawTopic.setPaperId(paperId);
        if (category != null && category.getId() != null) {
            localDrawTopic.setCategoryId(category.getId());
        }
        if (practiceCardCache != null) {
            localDrawTopic.setCardId(practiceCardCache.getCard().getId());
        }
        return localDrawTopic;
    }

    public Category getCategory() {
        return category;
    }

    public int getCourseType() {
        return courseType;
    }

    public boolean isOverHalfTime() {
        return isOverHalfTime;
    }

    public long getInActivityTime() {
        return inActivityTime;
    }

    public int getExamId() {
        return examId;
    }

    public int getPaperId() {
        return paperId;
    }

    public PracticeCardCache getPracticeCardCache() {
        return practiceCardCache;
    }

    /**
     * The study status of the card whose exercises these are; 0 for a paper without a card.
     */
    public int getStatus() {
        return practiceCardCache != null && practiceCardCache.getCard() != null ? practiceCardCache.getCard().getStatus() : 0;
    }

    /**
     * Called once the paper is submitted: its local records are no longer needed.
     */
    public void setCommit(boolean commit) {
        isCommit = commit;
        if (commit) {
            clearRecords();
        }
    }

    public void showAnswerFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        answerFragment.onResume();
        ft.show(answerFragment);
        ft.commit();
        isShowAnswer = true;
        titleView.setTitle("题号卡");
    }

    /**
     * Hides the answer card and turns to the page; past the last page the answer card shows, so
     * auto paging after the last topic leads to submitting.
     */
    public void showNextPage(int currentCount) {
        if (currentCount >= adapter.getCount()) {
            showAnswerFragment();
            return;
        }
        if (isShowAnswer) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.hide(answerFragment);
            ft.commit();
            isShowAnswer = false;
        }
        viewPager.setCurrentItem(currentCount);
        showTitle();
    }

    private void showTitle() {
        titleView.setTitle(String.format("练习  %s/%s", viewPager.getCurrentItem() + 1, topicList.size()));
    }

    private void updateCollection() {
        Integer collection = topicList.get(viewPager.getCurrentItem()).getCollection();
        titleView.right2.setImageResource(collection != null && collection == 1 ? R.drawable.detail_collection_p : R.drawable.detail_collection_n);
    }

    private void updateTime() {
        String time = DateUtil.formatMinutesAndSeconds(inActivityTime * 1000);
        for (Fragment fragment : fragmentList) {
            ((TopicDetailFragment) fragment).updateTimeView(time);
        }
        answerFragment.updateTimeView(time);
        // The page changes the topic's collection flag when the server answers.
        updateCollection();
    }

    @Override
    public void onBackPressed() {
        if (isShowAnswer) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.hide(answerFragment);
            ft.commit();
            isShowAnswer = false;
            showTitle();
            return;
        }
        boolean answered = false;
        for (LocalDrawTopic localDrawTopic : localDrawTopicMap.values()) {
            if (!TextUtils.isEmpty(localDrawTopic.getAnswer())) {
                answered = true;
                break;
            }
        }
        if (!answered) {
            finish();
            return;
        }
        DialogUtil.showSaveAlert(this, 2, new BaseHintDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                finish();
            }
        }, new BaseHintDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                isSave = false;
                clearRecords();
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (localDrawTopicMap != null) {
            handler.postDelayed(timer, 1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(timer);
        if (localDrawTopicMap != null && !isCommit && isSave) {
            saveRecords();
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(timer);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void saveRecords() {
        List<LocalDrawTopic> list = new ArrayList<>(localDrawTopicMap.values());
        if (practiceCardCache != null) {
            DBManager.getInstance().saveDrawTopicList(this, practiceCardCache.getCard().getId(), list);
        } else {
            // The exam's own row (topic id 0) names the paper and category of the saved answers.
            list.add(0, createLocalDrawTopic());
            DBManager.getInstance().saveDrawTopicList(this, list);
            SharedPreferencesUtil.saveLastCostTime(this, inActivityTime);
        }
    }

    private void clearRecords() {
        if (practiceCardCache != null) {
            DBManager.getInstance().deleteLocalDrawTopicByCardId(this, practiceCardCache.getCard().getId());
        } else {
            DBManager.getInstance().saveDrawTopicList(this, new ArrayList<LocalDrawTopic>());
            SharedPreferencesUtil.saveLastCostTime(this, 0L);
        }
    }

    /**夜间模式**/
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sellatia.fakao.action.ACTION_VIEW_MODE_CHANGE".equals(intent.getAction())) {
                initNightMode();
            }
        }
    };

    private void initNightMode() {
        if (SharedPreferencesUtil.isNightMode(context)) {
            titleView.setBackgroundColor(ContextCompat.getColor(this, R.color.night_card_bg));
            titleView.right1.setImageResource(R.drawable.night_setting_light);
            titleView.title.setTextColor(ContextCompat.getColor(this, R.color.night_text_title));
            titleView.back.setImageResource(R.drawable.ic_back_night);
            viewPager.setBackgroundColor(ContextCompat.getColor(this, R.color.night_card_bg));
            setStatusBar(ContextCompat.getColor(this, R.color.night_card_bg));
        } else {
            titleView.setBackgroundColor(-1);
            titleView.right1.setImageResource(R.drawable.night_setting);
            titleView.title.setTextColor(ContextCompat.getColor(this, R.color.text_dark));
            titleView.back.setImageResource(R.drawable.ic_back_day);
            viewPager.setBackgroundColor(ContextCompat.getColor(this, R.color.background_gray));
            setStatusBar(-1);
        }
    }
}
