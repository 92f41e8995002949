/*
 * Renders one card's label, title and info line from either a DakaAndHomework or a DailyQuestion,
 * and remembers the source object and type number. getType and getOrder both return that number,
 * which callers use to identify and sort the cards.
 */
package com.sellatia.fakao.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.DailyQuestion;
import com.sellatia.fakao.entry.DakaAndHomework;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One card in the pager above a group chat: the running check-in (type 1), homework (2), today's
 * question (4) or its answer (5). Cards are ordered by type.
 */
public class TopActionView extends LinearLayout {
    private int type;
    private DakaAndHomework data;
    private DailyQuestion daily;
    private TextView label, title, info;

    public TopActionView(Context context) {
        super(context);
        init();
    }

    public TopActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_top_action, this, true);
        label = (TextView) findViewById(R.id.label);
        title = (TextView) findViewById(R.id.title);
        info = (TextView) findViewById(R.id.info);
    }

    public void setData(DakaAndHomework data, int type) {
        this.data = data;
        this.type = type;
        // Any type other than 1 is labelled as homework.
        label.setText(type == 1 ? "群打卡" : "群作业");
        title.setText(data.getTitle());
        // The info line gives the publisher's name, then the end time as month, day and 24-hour
        // time. The Date constructor reads getEndDate as milliseconds since the epoch.
        info.setText(String.format("%s 发布，%s截止", data.getUsername(),
                new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(new Date(data.getEndDate()))));
    }

    public void setData(DailyQuestion daily, int type) {
        this.daily = daily;
        this.type = type;
        // Type 4 gets the question label; any other type gets the answer label.
        label.setText(type == 4 ? "每日一题" : "每日一题答案");
        title.setText(daily.getTitle());
        info.setText("点击查看");
    }

    public int getType() {
        return type;
    }

    public DakaAndHomework getData() {
        return data;
    }

    public DailyQuestion getDaily() {
        return daily;
    }

    /**
     * Returns the type boxed as an Integer, so cards sort by type number.
     */
    public Integer getOrder() {
        return type;
    }
}
