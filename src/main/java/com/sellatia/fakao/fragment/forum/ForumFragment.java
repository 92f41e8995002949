/*
 * Builds the forum home screen: a two-tab pager of square and mood feeds, a header with the user's
 * avatar, a VIP badge and a search button, and a full-screen publish panel. onCreateView binds the
 * views, pads for the status bar, routes every clickable view to onClick, then calls initPage
 * before generateTab. That order matters because setupWithViewPager in initPage creates tabs from
 * the adapter, and generateTab then clears those tabs and adds its own custom text views in the
 * same order. onClick gates each action on login state, and showFabu and onBackClick both read and
 * change the publish panel's visibility.
 */
package com.sellatia.fakao.fragment.forum;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.LoginActivity;
import com.sellatia.fakao.activity.forum.PublishActivity;
import com.sellatia.fakao.activity.forum.SearchArticleActivity;
import com.sellatia.fakao.activity.forum.UserInfoActivity;
import com.sellatia.fakao.adapter.ViewPagerAdapter;
import com.sellatia.fakao.fragment.BaseFragment;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public class ForumFragment extends BaseFragment implements View.OnClickListener {
    TabLayout tabLayout;
    View root;
    ImageView head;
    ImageView search;
    ImageView add;
    /**
     * Buttons on the publish panel; onClick opens PublishActivity with type 2, 1 or 3 for these
     * three and then closes the panel.
     */
    View xinqing;
    View jingyan;
    View question;
    View close;
    /**
     * The publish panel: hidden at creation, shown by the add button, and hidden by close, blank,
     * a publish choice or the back key.
     */
    View fabuLayout;
    /**
     * Area of the publish panel outside its buttons; a tap on it closes the panel just like close.
     */
    View blank;
    ViewPager pager;
    ImageView vip;

    /**
     * Plate ids.
     */
    public static final int xingqingPlantId = 1;
    public static final int xingqingPlantIdFollow = -1;
    public static final int tuijianPlantId = 2;
    public static final int guanzhuPlantId = 3;
    public static final int wendaPlantId = 4;



    public static final int managerId = 7747;

    ViewPagerAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forum, container, false);
        head = view.findViewById(R.id.head);
        search = view.findViewById(R.id.search);
        add = view.findViewById(R.id.add);
        root = view.findViewById(R.id.root);
        tabLayout = view.findViewById(R.id.tab_layout);
        xinqing = view.findViewById(R.id.xinqing);
        jingyan = view.findViewById(R.id.jingyan);
        question = view.findViewById(R.id.question);
        close = view.findViewById(R.id.close);
        fabuLayout = view.findViewById(R.id.fabu_layout);
        blank = view.findViewById(R.id.blank);
        pager = view.findViewById(R.id.pager);
        vip = view.findViewById(R.id.vip);


        // From Android M on, both the root and the publish panel are pushed down by the status bar
        // height so their content starts below it; older versions get no extra padding.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            root.setPadding(0, DeviceUtil.getStatusHeight(getActivity()), 0, 0);
            fabuLayout.setPadding(0, DeviceUtil.getStatusHeight(getActivity()), 0, 0);
        }

        fabuLayout.setVisibility(View.GONE);
        add.setOnClickListener(this);
        close.setOnClickListener(this);
        blank.setOnClickListener(this);
        xinqing.setOnClickListener(this);
        jingyan.setOnClickListener(this);
        question.setOnClickListener(this);
        search.setOnClickListener(this);
        head.setOnClickListener(this);

        // Avatar and VIP badge are filled only when logged in; otherwise the head image keeps
        // whatever the layout gives it and the badge keeps its layout visibility.
        if(MyApplication.getMyApplication().checkIsLogin() ){
            Glide.with(getActivity()).load(MyApplication.getMyApplication().getUserInfo().getAvatar()).apply(GlideOption.getAvatarOpt()).into(head);
            vip.setVisibility(MyApplication.getMyApplication().getUserInfo().isAnyOneVip() ? View.VISIBLE : View.GONE);
        }

        initPage();
        generateTab();
        return view;
    }

    /**
     * Reloads the avatar and VIP badge each time the fragment becomes visible while logged in, so
     * a login or profile change made while it was hidden shows when it returns.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if(!isHidden() && MyApplication.getMyApplication().checkIsLogin()){
            Glide.with(getActivity()).load(MyApplication.getMyApplication().getUserInfo().getAvatar()).apply(GlideOption.getAvatarOpt()).into(head);
            vip.setVisibility(MyApplication.getMyApplication().getUserInfo().isAnyOneVip() ? View.VISIBLE : View.GONE);
        }

    }


    private void generateTab() {
        // Removes the plain tabs that setupWithViewPager created in initPage, so only the styled
        // custom tabs remain.
        tabLayout.removeAllTabs();
        String[] tabName = new String[]{"广场","心情"};
        for (int i = 0; i < tabName.length; i++) {
            TextView view = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.item_tab,tabLayout, false);
            view.setText(tabName[i]);
            // Tab 0 starts in the selected style (18sp bold) and the others in the unselected
            // style (14sp normal); after the first switch the listener below uses 16sp and 13sp
            // instead.
            if (i == 0){
                view.setTextSize(18);
                view.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            } else {
                view.setTextSize(14);
                view.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setCustomView(view);
            tabLayout.addTab(tab);
        }

        // Restyles the custom TextView of each tab as selection moves; tabs without a TextView
        // custom view are left unchanged.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                View view = tab.getCustomView();
                if (view instanceof TextView){
                    ((TextView) view).setTextSize(16);
                    ((TextView) view).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View view = tab.getCustomView();
                if (view instanceof TextView){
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
     * The page order here must match the tab names in generateTab: page 0 is the square, page 1
     * the moods.
     */
    private void initPage() {
        List<Fragment> fragment = new ArrayList<>();

        fragment.add(SquareFragment.getInstance(SquareFragment.typeSquare));
        fragment.add(SquareFragment.getInstance(SquareFragment.typeXinqing));
        adapter = new ViewPagerAdapter(getChildFragmentManager(), fragment);
        pager.setAdapter(adapter);

        tabLayout.setupWithViewPager(pager);

    }

    @Override
    public void onClick(View v) {
        // When logged out, a tap on the avatar opens login and any other tap only shows the
        // not-logged-in dialog, so the publish panel cannot open without a login.
        if (!MyApplication.getMyApplication().checkIsLogin()) {
            if (v.getId() == R.id.head){
                LoginActivity.startInstanceActivity(getContext());
            } else {
                DialogUtil.showNoLoginDialog(getContext());
            }
        } else {

            switch (v.getId()) {
                case R.id.xinqing:
                    // The panel is closed right after launching, so it is no longer shown when the
                    // user comes back from publishing.
                    PublishActivity.startInstanceActivity(getActivity(), 2);
                    showFabu(false);
                    break;
                case R.id.jingyan:
                    PublishActivity.startInstanceActivity(getActivity(), 1);
                    showFabu(false);
                    break;
                case R.id.question:
                    PublishActivity.startInstanceActivity(getActivity(), 3);
                    showFabu(false);
                    break;
                case R.id.search:
                    SearchArticleActivity.startInstanceActivity(getActivity());
                    break;
                case R.id.add:
                    showFabu(true);
                    break;
                case R.id.head:
                    // Opens the current user's own profile using their forum id.
                    UserInfoActivity.startInstantActivity(getActivity(), MyApplication.getMyApplication().getUserInfo().getForumId());
                    break;
                case R.id.close:
                case R.id.blank:
                    showFabu(false);
                    break;
            }
        }
    }

    /**
     * Showing fades in from 0.2 to full opacity and hiding fades from full to 0, both over 200 ms;
     * the visibility itself is set at once rather than when the animation ends.
     */
    private void showFabu(boolean isShow){
        Animation animation;
        if (isShow){
            animation = new AlphaAnimation(0.2f, 1.0f);
        } else {
            animation = new AlphaAnimation(1.0f, 0.0f);
        }
        animation.setDuration(200);
        fabuLayout.startAnimation(animation);
        fabuLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    //返回键：发布面板显示时将其收起
    public boolean onBackClick(){
        // Acts only while the fragment's user-visible hint is set; the panel is hidden without
        // animation, and the method returns true only when it actually hid the panel.
        boolean isHandle = false;
        if (getUserVisibleHint()){
            if (fabuLayout.getVisibility() == View.VISIBLE){
                fabuLayout.setVisibility(View.GONE);
                isHandle = true;
            }
        }
        return isHandle;
    }
}
