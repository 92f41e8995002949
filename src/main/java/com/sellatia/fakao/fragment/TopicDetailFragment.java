/*
 * Shows one practice question as a page inside PracticeActivity. The fragment reads its index from
 * the arguments, takes the Topic and its LocalDrawTopic answer record from the host activity, and
 * builds one row for each option line of the topic's item text. Tapping a row writes the chosen
 * letter or letters into the LocalDrawTopic, stores it back in the activity's map and repaints the
 * rows, and tapping the note icon toggles a mark in the same way. A local broadcast re-applies day
 * or night colours, and collectionTopic sends an add or delete request depending on the topic's
 * current collection flag.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.MainActivity;
import com.sellatia.fakao.activity.PracticeActivity;
import com.sellatia.fakao.entry.LocalDrawTopic;
import com.sellatia.fakao.entry.Topic;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.util.TopicPropertiesUtil;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Instances must be attached to a PracticeActivity, because view setup casts getActivity() to it,
 * and should be built through newInstance so the topicNum argument is present.
 */
public class TopicDetailFragment extends BaseFragment {

    public static final String TAG = "TopicDetailFragment";

    /**
     * Option lines of the topic, split on newlines. updateItemView strips a leading letter-and-dot
     * prefix from each entry in place, so after the first render the array holds display text.
     */
    private String item[];
    private RelativeLayout[] layoutArray;
    private TextView[] itemArray;
    /**
     * Option letters by position: index i labels row i and is the token written into the answer
     * string, so row 2 is C.
     */
    private String[] answerString = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
    private TextView[] label;
    /**
     * Per-row selection state for multiple-choice topics. It is rebuilt from the saved answer on
     * every updateItemView and toggled on tap, and its size of 26 matches the letter cap on rows.
     */
    private boolean[] answerFlag = new boolean[26];
    private TextView time;
    private ImageView answer, note;
    /**
     * Zero-based position of this topic in the activity's topic list; a new LocalDrawTopic stores
     * it one-based as its topic number.
     */
    private int curNum;

    private LinearLayout answerContainer;
    private TextView topicTitle, topicType;
    private View topLayout;
    private View root;

    private Topic topic;
    private LocalDrawTopic localDrawTopic;

    /**
     * Pending collection requests are kept in fields so that onDestroy can cancel them.
     */
    private Call<BaseResponse> addCollection;
    private Call<BaseResponse> deleteCollection;

    /**
     * The index goes into the arguments bundle, which the framework restores when it re-creates
     * the fragment, whereas a constructor parameter would be lost.
     */
    public static TopicDetailFragment newInstance(int topicNum) {
        TopicDetailFragment fragmentOne = new TopicDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("topicNum", topicNum);
        fragmentOne.setArguments(bundle);
        return fragmentOne;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.topic_detail_fragment, container, false);
        answer = (ImageView) v.findViewById(R.id.answer);
        time = (TextView) v.findViewById(R.id.time);
        note = (ImageView) v.findViewById(R.id.note);
        topicType = (TextView) v.findViewById(R.id.topic_type);
        topicTitle = (TextView) v.findViewById(R.id.topic_title);
        answerContainer = (LinearLayout) v.findViewById(R.id.answer_container);
        topLayout = v.findViewById(R.id.top_layout);
        root = v.findViewById(R.id.root);

        // Without arguments curNum keeps its default of 0, so the first topic is shown.
        if (getArguments() != null) {
            curNum = getArguments().getInt("topicNum", 0);
        }

        // Requires an element at curNum in the host list; the answer record is then looked up by
        // the topic's id, not by its position.
        topic = ((PracticeActivity) getActivity()).getTopicList().get(curNum);
        localDrawTopic = ((PracticeActivity) getActivity()).getLocalDrawTopicMap().get(topic.getId());

        // For one app type the label shows the type name and the topic's isLaw text joined by a
        // middle dot; otherwise it shows the type name alone.
        if (MainActivity.getCurrentAppType() == MainActivity.typeFashuo) {
            topicType.setText(String.format("%s · %s", TopicPropertiesUtil.topicTypeToString(topic.getType().byteValue()), topic.getIsLawString()));
        } else {
            topicType.setText(TopicPropertiesUtil.topicTypeToString(topic.getType().byteValue()));
        }
        topicTitle.setText(topic.getTitle());

        // With no saved record yet, a fresh one is created with a one-based number, so index 4
        // becomes topic 5. It enters the activity map only once the user answers or toggles the
        // note.
        if (localDrawTopic == null) {
            localDrawTopic = ((PracticeActivity) getActivity()).createLocalDrawTopic();
            localDrawTopic.setTopicNum(curNum + 1);
            localDrawTopic.setTopicId(topic.getId());
        }

