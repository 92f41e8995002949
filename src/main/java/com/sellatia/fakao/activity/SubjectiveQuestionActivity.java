/*
 * Shows one answered subjective question, with the user's own question and follow-ups below it,
 * and lets the user post a follow-up or rate a teacher's answer. onCreate parses the Subjective
 * object once from the JSON "data" extra. After that, the activity, the inner QuestionAdapter and
 * the dialog callbacks all share and change it. Each callback edits that object and then calls
 * notifyDataSetChanged so the list reads it again. The follow-up controls are shown only while the
 * newest user question has at least one answer, and posting a follow-up hides them again.
 */
package com.sellatia.fakao.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.sellatia.fakao.R;
import com.sellatia.fakao.dialog.AddQuestionDialog;
import com.sellatia.fakao.dialog.RatingDialog;
import com.sellatia.fakao.entry.Subjective;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.widget.CustomListView;
import com.sellatia.fakao.widget.TitleView;

import java.util.List;

public class SubjectiveQuestionActivity extends BaseActivity {

    TitleView titleView;
    TextView title;
    TextView resolve;
    TextView checkResolve;
    TextView addQuestions;
    CheckBox checkBox;
    CustomListView listView;

    QuestionAdapter adapter;
    Subjective subjective;

    /**
     * Callers pass the Subjective already serialized to JSON, and onCreate parses it back, so the
     * string must be a JSON form of Subjective.
     */
    public static void startInstanceActivity(Activity context, String data) {
        Intent intent = new Intent();
        intent.setClass(context, SubjectiveQuestionActivity.class);
        intent.putExtra("data", data);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subjective_question);
        MainActivity.getQuestionTimes(2);
        // Everything below reads this one object, and later callbacks change it in place instead
        // of reloading it.
        subjective = JSON.parseObject(getIntent().getStringExtra("data"), Subjective.class);

        titleView =  findViewById(R.id.title_view);
        title = findViewById(R.id.title);
        resolve = findViewById(R.id.resolve);
        checkResolve = findViewById(R.id.check_resolve);
        addQuestions = findViewById(R.id.add_question);
        checkBox = findViewById(R.id.checkbox);
        listView = findViewById(R.id.list);

