/*
 * Lets the user look up one user or one group by the exact ID typed into the edit box, with a
 * two-tab layout choosing which kind. A search starts from the keyboard's search action or from
 * switching tabs. Each result goes into its own list, and one shared adapter draws whichever list
 * matches its `type`, which it copies from `currentSearchType` on each `refreshData`. Every
 * request captures a per-kind sequence number, and a callback whose number is no longer current
 * returns without touching the UI. Tapping a row opens `NameCardActivity` with either the user
 * identifier or the group id.
 */
package com.sellatia.fakao.activity.im;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.entry.IMUser;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.widget.EmptyView;
import com.sellatia.fakao.widget.TitleView;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.group.TIMGroupDetailInfo;
import com.tencent.imsdk.ext.group.TIMGroupManagerExt;

import java.util.ArrayList;
import java.util.List;

public class IMSearchActivity extends BaseActivity implements View.OnClickListener {

    TitleView titleView;
    TabLayout tabLayout;
    EditText editContent;
    TextView createGroup;
    ListView listView;
    EmptyView emptyView;
    TextView searchHint;

    String tag = "IMSearchActivity";
    int currentSearchType = 0; // 0代表人，1代表群

    /**
     * One adapter serves both tabs; it reads `imUserList` or `timGroupDetailInfoList` depending on
     * its own `type` field.
     */
    Adapter adapter;

    List<IMUser> imUserList = new ArrayList<>();
    List<TIMGroupDetailInfo> timGroupDetailInfoList = new ArrayList<>();
    /**
     * Raised by each user search that actually sends a request; callbacks drop themselves unless
     * their captured value still equals it. For example, search A gets 1 and search B gets 2, so a
     * late reply to A sees 1 != 2 and is ignored.
     */
    int userSearchSeq = 0;
    /**
     * Kept apart from `userSearchSeq`, so starting a group search does not discard a pending user
     * reply. Such a reply still calls `refreshData`, which then takes the current tab's type.
     */
    int groupSearchSeq = 0;

