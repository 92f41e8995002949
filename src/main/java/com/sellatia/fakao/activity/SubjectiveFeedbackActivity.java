/*
 * Builds a checklist from the grading detail held in each sub-question's readingResult JSON and
 * merges in any draft stored under recordId. Each row's checkbox and text field write straight
 * into a SubjectiveResult kept in points, so onPause and postFeedback read the user's choices from
 * that list and never from the views. onPause saves the draft on each pause until a post succeeds.
 * postFeedback checks the chosen points, shows remindDialog and sends one request. Success code 0
 * clears the draft and finishes with RESULT_OK, and onDestroy cancels a pending request.
 */
package com.sellatia.fakao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.Subjective;
import com.sellatia.fakao.entry.SubjectiveResult;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.widget.TitleView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reports scoring points of a graded answer that the user thinks were judged wrongly, each with a
 * reason. The choices are kept per record until they are sent; RESULT_OK tells the result screen.
 */
public class SubjectiveFeedbackActivity extends BaseActivity {
    /**
     * Request code under which the caller receives RESULT_OK after a successful post.
     */
    public static final int codeFeedback = 1031;
    TitleView titleView;
    LinearLayout pointLayout;
    /**
     * Keys the stored draft and is sent with the feedback; it is 0 when the extra is absent.
     */
    int recordId;
    /**
     * The scoring points of all sub-questions, in order; isCheck and feedBackContent hold the
     * user's choice and reason.
     */
    List<SubjectiveResult> points = new ArrayList<>();
    /**
     * Kept so onDestroy can cancel the request still in flight.
     */
    Call<BaseResponse> feedback;
    /**
     * Set only once the server accepts the feedback, so the onPause that runs while finishing does
     * not save the draft again after it was cleared.
     */
    boolean posted;