        titleView.setTitle("答疑详情");
        SharedPreferencesUtil.clearSubjectiveCopyQuestion(this);
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        title.setText(subjective.getContent());
        // Only the first answer of the first entry in getQuestions is shown as the resolution. If
        // either list is null or empty, the view is hidden rather than left blank.
        if (subjective.getQuestions() != null
                && subjective.getQuestions().size() > 0
                && subjective.getQuestions().get(0).getAnswers() != null
                && subjective.getQuestions().get(0).getAnswers().size() > 0) {
            resolve.setText(subjective.getQuestions().get(0).getAnswers().get(0).getAnswerContent());
        } else {
            resolve.setVisibility(View.GONE);
        }
        // Passes the current Subjective, including any follow-ups added on this screen, to the
        // detail screen as JSON, with null as the third argument.
        checkResolve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SubjectiveDetailActivity.startInstanceActivity(SubjectiveQuestionActivity.this,
                        JSON.toJSONString(subjective),null,
                        SubjectiveDetailActivity.typeQuestion);
            }
        });

        // The adapter is attached only when the user has asked at least one question. The
        // follow-up controls depend on the last entry: with three user questions, index 2 is
        // checked, and if it has no answers the checkbox and add button are hidden.
        if (subjective.getUserQuestions() != null && subjective.getUserQuestions().size() > 0) {
            adapter = new QuestionAdapter();
            listView.setAdapter(adapter);

            List<Subjective.UserQuestionsBean.AnswersBean> answersBeanList =
                    subjective.getUserQuestions().get(subjective.getUserQuestions().size() - 1).getAnswers();
            if (answersBeanList == null || answersBeanList.size() <= 0) {
                checkBox.setVisibility(View.GONE);
                addQuestions.setVisibility(View.GONE);
            } else {
                checkBox.setVisibility(View.VISIBLE);
                addQuestions.setVisibility(View.VISIBLE);
            }
        }

        addQuestions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens only when MainActivity.canAddQuestion() returns true; otherwise
                // the click does nothing here.
                if(MainActivity.canAddQuestion()){
                    // The checkbox state is read at click time and sent along with the current
                    // Subjective JSON.
                    new AddQuestionDialog(SubjectiveQuestionActivity.this, remindDialog, JSON.toJSONString(subjective), checkBox.isChecked(), new AddQuestionDialog.OnPostSuccess() {
                        @Override
                        public void onSuccess(String question) {
                            // The new entry carries only its text and no answers. Its row
                            // therefore shows neither answer nor rating button, and the controls
                            // are hidden because the newest question is now unanswered.
                            Subjective.UserQuestionsBean userQuestionsBean = new Subjective.UserQuestionsBean();
                            userQuestionsBean.setQuestContent(question);
                            subjective.getUserQuestions().add(userQuestionsBean);
                            adapter.notifyDataSetChanged();

                            checkBox.setVisibility(View.GONE);
                            addQuestions.setVisibility(View.GONE);
                        }
                    }).show();
                }
            }
        });
    }

    /**
     * Reads directly from subjective.getUserQuestions() on every call. getItem and getItemId
     * return fixed values, so only the position identifies a row.
     */
    class QuestionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return subjective.getUserQuestions().size();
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
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(SubjectiveQuestionActivity.this).inflate(R.layout.item_subjective_question, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String question;
            // The first user question is labelled with the question prefix, and every later one
            // with the follow-up prefix.
            if (position == 0) {
                question = "提问：" + subjective.getUserQuestions().get(position).getQuestContent();
            } else {
                question = "追问：" + subjective.getUserQuestions().get(position).getQuestContent();
            }
            holder.question.setText(question);

            List<Subjective.UserQuestionsBean.AnswersBean> answersBeanList =
                    subjective.getUserQuestions().get(position).getAnswers();
            if (answersBeanList != null && answersBeanList.size() > 0) {//已回答
                holder.comment.setVisibility(View.VISIBLE);
                holder.answer.setVisibility(View.VISIBLE);
                String answer = "";
                // Answers are joined in list order. The first becomes "<teacher>答：<text>", and
                // each further one is added after a blank line with the follow-up answer label.
                // For answers x from A and y from B the text is "A答：x\n\nB追答：y".
                for (int j = 0; j < answersBeanList.size(); j++) {
                    if (j == 0) {
                        answer = String.format("%s答：%s", answersBeanList.get(j).getTeacherName(), answersBeanList.get(j).getAnswserContent());
                    } else {
                        answer = String.format("%s\n\n%s追答：%s", answer, answersBeanList.get(j).getTeacherName(), answersBeanList.get(j).getAnswserContent());
                    }
                }
                holder.answer.setText(answer);

                // A value of 2 marks the entry as rated; it is the same value the rating callback
                // below writes after a successful rating.
                if (2 == subjective.getUserQuestions().get(position).getIsAppraise()) { // 已打分
                    holder.comment.setVisibility(View.VISIBLE);
                    holder.comment.setText("已打分");
                    holder.comment.setBackground(null);
                    holder.comment.setOnClickListener(null);
                    // Bounds are set by hand because setCompoundDrawables, unlike the
                    // intrinsic-bounds variant, draws nothing for a drawable without bounds.
                    Drawable drawable = getResources().getDrawable(R.drawable.correct_gray_ic);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    holder.comment.setCompoundDrawables(drawable, null, null, null);
                    holder.comment.setTextColor(ContextCompat.getColor(SubjectiveQuestionActivity.this, R.color.text_gray2_input));
                } else if (subjective.getUserQuestions().get(position).getAnswers() != null
                        && subjective.getUserQuestions().get(position).getAnswers().size() != 0) {
                    holder.comment.setText("给回答打分");
                    holder.comment.setVisibility(View.VISIBLE);
                    // position is final, so the click and the rating callback both refer to the
                    // row that bound them. On success the entry is marked 2 and the list rebinds
                    // to show the rated state.
                    holder.comment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new RatingDialog(SubjectiveQuestionActivity.this,
                                    subjective.getUserQuestions().get(position).getQuestionId(),
                                    new RatingDialog.CommentSuccessListener() {
                                        @Override
                                        public void onSuccess(int questionId) {
                                            subjective.getUserQuestions().get(position).setIsAppraise(2);
                                            notifyDataSetChanged();
                                        }
                                    }).show();
                        }
                    });

                    // Removes any icon left over when a recycled row previously showed the rated
                    // state.
                    holder.comment.setCompoundDrawables(null, null, null, null);
                    holder.comment.setBackground(holder.commentBackground);
                    holder.comment.setTextColor(ContextCompat.getColor(SubjectiveQuestionActivity.this, R.color.white));
                } else {
                    holder.comment.setVisibility(View.GONE);
                }
            } else {
                holder.comment.setVisibility(View.GONE);
                holder.answer.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Holds the three views of one row, so getView reads them from the row's tag instead of
     * looking them up on every bind.
     */
    class ViewHolder {
        TextView question;
        TextView answer;
        TextView comment;
        Drawable commentBackground;

        public ViewHolder(View root) {
            question = root.findViewById(R.id.question);
            answer = root.findViewById(R.id.answer);
            comment = root.findViewById(R.id.comment);
            commentBackground = comment.getBackground();
        }
    }
}
