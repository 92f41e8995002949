/*
 * Shows a study data report built from a JSON string passed in the launching intent. onCreate
 * parses it into a DataReport and binds the views. initData then fills the text statistics and
 * level image, and initChart draws the history of forecast scores as a line chart. Tapping a chart
 * point shows a floating popup with that score and its change from the previous point, and
 * deselecting hides it. The chart is removed when there are fewer than two forecast entries.
 */
package com.sellatia.fakao.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.DataReport;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.util.DateUtil;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.widget.TitleView;
import com.sellatia.fakao.widget.hellocharts.gesture.ContainerScrollType;
import com.sellatia.fakao.widget.hellocharts.listener.LineChartOnValueSelectListener;
import com.sellatia.fakao.widget.hellocharts.model.Axis;
import com.sellatia.fakao.widget.hellocharts.model.AxisValue;
import com.sellatia.fakao.widget.hellocharts.model.Line;
import com.sellatia.fakao.widget.hellocharts.model.LineChartData;
import com.sellatia.fakao.widget.hellocharts.model.PointValue;
import com.sellatia.fakao.widget.hellocharts.model.Viewport;
import com.sellatia.fakao.widget.hellocharts.view.LineChartView;

import java.util.ArrayList;
import java.util.List;

public class DataReportActivity extends BaseActivity {
    LineChartView chartView;

    TextView score;

    TextView lastYear;
    TextView beyond;
    ImageView img;
    TextView answerNum;
    TextView correctRate;
    TextView answerTime;
    TextView maxAnswerNum;
    TextView practiceTimes;
    TextView practiceDay;
    FrameLayout chartParent;
    TitleView titleView;

    View scorePop;
    TextView up;
    TextView currentScore;
    View bg;
    TextView label1;
    TextView label2;



    DataReport dataReport;

    /**
     * Launch helper: the JSON goes under the "data" extra that onCreate reads back, so both keys
     * must match.
     */
    public static void startInstanceActivity(Context context, String jsonString) {
        Intent intent = new Intent();
        intent.setClass(context, DataReportActivity.class);
        intent.putExtra("data", jsonString);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_report);

        // Parsed before initData and initChart, which both read dataReport without a null check.
        dataReport = JSON.parseObject(getIntent().getStringExtra("data"), DataReport.class);

        chartView = (LineChartView) findViewById(R.id.chart);
        score = (TextView) findViewById(R.id.score);
        lastYear = (TextView) findViewById(R.id.last_year);
        beyond = (TextView) findViewById(R.id.beyond);
        img = (ImageView) findViewById(R.id.img);
        answerNum = (TextView) findViewById(R.id.answer_num);
        correctRate = (TextView) findViewById(R.id.correct_rate);
        answerTime = (TextView) findViewById(R.id.answer_time);
        maxAnswerNum = (TextView) findViewById(R.id.max_answer_num);
        practiceDay = (TextView) findViewById(R.id.practice_day);
        practiceTimes = (TextView) findViewById(R.id.practice_times);
        chartParent = (FrameLayout) findViewById(R.id.chart_parent);
        titleView = (TitleView) findViewById(R.id.title_view);
        scorePop = findViewById(R.id.pop_score);
        up = (TextView) findViewById(R.id.up);
        currentScore = (TextView) findViewById(R.id.current_score);
        bg = findViewById(R.id.bg);
        label1 = (TextView) findViewById(R.id.label1);
        label2 = (TextView) findViewById(R.id.label2);

