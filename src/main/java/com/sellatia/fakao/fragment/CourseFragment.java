/*
 * Shows the home course screen: a news banner, a tab per course tag with that tag's course list,
 * and a summary of the user's study plan. onCreate reads cached news, tags and courses from
 * DBManager so the screen can be filled before any network reply, and onCreateView builds the
 * views, shows that cache and then calls getNetData. getNetData starts three independent requests
 * (news, tags with courses, home plan); each reply is compared with the state held here and is
 * saved and redrawn only when it differs. tagList, courseList (course arrays keyed by tag id) and
 * curTagId are shared by the tab listener, the item click handler, the broadcast receiver and the
 * refresh callbacks, and curTagId picks which array the adapter shows. A local broadcast receiver,
 * registered in onCreateView and unregistered in onDestroyView, updates the message badge and
 * clears the plan mark on a finished course.
 */
package com.sellatia.fakao.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.CourseDetailActivity;
import com.sellatia.fakao.activity.MessageActivity;
import com.sellatia.fakao.activity.WebActivity;
import com.sellatia.fakao.adapter.CourseItemAdapter;
import com.sellatia.fakao.entry.Course;
import com.sellatia.fakao.entry.HomePlanCourse;
import com.sellatia.fakao.entry.News;
import com.sellatia.fakao.entry.Tag;
import com.sellatia.fakao.image.GlideImageLoader;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.provider.DBManager;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.DialogUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.AdvanceSwipeRefreshLayout;
import com.sellatia.fakao.widget.EmptyRecyclerView;
import com.sellatia.fakao.widget.EmptyView;
import com.sellatia.fakao.widget.TitleView;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 首页 -》 课程Fragment
 *
 */

public class CourseFragment extends BaseFragment {

    private static final String TAG = "CourseFragment";

    private TitleView titleView;
    private Banner banner;
    private TabLayout tabLayout;
    /**
     * Shows the courses of the selected tag through adapter and switches to emptyView when the
     * adapter has nothing to show.
     */
    private EmptyRecyclerView emptyRecyclerView;

    AppBarLayout appBarLayout;
    //app bar 当前偏移
    private int appBarOffset = 0;
    /**
     * Pull-to-refresh is gated through setCanScroll by the app bar offset and by banner drags, so
     * vertical and horizontal gestures do not start a refresh by mistake.
     */
    AdvanceSwipeRefreshLayout swipeRefreshLayout;
    EmptyView emptyView;

    /**
     * planLayout opens the first plan course once a plan has loaded, and goStudy is shown only
     * while a non-empty plan is displayed.
     */
    View planLayout,goStudy;
    /**
     * Summary of the study plan: the first two course names, the total card count and the total
     * minutes.
     */
    TextView courseName,cardNum,courseTime;

    //资讯
    private JSONArray newsArray = new JSONArray();
    //分类
    private JSONArray tagList = new JSONArray();
    //课程列表
    private Map<Integer,JSONArray> courseList = new LinkedHashMap<>();

    /**
     * Taken from getActivity in onCreate, and used for database access, dialogs and starting
     * activities.
     */
    private Context context;
    //当前标签
    private int curTagId;
    //资讯  轮播图
    private Map<String,String>newsMap;
    /**
     * Keys of newsMap in insertion order, so a banner position indexes both this list and the
     * matching link URL.
     */
    private List<String>picList;

    //网络请求接口

    private Call<BaseResponse> getNews;
    /**
     * Each request handle is kept so that a new request cancels the one still pending and
     * onDestroy can cancel whatever is left.
     */
    private Call<BaseResponse> listCourseGroupByTag;
    private Call<BaseResponse> getHomePlan;

    //课程列表
    private CourseItemAdapter adapter;

    //标志位
    private boolean isRefreshing = false;
    /**
     * Runs before onCreateView, so the cached data read here is what the views show first.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        //从数据库读取资讯，分类，课程
        tagList = DBManager.getInstance().listTagList(context);
        // Cached news goes through changeNews, but banner is still null at this point, so only
        // newsMap is built and the slides start later in onCreateView.
        newsArray = DBManager.getInstance().listNews(context);

        //更新轮播图
        changeNews(newsArray);
        // Cached courses are loaded only when cached tags exist; otherwise courseList stays an
        // empty map and every tag lookup returns null.
        if(tagList.size() > 0){
            MyLog.e(TAG,"tagList:" + tagList.toString());
            Tag tag = JSON.toJavaObject(tagList.getJSONObject(0),Tag.class);
            curTagId = tag.getId();
            // The key 99 matches the one used by saveCourses in the refresh callback and in the
            // receiver, so this reads back what they stored.
            courseList = DBManager.getInstance().getCourse(context, 99);
        }

    }

    /**
     * The first resume follows onCreateView, whose getNetData already asks for the plan, so the
     * plan is re-fetched only on later resumes, e.g. on returning from a course page.
     */
    boolean isFirst = true;

