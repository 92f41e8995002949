/*
 * Shows the user's contacts in two tabs, a letter-sorted list and a grouped list, held in a
 * ViewPager with a letter index strip beside the sorted tab. A touch on the strip is mapped from
 * its height to a slot. Slot 0 expands the app bar; any other slot collapses it and tells
 * SortContactFragment to jump to that letter, while a floating label shows the letter. Managers
 * get a title button that toggles the sorted fragment's siliao mode and bar, and the accounts in
 * that fragment's check map go to SendSiliaoDialog. The title count is refreshed from
 * IMFragment.friendList on resume and whenever the local friend-list-done broadcast arrives.
 */
package com.sellatia.fakao.activity.im;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.adapter.ViewPagerAdapter;
import com.sellatia.fakao.dialog.SendSiliaoDialog;
import com.sellatia.fakao.entry.IMUser;
import com.sellatia.fakao.fragment.im.GroupContactFragment;
import com.sellatia.fakao.fragment.im.IMFragment;
import com.sellatia.fakao.fragment.im.SortContactFragment;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.widget.TitleView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 联系人
 */
public class ContactActivity extends BaseActivity implements View.OnClickListener {


    TitleView titleView;

    TabLayout tabLayout;

    ViewPager pager;

    TextView seek;

    TextView currentLetter;


    AppBarLayout appBarLayout;

    /**
     * Letters from the resource array; allLetters[i] belongs to strip slot i + 1, because slot 0
     * has no letter.
     */
    String[] allLetters;

    /**
     * Set to the letter count plus one, the extra slot being the blank header at the top of the
     * strip.
     */
    int totalLetterNum;//key的数量

    /**
     * Last touched strip slot, from 0 to totalLetterNum - 1; 0 means the header slot.
     */
    int currentPosition;//当前选中的key

    /**
     * Strip height in pixels, filled in after layout by the posted runnable and 0 until then.
     */
    int totalHeight;

    TextView myGroup;

    /**
     * Absolute app bar offset seen in the previous callback, used to spot the change between fully
     * expanded (0) and collapsed by any amount.
     */
    int oldOffset;



    SortContactFragment sortContactFragment;

    GroupContactFragment groupContactFragment;

    View siliaoLayout;

    View startSiliao;

    TextView chooseAll;