        // INVISIBLE still lays the popup out, so getWidth and getHeight give real sizes when it is
        // positioned after a tap.
        scorePop.setVisibility(View.INVISIBLE);
        titleView.setTitle("数据报告");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        initData();
        initChart();


    }

    private void initData() {

        // A forecast of zero or less means no estimate, so the else branch replaces the labels
        // with a not-enough-answers message and hides the score and its second label.
        if (dataReport.getRecentForeCast()>0){
            score.setText(String.valueOf(dataReport.getRecentForeCast()));
            lastYear.setText(dataReport.getLastYearHint());
        }else{
            label1.setText("暂无预估成绩");
            lastYear.setText("您的答题量还不够，无法预估成绩");
            score.setVisibility(View.GONE);
            label2.setVisibility(View.GONE);
        }





        beyond.setText(String.format("你已经超越了同期%s的同学", DeviceUtil.float2Percent(dataReport.getRankPercent())));
        answerNum.setText(String.format("%s题", dataReport.getDone()));
        correctRate.setText(DeviceUtil.float2Percent((dataReport.getCorrectRate())));
        answerTime.setText(DateUtil.min2String(dataReport.getCosTime()));
        maxAnswerNum.setText(String.format("%s题", dataReport.getMaxDone()));
        practiceDay.setText(String.format("%s天", dataReport.getDayCount()));
        practiceTimes.setText(String.format("%s次", dataReport.getTimes()));

        // The value is scaled by 100 and truncated, so 0.849 gives 84, which falls in the 70 band
        // (study_l4), not the 85 band.
        int averageScore = (int) (dataReport.getRecentPercent()*100);
        if (averageScore>=85){
            img.setImageResource(R.drawable.study_l5);
        }else if (averageScore>=70){
            img.setImageResource(R.drawable.study_l4);
        }else if (averageScore>=55){
            img.setImageResource(R.drawable.study_l3);
        }else if (averageScore>=40){
            img.setImageResource(R.drawable.study_l2);
        }else {
            img.setImageResource(R.drawable.study_l1);
        }


    }

    private void initChart() {


        // Taps are enabled and zoom is off; the vertical container scroll type tells the chart it
        // sits in a vertically scrolling parent, so vertical drags can go to that parent.
        chartView.setInteractive(true);
        chartView.setZoomEnabled(false);
        chartView.setContainerScrollEnabled(true, ContainerScrollType.VERTICAL);

        List<PointValue> values = new ArrayList<>();


        List<DataReport.AllForeCastBean> allForeCastBeanList = dataReport.getAllForeCast();
        // A line needs at least two points, so with null or a single entry the chart and popup are
        // removed and no chart data is set.
        if (allForeCastBeanList==null||allForeCastBeanList.size()<2){
            chartView.setVisibility(View.GONE);
            scorePop.setVisibility(View.GONE);
            return;
        }


        // Any score below 999 replaces minScore on the first pass, and any score above 0 replaces
        // maxScore.
        int maxScore=0;
        int minScore=999;

        List<AxisValue> axisValueList = new ArrayList<>();
        for (int i = 0; i < allForeCastBeanList.size(); i++) {
            DataReport.AllForeCastBean allForeCastBean = allForeCastBeanList.get(i);



            // X is the list index i, so each point and its date label share an integer position,
            // and a tapped point's x maps back into allForeCast.
            AxisValue axisValue = new AxisValue(i).setLabel(DateUtil.getDateString(allForeCastBean.getCreateTime(), "M/d"));
            axisValueList.add(axisValue);

            values.add(new PointValue(i, allForeCastBean.getForecastCore()));

            if (allForeCastBean.getForecastCore()>maxScore){
                maxScore = allForeCastBean.getForecastCore();
            }
            if (allForeCastBean.getForecastCore()<minScore){
                minScore = allForeCastBean.getForecastCore();
            }

        }


        MyLog.d("zch","minScore="+minScore+"  maxScore="+maxScore);

        int min;
        int max;

        // The vertical range is padded by the spread s on both sides and clamped at 0. Scores 60
        // and 80 give s=20, so the range is 40..100. Scores 10 and 50 give s=40, so min is 0
        // because 10-40 is negative, and max is 90. Equal scores give 0..2×score, so 70 gives
        // 0..140, and all zeros give 0..1 so top never equals bottom.
        int s = maxScore - minScore;

        if (s > 0) {
            if (minScore - s > 0) {
                min = minScore - s;
            } else {
                min = 0;
            }
            max = maxScore + s;
        } else {
            min = 0;
            if (maxScore == 0) {
                max = 1;
            } else {
                max = maxScore * 2;
            }
        }






        /**
         * configure axis前要设置values，要不不显示坐标值
         */
        Axis axisX = new Axis();
        axisX.setValues(axisValueList);


        // A cubic, filled line with a gradient area; point labels are off because the tap popup
        // shows the value instead.
        Line line = new Line(values).setColor(Color.parseColor("#FF53B0FD"))
                .setPointColor(Color.parseColor("#FF27E2FE"))
                .setCubic(true)
        .setFilled(true)
        .setHasGradientToTransparent(true)
        .setPointRadius(DeviceUtil.px2dp(this,8))
        .setStrokeWidth(DeviceUtil.px2dp(this,4))
        .setAreaTransparency(50)
                .setHasLabels(false);//设置折线颜色

        List<Line> lines = new ArrayList<>();
        lines.add(line);

        LineChartData data = new LineChartData();
        data.setAxisXBottom(axisX);
        data.setLines(lines);


        chartView.setValueSelectionEnabled(true);
        chartView.setOnValueTouchListener(new LineChartOnValueSelectListener() {
            @Override
            public void onValueSelected(int i, int i1, PointValue pointValue) {
                // Converts the point's chart coordinates to pixel positions inside the chart view,
                // used to place the popup above the point.
                final float x = chartView.getChartComputator().computeRawX(pointValue.getX());
                final float y = chartView.getChartComputator().computeRawY(pointValue.getY());

                // X was set to the list index, so the cast recovers the entry; index 0 has no
                // predecessor, so the change text is hidden.
                int index = (int) pointValue.getX();
                if (index==0){
                    up.setVisibility(View.GONE);
                }else{
                    up.setVisibility(View.VISIBLE);
                    // The change from the previous forecast: 72 after 65 shows "7↑" in blue, and
                    // 60 after 65 shows "-5↓" in red; a change of zero counts as up.
                    int v = dataReport.getAllForeCast().get(index).getForecastCore()- dataReport.getAllForeCast().get(index - 1).getForecastCore();
                    up.setText(String.format("%s%s", v,v>=0?"↑":"↓"));
                    up.setTextColor(ContextCompat.getColor(DataReportActivity.this, v>=0?R.color.text_blue:R.color.red3c));

                }
                MyLog.d("zch","y="+y);
                currentScore.setText(String.format("%s分", dataReport.getAllForeCast().get(index).getForecastCore()));

                // Posted so the popup is measured with its new text before its size is read; it is
                // centred on the point's x and placed its own height plus 10dp above the point.
                scorePop.post(new Runnable() {
                    @Override
                    public void run() {


                        scorePop.setTranslationX(x - scorePop.getWidth() / 2);
                        scorePop.setTranslationY(Math.abs(y) - scorePop.getHeight() -DeviceUtil.dp2px(DataReportActivity.this,10));
                        scorePop.setVisibility(View.VISIBLE);
                    }
                });

            }

            @Override
            public void onValueDeselected() {
                scorePop.setVisibility(View.INVISIBLE);
                MyLog.d("zch","onValueDeselected");

            }
        });




        chartView.setLineChartData(data);

        // horizontal padding of the viewport, in chart units, so the outer points are not cut off
        float space = DeviceUtil.dp2px(this,29);
        // Converts a fixed 29dp margin into x-axis units. One unit spans roughly the screen width
        // divided by (size - 1) pixels, so the margin is multiplied by the number of gaps and
        // divided by that width.
        float x = (space * (allForeCastBeanList.size() - 1))/(DeviceUtil.getScreenWidth(this)-DeviceUtil.px2dp(this,20));

        // The current and maximum viewports are set to the same box and zoom is off, so the whole
        // series shows at once with nothing to scroll to.
        Viewport viewport = chartView.getMaximumViewport();
        viewport.bottom = min;
        viewport.top = max;
        viewport.left = -x;
        viewport.right = allForeCastBeanList.size() - 1 + x;

        MyLog.d("zch","min="+min+" max="+max);

        chartView.setCurrentViewport(viewport);
        chartView.setMaximumViewport(viewport);


        // Runs after layout, when the computator knows the view size; bg's height becomes the
        // pixel y of the lowest viewport value, which is the chart's bottom edge.
        final int finalMin = min;
        chartParent.post(new Runnable() {
            @Override
            public void run() {
                MyLog.d("zch", "raw y=" + chartView.getChartComputator().computeRawY(finalMin)+"  "+(int) (chartParent.getHeight() + chartView.getChartComputator().computeRawY(finalMin)));
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) chartView.getChartComputator().computeRawY(finalMin));
                bg.setLayoutParams(layoutParams);


            }
        });



    }
}
