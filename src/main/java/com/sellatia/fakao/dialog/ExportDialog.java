/*
 * Shows an export options dialog with two either-or choices: one between the topic and
 * topic_and_resolve labels, and one between all and collection. onCreate inflates the layout and
 * sizes the window. It wires every option and the cancel button to this class's onClick, but hands
 * the OK button straight to the caller's listener, so confirming does not dismiss the dialog
 * unless that listener does. onClick restyles the tapped label and stores its code, which
 * get_resolve and get_collection return to the caller.
 */
package com.sellatia.fakao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.Category;
import com.sellatia.fakao.util.DeviceUtil;

public class ExportDialog extends Dialog implements View.OnClickListener {
    /**
     * Attached to the OK button only; the caller reads get_resolve and get_collection inside it.
     */
    View.OnClickListener yesOnclickListener;
    private TextView topic, topicAndResolve, all, collection, title;
    private Button cancel, ok;
    private Category category;
    private View wrongLayout;
    /**
     * Holds 2 after topic is chosen and 1 after topic_and_resolve; onCreate starts it at 2.
     */
    private int _resolve;
    /**
     * Holds 2 after all is chosen and 1 after collection; onCreate starts it at 2.
     */
    private int _collection;
    private String _title,label1,label2;
    /**
     * Category form: uses the custom dialog theme, and onCreate builds the title from the
     * category's name.
     */
    public ExportDialog(@NonNull Context context, Category category, View.OnClickListener yesOnclickListener) {
        super(context, R.style.theme_dialog);
        this.category = category;
        this.yesOnclickListener = yesOnclickListener;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clears the window background so only the layout's own drawable shows.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
    /**
     * Form with a custom title and two labels; it uses the default dialog theme, and category
     * stays null, so onCreate takes the PDF branch before the custom text replaces it.
     */
    public ExportDialog(@NonNull Context context,String title,String label1,String label2,View.OnClickListener yesOnclickListener) {
        super(context);
        this.yesOnclickListener = yesOnclickListener;
        this._title = title;
        this.label1 = label1;
        this.label2 = label2;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_export);
        WindowManager.LayoutParams p = getWindow().getAttributes();
        // Multiplies before dividing so the integer division loses little: a 1080 px screen gives
        // 810 px.
        p.width = DeviceUtil.getScreenWidth(getContext()) * 3 / 4;
        getWindow().setAttributes(p);//设置生效

        title = findViewById(R.id.title);
        topic = findViewById(R.id.topic);
        topicAndResolve = findViewById(R.id.topic_and_resolve);
        all = findViewById(R.id.all);
        collection = findViewById(R.id.collection);
        cancel = findViewById(R.id.no);
        ok = findViewById(R.id.yes);
        wrongLayout = findViewById(R.id.wrong_layout);
        topic.setOnClickListener(this);
        topicAndResolve.setOnClickListener(this);
        all.setOnClickListener(this);
        collection.setOnClickListener(this);
        cancel.setOnClickListener(this);
        ok.setOnClickListener(yesOnclickListener);

        // With no category, the wrong_layout section is hidden and the title falls back to PDF
        // export.
        if (category != null) {
            title.setText(String.format("“%s”导出", category.getName()));
        }else{
            //pdf导出
            title.setText("PDF导出");
            wrongLayout.setVisibility(View.GONE);
        }
        // The custom text is applied last, so it wins over both title choices above.
        if (!TextUtils.isEmpty(_title)){
            title.setText(_title);
            topic.setText(label1);
            topicAndResolve.setText(label2);
        }

        // Both codes are set here in onCreate, so values given to the setters before the dialog is
        // first shown are replaced by 2.
        _resolve=2;
        _collection=2;

    }

    @Override
    public void onClick(View v) {
        // Each pair acts as a radio group. The tapped label gets the blue background and white
        // text, its partner gets gray and black, and the matching field takes the new code.
        switch (v.getId()) {
            case R.id.all:
                //全部
                all.setBackgroundResource(R.drawable.shape_round_text_blue);
                all.setTextColor(Color.WHITE);
                collection.setBackgroundResource(R.drawable.shape_round_gray);
                collection.setTextColor(Color.BLACK);
                _collection = 2;
                break;
            case R.id.collection:
                collection.setBackgroundResource(R.drawable.shape_round_text_blue);
                collection.setTextColor(Color.WHITE);
                all.setBackgroundResource(R.drawable.shape_round_gray);
                all.setTextColor(Color.BLACK);
                _collection = 1;
                break;
            case R.id.no:
                dismiss();
                break;
            case R.id.topic:
                topic.setBackgroundResource(R.drawable.shape_round_text_blue);
                topic.setTextColor(Color.WHITE);
                topicAndResolve.setBackgroundResource(R.drawable.shape_round_gray);
                topicAndResolve.setTextColor(Color.BLACK);
                _resolve = 2;
                break;

            case R.id.topic_and_resolve:
                topicAndResolve.setBackgroundResource(R.drawable.shape_round_text_blue);
                topicAndResolve.setTextColor(Color.WHITE);
                topic.setBackgroundResource(R.drawable.shape_round_gray);
                topic.setTextColor(Color.BLACK);
                _resolve = 1;
                break;
        }
    }

    public int get_resolve() {
        return _resolve;
    }

    public void set_resolve(int _resolve) {
        this._resolve = _resolve;
    }

    public int get_collection() {
        return _collection;
    }

    public void set_collection(int _collection) {
        this._collection = _collection;
    }
}
