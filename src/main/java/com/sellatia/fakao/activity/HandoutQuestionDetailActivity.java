/*
 * Shows a question thread parsed from a JSON string. The caller passes that string, and setData
 * fills questId, the date, the thread list and the follow-up button from it. The follow-up button
 * opens HandoutQuestionActivity for a result, with questId as parentId. When that returns
 * RESULT_OK, getDetail fetches the thread again and feeds the answer back through setData. Rating
 * an answer opens a RatingDialog. On success, the row's bean is marked rated locally and the list
 * is redrawn.
 */
package com.sellatia.fakao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.dialog.RatingDialog;
import com.sellatia.fakao.entry.Subjective;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DateUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.CustomListView;
import com.sellatia.fakao.widget.TitleView;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One handout erratum question with its follow-ups and the teachers' answers, from the JSON that
 * getHandOutQuestionDetail answers ("questId", "createTime", "userQuestions"). An answer can be
 * rated, and once the newest entry is answered a follow-up can be asked.
 */
public class HandoutQuestionDetailActivity extends BaseActivity {
    /**
     * Request code for the follow-up screen; onActivityResult reloads only for this code together
     * with RESULT_OK.
     */
    final int codeFollow = 101;
    TitleView titleView;
    TextView date;
    TextView addQuestion;
    CustomListView listView;
    /**
     * Id of the whole thread. It is sent as the follow-up's parentId and as questionId when
     * reloading.
     */
    int questId;
    /**
     * Entries in order: index 0 is the first question and the rest are follow-ups, so the last
     * entry is the newest.
     */
    List<Subjective.UserQuestionsBean> thread;
    Adapter adapter;
    Call<BaseResponse> getDetail;

    /**
     * The detail arrives as the same JSON string that setData parses, so the screen opens without
     * a request.
     */
    public static void startInstanceActivity(Activity context, String data) {
        Intent intent = new Intent(context, HandoutQuestionDetailActivity.class);
        intent.putExtra("data", data);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handout_question_detail);
        titleView = findViewById(R.id.title_view);
        date = findViewById(R.id.date);
        addQuestion = findViewById(R.id.add_question);
        listView = findViewById(R.id.list);
        titleView.setTitle("问答详情");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        addQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandoutQuestionActivity.startInstanceActivityForeResult(HandoutQuestionDetailActivity.this, codeFollow, questId);
            }
        });
        // Created before setData runs, because setData calls notifyDataSetChanged on it.
        adapter = new Adapter();
        setData(getIntent().getStringExtra("data"));
        listView.setAdapter(adapter);
    }

    private void setData(String data) {
        JSONObject object = JSON.parseObject(data);
        // getIntValue and getLongValue give 0 for a missing key rather than null.
        questId = object.getIntValue("questId");
        date.setText(DateUtil.getDateString(object.getLongValue("createTime"), "yyyy.MM.dd HH:mm提问"));
        // The array is turned back into text and parsed again to get typed beans.
        thread = JSON.parseArray(object.getJSONArray("userQuestions").toString(), Subjective.UserQuestionsBean.class);
        // Only the newest entry decides: a follow-up can be asked once that entry has at least one
        // answer. While it waits for an answer, the button is hidden.
        List<Subjective.UserQuestionsBean.AnswersBean> last = thread.get(thread.size() - 1).getAnswers();
        addQuestion.setVisibility(last != null && last.size() > 0 ? View.VISIBLE : View.GONE);
        // A reload replaces thread with a new list, and this redraw shows it.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when a follow-up was actually submitted; a back press returns without
        // RESULT_OK and changes nothing.
        if (requestCode == codeFollow && resultCode == RESULT_OK) {
            getDetail();
        }
    }

    @Override
    protected void onDestroy() {
        if (getDetail != null) {
            getDetail.cancel();
        }
        super.onDestroy();
    }

    private void getDetail() {
        // Shown until either callback dismisses it. A cancel from onDestroy also reaches
        // onFailure, which dismisses the dialog without a toast.
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("questionId", questId);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        getDetail = RestClient.getStudyApiInterface().getHandOutQuestionDetail(body);
        getDetail.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            // The reload answer has the same shape as the launch data, so the same
                            // parser redraws the list and re-decides the follow-up button.
                            setData(result.getData());
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getHandOutQuestionDetail", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                remindDialog.dismiss();
                if (!call.isCanceled()) {
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero rows until setData has run.
            return thread == null ? 0 : thread.size();
        }

        @Override
        public Object getItem(int position) {
            return thread.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are reused, so every view below is set again on each call, listeners included.
            if (convertView == null) {
                convertView = LayoutInflater.from(HandoutQuestionDetailActivity.this).inflate(R.layout.item_subjective_question, parent, false);
            }
            TextView question = convertView.findViewById(R.id.question);
            TextView answer = convertView.findViewById(R.id.answer);
            TextView comment = convertView.findViewById(R.id.comment);
            final Subjective.UserQuestionsBean bean = thread.get(position);
            // The first row is labelled as the question and every later row as a follow-up.
            question.setText(String.format("%s%s", position == 0 ? "提问：" : "追问：", bean.getQuestContent()));
            List<Subjective.UserQuestionsBean.AnswersBean> answers = bean.getAnswers();
            // An unanswered entry shows a waiting note and hides the rating link. The early return
            // skips the answer text and the listener.
            if (answers == null || answers.size() == 0) {
                answer.setText("等待老师解答");
                answer.setVisibility(View.VISIBLE);
                comment.setVisibility(View.GONE);
                return convertView;
            }
            StringBuilder text = new StringBuilder();
            for (Subjective.UserQuestionsBean.AnswersBean answersBean : answers) {
                // Several answers are joined with a blank line between them. For example, two
                // answers give "A答：x", an empty line, then "B答：y".
                text.append(text.length() > 0 ? "\n\n" : "").append(String.format("%s答：%s", answersBean.getTeacherName(), answersBean.getAnswserContent()));
            }
            answer.setText(text);
            answer.setVisibility(View.VISIBLE);
            comment.setVisibility(View.VISIBLE);
            // isAppraise 2 means the answer is already rated. The link becomes a plain label, and
            // its listener is cleared because the row view may be reused from a rateable row.
            if (bean.getIsAppraise() == 2) {
                comment.setText("已打分");
                comment.setOnClickListener(null);
            } else {
                comment.setText("给回答打分");
                comment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog gets this entry's questionId. On success only the local bean
                        // is marked rated and the list is redrawn, with no reload from the server.
                        new RatingDialog(HandoutQuestionDetailActivity.this, bean.getQuestionId(), new RatingDialog.CommentSuccessListener() {
                            @Override
                            public void onSuccess(int questionId) {
                                bean.setIsAppraise(2);
                                notifyDataSetChanged();
                            }
                        }).show();
                    }
                });
            }
            return convertView;
        }
    }
}
