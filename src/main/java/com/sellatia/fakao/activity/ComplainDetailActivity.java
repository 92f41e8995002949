/*
 * Shows one complaint or suggestion record that arrives as a JSON string under the "data" extra.
 * onCreate parses the string into a ComplainBean and fills the views from it. The record's type
 * picks the title and whether a complaint-target line appears, and its status decides whether the
 * status text or the reply section is shown.
 */
package com.sellatia.fakao.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.ComplainBean;
import com.sellatia.fakao.widget.TitleView;

public class ComplainDetailActivity extends BaseActivity {

    TitleView titleView;
    TextView content;
    TextView status;
    TextView replyLabel;
    TextView reply;
    TextView complainObject;

    ComplainBean complainBean;

    /**
     * The caller must pass JSON that fastjson can map to ComplainBean, because onCreate reads it
     * back under the same "data" key.
     */
    public static void startInstanceActivity(Context context, String data) {
        Intent intent = new Intent(context, ComplainDetailActivity.class);
        intent.putExtra("data", data);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_complain_detail);

        complainBean = JSON.parseObject(getIntent().getStringExtra("data"), ComplainBean.class);

        titleView = (TitleView) findViewById(R.id.title_view);
        content = (TextView) findViewById(R.id.content);
        complainObject = (TextView) findViewById(R.id.complain_object);
        status = (TextView) findViewById(R.id.status);
        replyLabel = (TextView) findViewById(R.id.label);
        reply = (TextView) findViewById(R.id.reply);

        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Type 4 gets the suggestion-detail title, and every other type, including 1 and 2, gets
        // the complaint-detail title.
        titleView.setTitle(complainBean.getType() == 4 ? "建议详情" : "投诉详情");

        content.setText(complainBean.getContent());
        reply.setText(complainBean.getDealMsg());

        // Only types 1 and 2 name a complaint target; for any other type, e.g. 4, the line is set
        // to GONE so it takes no space.
        switch (complainBean.getType()) {
            case 1:
                complainObject.setText("投诉班主任");
                complainObject.setVisibility(View.VISIBLE);
                break;
            case 2:
                complainObject.setText("投诉答疑员");
                complainObject.setVisibility(View.VISIBLE);
                break;
            default:
                complainObject.setVisibility(View.GONE);
                break;
        }

        // Status 2 is the only value that shows the reply. The reply text was already set above,
        // so for any other status the reply and its label are hidden and the status line is shown
        // instead.
        if (complainBean.getStatus() == 2) {
            status.setVisibility(View.GONE);
            replyLabel.setVisibility(View.VISIBLE);
            reply.setVisibility(View.VISIBLE);
        } else {
            status.setVisibility(View.VISIBLE);
            replyLabel.setVisibility(View.GONE);
            reply.setVisibility(View.GONE);
        }

    }
}
