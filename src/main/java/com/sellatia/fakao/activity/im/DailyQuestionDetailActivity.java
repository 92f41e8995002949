/*
 * Shows one daily-question page in a WebView from the url extra. The type extra sets the title: 2
 * means the answer, any other value means the question.
 */
package com.sellatia.fakao.activity.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.widget.TitleView;

/**
 * A daily question (type 1) or its answer (2) posted to group gid, shown from its page.
 */
public class DailyQuestionDetailActivity extends BaseActivity {
    TitleView titleView;
    WebView webView;

    public static void startInstanceActivity(Context context, String url, String gid, int type) {
        Intent intent = new Intent(context, DailyQuestionDetailActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("gid", gid);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_question_detail);
        titleView = findViewById(R.id.title_view);
        webView = findViewById(R.id.web_view);
        // A missing type extra defaults to 1, so the title then reads as the question.
        titleView.setTitle(getIntent().getIntExtra("type", 1) == 2 ? "每日一题 · 答案" : "每日一题 · 题目");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Setting a plain WebViewClient keeps links opening inside this WebView instead of passing
        // them to an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
