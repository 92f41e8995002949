package com.sellatia.fakao.activity.forum;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.MainPost;
import com.sellatia.fakao.entry.Reply;

/**
 * One answer of a question in full, under the question's text, with its like and dislike and the
 * replies to it, as SecondReplyActivity shows a comment. Going back hands the answer with its
 * votes to QuestionDetailActivity.
 */
public class QuestionReplyDetailActivity extends SecondReplyActivity {

    /**
     * Started for a result with request code 1024; the result carries the answer under "reply".
     */
    public static void startInstantActivity(Activity context, MainPost mainPost, Reply reply) {
        Intent intent = new Intent(context, QuestionReplyDetailActivity.class);
        intent.putExtra("mainPost", mainPost);
        intent.putExtra("reply", reply);
        context.startActivityForResult(intent, 1024);
    }

    @Override
    protected int layout() {
        return R.layout.activity_question_reply_detail;
    }

    @Override
    protected void refreshHead() {
        super.refreshHead();
        titleView.setTitle("回答详情");
        ((TextView) findViewById(R.id.question)).setText(mainPost.getSubContent());
        TextView cai = findViewById(R.id.cai);
        cai.setText(reply.getCaiString());
        Drawable drawable = getResources().getDrawable(reply.getAlreadyBad() == 1 ? R.drawable.cai_p : R.drawable.cai_n);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        cai.setCompoundDrawables(drawable, null, null, null);
        cai.setTextColor(getResources().getColor(reply.getAlreadyBad() == 1 ? R.color.text_blue : R.color.gray999999));
        cai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vote(reply, 3);
            }
        });
    }
}
