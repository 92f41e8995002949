/*
 * Collects a one-to-five star rating and a short text review for a question and posts them to the
 * study API. onCreate sizes the window, fits the rating bar to the star image, keeps the score in
 * step with the bar, adds quick-comment chips that fill the text box and wires the submit button
 * to judgeAnswer. judgeAnswer checks the text against the score, shows a cover and posts JSON
 * asynchronously. The callback restores the button and, on a zero result code, reports the
 * question id to the caller's listener and dismisses. The _score field is shared by the bar
 * listener, the chips and the submit check.
 */
package com.sellatia.fakao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.zhy.view.flowlayout.FlowLayout;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RatingDialog extends Dialog {
    String TAG = "RatingDialog";
    private TextView score, ratingText;
    private RatingBar ratingBar;
    private EditText content;
    private Button submit;
    private TextView cover;
    /**
     * Starts at 5 and is updated only by the rating bar listener; a value of 3 or below makes the
     * review text mandatory.
     */
    private int _score = 5;
    /**
     * Indexed by score minus one: score 1 reads entry 0, and score 5 reads entry 4.
     */
    private String[] ratingTextArray = {"很不满意", "不满意", "一般", "满意", "很满意"};
    Context context;
    FlowLayout flowLayout;
    /**
     * Chip texts; entry 0 also stands in for an empty review at 4 or 5 stars.
     */
    String[] _fastComment = new String[]{"赞", "辛苦了", "秒懂", "好评", "专业"};
    private CommentSuccessListener listener;
    private int questionId;
    /**
     * Holds the most recent submit request created by judgeAnswer.
     */
    private Call<BaseResponse> judgeAnswer;

    public RatingDialog(@NonNull Context context, int questionId, CommentSuccessListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.questionId = questionId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rating);
        getWindow().getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        // Reads the display's full pixel width: 1080 px gives a 972 px wide dialog.
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.width = (int) (dm.widthPixels * 0.9);
        getWindow().setAttributes(p);//设置生效

        // Touches outside the window do not close it, so a stray tap does not drop a half-written
        // review.
        setCanceledOnTouchOutside(false);
        score = findViewById(R.id.score);
        ratingText = findViewById(R.id.rating_text);
        ratingBar = findViewById(R.id.rating);
        content = findViewById(R.id.content);
        submit = findViewById(R.id.submit);
        cover = findViewById(R.id.cover);
        flowLayout = findViewById(R.id.grid_layout);

        // Sets the bar's height to the star bitmap's pixel height, so the bar is as tall as one
        // star image.
        Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.star_n);
        ViewGroup.LayoutParams lp = ratingBar.getLayoutParams();
        lp.height = b.getHeight();
        ratingBar.setLayoutParams(lp);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The cast truncates, so a rating of 2.5 counts as 2. Below 1 the bar is forced
                // back to 1, which calls this listener again and refreshes the labels.
                _score = (int) rating;
                if (_score < 1) {
                    ratingBar.setRating(1);
                } else {
                    score.setText(String.format("%s分", _score));
                    ratingText.setText(ratingTextArray[_score - 1]);
                }
            }
        });

        // Builds one chip per quick comment. Each chip uses half the 10dp dimension as its margin
        // on every side and as vertical padding, and the full dimension as horizontal padding.
        for (int i = 0; i < _fastComment.length; i++) {
            final TextView pointView = new TextView(getContext());
            pointView.setBackgroundResource(R.drawable.practice_child_last_draw_background);
            int padding = getContext().getResources().getDimensionPixelOffset(R.dimen.dimen_10dp);
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.rightMargin = padding / 2;
            layoutParams.leftMargin = padding / 2;
            layoutParams.topMargin = padding / 2;
            layoutParams.bottomMargin = padding / 2;
            pointView.setLayoutParams(layoutParams);
            pointView.setPadding(padding, padding / 2, padding, padding / 2);
            pointView.setText(_fastComment[i]);
            final int finalI = i;
            pointView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At 3 stars or fewer a chip only shows a toast; every stock phrase is under
                    // 10 characters and would fail the check in judgeAnswer.
                    if (_score <= 3) {
                        MyApplication.getMyApplication().toast("评分低于4星请手动输入评价", Toast.LENGTH_SHORT);
                    } else {
                        content.setText(_fastComment[finalI]);
                    }

                }
            });
            flowLayout.addView(pointView);

        }
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                judgeAnswer();
            }
        });

    }


    /**
     * 评论
     */
    private void judgeAnswer() {
        String _content = content.getText().toString();
        // At 3 stars or fewer the text needs at least 10 characters: 9 characters at 3 stars is
        // rejected, while empty text at 4 stars passes.
        if (_score <= 3 && (TextUtils.isEmpty(_content) || _content.length() < 10)) {
            MyApplication.getMyApplication().toast("请输入10字以上评价", Toast.LENGTH_SHORT);
        } else {
            // An empty review at 4 or 5 stars is sent as the first quick comment.
            if (TextUtils.isEmpty(_content)) _content = _fastComment[0];
            if (DeviceUtil.containsEmoji(_content)) {
                MyApplication.getMyApplication().toast("评价不能包含表情字符", Toast.LENGTH_SHORT);
                return;
            }
            // The cover and the changed label mark the request as in progress; every callback path
            // hides the cover and restores the label.
            cover.setVisibility(View.VISIBLE);
            submit.setText("正在提交");

            JSONObject jsonObject = new JSONObject();
            // The body fields are the question id, the integer score and the review text.
            jsonObject.put("id", questionId);
            jsonObject.put("appraise", _score);
            jsonObject.put("appraiseContent", _content);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
            judgeAnswer = RestClient.getStudyApiInterface().judgeAnswer(body);
            judgeAnswer.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    // Retrofit on Android runs these callbacks on the main thread, so views can be
                    // updated directly here.
                    cover.setVisibility(View.GONE);
                    if (response.isSuccessful()) {
                        BaseResponse result = response.body();
                        if (result != null) {
                            // A nonzero code is a server-side error; the button text is reset
                            // before the early return.
                            if (result.getCode() != 0) {
                                ResponseDeal.dealResponse(result);
                                submit.setText("提交评价");
                                return;
                            } else {
                                MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                                MyApplication.getMyApplication().toast("提交成功，感谢您的评价", Toast.LENGTH_SHORT);
                                // On success the caller gets the question id first, then the
                                // dialog closes.
                                listener.onSuccess(questionId);
                                dismiss();
                            }
                        } else {
                            MyLog.d(TAG, "addNote result == null");
                        }
                    } else {
                        // A non-2xx HTTP status is handed to ResponseDeal with its code.
                        ResponseDeal.dealHttpResponse("addNote", response.code());
                    }
                    submit.setText("提交评价");
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    cover.setVisibility(View.GONE);
                    submit.setText("提交评价");
                    MyLog.e(TAG, "onFailure");
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            });

        }
    }

    public interface CommentSuccessListener {
        void onSuccess(int questionId);
    }
}
