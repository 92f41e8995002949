/*
 * Builds two MyCommentFragment pages, received then sent, in a pager whose tabs are labelled in
 * that order. The fragments are kept in a typed list so onBackPressed can ask the visible one to
 * handle back first. The title bar's back button goes through the same path.
 */
package com.sellatia.fakao.activity.forum;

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
import com.sellatia.fakao.fragment.forum.MyCommentFragment;
import com.sellatia.fakao.widget.TitleView;

import java.util.ArrayList;
import java.util.List;

/**
 * The current user's comments in two tabs: those received and those sent. Back first closes the
 * reply box that a received comment may have opened.
 */
public class MyCommentActivity extends BaseActivity {
    TitleView titleView;
    TabLayout tabLayout;
    ViewPager pager;
    /**
     * Kept as MyCommentFragment rather than Fragment so onBackClick can be called; each index
     * matches the pager position.
     */
    List<MyCommentFragment> fragmentList;

    public static void startInstanceActivity(Context context) {
        context.startActivity(new Intent(context, MyCommentActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_comment);
        titleView = findViewById(R.id.title_view);
        tabLayout = findViewById(R.id.tab_layout);
        pager = findViewById(R.id.pager);
        titleView.setTitle("我的评论");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        fragmentList = new ArrayList<>();
        fragmentList.add(MyCommentFragment.getFragment(MyCommentFragment.typeReceive));
        fragmentList.add(MyCommentFragment.getFragment(MyCommentFragment.typeSend));
        pager.setOffscreenPageLimit(fragmentList.size());
        // A List<MyCommentFragment> is not a List<Fragment> in Java generics, so the adapter gets
        // a copy typed as Fragment that holds the same two instances.
        pager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), new ArrayList<Fragment>(fragmentList)));
        tabLayout.setupWithViewPager(pager);
        tabLayout.getTabAt(0).setText("收到的评论");
        tabLayout.getTabAt(1).setText("发出的评论");
    }

    @Override
    public void onBackPressed() {
        // The activity closes only when the current page's onBackClick returns false; true means
        // the page used the press itself.
        if (!fragmentList.get(pager.getCurrentItem()).onBackClick()) {
            super.onBackPressed();
        }
    }
}
