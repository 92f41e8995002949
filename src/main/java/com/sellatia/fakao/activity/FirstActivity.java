/*
 * Shows a full-screen three-page guide: each image in img becomes a FirstFragment page in a
 * ViewPager. ViewPagerIndicator follows page changes to drive the indicator row in ll, and the
 * shared layout's title bar is hidden.
 */
package com.sellatia.fakao.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.sellatia.fakao.R;
import com.sellatia.fakao.adapter.ViewPagerAdapter;
import com.sellatia.fakao.fragment.FirstFragment;
import com.sellatia.fakao.widget.TitleView;
import com.sellatia.fakao.widget.ViewPagerIndicator;

import java.util.ArrayList;
import java.util.List;

public class FirstActivity extends BaseActivity {

    private TitleView titleView;
    private ViewPager viewPager;
    private LinearLayout ll;
    private List<Fragment> fragmentList;
    private ViewPagerAdapter adapter;

    public final int[] img = {R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice_layout);

        // Immersive sticky mode hides the status and navigation bars; a swipe from the edge shows
        // them only briefly.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        titleView = findViewById(R.id.title_view);
        titleView.setVisibility(View.GONE);

        viewPager = findViewById(R.id.vp_pager);
        ll = findViewById(R.id.indicator_layout);

        viewPager.addOnPageChangeListener(new ViewPagerIndicator(this, viewPager, ll, img.length));
        // With three pages, a limit of 2 keeps every page alive from any position.
        viewPager.setOffscreenPageLimit(2);

        fragmentList = new ArrayList<>();
        // Each page receives its image resource and its index.
        for (int i = 0; i < img.length; i++) {
            fragmentList.add(FirstFragment.newInstance(img[i], i));
        }

        adapter = new ViewPagerAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
    }

}
