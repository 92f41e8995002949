/*
 * Tells the user that a PDF export finished and offers to copy its URL or open it in a browser.
 * onCreate sizes the window and picks the title from the Category, and onClick handles close, copy
 * and open; each of the three also closes the dialog. Back and outside touches are disabled, so
 * these controls are the way out.
 */
package com.sellatia.fakao.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.Category;
import com.sellatia.fakao.util.DeviceUtil;

public class ToPDFHintDialog extends Dialog implements View.OnClickListener {

    private ImageView close;
    private LinearLayout copyLayout, toBrowserLayout;
    private Category category;
    private String url;
    private TextView title;

    /**
     * The transparent window background lets the layout's own background define the visible shape.
     */
    protected void onStart() {
        super.onStart();
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    public ToPDFHintDialog(@NonNull Context context, Category category, String url) {
        super(context, R.style.theme_dialog);
        this.category = category;
        this.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_hint_dialog);

        WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
        // Three quarters of the screen width; a 1080 px screen gives 810 px.
        p.width = DeviceUtil.getScreenWidth(getContext()) * 3 / 4;    //宽度为屏幕宽度的3/4
        getWindow().setAttributes(p);     //设置生效

        title = findViewById(R.id.title);
        if (category != null) {
            // The category name is preferred, falling back to its title when the name is empty;
            // without a category a generic title is shown.
            title.setText(String.format("“%s”导出成功", TextUtils.isEmpty(category.getName()) ? category.getTitle() : category.getName()));
        } else {
            title.setText("PDF导出成功");
        }

        close = findViewById(R.id.close);
        copyLayout = findViewById(R.id.copy_layout);
        toBrowserLayout = findViewById(R.id.to_browser_layout);

        close.setOnClickListener(this);
        copyLayout.setOnClickListener(this);
        toBrowserLayout.setOnClickListener(this);

        // Neither the back key nor an outside touch closes the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.copy_layout:
                ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // 将文本内容放到系统剪贴板里。
                cm.setPrimaryClip(ClipData.newPlainText("newPlainTextLabel", url));
                // The copied text is the url given to the constructor, and a long toast confirms
                // the copy before the dialog closes.
                Toast.makeText(getContext(), "复制成功", Toast.LENGTH_LONG).show();
                dismiss();

                break;
            case R.id.to_browser_layout:
                // Opens url with a VIEW intent; any exception, such as no app being able to handle
                // it, is shown as a toast, and the dialog closes either way.
                try {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    getContext().startActivity(intent);
                }catch (Exception e){
                    MyApplication.getMyApplication().toast(e.getMessage(),Toast.LENGTH_SHORT);
                    e.printStackTrace();
                }
                dismiss();
                break;
        }
    }
}
