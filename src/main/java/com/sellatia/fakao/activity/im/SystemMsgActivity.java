/*
 * Builds a two-page pager, one fragment per request kind, and ties a tab strip to it so that
 * tapping a tab or swiping switches pages.
 */
package com.sellatia.fakao.activity.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.adapter.ViewPagerAdapter;
import com.sellatia.fakao.fragment.im.FutureFriendFragment;
import com.sellatia.fakao.fragment.im.FutureGroupFragment;
import com.sellatia.fakao.widget.TitleView;

import java.util.ArrayList;
import java.util.List;

/**
 * "新的好友/群", the system conversation of the chat list: friend requests on one page and group
 * join requests on the other, each answered in its own fragment.
 */
public class SystemMsgActivity extends BaseActivity {

    TitleView titleView;
    TabLayout tabLayout;
    ViewPager pager;

    public static void startInstanceActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, SystemMsgActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_msg);
        titleView = (TitleView) findViewById(R.id.title_view);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        pager = (ViewPager) findViewById(R.id.pager);
        titleView.setTitle("新的好友/群");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Page order here must match the titles order below: page 0 is friend requests, page 1 is
        // group notices.
        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(new FutureFriendFragment());
        fragmentList.add(new FutureGroupFragment());
        pager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), fragmentList));
        // setupWithViewPager rebuilds the tabs from the adapter, so the tab texts are set after
        // it; any set before would be replaced.
        tabLayout.setupWithViewPager(pager);
        String[] titles = new String[]{"新的好友", "群通知"};
        // getTabAt returns null past the last page, so there must be no more titles than
        // fragments.
        for (int i = 0; i < titles.length; i++) {
            tabLayout.getTabAt(i).setText(titles[i]);
        }
    }
}
