/*
 * Loads either the category list or the paper list, chosen by the tab, with the user's law and
 * short-answer settings, and shows each entry's topic count and degree. The four settings come
 * from SharedPreferencesUtil as an array of four ints. They are edited through a single-choice
 * dialog, saved back as a whole and followed by a reload. A local broadcast updates an entry's
 * degree in place. Tapping an entry goes through the static startTest, which the degree screen
 * also calls, and both keep the returned Call so they can cancel it.
 */
package com.sellatia.fakao.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.dialog.SingleChooseDialog;
import com.sellatia.fakao.entry.Category;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.widget.EmptyView;
import com.sellatia.fakao.widget.TitleView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The memory lists, opened after the day's memory check-in: the topic categories and the memory
 * papers, each with its degree. The settings row picks which topics a group takes, how many, and
 * in the law master's app law or non-law topics and short answers. A tap loads a group of topics
 * and opens MemoryTestActivity.
 */
public class MemoryListActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Values of the first memory setting (SharedPreferencesUtil.getMemorySetting): topics not
     * yet answered, all topics, or answered ones.
     */
    public static final int typeUndo = 1;
    public static final int typeAll = 2;
    public static final int typeDone = 3;

    String TAG = "MemoryListActivity";
    /**
     * Labels for settings 0, 2 and 3 are looked up with the stored value minus one, so those
     * values run from 1 to 3; for example, a stored 2 in setting 0 shows 全部.
     */
    final String[] typeNames = {"未背", "全部", "已背"};
    /**
     * Setting 1 stores the count itself (5, 10, 20 or 30), not a position in this array.
     */
    final String[] numNames = {"5", "10", "20", "30"};
    final String[] lawNames = {"法学", "非法学", "全部"};
    final String[] shortNames = {"只背简答", "不背简答", "全部"};

    TitleView titleView;
    TabLayout tabLayout;
    ListView listView;
    EmptyView emptyView;
    TextView typeText, numText, lawText, shortText;
    /**
     * MemoryTestActivity.typePractive lists the categories, typePaper the papers.
     */
    int type = MemoryTestActivity.typePractive;
    /**
     * Filled by getList and shared with the adapter, the receiver and the item click, which
     * indexes it by row position.
     */
    List<Category> categoryList = new ArrayList<>();
    Adapter adapter;
    /**
     * The list request in flight; it is cancelled when a new one starts and in onDestroy.
     */
    Call<BaseResponse> getList;
    /**
     * The last topic request started from a tap, cancelled in onDestroy.
     */
    Call<BaseResponse> getTopic;

    /**
     * already chooses the wording of the check-in line, and recordCount fills in the day count.
     */
    public static void startInstanceActivity(Context context, boolean already, int recordCount) {
        Intent intent = new Intent();
        intent.putExtra("already", already);
        intent.putExtra("recordCount", recordCount);
        intent.setClass(context, MemoryListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memory_list);
        titleView = findViewById(R.id.title_view);
        tabLayout = findViewById(R.id.tab_layout);
        listView = findViewById(R.id.list_view);
        emptyView = findViewById(R.id.empty_view);
        typeText = findViewById(R.id.type);
        numText = findViewById(R.id.num);
        lawText = findViewById(R.id.law);
        shortText = findViewById(R.id.short_answer);

        titleView.setTitle("背记");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // A missing count reads as 0.
        int recordCount = getIntent().getIntExtra("recordCount", 0);
        ((TextView) findViewById(R.id.check_in)).setText(String.format(getIntent().getBooleanExtra("already", false)
                ? "今日已打卡，累计打卡%s天" : "打卡成功，累计打卡%s天", recordCount));

        typeText.setOnClickListener(this);
        numText.setOnClickListener(this);
        lawText.setOnClickListener(this);
        shortText.setOnClickListener(this);
        // Law and short-answer topics are a matter of the law master's exam only.
        boolean fashuo = MainActivity.getCurrentAppType() == MainActivity.typeFashuo;
        lawText.setVisibility(fashuo ? View.VISIBLE : View.GONE);
        shortText.setVisibility(fashuo ? View.VISIBLE : View.GONE);
        refreshSetting();

        tabLayout.addTab(tabLayout.newTab().setText("分类背记"));
        tabLayout.addTab(tabLayout.newTab().setText("模拟卷背记"));
        // The listener is added after both tabs exist, so the first tab being selected as it is
        // added starts no request; the getList at the end of onCreate loads the first list.
        // Reselecting the current tab does nothing.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                type = tab.getPosition() == 0 ? MemoryTestActivity.typePractive : MemoryTestActivity.typePaper;
                getList();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes categoryList, which holds what the adapter shows for
                // the current tab.
                getTopic = startTest(MemoryListActivity.this, categoryList.get(position), type, false);
            }
        });
        emptyView.setListener(new EmptyView.OnRefreshClickListener() {
            @Override
            public void onClick() {
                getList();
            }
        });

        // The receiver is a field set up when the activity is constructed, so it already exists
        // here although it is declared below; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("com.sellatia.fakao.action.ACTION_MEMORY_DEGREE_CHANGE"));
        getList();
    }

    /**
     * The degree that a memory test reports for a category or paper of the list shown.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (Category category : categoryList) {
                // An intent without an id reads as 0 and a missing degree as 0. Every entry with a
                // matching id is updated, and the list is redrawn even when none matched.
                if (category.getId() == intent.getIntExtra("id", 0)) {
                    category.setDegree(intent.getFloatExtra("degree", 0));
                }
            }
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (getList != null) {
            getList.cancel();
        }
        if (getTopic != null) {
            getTopic.cancel();
        }
        super.onDestroy();
    }

    /**
     * Expects setting values 0, 2 and 3 to be 1 to 3; for example, {1, 10, 3, 2} shows 背记：未背,
     * 每组：10题, 全部 and 不背简答.
     */
    private void refreshSetting() {
        int[] setting = SharedPreferencesUtil.getMemorySetting(this);
        typeText.setText(String.format("背记：%s", typeNames[setting[0] - 1]));
        numText.setText(String.format("每组：%s题", setting[1]));
        lawText.setText(lawNames[setting[2] - 1]);
        shortText.setText(shortNames[setting[3] - 1]);
    }

    @Override
    public void onClick(View v) {
        // The settings are read when the dialog opens. The chosen value is written into this array
        // and the whole array is saved, so the other three keep the values read here.
        final int[] setting = SharedPreferencesUtil.getMemorySetting(this);
        final int index;
        final String[] names;
        String title;
        int current;
        switch (v.getId()) {
            case R.id.type:
                index = 0;
                names = typeNames;
                title = "背记范围";
                current = setting[0] - 1;
                break;
            case R.id.num:
                index = 1;
                names = numNames;
                title = "每组题数";
                // The count is found by its text: with 20 stored, the dialog opens on position 2,
                // and a count not in numNames gives -1.
                current = Arrays.asList(numNames).indexOf(String.valueOf(setting[1]));
                break;
            case R.id.law:
                index = 2;
                names = lawNames;
                title = "法学/非法学";
                current = setting[2] - 1;
                break;
            // The only other view with this listener is the short-answer text, which edits setting
            // 3.
            default:
                index = 3;
                names = shortNames;
                title = "简答题";
                current = setting[3] - 1;
                break;
        }
        SingleChooseDialog dialog = new SingleChooseDialog(this, title, names, new SingleChooseDialog.OnOKClickListener() {
            @Override
            public void onClick(int position) {
                // A negative position means nothing was chosen, and the settings stay as they
                // were.
                if (position < 0) {
                    return;
                }
                // For example, picking 30 in the count dialog stores 30, while picking 全部 in the
                // law dialog (position 2) stores 3.
                setting[index] = index == 1 ? Integer.parseInt(names[position]) : position + 1;
                SharedPreferencesUtil.saveMemorySetting(MemoryListActivity.this, setting[0], setting[1], setting[2], setting[3]);
                refreshSetting();
                // The degrees depend on the law and short-answer choices.
                getList();
            }
        });
        dialog.setChoosePosition(current);
        dialog.show();
    }

    private void getList() {
        // Cancelling the earlier request keeps a late reply for the other tab, or for old
        // settings, from adding its entries to the list being loaded.
        if (getList != null) {
            getList.cancel();
        }
        emptyView.setLoading();
        // The list is emptied before the request, so the empty view shows its loading state
        // instead of stale entries.
        categoryList.clear();
        adapter.notifyDataSetChanged();
        int[] setting = SharedPreferencesUtil.getMemorySetting(this);
        JSONObject object = new JSONObject();
        object.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        // Only the law and short-answer settings go with the list request; which topics and how
        // many are sent with the topic request in startTest.
        object.put("modeIsLaw", setting[2]);
        object.put("modeOnlyShort", setting[3]);
        object.put("status", 1);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toString());
        getList = type == MemoryTestActivity.typePractive ? RestClient.getManagerClient().getMemoryList(body)
                : RestClient.getManagerClient().getMemoryPaper(body);
        getList.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                // setEmpty is called before entries are added; the ListView shows the empty view
                // only while the adapter has no rows.
                emptyView.setEmpty();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                            // The entries sit under list in the data object, and a reply without
                            // list leaves the list empty.
                            JSONArray array = JSON.parseObject(result.getData()).getJSONArray("list");
                            if (array != null) {
                                categoryList.addAll(JSON.parseArray(array.toString(), Category.class));
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        MyLog.d(TAG, "getMemoryList result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getMemoryList", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A call cancelled by a newer getList or by onDestroy also ends here and is
                // ignored, so it does not overwrite the newer request's loading state.
                if (!call.isCanceled()) {
                    MyLog.e(TAG, "getMemoryList onFailure");
                    t.printStackTrace();
                    emptyView.setNetProblem();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * Loads a group of topics of the category (or paper) by the memory settings and opens the test;
     * the list and the degree screen both start tests this way.
     */
    static Call<BaseResponse> startTest(final BaseActivity activity, final Category category, final int type, final boolean finish) {
        // The dialog is shown only if it is not already showing, so repeated calls leave a single
        // dialog open.
        if (!activity.remindDialog.isShowing()) {
            activity.remindDialog.show();
        }
        int[] setting = SharedPreferencesUtil.getMemorySetting(activity);
        JSONObject object = new JSONObject();
        object.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        // The same id is sent under categoryId for categories and under paperId for papers.
        object.put(type == MemoryTestActivity.typePractive ? "categoryId" : "paperId", category.getId());
        object.put("type", setting[0]);
        object.put("num", setting[1]);
        object.put("modeIsLaw", setting[2]);
        object.put("modeOnlyShort", setting[3]);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toString());
        Call<BaseResponse> getTopic = RestClient.getManagerClient().getMemoryTopic(body);
        getTopic.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                activity.remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            JSONArray array = JSON.parseArray(result.getData());
                            // An empty or missing array shows 暂无题目 and opens nothing, so a caller
                            // that asked to finish stays open.
                            if (array == null || array.size() == 0) {
                                MyApplication.getMyApplication().toast("暂无题目", Toast.LENGTH_SHORT);
                            } else {
                                // The topics and the category go to the test as JSON strings, and
                                // the caller is finished only after the test has been started.
                                MemoryTestActivity.startInstanceActivity(activity, array.toString(), JSON.toJSONString(category), type);
                                if (finish) {
                                    activity.finish();
                                }
                            }
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getMemoryTopic", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    activity.remindDialog.dismiss();
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
        // The call is returned at once so the caller can cancel it before the reply arrives.
        return getTopic;
    }

    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return categoryList.size();
        }

        @Override
        public Object getItem(int position) {
            return categoryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every field is set again on each call.
            if (convertView == null) {
                convertView = LayoutInflater.from(MemoryListActivity.this).inflate(R.layout.item_memory_category, parent, false);
            }
            // Papers show their title and categories their name. The progress value is the degree
            // times 100, truncated; for example, 0.375 gives 37.
            Category category = categoryList.get(position);
            ((TextView) convertView.findViewById(R.id.name)).setText(type == MemoryTestActivity.typePractive ? category.getName() : category.getTitle());
            ((TextView) convertView.findViewById(R.id.count)).setText(String.format("共%s题", category.getTopicNum()));
            ((TextView) convertView.findViewById(R.id.degree)).setText(String.format("掌握度 %s", DeviceUtil.float2Percent(category.getDegree())));
            ((ProgressBar) convertView.findViewById(R.id.progress)).setProgress((int) (category.getDegree() * 100));
            return convertView;
        }
    }
}
