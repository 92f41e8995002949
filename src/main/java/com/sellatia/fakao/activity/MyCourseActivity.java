/*
 * Shows the signed-in user's courses in two tabs, exclusive and regular, backed by courseList, a
 * map from course type to a JSON array of courses. The first render uses the map passed in through
 * the launching intent. Every later onResume re-fetches from the study API, regroups the rows by
 * type, hands them to DBManager and swaps in the new map. The tab listener and the item click
 * handler both read curType, so the selected tab decides which array is shown and which array a
 * clicked position indexes into. refreshPlanNum recomputes planCount whenever the map changes, and
 * a click uses it to set the static hasOtherPlan flag.
 */
package com.sellatia.fakao.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.adapter.CourseItemAdapter;
import com.sellatia.fakao.entry.Course;
import com.sellatia.fakao.entry.UserInfo;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.provider.DBManager;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.DialogUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.EmptyRecyclerView;
import com.sellatia.fakao.widget.EmptyView;
import com.sellatia.fakao.widget.TitleView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyCourseActivity extends BaseActivity {

    String TAG = "MyCourseActivity";
    private Context context;

    private EmptyRecyclerView recyclerView;
    TitleView titleView;
    TabLayout tabLayout;
    EmptyView emptyView;

    /**
     * Keys are course types. Values may hold JSONObjects or Course objects, which is why every
     * read goes through JSON.toJSON before any indexing.
     */
    private Map<Integer, JSONArray> courseList;

    private CourseItemAdapter adapter;
    /**
     * Type key of the array on screen: 2 for the first tab, 1 for the second. Type 3 is stored but
     * never shown.
     */
    private Integer curType;

    /**
     * The map travels as a Serializable extra, so the caller's map implementation must be
     * serializable; onCreate casts it back.
     */
    public static void startInstanceActivity(Context context, Map<Integer, JSONArray> course) {
        Intent intent = new Intent();
        intent.setClass(context, MyCourseActivity.class);
        intent.putExtra("courseList", (Serializable) course);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_course);
        context = this;
        courseList = (Map<Integer, JSONArray>) getIntent().getSerializableExtra("courseList");
        // A missing extra becomes a TreeMap with empty arrays for types 1, 2 and 3, so lookups
        // with curType 1 or 2 never return null.
        if (courseList == null) {
            courseList = new TreeMap<>();
            courseList.put(1, new JSONArray());
            courseList.put(2, new JSONArray());
            courseList.put(3, new JSONArray());
        }

        recyclerView = findViewById(R.id.recycler_view);
        titleView = findViewById(R.id.title_view);
        tabLayout = findViewById(R.id.tab_layout);
        emptyView = findViewById(R.id.empty_view);

        titleView.setTitle("我的课程");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        emptyView.setEmpty();
        generateTab();

        adapter = new CourseItemAdapter(this, CourseItemAdapter.typeMyCourse);
        // Starts on type 2 to match the first tab, 专属课程. The tab listener is attached after the
        // tabs are added, so no selection event sets curType at creation.
        curType = 2;//专属课程
        adapter.setCourseList((JSONArray) JSON.toJSON(courseList.get(curType)));
        recyclerView.setAdapter(adapter);
        recyclerView.setEmptyView(emptyView);
        adapter.setOnItemClickListener(new CourseItemAdapter.OnItemClickListener() {
            @Override
            public void onClick(int pos) {
                // Login is checked first; a logged-out user gets the login dialog and nothing else
                // happens.
                if (MyApplication.getMyApplication().checkIsLogin()) {
                    // Re-reads the current tab's array at click time, so pos indexes the same list
                    // the adapter was last given. The size check guards against a position that is
                    // stale after a refresh shrank the list.
                    JSONArray array = (JSONArray) JSON.toJSON(courseList.get(curType));
                    if (array != null && array.size() > pos && array.getJSONObject(pos) != null) {
                        Course course = JSON.toJavaObject(array.getJSONObject(pos), Course.class);
                        UserInfo userInfo = MyApplication.getMyApplication().getUserInfo();
                        // Only courses whose isVip is 2 are gated. With isSubjective 1 the user's
                        // isSubjectiveVip must be 1; with isSubjective 2 the user's isVip must be
                        // 1. Every other combination opens CourseDetailActivity with the raw JSON
                        // row and curType.
                        if ((course.getIsVip() == 2 && course.getIsSubjective() == 1 && userInfo.getIsSubjectiveVip() != 1) ||
                                (course.getIsVip() == 2 && course.getIsSubjective() == 2 && userInfo.getIsVip() != 1)) {
                            MyApplication.getMyApplication().toast("非VIP不能学习该课程", 0);
                        } else {
                            CourseDetailActivity.startInstanceActivity(context, array.getJSONObject(pos), curType);
                        }
                        // False when no plan course exists, or when exactly one exists and the
                        // clicked course has a positive planCourseId, so the one counted is this
                        // course. For example, planCount 1 and a clicked course with planCourseId
                        // 0 gives true. The flag is set even when the VIP check blocked opening.
                        if (planCount == 0 || (planCount == 1 && array.getJSONObject(pos).getIntValue("planCourseId") > 0)) {
                            hasOtherPlan = false;
                        } else {
                            hasOtherPlan = true;
                        }
                    } else {
                        MyApplication.getMyApplication().toast("未找到课程，请刷新", 0);
                    }
                } else {
                    DialogUtil.showNoLoginDialog(context);
                }
            }
        });
        refreshPlanNum();
    }

    /**
     * Static, so the value outlives this instance and can be read without a reference to it. Here
     * only the click handler writes it.
     */
    public static boolean hasOtherPlan = false;

    /**
     * Lets the first resume, which comes right after onCreate, show the intent data without a
     * network call.
     */
    boolean isFirstIn = true;

    @Override
    protected void onResume() {
        super.onResume();
        // Later resumes, for example after returning from course detail, re-fetch so that changes
        // made elsewhere appear.
        if (!isFirstIn) {
            refreshMyCourse();
        }
        isFirstIn = false;
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the pending callback from touching a finished activity. onFailure skips
        // cancelled calls, so no failure toast follows.
        if (selectCourse != null) selectCourse.cancel();
        super.onDestroy();
    }

    /**
     * Builds two custom-view tabs, each half the screen wide, and maps tab position to curType:
     * position 0 is type 2, position 1 is type 1.
     */
    private void generateTab() {
        String[] titles = new String[]{"专属课程", "普通课程"};
        for (int i = 0; i < titles.length; i++) {
            TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.item_tab, tabLayout, false);
            textView.setText(titles[i]);
            // The first tab starts bold at 16sp. Selection later switches tabs between 18sp bold
            // and 14sp normal.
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
            // The params object from inflate is edited in place. Half the screen width lets the
            // two tabs share the row evenly.
            layoutParams.width = DeviceUtil.getScreenWidth(this) / 2;
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {

                switch (tab.getPosition()) {
                    case 0:
                        curType = 2;
                        break;
                    case 1:
                        curType = 1;
                        break;
                }
                // Replacing the adapter's list is the only refresh needed. It reads the current
                // field, so after a network refresh the new data shows on the next tab switch too.
                adapter.setCourseList((JSONArray) JSON.toJSON(courseList.get(curType)));

                View view = tab.getCustomView();
                if (view instanceof TextView) {
                    ((TextView) view).setTextSize(18);
                    ((TextView) view).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View view = tab.getCustomView();
                if (view instanceof TextView) {
                    ((TextView) view).setTextSize(14);
                    ((TextView) view).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    int planCount;

    /**
     * Counts, across every type key including 3, the rows whose planCourseId is positive and whose
     * own type field is not 3. For example, rows {planCourseId 5, type 2}, {planCourseId 7, type
     * 3} and {planCourseId 0, type 1} give planCount 1. Missing fields read as 0 through
     * getIntValue.
     */
    private void refreshPlanNum() {
        planCount = 0;
        if (courseList != null && courseList.size() > 0) {
            for (Integer key : courseList.keySet()) {
                JSONArray array = (JSONArray) JSON.toJSON(courseList.get(key));
                if (array != null && array.size() > 0) {
                    for (int i = 0; i < array.size(); i++) {
                        int k = array.getJSONObject(i).getIntValue("planCourseId");
                        int type = array.getJSONObject(i).getIntValue("type");
                        if (k > 0 && type != 3) {
                            planCount++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Held so onDestroy can cancel it. Each refresh overwrites it with the newest call.
     */
    private Call<BaseResponse> selectCourse;

    /**
     * Posts the user id to selectCourse and, on code 0, rebuilds the whole type map from the
     * returned array instead of patching the old one.
     */
    private void refreshMyCourse() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());

        selectCourse = RestClient.getStudyApiInterface().selectCourse(body);
        selectCourse.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // Dismissed on every HTTP response, successful or not, before the body is
                // examined.
                remindDialog.dismiss();
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        // A non-zero code is a business error handed to ResponseDeal. Only code 0
                        // replaces the data.
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                            JSONArray jsonArray = JSONArray.parseArray(response.body().getData());

                            // A LinkedHashMap keeps insertion order: types 1, 2, 3, then any other
                            // type met in the response.
                            Map<Integer, JSONArray> courseList = new LinkedHashMap<>();
                            courseList.put(1, new JSONArray());
                            courseList.put(2, new JSONArray());
                            courseList.put(3, new JSONArray());

                            List<Integer> courseIdList = new ArrayList<>();

                            for (int i = 0; i < jsonArray.size(); i++) {
                                JSONObject temp = jsonArray.getJSONObject(i);
                                Integer type = temp.getInteger("type");
                                // Type 4 rows are grouped under key 2 so they show in the first
                                // tab. The Course keeps type 4 through setType below, so
                                // refreshPlanNum counts it as not 3.
                                if (type != null && type == 4) {
                                    type = 2;
                                }
                                JSONArray array;
                                // A type outside 1 to 3, including null, gets a new array put
                                // under that key, and no tab displays it.
                                if (courseList.get(type) == null)
                                    array = new JSONArray();
                                else
                                    array = courseList.get(type);
                                Course course = new Course();
                                course.setId(temp.getIntValue("courseId"));
                                course.setTagId(temp.getIntValue("tagId"));
                                course.setCover(temp.getString("courseImgUrl"));
                                course.setName(temp.getString("name"));
                                course.setTeacher(temp.getString("teacherName"));
                                course.setType(temp.getInteger("type"));
                                course.setPlanCourseId(temp.getInteger("planCourseId"));
                                course.setCoursePdfUrl(temp.getString("coursePdfUrl"));
                                course.setIsSubjective(temp.getIntValue("isSubjective"));
                                if (temp.containsKey("isVip")) {
                                    course.setIsVip(temp.getInteger("isVip"));
                                } else {
                                    // Rows without an isVip field default to 2, which puts them
                                    // under the VIP gate in the click handler.
                                    course.setIsVip(2);
                                }
                                course.setLearnNum(temp.getIntValue("num"));
                                // courseIdList drops repeated courseIds across all types, and the
                                // first row wins. For example, ids 10, 12, 10 keep two courses,
                                // with course 10 under the type of its first row.
                                if (!courseIdList.contains(course.getId())) {
                                    courseIdList.add(course.getId());
                                    array.add(course);
                                    courseList.put(type, array);
                                }
                            }
                            // The whole regrouped map is passed along with the type array {1, 2}.
                            DBManager.getInstance().saveCourses(getContext(), courseList, new int[]{1, 2});
                            // The local map shadows the field. The field must be assigned here,
                            // because refreshPlanNum and later tab switches and clicks read the
                            // field, not the local.
                            MyCourseActivity.this.courseList = courseList;
                            adapter.setCourseList((JSONArray) JSON.toJSON(courseList.get(curType)));
                            refreshPlanNum();
                        }

                    } else {
                        MyLog.d(TAG, "selectCourse result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("selectCourse", response.code());
                }

            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A call cancelled from onDestroy skips the dialog, log and toast.
                if (!call.isCanceled()) {
                    remindDialog.dismiss();
                    MyLog.e(TAG, "onFailure");
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }

            }
        });

    }

}
