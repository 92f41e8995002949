/*
 * Shows the user's wrong-question book as an expandable category tree, split into volume tabs and
 * filtered by how many times each question was answered wrongly. onCreate restores the saved
 * filter and wires up the tabs, the settings panel and the list. getDataFromNet then posts the
 * filter and hands the returned tree to listCategoryTree, which uses generateList to fill
 * volumeList with one list of chapter groups per volume. The adapter shows the list at its current
 * volume index, and selecting a tab changes that index. Tapping a section calls getTopicFor to
 * start practice through AutoCreateNet. The settings panel edits tempWrongTimes, and only a
 * successful reload commits it to wrongTimes and storage.
 */
package com.sellatia.fakao.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.adapter.ErrorAdapter;
import com.sellatia.fakao.dialog.ToPDFHintDialog;
import com.sellatia.fakao.entry.Category;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.AutoCreateNet;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.DialogUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.widget.EmptyView;
import com.sellatia.fakao.widget.TitleView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ErrorBookActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "ErrorBookActivity";
    private PullToRefreshExpandableListView pullToRefresh;
    private ExpandableListView expandableListView;
    private ErrorAdapter adapter;
    /**
     * Pending tree request, kept so onDestroy can cancel it; it is reassigned on every reload.
     */
    private Call<BaseResponse> listTreeCategoryAndTopicNum;
    private View settingLayout;
    /**
     * Latest PDF export request; downloadPdf cancels the previous one before starting another, so
     * at most one is in flight.
     */
    private Call<BaseResponse> downloadPdf;
    private TitleView titleView;
    TextView all, oneTimes, twoTimes, aboveThreeTimes, cancel, ok;
    TabLayout tabLayout;
    EmptyView emptyView;
    private View topLine;
    private int tempWrongTimes = 0;  // 设置面板中暂选的错误次数筛选，确认后生效
    private int wrongTimes = 0; // 当前生效的错误次数筛选
    /**
     * Given to the adapter at construction and afterwards only cleared and refilled in place
     * before notifyDataSetChanged. Index 0, 1 and 2 hold the chapter groups of volumes one to
     * three.
     */
    private List<List<Category>> volumeList = new ArrayList<>();

    /**
     * Last practice-creation helper built by getTopicFor, held so onDestroy can cancel it.
     */
    private AutoCreateNet autoCreateNet;

    /**
     * Launches the screen with an explicit intent and no extras; all state comes from stored
     * settings and the network.
     */
    public static void startInstanceActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, ErrorBookActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_book);
        titleView = findViewById(R.id.title_view);
        // Only the first element, the stored wrong-times filter, is read; 0 means no filter.
        int[] typeAndNum = SharedPreferencesUtil.getErrorBookSetting(this);
        wrongTimes = typeAndNum[0];

        String temp;
        // Maps the filter to the title suffix: 0 shows all, 1 and 2 show exact counts, and every
        // other value, including 3, shows as three or more. The same mapping is repeated after a
        // successful settings change.
        if (wrongTimes == 0) {
            temp = "全部";
        } else if (wrongTimes == 1) {
            temp = "1次";
        } else if (wrongTimes == 2) {
            temp = "2次";
        } else {
            temp = "≥3次";
        }
        titleView.setTitle("错题本·" + temp);
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The right-hand title icon opens and closes the filter panel; onClick handles it under
        // the id right1_.
        titleView.right1.setVisibility(View.VISIBLE);
        titleView.right1.setImageResource(R.drawable.setting_black);
        titleView.right1.setOnClickListener(this);

        settingLayout = findViewById(R.id.setting_layout);
        all = findViewById(R.id.all);
        oneTimes = findViewById(R.id.one_times);
        twoTimes = findViewById(R.id.two_times);
        aboveThreeTimes = findViewById(R.id.above_three_times);
        cancel = findViewById(R.id.cancel);
        ok = findViewById(R.id.ok);

        topLine = findViewById(R.id.top_line);
        tabLayout = findViewById(R.id.tab_layout);

        emptyView = findViewById(R.id.empty_view);

        all.setOnClickListener(this);
        oneTimes.setOnClickListener(this);
        twoTimes.setOnClickListener(this);
        aboveThreeTimes.setOnClickListener(this);
        cancel.setOnClickListener(this);
        ok.setOnClickListener(this);

        pullToRefresh = findViewById(R.id.expandable_list_view);
        // Pull gestures are switched off, so the list reloads only from onResume, the empty view's
        // retry, or confirming the filter.
        pullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);

        generateTab();

        expandableListView = pullToRefresh.getRefreshableView();
        expandableListView.setEmptyView(emptyView);
        expandableListView.setGroupIndicator(null);
        expandableListView.setChildDivider(new ColorDrawable(Color.TRANSPARENT));
        adapter = new ErrorAdapter(this, volumeList, expandableListView);
        // A child tap resolves a section in the current volume; group taps and long presses do
        // nothing here.
        adapter.setChildListener(new ErrorAdapter.OnChildClickListener() {
            @Override
            public void onClick(int groupPosition, int childPosition) {
                Category c = null;
                try {
                    // The lookup walks current volume, then chapter group, then section. An
                    // out-of-range index or a null along the way is caught, so the tap ends in a
                    // toast instead of a crash.
                    c = volumeList.get(adapter.getCurVolume()).get(groupPosition).getChildren().get(childPosition);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (c != null) {
                    getTopicFor(c);
                } else {
                    MyApplication.getMyApplication().toast("未找到目录，请重试", Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onLongClick(int groupPosition, int childPosition) {

            }

            @Override
            public void onGroupClick(int groupPosition) {

            }

            @Override
            public void onGroupLongClick(int groupPosition) {

            }
        });
        // Starts on volume index 0, which matches the first tab and is the only list shown when
        // the tabs are hidden.
        adapter.setCurVolume(0);
        expandableListView.setAdapter(adapter);
        // First load uses the saved filter; onResume loads again as well.
        getDataFromNet(false);

        // A retry from the empty or network-error state reloads with the applied filter.
        emptyView.setListener(new EmptyView.OnRefreshClickListener() {
            @Override
            public void onClick() {
                getDataFromNet(false);
            }
        });
    }

    /**
     * In typeFashuo mode the tab bar and its divider are hidden, so the list stays on volume 0.
     * Otherwise two tabs are added, one for each of the first two volumes.
     */
    private void generateTab() {
        if (MainActivity.getCurrentAppType() == MainActivity.typeFashuo) {
            tabLayout.setVisibility(View.GONE);
            topLine.setVisibility(View.GONE);
        } else {
            String[] _title = {"卷一", "卷二"};

            for (int i = 0; i < _title.length; i++) {
                TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.item_tab, tabLayout, false);
                textView.setText(_title[i]);

                // The first tab starts selected, so it alone gets the bold 16sp style; the
                // listener below then moves that style to whichever tab is selected.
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
                // Each of the two tabs is set to half the screen width; the params exist because
                // the view was inflated against tabLayout.
                layoutParams.width = DeviceUtil.getScreenWidth(this) / 2;
            }

            // Registered after the tabs are added, so the automatic selection of the first tab
            // does not reach this listener while the adapter is still null. After that, a tab's
            // position becomes the adapter's volume index, so tab 1 shows volumeList.get(1).
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    adapter.setCurVolume(tab.getPosition());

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

    @Override
    public void onBackPressed() {
        // An open filter panel is closed first; only a second back press leaves the screen.
        if (settingLayout.getVisibility() == View.VISIBLE) {
            showSetting(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tree is fetched again with the applied filter each time the screen comes to the
        // foreground, including right after onCreate.
        getDataFromNet(false);
    }

    @Override
    public void onDestroy() {
        // Pending requests and the practice helper are cancelled when the screen is destroyed.
        if (listTreeCategoryAndTopicNum != null)
            listTreeCategoryAndTopicNum.cancel();
        if (autoCreateNet != null)
            autoCreateNet.cancel();
        if (downloadPdf != null)
            downloadPdf.cancel();
        super.onDestroy();
    }

    /**
     * isChangeSetting picks the filter: true sends the pending tempWrongTimes from the panel,
     * false sends the applied wrongTimes. A filter of 0 leaves the wrongTimes key out of the body
     * entirely.
     */
    public void getDataFromNet(boolean isChangeSetting) {
        JSONObject object = new JSONObject();

        // examType is always 2, and userId comes from the logged-in user; the body is posted as
        // UTF-8 JSON.
        object.put("examType", 2);
        object.put("userId", MyApplication.getMyApplication().getUserInfo().getId());
        if (isChangeSetting) {
            if (tempWrongTimes > 0)
                object.put("wrongTimes", tempWrongTimes);
        } else {
            if (wrongTimes > 0)
                object.put("wrongTimes", wrongTimes);

        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                object.toJSONString());

        listTreeCategoryAndTopicNum = RestClient.getManagerClient().listTreeCategoryAndTopicNum(body);
        listTreeCategoryAndTopicNum.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // Every response first switches the empty view to its plain empty state and closes
                // the progress dialog, whatever the outcome below.
                emptyView.setEmpty();
                remindDialog.dismiss();
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        // A non-zero code is passed to ResponseDeal, and the list and the filter
                        // stay unchanged.
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                            // Only here is the pending filter committed: it is saved, copied to
                            // wrongTimes, the panel is closed and the title updated. A failed or
                            // rejected request leaves the old filter in force and the panel open.
                            if (isChangeSetting) {
                                SharedPreferencesUtil.saveErrorBookSetting(getContext(), tempWrongTimes);
                                wrongTimes = tempWrongTimes;
                                showSetting(false);

                                String temp;
                                if (wrongTimes == 0) {
                                    temp = "全部";
                                } else if (wrongTimes == 1) {
                                    temp = "1次";
                                } else if (wrongTimes == 2) {
                                    temp = "2次";
                                } else {
                                    temp = "≥3次";
                                }
                                titleView.setTitle("错题本·" + temp);
                            }
                            // The data string is parsed as the category tree array and turned into
                            // volumeList.
                            JSONArray jsonArray = JSONArray.parseArray(response.body().getData());
                            volumeList.clear();
                            listCategoryTree(jsonArray);
                        }
                    } else {
                        MyLog.d(TAG, "listTreeCategory result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("listTreeCategory", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A transport failure shows the network-problem state and a toast; wrongTimes and
                // the panel are left as they were. A call cancelled in onDestroy is skipped.
                if (call.isCanceled())
                    return;
                emptyView.setNetProblem();
                remindDialog.dismiss();
                MyLog.e(TAG, "onFailure");
                t.printStackTrace();
                MyApplication.getMyApplication().toastNetFailure();
            }
        });
    }

    /**
     * Exports one category's wrong questions as a PDF using the applied filter. On success it
     * shows ToPDFHintDialog with the returned data string as the url.
     */
    public void downloadPdf(Category category) {
        if (!remindDialog.isShowing())
            remindDialog.show();
        // Cancels an earlier export still in flight so only the latest one answers.
        if (downloadPdf != null) {
            downloadPdf.cancel();
        }
        downloadPdf = RestClient.getMockApiInterface().wrongToPdf(category.getName(), MyApplication.getMyApplication().getUserInfo().getId(), category.getId(), wrongTimes);
        downloadPdf.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                            String url = result.getData();
                            new ToPDFHintDialog(getContext(), null, url).show();
                        }
                    } else {
                        MyLog.d(TAG, "downloadPdf result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("downloadPdf", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A cancelled call also ends here, such as one replaced above or stopped in
                // onDestroy. Skipping it keeps the dialog open, since it may belong to the newer
                // request, and avoids a network toast.
                if (!call.isCanceled()) {
                    remindDialog.dismiss();
                    MyLog.e(TAG, "downloadPdf onFailure");
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });

    }

    /**
     * Always builds exactly three volume lists, in order one, two, three, so volumeList indices
     * line up with tab positions. It clears volumeList itself, so it does not rely on the caller's
     * clearing.
     */
    public void listCategoryTree(JSONArray jsonArray) {
        volumeList.clear();
        List<Category> volume1 = new ArrayList<>();
        List<Category> volume2 = new ArrayList<>();
        List<Category> volume3 = new ArrayList<>();
        // The array is serialized again and mapped to Category objects; all three passes below
        // walk these same objects.
        List<Category> tem = JSON.parseArray(jsonArray.toString(), Category.class);
        // Because the passes share objects, pruning done by one pass is seen by the next. Pruning
        // only removes sections without topics, so repeating it changes nothing.
        generateList(volume1, tem, 1);
        generateList(volume2, tem, 2);
        generateList(volume3, tem, 3);

        volumeList.add(volume1);
        volumeList.add(volume2);
        volumeList.add(volume3);
        adapter.notifyDataSetChanged();
    }

    /**
     * Depth-first walk of total that appends to volume every type-2 category with topics that
     * belongs to vol. Categories of type below 2 are containers whose children are searched, and
     * anything of type above 2 is dropped with its subtree.
     */
    private void generateList(List<Category> volume, List<Category> total, int vol) {
        for (Category category : total) {
            // A category from another volume is skipped, but its children are still searched when
            // its type is below 2. The exception is typeFashuo mode when vol and the category's
            // volume are both 1 or 2: the category then counts as matching. For example, in that
            // mode a type-2 chapter of volume 2 lands in volume1 as well as volume2, while a
            // volume-3 chapter only ever lands in volume3.
            if (category.getVolume() != vol) {
                // 法硕模式下，除卷三外的其他卷不区分
                if (MainActivity.getCurrentAppType() != MainActivity.typeFashuo
                        || vol == 3 || category.getVolume() == 3) {
                    if (category.getType() < 2)
                        generateList(volume, category.getChildren(), vol);
                    continue;
                }
            }

            // A type-2 category is a chapter group: its children are rebuilt in place to keep only
            // non-null sections with topics, then it is added. For example, sections with 3, 0 and
            // 2 topics leave a group of two. A type-2 category with no topics is dropped and not
            // searched further.
            if (category.getType() == 2 && category.getTopicNum() > 0) {
                // The copy is needed because the loop refills the very list it reads from.
                List<Category> childs = new ArrayList<>(category.getChildren());
                category.getChildren().clear();
                for (Category child : childs) {
                    if (child != null && child.getTopicNum() > 0)
                        category.getChildren().add(child);
                }
                volume.add(category);
            } else if (category.getType() < 2) {
                generateList(volume, category.getChildren(), vol);
            }
        }
    }

    /**
     * Starts practice for one section only for a logged-in user; a missing or zero topic count
     * shows a toast instead.
     */
    public void getTopicFor(Category category) {
        if (MyApplication.getMyApplication().checkIsLogin()) {
            if (category.getTopicNum() == null || category.getTopicNum() == 0) {
                MyApplication.getMyApplication().toast("当前章节下错题数量为0", Toast.LENGTH_LONG);
            } else {
                // A new helper is created per tap and kept in the field so onDestroy can cancel
                // the latest one. The applied filter, not the panel's pending choice, is stamped
                // on the category first.
                autoCreateNet = new AutoCreateNet(null);
                category.setWrongTimes(wrongTimes);
                autoCreateNet.autoCreateByWrong(this, category);
            }
        } else {
            DialogUtil.showNoLoginDialog(getContext());
        }
    }

    @Override
    public void onClick(View v) {
        // The filter buttons only change the pending tempWrongTimes and the highlight; nothing is
        // sent until ok.
        switch (v.getId()) {
            case R.id.all:
                tempWrongTimes = 0;
                changeStatus();
                break;
            case R.id.one_times:
                tempWrongTimes = 1;
                changeStatus();
                break;
            case R.id.two_times:
                tempWrongTimes = 2;
                changeStatus();
                break;
            case R.id.above_three_times:
                tempWrongTimes = 3;
                changeStatus();
                break;
            case R.id.cancel:
                showSetting(false);
                break;
            case R.id.ok:
                // Shows the progress dialog that the request callbacks dismiss, then reloads with
                // the pending filter. The immediate notifyDataSetChanged only redraws the current
                // data; the new tree arrives later through listCategoryTree.
                remindDialog.show();
                getDataFromNet(true);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            // Opening the panel copies the applied filter into tempWrongTimes. This discards a
            // choice left over from an earlier cancel, so the highlight matches the filter in
            // force.
            case R.id.right1_:
                if (settingLayout.getVisibility() == View.VISIBLE) {
                    showSetting(false);
                } else {
                    tempWrongTimes = wrongTimes;
                    changeStatus();
                    showSetting(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fades in from 0.2 to full opacity, or out to transparent, over 200 ms. The animation starts
     * first, and the visibility itself changes at once.
     */
    private void showSetting(boolean visible) {
        Animation animation;

        if (visible)
            animation = new AlphaAnimation(0.2f, 1.0f);
        else
            animation = new AlphaAnimation(1.0f, 0.0f);

        animation.setDuration(200);
        settingLayout.startAnimation(animation);

        settingLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Highlights exactly one of the four filter buttons, for tempWrongTimes 0 to 3, with the blue
     * shape and white text, and resets the other three to gray with black text. Any other value
     * leaves the buttons untouched.
     */
    public void changeStatus() {
        switch (tempWrongTimes) {
            case 0:
                all.setBackgroundResource(R.drawable.shape_round_text_blue);
                all.setTextColor(Color.WHITE);

                oneTimes.setBackgroundResource(R.drawable.shape_round_gray);
                oneTimes.setTextColor(Color.BLACK);

                twoTimes.setBackgroundResource(R.drawable.shape_round_gray);
                twoTimes.setTextColor(Color.BLACK);

                aboveThreeTimes.setBackgroundResource(R.drawable.shape_round_gray);
                aboveThreeTimes.setTextColor(Color.BLACK);
                break;
            case 1:
                oneTimes.setBackgroundResource(R.drawable.shape_round_text_blue);
                oneTimes.setTextColor(Color.WHITE);

                twoTimes.setBackgroundResource(R.drawable.shape_round_gray);
                twoTimes.setTextColor(Color.BLACK);

                aboveThreeTimes.setBackgroundResource(R.drawable.shape_round_gray);
                aboveThreeTimes.setTextColor(Color.BLACK);

                all.setBackgroundResource(R.drawable.shape_round_gray);
                all.setTextColor(Color.BLACK);
                break;
            case 2:
                oneTimes.setBackgroundResource(R.drawable.shape_round_gray);
                oneTimes.setTextColor(Color.BLACK);

                twoTimes.setBackgroundResource(R.drawable.shape_round_text_blue);
                twoTimes.setTextColor(Color.WHITE);

                aboveThreeTimes.setBackgroundResource(R.drawable.shape_round_gray);
                aboveThreeTimes.setTextColor(Color.BLACK);

                all.setBackgroundResource(R.drawable.shape_round_gray);
                all.setTextColor(Color.BLACK);
                break;
            case 3:
                oneTimes.setBackgroundResource(R.drawable.shape_round_gray);
                oneTimes.setTextColor(Color.BLACK);

                twoTimes.setBackgroundResource(R.drawable.shape_round_gray);
                twoTimes.setTextColor(Color.BLACK);

                aboveThreeTimes.setBackgroundResource(R.drawable.shape_round_text_blue);
                aboveThreeTimes.setTextColor(Color.WHITE);

                all.setBackgroundResource(R.drawable.shape_round_gray);
                all.setTextColor(Color.BLACK);
                break;
            default:
                break;
        }
    }
}