    public static void startInstanceActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, IMSearchActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imsearch);

        titleView = findViewById(R.id.title_view);
        tabLayout = findViewById(R.id.tab_layout);
        editContent = findViewById(R.id.edit_content);
        createGroup = findViewById(R.id.create_group);
        listView = findViewById(R.id.list_view);
        emptyView = findViewById(R.id.empty_view);
        searchHint = findViewById(R.id.edit_content_hint);

        // Hidden because the users tab is selected first; `onTabSelected` shows it only for the
        // groups tab.
        createGroup.setVisibility(View.GONE);
        createGroup.setOnClickListener(this);

        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView.setTitle("添加");

        // Inside `generateTab` the listener is attached after the tabs are added, so the first
        // tab's automatic selection while adding does not start a search.
        generateTab();
        editContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The hint view sits in place of the edit text's own hint and shows only while the
                // text is empty.
                searchHint.setVisibility(s.length() > 0 ? View.GONE : View.VISIBLE);
            }
        });

        editContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action triggers a lookup, and `showHint` is true so an empty box
                // gives a toast. Returning false leaves the event unconsumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (currentSearchType == 0) {
                        searchUser(true);
                    } else {
                        searchGroup(true);
                    }
                }
                return false;
            }
        });

        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        // The empty view starts hidden, so nothing shows before the first search. The searches
        // later call `setLoading` and `setEmpty` on it.
        emptyView.setVisibility(View.INVISIBLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses `adapter.type` rather than `currentSearchType`, so the row index is applied
                // to the list the rows were actually drawn from.
                if (adapter.type == 0) {
                    TIMUserProfile user = imUserList.get(position).getUserProfile();
                    NameCardActivity.startInstanceActivity(IMSearchActivity.this, user.getIdentifier(), null, true);
                } else {
                    TIMGroupDetailInfo info = timGroupDetailInfoList.get(position);
                    NameCardActivity.startInstanceActivity(IMSearchActivity.this, null, info.getGroupId(), false);
                }
            }
        });
    }

    /**
     * Builds the two tabs with custom `TextView`s, since the selected tab is styled bold at 16 and
     * the other normal at 13. The listener keeps that styling in step and maps the tab position to
     * the search type.
     */
    private void generateTab() {
        String[] _title = {"找人", "找群"};
        tabLayout.removeAllTabs();
        for (int i = 0; i < _title.length; i++) {
            TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.item_tab, tabLayout, false);
            textView.setText(_title[i]);
            if (i == 0) {
                textView.setTextSize(16);
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            } else {
                textView.setTextSize(13);
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }

            TabLayout.Tab t = tabLayout.newTab();
            t.setCustomView(textView);
            tabLayout.addTab(t);

            ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
            // Sets each tab view to half the screen width after `addTab`, adjusting the layout
            // params the inflate gave it.
            layoutParams.width = DeviceUtil.getScreenWidth(this) / 2;
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab position, 0 or 1, is used directly as the search type.
                currentSearchType = tab.getPosition();
                createGroup.setVisibility(currentSearchType == 1 ? View.VISIBLE : View.GONE);
                // Re-runs the search for the current text without a toast. If the box is empty,
                // nothing is requested, and the adapter keeps its previous type and rows.
                if (currentSearchType == 0) {
                    searchUser(false);
                } else {
                    searchGroup(false);
                }
                View view = tab.getCustomView();
                if (view instanceof TextView) {
                    ((TextView) view).setTextSize(16);
                    ((TextView) view).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View view = tab.getCustomView();
                if (view instanceof TextView) {
                    ((TextView) view).setTextSize(13);
                    ((TextView) view).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Looks up the whole text as one identifier. The list is cleared and redrawn before the
     * request, so old rows vanish while loading. `showHint` is true from the keyboard and false
     * from a tab switch.
     */
    private void searchUser(boolean showHint) {
        if (TextUtils.isEmpty(editContent.getText())) {
            if (showHint) {
                MyApplication.getMyApplication().toast("请输入青禾号", Toast.LENGTH_SHORT);
            }
        } else {
            imUserList.clear();
            adapter.refreshData();
            emptyView.setLoading();

            // Pre-increment, so this request owns the newest number; any reply holding an older
            // one is stale.
            final int seq = ++userSearchSeq;
            List<String> users = new ArrayList<>();
            users.add(editContent.getText().toString());
            TIMFriendshipManager.getInstance().getUsersProfile(users, new TIMValueCallBack<List<TIMUserProfile>>() {
                @Override
                public void onError(int code, String desc) {
                    //错误码code和错误描述desc，可用于定位请求失败原因
                    MyLog.d(tag, "getUsersProfile failed: " + code + " desc: " + desc);
                    // A failure for a superseded request must not clear rows belonging to a newer
                    // search.
                    if (seq != userSearchSeq) {
                        return;
                    }
                    emptyView.setEmpty();

                    imUserList.clear();
                    adapter.refreshData();
                }

                @Override
                public void onSuccess(List<TIMUserProfile> result) {
                    MyLog.e(tag, "getUsersProfile succ");
                    if (seq != userSearchSeq) {
                        return;
                    }
                    imUserList.clear();
                    // Each returned profile is wrapped in an `IMUser`; the adapter and the click
                    // handler read it back through `getUserProfile`.
                    for (TIMUserProfile res : result) {
                        IMUser imUser = new IMUser(res);
                        imUserList.add(imUser);
                        MyLog.d(tag, "identifier: " + res.getIdentifier() + " nickName: " + res.getNickName()
                                + " remark: " + res.getRemark());
                    }
                    emptyView.setEmpty();
                    adapter.refreshData();
                }
            });
        }
    }

    /**
     * Mirrors `searchUser` for groups: the text is sent as one group id to the public-info query,
     * guarded by `groupSearchSeq`.
     */
    private void searchGroup(boolean showHint) {
        if (TextUtils.isEmpty(editContent.getText())) {
            if (showHint) {
                MyApplication.getMyApplication().toast("请输入青禾群号", Toast.LENGTH_SHORT);
            }
        } else {
            timGroupDetailInfoList.clear();
            adapter.refreshData();
            emptyView.setLoading();

            final int seq = ++groupSearchSeq;
            List<String> groupList = new ArrayList<>();
            groupList.add(editContent.getText().toString());
            TIMGroupManagerExt.getInstance().getGroupPublicInfo(groupList, new TIMValueCallBack<List<TIMGroupDetailInfo>>() {
                @Override
                public void onError(int i, String s) {
                    if (seq != groupSearchSeq) {
                        return;
                    }
                    emptyView.setEmpty();

                    timGroupDetailInfoList.clear();
                    adapter.refreshData();

                    MyLog.e(tag, "get gruop list failed: " + i + " desc" + s);
                }

                @Override
                public void onSuccess(List<TIMGroupDetailInfo> timGroupDetailInfos) {
                    if (seq != groupSearchSeq) {
                        return;
                    }
                    emptyView.setEmpty();

                    timGroupDetailInfoList.clear();
                    // The replacement happens only after the stale check, so a superseded reply
                    // never overwrites newer results.
                    timGroupDetailInfoList.addAll(timGroupDetailInfos);

                    adapter.refreshData();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_group:
                CreateGroupActivity.startInstanceActivity(this);
                break;
        }
    }

    /**
     * Row count and contents depend on `type`, which changes only in `refreshData`. A tab switch
     * alone does not redraw until a search calls it.
     */
    class Adapter extends BaseAdapter {

        int type = 0; // 0代表人，1代表群

        /**
         * Latches the current tab's type before notifying, so `getCount` and `getView` read the
         * same list.
         */
        public void refreshData() {
            type = currentSearchType;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return type == 0 ? imUserList.size() : timGroupDetailInfoList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than an element; callers index the lists
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Inflated rows are reused with their `Holder` kept in the tag, so every field set
            // below must be set on each bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(IMSearchActivity.this).inflate(R.layout.item_conversation, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // Hides the divider under the last row only. For example, with 3 rows, position 2
            // hides it.
            holder.bottomLine.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
            holder.number.setTextColor(getResources().getColor(R.color.text_dark));
            if (type == 0) {
                holder.name.setText(imUserList.get(position).getUserProfile().getNickName());
                Glide.with(IMSearchActivity.this).load(imUserList.get(position).getUserProfile().getFaceUrl()).apply(GlideOption.getAvatarOpt()).into(holder.avatar);
                // The row's second text view (the `last_msg` view) shows the identifier under the
                // user ID prompt.
                holder.number.setText(String.format("青禾号：%s", imUserList.get(position).getUserProfile().getIdentifier()));
            } else {
                holder.name.setText(timGroupDetailInfoList.get(position).getGroupName());
                Glide.with(IMSearchActivity.this).load(timGroupDetailInfoList.get(position).getFaceUrl()).apply(GlideOption.getAvatarOpt()).into(holder.avatar);
                holder.number.setText(String.format("青禾群号：%s", timGroupDetailInfoList.get(position).getGroupId()));
            }
            return convertView;
        }
    }

    /**
     * Caches the views of an `item_conversation` row; `number` is bound to its `last_msg` view.
     */
    class Holder {
        TextView name;
        TextView number;
        ImageView avatar;
        View bottomLine;

        public Holder(View root) {
            name = root.findViewById(R.id.name);
            number = root.findViewById(R.id.last_msg);
            avatar = root.findViewById(R.id.avatar);
            bottomLine = root.findViewById(R.id.bottom_line);
        }
    }
}
