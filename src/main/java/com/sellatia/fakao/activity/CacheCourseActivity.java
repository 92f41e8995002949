/*
 * Shows the user's cached courses together with device storage usage. onCreate builds the list
 * with an empty view, and getCourse loads data on a worker thread. That thread reads cached
 * courses from DBManager, then adds every course that has a stored PDF path and is not already
 * listed. It passes the result to the adapter on the UI thread. onResume reloads the list and
 * recomputes storage usage, so returning to the screen shows current data.
 */
package com.sellatia.fakao.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.sellatia.fakao.R;
import com.sellatia.fakao.adapter.CacheCourseAdapter;
import com.sellatia.fakao.entry.Course;
import com.sellatia.fakao.provider.DBManager;
import com.sellatia.fakao.util.FileUtil;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.widget.EmptyRecyclerView;
import com.sellatia.fakao.widget.EmptyView;
import com.sellatia.fakao.widget.TitleView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Description：我的缓存
 */

public class CacheCourseActivity extends BaseActivity {
    private CacheCourseAdapter adapter;
    private Context context;
    /**
     * Each loader builds its own array, and this field and the adapter only see it after the
     * UI-thread post in getCourse.
     */
    private JSONArray courseList = new JSONArray();
    private EmptyRecyclerView recyclerView;
    /**
     * Holds the last loader so that a new getCourse call can interrupt it before starting another.
     */
    private Thread thread;
    EmptyView emptyView;
    TitleView titleView;
    TextView space;
    View storageLayout;
    ProgressBar progressBar;

    public static void startInstanceActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, CacheCourseActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_course);
        // The shared layout has a tab bar that this screen hides.
        findViewById(R.id.tab_layout).setVisibility(View.GONE);
        titleView = findViewById(R.id.title_view);
        emptyView = findViewById(R.id.empty_view);
        space = findViewById(R.id.space);
        storageLayout = findViewById(R.id.storage_layout);
        progressBar = findViewById(R.id.progress);

        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView.setTitle("我的缓存");
        context = this;
        // Runs before the adapter exists, so the first result can land while adapter is still
        // null.
        getCourse();
        recyclerView = findViewById(R.id.recycler_view);
        adapter = new CacheCourseAdapter(context);
        adapter.setCourseList(courseList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.setEmptyView(emptyView);
        emptyView.setEmpty();

    }

    private void refreshStorage() {
        File root = Environment.getDataDirectory();
        long availCount = root.getFreeSpace();
        long total = root.getTotalSpace();
        progressBar.setMax(100);
        // Shows used space as a percentage, multiplying before dividing so long arithmetic keeps
        // precision: 25 free of 100 total gives 2500/100 = 25, so progress is 75.
        progressBar.setProgress(100 - (int) (availCount * 100 / total));
        space.setText(String.format("手机存储：总空间%s/剩余%s", FileUtil.formatFileSize(total), FileUtil.formatFileSize(availCount)));
        storageLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getCourse();
        refreshStorage();
    }

    /**
     * Rebuilds courseList off the main thread, merging DB-cached courses with courses that only
     * have cached PDFs.
     */
    public void getCourse() {
        if (thread != null) {
            thread.interrupt();
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONArray result = DBManager.getInstance().getCacheCourseList(context);
                Log.i("zch","size="+result.size());
                // Returns JSON arrays grouped by integer key; null or empty groups are skipped,
                // and the rest are flattened into one Course list for id lookup.
                Map<Integer, JSONArray> tmp = DBManager.getInstance().getCourse(context, 99);
                List<Course> allCourseList = new ArrayList<Course>();
                for (int key : tmp.keySet()) {
                    JSONArray array1 = tmp.get(key);
                    if (array1 != null && array1.size() > 0) {
                        allCourseList.addAll(JSON.parseArray(array1.toString(), Course.class));
                    }
                }
                //pdf缓存
                Map<String, String> allPdf = SharedPreferencesUtil.getAllPdfPath(context);
                for (String s : allPdf.keySet()) {
                    // Keys start with the course id before the first "-", so "12-3" gives 12. A
                    // non-numeric prefix throws and ends the thread before the list is published.
                    int courseId = Integer.parseInt(s.split("-")[0]);
                    for (Course course : allCourseList) {
                        if (course.getId() == courseId) {
                            // Compares ids against every current entry so a course already cached,
                            // or one added for an earlier PDF, is not listed twice.
                            boolean isAlreadyInList = false;
                            for (int i = 0; i < result.size(); i++) {
                                if (result.getJSONObject(i) != null) {
                                    Course c = JSON.parseObject(result.getJSONObject(i).toString(), Course.class);
                                    if (c.getId() == courseId) {
                                        isAlreadyInList = true;
                                        break;
                                    }
                                }
                            }
                            if (!isAlreadyInList)
                                result.add(course);
                        }
                    }
                }
                // Adapter changes must run on the main thread. The null check covers the first
                // call from onCreate, which starts before the adapter is assigned.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        courseList = result;
                        if (adapter != null) {
                            adapter.setCourseList(result);
                        }
                    }
                });
            }
        });
        thread.start();
    }
}
