/*
 * Loads a course's study plan and shows today's card count and time, overall progress, and an
 * expandable list of plan cards built by ProjectUndoAdapter. onCreateView connects the tabs and
 * the retry, then starts getProjectFromNet. A good answer stores projectInfo and the counters,
 * saves the day plan, redraws the page, and asks the host activity to load the material. A failed
 * answer that was not cancelled calls setMaterialFromNetError on the host instead. changeStatus
 * and addDone later update the same projectInfo and counters.
 */
package com.sellatia.fakao.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.CourseDetailActivity;
import com.sellatia.fakao.adapter.ProjectUndoAdapter;
import com.sellatia.fakao.entry.Card;
import com.sellatia.fakao.entry.PlanCard;
import com.sellatia.fakao.entry.ProjectInfo;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.widget.EmptyView;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Page 0 of CourseDetailActivity: the course's study plan. Key 0 of the plan holds the cards due
 * today, key 1 the plan's unfinished cards, listed by day. The plan loads first; its answer sets
 * CourseDetailActivity.canStudy (a course without a plan is studied freely) and then lets the
 * material page load. A course without a plan opens on its material page.
 */
public class CourseProjectFragment extends BaseFragment {

    private static final String TAG = "CourseProjectFragment";

    public ImageView right;
    private ExpandableListView listView;
    private EmptyView emptyView;
    private TextView progress, today;

    /**
     * Sent with the plan request, so it must be set before onCreateView starts the first load.
     */
    private int type;
    private ProjectInfo projectInfo;
    private ProjectUndoAdapter adapter;
    /**
     * Both counters come from the plan answer; addDone raises doneNum locally between loads.
     */
    private int doneNum, cardNum;
    /**
     * Cleared after the first good answer.
     */
    private boolean isFirst = true;

    private Call<BaseResponse> getCourseProject;

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_course_project, container, false);
        right = v.findViewById(R.id.right);
        listView = v.findViewById(R.id.list_view);
        emptyView = v.findViewById(R.id.empty_view);
        progress = v.findViewById(R.id.progress);
        today = v.findViewById(R.id.today);

        ((TextView) v.findViewById(R.id.course_name)).setText(((CourseDetailActivity) getActivity()).getCourse().getName());
        v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        v.findViewById(R.id.material_tab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((CourseDetailActivity) getActivity()).showFragment(1);
            }
        });
        // emptyView covers the list's loading, no-plan and network-error states.
        listView.setEmptyView(emptyView);
        emptyView.setListener(new EmptyView.OnRefreshClickListener() {
            @Override
            public void onClick() {
                getProjectFromNet();
            }
        });
        // The plan loads as soon as the view exists; the material page waits for this answer.
        getProjectFromNet();
        return v;
    }

    @Override
    public void onDestroy() {
        if (getCourseProject != null) {
            getCourseProject.cancel();
        }
        super.onDestroy();
    }

    public void getProjectFromNet() {
        // Cancelling the earlier call keeps a stale plan from arriving after a newer one.
        if (getCourseProject != null) {
            getCourseProject.cancel();
        }
        emptyView.setLoading();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("courseId", ((CourseDetailActivity) getActivity()).getCourse().getId());
        jsonObject.put("type", type);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());

        getCourseProject = RestClient.getStudyApiInterface().getCourseProject(body);
        getCourseProject.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                // Every answer first sets the no-plan message. A good answer with cards then fills
                // the list, which hides that message.
                emptyView.setEmpty("暂无学习计划");
                // Fetched once here, because both the success path and the error path call back
                // into the host.
                CourseDetailActivity activity = (CourseDetailActivity) getActivity();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                            // The data is parsed twice: once into ProjectInfo, and once as a raw
                            // object from which canStudy and the counters are read by key.
                            JSONObject data = JSON.parseObject(result.getData());
                            projectInfo = JSON.toJavaObject(data, ProjectInfo.class);
                            // The flag is static on the activity, so the material page's openCard
                            // reads it without any reference to this page.
                            CourseDetailActivity.canStudy = data.getBooleanValue("canStudy");
                            doneNum = data.getIntValue("doneNum");
                            cardNum = data.getIntValue("cardNum");
                            // The card screen reads the day's plan from here to tell when the
                            // day's last card is done.
                            SharedPreferencesUtil.saveTheDayPlan(activity, projectInfo);
                            showProject();
                            // The material load starts only after canStudy is set, so the flag is
                            // in place before the material list fills.
                            activity.getMaterialFromNet();
                            // Only on the first load does an empty key-1 list move the user to the
                            // material page; later reloads leave the current page alone.
                            if (isFirst && projectInfo.getCardListMap().get(1).isEmpty()) {
                                activity.showFragment(1);
                            }
                            isFirst = false;
                            // Returning here skips the host notice below, which the HTTP error,
                            // null body and nonzero code paths all fall through to.
                            return;
                        }
                    } else {
                        MyLog.d(TAG, "getCourseProject result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getCourseProject", response.code());
                }
                // On these paths getMaterialFromNet is never called, so this call tells the host
                // that no material load follows.
                activity.setMaterialFromNetError();
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Cancelled calls are ignored, so a replaced or destroyed request reports nothing.
                if (!call.isCanceled()) {
                    MyLog.e(TAG, "getCourseProject onFailure");
                    t.printStackTrace();
                    emptyView.setNetProblem();
                    ((CourseDetailActivity) getActivity()).setMaterialFromNetError();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    private void showProject() {
        // Today's cards sit under key 0, and their study times are summed for the estimate. For
        // example, cards of 5, 10 and 15 minutes show 3 cards and about 30 minutes.
        List<PlanCard> todayCards = projectInfo.getCardListMap().get(0);
        int minutes = 0;
        for (PlanCard planCard : todayCards) {
            minutes += planCard.getStudyTime();
        }
        today.setText(String.format("今日计划：%s张卡片，约%s分钟", todayCards.size(), minutes));
        showProgress();
        // The adapter is built on the first load and given new data afterwards, so the list keeps
        // a single adapter.
        if (adapter == null) {
            adapter = new ProjectUndoAdapter(getActivity(), projectInfo);
            listView.setAdapter(adapter);
        } else {
            adapter.setData(projectInfo);
        }
        // Every group is expanded so each day's cards show without tapping.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
    }

    private void showProgress() {
        // Shows doneNum over cardNum, for example 4/20 after four of twenty cards.
        progress.setText(String.format("已学习%s/%s张卡片", doneNum, cardNum));
    }

    /**
     * Marks the plan's entries of a finished card as done, here and in the saved day plan.
     */
    public void changeStatus(int cardId) {
        // There is nothing to update before the first plan arrives.
        if (projectInfo == null) {
            return;
        }
        // All keys are scanned, and no loop stops early, so a card listed both under today and
        // under unfinished is marked in each.
        for (List<PlanCard> planCards : projectInfo.getCardListMap().values()) {
            for (PlanCard planCard : planCards) {
                if (planCard.getCardId() == cardId) {
                    planCard.setStatus(Card.doneStudy);
                }
            }
        }
        // The stored day plan is rewritten so it matches the marks just made.
        SharedPreferencesUtil.saveTheDayPlan(getActivity(), projectInfo);
        adapter.notifyDataSetChanged();
    }

    /**
     * One more card of the course is done.
     */
    public void addDone() {
        // Counts without a reload; the next plan answer replaces the count with the server's
        // doneNum.
        doneNum++;
        showProgress();
    }

    public ProjectInfo getProjectInfo() {
        return projectInfo;
    }
}
