/*
 * Hosts two ComplainFragment pages, built with arguments 1 and 2, in a ViewPager under a TabLayout
 * whose default tabs are replaced with custom text views. Selecting a tab moves the pager,
 * enlarges and bolds that tab's text, and shrinks the unselected one back. The title bar's right
 * text opens ComplainActivity, and a RESULT_OK result coming back to this activity makes every
 * attached page reload its data.
 */
package com.sellatia.fakao.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellatia.fakao.R;
import com.sellatia.fakao.adapter.StateViewPagerAdapter;
import com.sellatia.fakao.fragment.ComplainFragment;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.widget.TitleView;

import java.util.ArrayList;
import java.util.List;

public class ComplainListActivity extends BaseActivity {

    TitleView titleView;
    TabLayout tabLayout;
    ViewPager pager;

    /**
     * Kept as a field so onActivityResult reaches the same fragment instances the adapter shows;
     * position 0 holds argument 1 and position 1 holds argument 2.
     */
    List<Fragment> list;

    public static void startInstanceActivity(Context context) {
        Intent intent = new Intent(context, ComplainListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_complain_list);

        titleView = (TitleView) findViewById(R.id.title_view);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        pager = (ViewPager) findViewById(R.id.pager);

        titleView.setTitle("建议&投诉");

        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        titleView.rightText1.setText("新建");
        titleView.rightText1.setTextColor(getResources().getColor(R.color.text_blue));
        titleView.rightText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ComplainActivity.startInstanceActivity(ComplainListActivity.this);
            }
        });
        titleView.rightText1.setVisibility(View.VISIBLE);

        list = new ArrayList<>();
        list.add(ComplainFragment.getFragment(1));
        list.add(ComplainFragment.getFragment(2));
        StateViewPagerAdapter adapter = new StateViewPagerAdapter(getSupportFragmentManager(), list);
        pager.setAdapter(adapter);

        tabLayout.setupWithViewPager(pager);
        // setupWithViewPager fills the tabs from the adapter and links them to the pager. Those
        // tabs are cleared here so generateTab can add styled custom tabs in the same order.
        tabLayout.removeAllTabs();

        generateTab();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK. Only fragments that are added and not detached are refreshed,
        // and the cast holds because the list only ever contains ComplainFragment instances.
        if (resultCode == -1 && list != null) {
            for (Fragment fragment : list) {
                if (fragment.isAdded() && !fragment.isDetached()) {
                    ((ComplainFragment) fragment).refreshData();
                }
            }
        }
    }

    private void generateTab() {
        // Titles are matched to pages by index, so the first title labels the page at position 0;
        // reordering here without reordering the fragment list would mislabel the pages.
        String[] titles = {"我的建议", "我的投诉"};

        for (int i = 0; i < titles.length; i++) {
            TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.item_tab, tabLayout, false);
            textView.setText(titles[i]);

            // The first tab starts in the selected style (16, bold) and the rest in the unselected
            // style (13, normal), because the pager opens on position 0; these match the styles
            // the listener below applies.
            if (i == 0) {
                textView.setTextSize(16);
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            } else {
                textView.setTextSize(13);
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }

            TabLayout.Tab tab = tabLayout.newTab();
            tab.setCustomView(textView);
            tabLayout.addTab(tab);

            ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
            // Each tab view gets half of what DeviceUtil.getScreenWidth returns (e.g. 540 for
            // 1080), so the two tabs share the row. The params object exists because inflate was
            // given tabLayout as its parent.
            layoutParams.width = DeviceUtil.getScreenWidth(this) / 2;
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab position equals page index, so this keeps the pager in step with the
                // selected tab.
                pager.setCurrentItem(tab.getPosition());
                View view = tab.getCustomView();
                if (view instanceof TextView) {
                    ((TextView) view).setTextSize(16);
                    ((TextView) view).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View view = tab.getCustomView();
                if (view instanceof TextView) {
                    ((TextView) view).setTextSize(13);
                    ((TextView) view).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }
}
