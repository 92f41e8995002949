/*
 * Shows one subjective question parsed from JSON in the launch intent, with a mode chosen by the
 * type extra. In answer mode, one edit box is made per question, and a one-second timer advances
 * elapsed and redraws the countdown. onPause saves the draft and the elapsed time to DBManager,
 * and onCreate restores them. postAnswer sends the non-empty answers, and on code 0 it deletes the
 * draft, opens the result screen and finishes. The other modes show each question's first
 * reference answer. refreshView redraws the note, ask label, text size and day or night colours,
 * and it runs on create, on view mode broadcasts, after a note edit and after a question is added.
 */
package com.sellatia.fakao.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.dialog.AddQuestionDialog;
import com.sellatia.fakao.dialog.HintDialog;
import com.sellatia.fakao.dialog.NightSettingPop;
import com.sellatia.fakao.entry.Subjective;
import com.sellatia.fakao.entry.SubjectiveCache;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.provider.DBManager;
import com.sellatia.fakao.util.DateUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.util.TopicPropertiesUtil;
import com.sellatia.fakao.widget.TitleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One subjective question. typeAnswer answers it against the reading and answering times (the
 * draft is kept in the local store) and posts it for scoring, then shows the result. The other
 * types show the reference answers: typeResolve and typeQuestion with the note and the copy of
 * selected text to the note or the question, typeResolve also with asking a teacher.
 */
public class SubjectiveDetailActivity extends BaseActivity {
    private static final String TAG = "SubjectiveDetailActivity";
    public static final int typeQuestion = 1;
    public static final int typeResolve = 2;
    public static final int typeOnlyResolve = 3;
    public static final int typeAnswer = 4;
    /**
     * Request code used by startAnswerActivity, so the caller gets RESULT_OK back once an answer
     * is posted.
     */
    public static final int codeAnswer = 1030;

    int type, examId;
    Subjective subjective;
    TitleView titleView;
    View root;
    TextView content, note, addNote, time, ask, submit;
    LinearLayout questionLayout;
    List<EditText> answerEdits = new ArrayList<>();
    List<TextView> textViews = new ArrayList<>();
    /**
     * The scoring request in flight. It is cancelled before a new post and in onDestroy.
     */
    Call<BaseResponse> saveAnswer;
    /**
     * Seconds spent on this question, reading time first, then answering time.
     */
    int elapsed;
    /**
     * Set only after a successful post, so the onPause that follows finish() does not re-save the
     * draft that was just deleted.
     */
    boolean posted;
    Handler handler = new Handler();
    /**
     * Each tick adds one second, redraws and re-posts itself, so it runs until removeCallbacks is
     * called in onDestroy or after a successful post.
     */
    Runnable timer = new Runnable() {
        @Override
        public void run() {
            elapsed++;
            showTime();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * title may be null for the default of the type.
     */
    public static void startInstanceActivity(Activity context, String data, String title, int type) {
        Intent intent = new Intent(context, SubjectiveDetailActivity.class);
        intent.putExtra("data", data);
        intent.putExtra("title", title);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    /**
     * Started for a result with codeAnswer. No title extra is set, so the title falls back to the
     * answer-mode default.
     */
    public static void startAnswerActivity(Activity context, String data, int examId) {
        Intent intent = new Intent(context, SubjectiveDetailActivity.class);
        intent.putExtra("data", data);
        intent.putExtra("type", typeAnswer);
        intent.putExtra("examId", examId);
        context.startActivityForResult(intent, codeAnswer);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subjective_detail);
        subjective = JSON.parseObject(getIntent().getStringExtra("data"), Subjective.class);
        // A launch without a type extra gets the read-only reference answer mode. A missing examId
        // becomes 0.
        type = getIntent().getIntExtra("type", typeOnlyResolve);
        examId = getIntent().getIntExtra("examId", 0);
        // A null list is replaced by an empty one, because refreshView calls size() on it and
        // askTeacher adds to it.
        if (subjective.getUserQuestions() == null) {
            subjective.setUserQuestions(new ArrayList<Subjective.UserQuestionsBean>());
        }
        titleView = findViewById(R.id.title_view);
        root = findViewById(R.id.root);
        content = findViewById(R.id.content);
        questionLayout = findViewById(R.id.question_layout);
        note = findViewById(R.id.note);
        addNote = findViewById(R.id.add_note);
        time = findViewById(R.id.time);
        ask = findViewById(R.id.ask);
        submit = findViewById(R.id.submit);

        String title = getIntent().getStringExtra("title");
        titleView.setTitle(!TextUtils.isEmpty(title) ? title : (type == typeAnswer ? "作答" : "解析"));
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView.right1.setImageResource(R.drawable.night_setting);
        titleView.right1.setVisibility(View.VISIBLE);
        titleView.right1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new NightSettingPop(SubjectiveDetailActivity.this).showAsDropDown(v);
            }
        });

