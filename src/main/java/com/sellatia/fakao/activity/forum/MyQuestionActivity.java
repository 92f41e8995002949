/*
 * Takes the target user id from the intent and picks a "mine" or "his" title by comparing it with
 * the signed-in forum id. It then shows two pages for that user, MyQuestionFragment and
 * MyAnswerFragment, labelled in that order. Both pages appear for any user and the tab strip stays
 * visible. The question page calls setTitleNum to add its total to the stored base title.
 */
package com.sellatia.fakao.activity.forum;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.adapter.ViewPagerAdapter;
import com.sellatia.fakao.fragment.forum.MyAnswerFragment;
import com.sellatia.fakao.fragment.forum.MyQuestionFragment;
import com.sellatia.fakao.widget.TitleView;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's Q&A in two tabs: the questions they asked and the answers they gave. The question list
 * reports its total for the title.
 */
public class MyQuestionActivity extends BaseActivity {
    TitleView titleView;
    TabLayout tabLayout;
    ViewPager pager;
    String title;

    public static void startInstanceActivity(Context context, int userId) {
        Intent intent = new Intent(context, MyQuestionActivity.class);
        intent.putExtra("userId", userId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_question);
        int userId = getIntent().getIntExtra("userId", 0);
        titleView = findViewById(R.id.title_view);
        tabLayout = findViewById(R.id.tab_layout);
        pager = findViewById(R.id.pager);
        // The base title is kept in a field so setTitleNum can rebuild the full title from it.
        title = userId == MyApplication.getMyApplication().getUserInfo().getForumId() ? "我的问答" : "他的问答";
        titleView.setTitle(title);
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(MyQuestionFragment.getFragment(userId));
        fragmentList.add(MyAnswerFragment.getFragment(userId));
        // Both pages stay alive off screen, so switching tabs does not reload them.
        pager.setOffscreenPageLimit(fragmentList.size());
        pager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), fragmentList));
        tabLayout.setupWithViewPager(pager);
        // Tab indices follow the order the fragments were added: questions at 0, answers at 1.
        tabLayout.getTabAt(0).setText("提问");
        tabLayout.getTabAt(1).setText("回答");
    }

    /**
     * Called by the question list with its total, e.g. "我的问答(2)".
     */
    public void setTitleNum(int num) {
        // Rebuilding from the unchanged base means a later count replaces the earlier one rather
        // than being appended to it.
        titleView.setTitle(String.format("%s(%s)", title, num));
    }
}
