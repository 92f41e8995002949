/*
 * Shows a course's material and routes card taps to the host CourseDetailActivity. The material
 * appears either as expandable chapters with their cards or, for the recommended type, as one flat
 * card list. setType has to be called before the view is created, because onCreateView picks the
 * list and adapter from the type. getMaterialFromNet may arrive before onCreateView; it then only
 * sets pending, and onCreateView starts the load once emptyView exists. A successful load refills
 * chapterList and the flattened cardList in place, refreshes whichever adapter was built, and
 * hands the chapters to the host. changeStatus later marks a finished card in those same lists.
 */
package com.sellatia.fakao.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.CourseDetailActivity;
import com.sellatia.fakao.adapter.CourseChapterAdapter;
import com.sellatia.fakao.adapter.CourseChapterFlatAdapter;
import com.sellatia.fakao.entry.Card;
import com.sellatia.fakao.entry.Chapter;
import com.sellatia.fakao.entry.Course;
import com.sellatia.fakao.entry.UserInfo;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DeviceUtil;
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
 * Page 1 of CourseDetailActivity: the course's cover and its chapters with their cards, or one flat
 * card list for recommended courses. It loads when the plan page asks, through the activity.
 */
public class CourseMaterialFragment extends BaseFragment {

    private static final String TAG = "CourseMaterialFragment";

    public ImageView right;
    /**
     * emptyView also serves as the readiness test: it stays null until onCreateView runs, and
     * getMaterialFromNet checks it.
     */
    public EmptyView emptyView;
    private ExpandableListView chapterListView;
    private ListView cardListView;

    /**
     * Compared with CourseDetailActivity.typeRecommend to choose the flat list, and sent with each
     * material request.
     */
    private int type;
    /**
     * Both lists are handed to the adapters once and refilled in place.
     */
    private List<Chapter> chapterList = new ArrayList<>();
    /**
     * cardList holds the same Card objects as the chapters, gathered in chapter order. A status
     * change made through chapterList therefore also shows in the flat list.
     */
    private List<Card> cardList = new ArrayList<>();
    /**
     * Only one of the two adapters is built, depending on type; the other stays null. The refresh
     * code uses this to tell which list is showing.
     */
    private CourseChapterAdapter chapterAdapter;
    private CourseChapterFlatAdapter flatAdapter;
    /**
     * Set when the plan page asks for the material before this page has its views.
     */
    private boolean pending;

    /**
     * The last material request, kept so that a reload or onDestroy can cancel it.
     */
    private Call<BaseResponse> getCourseMaterial;

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns the live list rather than a copy; it is empty until the first load.
     */
    public List<Chapter> getChapterList() {
        return chapterList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_course_material, container, false);
        right = v.findViewById(R.id.right);
        emptyView = v.findViewById(R.id.empty_view);
        chapterListView = v.findViewById(R.id.chapter_list);
        cardListView = v.findViewById(R.id.card_list);