        // textViews collects every text that resizeText and the night colours must reach: the
        // stem, each label and each shown reference answer.
        textViews.add(content);
        List<Subjective.QuestionsBean> questions = subjective.getQuestions() == null
                ? new ArrayList<Subjective.QuestionsBean>() : subjective.getQuestions();
        for (int i = 0; i < questions.size(); i++) {
            View v = LayoutInflater.from(this).inflate(R.layout.item_subjective_detail, questionLayout, false);
            TextView label = v.findViewById(R.id.label);
            TextView resolve = v.findViewById(R.id.resolve);
            EditText edit = v.findViewById(R.id.edit_answer);
            // The label numbers questions from 1, so a second question worth 10 points reads
            // "问题2（满分10分）".
            label.setText(String.format("问题%s（满分%s分）", i + 1, questions.get(i).getGoal()));
            textViews.add(label);
            if (type == typeAnswer) {
                resolve.setVisibility(View.GONE);
                // Edit boxes are added in question order, so index i in answerEdits is the index
                // used as the cache key and as qId in postAnswer.
                answerEdits.add(edit);
            } else {
                edit.setVisibility(View.GONE);
                List<Subjective.QuestionsBean.AnswersBean> answers = questions.get(i).getAnswers();
                // Only the first reference answer is shown. A question without answers gets the
                // prefix and nothing after it.
                resolve.setText(String.format("参考答案：%s", answers != null && answers.size() > 0 ? answers.get(0).getAnswerContent() : ""));
                textViews.add(resolve);
                // Selected reference text gets the copy menu in typeQuestion and typeResolve only.
                if (type != typeOnlyResolve) {
                    resolve.setCustomSelectionActionModeCallback(new CopyCallback(resolve));
                }
            }
            questionLayout.addView(v);
        }
        if (type == typeQuestion || type == typeResolve) {
            content.setCustomSelectionActionModeCallback(new CopyCallback(content));
            addNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddSubjectiveNoteActivity.startInstanceActivity(SubjectiveDetailActivity.this, JSON.toJSONString(subjective));
                }
            });
        } else {
            findViewById(R.id.note_layout).setVisibility(View.GONE);
        }
        if (type == typeResolve) {
            MainActivity.getQuestionTimes(2);
            ask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    askTeacher();
                }
            });
        } else {
            ask.setVisibility(View.GONE);
        }
        if (type == typeAnswer) {
            SubjectiveCache cache = DBManager.getInstance().getSubjectiveAnswerBySubjectiveId(this, subjective.getId());
            // Without a saved draft, elapsed starts at 0. With one, time resumes and each edit
            // whose index has a map entry is refilled.
            if (cache != null) {
                elapsed = cache.getInActivityTime();
                for (int i = 0; cache.getAnswerBeanMap() != null && i < answerEdits.size(); i++) {
                    if (cache.getAnswerBeanMap().get(i) != null) {
                        answerEdits.get(i).setText(cache.getAnswerBeanMap().get(i).getAnswer());
                    }
                }
            }
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    postAnswer();
                }
            });
            // Drawn once now, so the countdown is visible before the first tick, which comes one
            // second later.
            showTime();
            handler.postDelayed(timer, 1000);
        } else {
            time.setVisibility(View.GONE);
            submit.setVisibility(View.GONE);
        }
        refreshView();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_VIEW_MODE_CHANGE");
        // Registered on every create and unregistered in onDestroy, so a day/night switch made
        // elsewhere redraws this screen while it exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    private void refreshView() {
        content.setText(subjective.getContent());
        note.setText(TextUtils.isEmpty(subjective.getNote()) ? "暂无笔记" : subjective.getNote());
        addNote.setText(TextUtils.isEmpty(subjective.getNote()) ? "添加笔记" : "编辑笔记");
        // The label switches to viewing answers once the question list has any entry, including
        // one added locally by askTeacher.
        ask.setText(subjective.getUserQuestions().size() > 0 ? "查看答疑" : "提问老师");
        TopicPropertiesUtil.resizeText(this, textViews.toArray(new TextView[textViews.size()]));
        boolean isNight = SharedPreferencesUtil.isNightMode(this);
        root.setBackgroundColor(isNight ? ContextCompat.getColor(this, R.color.night_bg) : Color.WHITE);
        titleView.setBackgroundColor(isNight ? ContextCompat.getColor(this, R.color.night_card_bg) : Color.WHITE);
        titleView.title.setTextColor(ContextCompat.getColor(this, isNight ? R.color.night_text_title : R.color.text_dark));
        titleView.back.setImageResource(isNight ? R.drawable.ic_back_night : R.drawable.ic_back_day);
        for (TextView textView : textViews) {
            textView.setTextColor(ContextCompat.getColor(this, isNight ? R.color.text_color_white : R.color.text_dark));
        }
        for (EditText edit : answerEdits) {
            edit.setTextColor(ContextCompat.getColor(this, isNight ? R.color.text_color_white : R.color.text_dark));
        }
        setStatusBar(isNight ? ContextCompat.getColor(this, R.color.night_card_bg) : Color.WHITE);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sellatia.fakao.action.ACTION_VIEW_MODE_CHANGE".equals(intent.getAction())) {
                refreshView();
            }
        }
    };

    /**
     * Reading time counts down first, then answering time; each end is told once by a hint, and
     * time past the answering time counts on as overtime.
     */
    private void showTime() {
        // Read and answer limits are given in minutes and compared here in seconds. With readTime
        // 5 and answerTime 30, elapsed 120 shows 180 seconds of reading left, elapsed 300 starts
        // the 1800-second answering count, and elapsed 2100 starts overtime at zero.
        int read = subjective.getReadTime() * 60;
        int answer = subjective.getAnswerTime() * 60;
        if (elapsed < read) {
            time.setText(String.format("读题时间 %s", DateUtil.formatMinutesAndSeconds((read - elapsed) * 1000L)));
        } else if (elapsed < read + answer) {
            time.setText(String.format("作答时间 %s", DateUtil.formatMinutesAndSeconds((read + answer - elapsed) * 1000L)));
        } else {
            time.setText(String.format("已超时 %s", DateUtil.formatMinutesAndSeconds((elapsed - read - answer) * 1000L)));
        }
        // The hints fire on exact equality, which holds for one tick only. The guards on read and
        // answer stop a zero limit from firing a hint at elapsed 0.
        if (read > 0 && elapsed == read) {
            new HintDialog(this, HintDialog.typeTopic).show();
        } else if (answer > 0 && elapsed == read + answer) {
            new HintDialog(this, HintDialog.typeAnswer).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only an unposted answer draft is saved. Other modes have no edits and no timer.
        if (type == typeAnswer && !posted) {
            saveCache();
        }
    }

    private void saveCache() {
        SubjectiveCache cache = new SubjectiveCache();
        HashMap<Integer, SubjectiveCache.AnswerBean> map = new HashMap<>();
        for (int i = 0; i < answerEdits.size(); i++) {
            // Text is stored untrimmed under the edit's index, so onCreate can refill each box
            // exactly.
            map.put(i, new SubjectiveCache.AnswerBean(answerEdits.get(i).getText().toString(), i));
        }
        cache.setAnswerBeanMap(map);
        cache.setInActivityTime(elapsed);
        // Time splits at the reading limit: with 300 reading seconds and elapsed 420, topic time
        // is 300 and answer time 120. Before the limit, answer time clamps to 0.
        cache.setTopicTime(Math.min(elapsed, subjective.getReadTime() * 60));
        cache.setAnswerTime(Math.max(0, elapsed - subjective.getReadTime() * 60));
        // The draft is stored under the exam id and the question id. onCreate looks it up by
        // question id, and a successful post deletes it by question id.
        DBManager.getInstance().saveSubjectiveAnswer(this, examId, subjective.getId(), JSON.toJSONString(cache));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AddSubjectiveNoteActivity.codeAddSubjectiveNote && resultCode == RESULT_OK) {
            // The note editor returns the new note in the "note" extra. The local copy is updated
            // and redrawn without refetching.
            subjective.setNote(data.getStringExtra("note"));
            refreshView();
        }
    }

    @Override
    protected void onDestroy() {
        // Stopping the timer keeps it from ticking and redrawing after the activity is destroyed.
        handler.removeCallbacks(timer);
        if (saveAnswer != null) {
            saveAnswer.cancel();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void askTeacher() {
        // An existing question opens the question thread. Otherwise a new one is offered only when
        // MainActivity.canAddQuestion() allows it, and nothing happens when it does not.
        if (subjective.getUserQuestions().size() > 0) {
            SubjectiveQuestionActivity.startInstanceActivity(this, JSON.toJSONString(subjective));
        } else if (MainActivity.canAddQuestion()) {
            new AddQuestionDialog(this, remindDialog, JSON.toJSONString(subjective), new AddQuestionDialog.OnPostSuccess() {
                @Override
                public void onSuccess(String questionContent) {
                    // The posted question is added to the local list so refreshView flips the
                    // button to viewing answers without a reload.
                    Subjective.UserQuestionsBean userQuestionsBean = new Subjective.UserQuestionsBean();
                    userQuestionsBean.setQuestContent(questionContent);
                    subjective.getUserQuestions().add(userQuestionsBean);
                    refreshView();
                }
            }).show();
        }
    }

    /**
     * Adds copying the selected text to the note or to the question being asked.
     */
    class CopyCallback implements ActionMode.Callback {
        TextView textView;

        CopyCallback(TextView textView) {
            this.textView = textView;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Item ids 1 and 2 are the ones onActionItemClicked recognises.
            menu.add(0, 1, 0, "复制到笔记");
            menu.add(0, 2, 0, "复制到提问");
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false leaves the menu as built in onCreateActionMode.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The selection is read before the mode closes. The text goes to SharedPreferences as
            // a temporary copy for the note or the question screen.
            String text = textView.getText().subSequence(textView.getSelectionStart(), textView.getSelectionEnd()).toString();
            if (item.getItemId() == 1) {
                SharedPreferencesUtil.saveSubjectiveTemCopyNote(SubjectiveDetailActivity.this, text);
            } else if (item.getItemId() == 2) {
                SharedPreferencesUtil.saveSubjectiveTemCopyQuestion(SubjectiveDetailActivity.this, text);
            } else {
                // Unrecognised items, such as the system's own copy, return false so the framework
                // handles them.
                return false;
            }
            MyApplication.getMyApplication().toast("已复制", Toast.LENGTH_SHORT);
            // Finishing the mode closes the selection menu once the text is stored.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    }

    private void postAnswer() {
        JSONArray answers = new JSONArray();
        // Blank or whitespace-only answers are left out, and qId keeps the zero-based edit index,
        // so the third box sends qId 2 even if the first two are empty.
        for (int i = 0; i < answerEdits.size(); i++) {
            String answer = answerEdits.get(i).getText().toString().trim();
            if (!TextUtils.isEmpty(answer)) {
                JSONObject object = new JSONObject();
                object.put("qId", i);
                object.put("answer", answer);
                answers.add(object);
            }
        }
        // When all boxes are blank, no request is sent and nothing is saved.
        if (answers.isEmpty()) {
            MyApplication.getMyApplication().toast("请输入答案", Toast.LENGTH_SHORT);
            return;
        }
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        // Cancelling the earlier post keeps only one in flight, and its onFailure stays silent
        // because the call reports as cancelled.
        if (saveAnswer != null) {
            saveAnswer.cancel();
        }
        // Used time is sent in whole minutes, rounded up: elapsed 61 gives 2, elapsed 60 gives 1,
        // and elapsed 0 gives 0.
        final int cosTime = (elapsed + 59) / 60;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("topicId", subjective.getId());
        jsonObject.put("examId", examId);
        jsonObject.put("useTime", cosTime);
        jsonObject.put("answers", answers);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        saveAnswer = RestClient.getStudyApiInterface().saveSubjectiveAnswer(body);
        saveAnswer.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            MyLog.d(TAG, "response = " + result.getData());
                            // On success, the timer stops first and posted is set before finish(),
                            // so the onPause that follows skips saveCache. The draft is deleted
                            // and the result screen gets the recordId from the returned data.
                            handler.removeCallbacks(timer);
                            posted = true;
                            DBManager.getInstance().deleteSubjectiveAnswerBySubjectiveId(SubjectiveDetailActivity.this, subjective.getId());
                            SubjectiveResultActivity.startInstanceActivity(SubjectiveDetailActivity.this,
                                    JSON.parseObject(result.getData()).getIntValue("recordId"), false, cosTime);
                            // RESULT_OK goes back to the caller that started this screen with
                            // codeAnswer.
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("saveSubjectiveAnswer", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                remindDialog.dismiss();
                // On a real network failure the screen stays open with the timer running, and the
                // draft is saved again on the next pause.
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }
}
