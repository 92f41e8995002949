package com.sellatia.fakao.activity.forum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.widget.TitleView;

/**
 * Picks one entry of a list the caller has already loaded and passes in as JSON: the sections
 * (PlantBean) of an article, the labels (LabelBean) of a mood or of the user, or the subjects
 * (Kemu) of a question. The chosen entry's id goes back under "id" with request code 1022.
 */
public class ChooseCategoryActivity extends BaseActivity {
    public static final int typePlant = 1;  //板块
    public static final int typeLabel = 2;  //标签
    public static final int typeKemu = 3;   //科目

    TitleView titleView;
    ListView listView;
    JSONArray list;
    String nameKey;
    String selected;

    /**
     * The type is PublishActivity's post type, which names the kind of list: 1 sections, 2
     * labels, 3 subjects. selected is the name shown now, marked in the list.
     */
    public static void startInstanceActivity(Activity activity, int type, String json, String selected) {
        startInstanceActivity(activity, type, json, null, selected);
    }

    public static void startInstanceActivity(Activity activity, int type, String json, String title, String selected) {
        Intent intent = new Intent(activity, ChooseCategoryActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("json", json);
        intent.putExtra("title", title);
        intent.putExtra("selected", selected);
        activity.startActivityForResult(intent, 1022);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_category);
        int type = getIntent().getIntExtra("type", typePlant);
        String title = getIntent().getStringExtra("title");
        selected = getIntent().getStringExtra("selected");
        list = JSON.parseArray(getIntent().getStringExtra("json"));
        if (list == null) {
            list = new JSONArray();
        }
        titleView = findViewById(R.id.title_view);
        listView = findViewById(R.id.list_view);

        switch (type) {
            case typeLabel:
                nameKey = "labelName";
                titleView.setTitle(TextUtils.isEmpty(title) ? "选择标签" : title);
                break;
            case typeKemu:
                nameKey = "content";
                titleView.setTitle(TextUtils.isEmpty(title) ? "选择科目" : title);
                break;
            default:
                nameKey = "name";
                titleView.setTitle(TextUtils.isEmpty(title) ? "选择板块" : title);
                break;
        }
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        listView.setAdapter(new Adapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("id", list.getJSONObject(position).getIntValue("id"));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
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
            if (convertView == null) {
                convertView = LayoutInflater.from(ChooseCategoryActivity.this).inflate(R.layout.item_dialog_choose, parent, false);
            }
            TextView content = convertView.findViewById(R.id.content);
            ImageView check = convertView.findViewById(R.id.right_ic);
            String name = list.getJSONObject(position).getString(nameKey);
            content.setText(name);
            // The entry the caller shows now is marked; reused rows are reset either way.
            boolean isSelected = name != null && name.equals(selected);
            check.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            content.setTextColor(getResources().getColor(isSelected ? R.color.text_blue : R.color.text_dark));
            return convertView;
        }
    }
}
