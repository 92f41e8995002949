/*
 * Reads the target user id from the intent and compares it with the signed-in user's forum id.
 * That comparison picks the title and how many MyArticleFragment pages the pager gets: one for
 * another user, three for the owner. The tab strip is built from the pager, labelled in fragment
 * order, and hidden when there is only one page. The passed list later calls setTitleNum, which
 * adds its count to the stored base title.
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
import com.sellatia.fakao.fragment.forum.MyArticleFragment;
import com.sellatia.fakao.widget.TitleView;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's articles. The user's own articles come in three tabs by review state (passed, in
 * review, refused); someone else's show only the passed ones. The passed list reports its total
 * for the title.
 */
public class MyArticleActivity extends BaseActivity {
    TitleView titleView;
    TabLayout tabLayout;
    ViewPager pager;
    String title;

    public static void startInstanceActivity(Context context, int userId) {
        Intent intent = new Intent(context, MyArticleActivity.class);
        intent.putExtra("userId", userId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_article);
        int userId = getIntent().getIntExtra("userId", 0);
        // isMine decides both the title and whether the in-review and refused pages exist at all.
        boolean isMine = userId == MyApplication.getMyApplication().getUserInfo().getForumId();
        titleView = findViewById(R.id.title_view);
        tabLayout = findViewById(R.id.tab_layout);
        pager = findViewById(R.id.pager);
        title = isMine ? "我的文章" : "他的文章";
        titleView.setTitle(title);
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(MyArticleFragment.getFragment(MyArticleFragment.typeAlready, userId));
        if (isMine) {
            fragmentList.add(MyArticleFragment.getFragment(MyArticleFragment.typeIng, userId));
            fragmentList.add(MyArticleFragment.getFragment(MyArticleFragment.typeFail, userId));
        }
        // The offscreen limit equals the page count, so no page is destroyed and reloaded when the
        // user swipes away from it.
        pager.setOffscreenPageLimit(fragmentList.size());
        pager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), fragmentList));
        tabLayout.setupWithViewPager(pager);
        // Labels follow the order the fragments were added. For another user only the first is
        // used, because setupWithViewPager made just one tab.
        String[] titles = {"已发布", "审核中", "未通过"};
        for (int i = 0; i < fragmentList.size(); i++) {
            tabLayout.getTabAt(i).setText(titles[i]);
        }
        // Another user's single page needs no tab strip.
        tabLayout.setVisibility(isMine ? View.VISIBLE : View.GONE);
    }

    /**
     * Called by the passed list with its total, e.g. "我的文章(3)".
     */
    public void setTitleNum(int num) {
        // The base title is never changed, so a later call replaces the count instead of stacking
        // it, e.g. 3 then 5 gives 我的文章(5).
        titleView.setTitle(String.format("%s(%s)", title, num));
    }
}