    @Override
    public void onResume() {
        super.onResume();
        if(!isFirst){
            getHomePlan();
        }
        isFirst = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.course_fragment_layout,container,false);

        titleView = (TitleView)v.findViewById(R.id.title_view);
        banner = (Banner)v.findViewById(R.id.main_banner);
        swipeRefreshLayout = (AdvanceSwipeRefreshLayout)v.findViewById(R.id.refresh);
        appBarLayout = (AppBarLayout)v.findViewById(R.id.appbar);
        planLayout = v.findViewById(R.id.plan_layout);
        courseName = (TextView)v.findViewById(R.id.course_name);
        cardNum = (TextView)v.findViewById(R.id.card_num);
        courseTime = (TextView)v.findViewById(R.id.time);
        emptyView = (EmptyView)v.findViewById(R.id.empty_view);
        goStudy = v.findViewById(R.id.go_study);
        // The offset is 0 only while the app bar is fully expanded; pull-to-refresh is allowed
        // only then, so a downward drag on a collapsed bar scrolls the content.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                appBarOffset = verticalOffset;
                swipeRefreshLayout.setCanScroll(verticalOffset == 0);
            }
        });

        titleView.leftText.setText("示例学堂");
        titleView.leftText.setVisibility(View.VISIBLE);

        titleView.msgLayout.setVisibility(View.VISIBLE);
        titleView.msgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Messages need a logged-in user; otherwise the login prompt dialog is shown.
                if(MyApplication.getMyApplication().checkIsLogin()) {
                    MessageActivity.startInstanceActivity(getActivity(), 0);
                }else {
                    DialogUtil.showNoLoginDialog(context);
                }
            }
        });

        //compat toolbar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and above the title is pushed down by the status bar height so it is not
            // drawn under the status bar.
            titleView.setPadding(0, DeviceUtil.getStatusHeight(getActivity()), 0, 0);
        }

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        ViewGroup.LayoutParams layoutParams = banner.getLayoutParams();
        // The banner keeps a 1080:340 ratio with integer math: 1080 px wide gives 340 px high, and
        // 720 px wide gives 720*340/1080 = 226 px.
        layoutParams.height = dm.widthPixels * 340 / 1080;
        banner.setLayoutParams(layoutParams);

        tabLayout = (TabLayout)v.findViewById(R.id.tab_layout);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // addTab creates tabs in tagList order, so the tab position is also the index into
                // tagList; a tag with no course entry passes null to checkCourse.
                Tag tag = JSON.toJavaObject(tagList.getJSONObject(tab.getPosition()),Tag.class);
                curTagId = tag.getId();
                checkCourse(courseList.get(curTagId));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);


        emptyRecyclerView = (EmptyRecyclerView)v.findViewById(R.id.recycler_view);
        // Click handling goes through the listener below, which reads the course from courseList
        // rather than from the adapter.
        adapter = new CourseItemAdapter(getActivity(), CourseItemAdapter.typeHome);

        adapter.setOnItemClickListener(new CourseItemAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                if(MyApplication.getMyApplication().checkIsLogin()) {
                    // The list may have been replaced by a refresh since the row was drawn, so a
                    // missing array, an out-of-range position or a null entry shows a toast
                    // instead of opening a course.
                    if(null == courseList.get(curTagId) || courseList.get(curTagId).size() <= position || null == courseList.get(curTagId).getJSONObject(position)){
                        MyApplication.getMyApplication().toast("未找到课程，请刷新",Toast.LENGTH_SHORT);
                        return;
                    }
                    CourseDetailActivity.startInstanceActivity(getContext(), courseList.get(curTagId).getJSONObject(position), 1);
                }else {
                    DialogUtil.showNoLoginDialog(context);
                }
            }
        });
        emptyRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        emptyRecyclerView.setAdapter(adapter);
        // setEmptyView lets emptyView show the loading, empty and network-problem states that
        // getNetTagsAndCourses sets.
        emptyRecyclerView.setEmptyView(emptyView);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // isRefreshing is true while a tag and course request is pending, so a pull during
                // that time starts nothing new and the spinner stays until that reply clears it.
                if (!isRefreshing) {
                    getNetData();
                }
            }
        });
        //开始轮播图,更新tab
        startBanner();
        // Both run on the cached data: startBanner uses the newsMap built in onCreate, and addTab
        // adds one tab per cached tag.
        addTab();

        //课程
        if(tagList.size() > 0){
            //显示课程分类的第一栏（整体）
            Tag tag = JSON.toJavaObject(tagList.getJSONObject(0),Tag.class);
            curTagId = tag.getId();
            // Shows the cached courses of the first tag at once, before the network reply arrives.
            checkCourse(courseList.get(curTagId));
        }else{
            checkCourse(new JSONArray());
        }
        // Runs after every view above is bound, because the callbacks write to emptyView,
        // swipeRefreshLayout and the plan views.
        getNetData();

        emptyView.setListener(new EmptyView.OnRefreshClickListener() {
            @Override
            public void onClick() {
                // The retry button on the empty or error state repeats the full load.
                getNetData();
            }
        });


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_MESSAGE_NUM");
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_REFRESH_STUDYING");

        // Registered on each view creation and unregistered in onDestroyView, so the registrations
        // stay paired.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,intentFilter);

        return v;
    }

    /**
     * Handles two actions: a message count for the title badge, and a course whose study plan mark
     * must be cleared.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sellatia.fakao.action.ACTION_MESSAGE_NUM".equals(intent.getAction())) {
                // A missing count extra shows as 0.
                int num = intent.getIntExtra("num",0);
                titleView.setMsgCount(num);
            }else if ("com.sellatia.fakao.action.ACTION_REFRESH_STUDYING".equals(intent.getAction())) {

                // Every tag's array is scanned, since the same course id can appear under more
                // than one tag; break leaves only the inner loop, so each array changes at most
                // its first match.
                for(Integer key : courseList.keySet()){
                    JSONArray array = courseList.get(key);
                    for (int i = 0; i < array.size(); i++){
                        Course course = JSON.toJavaObject(array.getJSONObject(i),Course.class);
                        // Only a course still marked with a nonzero plan id and matching courseId
                        // is changed; a missing courseId extra reads as 0.
                        if(course.getPlanCourseId() != 0 && course.getId() == intent.getIntExtra("courseId",0)){
                            course.setPlanCourseId(0);
                            // Removing and re-adding at i keeps the course in the same place in
                            // the list while storing the updated copy.
                            array.remove(i);
                            array.add(i,course);
                            if(null != courseList.get(curTagId)){
                                // Redraws the tag on screen, whichever tag the match was found in.
                                checkCourse(courseList.get(curTagId));
                            }
                            // Writes the whole map back under key 99 after each match, so the
                            // cache read in onCreate keeps the cleared mark.
                            DBManager.getInstance().saveCourses(context,courseList,99);
                            break;
                        }
                    }
                }
            }
        }
    };


    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The onFailure handlers check isCanceled, so these cancellations produce no error toast.
        if(null != getNews)
            getNews.cancel();
        if(null != listCourseGroupByTag)
            listCourseGroupByTag.cancel();
        if(null != getHomePlan)
            getHomePlan.cancel();
        super.onDestroy();
    }

    /**
     * 开始或更新,轮播图
     */
    @SuppressLint("ClickableViewAccessibility")
    public void startBanner(){
        // Does nothing until there is news and the banner view exists; called from onCreateView
        // and from changeNews, it also rebuilds the banner when news changes.
        if(newsMap != null && newsMap.size() > 0 && banner != null){
            // Stops the running autoplay before the images and listeners are replaced.
            banner.stopAutoPlay();
            banner.setImageLoader(new GlideImageLoader());
            // newsMap is a LinkedHashMap, so slides follow the order of the news array; news items
            // sharing one picture become a single slide whose URL is the last one put.
            picList = new ArrayList<>(newsMap.keySet());
            banner.setImages(picList);

            //设置banner动画效果
            banner.setBannerAnimation(Transformer.Default);
            //设置指示器位置（当banner模式中有指示器时）
            banner.setIndicatorGravity(6);
            banner.setOnBannerListener(new OnBannerListener() {
                @Override
                public void OnBannerClick(int position) {
                    // The position indexes picList, whose picture key gives the link URL for that
                    // slide.
                    String url = newsMap.get(picList.get(position));
                    // A slide with an empty or null URL opens nothing.
                    if(!TextUtils.isEmpty(url)){
                        WebActivity.startWebActivity(getActivity(),url,null);
                    }
                }
            });
            banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // State 1 is a drag starting on the banner; refresh is disabled so a
                    // horizontal swipe of the carousel is not taken as a pull-down. It is
                    // re-enabled when the drag settles with the app bar expanded, or by the app
                    // bar offset listener.
                    if(state==1){
                        swipeRefreshLayout.setCanScroll(false);
                    }else if(state==0){
                        swipeRefreshLayout.setCanScroll(appBarOffset == 0);
                    }
                }
            });
            // 轮播时间
            banner.setDelayTime(4000);
            // 启动轮播
            banner.start();
        }
    }

    /**
     * Only appends tabs; checkTag removes the old tabs before calling it so none are duplicated,
     * and before onCreateView tabLayout is null and nothing happens.
     */
    public void  addTab(){
        if(tabLayout != null){
            for(int i = 0 ; i < tagList.size(); i++){
                Tag tag = JSON.toJavaObject(tagList.getJSONObject(i),Tag.class);
                tabLayout.addTab(tabLayout.newTab().setText(tag.getName()));
            }
        }
    }

    /**
     * The three requests run in parallel and none waits for another; the news request is started
     * here and the other two by the calls at the end.
     */
    public void getNetData(){
        if(getNews != null){
            // Cancelling the pending call means a stale reply cannot overwrite newer news; its
            // onFailure stays silent because it checks isCanceled.
            getNews.cancel();
        }
        getNews = RestClient.getManagerClient().getNews();
        getNews.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG,"Status Code = " + response.code());

                if(response.isSuccessful()){
                    BaseResponse result = response.body();
                    if(result != null){
                        if(result.getCode() != 0){
                            ResponseDeal.dealResponse(result);
                        }else{
                            MyLog.d(TAG,"response = " + JSON.toJSONString(result));
                            // Reads the data field of the body as a JSON array of news entries.
                            JSONArray jsonArray = JSONArray.parseArray(response.body().getData());
                            // The reply is compared with the array read from the database in
                            // onCreate; only a different array is saved and redrawn.
                            if(jsonArray != null && !jsonArray.equals(newsArray)){
                                // No activity means the fragment is detached, so nothing is saved
                                // or drawn.
                                if(getActivity() != null) {
                                    DBManager.getInstance().saveNews(context, jsonArray);
                                    changeNews(jsonArray);
                                }
                            }
                        }
                    }else {
                        MyLog.d(TAG,"getNews result == null");
                    }
                }else{
                    ResponseDeal.dealHttpResponse("getNews",response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A cancelled call also ends here, so the toast is shown only for real network
                // failures.
                if (!call.isCanceled()) {
                    MyLog.e(TAG, "news onFailure");
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
        getNetTagsAndCourses();
        getHomePlan();
    }

    /**
     * Without a logged-in user no request is sent and the plan views keep their current text.
     */
    public void getHomePlan(){
        if(MyApplication.getMyApplication().checkIsLogin()) {
            if (getHomePlan != null) {
                getHomePlan.cancel();
            }
            // Clears the old click target so a tap during loading cannot open the plan from an
            // earlier reply.
            planLayout.setOnClickListener(null);

            JSONObject jsonObject = new JSONObject();
            // The plan is requested for the logged-in user's id.
            jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());

            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                    jsonObject.toJSONString());

            getHomePlan = RestClient.getStudyApiInterface().getHomePlan(body);
            getHomePlan.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    MyLog.d(TAG, "Status Code = " + response.code());

                    // Placeholder text is set first, so every path that does not fill in a plan
                    // shows "no plan", 0 cards and 0 minutes.
                    courseName.setText("暂无学习计划");
                    cardNum.setText(String.format("%s张", 0));
                    courseTime.setText(String.format("%s分钟", 0));
                    if (response.isSuccessful()) {
                        final BaseResponse result = response.body();
                        if (result != null) {
                            if (result.getCode() != 0) {
                                ResponseDeal.dealResponse(result);
                                return;
                            } else {
                                MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                                if(!TextUtils.isEmpty(result.getData())) {
                                    final List<HomePlanCourse> list = JSON.parseArray(result.getData(), HomePlanCourse.class);
                                    if(null != list && list.size() > 0){
                                        goStudy.setVisibility(View.VISIBLE);
                                        int num = 0;
                                        int time = 0;
                                        String name = "";
                                        // Cards and minutes are summed over every plan course
                                        // while the name joins only the first two; for example
                                        // three courses with 10, 5 and 3 cards give 18 cards and
                                        // the name "A，B".
                                        for (int i = 0; i < list.size(); i++) {
                                            HomePlanCourse course = list.get(i);
                                            num += course.getCardCount();
                                            time += course.getTotalTime();
                                            if(i == 0){
                                                name = course.getCourseName();
                                            }else if(i == 1){
                                                name += "，" + course.getCourseName();
                                            }
                                        }
                                        courseName.setText(name);
                                        cardNum.setText(String.format("%s张",num));
                                        courseTime.setText(String.format("%s分钟",time));

                                        //跳转第一门课程
                                        planLayout.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The raw data is parsed again on each click, stored
                                                // under key 1 with 98, and the first course is
                                                // opened with its own type value.
                                                JSONArray array = JSON.parseArray(result.getData());
                                                Map<Integer,JSONArray> tmp = new HashMap<Integer, JSONArray>();
                                                tmp.put(1,array);
                                                DBManager.getInstance().saveCourses(context, tmp, 98);
                                                CourseDetailActivity.startInstanceActivity(context, array.getJSONObject(0), array.getJSONObject(0).getIntValue("type"));
                                            }
                                        });

                                        // Returning here keeps goStudy visible; every other
                                        // non-early-return path reaches the hide at the end.
                                        return;
                                    }
                                }
                            }

                        } else {
                            MyLog.d(TAG, "getNews result == null");
                        }
                    } else {
                        ResponseDeal.dealHttpResponse("getNews", response.code());
                    }
                    // Reached for empty data, an empty list, a null body or an HTTP error code.
                    goStudy.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    if (!call.isCanceled()) {
                        MyLog.e(TAG, "news onFailure");
                        courseName.setText("暂无学习计划");
                        cardNum.setText(String.format("%s张", 0));
                        courseTime.setText(String.format("%s分钟", 0));
                        goStudy.setVisibility(View.GONE);
                        t.printStackTrace();
                        MyApplication.getMyApplication().toastNetFailure();
                    }
                }
            });
        }
    }

    /**
     * Shows loading and sets isRefreshing, which blocks new pulls until one of the callbacks
     * clears it.
     */
    public void getNetTagsAndCourses(){
        emptyView.setLoading();
        isRefreshing = true;
        if(listCourseGroupByTag != null){
            listCourseGroupByTag.cancel();
        }

        JSONObject jsonObject = new JSONObject();
        // Without login the body is an empty JSON object, so the course list is requested without
        // a user id.
        if(MyApplication.getMyApplication().checkIsLogin()) {
            jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toJSONString());

        listCourseGroupByTag = RestClient.getStudyApiInterface().listCourseGroupByTag(body);
        listCourseGroupByTag.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                isRefreshing = false;
                // Swaps the loading state for the empty state; the list itself is filled later
                // through checkTag and checkCourse.
                emptyView.setEmpty();
                if(swipeRefreshLayout != null){
                    swipeRefreshLayout.setRefreshing(false);
                }
                MyLog.d(TAG,"Status Code = " + response.code());

                if(response.isSuccessful()){
                    BaseResponse result = response.body();
                    if(result != null){
                        if(result.getCode() != 0){
                            ResponseDeal.dealResponse(result);
                        }else{
                            MyLog.d(TAG,"response = " + JSON.toJSONString(result));
                            // Each row pairs one tag with one course, so rows are grouped by tag
                            // id: rows (tag 3, course 10), (tag 5, course 11), (tag 3, course 12)
                            // give tags [3, 5] and {3: [10, 12], 5: [11]}.
                            JSONArray jsonArray = JSONArray.parseArray(response.body().getData());
                            JSONArray tagList = new JSONArray();
                            Map<Integer,JSONArray> courseList = new LinkedHashMap<>();
                            // A null data array skips the loop and leaves both collections empty,
                            // so checkTag clears the tabs and shows an empty list.
                            for(int i = 0 ; jsonArray != null && i < jsonArray.size(); i++){
                                JSONObject temp = jsonArray.getJSONObject(i);
                                Tag tag = new Tag();
                                tag.setId(temp.getIntValue("tagId"));
                                tag.setName(temp.getString("tagName"));
                                tag.setPosition(temp.getIntValue("tagPosition"));
                                tag.setType(1);
                                JSONArray array ;
                                // A tag is added to tagList only on its first row, so tags keep
                                // the order of their first appearance.
                                if(courseList.get(tag.getId()) == null){
                                    tagList.add(tag);
                                    array = new JSONArray();
                                }else {
                                    array = courseList.get(tag.getId());
                                }

                                Course course = new Course();
                                course.setId(temp.getIntValue("courseId"));
                                course.setTagId(temp.getIntValue("tagId"));
                                course.setCover(temp.getString("courseImgUrl"));
                                course.setName(temp.getString("name"));
                                course.setTeacher(temp.getString("teacherName"));
                                course.setCoursePdfUrl(temp.getString("coursePdfUrl"));
                                course.setPlanCourseId(temp.getIntValue("planCourseId"));
                                course.setIsSubjective(temp.getIntValue("isSubjective"));
                                course.setType(99);//首页当做一个类型
                                // When the row has no isVip key, the value 2 is stored.
                                if(temp.containsKey("isVip")){
                                    course.setIsVip(temp.getInteger("isVip"));
                                }else {
                                    course.setIsVip(2);
                                }
                                course.setLearnNum(temp.getIntValue("num"));
                                array.add(course);
                                // Putting the same array again on later rows of that tag keeps the
                                // entry unchanged.
                                courseList.put(tag.getId(),array);
                            }
                            isRefreshing = false;
                            // The new map replaces the old one and is cached only when its content
                            // differs; checkTag then reads this field, so it sees the newest
                            // courses either way.
                            if(!CourseFragment.this.courseList.equals(courseList)){
                                CourseFragment.this.courseList = courseList;
                                DBManager.getInstance().saveCourses(context,courseList,99);
                            }
                            // Runs on every successful reply, so the screen goes back to the first
                            // tag's courses after each refresh.
                            checkTag(tagList);
                        }
                    }else {
                        MyLog.d(TAG,"listCourseGroupByTag result == null");
                    }
                }else{
                    ResponseDeal.dealHttpResponse("listCourseGroupByTag",response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Cleared even for a cancelled call, so a new pull is allowed again.
                isRefreshing = false;
                if(!call.isCanceled()) {
                    // Only a real failure shows the network-problem state and stops the spinner.
                    emptyView.setNetProblem();
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    MyLog.e(TAG, "courseList onFailure");
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * A null or empty array changes nothing, so the previous banner stays.
     */
    public void changeNews(JSONArray jsonArray){
        if(jsonArray != null && jsonArray.size() > 0){
            newsMap = new LinkedHashMap<String, String>();
            for(int i = 0 ; i < jsonArray.size(); i ++){
                    News news = JSON.toJavaObject(jsonArray.getJSONObject(i), News.class);
                    // The picture URL is the key and the link URL the value, which is the lookup
                    // OnBannerClick uses.
                    newsMap.put(news.getPic(), news.getUrl());
            }
            startBanner();
        }
    }


    /**
     * 更新记录的分类
     */

    public void checkTag(JSONArray tagList){
        // Tags that differ are saved and the tabs rebuilt; equal tags keep the existing tabs.
        if(!tagList.equals(this.tagList)){
            DBManager.getInstance().saveTags(context, tagList);
            //删除原来的tab
            if(tabLayout != null){
                tabLayout.removeAllTabs();
            }
            this.tagList = tagList;
            addTab();
        }
        // Whether or not the tags changed, curTagId goes back to the first tag and its courses are
        // shown; no tags gives an empty list.
        if(tagList.size() > 0){
            //显示课程分类的第一栏（整体）
            Tag tag = JSON.toJavaObject(tagList.getJSONObject(0),Tag.class);
            curTagId = tag.getId();
            checkCourse(courseList.get(curTagId));
        }else{
            checkCourse(new JSONArray());
        }
    }
    /**
     *  显示对应课程
     */

    public void checkCourse(JSONArray courseList){
        // A null list is not logged but is still passed to the adapter.
        if(null != courseList){
            MyLog.e(TAG,"checkCourse" + courseList.toJSONString());
        }
        // The adapter exists only after onCreateView, so earlier calls are only logged.
        if(adapter != null){
            adapter.setCourseList(courseList);
        }else {
            MyLog.e(TAG,"adapter == null");
        }
    }
}
