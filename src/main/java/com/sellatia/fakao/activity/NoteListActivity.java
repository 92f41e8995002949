/*
 * Hosts two note lists in a pager: topic notes on page 0 and card notes on page 1. The user
 * switches between them by tapping the title, which toggles pages and retitles. The two buttons in
 * settingLayout also switch them, highlighting the chosen button, moving the pager and hiding the
 * panel. While the panel is visible, back hides it instead of leaving.
 */
package com.sellatia.fakao.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.sellatia.fakao.R;
import com.sellatia.fakao.adapter.ViewPagerAdapter;
import com.sellatia.fakao.fragment.MyCardNoteFragment;
import com.sellatia.fakao.fragment.TopicNoteFragment;
import com.sellatia.fakao.widget.CustomScrollViewPager;
import com.sellatia.fakao.widget.TitleView;

import java.util.ArrayList;
import java.util.List;

public class NoteListActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "NoteListActivity";
    ViewPagerAdapter adapter;
    List<Fragment> fragmentList;
    private Context context;

    public static void startInstanceActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, NoteListActivity.class);
        context.startActivity(intent);
    }

    CustomScrollViewPager viewPager;

    TitleView titleView;
    View settingLayout;
    TextView noteTest, noteCard;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_list_layout);
        titleView = findViewById(R.id.title_view);
        settingLayout = findViewById(R.id.setting_layout);
        // The title TextView is bound onto titleView here so this activity can attach its own
        // click listener to it below.
        titleView.title = findViewById(R.id.title);
        noteTest = findViewById(R.id.note_test);
        noteCard = findViewById(R.id.note_card);

        titleView.setTitle("题目笔记");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        titleView.title.setOnClickListener(this);
        noteTest.setOnClickListener(this);
        noteCard.setOnClickListener(this);

        context = this;
        viewPager = findViewById(R.id.vp_pager);
        // A limit of 2 covers both pages, so neither fragment is torn down while the other is
        // shown.
        viewPager.setOffscreenPageLimit(2);
        addTabAndFragment();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void addTabAndFragment() {
        fragmentList = new ArrayList<>();

        // List order sets page order: index 0 must be the topic fragment and index 1 the card
        // fragment, matching the page numbers used in onClick.
        Fragment topicFragment = new TopicNoteFragment();
        fragmentList.add(topicFragment);

        Fragment cardFragment = new MyCardNoteFragment();
        fragmentList.add(cardFragment);

        adapter = new ViewPagerAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // With the panel open, the first back press only hides it, and the next one leaves.
        if (settingLayout.getVisibility() == View.VISIBLE) {
            showSetting(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.title:
                // Toggles between the two pages and sets the title to match: 题目笔记 for page 0, 课程笔记
                // for page 1. The panel buttons below also set the title for the page they show.
                if (viewPager.getCurrentItem() == 0) {
                    viewPager.setCurrentItem(1);
                    titleView.setTitle("课程笔记");
                } else {
                    viewPager.setCurrentItem(0);
                    titleView.setTitle("题目笔记");
                }
                break;

            // Each button turns itself white on blue and the other dark on gray, so only one looks
            // selected. It then shows its page and closes the panel.
            case R.id.note_test:
                noteTest.setTextColor(Color.WHITE);
                noteTest.setBackgroundResource(R.drawable.shape_round2_item_blue);
                noteCard.setTextColor(ContextCompat.getColor(this, R.color.text_dark));
                noteCard.setBackgroundResource(R.drawable.shape_round2_grayddd);
                viewPager.setCurrentItem(0);
                titleView.setTitle("题目笔记");
                showSetting(false);
                break;

            case R.id.note_card:
                noteCard.setTextColor(Color.WHITE);
                noteCard.setBackgroundResource(R.drawable.shape_round2_item_blue);
                noteTest.setTextColor(ContextCompat.getColor(this, R.color.text_dark));
                noteTest.setBackgroundResource(R.drawable.shape_round2_grayddd);
                viewPager.setCurrentItem(1);
                titleView.setTitle("课程笔记");
                showSetting(false);
                break;

        }
    }

    /**
     * Fades settingLayout in from 0.2 to full alpha, or out from full to 0, over 200 ms.
     * Visibility is set right after the animation starts.
     */
    private void showSetting(boolean bb) {
        Animation alphaAnimation;
        if (bb) {
            alphaAnimation = new AlphaAnimation(0.2f, 1.0f);
        } else {
            alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        }
        alphaAnimation.setDuration(200);
        settingLayout.startAnimation(alphaAnimation);
        settingLayout.setVisibility(bb ? View.VISIBLE : View.GONE);
    }

}
