/*
 * Lets the user find a friend by typing: each text change rebuilds resultList from the shared
 * IMFragment.friendList, and both the adapter and the click handler read that same list by
 * position. The request code given at start is stored as an extra and read back in onCreate, and
 * that code alone decides whether a tap opens a chat or returns the friend as this screen's
 * result.
 */
package com.sellatia.fakao.activity.im;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.dialog.BaseHintDialog;
import com.sellatia.fakao.entry.IMUser;
import com.sellatia.fakao.fragment.im.IMFragment;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.util.DialogUtil;
import com.sellatia.fakao.widget.EmptyView;
import com.sellatia.fakao.widget.TitleView;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMUserProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索好友: filters the friend list by nickname, its pinyin or the account while the user types.
 * Opened with request code 0 (from the contacts) a tap opens the chat; with any other code (1013,
 * forwarding) the tap is confirmed and the friend goes back as "type" C2C and "id".
 */
public class SearchMyFriendActivity extends BaseActivity {
    TitleView titleView;
    EditText editContent;
    ListView listView;
    EmptyView emptyView;
    Adapter adapter;
    /**
     * Read from the extra in onCreate; 0 is also the default when the extra is missing, so such a
     * start behaves like the contacts entry.
     */
    int requestCode;
    /**
     * Current matches, rebuilt in place by search; the adapter counts and draws from it and a
     * tapped position indexes into it, so positions line up with the rows shown.
     */
    List<IMUser> resultList = new ArrayList<>();

    public static void startInstanceActivity(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, SearchMyFriendActivity.class);
        // The same code goes into the extra, so the screen knows its mode, and into
        // startActivityForResult, so the caller can tell this result apart in onActivityResult.
        intent.putExtra("requestCode", requestCode);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_my_friend);
        requestCode = getIntent().getIntExtra("requestCode", 0);
        titleView = findViewById(R.id.title_view);
        editContent = findViewById(R.id.edit_content);
        listView = findViewById(R.id.list_view);
        emptyView = findViewById(R.id.empty_view);
        titleView.setTitle("搜索好友");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        emptyView.setEmpty("没有找到相关好友");
        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        editContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters on every edit with the whole current text, not just the changed part.
                search(s.toString());
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Final so the confirm callback below can still read the profile after this method
                // returns.
                final TIMUserProfile user = resultList.get(position).getUserProfile();
                if (requestCode == 0) {
                    ChatActivity.startInstanceActivity(SearchMyFriendActivity.this, TIMConversationType.C2C,
                            user.getIdentifier(), user.getNickName(), user.getFaceUrl());
                } else {
                    // Null is passed for the other listener, so nothing here runs on decline and
                    // the screen stays open.
                    DialogUtil.showHint(SearchMyFriendActivity.this, "确认发送到该聊天吗", new BaseHintDialog.onYesOnclickListener() {
                        @Override
                        public void onYesClick() {
                            Intent intent = new Intent();
                            intent.putExtra("type", TIMConversationType.C2C);
                            intent.putExtra("id", user.getIdentifier());
                            // The caller reads the conversation type and peer identifier from
                            // these extras; nothing is returned if the dialog is declined or the
                            // user goes back.
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }, null);
                }
            }
        });
        // Fills the list with every friend before any typing; it must stay after the adapter is
        // created, because search calls adapter.notifyDataSetChanged.
        search("");
    }

    /**
     * An empty key lists every friend.
     */
    private void search(String key) {
        // Trimming means a key of only spaces also lists everyone; upper-casing the key, the
        // nickname and the account makes those two matches ignore case, e.g. "an" finds "Anna".
        // The full pinyin is compared as stored against the upper-cased key.
        String k = key.trim().toUpperCase();
        resultList.clear();
        // Reads IMFragment's static list on each call, so every search sees whatever that list
        // holds at the moment of typing.
        for (IMUser imUser : IMFragment.friendList) {
            if (k.isEmpty() || imUser.getNickName().toUpperCase().contains(k) || imUser.getAccount().toUpperCase().contains(k)
                    || (imUser.getFullPinyin() != null && imUser.getFullPinyin().contains(k))) {
                resultList.add(imUser);
            }
        }
        adapter.notifyDataSetChanged();
    }

    class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return resultList.size();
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
                convertView = LayoutInflater.from(SearchMyFriendActivity.this).inflate(R.layout.item_contact, parent, false);
            }
            TextView name = convertView.findViewById(R.id.name);
            ImageView img = convertView.findViewById(R.id.img);
            name.setText(resultList.get(position).getNickName());
            Glide.with(SearchMyFriendActivity.this).load(resultList.get(position).getAvatar()).apply(GlideOption.getAvatarOpt()).into(img);
            // Hides the gap under the last row only: with three matches, position 2 hides it and
            // positions 0 and 1 show it. It is set on every bind because rows are recycled.
            convertView.findViewById(R.id.blank).setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }
}