    public static void startInstanceActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, ContactActivity.class);
        context.startActivity(intent);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        titleView = (TitleView) findViewById(R.id.title_view);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        pager = (ViewPager) findViewById(R.id.pager);
        seek = (TextView) findViewById(R.id.seek);
        currentLetter = (TextView) findViewById(R.id.current_letter);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        myGroup = (TextView) findViewById(R.id.my_group);
        siliaoLayout = findViewById(R.id.siliao_layout);
        startSiliao = findViewById(R.id.start_siliao);
        chooseAll = (TextView) findViewById(R.id.choose_all);
        myGroup.setOnClickListener(this);
        startSiliao.setOnClickListener(this);
        chooseAll.setOnClickListener(this);
        titleView.setTitle("联系人");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView.setRight1(R.drawable.ic_search_black, this);
        // Only managers get the siliao title button; onPageSelected also re-shows it only for
        // managers, so others never see rightText1 here.
        if (MyApplication.getMyApplication().getUserInfo().isManager()) {
            titleView.rightText1.setText("私聊");
            titleView.rightText1.setTextColor(getResources().getColor(R.color.text_blue));
            titleView.rightText1.setVisibility(View.VISIBLE);
            titleView.rightText1.setOnClickListener(this);
        }
        allLetters = getResources().getStringArray(R.array.allLetters);
        totalLetterNum = allLetters.length + 1;
        // The strip's first line is left blank as that header slot.
        for (String letter : allLetters) {
            seek.append("\n" + letter);
        }


        generateTab();
        // The height is read in a posted runnable because the strip has no measured height before
        // its first layout pass.
        seek.post(new Runnable() {
            @Override
            public void run() {
                totalHeight = seek.getHeight();
            }
        });
        currentLetter.setVisibility(View.INVISIBLE);
        seek.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Clamps y to 0 through totalHeight - 1, so position stays below
                    // totalLetterNum. Example: a 540 px strip with 27 slots and a touch at y = 100
                    // gives (int)(27 * 100 / 540) = 5, which is allLetters[4].
                    float y = event.getY() >= totalHeight ? totalHeight - 1 : event.getY();
                    if (y < 0) {
                        y = 0;
                    }
                    int position = (int) (totalLetterNum * y / totalHeight);
                    if (position != currentPosition) {
                        currentPosition = position;
                    }
                    showLetter(true);
                    // Slot 0 expands the app bar without animation; any other slot collapses it
                    // and shifts the index down by one to pick the letter.
                    if (currentPosition == 0) {
                        appBarLayout.setExpanded(true, false);
                    } else {
                        appBarLayout.setExpanded(false, false);
                        sortContactFragment.showCurrentLetter(allLetters[currentPosition - 1]);
                    }


                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    showLetter(false);
                }
                // Consuming every event keeps the strip receiving the MOVE and UP events of the
                // same gesture, so UP can hide the label.
                return true;
            }
        });


        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // showDrawColor is called only when the offset crosses between 0 and nonzero, not
                // on every scroll step.
                if (oldOffset == 0 && Math.abs(verticalOffset) > 0) {
                    sortContactFragment.showDrawColor(true);
                } else if (oldOffset != 0 && Math.abs(verticalOffset) == 0) {
                    sortContactFragment.showDrawColor(false);
                }
                oldOffset = Math.abs(verticalOffset);
            }
        });
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_IM_GET_FRIEND_DONE");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    /**
     * Leaves the title as it is while friendList is null.
     */
    private void refreshTitle() {
        if (IMFragment.friendList != null) {
            titleView.setTitle("联系人(" + IMFragment.friendList.size() + ")");
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        refreshTitle();
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver added in onCreate, so it no longer calls refreshTitle after the
        // activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * A field initializer, so the receiver exists before onCreate registers it.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sellatia.fakao.action.ACTION_IM_GET_FRIEND_DONE".equals(action)) {
                refreshTitle();
            }

        }
    };

    /**
     * setupWithViewPager creates tabs from the adapter, and removeAllTabs then swaps them for
     * custom text views. Tab order matches fragmentList, so tab 0 is the sorted list. The selected
     * tab is styled 16sp bold and the other 13sp normal.
     */
    private void generateTab() {
        sortContactFragment = new SortContactFragment();
        groupContactFragment = new GroupContactFragment();
        List<Fragment> fragmentList = new LinkedList<>();
        fragmentList.add(sortContactFragment);
        fragmentList.add(groupContactFragment);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), fragmentList);
        pager.setAdapter(adapter);
        tabLayout.setupWithViewPager(pager);
        String[] titles = new String[]{"字母排序", "我的分组"};
        tabLayout.removeAllTabs();

        for (int i = 0; i < titles.length; i++) {
            TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.item_tab, tabLayout, false);
            textView.setText(titles[i]);
            if (i == 0) {
                textView.setTextSize(16);
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            } else {
                textView.setTextSize(13);
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
            TabLayout.Tab t = tabLayout.newTab();
            t.setCustomView(textView);
            tabLayout.addTab(t);
            ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
            // Each custom tab view is set to half the screen width, one half for each of the two
            // tabs.
            layoutParams.width = DeviceUtil.getScreenWidth(this) / 2;
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // The letter strip only makes sense for the sorted list, so it is hidden on the
                // group tab.
                seek.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                if (position == 0) {
                    if (MyApplication.getMyApplication().getUserInfo().isManager()) {
                        titleView.rightText1.setVisibility(View.VISIBLE);
                    }

                    // Coming back to tab 0 re-shows the siliao bar only if the fragment is still
                    // in siliao mode; leaving tab 0 hides the bar but does not end that mode.
                    if (sortContactFragment != null && sortContactFragment.isShowSiliao()) {
                        siliaoLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    titleView.rightText1.setVisibility(View.GONE);
                    siliaoLayout.setVisibility(View.GONE);
                }
            }
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab selection drives the pager, and the page change then runs onPageSelected
                // above.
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


    /**
     * Sets the choose-all icon to checked only when friendList is non-empty and every friend's
     * account maps to a non-empty value in the check map. Example: friends a and b with the map
     * holding only a gives unchecked. If sortContactFragment is null, the result depends only on
     * the list being non-empty.
     */
    public void refreshAll() {
        boolean isCheckALL = IMFragment.friendList.size() != 0;
        if (sortContactFragment != null) {
            Map<String, String> map = sortContactFragment.getCheckMap();
            for (IMUser imUser : IMFragment.friendList) {
                if (TextUtils.isEmpty(map.get(imUser.getAccount()))) {
                    isCheckALL = false;
                    break;
                }
            }
        }
        Drawable drawable;
        if (isCheckALL) {
            drawable = getResources().getDrawable(R.drawable.check_ic_p);
        } else {
            drawable = getResources().getDrawable(R.drawable.check_ic_n);
        }
        // setCompoundDrawables draws a drawable only within its bounds, so they are set to its
        // minimum size first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        chooseAll.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Places the label beside the touched slot. eachH is the integer slot height, and the label
     * top is beginY + currentPosition * eachH. Example: a 540 px strip with 27 slots gives eachH
     * 20; with 100dp = 300 px and a 60 px label, beginY = 300 - 30 + 10 = 280, so slot 5 puts the
     * top at 380. Slot 0 hides the label.
     */
    private void showLetter(boolean show) {
        if (show && currentPosition > 0) {
            int eachH = totalHeight / totalLetterNum;
            int beginY = DeviceUtil.dp2px(this, 100) - currentLetter.getHeight() / 2 + eachH / 2;
            String letter = allLetters[currentPosition - 1];
            currentLetter.setText(letter);
            currentLetter.layout(currentLetter.getLeft(), beginY + currentPosition * eachH, currentLetter.getRight(), beginY + currentPosition * eachH + currentLetter.getHeight());
            currentLetter.setVisibility(View.VISIBLE);
        } else {
            currentLetter.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // right1_ and right_text1_ are the TitleView buttons wired to this listener in onCreate.
        switch (v.getId()) {
            case R.id.right1_:
                SearchMyFriendActivity.startInstanceActivity(this, 0);
                break;
            case R.id.my_group:
                MyGroupActivity.startInstanceActivity(this, 0);
                break;
            case R.id.choose_all:
                if (sortContactFragment != null) {
                    sortContactFragment.chooseAll();
                }
                break;
            case R.id.right_text1_:
                if (sortContactFragment != null) {
                    if (sortContactFragment.isShowSiliao()) {
                        sortContactFragment.hideSiliao();
                        siliaoLayout.setVisibility(View.GONE);
                    } else {
                        sortContactFragment.showSiliao();
                        siliaoLayout.setVisibility(View.VISIBLE);
                    }
                }
                // Runs after the toggle so the choose-all icon matches the current checks.
                refreshAll();
                break;
            case R.id.start_siliao:
                if (sortContactFragment != null) {
                    // With nothing checked, a toast is shown and no dialog opens.
                    if (sortContactFragment.getCheckMap().keySet().size() == 0) {
                        MyApplication.getMyApplication().toast("请选择私聊对象", Toast.LENGTH_SHORT);
                    } else {
                        // The check map's keys are account strings, copied into a new list for the
                        // dialog.
                        List<String> checkList = new ArrayList<>(sortContactFragment.getCheckMap().keySet());
                        SendSiliaoDialog sendSiliaoDialog = new SendSiliaoDialog(this, checkList);
                        sendSiliaoDialog.show();
                        // Any dismissal of the dialog ends siliao mode and hides the siliao bar.
                        sendSiliaoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (sortContactFragment != null) {
                                    sortContactFragment.hideSiliao();
                                    siliaoLayout.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
                break;

        }
    }
}
