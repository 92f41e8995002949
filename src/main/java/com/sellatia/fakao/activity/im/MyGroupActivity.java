/*
 * Lists the groups held in the static `IMFragment.groupList` in one of two modes chosen by the
 * `type` extra. With 1012, tapping a group asks for confirmation and returns its id as the
 * activity result. Otherwise, tapping opens the group chat, and managers get an extra leading row
 * that opens `CreateGroupActivity`. The adapter keeps no copy of the list and reads the static
 * list on every call. It is redrawn on each resume and whenever a local broadcast announces the
 * group list has loaded, and the receiver stays registered from `onCreate` until `onDestroy`.
 */
package com.sellatia.fakao.activity.im;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.dialog.BaseHintDialog;
import com.sellatia.fakao.entry.IMGroup;
import com.sellatia.fakao.entry.UserInfo;
import com.sellatia.fakao.fragment.im.IMFragment;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.util.DialogUtil;
import com.sellatia.fakao.widget.TitleView;
import com.tencent.imsdk.TIMConversationType;

public class MyGroupActivity extends BaseActivity {

    TitleView titleView;
    ListView listView;

    Adapter adapter;
    UserInfo userInfo;

    /**
     * Holds the mode from the launching intent. It is also used as the request code, so a caller
     * passing 1012 receives the chosen group under that code.
     */
    int type;

    public static void startInstanceActivity(Activity context, int type) {
        Intent intent = new Intent();
        intent.setClass(context, MyGroupActivity.class);
        intent.putExtra("type", type);
        context.startActivityForResult(intent, type);
    }

    /**
     * Only redraws the rows; the list itself lives in `IMFragment.groupList`, so this assumes it
     * has already been updated there.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sellatia.fakao.action.ACTION_GET_GROUP_LIST_SUCCESS".equals(intent.getAction())) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_group);

        // A missing extra gives 0, which selects the chat mode.
        type = getIntent().getIntExtra("type", 0);

        // Read once here. `isManager` decides, in the adapter and the click handler alike, whether
        // position 0 is the create-group row.
        userInfo = MyApplication.getMyApplication().getUserInfo();

        titleView = findViewById(R.id.title_view);
        listView = findViewById(R.id.list_view);

        // 1012: 选择群聊模式
        if (type == 1012) {
            titleView.setTitle("选择群聊");
        } else {
            titleView.setTitle("群聊");
        }

        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (type == 1012) {
                    DialogUtil.showHint(MyGroupActivity.this, "确认发送到该聊天吗", new BaseHintDialog.onYesOnclickListener() {
                        @Override
                        public void onYesClick() {
                            Intent intent = new Intent();
                            // In picker mode there is no header row, so `getItem` maps the
                            // position straight to the list.
                            intent.putExtra("id", adapter.getItem(position).getId());
                            intent.putExtra("type", TIMConversationType.Group);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    }, null);
                } else {
                    // Matches the adapter's condition; picker mode was excluded above, so here
                    // only `isManager` decides whether row 0 is the header.
                    if (userInfo.isManager() && position == 0) {
                        // 创建群
                        CreateGroupActivity.startInstanceActivity(MyGroupActivity.this);
                    } else {
                        IMGroup imGroup = adapter.getItem(position);
                        ChatActivity.startInstanceActivity(MyGroupActivity.this, TIMConversationType.Group, imGroup.getId(), imGroup.getName(), imGroup.getFaceUrl());
                    }
                }

            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_GET_GROUP_LIST_SUCCESS");
        // Paired with the unregister call in `onDestroy`, which stops this receiver from outliving
        // the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            // Redraws from the static list each time the screen returns to the foreground.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            // For a manager outside picker mode, one extra row is added. For example, 3 groups
            // give 4 rows, with the create-group row at position 0.
            return (userInfo.isManager() && type != 1012) ? (IMFragment.groupList.size() + 1) : IMFragment.groupList.size();
        }

        @Override
        public IMGroup getItem(int position) {
            // Applies the header offset, so a manager's position 1 maps to `groupList` index 0. In
            // that mode it must not be called with position 0, since that would ask for index -1.
            return (userInfo.isManager() && type != 1012) ? IMFragment.groupList.get(position - 1) : IMFragment.groupList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // The header branch sets `top`, `rightIc`, `line` and `img` explicitly because rows
            // are recycled between the header and group rows.
            if (userInfo.isManager() && type != 1012) {
                if (position == 0) {
                    holder.top.setVisibility(View.VISIBLE);
                    holder.name.setText("创建群");
                    holder.name.setTypeface(Typeface.DEFAULT_BOLD);
                    holder.rightIc.setVisibility(View.VISIBLE);
                    holder.line.setVisibility(View.GONE);
                    holder.img.setVisibility(View.GONE); // 头像
                } else {
                    holder.name.setTypeface(Typeface.DEFAULT);
                    IMGroup imGroup = getItem(position);
                    holder.rightIc.setVisibility(View.GONE);
                    holder.img.setVisibility(View.VISIBLE);

                    // The first group row, just below the header, also shows the top spacer.
                    if (position == 1) {
                        holder.top.setVisibility(View.VISIBLE);
                    } else {
                        holder.top.setVisibility(View.GONE);
                    }

                    // No divider under the final row. For example, with 4 rows, position 3 hides
                    // it.
                    if (position == getCount() - 1) {
                        holder.line.setVisibility(View.GONE);
                    } else {
                        holder.line.setVisibility(View.VISIBLE);
                    }

                    holder.name.setText(imGroup.getName());
                    Glide.with(MyGroupActivity.this).load(imGroup.getFaceUrl()).apply(GlideOption.getGroupAvatarOpt()).into(holder.img);
                }
            } else {
                // Without a header row, position 0 is the first group and takes the top spacer.
                if (position == 0) {
                    holder.top.setVisibility(View.VISIBLE);
                } else {
                    holder.top.setVisibility(View.GONE);
                }

                if (position == getCount() - 1) {
                    holder.line.setVisibility(View.GONE);
                } else {
                    holder.line.setVisibility(View.VISIBLE);
                }

                IMGroup imGroup = getItem(position);
                holder.name.setText(imGroup.getName());
                Glide.with(MyGroupActivity.this).load(imGroup.getFaceUrl()).apply(GlideOption.getGroupAvatarOpt()).into(holder.img);
            }


            return convertView;
        }
    }

    class Holder {
        TextView name;
        ImageView img;
        ImageView rightIc;
        View top;
        View line;

        public Holder(View root) {
            name = root.findViewById(R.id.name);
            img = root.findViewById(R.id.img);
            rightIc = root.findViewById(R.id.right_ic);
            top = root.findViewById(R.id.top);
            line = root.findViewById(R.id.blank);
        }
    }
}