    /**
     * subjective is the JSON of a Subjective, parsed in onCreate; the result comes back under
     * codeFeedback.
     */
    public static void startInstanceActivity(Activity context, String subjective, int recordId) {
        Intent intent = new Intent(context, SubjectiveFeedbackActivity.class);
        intent.putExtra("subjective", subjective);
        intent.putExtra("recordId", recordId);
        context.startActivityForResult(intent, codeFeedback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subjective_feedback);
        Subjective subjective = JSON.parseObject(getIntent().getStringExtra("subjective"), Subjective.class);
        recordId = getIntent().getIntExtra("recordId", 0);
        titleView = findViewById(R.id.title_view);
        pointLayout = findViewById(R.id.point_layout);
        titleView.setTitle("批改报错");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView.rightText1.setText("提交");
        titleView.rightText1.setVisibility(View.VISIBLE);
        titleView.rightText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postFeedback();
            }
        });

        // The draft is the JSON of a former points list. An empty or absent string means there is
        // no draft, and saved stays null.
        List<SubjectiveResult> saved = null;
        if (!TextUtils.isEmpty(SharedPreferencesUtil.getFeedback(this, recordId))) {
            saved = JSON.parseArray(SharedPreferencesUtil.getFeedback(this, recordId), SubjectiveResult.class);
        }
        // Questions without a detail array are skipped, but i still counts them, so labels follow
        // list position: if question 2 has no detail, the labels read 题目1 and 题目3.
        for (int i = 0; subjective.getQuestions() != null && i < subjective.getQuestions().size(); i++) {
            JSONObject reading = subjective.getQuestions().get(i).getReadingResult();
            if (reading == null || reading.getJSONObject("data") == null || reading.getJSONObject("data").getJSONArray("detail") == null) {
                continue;
            }
            TextView label = new TextView(this);
            label.setText(String.format("题目%s", i + 1));
            label.setTextColor(getResources().getColor(R.color.text_dark));
            label.setPadding(0, DeviceUtil.dp2px(this, 12), 0, 0);
            pointLayout.addView(label);
            // Each detail entry becomes a SubjectiveResult. The inner loop copies the saved choice
            // and reason from any draft entry with the same conluseId, and because it does not
            // stop at the first match, the last matching entry wins.
            for (SubjectiveResult point : JSON.parseArray(reading.getJSONObject("data").getJSONArray("detail").toString(), SubjectiveResult.class)) {
                for (int j = 0; saved != null && j < saved.size(); j++) {
                    if (saved.get(j).getConluseId() == point.getConluseId()) {
                        point.isCheck = saved.get(j).isCheck;
                        point.feedBackContent = saved.get(j).feedBackContent;
                    }
                }
                // points keeps display order, so the request lists points in the order they appear
                // on screen.
                points.add(point);
                addPointView(point);
            }
        }
    }

    /**
     * Binds one row to its point. The listeners change the point itself, which is why onPause and
     * postFeedback see every edit.
     */
    private void addPointView(final SubjectiveResult point) {
        View v = LayoutInflater.from(this).inflate(R.layout.item_subjective_feedback, pointLayout, false);
        CheckBox check = v.findViewById(R.id.check);
        final EditText reason = v.findViewById(R.id.edit_content);
        // A check value of 1 is shown as judged scored; any other value is shown as judged not
        // scored.
        check.setText(String.format("%s（%s）", point.getConluse(), point.getCheck() == 1 ? "判为得分" : "判为未得分"));
        // The restored state is applied before the listeners are attached, so restoring a draft
        // does not write back into the point.
        check.setChecked(point.isCheck);
        reason.setText(point.feedBackContent);
        reason.setVisibility(point.isCheck ? View.VISIBLE : View.GONE);
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking only hides the reason. Its text stays in feedBackContent, so checking
                // the box again brings it back, but an unchecked point is never sent.
                point.isCheck = isChecked;
                reason.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        reason.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit updates the point; this text is what onPause saves and postFeedback
                // sends.
                point.feedBackContent = s.toString();
            }
        });
        pointLayout.addView(v);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The whole list is saved, unchecked points and their text included, and onCreate rebuilds
        // the rows from it.
        if (!posted) {
            SharedPreferencesUtil.saveFeedback(this, JSON.toJSONString(points), recordId);
        }
    }

    @Override
    protected void onDestroy() {
        // A cancelled call still reaches onFailure, and isCanceled keeps it from showing the
        // network toast.
        if (feedback != null) {
            feedback.cancel();
        }
        super.onDestroy();
    }

    /**
     * Checks stop at the first checked point that fails and send nothing. The body holds ruserId,
     * recordId and points, one object per checked point with conluseId, conluse, check and the
     * trimmed reason.
     */
    private void postFeedback() {
        JSONArray array = new JSONArray();
        for (SubjectiveResult point : points) {
            if (point.isCheck) {
                // TextUtils.isEmpty first covers a null reason, which is needed before trim() is
                // called; the second test rejects a reason made only of spaces.
                if (TextUtils.isEmpty(point.feedBackContent) || TextUtils.isEmpty(point.feedBackContent.trim())) {
                    MyApplication.getMyApplication().toast("请填写报错原因", Toast.LENGTH_SHORT);
                    return;
                }
                // The emoji test runs on the untrimmed text.
                if (DeviceUtil.containsEmoji(point.feedBackContent)) {
                    MyApplication.getMyApplication().toast("内容不能包含表情字符", Toast.LENGTH_SHORT);
                    return;
                }
                JSONObject object = new JSONObject();
                object.put("conluseId", point.getConluseId());
                object.put("conluse", point.getConluse());
                object.put("check", point.getCheck());
                object.put("feedBackContent", point.feedBackContent.trim());
                array.add(object);
            }
        }
        // Reached when every checked point passed, or when no point is checked at all.
        if (array.isEmpty()) {
            MyApplication.getMyApplication().toast("请选择有异议的得分点", Toast.LENGTH_SHORT);
            return;
        }
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("recordId", recordId);
        jsonObject.put("points", array);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        feedback = RestClient.getStudyApiInterface().subjectiveFeedback(body);
        feedback.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // The dialog is dismissed on each path of both callbacks.
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        // On a non-zero code the draft stays and the screen stays open, so the
                        // user can edit and send again.
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            // posted is set before finish, so the onPause that comes with
                            // finishing leaves the cleared draft empty.
                            posted = true;
                            SharedPreferencesUtil.saveFeedback(SubjectiveFeedbackActivity.this, "", recordId);
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("subjectiveFeedback", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                remindDialog.dismiss();
                // A call cancelled in onDestroy ends here with no toast.
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }
}
