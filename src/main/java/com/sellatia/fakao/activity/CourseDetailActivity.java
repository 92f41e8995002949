/*
 * Shows one course as two pager pages, with a CourseProjectFragment at index 0 and a
 * CourseMaterialFragment at index 1. The activity is the bridge those fragments call into to open
 * study screens, fetch data or read shared state. The course arrives as a JSON string together
 * with a type code; the type is adjusted for some courses before both fragments receive it. Local
 * broadcasts about finished study cards, or a request to continue studying, update the fragments
 * or switch pages. Network calls post JSON bodies holding the user id and a card id, and pending
 * calls are cancelled in onDestroy.
 */
package com.sellatia.fakao.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.adapter.ViewPagerAdapter;
import com.sellatia.fakao.entry.Card;
import com.sellatia.fakao.entry.Chapter;
import com.sellatia.fakao.entry.Course;
import com.sellatia.fakao.entry.ProjectInfo;
import com.sellatia.fakao.entry.UserInfo;
import com.sellatia.fakao.fragment.CourseMaterialFragment;
import com.sellatia.fakao.fragment.CourseProjectFragment;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.CustomScrollViewPager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CourseDetailActivity extends BaseActivity {

    private static final String TAG = "CourseDetailActivity";

    public  static final int typeNormal = 1;//普通课程
    public static final int typeSpecial = 2;//专项课程
    public static final int typeWork = 3;//勉学课程
    public static final int typeStander = 4;//标准课程
    public static final int typeRecommend = 5;//推荐课程

    private CustomScrollViewPager viewPager;
    private ViewPagerAdapter adapter;
    private List<Fragment> fragmentList;
    private Context context;
    public static boolean canStudy = false;
    private int type;
    private Course course;
    /**
     * Each call field holds only the most recently started request of its kind, and that is the
     * one onDestroy cancels.
     */
    private Call<BaseResponse> cardInfo;
    private Call<BaseResponse> downloadPdf;
    private Call<BaseResponse> getSubjectiveCall;

    /**
     * The course is sent as its JSON text, so onCreate parses it back. type should be one of the
     * constants above; onCreate falls back to typeNormal when the extra is absent.
     */
    public static void startInstanceActivity(Context context, JSONObject course, int type) {
        Intent intent = new Intent();
        intent.setClass(context, CourseDetailActivity.class);
        intent.putExtra("course", course.toString());
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.course_detail_activity_layout);
        context = this;

        type = getIntent().getIntExtra("type", typeNormal);
        JSONObject jsonObject = JSON.parseObject(getIntent().getStringExtra("course"));

        course = JSON.toJavaObject(jsonObject, Course.class);
        // When parsing yields null, the activity shows a toast and finishes, skipping view,
        // fragment and receiver setup.
        if (course == null) {
            MyApplication.getMyApplication().toast("未找到该课程，请重试", Toast.LENGTH_SHORT);
            finish();
        } else {
            // An entry opened as a special course whose course has type 4 is treated as a standard
            // course: type 2 becomes 4, and addTabAndFragment passes this adjusted value to both
            // fragments.
            if (type == typeSpecial && course.getType() == 4) {
                type = typeStander;
            }

            viewPager = (CustomScrollViewPager) findViewById(R.id.vp_pager);
            // A limit of 3 exceeds the two pages, so swiping never tears either page down.
            viewPager.setOffscreenPageLimit(3);

            // Must run after viewPager is found, because it sets the adapter on it.
            addTabAndFragment();

            setStatusBarFullTransparent(false);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.sellatia.fakao.action.ACTION_STUDY_CARD_COMPLETE");
            intentFilter.addAction("com.sellatia.fakao.action.ACTION_STUDY_CONTINUE");
            // Registered only after fragmentList exists, because the receiver indexes into it.
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Created when the object is constructed, before onCreate runs, so it is non-null both when
     * registered and when unregistered in onDestroy.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sellatia.fakao.action.ACTION_STUDY_CARD_COMPLETE".equals(intent.getAction())) {
                int cardId = intent.getIntExtra("id", 0);

                MyLog.e(TAG, "ACTION_STUDY_CARD_COMPLETE:" + cardId);

                // A positive card id updates that card's state in both pages, with topic_rate
                // defaulting to 0. A missing or non-positive id (e.g. 0 when no "id" extra was
                // sent) makes the project page reload from the network instead.
                if (cardId > 0) {
                    ((CourseProjectFragment) fragmentList.get(0)).changeStatus(cardId);
                    ((CourseMaterialFragment) fragmentList.get(1)).changeStatus(cardId, intent.getFloatExtra("topic_rate", 0));
                } else {
                    ((CourseProjectFragment) fragmentList.get(0)).getProjectFromNet();
                }
            } else if ("com.sellatia.fakao.action.ACTION_STUDY_CONTINUE".equals(intent.getAction())) {
                // Jumps straight to the material page at index 1 without a scroll animation.
                viewPager.setCurrentItem(1, false);
            }
        }
    };

    /**
     * Overrides the two-argument variant with an empty body, so it neither calls the base
     * implementation nor writes anything.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);

        // Cancelled calls reach onFailure with isCanceled true, and both callbacks below check
        // that so they do nothing after destruction.
        if (cardInfo != null) {
            cardInfo.cancel();
        }
        if (downloadPdf != null) {
            downloadPdf.cancel();
        }
        if (getSubjectiveCall != null) {
            getSubjectiveCall.cancel();
        }

        super.onDestroy();
    }

    public void addTabAndFragment() {
        // The order sets the indices every other method here casts to: 0 is the project page and 1
        // is the material page. setType is called on each fragment before the adapter receives it.
        fragmentList = new ArrayList<>();

        Fragment temp = new CourseProjectFragment();
        ((CourseProjectFragment) temp).setType(type);
        fragmentList.add(temp);

        temp = new CourseMaterialFragment();
        ((CourseMaterialFragment) temp).setType(type);
        fragmentList.add(temp);
        adapter = new ViewPagerAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(adapter);
    }

    public void showFragment(int position) {
        // Only the material page at index 1 uses the full-transparent status bar; e.g.
        // showFragment(0) passes false.
        setStatusBarFullTransparent(position == 1);
        viewPager.setCurrentItem(position, false);
    }

    public List<Chapter> getChapterList() {
        // Delegates to the material page, so the result is whatever chapters that fragment holds
        // at call time.
        return ((CourseMaterialFragment) fragmentList.get(1)).getChapterList();
    }

    public void addDone() {
        ((CourseProjectFragment) fragmentList.get(0)).addDone();
    }

    public Course getCourse() {
        return course;
    }

    /**
     * The waiting dialog appears only for user-started requests, but any response or non-cancelled
     * failure dismisses it. On success the card's details are fetched and CardStudyActivity is
     * opened.
     */
    public void getCardInfo(final Card card, final boolean fromUser) {
        if (!remindDialog.isShowing() && fromUser) {
            remindDialog.show();
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("cardId", card.getId());

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());

        cardInfo = RestClient.getStudyApiInterface().cardInfo(requestBody);
        cardInfo.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                remindDialog.dismiss();

                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));

                            // The server's data is parsed and then overwritten with the caller's
                            // card status and specialType before conversion, so the opened card
                            // carries the local values for those two fields.
                            JSONObject object = JSON.parseObject(response.body().getData());
                            object.put("status", card.getStatus());
                            object.put("specialType", card.getSpecialType());
                            Card card1 = JSON.toJavaObject(object, Card.class);
                            if (card1 != null) {
                                // The study screen is given typeSpecial for standard courses, so
                                // type 4 becomes 2, which undoes the change made in onCreate;
                                // other types pass unchanged.
                                CardStudyActivity.startInstanceActivity(context, course, card1, 1, getChapterList(),
                                        type == typeStander ? typeSpecial : type);
                            } else {
                                MyApplication.getMyApplication().toast("获取课程失败,请重试", Toast.LENGTH_SHORT);
                            }
                        }
                    } else {
                        MyLog.d(TAG, "cardInfo result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("cardInfo", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A cancelled call, e.g. one cancelled by onDestroy, returns without touching the
                // dialog or showing a toast.
                if (call.isCanceled()) {
                    return;
                }
                MyLog.e(TAG, "onFailure");
                t.printStackTrace();
                remindDialog.dismiss();
                MyApplication.getMyApplication().toastNetFailure();
            }
        });
    }

    /**
     * Always shows the waiting dialog. A pending earlier request is cancelled first; its onFailure
     * then stays silent because isCanceled is true, which leaves the dialog up for the new
     * request.
     */
    public void getSubjectiveExam(final Card card) {
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }

        if (getSubjectiveCall != null) {
            getSubjectiveCall.cancel();
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("cardId", card.getId());

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());

        getSubjectiveCall = RestClient.getManagerClient().getSubjectiveExam(requestBody);
        getSubjectiveCall.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();

                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse baseResponse = response.body();
                    if (baseResponse != null) {
                        if (baseResponse.getCode() != 0) {
                            ResponseDeal.dealResponse(baseResponse);
                        } else {
                            MyLog.d(TAG, "response = " + JSON.toJSONString(baseResponse));

                            JSONObject jsonObject = JSON.parseObject(baseResponse.getData());
                            if (jsonObject != null) {
                                JSONArray array = jsonObject.getJSONArray("list");
                                // Only a non-empty "list" array opens
                                // SubjectiveListByCardActivity, passed as JSON text. A null data
                                // object, a missing list or an empty list all fall through to the
                                // no-questions toast.
                                if (array != null && array.size() > 0) {
                                    SubjectiveListByCardActivity.startInstanceActivity(CourseDetailActivity.this, array.toString(), 0, 0,
                                            course.getId(), card, null, 1, 0);
                                    return;
                                }
                            }
                            MyApplication.getMyApplication().toast("暂无题目", Toast.LENGTH_SHORT);
                        }
                    } else {
                        MyLog.d(TAG, "getSubjectiveExam result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    remindDialog.dismiss();
                    MyLog.e(TAG, "getSubjectiveExam onFailure");
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    public void setDownload(List<Chapter> chapterList) {
        //主观题是否可以下载
        UserInfo userInfo = MyApplication.getMyApplication().getUserInfo();
        // Download stays off for a course with isVip 2 when the user lacks the matching
        // membership: isSubjective 1 needs isSubjectiveVip 1, and isSubjective 2 needs isVip 1.
        // E.g. isVip 2, isSubjective 2 and user isVip 0 returns here with both icons unchanged;
        // any course with isVip other than 2 passes.
        if ((course.getIsVip() == 2 && course.getIsSubjective() == 1 && userInfo.getIsSubjectiveVip() != 1)
                || (course.getIsVip() == 2 && course.getIsSubjective() == 2 && userInfo.getIsVip() != 1)) {
            return;
        }

        if (chapterList == null) return;

        ImageView planIc = ((CourseProjectFragment) fragmentList.get(0)).right;
        ImageView indexIc = ((CourseMaterialFragment) fragmentList.get(1)).right;

        // If either page's right icon is null, nothing is changed.
        if (planIc == null || indexIc == null) return;

        planIc.setOnClickListener(new MoreClick(chapterList));
        indexIc.setOnClickListener(new MoreClick(chapterList));

        // Both pages get a download icon, dark on the project page and white on the material page,
        // and each icon opens the download screen with the same chapter list.
        planIc.setImageResource(R.drawable.download_dark);
        indexIc.setImageResource(R.drawable.download_white);
    }

    /**
     * An inner, non-static class, so onClick can use the outer activity and its course; the
     * chapter list is captured when setDownload runs.
     */
    class MoreClick implements View.OnClickListener {

        List<Chapter> chapterList;

        public MoreClick(List<Chapter> chapterList) {
            this.chapterList = chapterList;
        }

        @Override
        public void onClick(View v) {
            DownloadManagerActivity.startInstanceActivity(CourseDetailActivity.this, chapterList, course);
        }
    }

    public void getMaterialFromNet() {
        // Forwards to every material page in the list; a null or empty list makes this a no-op.
        if (fragmentList != null && fragmentList.size() > 0) {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof CourseMaterialFragment) {
                    ((CourseMaterialFragment) fragment).getMaterialFromNet();
                }
            }
        }
    }

    public void setMaterialFromNetError() {
        if (fragmentList != null && fragmentList.size() > 0) {
            for (Fragment fragment : fragmentList) {
                // Pages whose emptyView is null are skipped; otherwise the empty view is switched
                // to its no-network display.
                if (fragment instanceof CourseMaterialFragment) {
                    //设置为无网显示
                    if (((CourseMaterialFragment) fragment).emptyView != null) {
                        ((CourseMaterialFragment) fragment).emptyView.setNetProblem();
                    }
                }
            }
        }
    }

    public ProjectInfo getProjectInfo() {
        // Delegates to the project page at index 0, so like the other bridge methods it needs
        // addTabAndFragment to have run.
        return ((CourseProjectFragment) fragmentList.get(0)).getProjectInfo();
    }
}
