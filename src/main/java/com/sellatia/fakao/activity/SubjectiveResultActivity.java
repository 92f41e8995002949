/*
 * Shows the graded result of one subjective answer record: a total score, optional timing, and one
 * row per question listing the points that were matched or missed. The Subjective model comes
 * either as a JSON "data" extra or, when that is absent or has no positive id, from the server by
 * recordId in getResolve, whose response replaces the field and calls refreshView again. Both
 * inner adapters read the shared subjective field directly, so it must be loaded before
 * ScoreAdapter is attached. isPosted controls the feedback action in the title bar, is set once
 * feedback succeeds, and is returned to the caller in onBackPressed. Local broadcasts re-theme the
 * screen for night mode and update the model's note.
 */
package com.sellatia.fakao.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.Subjective;
import com.sellatia.fakao.entry.SubjectiveResult;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.util.TopicPropertiesUtil;
import com.sellatia.fakao.widget.TitleView;
import com.zhy.view.flowlayout.FlowLayout;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

public class SubjectiveResultActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Both values are compared with subjective.getStyle(): a lunshuType record is shown without
     * scores in refreshView, and a jiandaType record gets no conclusion chips in ScoreAdapter.
     */
    public static int lunshuType = 3;
    public static int jiandaType = 4;
    String TAG = "SubjectiveResultActivity";
    /**
     * Defaults to 0 when the extra is missing, as in the "data" overload; the same value is sent
     * to the server, handed to the feedback screen and returned to the caller.
     */
    int recordId;
    /**
     * When true, the feedback action (rightText1) stays hidden. onActivityResult sets it after a
     * successful feedback, and onBackPressed reports it.
     */
    boolean isPosted;
    /**
     * Minutes passed in by the caller. The default of -1 fails the `_cosTime >= 0` test in
     * refreshView, which keeps timeLayout hidden.
     */
    int _cosTime;
    /**
     * Model shared by refreshView, both adapters and the click handlers. A successful getResolve
     * response replaces it, and receiverNote changes it in place.
     */
    Subjective subjective;
    TitleView titleView;
    View root;
    TextView errorView;
    TextView score, cosTime, cosTimeLabel, suggestTime;
    ListView listView;
    /**
     * Holds the most recent request so onDestroy can cancel it. Each getResolve call overwrites
     * it, so only the latest request can be cancelled.
     */
    Call<BaseResponse> getSubjectiveResolve;
    View checkResolveBtn, timeLayout;
    /**
     * Only refreshView creates it, and only when the record has questions; initNightMode uses it,
     * if present, to redraw the rows in the new colours.
     */
    ScoreAdapter scoreAdapter;

    /**
     * Launches by id only. onCreate then has no usable subjective and loads it with getResolve.
     * Both overloads use request code 0.
     */
    public static void startInstanceActivity(Activity context, int recordId, boolean isPosted, int cosTime) {
        Intent intent = new Intent();
        intent.setClass(context, SubjectiveResultActivity.class);
        intent.putExtra("recordId", recordId);
        intent.putExtra("isPosted", isPosted);
        intent.putExtra("cosTime", cosTime);
        context.startActivityForResult(intent, 0);
    }

    /**
     * Launches with an already serialized Subjective. recordId is not put in the intent, so it
     * reads back as 0.
     */
    public static void startInstanceActivity(Activity context, String data, boolean isPosted, int cosTime) {
        Intent intent = new Intent();
        intent.setClass(context, SubjectiveResultActivity.class);
        intent.putExtra("data", data);
        intent.putExtra("isPosted", isPosted);
        intent.putExtra("cosTime", cosTime);
        context.startActivityForResult(intent, 0);
    }

    @Override
    protected void onDestroy() {
        // Both receivers were registered at the end of onCreate and must be removed here, or they
        // would keep calling into a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverNote);
        // Cancelling keeps the Retrofit callback from touching views after destroy; onFailure
        // checks isCanceled and skips its error UI in that case.
        if (getSubjectiveResolve != null) {
            getSubjectiveResolve.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subjective_result);
        recordId = getIntent().getIntExtra("recordId", 0);
        isPosted = getIntent().getBooleanExtra("isPosted", false);
        _cosTime = getIntent().getIntExtra("cosTime", -1);
        // A missing "data" extra leaves subjective unusable, which the id check below turns into a
        // server fetch.
        subjective = JSON.parseObject(getIntent().getStringExtra("data"), Subjective.class);
        checkResolveBtn = findViewById(R.id.check_resolve);
        titleView = findViewById(R.id.title_view);
        root = findViewById(R.id.root);
        errorView = findViewById(R.id.error_view);
        score = findViewById(R.id.score);
        listView = findViewById(R.id.list_view);
        cosTime = findViewById(R.id.cos_time);
        cosTimeLabel = findViewById(R.id.cos_time_label);
        suggestTime = findViewById(R.id.suggest_time);
        timeLayout = findViewById(R.id.time_layout);
        titleView.setTitle("批改结果");
        titleView.setBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // rightText1 is the feedback action. It passes the current model, including any note
        // received since, together with recordId; the result comes back in onActivityResult.
        titleView.rightText1.setText("报错");
        titleView.rightText1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SubjectiveFeedbackActivity.startInstanceActivity(SubjectiveResultActivity.this, JSON.toJSONString(subjective), recordId);
            }
        });
        checkResolveBtn.setOnClickListener(this);
        errorView.setOnClickListener(this);
        // Hidden for posted records. ScoreAdapter may make it visible again while rows are drawn,
        // but only when isPosted is false.
        if (isPosted) {
            titleView.rightText1.setVisibility(View.GONE);
        }
        // Starts hidden; refreshView shows it only once both the suggested and the elapsed time
        // are known.
        timeLayout.setVisibility(View.GONE);
        // Passed data counts only if it parsed to a record with a positive id; anything else is
        // fetched from the server.
        if (subjective != null && subjective.getId() > 0) {
            refreshView();
        } else {
            getResolve();
        }
        // Runs after the synchronous refreshView branch, so when data was passed in, the adapter
        // already exists and is refreshed with the theme colours.
        initNightMode();
        // Action strings must match the senders exactly, and the onReceive checks repeat them.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_VIEW_MODE_CHANGE");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
        IntentFilter intentFilterNote = new IntentFilter();
        intentFilterNote.addAction("com.sellatia.fakao.action.ACTION_ADD_SUBJECTIVE_NOTE");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverNote, intentFilterNote);
    }

    /**
     * Fills the header and list from subjective, which must be non-null. Timing example:
     * answerTime 20 plus readTime 10 gives time 30; with _cosTime 25 the row shows 25 against 30.
     * With time 0 or _cosTime -1 the row stays hidden.
     */
    private void refreshView() {
        int time = subjective.getAnswerTime() + subjective.getReadTime();
        if (time > 0 && _cosTime >= 0) {
            timeLayout.setVisibility(View.VISIBLE);
            cosTime.setText(String.format("%s分钟", _cosTime));
            suggestTime.setText(String.format("/建议时间%s分钟", time));
        } else {
            timeLayout.setVisibility(View.GONE);
        }
        // For lunshuType, errorView is reused as a plain message: its retry click is removed, the
        // list is hidden and the score is blanked.
        if (subjective.getStyle() == lunshuType) {
            listView.setVisibility(View.GONE);
            errorView.setText("该题不作批改，请查看解析");
            errorView.setOnClickListener(null);
            score.setText("");
        } else {
            // Total is the sum of the per-question scores as a float, e.g. 3.5 + 4 shows "7.5" and
            // 3 + 4 shows "7.0". With no questions, no adapter is set and the score keeps its
            // layout text.
            if (subjective.getQuestions() != null && subjective.getQuestions().size() > 0) {
                float _score = 0f;
                for (Subjective.QuestionsBean questionsBean : subjective.getQuestions()) {
                    _score += questionsBean.getScore();
                }
                score.setText(String.valueOf(_score));
                scoreAdapter = new ScoreAdapter();
                listView.setAdapter(scoreAdapter);
            }
            // Hides the retry view that getResolve's onResponse made visible before calling here.
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the night-mode preference again on every call, so it works both at creation and when
     * the mode-change broadcast arrives. Notifying the adapter makes getView run again, and
     * getView reads the same preference for each row.
     */
    private void initNightMode() {
        if (SharedPreferencesUtil.isNightMode(this)) {
            titleView.setBackgroundColor(ContextCompat.getColor(this, R.color.night_card_bg));
            titleView.title.setTextColor(ContextCompat.getColor(this, R.color.night_text_title));
            titleView.rightText1.setTextColor(ContextCompat.getColor(this, R.color.dark_red_color_night));
            titleView.back.setImageResource(R.drawable.ic_back_night);
            cosTimeLabel.setTextColor(ContextCompat.getColor(this, R.color.night_text_title));
            suggestTime.setTextColor(ContextCompat.getColor(this, R.color.night_text_title));
            cosTime.setTextColor(ContextCompat.getColor(this, R.color.item_blue_night));
            root.setBackgroundColor(ContextCompat.getColor(this, R.color.night_bg));
            checkResolveBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.blue93));
            setStatusBar(ContextCompat.getColor(this, R.color.night_card_bg));
        } else {
            titleView.setBackgroundColor(Color.WHITE);
            titleView.title.setTextColor(ContextCompat.getColor(this, R.color.text_dark));
            titleView.rightText1.setTextColor(ContextCompat.getColor(this, R.color.dark_red_color));
            titleView.back.setImageResource(R.drawable.ic_back_day);
            cosTimeLabel.setTextColor(ContextCompat.getColor(this, R.color.text_gray2_input));
            cosTime.setTextColor(ContextCompat.getColor(this, R.color.item_blue));
            suggestTime.setTextColor(ContextCompat.getColor(this, R.color.text_gray2_input));
            root.setBackgroundColor(ContextCompat.getColor(this, R.color.background_gray2));
            checkResolveBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.text_blue));
            setStatusBar(Color.WHITE);
        }
        if (scoreAdapter != null) {
            scoreAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Re-themes the open screen when another part of the app broadcasts a view-mode change.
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
     * Stores a newly added note on the model, so the next serialization (detail screen or
     * feedback) carries it. Empty or missing notes are ignored, which keeps any earlier note.
     */
    private BroadcastReceiver receiverNote = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sellatia.fakao.action.ACTION_ADD_SUBJECTIVE_NOTE".equals(intent.getAction())) {
                String note = intent.getStringExtra("note");
                if (!TextUtils.isEmpty(note))
                    subjective.setNote(note);
            }
        }
    };

    /**
     * Only a RESULT_OK from the feedback request code counts. Afterwards the action stays hidden,
     * and the posted state is passed back to the caller on exit.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SubjectiveFeedbackActivity.codeFeedback && resultCode == RESULT_OK) {
            isPosted = true;
            MyApplication.getMyApplication().toast("提交成功", Toast.LENGTH_SHORT);
            titleView.rightText1.setVisibility(View.GONE);
        }
    }

    /**
     * The resolve button opens the detail screen when a model is loaded, and otherwise retries the
     * fetch. Tapping the error view retries and hides it until the response makes it visible
     * again.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check_resolve:
                if (subjective != null) {
                    SubjectiveDetailActivity.startInstanceActivity(this, JSON.toJSONString(subjective), null, SubjectiveDetailActivity.typeResolve);
                } else {
                    getResolve();
                }
                break;
            case R.id.error_view:
                getResolve();
                errorView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * setResult must run before super.onBackPressed finishes the activity, otherwise the caller
     * gets no recordId or isPosted. The result is RESULT_OK on every exit through back.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("recordId", recordId);
        intent.putExtra("isPosted", isPosted);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    /**
     * Fetches the record by recordId and the logged-in user's id, showing the inherited
     * remindDialog for the duration. The dialog is shown only if not already showing, so repeated
     * retries do not stack it.
     */
    private void getResolve() {
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("recordId", recordId);
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        okhttp3.RequestBody body = okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        getSubjectiveResolve = RestClient.getStudyApiInterface().getSubjectiveByRecordId(body);
        getSubjectiveResolve.enqueue(new retrofit2.Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                remindDialog.dismiss();
                // Made visible on every completed response as a retry target. A successful load
                // then hides it in refreshView, except for lunshuType, where it carries the
                // message instead. A non-zero code, an empty body or empty data leaves it shown.
                errorView.setVisibility(View.VISIBLE);
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        // A non-zero business code is handed to ResponseDeal, and the screen keeps
                        // whatever it showed before.
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            if (TextUtils.isEmpty(result.getData())) {
                                MyApplication.getMyApplication().toast("获取结果异常", Toast.LENGTH_SHORT);
                            } else {
                                // Replaces the shared model; refreshView then builds a new
                                // ScoreAdapter over the new question list.
                                subjective = JSON.parseObject(result.getData(), Subjective.class);
                                refreshView();
                            }
                        }
                    } else {
                        MyLog.d(TAG, "getDetailRecord result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getDetailRecord", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                MyLog.e(TAG, "getDetailRecord onFailure");
                t.printStackTrace();
                remindDialog.dismiss();
                // A cancel from onDestroy also arrives here, and the check skips touching views
                // and the failure toast in that case.
                if (!call.isCanceled()) {
                    errorView.setVisibility(View.VISIBLE);
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * Builds one row per question in subjective, reading the field at draw time rather than
     * keeping a copy. getItem and getItemId are placeholders, since rows are built from the
     * position alone.
     */
    class ScoreAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return subjective.getQuestions().size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Read once per row for the score span and backgrounds; the text colours below query
            // the preference again.
            boolean isNight = SharedPreferencesUtil.isNightMode(SubjectiveResultActivity.this);
            Holder holder;
            // Standard holder reuse: a recycled row carries its Holder in the tag, which is why
            // every section is reset further down.
            if (convertView == null) {
                convertView = LayoutInflater.from(SubjectiveResultActivity.this).inflate(R.layout.item_score, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            if (SharedPreferencesUtil.isNightMode(SubjectiveResultActivity.this)) {
                holder.title.setTextColor(ContextCompat.getColor(SubjectiveResultActivity.this, R.color.gray666));
                holder.score.setTextColor(ContextCompat.getColor(SubjectiveResultActivity.this, R.color.text_color_white));
                holder.conclusionLabel.setTextColor(ContextCompat.getColor(SubjectiveResultActivity.this, R.color.gray666));
            } else {
                holder.title.setTextColor(ContextCompat.getColor(SubjectiveResultActivity.this, R.color.text_dark));
                holder.score.setTextColor(ContextCompat.getColor(SubjectiveResultActivity.this, R.color.text_dark));
                holder.conclusionLabel.setTextColor(ContextCompat.getColor(SubjectiveResultActivity.this, R.color.text_dark));
            }
            // Numbers rows from 1, so position 0 shows as question 1.
            holder.title.setText(String.format("题目%s", position + 1));
            // setText replaces any earlier text on a recycled row before the two appends. Example:
            // goal 10 and score 6 give the full-marks text with 10, then 6 in red, then the unit.
            holder.score.setText(String.format("满分%s分，得分", subjective.getQuestions().get(position).getGoal()));
            SpannableString string = new SpannableString(String.valueOf(subjective.getQuestions().get(position).getScore()));
            ForegroundColorSpan foregroundColorSpan;
            // The span covers the whole score string, from 0 to its length, so only the numeric
            // score is coloured.
            string.setSpan(foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(isNight ? R.color.deep_red_color_night : R.color.red3c)), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.score.append(string);
            holder.score.append("分");
            // Every section is hidden and every flow emptied first, because a recycled row still
            // holds the chips of another question; the child-count checks below decide what to
            // show again.
            holder.wrongLayout.setVisibility(View.GONE);
            holder.correctLayout.setVisibility(View.GONE);
            holder.conclusionLabel.setVisibility(View.GONE);
            holder.correct.removeAllViews();
            holder.wrong.removeAllViews();
            holder.wrongLayoutLaw.setVisibility(View.GONE);
            holder.correctLayoutLaw.setVisibility(View.GONE);
            holder.lawLabel.setVisibility(View.GONE);
            holder.correctLaw.removeAllViews();
            holder.wrongLaw.removeAllViews();
            holder.contentBg.setBackgroundResource(isNight ? R.drawable.shape_single_night_bg : R.drawable.shape_round_white);
            // The grading result for the question. A code of 0 with a data object yields chips;
            // any other code, or missing data, shows the message text in the conclusion label.
            // jiandaType skips this block entirely.
            JSONObject object = subjective.getQuestions().get(position).getReadingResult();
            if (object != null && subjective.getStyle() != jiandaType) {
                holder.conclusionLabel.setVisibility(View.VISIBLE);
                if (object.getIntValue("code") == 0 && object.getJSONObject("data") != null) {
                    holder.conclusionLabel.setText("结论：");
                    // Either array may be absent, giving a null list; the size checks below then
                    // add nothing.
                    final JSONArray result = object.getJSONObject("data").getJSONArray("detail");
                    final JSONArray lawArray = object.getJSONObject("data").getJSONArray("lawDetail");
                    // Converts the JSONArray to text and parses it again to get typed
                    // SubjectiveResult lists.
                    final List<SubjectiveResult> subjectiveResultList = result == null ? null : JSON.parseArray(result.toString(), SubjectiveResult.class);
                    final List<SubjectiveResult> lawList = lawArray == null ? null : JSON.parseArray(lawArray.toString(), SubjectiveResult.class);
                    if (subjectiveResultList != null && subjectiveResultList.size() > 0) {
                        for (SubjectiveResult subjectiveResult : subjectiveResultList) {
                            // holder.correct is passed only to supply layout params, with
                            // attachToRoot false; the check value below decides which flow
                            // actually receives the view.
                            TextView pointView = (TextView) LayoutInflater.from(SubjectiveResultActivity.this).inflate(R.layout.item_subjective_point, holder.correct, false);
                            pointView.setText(subjectiveResult.getConluse());
                            TopicPropertiesUtil.resizeText(SubjectiveResultActivity.this, pointView);
                            Drawable drawable = null;
                            // A check of exactly 1 marks a matched point (blue, correct flow); any
                            // other value counts as missed (grey, wrong flow). An arrow is added
                            // only when the point has key details, which is also when the click
                            // opens the sheet.
                            if (subjectiveResult.getCheck() == 1) {
                                if (isNight) {
                                    pointView.setBackgroundResource(R.drawable.shape_round_blue_night);
                                    if (subjectiveResult.getKeyDetail() != null && subjectiveResult.getKeyDetail().size() > 0) {
                                        drawable = getResources().getDrawable(R.drawable.arrow_right_blue_small_night);
                                    }
                                } else {
                                    pointView.setBackgroundResource(R.drawable.shape_round_blue);
                                    if (subjectiveResult.getKeyDetail() != null && subjectiveResult.getKeyDetail().size() > 0) {
                                        drawable = getResources().getDrawable(R.drawable.arrow_right_blue_small);
                                    }
                                }
                                holder.correct.addView(pointView);
                            } else {
                                if (isNight) {
                                    pointView.setBackgroundResource(R.drawable.shape_round_gray8f);
                                    if (subjectiveResult.getKeyDetail() != null && subjectiveResult.getKeyDetail().size() > 0) {
                                        drawable = getResources().getDrawable(R.drawable.arrow_right_gray_small_night);
                                    }
                                } else {
                                    pointView.setBackgroundResource(R.drawable.shape_round_gray3_solid);
                                    if (subjectiveResult.getKeyDetail() != null && subjectiveResult.getKeyDetail().size() > 0) {
                                        drawable = getResources().getDrawable(R.drawable.arrow_right_gray_small);
                                    }
                                }
                                holder.wrong.addView(pointView);
                            }
                            if (drawable != null) {
                                // setCompoundDrawables uses the drawable's own bounds, so they are
                                // set to its minimum size first; without this the arrow would have
                                // zero size.
                                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                                pointView.setCompoundDrawables(null, null, drawable, null);
                            }
                            // Points with key details open the bottom sheet; others just toast
                            // their conclusion text.
                            pointView.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (subjectiveResult.getKeyDetail() != null && subjectiveResult.getKeyDetail().size() > 0) {
                                        showPoint(subjectiveResult);
                                    } else {
                                        MyApplication.getMyApplication().toast(subjectiveResult.getConluse(), Toast.LENGTH_SHORT);
                                    }
                                }
                            });
                        }
                        // Shows the feedback action once a row has point chips, unless the record
                        // is posted or of either excluded style. The change is posted to the title
                        // view's queue instead of being made inside getView, and the visibility
                        // test avoids re-posting on every row.
                        if (subjective.getStyle() != lunshuType && subjective.getStyle() != jiandaType && !isPosted && titleView.rightText1.getVisibility() != View.VISIBLE) {
                            titleView.post(new Runnable() {

                                @Override
                                public void run() {
                                    titleView.rightText1.setVisibility(View.VISIBLE);
                                }
                            });
                            MyLog.d("dev", "显示rightText1");
                        }
                    }

                    // Each law conclusion is split on "_": "A_B" gives title A and content B; "A"
                    // gives only a title; "A_B_C" drops C; and "A_" gives ["A"], because split
                    // drops trailing empty strings.
                    if (lawList != null && lawList.size() > 0) {
                        holder.lawLabel.setVisibility(View.VISIBLE);
                        for (SubjectiveResult lawResult : lawList) {
                            View v = LayoutInflater.from(SubjectiveResultActivity.this).inflate(R.layout.item_subjective_law, holder.correct, false);
                            TextView lawTitle = v.findViewById(R.id.law_title);
                            TextView lawContent = v.findViewById(R.id.law_content);

                            // An empty conclusion leaves the freshly inflated view with its layout
                            // defaults and skips resizing.
                            if (!TextUtils.isEmpty(lawResult.getConluse())) {
                                String[] laws = lawResult.getConluse().split("_");
                                if (laws.length > 0) {
                                    lawTitle.setText(laws[0]);
                                    if (laws.length > 1) {
                                        lawContent.setText(laws[1]);
                                    }
                                }
                                TopicPropertiesUtil.resizeText(SubjectiveResultActivity.this, lawTitle, lawContent);
                            }

                            // Same rule as the points: a check of 1 goes to the correct law flow,
                            // anything else to the wrong one.
                            if (lawResult.getCheck() == 1) {
                                if (isNight) {
                                    v.setBackgroundResource(R.drawable.shape_round_blue_night);
                                } else {
                                    v.setBackgroundResource(R.drawable.shape_round_blue);
                                }
                                holder.correctLaw.addView(v);
                            } else {
                                if (isNight) {
                                    v.setBackgroundResource(R.drawable.shape_round_gray8f);
                                } else {
                                    v.setBackgroundResource(R.drawable.shape_round_gray3_solid);
                                }
                                holder.wrongLaw.addView(v);
                            }

                        }
                    }
                } else {
                    holder.conclusionLabel.setText(object.getString("msg"));
                }
            }
            // Sections reappear only if this pass added children, so a question without a
            // conclusion shows only its title and score.
            if (holder.correct.getChildCount() > 0) {
                holder.correctLayout.setVisibility(View.VISIBLE);
            }
            if (holder.wrong.getChildCount() > 0) {
                holder.wrongLayout.setVisibility(View.VISIBLE);
            }
            if (holder.correctLaw.getChildCount() > 0) {
                holder.correctLayoutLaw.setVisibility(View.VISIBLE);
            }
            if (holder.wrongLaw.getChildCount() > 0) {
                holder.wrongLayoutLaw.setVisibility(View.VISIBLE);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            // Applied after all text is set, including the label texts chosen above.
            TopicPropertiesUtil.resizeText(SubjectiveResultActivity.this, holder.title, holder.score, holder.conclusionLabel, holder.lawLabel);
            return convertView;
        }

    }

    /**
     * Caches the item_score lookups so recycled rows skip findViewById. The four flow layouts are
     * filled with chips for each question.
     */
    class Holder {
        TextView title, score, conclusionLabel, lawLabel;
        View correctLayout, wrongLayout, correctLayoutLaw, wrongLayoutLaw, contentBg;
        FlowLayout correct, wrong, correctLaw, wrongLaw;

        public Holder(View root) {
            title = root.findViewById(R.id.title);
            score = root.findViewById(R.id.score);
            correctLayout = root.findViewById(R.id.correct_layout);
            correctLayoutLaw = root.findViewById(R.id.correct_layout_law);
            wrongLayout = root.findViewById(R.id.wrong_layout);
            wrongLayoutLaw = root.findViewById(R.id.wrong_layout_law);
            correct = root.findViewById(R.id.flow_correct);
            wrong = root.findViewById(R.id.flow_wrong);
            conclusionLabel = root.findViewById(R.id.conclusion_label);
            lawLabel = root.findViewById(R.id.law_label);
            contentBg = root.findViewById(R.id.content_bg);
            correctLaw = root.findViewById(R.id.flow_correct_law);
            wrongLaw = root.findViewById(R.id.flow_wrong_law);
        }
    }

    /**
     * Opens a bottom sheet listing a point's key details. It is reached only from a chip click
     * whose keyDetail list is non-empty, so PointAdapter never gets an empty or null list from
     * here.
     */
    private void showPoint(SubjectiveResult subjectiveResult) {
        final BottomSheetDialog sheetDialog = new BottomSheetDialog(this);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_point, null);
        View root = v.findViewById(R.id.root);
        TextView title = v.findViewById(R.id.title);
        if (SharedPreferencesUtil.isNightMode(this)) {
            root.setBackgroundColor(ContextCompat.getColor(this, R.color.night_bg));
            title.setTextColor(ContextCompat.getColor(this, R.color.white));
        } else {
            root.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            title.setTextColor(ContextCompat.getColor(this, R.color.text_dark));
        }
        sheetDialog.setContentView(v);

        // Looked up after setContentView, which places the content inside the dialog's
        // bottom-sheet container; the behaviour is attached to that container.
        View bottomSheetView = sheetDialog.getDelegate().findViewById(android.support.design.R.id.design_bottom_sheet);
        final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // When the sheet is hidden, the dialog is dismissed and the state set back to
                // collapsed. Whenever a drag begins, the expanded state is requested.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    sheetDialog.dismiss();
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        // Fetches the same title view as above, now to set the conclusion text.
        title = v.findViewById(R.id.title);
        TextView close = v.findViewById(R.id.close);
        ListView listView = v.findViewById(R.id.list_view);
        title.setText(subjectiveResult.getConluse());
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sheetDialog.dismiss();
            }
        });
        // The list height is set to the value from DeviceUtil.getScreenWidth, so it does not
        // depend on the number of key details.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DeviceUtil.getScreenWidth(this));
        listView.setLayoutParams(params);
        listView.setAdapter(new PointAdapter(subjectiveResult.getKeyDetail()));
        sheetDialog.show();
    }

    /**
     * Shows one row per key detail, using the list passed in without copying it.
     */
    class PointAdapter extends BaseAdapter {
        List<SubjectiveResult.KeyDetailBean> keyDetailBeanList;

        public PointAdapter(List<SubjectiveResult.KeyDetailBean> keyDetailBeanList) {
            this.keyDetailBeanList = keyDetailBeanList;
        }

        @Override
        public int getCount() {
            return keyDetailBeanList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            PointHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(SubjectiveResultActivity.this).inflate(R.layout.item_keyword_point, parent, false);
                holder = new PointHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (PointHolder) convertView.getTag();
            }
            // Labels count from 1, e.g. position 2 shows keyword number 3.
            holder.label.setText(String.format("关键词(%s)：", position + 1));
            // An empty keyword hides both the keyword and its icon. Otherwise the icon is the
            // correct mark for check 1 and the wrong mark for any other value.
            if (!TextUtils.isEmpty(keyDetailBeanList.get(position).getKeyword())) {
                holder.keyword.setText(keyDetailBeanList.get(position).getKeyword());
                holder.keyword.setVisibility(View.VISIBLE);
                holder.frontImg.setImageResource(keyDetailBeanList.get(position).getCheck() == 1 ? R.drawable.correct_ic : R.drawable.wrong_ic);
                holder.frontImg.setVisibility(View.VISIBLE);
            } else {
                holder.keyword.setVisibility(View.GONE);
                holder.frontImg.setVisibility(View.GONE);
            }
            // The formula goes on a new line after a fixed prefix; an empty formula hides the
            // view, so recycled rows do not show stale text.
            if (!TextUtils.isEmpty(keyDetailBeanList.get(position).getFormula())) {
                holder.describe.setText(String.format("表述：\n%s", keyDetailBeanList.get(position).getFormula()));
                holder.describe.setVisibility(View.VISIBLE);
            } else {
                holder.describe.setVisibility(View.GONE);
            }
            // Colours follow the night-mode preference on each draw, and only a keyword with check
            // 1 gets the highlighted background.
            if (SharedPreferencesUtil.isNightMode(SubjectiveResultActivity.this)) {
                holder.label.setTextColor(ContextCompat.getColor(SubjectiveResultActivity.this, R.color.text_color_white));
                holder.describe.setTextColor(ContextCompat.getColor(SubjectiveResultActivity.this, R.color.text_color_white));
                holder.keyword.setTextColor(ContextCompat.getColor(SubjectiveResultActivity.this, R.color.text_color_white));
                holder.describe.setBackgroundResource(R.drawable.shape_round_forward_black);
                if (keyDetailBeanList.get(position).getCheck() == 1) {
                    holder.keyword.setBackgroundResource(R.drawable.shape_round_yellow_night);
                } else {
                    holder.keyword.setBackgroundResource(R.drawable.shape_round_forward_black);
                }
            } else {
                holder.label.setTextColor(ContextCompat.getColor(SubjectiveResultActivity.this, R.color.text_dark));
                holder.describe.setTextColor(ContextCompat.getColor(SubjectiveResultActivity.this, R.color.text_dark));
                holder.keyword.setTextColor(ContextCompat.getColor(SubjectiveResultActivity.this, R.color.text_dark));
                holder.describe.setBackgroundResource(R.drawable.shape_round_gray);
                if (keyDetailBeanList.get(position).getCheck() == 1) {
                    holder.keyword.setBackgroundResource(R.drawable.shape_round_yellow);
                } else {
                    holder.keyword.setBackgroundResource(R.drawable.shape_round_gray);
                }
            }
            TopicPropertiesUtil.resizeText(SubjectiveResultActivity.this, holder.label, holder.describe, holder.keyword);
            return convertView;
        }
    }

    /**
     * Caches the item_keyword_point lookups for PointAdapter's recycled rows.
     */
    class PointHolder {
        TextView label;
        TextView keyword;
        TextView describe;
        ImageView frontImg;

        public PointHolder(View root) {
            label = root.findViewById(R.id.label);
            keyword = root.findViewById(R.id.keyword);
            describe = root.findViewById(R.id.describe);
            frontImg = root.findViewById(R.id.front_img);
        }
    }

}
