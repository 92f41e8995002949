/*
 * A fragment that shows a grid of topic numbers for the host's topic list; tapping a cell asks the
 * host to show that topic's page. When hosted by PracticeActivity, it also shows the elapsed time
 * and a commit button. Commit scores the local answers and builds a JSON submission with unlock
 * and time data for the current card. It posts the submission, opens PracticeResultActivity with
 * the outcome and finishes the host. When hosted by ResolveActivity, only the grid is shown. A
 * local broadcast receiver restyles the view whenever the view mode changes, and the pending
 * submit call is kept in a field so it can be canceled.
 */
package com.sellatia.fakao.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.MainActivity;
import com.sellatia.fakao.activity.PracticeActivity;
import com.sellatia.fakao.activity.PracticeResultActivity;
import com.sellatia.fakao.activity.ResolveActivity;
import com.sellatia.fakao.adapter.AnswerAdapter;
import com.sellatia.fakao.entry.CacheCardTime;
import com.sellatia.fakao.entry.Card;
import com.sellatia.fakao.entry.Category;
import com.sellatia.fakao.entry.LocalDrawTopic;
import com.sellatia.fakao.entry.PracticeCardCache;
import com.sellatia.fakao.entry.Topic;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.provider.DBManager;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AnswerFragment extends BaseFragment {
    public static final String TAG = "AnswerFragment";
    /**
     * Threshold for objective courses, compared with rightAnswerCount*10/totalScore. That is the
     * score in tenths, truncated by integer division.
     */
    public static final int passLine = 5;
    /**
     * The same tenths threshold, used for subjective courses.
     */
    public static final int subjectivePassLine = 6;
    private AnswerAdapter adapter;
    /**
     * courseType, category and isOverHalfTime are read only from a PracticeActivity host. Under
     * ResolveActivity they keep their defaults: 0, null and false.
     */
    int courseType;
    private GridView gridView;
    private Button commit;
    private TextView time;
    View root;
    Category category;
    boolean isOverHalfTime;
    /**
     * The in-flight submit request. It is replaced on each commit and canceled on resubmit and in
     * onDestroy.
     */
    private Call<BaseResponse> dealResultTwo;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the view-mode action is handled; it reapplies the day or night colors to the
            // existing views.
            if ("com.sellatia.fakao.action.ACTION_VIEW_MODE_CHANGE".equals(intent.getAction())) {
                initNightMode();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.answer_fragment_layout, container, false);
        time = (TextView) v.findViewById(R.id.time);
        gridView = (GridView) v.findViewById(R.id.grid_view);
        commit = (Button) v.findViewById(R.id.commit);
        root = v.findViewById(R.id.root);
        commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dealResult();
            }
        });
        // If the host is neither activity, adapter stays null and the grid has no data.
        if (getActivity() instanceof PracticeActivity) {
            adapter = new AnswerAdapter(getActivity(), ((PracticeActivity) getActivity()).getTopicList());
            category = ((PracticeActivity) getActivity()).getCategory();
            courseType = ((PracticeActivity) getActivity()).getCourseType();
            isOverHalfTime = ((PracticeActivity) getActivity()).isOverHalfTime();
        } else if (getActivity() instanceof ResolveActivity) {
            // Hiding the commit button keeps dealResult, which casts the host to PracticeActivity,
            // from being reached through the button here.
            time.setVisibility(View.GONE);
            commit.setVisibility(View.GONE);
            adapter = new AnswerAdapter(getActivity(), ((ResolveActivity) getActivity()).getTopicList());
        }
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getActivity() instanceof PracticeActivity) {
                    ((PracticeActivity) getActivity()).showNextPage(position);
                } else if (getActivity() instanceof ResolveActivity) {
                    ((ResolveActivity) getActivity()).showNextPage(position);
                }
            }
        });
        // Applies the current mode once before listening, since the receiver only reacts to later
        // changes.
        initNightMode();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_VIEW_MODE_CHANGE");
        // Paired with the unregisterReceiver call in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
        return v;
    }


    private void initNightMode() {
        if (SharedPreferencesUtil.isNightMode(getActivity())) {
            root.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.night_bg));
            time.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_white));
            commit.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_blue_night));
        } else {
            root.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.background_gray2));
            time.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_dark));
            commit.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.text_blue));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the cells from the host's topic list, which may have changed while this fragment
        // was paused.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The null check lets the host send time updates before onCreateView has found the view.
     */
    public void updateTimeView(String time) {
        if (this.time != null) {
            this.time.setText(time);
        }
    }

    @Override
    public void onDestroy() {
        // Canceling makes onFailure see isCanceled(), so no network-failure toast appears for a
        // screen that is gone.
        if (dealResultTwo != null) {
            dealResultTwo.cancel();
        }
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Requires a PracticeActivity host. It scores every topic, sends the submission, and on a
     * successful response with code 0 hands over to the result screen.
     */
    public void dealResult() {
        // The dialog is dismissed in both onResponse and onFailure.
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        JSONObject jsonObject = new JSONObject();
        Map<Integer, LocalDrawTopic> map = ((PracticeActivity) getActivity()).getLocalDrawTopicMap();
        List<Topic> topicList = ((PracticeActivity) getActivity()).getTopicList();
        int done = 0;
        List<JSONObject> data = new ArrayList<>();
        int rightAnswerCount = 0;//答对得分
        int totalScore = 0;//满分多少分
        // Type-1 topics are worth 1 point and all others 2. For example, 3 type-1 topics and 2
        // others give totalScore 3+4=7.
        for (Topic topic : topicList) {
            if (topic.getType().byteValue() == 1) {
                totalScore++;
            } else {
                totalScore += 2;
            }
            JSONObject temp = new JSONObject();
            // Answers are looked up by topic id. A topic with no entry or an empty answer counts
            // as not done and is sent with core 0 and answer "".
            LocalDrawTopic localDrawTopic = map.get(topic.getId());
            temp.put("topicid", topic.getId());
            temp.put("num", topic.getNumber());
            if (localDrawTopic != null && !TextUtils.isEmpty(localDrawTopic.getAnswer())) {
                done++;
                // The per-topic "core" value and rightAnswerCount below share one trimmed
                // case-sensitive comparison, so the two agree on the same answer.
                boolean isRight = topic.getAnswer() != null && topic.getAnswer().trim().equals(localDrawTopic.getAnswer().trim());
                if (isRight) {
                    temp.put("core", topic.getCore());
                } else {
                    temp.put("core", 0);
                }
                temp.put("answer", localDrawTopic.getAnswer());

                if (isRight) {
                    if (topic.getType().byteValue() == 1) {
                        rightAnswerCount++;
                    } else {
                        rightAnswerCount += 2;
                    }
                }
            } else {
                temp.put("core", 0);
                temp.put("answer", "");
            }
            data.add(temp);
        }
        jsonObject.put("data", data);
        // Integer division of the host's in-activity time by 60, so a value of 59 gives 0. The
        // useTime values below are floored at 1 instead.
        jsonObject.put("cosTime", ((PracticeActivity) getActivity()).getInActivityTime() / 60);
        jsonObject.put("done", done);
        jsonObject.put("examId", ((PracticeActivity) getActivity()).getExamId());
        jsonObject.put("paperId", ((PracticeActivity) getActivity()).getPaperId());
        jsonObject.put("userId", MyApplication.getMyApplication().getUserInfo().getId());
        if (courseType == 5) {
            jsonObject.put("isRecommend", 1);
        }
        final PracticeCardCache cardCache = ((PracticeActivity) getActivity()).getPracticeCardCache();
        // Card, course, useTime and isLock are sent only when the host has a card cache.
        if (cardCache != null) {
            jsonObject.put("cardId", cardCache.getCard().getId());
            jsonObject.put("courseId", cardCache.getCourse().getId());
            MyLog.d("zch", "type=" + courseType + "  halfTime=" + isOverHalfTime + " " +
                    "rightAnswerCount=" + rightAnswerCount + " total" + topicList.size());
            //主观题课程：得分率达到subjectivePassLine、超过半程时间或卡片已学/未学时解锁(isLock=2)
            if (cardCache.getCourse().getIsSubjective() == 1) {
                // A rightAnswerCount above 0 means at least one topic exists, so totalScore is
                // nonzero before dividing. For example, with totalScore 10, 6 points give 60/10=6
                // and unlock, while 5 points give 5 and stay locked. Over half time, or a card
                // status of doneStudy or unStudy, also unlocks.
                if ((rightAnswerCount > 0 && rightAnswerCount * 10 / totalScore >= subjectivePassLine) ||
                        isOverHalfTime || cardCache.getCard().getStatus() == Card.doneStudy ||
                        cardCache.getCard().getStatus() == Card.unStudy) {
                    // useTime is the same sum in every branch; only isLock differs, 2 for unlocked
                    // and 1 for locked.
                    jsonObject.put("useTime", getCacheInActivityTime(cardCache) + getPracticeTime());
                    jsonObject.put("isLock", 2);
                } else {
                    jsonObject.put("useTime",  getCacheInActivityTime(cardCache) + getPracticeTime());
                    jsonObject.put("isLock", 1);
                }
            } else {
                //客观题课程：课程类型1、2且卡片未完成时按得分率与做题次数判断是否解锁，其余直接解锁
                if ((courseType == 2 || courseType == 1) &&
                        ((PracticeActivity) getActivity()).getStatus() != Card.doneStudy &&
                        ((PracticeActivity) getActivity()).getStatus() != Card.unStudy &&
                        MainActivity.getCurrentAppType() != MainActivity.typeFashuo) {
                    // Per-card study record from preferences; its draw count decides the
                    // time-based and course-type-1 unlock paths.
                    CacheCardTime cacheCardTime = SharedPreferencesUtil.getLastStudyTime(getActivity(), cardCache.getCard().getId());
                    MyLog.d("zch", "drawsTimes=" + cacheCardTime.getDrawTopicTimes());
                    // With passLine 5 and totalScore 7, 4 points give 40/7=5 and unlock, while 3
                    // points give 4. A draw count above 0 unlocks course type 1 whatever the
                    // score, and course type 2 only when over half time.
                    if ((rightAnswerCount > 0 && rightAnswerCount * 10 / totalScore >= passLine) ||
                            (isOverHalfTime && cacheCardTime.getDrawTopicTimes() > 0) ||
                            (cacheCardTime.getDrawTopicTimes() > 0 && courseType == 1) ||
                            cardCache.getCard().getStatus() == Card.doneStudy || cardCache.getCard().getStatus() == Card.unStudy) {
                        jsonObject.put("useTime", getCacheInActivityTime(cardCache) + getPracticeTime());
                        jsonObject.put("isLock", 2);
                    } else {
                        jsonObject.put("useTime", getCacheInActivityTime(cardCache) + getPracticeTime());
                        jsonObject.put("isLock", 1);
                    }
                } else {
                    // Objective cards outside the checked case are unlocked directly.
                    jsonObject.put("useTime", getCacheInActivityTime(cardCache) + getPracticeTime());
                    jsonObject.put("isLock", 2);
                }
            }
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        // Canceling the previous call leaves only one live submission when commit is tapped twice.
        // The canceled call's onFailure skips the toast.
        if (dealResultTwo != null) {
            dealResultTwo.cancel();
        }
        dealResultTwo = RestClient.getMockApiInterface().dealResultTwo(body);
        dealResultTwo.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // Dismissed before any checks, so the dialog closes whatever the outcome.
                remindDialog.dismiss();
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        // A nonzero business code goes to the shared handler, and the screen stays
                        // open.
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                            // isLock is read back from the JSON that was sent. When the server
                            // returns a nonzero extraData for an unlocked card, both the database
                            // and the preference study times for that card are reset to start
                            // counting again.
                            if (cardCache != null && jsonObject.getIntValue("isLock") == 2 && getActivity() != null) {
                                if (result.getExtraData() != 0) {
                                    DBManager.getInstance().clearLocalStudyTime(getActivity(), cardCache.getCard().getId());//重新计时
                                    SharedPreferencesUtil.saveLastStudyTime(getActivity(), cardCache.getCard().getId(), 0L);//重新计时
                                }
                            }
                            // The response may arrive after the fragment has detached or the host
                            // has begun finishing, so the hand-over is skipped then.
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                // The done count comes back out of the sent JSON, and extraData is
                                // passed on as a boolean (nonzero gives true).
                                PracticeResultActivity.startInstanceActivity(getActivity(), result.getData(), topicList, map, jsonObject.getIntValue("done"), cardCache, category, courseType, isOverHalfTime, result.getExtraData() != 0, 1);
                                ((PracticeActivity) getActivity()).setCommit(true);
                                getActivity().finish();
                            }
                        }
                    } else {
                        MyLog.d(TAG, "dealResultTwo result == null");
                    }
                } else {
                    // Non-2xx HTTP status codes go to the shared HTTP handler with the call's
                    // name.
                    ResponseDeal.dealHttpResponse("dealResultTwo", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                MyLog.e(TAG, "onFailure");
                t.printStackTrace();
                remindDialog.dismiss();
                // Canceled calls also arrive here, from resubmit or onDestroy; only real failures
                // show the toast.
                if (!call.isCanceled()) {
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });

    }

    /**
     * Divides the cache's in-activity time by 60 and floors the result at 1. For example, 150
     * gives 2, 90 gives 1/60→1 and so returns 1, and a null cache gives 1.
     */
    private int getCacheInActivityTime(PracticeCardCache cardCache) {//返回正整数,不能<1
        return cardCache != null && cardCache.getInActivityTime() / 60 > 1 ? (int) (cardCache.getInActivityTime() / 60) : 1;
    }

    /**
     * The same rule applied to the host's in-activity time; it returns 1 when the fragment has no
     * activity.
     */
    private int getPracticeTime() {//返回正整数,不能<1
        return getActivity() != null ? (((PracticeActivity) getActivity()).getInActivityTime() / 60 > 1 ? (int) (((PracticeActivity) getActivity()).getInActivityTime() / 60) : 1) : 1;
    }

}
