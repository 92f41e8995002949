/*
 * Inflates the shared title bar layout and exposes its views as public fields, so screens can
 * change them directly. A few setters make an element visible and wire its click listener in one
 * call.
 */
package com.sellatia.fakao.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellatia.fakao.R;

/**
 * The title bar of every screen: back arrow, optional left text, title, right text, up to two
 * right icons and a message icon with an unread count.
 */
public class TitleView extends LinearLayout {
    public ImageView back, right1, right2, msg;
    public TextView leftText, title, rightText1, msgCount;
    public View msgLayout;

    public TitleView(Context context) {
        // Passes null attributes to the other constructor so both inflate and bind the same way.
        this(context, null);
    }

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.title_view, this, true);
        back = findViewById(R.id.back_);
        leftText = findViewById(R.id.title_left_text);
        title = findViewById(R.id.title_text);
        rightText1 = findViewById(R.id.right_text1_);
        right1 = findViewById(R.id.right1_);
        right2 = findViewById(R.id.title_right2);
        msgLayout = findViewById(R.id.title_msg_layout);
        msg = findViewById(R.id.title_msg);
        msgCount = findViewById(R.id.title_msg_count);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setBackListener(OnClickListener listener) {
        back.setVisibility(VISIBLE);
        back.setOnClickListener(listener);
    }

    /**
     * Each setter shows its view before setting it up, and none of them hides it again.
     */
    public void setRight1(int resId, OnClickListener listener) {
        right1.setVisibility(VISIBLE);
        right1.setImageResource(resId);
        right1.setOnClickListener(listener);
    }

    public void setRight2(int resId, OnClickListener listener) {
        right2.setVisibility(VISIBLE);
        right2.setImageResource(resId);
        right2.setOnClickListener(listener);
    }

    public void setMsgCount(int count) {
        msgCount.setVisibility(count > 0 ? VISIBLE : GONE);
        // The text is set even when the badge is hidden. A count of 0 hides it, 5 shows "5", and
        // 150 shows "99+".
        msgCount.setText(count > 99 ? "99+" : String.valueOf(count));
    }
}
