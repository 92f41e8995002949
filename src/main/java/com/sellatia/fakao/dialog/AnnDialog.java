/*
 * Builds a dialog from one announcement entry. The entry is kept from the constructor and read
 * only in onCreate, which inflates the layout, sizes the window, then fills the title, the
 * scrollable emoji-converted body and the publisher line, and makes the single button dismiss the
 * dialog.
 */
package com.sellatia.fakao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.DakaAndHomework;
import com.sellatia.fakao.util.CommentEmojiUtil;

/**
 * Shows a group announcement with its publisher; the button closes it.
 */
public class AnnDialog extends Dialog {
    private DakaAndHomework ann;

    public AnnDialog(@NonNull Context context, DakaAndHomework ann) {
        super(context, R.style.CustomDialog);
        this.ann = ann;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ann);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Width is 80% of the screen width, truncated by the cast: a 1080 px wide screen gives 864
        // px. The height follows the content.
        params.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.8);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
        TextView title = (TextView) findViewById(R.id.title);
        TextView content = (TextView) findViewById(R.id.content);
        TextView name = (TextView) findViewById(R.id.name);
        title.setText(ann.getTitle());
        // A scrolling movement method lets a long body scroll inside its own TextView.
        content.setMovementMethod(new ScrollingMovementMethod());
        // The body goes through CommentEmojiUtil along with the view's current text size.
        content.setText(CommentEmojiUtil.getEmojiString(getContext(), ann.getContent(), content.getTextSize()));
        // String.format turns a null username into the text "null" after the label.
        name.setText(String.format("发布者：%s", ann.getUsername()));
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
