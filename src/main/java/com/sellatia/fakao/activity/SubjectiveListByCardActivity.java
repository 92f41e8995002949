/*
 * Starts from a JSON array of rows from the caller and fetches the card's rows again from the
 * server on each onRestart, replacing list and redrawing. The adapter and the row click handler
 * both read list by position, so a row tap always refers to the row shown. A tap opens
 * SubjectiveResultActivity for a row whose recordId is above 0, otherwise SubjectiveDetailActivity
 * with the row's JSON and examId. Finishing the card goes through CardInfoGet.updatePlanCard, and
 * onDestroy cancels both network helpers.
 */
package com.sellatia.fakao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.Card;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.CardInfoGet;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.TitleView;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The subjective questions of a course card. An unanswered question opens for answering, an
 * answered one shows its result, and a question with teacher questions opens its answers. From the
 * card screen (with the exam made for the card) the bottom button reports the card studied and
 * tells the card screen the next step (request 1001, "nextStep": 2 next card, 1 study report).
 */
public class SubjectiveListByCardActivity extends BaseActivity {
    private static final String TAG = "SubjectiveListByCardActivity";
    /**
     * Request code under which the card screen receives the nextStep result.
     */
    public static final int codeCard = 1001;
    TitleView titleView;
    ListView listView;
    TextView submit;
    /**
     * Replaced as a whole by getSubjectiveExam and never edited in place; getCount, getView and
     * the click handler all index into it.
     */
    JSONArray list;
    int examId, courseId, studyTime;
    Card card, nextCard;
    Adapter adapter;
    /**
     * Kept so a newer refresh or onDestroy can cancel the request still running.
     */
    Call<BaseResponse> getSubjectiveCall;
    /**
     * Created on first use in finishCard and reused on later taps, so onDestroy can cancel its
     * request.
     */
    CardInfoGet cardInfoGet;

    /**
     * card and nextCard travel as Serializable extras; a null nextCard marks the last card and
     * sets both the button text and the nextStep value.
     */
    public static void startInstanceActivity(Activity context, String data, int examId, int paperId, int courseId,
                                             Card card, Card nextCard, int inType, int studyTime) {
        Intent intent = new Intent(context, SubjectiveListByCardActivity.class);
        intent.putExtra("data", data);
        intent.putExtra("examId", examId);
        intent.putExtra("courseId", courseId);
        intent.putExtra("card", card);
        intent.putExtra("nextCard", nextCard);
        intent.putExtra("studyTime", studyTime);
        context.startActivityForResult(intent, codeCard);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subjective_list_by_card);
        list = JSON.parseArray(getIntent().getStringExtra("data"));
        examId = getIntent().getIntExtra("examId", 0);
        courseId = getIntent().getIntExtra("courseId", 0);
        studyTime = getIntent().getIntExtra("studyTime", 0);
        card = (Card) getIntent().getSerializableExtra("card");
        nextCard = (Card) getIntent().getSerializableExtra("nextCard");

