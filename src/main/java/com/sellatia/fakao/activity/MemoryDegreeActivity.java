/*
 * Shows the percentage reached after a memory test with a hint chosen by that percentage, and
 * offers another group of topics for the same category or paper. The category arrives as JSON, and
 * the new degree is written into it before it is reused for the next request through
 * MemoryListActivity.startTest.
 */
package com.sellatia.fakao.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.Category;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.widget.TitleView;

import retrofit2.Call;

/**
 * The degree of a category or paper after a memory test, which closes itself when this opens: the
 * next group of topics starts from here, or the user goes back to the list.
 */
public class MemoryDegreeActivity extends BaseActivity implements View.OnClickListener {
    Category category;
    int type;
    /**
     * The topic request started from here; it is cancelled before a new one starts and in
     * onDestroy.
     */
    Call<BaseResponse> getTopic;

    public static void startInstanceActivity(Context context, String category, float degree, int type) {
        Intent intent = new Intent();
        intent.putExtra("category", category);
        intent.putExtra("degree", degree);
        intent.putExtra("type", type);
        intent.setClass(context, MemoryDegreeActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memory_degree);
        category = JSON.parseObject(getIntent().getStringExtra("category"), Category.class);
        type = getIntent().getIntExtra("type", MemoryTestActivity.typePractive);
        // degree is a fraction. From 0.8 up it gets the first hint, from 0.5 to below 0.8 (for
        // example 0.65) the second, and below 0.5 the third; a missing extra reads as 0.
        float degree = getIntent().getFloatExtra("degree", 0);
        // The next test starts from the degree reached here.
        category.setDegree(degree);

        TitleView titleView = findViewById(R.id.title_view);
        titleView.setTitle(type == MemoryTestActivity.typePractive ? category.getName() : category.getTitle());
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.degree)).setText(DeviceUtil.float2Percent(degree));
        ((TextView) findViewById(R.id.hint)).setText(degree >= 0.8f ? "掌握得不错，继续保持"
                : degree >= 0.5f ? "还需巩固，再背一组吧" : "掌握度较低，建议多背几遍");
        findViewById(R.id.again).setOnClickListener(this);
        findViewById(R.id.back_list).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.again) {
            if (getTopic != null) {
                getTopic.cancel();
            }
            // finish is true, so this screen closes once the test opens; if no topics come back,
            // it stays open.
            getTopic = MemoryListActivity.startTest(this, category, type, true);
        } else {
            // The only other view with this listener is the back-to-list button, which just closes
            // this screen.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (getTopic != null) {
            getTopic.cancel();
        }
        super.onDestroy();
    }
}