        String topicIdStr = String.valueOf(topic.getTopicId());
        if (topicIdStr.startsWith("1")) {
            topicIdStr.substring(1);
        } else if (topicIdStr.startsWith("2")) {
            String topicIdRe = topicIdStr.substring(1) + "四川";
        }

        // Each newline-separated line becomes one option row. Trailing newlines add no empty rows,
        // because String.split drops trailing empty strings.
        item = topic.getItem().split("\n");
        // Rows are only inflated here; updateItemView, reached through initNightMode below,
        // colours and fills them.
        addAnswerView();
        answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PracticeActivity) getActivity()).showAnswerFragment();
            }
        });
        note = (ImageView) v.findViewById(R.id.note);
        note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A note value of 2 means marked and flips to 1; any other value flips to 2.
                if (localDrawTopic.getNote() == 2) {
                    localDrawTopic.setNote(1);
                } else {
                    localDrawTopic.setNote(2);
                }
                updateImage();
                ((PracticeActivity) getActivity()).getLocalDrawTopicMap().put(topic.getId(), localDrawTopic);
            }
        });

        // Must run after localDrawTopic is settled, because the row repaint and the note icon both
        // read it.
        initNightMode();

        // Lets a page that is already visible recolour itself when the view mode changes; the
        // receiver is unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_VIEW_MODE_CHANGE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
        return v;
    }

    /**
     * Re-runs initNightMode only for the view-mode action; any other action delivered to it is
     * ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sellatia.fakao.action.ACTION_VIEW_MODE_CHANGE".equals(intent.getAction())) {
                initNightMode();
            }
        }
    };

    /**
     * The arrays are sized to the full option count, but at most 26 rows are inflated, one per
     * letter: 30 lines give arrays of length 30 with rows only at indexes 0 to 25. Each label's
     * text size before any resizing is kept in its tag.
     */
    public void addAnswerView() {

        if (item == null || item.length <= 0)
            return;

        layoutArray = new RelativeLayout[item.length];
        itemArray = new TextView[item.length];
        label = new TextView[item.length];

        int itemNum = (item.length < 26 ? item.length : 26);
        for (int i = 0; i < itemNum; i++) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.item_topic_item_layout, answerContainer, false);
            layoutArray[i] = (RelativeLayout) v;
            itemArray[i] = (TextView) v.findViewById(R.id.topic_item);
            label[i] = (TextView) v.findViewById(R.id.label);
            label[i].setTag(label[i].getTextSize());
            answerContainer.addView(v);
        }
    }

    /**
     * Repaints every row from the answer string in localDrawTopic, choosing day or night drawables
     * first, and attaches a fresh click listener to each row on every call. It runs on first show,
     * on each mode change and after each tap.
     */
    public void updateItemView() {
        if (item == null || item.length == 0)
            return;

        int bg, bgCheck;
        int textColorN, textColorCheck;
        int singleBg, singleBgCheck;
        int multiBg, multiBgCheck;


        if (SharedPreferencesUtil.isNightMode(getActivity())) {
            bg = R.drawable.shape_single_night_bg;
            bgCheck = R.drawable.shape_round_item_blue_night;
            textColorN = ContextCompat.getColor(getActivity(), R.color.text_color_white);
            textColorCheck = ContextCompat.getColor(getActivity(), R.color.white);

            singleBg = R.drawable.single_circle_n_night;
            singleBgCheck = R.drawable.single_circle_p_night;
            multiBg = R.drawable.multi_n_night;
            multiBgCheck = R.drawable.multi_check_night;

        } else {
            bg = R.drawable.shape_round_white;
            bgCheck = R.drawable.shape_round_bluef9;
            textColorN = ContextCompat.getColor(getActivity(), R.color.text_dark);
            textColorCheck = ContextCompat.getColor(getActivity(), R.color.white);

            singleBg = R.drawable.single_circle_n_day;
            singleBgCheck = R.drawable.single_circle_p_day;
            multiBg = R.drawable.multi_n_day;
            multiBgCheck = R.drawable.multi_check_day;
        }

        // Uses the same 26-row cap as addAnswerView, so the indexes stay inside the inflated rows.
        int itemNum = (item.length < 26 ? item.length : 26);

        for (int i = 0; i < itemNum; i++) {

            // Drops a leading letter plus an ASCII or full-width dot: "B. Yes" trims to itself and
            // substring(2) leaves " Yes". A later pass strips again only if the remaining text
            // itself starts with such a prefix.
            for (int j = 0; j < answerString.length; j++) {
                if (item[i].trim().startsWith(answerString[j] + ".") || item[i].trim().startsWith(answerString[j] + "．")) {
                    item[i] = item[i].trim().substring(2);
                    break;
                }
            }

            // Selection is a substring test on the stored answer, so "A,C" marks rows 0 and 2.
            // answerFlag mirrors the result, so the next multiple-choice tap starts from what is
            // shown.
            if (localDrawTopic.getAnswer() != null && localDrawTopic.getAnswer().contains(answerString[i])) {
                // Type 1 uses the single-choice circle drawables; every other type uses the
                // multiple-choice ones.
                if (topic.getType() == 1) {
                    label[i].setBackgroundResource(singleBgCheck);
                } else {
                    label[i].setBackgroundResource(multiBgCheck);
                }
                layoutArray[i].setBackgroundResource(bgCheck);

                itemArray[i].setTextColor(textColorCheck);
                label[i].setTextColor(textColorCheck);
                answerFlag[i] = true;
            } else {
                if (topic.getType() == 1) {
                    label[i].setBackgroundResource(singleBg);
                } else {
                    label[i].setBackgroundResource(multiBg);
                }
                layoutArray[i].setBackgroundResource(bg);

                itemArray[i].setTextColor(textColorN);
                label[i].setTextColor(textColorN);
                answerFlag[i] = false;
            }
            label[i].setText(answerString[i]);
            itemArray[i].setText(item[i]);
            TopicPropertiesUtil.resizeText(getActivity(), label[i], itemArray[i]);
            // After resizing, the label becomes a square of 1.4 times its text size, so a 20px
            // text gives a 28px box; the cast truncates fractions.
            ViewGroup.LayoutParams params = label[i].getLayoutParams();
            params.width = (int) (label[i].getTextSize() * 1.4);
            params.height = (int) (label[i].getTextSize() * 1.4);
            label[i].setLayoutParams(params);

            layoutArray[i].setFocusable(true);
            layoutArray[i].setClickable(true);
            // The row index stored in the tag tells the listener which letter was tapped.
            layoutArray[i].setTag(i);
            layoutArray[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int flag = (int) v.getTag();
                    // Single choice replaces the whole answer with one letter and, when auto
                    // paging is on, moves to the next page.
                    if (topic.getType() == 1) {
                        localDrawTopic.setAnswer(answerString[flag]);
                        updateItemView();
                        if (SharedPreferencesUtil.isAutoPage(getActivity())) {
                            ((PracticeActivity) getActivity()).showNextPage(curNum + 1);
                        }
                    } else {
                        // Multiple choice flips this row's flag, then rebuilds the answer from all
                        // flags in letter order, separated by commas. With flags set on rows 2 and
                        // then 0 the answer is "A,C", and clearing every flag leaves an empty
                        // string.
                        String addAnswer = answerString[flag];
                        answerFlag[flag] = !answerFlag[flag];
                        localDrawTopic.setAnswer("");
                        int itemNum = (item.length < 26 ? item.length : 26);
                        for (int i = 0; i < itemNum; i++) {
                            if (answerFlag[i]) {
                                if (TextUtils.isEmpty(localDrawTopic.getAnswer())) {
                                    localDrawTopic.setAnswer(answerString[i]);
                                } else {
                                    localDrawTopic.setAnswer(localDrawTopic.getAnswer() + "," + answerString[i]);
                                }
                            }
                        }
                        updateItemView();
                    }

                    ((PracticeActivity) getActivity()).getLocalDrawTopicMap().put(topic.getId(), localDrawTopic);

                }
            });

        }
    }

    /**
     * Chooses day or night colours for the fixed views. The type label is blue when the topic's
     * isLaw is 1 or the app type is typeFakao, and yellow otherwise. It then resizes the title and
     * repaints the rows and the note icon, since both depend on the mode.
     */
    private void initNightMode() {

        if (SharedPreferencesUtil.isNightMode(getActivity())) {
            root.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.night_bg));
            topLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.night_card_bg));
            topicTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_white));
            time.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_white));
            answer.setImageResource(R.drawable.icon_answer_night);
            if (topic.getIsLaw() == 1 || MainActivity.getCurrentAppType() == MainActivity.typeFakao) {
                topicType.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_blue40));
                topicType.setBackgroundResource(R.drawable.shape_round_text_blue10);
            } else {
                topicType.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_yellow30));
                topicType.setBackgroundResource(R.drawable.shape_round_yellow10);
            }
        } else {
            root.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.background_gray2));
            topLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            topicTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_dark));
            time.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_dark));
            answer.setImageResource(R.drawable.icon_answer);
            if (topic.getIsLaw() == 1 || MainActivity.getCurrentAppType() == MainActivity.typeFakao) {
                topicType.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_blue));
                topicType.setBackgroundResource(R.drawable.shape_round_blue);
            } else {
                topicType.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_yellow));
                topicType.setBackgroundResource(R.drawable.shape_round_yellow);
            }
        }

        TopicPropertiesUtil.resizeText(getActivity(), topicTitle);

        updateItemView();

        updateImage();
    }

    /**
     * The null check lets the host push time text before onCreateView has bound the view.
     */
    public void updateTimeView(String time) {
        if (this.time != null) {
            this.time.setText(time);
        }
    }

    /**
     * A note value of 2 shows the marked icon in either mode; otherwise the unmarked icon follows
     * the night setting.
     */
    public void updateImage() {
        if (localDrawTopic.getNote() == 2) {
            note.setImageResource(R.drawable.icon_problem2);
        } else {
            if (SharedPreferencesUtil.isNightMode(getActivity())) {
                note.setImageResource(R.drawable.card_notmark_night);
            } else {
                note.setImageResource(R.drawable.card_notmark);
            }
        }
    }

    /**
     * A cancelled Retrofit call reports to onFailure with isCanceled true, and both callbacks
     * return early in that case.
     */
    @Override
    public void onDestroy() {
        if (addCollection != null)
            addCollection.cancel();
        if (deleteCollection != null)
            deleteCollection.cancel();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Sends userId and topicId as a JSON body. A collection flag of 1 means the topic is already
     * collected, so the delete endpoint is called; a null or any other value calls add.
     * remindDialog stays up until a response or a failure other than cancellation arrives.
     */
    public void collectionTopic() {

        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("topicId", topic.getId());

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());

        if (topic.getCollection() != null && topic.getCollection() == 1) {
            deleteCollection = RestClient.getMockApiInterface().deleteCollection(body);
            deleteCollection.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    remindDialog.dismiss();
                    MyLog.d(TAG, "Status Code = " + response.code());
                    if (response.isSuccessful()) {
                        // request successful
                        BaseResponse result = response.body();
                        if (result != null) {
                            // A body code of 0 means success; any other code is passed to
                            // ResponseDeal.
                            if (result.getCode() != 0) {
                                ResponseDeal.dealResponse(result);
                            } else {
                                // Clears the flag on this fragment's topic and on the list entry
                                // at curNum, so the next call chooses add.
                                topic.setCollection(0);
                                List<Topic> topicList = ((PracticeActivity) getActivity()).getTopicList();
                                // Skips the list update when curNum is no longer a valid index.
                                if (topicList != null && topicList.size() > curNum) {
                                    topicList.get(curNum).setCollection(0);
                                }
                                updateImage();
                                MyApplication.getMyApplication().toast("取消收藏成功", 0);
                            }
                        } else {
                            MyLog.d(TAG, "deleteCollection result == null");
                        }
                    } else {
                        ResponseDeal.dealHttpResponse("deleteCollection", response.code());
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    // A cancel from onDestroy ends here, leaving the dialog and views untouched.
                    if (call.isCanceled()) {
                        return;
                    }
                    MyLog.e(TAG, "onFailure");
                    t.printStackTrace();
                    remindDialog.dismiss();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            });
        } else {
            // Same request body as the delete branch, sent to the add endpoint.
            addCollection = RestClient.getMockApiInterface().addCollection(body);
            addCollection.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    remindDialog.dismiss();
                    MyLog.d(TAG, "Status Code = " + response.code());
                    if (response.isSuccessful()) {
                        // request successful
                        BaseResponse result = response.body();
                        if (result != null) {
                            // A body code of 0 means success; any other code is passed to
                            // ResponseDeal.
                            if (result.getCode() != 0) {
                                ResponseDeal.dealResponse(result);
                            } else {
                                // Marks the list entry at curNum as collected, skipping the first
                                // update when curNum is no longer a valid index.
                                List<Topic> topicList = ((PracticeActivity) getActivity()).getTopicList();
                                if (topicList != null && topicList.size() > curNum) {
                                    topicList.get(curNum).setCollection(1);
                                }
                                ((PracticeActivity) getActivity()).getTopicList().get(curNum).setCollection(1);
                                updateImage();
                                MyApplication.getMyApplication().toast("收藏成功", 0);
                            }
                        } else {
                            MyLog.d(TAG, "addCollection result == null");
                        }
                    } else {
                        ResponseDeal.dealHttpResponse("addCollection", response.code());
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    // A cancel from onDestroy ends here, leaving the dialog and views untouched.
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
    }
}
