/*
 * Shows a one-button notice whose image, headline and caption depend on the type code passed in.
 * The types cover time-outs for reading and answering, a submitted activation code, a failed
 * practice and a report confirmation. The constructors only store the type plus optional text,
 * counts and listener; onCreate reads them to fill the layout. Tapping the button calls the
 * listener when one was given and then dismisses. Only the two time-out types restyle for night
 * mode from the stored preference.
 */
package com.sellatia.fakao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellatia.fakao.R;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.SharedPreferencesUtil;

public class HintDialog extends Dialog {
    /**
     * Type codes 1 to 5 are matched in onCreate; any other value leaves the layout's default image
     * and texts.
     */
    public static int typeTopic = 1;
    public static int typeAnswer = 2;
    public static int typeVip = 3;
    public static int typeFailed = 4;     //练习失败
    public static int typeTipOff = 5;     //单题举报
    private int type;
    private TextView hint;
    private ImageView img;
    private ImageView topImg;
    private TextView btnOk;
    OnOkClickListener okClickListener;
    private TextView label;
    private String content;
    private View root;

    /**
     * Daily report quota and remaining count; only the tip-off type reads them.
     */
    private int total,left;

    /**
     * Without a listener the button only dismisses, and content stays null.
     */
    public HintDialog(@NonNull Context context, int type) {
        super(context, R.style.CustomDialog);
        this.type = type;
    }

    public HintDialog(@NonNull Context context, String content, int type, OnOkClickListener okClickListener) {
        super(context, R.style.CustomDialog);
        this.type = type;
        this.okClickListener = okClickListener;
        this.content = content;
    }

    public HintDialog(@NonNull Context context, int total,int left, int type, OnOkClickListener okClickListener) {
        super(context, R.style.CustomDialog);
        this.type = type;
        this.okClickListener = okClickListener;
        this.total = total;
        this.left = left;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_hint);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Scales before the cast: a 1080 px screen gives an 864 px wide dialog.
        params.width = (int) (DeviceUtil.getScreenWidth(getContext()) * 0.8);
        getWindow().setAttributes(params);
        hint = findViewById(R.id.hint);
        btnOk = findViewById(R.id.ok);
        img = findViewById(R.id.img);
        topImg = findViewById(R.id.top_img);
        root = findViewById(R.id.root);
        label = findViewById(R.id.label);
        if (type == typeTopic) {
            img.setImageResource(R.drawable.topic_time_out);
            hint.setText("读题时间已到");
            label.setText("请对您的答题总时间进行合理规划");
        } else if (type == typeAnswer) {
            img.setImageResource(R.drawable.answer_time_out);
            hint.setText("作答时间已到");
            label.setText("请对您的答题总时间进行合理规划");
        } else if (type == typeVip) {
            img.setImageResource(R.drawable.info_correct_ic);
            hint.setText("激活码已提交");
            label.setText(content);
        }else if (type == typeFailed){
            img.setVisibility(View.GONE);
            hint.setVisibility(View.GONE);
            topImg.setVisibility(View.VISIBLE);
            label.setText(content);
        } else if (type == typeTipOff){
            img.setImageResource(R.drawable.info_correct_ic);
            hint.setText("感谢您的举报\n我们将在核实后做出处理");
            // The used count is total minus left: total 5 and left 2 yield 3 used and 2 remaining.
            label.setText(String.format("您今日已举报%s次,还能举报%s次",(total - left),left));
            btnOk.setText("返回内容");
        }
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; when present it runs before the dialog is dismissed.
                if (okClickListener != null)
                    okClickListener.onCLick();
                dismiss();
            }
        });
        // Other types keep the layout's colors whatever the night setting.
        if (type == typeTopic || type == typeAnswer)
            initNightMode();
    }

    public interface OnOkClickListener {
        void onCLick();
    }

    /**
     * Switches the background, button and text colors between a dark scheme and a white one with
     * black text.
     */
    private void initNightMode() {
        boolean isNight = SharedPreferencesUtil.isNightMode(getContext());
        if (isNight) {
            root.setBackgroundResource(R.drawable.shape_single_night_bg);
            btnOk.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.night_bg_forward));
            hint.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_white));
            label.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_white));
            btnOk.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_white));
        } else {
            root.setBackgroundResource(R.drawable.shape_round_white);
            btnOk.setBackgroundResource(R.drawable.shape_xiayuan_gray);
            hint.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            label.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            btnOk.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        }
    }

}
