/*
 * Shows the signed-in user's collected questions as an expandable list of categories, one list per
 * volume, with the volume picked by tabs. getDataFromNet posts the user id, and the returned
 * category tree goes to listCategoryTree. That method uses generateList to split the tree into
 * three lists in volumeList, which the ErrorAdapter reads through getCurVolume. Tapping a child
 * category goes through getTopicFor, which checks login and the collected count before handing off
 * to AutoCreateNet. downloadPdf separately asks the server for a PDF link and shows it in a
 * ToPDFHintDialog.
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
import android.widget.ExpandableListView;
import android.widget.TextView;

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
import com.sellatia.fakao.widget.EmptyView;
import com.sellatia.fakao.widget.TitleView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CollectionActivity extends BaseActivity {
    public static final String TAG = "CollectionActivity";

    TitleView titleView;
    TabLayout tabLayout;
    private View topLine;
    private PullToRefreshExpandableListView pullToRefresh;
    private ExpandableListView expandableListView;
    private ErrorAdapter adapter;
    EmptyView emptyView;

    /**
     * One list of displayable categories per volume, with index 0 to 2 filled from vol 1 to 3 in
     * listCategoryTree. The adapter holds this same list object, so it is cleared and refilled in
     * place and never replaced.
     */
    private List<List<Category>> volumeList = new ArrayList<>();

    /**
     * Each Call field keeps only the most recently started request, which onDestroy cancels if it
     * is still pending.
     */
    private Call<BaseResponse> listTreeCategoryAndCollNum;
    private Call<BaseResponse> downloadPdf;
    /**
     * Replaced on every child tap in getTopicFor, so onDestroy cancels only the last one created.
     */
    private AutoCreateNet autoCreateNet;


    public static void startInstanceActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, CollectionActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.practice_fragment_layout);

        topLine = findViewById(R.id.top_line);
        tabLayout = findViewById(R.id.tab_layout);
        pullToRefresh = findViewById(R.id.expandable_list_view);
        titleView = findViewById(R.id.title_view);
        // Pulling is disabled, so the list reloads only from onCreate, onResume and the empty
        // view's retry callback.
        pullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
        titleView = findViewById(R.id.title_view);
        emptyView = findViewById(R.id.empty_view);

        titleView.setTitle("收藏题目");

        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Tabs are built before the adapter exists. This works because the selection listener is
        // attached after the tabs are added and reads adapter only when the user switches tabs.
        generateTab();

        expandableListView = pullToRefresh.getRefreshableView();
        // The ExpandableListView shows emptyView whenever the adapter reports no groups.
        expandableListView.setEmptyView(emptyView);

        expandableListView.setGroupIndicator(null);
        expandableListView.setChildDivider(new ColorDrawable(Color.TRANSPARENT));


        adapter = new ErrorAdapter(this, volumeList, expandableListView, ErrorAdapter.typeCollection);
        adapter.setChildListener(new ErrorAdapter.OnChildClickListener() {
            @Override
            public void onClick(int groupPosition, int childPosition) {
                // The click reports only group and child positions inside the current volume, so
                // the Category is found through volumeList at adapter.getCurVolume(). Every level
                // is bounds-checked, so positions that no longer match the data are ignored.
                if (volumeList != null && volumeList.size() > adapter.getCurVolume()) {
                    List<Category> list = volumeList.get(adapter.getCurVolume());
                    if (list != null && list.size() > groupPosition) {
                        Category category = list.get(groupPosition);
                        if (category != null && category.getChildren() != null && category.getChildren().size() > childPosition) {
                            getTopicFor(category.getChildren().get(childPosition));
                        }
                    }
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
        // Starts on volume index 0, which matches the first tab being styled as selected in
        // generateTab.
        adapter.setCurVolume(0);
        expandableListView.setAdapter(adapter);

        getDataFromNet();

        emptyView.setListener(new EmptyView.OnRefreshClickListener() {
            @Override
            public void onClick() {
                getDataFromNet();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // On first launch onResume runs after onCreate has set expandableListView, so the data is
        // requested a second time. Every later return to this screen also refetches the counts.
        if (expandableListView != null) {
            getDataFromNet();
        }
    }


    private void generateTab() {
        // For typeFashuo the tabs and divider are hidden and the adapter stays on index 0.
        // generateList fills that list with categories from both volume 1 and volume 2.
        if (MainActivity.getCurrentAppType() == MainActivity.typeFashuo) {
            tabLayout.setVisibility(View.GONE);
            topLine.setVisibility(View.GONE);
        } else {
            String[] _title = new String[]{"卷一", "卷二"};

            for (int i = 0; i < _title.length; i++) {
                TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.item_tab, tabLayout, false);
                textView.setText(_title[i]);
                // The first tab gets the selected style (16sp bold) up front, because tab
                // selection listeners are added only after all tabs exist.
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
                // Each tab takes half the screen width, for example 540px each on a 1080px screen.
                // The params exist because the view was inflated against tabLayout with
                // attachToRoot false.
                layoutParams.width = DeviceUtil.getScreenWidth(this) / 2;
            }

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {

                    // The tab position is used directly as the volumeList index: 卷一 maps to 0 and
                    // 卷二 maps to 1.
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
    public void onDestroy() {
        // Cancels any outstanding requests before the Activity is torn down, so their callbacks do
        // not touch released views.
        if (listTreeCategoryAndCollNum != null) {
            listTreeCategoryAndCollNum.cancel();
        }
        if (autoCreateNet != null) {
            autoCreateNet.cancel();
        }
        if (downloadPdf != null) {
            downloadPdf.cancel();
        }
        super.onDestroy();
    }


    /**
     * 从网络获取栏目数据
     */
    public void getDataFromNet() {


        JSONObject object = new JSONObject();
        object.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        RequestBody requestBody = RequestBody
                .create(MediaType.parse("application/json; charset=utf-8"),
                        object.toJSONString());
        listTreeCategoryAndCollNum = RestClient.getMockApiInterface().listTreeCategoryAndCollNum(requestBody);
        listTreeCategoryAndCollNum.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call,
                                   Response<BaseResponse> response) {

                // The empty view is switched to its empty state before parsing. It is only visible
                // if the adapter still has no groups afterwards.
                emptyView.setEmpty();

                MyLog.d(TAG, "Status Code = " + response.code());

                if (response.isSuccessful()) {
                    BaseResponse result = response.body();

                    if (result != null) {
                        // A non-zero business code is handed to ResponseDeal and leaves the
                        // current lists unchanged.
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            MyLog.d(TAG, "response = "
                                    + JSON.toJSONString(result));

                            // The data field carries the category tree as a JSON array string.
                            JSONArray jsonArray = JSONArray.parseArray(response
                                    .body().getData());

                            listCategoryTree(jsonArray);

                        }
                    } else {
                        MyLog.d(TAG,
                                "listTreeCategoryAndCollNum result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse(
                            "listTreeCategoryAndCollNum",
                            response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A call cancelled by onDestroy leaves the views and toasts alone.
                if (call.isCanceled()) {
                    return;
                }

                // Switches the empty view to its network-problem state, whose retry callback calls
                // getDataFromNet again.
                emptyView.setNetProblem();

                MyLog.e(TAG, "onFailure");
                t.printStackTrace();
                MyApplication.getMyApplication().toastNetFailure();
            }
        });
    }

    /**
     * Requests a PDF of the collected questions in one category, sending its name, the user id and
     * its id. On success it shows the returned URL in a ToPDFHintDialog.
     */
    public void downloadPdf(Category category) {
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }

        // A request still in flight is cancelled so only one PDF request runs. Its onFailure sees
        // isCanceled and leaves remindDialog to the new request.
        if (downloadPdf != null) {
            downloadPdf.cancel();
        }

        downloadPdf = RestClient
                .getMockApiInterface().collectionToPdf(
                        category.getName(), MyApplication
                                .getMyApplication().getUserInfo().getId(),
                        category.getId());
        downloadPdf.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call,
                                   Response<BaseResponse> response) {
                remindDialog.dismiss();

                MyLog.d(TAG, "Status Code = " + response.code());

                if (response.isSuccessful()) {
                    BaseResponse result = response.body();

                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            MyLog.d(TAG, "response = "
                                    + JSON.toJSONString(result));

                            String url = result.getData();
                            new ToPDFHintDialog(getContext(), null, url).show();

                        }
                    } else {
                        MyLog.d(TAG,
                                "downloadPdf result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse(
                            "downloadPdf",
                            response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Cancelled calls are ignored, so a cancel from a newer request or from onDestroy
                // neither dismisses the dialog nor shows a failure toast.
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
     * Rebuilds all three volume lists from a fresh category tree and refreshes the adapter. Lists
     * are always added in the order volume 1, 2, 3, so volumeList ends with exactly three entries
     * even when some are empty.
     */
    public void listCategoryTree(JSONArray jsonArray) {
        volumeList.clear();
        List<Category> volume1 = new ArrayList<>();
        List<Category> volume2 = new ArrayList<>();
        List<Category> volume3 = new ArrayList<>();

        // fastjson maps the array into top-level Category objects, and nested levels are reached
        // through getChildren.
        List<Category> tem = JSON.parseArray(jsonArray.toString(), Category.class);

        generateList(volume1, tem, 1);
        generateList(volume2, tem, 2);
        generateList(volume3, tem, 3);

        volumeList.add(volume1);
        volumeList.add(volume2);
        volumeList.add(volume3);

        adapter.notifyDataSetChanged();


    }


    //生成可供显示的列表,放在volume里(volume为第几卷，total是所有的数据)
    private void generateList(List<Category> volume, List<Category> total, int vol) {

        for (Category category : total) {
            // A category belongs to vol if its own volume matches. For typeFashuo it also belongs
            // when neither side is volume 3. For example, with typeFashuo and vol 1, a volume-2
            // category is accepted, but a volume-3 one is not.
            boolean inVolume = category.getVolume() == vol || (MainActivity.getCurrentAppType() == MainActivity.typeFashuo && vol != 3 && category.getVolume() != 3);
            // Only type-2 categories become list groups. A type-2 category outside vol is skipped,
            // and so is any category of type above 2, without searching its children.
            if (inVolume && category.getType() == 2) {
                if (category.getTopicNum() > 0) {
                    // The children are copied before clearing so the loop does not modify the list
                    // it iterates. This filters the shared Category objects in place. With
                    // typeFashuo the same object can be added to two volumes, and repeating the
                    // filter leaves the same result.
                    List<Category> childs = new ArrayList<>(category.getChildren());
                    category.getChildren().clear();

                    for (Category child : childs) {
                        if (child != null) {
                            if (child.getTopicNum() > 0) {
                                category.getChildren().add(child);
                            }
                        }
                    }
                    // The group is added whenever its own topicNum is positive, even if every
                    // child was filtered out.
                    volume.add(category);
                }

            } else if (category.getType() < 2) {
                // 上级分类无论属于哪一卷都继续向下查找
                generateList(volume, category.getChildren(), vol);
            }
        }
    }


    public void getTopicFor(Category category) {

        // An anonymous user gets the login dialog. A category with a null or zero topicNum gets a
        // toast instead of a request.
        if (MyApplication.getMyApplication().checkIsLogin()) {
            if (category.getTopicNum() != null && category.getTopicNum() != 0) {
                // A new AutoCreateNet is created per tap and kept in the field so onDestroy can
                // cancel it.
                autoCreateNet = new AutoCreateNet(null);
                autoCreateNet.collCategoryTopic(this, category);
            } else {
                MyApplication.getMyApplication().toast("当前章节下收藏题目数量为0", 1);
            }

        } else {
            DialogUtil.showNoLoginDialog(getContext());
        }
    }


}