        // The host must already hold the course, because the cover, the name and the teacher line
        // are read from it when the view is created.
        Course course = ((CourseDetailActivity) getActivity()).getCourse();
        // Glide is bound to this fragment, so the image load follows the fragment's lifecycle.
        Glide.with(this).load(course.getCover()).into((ImageView) v.findViewById(R.id.cover));
        ((TextView) v.findViewById(R.id.course_name)).setText(course.getName());
        ((TextView) v.findViewById(R.id.teacher)).setText(TextUtils.isEmpty(course.getTeacher()) ? "" : "主讲：" + course.getTeacher());
        // The page runs under the see-through status bar.
        v.findViewById(R.id.top_bar).setPadding(0, DeviceUtil.getStatusHeight(getActivity()), 0, 0);
        v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        v.findViewById(R.id.plan_tab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((CourseDetailActivity) getActivity()).showFragment(0);
            }
        });

        // Recommended courses show the flat list and hide the chapter list; every other type keeps
        // the chapter list.
        if (type == CourseDetailActivity.typeRecommend) {
            chapterListView.setVisibility(View.GONE);
            cardListView.setVisibility(View.VISIBLE);
            flatAdapter = new CourseChapterFlatAdapter(cardList, getActivity(), type);
            cardListView.setAdapter(flatAdapter);
            cardListView.setEmptyView(emptyView);
            cardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // In the flat list, positions index cardList directly.
                    openCard(cardList.get(position));
                }
            });
        } else {
            chapterAdapter = new CourseChapterAdapter(getActivity(), chapterList, chapterListView, type);
            chapterListView.setAdapter(chapterAdapter);
            chapterListView.setEmptyView(emptyView);
            chapterListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                    // Group and child positions map straight onto chapterList and each chapter's
                    // card list. Returning true marks the click as handled.
                    openCard(chapterList.get(groupPosition).getCardList().get(childPosition));
                    return true;
                }
            });
        }
        emptyView.setListener(new EmptyView.OnRefreshClickListener() {
            @Override
            public void onClick() {
                // The empty view's retry button reloads the material directly, without going
                // through the plan page.
                getMaterialFromNet();
            }
        });
        // Runs a load that was requested before the views existed; without this step, that request
        // would be lost.
        if (pending) {
            getMaterialFromNet();
        }
        return v;
    }

    @Override
    public void onDestroy() {
        // Cancels a running load so its callback does not reach a destroyed page.
        if (getCourseMaterial != null) {
            getCourseMaterial.cancel();
        }
        super.onDestroy();
    }

    /**
     * VIP-only courses need the matching membership, as in the course lists. A special card opens
     * its subjective questions; any other card opens once unlocked, or always while the course is
     * studied freely.
     */
    private void openCard(Card card) {
        CourseDetailActivity activity = (CourseDetailActivity) getActivity();
        Course course = activity.getCourse();
        UserInfo userInfo = MyApplication.getMyApplication().getUserInfo();
        // Only a course with isVip 2 is checked. isSubjective 1 requires isSubjectiveVip 1, and
        // isSubjective 2 requires isVip 1. For example, a course with isVip 2 and isSubjective 2,
        // opened by a user with isVip 0, shows the toast; a course with isVip 1 skips the check
        // entirely.
        if ((course.getIsVip() == 2 && course.getIsSubjective() == 1 && userInfo.getIsSubjectiveVip() != 1)
                || (course.getIsVip() == 2 && course.getIsSubjective() == 2 && userInfo.getIsVip() != 1)) {
            MyApplication.getMyApplication().toast("非VIP不能学习该课程", Toast.LENGTH_SHORT);
        } else if (card.isSpCard()) {
            // A special card skips the lock test below and goes to the subjective exam.
            activity.getSubjectiveExam(card);
        } else if (card.getStatus() > Card.locked || CourseDetailActivity.canStudy) {
            // Card statuses are compared by order: any status above Card.locked counts as open.
            activity.getCardInfo(card, true);
        } else {
            MyApplication.getMyApplication().toast(R.string.start_study_card_error, Toast.LENGTH_SHORT);
        }
    }

    public void getMaterialFromNet() {
        // A null emptyView means onCreateView has not run yet. The request is parked in pending
        // and replayed there.
        if (emptyView == null) {
            pending = true;
            return;
        }
        // Cleared so that a view created later does not repeat a load already started here.
        pending = false;
        // Only the newest request may deliver its result. The older one is cancelled, and its
        // failure is ignored.
        if (getCourseMaterial != null) {
            getCourseMaterial.cancel();
        }
        emptyView.setLoading();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("courseId", ((CourseDetailActivity) getActivity()).getCourse().getId());
        jsonObject.put("type", type);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());

        getCourseMaterial = RestClient.getStudyApiInterface().getCourseMaterial(body);
        getCourseMaterial.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                // Every answer, error or not, moves emptyView from loading to its empty state.
                // After an error, the old lists stay shown, or the empty message appears if they
                // are empty.
                emptyView.setEmpty();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                            // The lists are cleared and refilled rather than replaced, because the
                            // adapters hold these exact list objects.
                            chapterList.clear();
                            chapterList.addAll(JSON.parseArray(result.getData(), Chapter.class));
                            cardList.clear();
                            // The flat list is the chapters' cards joined in order. For example,
                            // chapters with 3 and 2 cards give 5 rows, and the second chapter's
                            // cards sit at positions 3 and 4.
                            for (Chapter chapter : chapterList) {
                                cardList.addAll(chapter.getCardList());
                            }
                            // flatAdapter is non-null only for the recommended type, so it tells
                            // which list needs refreshing.
                            if (flatAdapter != null) {
                                flatAdapter.notifyDataSetChanged();
                            } else {
                                chapterAdapter.notifyDataSetChanged();
                                // Every chapter is expanded after each load, so all cards show
                                // without tapping.
                                for (int i = 0; i < chapterList.size(); i++) {
                                    chapterListView.expandGroup(i);
                                }
                            }
                            ((CourseDetailActivity) getActivity()).setDownload(chapterList);
                        }
                    } else {
                        MyLog.d(TAG, "getCourseMaterial result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getCourseMaterial", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A cancelled call belongs to a newer request or a destroyed page, so it shows no
                // error.
                if (!call.isCanceled()) {
                    MyLog.e(TAG, "getCourseMaterial onFailure");
                    t.printStackTrace();
                    emptyView.setNetProblem();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * A finished card shows as done, with the rate of its exercises as its mastery when one is
     * given; a card done for the first time counts on the plan page too.
     */
    public void changeStatus(int cardId, float topicRate) {
        // The search covers every chapter and never stops at the first match, so a card id listed
        // twice is updated in each place.
        for (Chapter chapter : chapterList) {
            for (Card card : chapter.getCardList()) {
                if (card.getId() == cardId) {
                    // addDone runs only on the first change to doneStudy, so finishing the same
                    // card again does not count twice on the plan page.
                    if (card.getStatus() != Card.doneStudy) {
                        card.setStatus(Card.doneStudy);
                        ((CourseDetailActivity) getActivity()).addDone();
                    }
                    // A rate of 0 or below keeps the earlier mastery. For example, 0.8 is stored,
                    // while 0 leaves the old value.
                    if (topicRate > 0) {
                        card.setMaster(topicRate);
                    }
                }
            }
        }
        // Both adapters are null if the view was never created; then only the data changes.
        if (flatAdapter != null) {
            flatAdapter.notifyDataSetChanged();
        } else if (chapterAdapter != null) {
            chapterAdapter.notifyDataSetChanged();
        }
    }
}