        titleView = findViewById(R.id.title_view);
        listView = findViewById(R.id.list_view);
        submit = findViewById(R.id.submit);
        titleView.setTitle(card != null ? card.getName() : "主观题");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject item = list.getJSONObject(position);
                // A recordId above 0 marks an answered question.
                if (item.getIntValue("recordId") > 0) {
                    SubjectiveResultActivity.startInstanceActivity(SubjectiveListByCardActivity.this,
                            item.getIntValue("recordId"), item.getBooleanValue("isPosted"), -1);
                } else {
                    SubjectiveDetailActivity.startAnswerActivity(SubjectiveListByCardActivity.this, item.toJSONString(), examId);
                }
            }
        });
        // Only the card screen makes an exam of the card's questions, and only there the card is
        // finished from here.
        if (examId > 0 && card != null) {
            submit.setVisibility(View.VISIBLE);
            // Uses the same test on nextCard as the nextStep value in finishCard.
            submit.setText(nextCard != null ? "完成，学习下一张卡片" : "完成本卡片学习");
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishCard();
                }
            });
        } else {
            submit.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from answering, a result or the teacher's answers: an answer, feedback, question or
        // rating may have changed the rows, so they are read again.
        getSubjectiveExam();
    }

    @Override
    protected void onDestroy() {
        if (getSubjectiveCall != null) {
            getSubjectiveCall.cancel();
        }
        if (cardInfoGet != null) {
            cardInfoGet.cancel();
        }
        super.onDestroy();
    }

    /**
     * Sends the card, the course and the time spent as useTime. studyTime is divided by 60 in
     * integer division and raised to at least 1: 150 gives 2, and 45 gives 0, which becomes 1.
     */
    private void finishCard() {
        if (cardInfoGet == null) {
            cardInfoGet = new CardInfoGet();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("cardId", card.getId());
        jsonObject.put("courseId", courseId);
        jsonObject.put("isLock", 2);
        jsonObject.put("useTime", Math.max(1, studyTime / 60));
        cardInfoGet.updatePlanCard(jsonObject, false, remindDialog, new CardInfoGet.CallBack() {
            @Override
            public void callBack(JSONObject object) {
                // The result is set only when the update succeeds. failed() does nothing, so the
                // screen stays open and the button can be tapped again.
                Intent intent = new Intent();
                intent.putExtra("nextStep", nextCard != null ? 2 : 1);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void failed() {
            }
        });
    }

    public void getSubjectiveExam() {
        // Without a card there is nothing to query, and the rows from the intent stay on screen.
        if (card == null) {
            return;
        }
        // Cancelling the earlier refresh means only the latest response replaces list; the
        // cancelled call ends silently in onFailure.
        if (getSubjectiveCall != null) {
            getSubjectiveCall.cancel();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("cardId", card.getId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        getSubjectiveCall = RestClient.getManagerClient().getSubjectiveExam(body);
        getSubjectiveCall.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            JSONObject object = JSON.parseObject(result.getData());
                            // A response without a list keeps the rows already shown.
                            if (object != null && object.getJSONArray("list") != null) {
                                list = object.getJSONArray("list");
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Refreshes cancelled by a newer one or by onDestroy show no toast.
                if (!call.isCanceled()) {
                    MyLog.e(TAG, "getSubjectiveExam onFailure");
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.getJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are reused, so every field of the row, including the question button's
            // visibility and listener, is set again for the item at this position.
            if (convertView == null) {
                convertView = LayoutInflater.from(SubjectiveListByCardActivity.this).inflate(R.layout.item_subjective_by_card, parent, false);
            }
            final JSONObject item = list.getJSONObject(position);
            TextView title = convertView.findViewById(R.id.title);
            TextView content = convertView.findViewById(R.id.content);
            TextView state = convertView.findViewById(R.id.state);
            TextView question = convertView.findViewById(R.id.question);
            // Numbering starts at 1: position 0 shows as "1. " followed by typeName.
            title.setText(String.format("%s. %s", position + 1, item.getString("typeName")));
            content.setText(item.getString("content"));
            // For an answered row, style lunshuType shows only that it was answered. Other styles
            // show the score through %s on a float, so 7.5 reads 得分7.5 and 8 reads 得分8.0.
            if (item.getIntValue("recordId") > 0) {
                state.setText(item.getIntValue("style") == SubjectiveResultActivity.lunshuType ? "已作答"
                        : String.format("得分%s", item.getFloatValue("score")));
                state.setTextColor(getResources().getColor(R.color.text_blue));
            } else {
                state.setText("未作答");
                state.setTextColor(getResources().getColor(R.color.gray999999));
            }
            JSONArray userQuestions = item.getJSONArray("userQuestions");
            // The button shows only when the question has at least one userQuestions entry.
            question.setVisibility(userQuestions != null && userQuestions.size() > 0 ? View.VISIBLE : View.GONE);
            // The listener is set even when the button is hidden; it captures this binding's item,
            // so a reused row opens its current question.
            question.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SubjectiveQuestionActivity.startInstanceActivity(SubjectiveListByCardActivity.this, item.toJSONString());
                }
            });
            return convertView;
        }
    }
}
