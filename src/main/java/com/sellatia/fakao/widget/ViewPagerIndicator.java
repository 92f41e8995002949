/*
 * Builds one dot ImageView per page inside the given LinearLayout and keeps only the current
 * page's dot in the selected state. The constructor adds the dots and then calls onPageSelected
 * with the pager's current item, so the first dot state is correct before any event arrives. Later
 * changes only follow if this object is registered as the pager's page-change listener, and the
 * constructor does not register it.
 */
package com.sellatia.fakao.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sellatia.fakao.R;
import com.sellatia.fakao.util.DeviceUtil;

/**
 * Fills the given row with one dot per page and marks the dot of the page shown.
 */
public class ViewPagerIndicator implements ViewPager.OnPageChangeListener {
    private LinearLayout layout;

    public ViewPagerIndicator(Context context, ViewPager viewPager, LinearLayout layout, int count) {
        this.layout = layout;
        // 8 dp in pixels is each dot's width and height, and half of it is the margin on each
        // side, so neighbouring dots sit 4 + 4 = 8 dp apart, one dot-size.
        int size = DeviceUtil.dp2px(context, 8);
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            dot.setLayoutParams(params);
            dot.setImageResource(R.drawable.w_indicator_dot);
            layout.addView(dot);
        }
        onPageSelected(viewPager.getCurrentItem());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Every child of the row counts as a dot, including any that were there before the
        // constructor ran. A position outside 0..count-1 leaves all of them unselected.
        for (int i = 0; i < layout.getChildCount(); i++) {
            layout.getChildAt(i).setSelected(i == position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
