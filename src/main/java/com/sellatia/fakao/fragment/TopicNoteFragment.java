/*
 * The topic-note page of NoteListActivity. The server answers the category tree with the number of
 * noted topics in each category, and the user's notes on subjective questions. The tree is split
 * by volume into the first two tabs, as in the collection list; a section opens its noted topics
 * through AutoCreateNet. The third tab lists the subjective notes, one group each, and a tap opens
 * the note for editing; a saved note reloads the page.
 */
package com.sellatia.fakao.fragment;

import android.app.Activity;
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
import com.sellatia.fakao.activity.AddSubjectiveNoteActivity;
import com.sellatia.fakao.activity.MainActivity;
import com.sellatia.fakao.adapter.ErrorAdapter;
import com.sellatia.fakao.entry.Category;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.AutoCreateNet;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.EmptyView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every load rebuilds the three volumes in the shared volumeList. The adapter's current volume
 * picks between sections that open noted topics and subjective groups that open a note editor.
 */
public class TopicNoteFragment extends BaseFragment {
    public static final String TAG = "TopicNoteFragment";
    private TabLayout tabLayout;
    private ExpandableListView expandableListView;
    private EmptyView emptyView;
    private ErrorAdapter adapter;
    /**
     * Volume 1, volume 2 and the subjective notes, as the adapter's three volumes.
     */
    private List<List<Category>> volumeList = new ArrayList<>();
    /**
     * The subjective notes ({id, note}), in the order of the third volume's groups.
     */
    private JSONArray subjectiveList = new JSONArray();
    /**
     * This is the latest tree-and-notes request. A new load or onDestroy cancels it.
     */
    private Call<BaseResponse> listTreeCategoryAndNoteNum;
    /**
     * This stays null until the first section tap. Each tap creates a new one, and only the newest
     * is cancelled in onDestroy.
     */
    private AutoCreateNet autoCreateNet;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_topic_note, container, false);
        tabLayout = (TabLayout) v.findViewById(R.id.tab_layout);
        emptyView = (EmptyView) v.findViewById(R.id.empty_view);
        PullToRefreshExpandableListView pullToRefresh = (PullToRefreshExpandableListView) v.findViewById(R.id.expandable_list_view);
        pullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
        expandableListView = pullToRefresh.getRefreshableView();
        expandableListView.setEmptyView(emptyView);
        expandableListView.setGroupIndicator(null);
        expandableListView.setChildDivider(new ColorDrawable(Color.TRANSPARENT));

        // The adapter runs in note mode over the same volumeList object that listCategoryTree
        // clears and refills.
        adapter = new ErrorAdapter(getActivity(), volumeList, expandableListView, ErrorAdapter.typeNote);
        adapter.setChildListener(new ErrorAdapter.OnChildClickListener() {
            @Override
            public void onClick(int groupPosition, int childPosition) {
                // The indexes go through the adapter's current volume, which is the selected tab
                // position: 0 for 卷一 and 1 for 卷二.
                Category category = volumeList.get(adapter.getCurVolume()).get(groupPosition).getChildren().get(childPosition);
                autoCreateNet = new AutoCreateNet(null);
                autoCreateNet.noteCategoryTopic(getActivity(), category);
            }

            @Override
            public void onGroupClick(int groupPosition) {
                // Group clicks open the subjective notes. The group position indexes
                // subjectiveList, since listCategoryTree built the third volume's groups in the
                // same order. Passing the fragment lets the result come back to onActivityResult
                // here.
                AddSubjectiveNoteActivity.startInstanceActivity(TopicNoteFragment.this, subjectiveList.getJSONObject(groupPosition).toJSONString());
            }

            // Long clicks on sections and on groups do nothing on this page.
            @Override
            public void onLongClick(int groupPosition, int childPosition) {

            }

            @Override
            public void onGroupLongClick(int groupPosition) {

            }
        });
        // Volume 0 is selected before the adapter is attached, which matches the first tab being
        // selected. In the Fashuo exam there are no tabs, so it stays 0.
        adapter.setCurVolume(0);
        expandableListView.setAdapter(adapter);
        generateTab(v.findViewById(R.id.top_line));
        emptyView.setListener(new EmptyView.OnRefreshClickListener() {
            @Override
            public void onClick() {
                getDataFromNet();
            }
        });
        return v;
    }

    /**
     * Every return to the page reloads the counts, since notes change in the screens it opens.
     */
    @Override
    public void onResume() {
        super.onResume();
        getDataFromNet();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a saved note under this request code reloads the page. Each reload goes through
        // getDataFromNet, which cancels any request still running, so only one answer is applied.
        if (requestCode == AddSubjectiveNoteActivity.codeAddSubjectiveNote && resultCode == Activity.RESULT_OK) {
            getDataFromNet();
        }
    }

    @Override
    public void onDestroy() {
        if (listTreeCategoryAndNoteNum != null) {
            listTreeCategoryAndNoteNum.cancel();
        }
        // autoCreateNet is null when no section was tapped, and then there is nothing to cancel.
        if (autoCreateNet != null) {
            autoCreateNet.cancel();
        }
        super.onDestroy();
    }

    private void generateTab(View topLine) {
        // The Fashuo exam has no volume tabs and no subjective notes; its volumes share index 0.
        if (MainActivity.getCurrentAppType() == MainActivity.typeFashuo) {
            tabLayout.setVisibility(View.GONE);
            topLine.setVisibility(View.GONE);
            return;
        }
        // Tab i shows volumeList[i]: 卷一 is 0, 卷二 is 1, and 主观题 is the subjective-note groups at
        // index 2.
        String[] titles = {"卷一", "卷二", "主观题"};
        for (int i = 0; i < titles.length; i++) {
            TextView textView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.item_tab, tabLayout, false);
            textView.setText(titles[i]);
            // The first tab starts selected, so it gets the selected style of 16 and bold. The
            // others get 13 and normal, matching what the tab listener sets later.
            textView.setTextSize(i == 0 ? 16 : 13);
            textView.setTypeface(Typeface.defaultFromStyle(i == 0 ? Typeface.BOLD : Typeface.NORMAL));
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setCustomView(textView);
            tabLayout.addTab(tab);
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                adapter.setCurVolume(tab.getPosition());
                ((TextView) tab.getCustomView()).setTextSize(16);
                ((TextView) tab.getCustomView()).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                ((TextView) tab.getCustomView()).setTextSize(13);
                ((TextView) tab.getCustomView()).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * This does not check sign-in. It sends the current user's id and replaces any request still
     * running.
     */
    public void getDataFromNet() {
        JSONObject object = new JSONObject();
        object.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toJSONString());
        if (listTreeCategoryAndNoteNum != null) {
            listTreeCategoryAndNoteNum.cancel();
        }
        listTreeCategoryAndNoteNum = RestClient.getStudyApiInterface().listTreeCategoryAndNoteNum(requestBody);
        listTreeCategoryAndNoteNum.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // Any answer, even an error code, switches the empty view from the network-problem
                // state back to the plain empty state.
                emptyView.setEmpty();
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            JSONObject data = JSON.parseObject(result.getData());
                            // The data holds the category tree under "category" and the subjective
                            // notes under "subjective".
                            listCategoryTree(data.getJSONArray("category"), data.getJSONArray("subjective"));
                        }
                    } else {
                        MyLog.d(TAG, "listTreeCategoryAndNoteNum result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("listTreeCategoryAndNoteNum", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    emptyView.setNetProblem();
                    MyLog.e(TAG, "onFailure");
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * The adapter's list object is refilled in place with three entries: volume 1 at index 0,
     * volume 2 at index 1 and the subjective notes at index 2.
     */
    private void listCategoryTree(JSONArray tree, JSONArray subjective) {
        volumeList.clear();
        // The tree is turned back into JSON text and parsed as typed Category objects. Each answer
        // therefore gets fresh objects, which generateList then filters in place.
        List<Category> total = JSON.parseArray(tree.toJSONString(), Category.class);
        List<Category> volume1 = new ArrayList<>();
        List<Category> volume2 = new ArrayList<>();
        generateList(volume1, total, 1);
        generateList(volume2, total, 2);
        volumeList.add(volume1);
        volumeList.add(volume2);
        // Each subjective note is a group of its own, named by the note.
        subjectiveList = subjective;
        List<Category> notes = new ArrayList<>();
        for (int i = 0; i < subjective.size(); i++) {
            Category category = new Category();
            category.setId(subjective.getJSONObject(i).getInteger("id"));
            category.setName(subjective.getJSONObject(i).getString("note"));
            // Each note group is given a topic count of 1 and no children, so it has nothing
            // beneath it, and its clicks come through onGroupClick.
            category.setTopicNum(1);
            category.setChildren(new ArrayList<Category>());
            notes.add(category);
        }
        volumeList.add(notes);
        adapter.notifyDataSetChanged();
    }

    /**
     * Adds the chapter groups (type 2) of the volume that hold noted topics, each keeping only its
     * sections with noted topics; containers (type below 2) are searched. In the Fashuo exam
     * volumes 1 and 2 are not told apart.
     */
    private void generateList(List<Category> volume, List<Category> total, int vol) {
        for (Category category : total) {
            // In the normal exam a category belongs only to its own volume. In the Fashuo exam any
            // volume except 3 counts for both calls, so volume 1 and volume 2 receive the same
            // group objects. For example, a Fashuo group with volume 2 also lands in volume 1, and
            // a group with volume 3 lands in neither.
            boolean inVolume = category.getVolume() == vol || (MainActivity.getCurrentAppType() == MainActivity.typeFashuo && category.getVolume() != 3);
            if (inVolume && category.getType() == 2) {
                // A group whose count is null or 0 is dropped together with its sections and is
                // not searched further.
                if (category.getTopicNum() != null && category.getTopicNum() > 0) {
                    // The sections are copied first and the group's own child list is then
                    // refilled with only the noted ones. When the Fashuo case filters the same
                    // object twice, the second pass leaves the same sections.
                    List<Category> children = new ArrayList<>(category.getChildren());
                    category.getChildren().clear();
                    for (Category child : children) {
                        if (child.getTopicNum() != null && child.getTopicNum() > 0) {
                            category.getChildren().add(child);
                        }
                    }
                    volume.add(category);
                }
            } else if (category.getType() < 2 && category.getChildren() != null) {
                generateList(volume, category.getChildren(), vol);
            }
        }
    }
}
