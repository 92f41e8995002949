/*
 * A bottom sheet with up to three option rows and a cancel row; the option tapped is reported as
 * index 0, 1 or 2, and every tap then closes the sheet. All three constructors go through initView
 * and pass null for labels they do not have, which hides that row and its divider. The sheet is
 * forced open to full height, a drag snaps it back to expanded, and reaching the hidden state
 * dismisses it.
 */
package com.sellatia.fakao.dialog;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sellatia.fakao.R;

public class BottomChooseDialog extends BottomSheetDialog implements View.OnClickListener{
    private TextView bt1;
    private TextView bt2;
    private TextView bt3;
    private TextView cancel;
    private View line1;
    private View line2;
    private OnOKClickListener onOKClickListener;

    public BottomChooseDialog(Context context, String s1, String s2, String s3, OnOKClickListener onOKClickListener) {
        super(context);
        initView(context, s1, s2, s3, onOKClickListener);
    }

    public BottomChooseDialog(Context context, String s1, OnOKClickListener onOKClickListener) {
        super(context);
        initView(context, s1, null, null, onOKClickListener);
    }

    public BottomChooseDialog(@NonNull Context context, String s1, String s2, OnOKClickListener onOKClickListener) {
        super(context);
        initView(context, s1, s2, null, onOKClickListener);
    }

    private void initView(Context context, String s1, String s2, String s3, OnOKClickListener onOKClickListener) {
        this.onOKClickListener = onOKClickListener;
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_bottom_choose, null);
        setContentView(v);
        // 关闭弹窗时直接关闭Dialog
        View view = this.getDelegate().findViewById(R.id.design_bottom_sheet);
        view.setBackgroundColor(Color.TRANSPARENT);
        final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(view);
        // Posted so that expansion runs after the view has been laid out.
        v.post(new Runnable() {
            @Override
            public void run() {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    BottomChooseDialog.this.dismiss();
                    // 重置状态，以便弹窗恢复正常
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else if(newState == BottomSheetBehavior.STATE_DRAGGING){
                    // Every drag is pushed back to expanded, so the user cannot pull the sheet
                    // down part way.
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        cancel = v.findViewById(R.id.cancel);
        bt1 = v.findViewById(R.id.bt1);
        bt2 = v.findViewById(R.id.bt2);
        bt3 = v.findViewById(R.id.bt3);
        line1 = v.findViewById(R.id.line1);
        line2 = v.findViewById(R.id.line2);

        bt1.setText(s1);
        bt2.setText(s2);
        bt3.setText(s3);

        bt2.setOnClickListener(this);
        bt1.setOnClickListener(this);
        bt3.setOnClickListener(this);
        cancel.setOnClickListener(this);

        // An empty or null label hides both the row and its divider; bt1 is never hidden, even if
        // s1 is empty.
        if(TextUtils.isEmpty(s2)){
            line1.setVisibility(View.GONE);
            bt2.setVisibility(View.GONE);
        }

        if(TextUtils.isEmpty(s3)){
            line2.setVisibility(View.GONE);
            bt3.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cancel:
                dismiss();
                break;
            case R.id.bt1:
                onOKClickListener.onClick(0);
                break;
            case R.id.bt2:
                onOKClickListener.onClick(1);
                break;
            case R.id.bt3:
                onOKClickListener.onClick(2);
                break;
        }
        // Runs after every branch, so a tap on an option also closes the sheet. The listener must
        // be non-null for option taps.
        dismiss();
    }

    public interface OnOKClickListener{
        void onClick(int i);
    }
}
