/*
 * Shows a preview of one Topic in a dialog sized to 90% of screen width and 70% of screen height.
 * The title is rendered from HTML, a type label is set, and the newline-separated item text
 * becomes a list whose rows pair a letter with an option. onCreate builds the views and strips any
 * letter prefix from each item before the inner Adapter reads the shared item array. The confirm
 * button dismisses the dialog and then forwards the click to the listener given at construction;
 * the cancel button only dismisses.
 */
package com.sellatia.fakao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.Topic;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.TopicPropertiesUtil;
import com.sellatia.fakao.widget.CustomListView;

public class TopicPreDialog extends Dialog {

    private TextView title;
    private TextView close;
    private TextView cancle;
    private TextView label;
    /**
     * Row labels by position, so position 0 gets "A". Only the first 26 rows get a letter, and
     * later rows get an empty label.
     */
    private String[] answerString = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    /**
     * Options split from the topic's item text, cleaned in onCreate and read by Adapter. It stays
     * null when that text is empty, and then no adapter is set.
     */
    private String[] item;

    Topic topic;
    View.OnClickListener listener;
    CustomListView listView;

    /**
     * The topic and listener are only stored here. Views are built in onCreate, which reads the
     * topic, so the topic must not be null by then.
     */
    public TopicPreDialog(@NonNull Context context, Topic topic, View.OnClickListener listener) {
        super(context, R.style.theme_dialog);
        this.topic = topic;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_topic_pre);

        WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
        // Example: a 1080-pixel-wide screen gives a 972-pixel-wide dialog; the cast truncates any
        // fraction.
        p.width = (int) (DeviceUtil.getScreenWidth(getContext()) * 0.9);
        p.height = (int) (DeviceUtil.getScreenHeight(getContext()) * 0.7);
        getWindow().setAttributes(p); // 设置生效


        title = (TextView) findViewById(R.id.title);
        close = (TextView) findViewById(R.id.ok);
        cancle = (TextView) findViewById(R.id.cancel);
        label = (TextView) findViewById(R.id.label);
        listView = (CustomListView) findViewById(R.id.list_view);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Dismissal runs before the listener, so the listener sees the dialog already
               // closed; a null listener is allowed.
               dismiss();
               if(listener != null)listener.onClick(v);
            }
        });

        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setCanceledOnTouchOutside(true);

        title.setText(Html.fromHtml(topic.getTitle()));
        // getType() is unboxed and narrowed to a byte, so a null type throws here.
        label.setText(TopicPropertiesUtil.topicTypeToString(topic.getType().byteValue()));

        if(!TextUtils.isEmpty(topic.getItem())){
            // A string made only of newlines splits to an empty array, which is why the length is
            // checked before an adapter is set.
            item = topic.getItem().split("\n");
            if(item.length > 0){

                // Only the first 26 lines are checked for a prefix; later lines are shown
                // unchanged. Trace: " C．Maybe" trims to "C．Maybe" and becomes "Maybe".
                for (int i = 0; i < (item.length >= 26? 26: item.length); i++) {
                    for (String anAnswerString : answerString) {
                        // Both the ASCII period and the full-width period count as a letter
                        // prefix. The first two characters of the trimmed line are then cut, so "B.Yes" becomes "Yes",
                        // because the letter is shown in its own label.
                        if (item[i].trim().startsWith(anAnswerString + ".") || item[i].trim().startsWith(anAnswerString + "．")) {
                            item[i] = item[i].trim().substring(2);
                            // After one letter matches, the stripped text is not tested again, so
                            // "A.B.x" becomes "B.x", not "x".
                            break;
                        }
                    }
                }
                listView.setAdapter(new Adapter());
            }
        }

    }

    class Adapter extends BaseAdapter{

        @Override
        public int getCount() {
            // Counts every line, including lines past the 26th, which show with a blank label.
            return item.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row instead of reusing convertView, so no state from an
            // earlier row has to be cleared.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_topic_pre, parent, false);
            TextView label = (TextView) view.findViewById(R.id.label);
            TextView answer = (TextView) view.findViewById(R.id.answer);
            // This local label is the row's letter view, not the dialog's type label field.
            label.setText(position < answerString.length ? answerString[position] : "");
            answer.setText(item[position]);
            return view;
        }
    }

}
